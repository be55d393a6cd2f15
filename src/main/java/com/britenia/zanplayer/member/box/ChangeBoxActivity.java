/*
 * Edits one of the user's song boxes: its name, intro, public switch and cover image, with buttons
 * to delete it or open its song list. onCreate reads the box from intent extras, starts the info
 * request and then binds the views. Every HTTP callback hands its result to mHandler as a Message,
 * and the handler updates the form, shows toasts, posts RefreshBoxEvent and leaves the screen. A
 * new cover goes from the action sheet through a permission check to the camera or gallery, then
 * through onActivityResult and a JPEG compression into the external cache, ending in coverPath and
 * coverFile, which saveBox uploads.
 */
package com.britenia.zanplayer.member.box;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.britenia.zanplayer.Storage;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RefreshBoxEvent;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.view.dialog.LoadingDialog;
import com.britenia.zanplayer.widget.ActionSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 修改歌单
 */
public class ChangeBoxActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes shared by the HTTP callbacks and mHandler. For delete and change, obj is the
	 * server error code string. For load, obj is the parsed BoxModel.
	 */
	public static final int MSG_DELETE_BOX = 100001;
	public static final int MSG_LOAD_BOX = 100002;
	public static final int MSG_CHANGE_BOX = 100003;
	private RelativeLayout avatarLayout;
	private TXImageView avatarView = null;
	/**
	 * publicStatus is 1 for public and 0 for private. It starts at 1, is replaced by the
	 * "isPublic" extra, and is replaced again by boxStatus when the load succeeds.
	 */
	private int boxId, publicStatus = 1;
	private String boxName, coverUrl;
	private Button changeButton, songsButton;
	private ImageButton deleteButton;
	private EditText titleEdit, descEdit;
	private Button publicButton;
	/**
	 * Set whenever a load reply parses, even one with an error code. The songs button forwards it
	 * when it is non-null.
	 */
	private BoxModel boxModel = null;
	private LoadingDialog loadingDialog;
	// 缓存
	private String coverPath;
	/**
	 * Content URI for the camera output file, passed to the camera app as EXTRA_OUTPUT.
	 */
	private Uri photoUri;
	/**
	 * The compressed cover from the last camera or gallery pick. It is deleted after a successful
	 * save, and a cancelled camera shot restores coverPath from it.
	 */
	private File coverFile = null;
	
	/**
	 * The handler sits on the main looper, so the HTTP callbacks reach the views and dialogs only
	 * through it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DELETE_BOX:
				Object box = msg.obj;
				if (box != null) {
					// deleteBox sends "" when the reply is empty or cannot be parsed. "" never
					// equals the success code, so the user sees delete_failed.
					String resultCode = (String) box;
					if (Constans.serviceCodeSuccess.equals(resultCode)) {
						Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_LONG).show();
						// Posted on the default EventBus before the screen closes, so
						// RefreshBoxEvent subscribers hear that the box list changed.
						EventBus.getDefault().post(new RefreshBoxEvent(true));
						onBackPressed();
					} else {
						Toast.makeText(mContext, R.string.delete_failed, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case MSG_LOAD_BOX:
				Object boxObj = msg.obj;
				if (boxObj != null) {
					// Stored before the code check, so the songs screen still gets the model when
					// the server reports an error.
					boxModel = (BoxModel) boxObj;
					if (Constans.serviceCodeSuccess.equals(boxModel.mErrorCode)) {
						if (boxModel.boxName != null) titleEdit.setText(boxModel.boxName);
						if (boxModel.boxIntro != null) descEdit.setText(boxModel.boxIntro);
						// The server's boolean status overrides the "isPublic" extra, mapping true
						// to 1 and false to 0.
						publicStatus = boxModel.boxStatus ? 1 : 0;
						publicButton.setBackgroundResource(boxModel.boxStatus ? R.drawable.switch_on : R.drawable.switch_off);
					}
				}
				break;
			case MSG_CHANGE_BOX:
				Object result = msg.obj;
				if (result != null) {
					String resultCode = (String) result;
					if (Constans.serviceCodeSuccess.equals(resultCode)) {
						Toast.makeText(mContext, R.string.change_box_success, Toast.LENGTH_LONG).show();
						EventBus.getDefault().post(new RefreshBoxEvent(true));
						// The compressed cover is removed only on success. On failure it stays, so
						// the next save uploads the same file again.
						if (coverFile != null) {
							coverFile.delete();
							coverFile = null;
						}
						onBackPressed();
					} else {
						Toast.makeText(mContext, R.string.change_failed, Toast.LENGTH_LONG).show();
					}
				}
				// Runs on success, on failure and on a null obj, so the saving dialog always
				// closes once a change reply reaches the handler.
				dismissLoading();
				break;

			default:
				break;
			}
		}
		
	};

	/**
 * 计算图片缩放的比例
 */
private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Returns the largest power of two that keeps both halved dimensions at or above the target.
    // For a 4000x3000 image with a 1024 target: halves are 2000 and 1500. At size 1 both are at
    // least 1024, so the size becomes 2. At size 2, 1500/2=750 is below 1024, so the loop stops
    // and returns 2, which decodes to 2000x1500.
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // An image no bigger than the target on both sides, such as 800x600, keeps a sample size of 1
    // and is decoded at full size.
    if (height > reqHeight || width > reqWidth) {
        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // The loop stops before either side would fall below the target, so the result is never
        // smaller than the requested size.
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
    }
    return inSampleSize;
}

/**
 * 压缩图片文件
 */
private File compressImageFile(String imagePath) {
    // Decodes the file twice: once for its bounds only, then again subsampled. It writes the
    // bitmap as a JPEG in the external cache and returns null on any failure.
    FileOutputStream fos = null;
    try {
        // 首先只获取图片尺寸，不加载像素
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(imagePath, options);

        // 计算缩放比例
        int maxSize = 1024; // 根据需求调整最大像素
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
        // Without this reset, the next decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        // 解码缩放后的图片
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // Null here means the file is not a decodable image, and the caller treats it as a
        // compression failure.
        if (bitmap == null) {
            return null;
        }

        // 保存压缩后的图片到缓存目录
        File cacheDir = getExternalCacheDir();
        // The timestamped name gives each capture its own file, separate from the fixed camera
        // output file.
        File compressedFile = new File(cacheDir, "compressed_camera_" + System.currentTimeMillis() + ".jpg");
        fos = new FileOutputStream(compressedFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos); // 压缩质量80%
        fos.flush();
        // The bitmap is freed once written, and callers decode the saved file again for the
        // preview.
        bitmap.recycle();

        return compressedFile;
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    } finally {
        if (fos != null) {
            try { fos.close(); } catch (Exception e) {}
        }
    }
}

/**
 * 压缩URI图片
 */
private File compressUriToFile(Uri uri) {
    // Does the same bounds-then-subsample decode as compressImageFile, but reads from a content
    // URI.
    File cacheDir = getExternalCacheDir();
    InputStream inputStream = null;
    FileOutputStream fos = null;
    try {
        // 从URI读取图片
        inputStream = getContentResolver().openInputStream(uri);
        // A null stream from the resolver is treated as failure, and no file is created.
        if (inputStream == null) {
            return null;
        }

        // 解码图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        // The bounds decode has used up the stream, so it is closed and the URI is opened again
        // for the real decode.
        inputStream.close();
        inputStream = getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, 1024, 1024);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (bitmap == null) {
            return null;
        }

        // 保存压缩后的图片
        File compressedFile = new File(cacheDir, "compressed_box_cover_" + System.currentTimeMillis() + ".jpg");
        fos = new FileOutputStream(compressedFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        fos.flush();
        bitmap.recycle();

        return compressedFile;
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    } finally {
        // Closes whichever stream is still open, on every path including the early returns.
        if (inputStream != null) {
            try { inputStream.close(); } catch (Exception e) {}
        }
        if (fos != null) {
            try { fos.close(); } catch (Exception e) {}
        }
    }
}

/**
 * 处理拍照结果 - 压缩后设置到UI
 */
private void handleCapturedImage(String imagePath) {
    // imagePath is the raw camera output set by openCamera.
    File imageFile = new File(imagePath);
    if (!imageFile.exists()) {
        CommonToast.show(mContext, "拍照文件未找到");
        return;
    }

    // 压缩图片
    final File compressedFile = compressImageFile(imagePath);
    if (compressedFile != null) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(compressedFile.getAbsolutePath());
            avatarView.setImageBitmap(bitmap);
            // coverPath moves from the raw photo to the compressed copy, so saveBox uploads the
            // smaller file. The raw file stays until openCamera deletes it next time.
            coverPath = compressedFile.getAbsolutePath();
            // 保存压缩后的文件引用，在更新成功后删除
            coverFile = compressedFile;
        } catch (Exception e) {
            e.printStackTrace();
            CommonToast.show(mContext, "图片处理失败");
        }
    } else {
        CommonToast.show(mContext, "压缩图片失败，无法上传");
    }
}

	/**
	 * 打开图库选择图片
	 */
	private void openGallery() {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		// REQUEST_CODE_GALLERY is the request code that onActivityResult routes to
		// handleGalleryImage.
		startActivityForResult(galleryIntent, Constans.REQUEST_CODE_GALLERY);
	}

/**
 * 处理图库选择结果 - 压缩图片
 */
private void handleGalleryImage(Uri imageUri) {
    // 压缩图片
    File compressedFile = compressUriToFile(imageUri);
    // On failure, coverPath and coverFile keep their previous values, so an earlier pick stays
    // selected.
    if (compressedFile != null) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(compressedFile.getAbsolutePath());
            avatarView.setImageBitmap(bitmap);
            coverPath = compressedFile.getAbsolutePath();
            // 保存压缩后的文件引用，在更新成功后删除
            coverFile = compressedFile;
        } catch (Exception e) {
            e.printStackTrace();
            CommonToast.show(mContext, "图片处理失败");
        }
    } else {
        CommonToast.show(mContext, "图片处理失败，无法创建临时文件");
    }
}
	/**
	 * Runs after onCreate has checked boxId and read the extras, so the form starts from the
	 * intent values until the loaded model arrives.
	 */
	private void initViews() {
		avatarView = (TXImageView) findViewById(R.id.civ_avatar);
		changeButton = (Button) findViewById(R.id.btn_change);
		deleteButton = (ImageButton) findViewById(R.id.btn_delete);
		titleEdit = (EditText) findViewById(R.id.et_title);
		descEdit = (EditText) findViewById(R.id.et_desc);
		publicButton = (Button) findViewById(R.id.btn_public);
		avatarLayout = (RelativeLayout) findViewById(R.id.rl_avatar);
		songsButton = (Button) findViewById(R.id.btn_songs);
		// The cover comes only from the "boxCover" extra, because the loaded BoxModel never
		// changes the image.
		if (!TextUtils.isEmpty(coverUrl)) {
			avatarView.loadImageWithPlaceholder(coverUrl, R.drawable.pic_bkd_default);
		}
		if (!TextUtils.isEmpty(boxName)) {
			titleEdit.setText(boxName);
		}
		publicButton.setBackgroundResource(publicStatus == 1 ? R.drawable.switch_on : R.drawable.switch_off);
		
		avatarLayout.setOnClickListener(this);
		publicButton.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		songsButton.setOnClickListener(this);
	}
	
	private void loadBoxInfo() {
		// A box id of 0 means no box, so no request is sent.
		if (boxId == 0) return;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("boxid", boxId);
		String url = Urls.buildUrl(this, "/box/userboxinfo", params);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse arg1, String body) {
				// A network error gives a null body. The form then keeps the intent values and
				// shows nothing.
				if (body == null || body.length() == 0) {
					return;
				}
				// A reply that does not parse is dropped like an empty one.
				BoxModel resultData = null;
				try {
					resultData = JsonUtil.fromJson(body, BoxModel.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (resultData == null) return;
				Message msg = new Message();
				msg.what = MSG_LOAD_BOX;
				msg.obj = resultData;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	private void saveBox() {
		String title = titleEdit.getText().toString();
		// TextUtils.isEmpty only rejects an empty string, so a title of spaces is still sent.
		if (TextUtils.isEmpty(title)) {
			CommonToast.show(this, R.string.boxname_not_empty, Toast.LENGTH_LONG);
			titleEdit.requestFocus();
			return;
		}
		String desc = descEdit.getText().toString();
		showLoading("", "保存中，请稍等");
		descEdit.clearFocus();
		titleEdit.clearFocus();
		
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("boxid", boxId);
        String url = Urls.buildUrl(mContext, Urls.boxUrl, params);
        
        AsyncHttpRequest request = new AsyncHttpPost(url);
        MultipartFormDataBody body = new MultipartFormDataBody();
        // The cover part is added only after a new image was picked and its file still exists.
        // Otherwise only name, intro and status are sent.
        if (!TextUtils.isEmpty(coverPath)) {
        	File file = new File(coverPath);
            if (file.exists()) {
                body.addFilePart("cover", file);
            }
        }
        body.addStringPart("name", title);
        body.addStringPart("intro", desc);
        // Sent as "1" or "0".
        body.addStringPart("status", "" + publicStatus);
        request.setBody(body);
        
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse arg1, String body) {
				// Failure paths that never reach the handler close the loading dialog here. Only a
				// parsed reply relies on MSG_CHANGE_BOX to close it.
				if (e != null) {
					e.printStackTrace();
					dismissLoading();
					return;
				}
				if (body == null || body.length() == 0) {
					dismissLoading();
					return;
				}
				// A reply that does not parse closes the dialog like an empty one.
				BaseModel resultData = null;
				try {
					resultData = JsonUtil.fromJson(body, BaseModel.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (resultData != null) {
					Message msg = new Message();
					msg.what = MSG_CHANGE_BOX;
					// Only the error code string is passed on, and the Handler compares it with
					// Constans.serviceCodeSuccess.
					msg.obj = resultData.mErrorCode;
					mHandler.sendMessage(msg);
				} else {
					dismissLoading();
				}
			}
		});
	}
	
	private void deleteBox() {
		if (boxId == 0) return;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("boxId", boxId);
		// Asks the server for a JSON reply, which is then parsed into BaseModel.
		params.put("f", "json");
		String url = Urls.buildUrl(this, "/box/delbox", params);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse arg1, String body) {
				if (body == null || body.length() == 0) {
					// An empty or missing body, including one from a network error, still reaches
					// the handler, so the user sees a failure toast.
					mHandler.obtainMessage(MSG_DELETE_BOX, "").sendToTarget();
					return;
				}
				// A reply that does not parse counts as a failed delete.
				BaseModel resultData = null;
				try {
					resultData = JsonUtil.fromJson(body, BaseModel.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (resultData != null) {
					Message msg = new Message();
					msg.what = MSG_DELETE_BOX;
					msg.obj = resultData.mErrorCode;
					mHandler.sendMessage(msg);
				} else {
					mHandler.obtainMessage(MSG_DELETE_BOX, "").sendToTarget();
				}
			}
		});
	}
	
	private void showDeleteDialog() {
		CommonDialog dialog = new CommonDialog(this, "删除歌单", "确定要删除这个歌单和歌单中的歌曲吗？", "确定", "取消");
		dialog.setCallBack(new CommonDialog.ICallBack() {
			@Override
			public boolean onDialogButton(Dialog arg0, int buttonType) {
				// 0 为确定按钮
				if (buttonType == 0) {
					// Deletion runs only on the confirm button, and any other button just closes
					// the dialog.
					deleteBox();
				}
				return true;
			}
		});
		dialog.show();
	}
	
	private void showLoading(String title, String message) {
		// The dialog is created once and reused on later saves.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show(message);
	}
	
/**
 * 打开相机拍照
 */
private void openCamera() {
    // A fixed file name means each new shot overwrites the previous raw photo. The old file is
    // deleted first.
    File photoFile = new File(getExternalCacheDir(), "output_box_image.jpg");
    try {
        if (photoFile.exists())
            photoFile.delete();
    } catch (Exception e) {
        e.printStackTrace();
        CommonToast.show(mContext, "无法创建临时文件");
        return;
    }
    // Set before launching so that onActivityResult knows where the camera wrote the photo.
    coverPath = photoFile.getAbsolutePath();
    photoUri = Storage.getUriForFile(photoFile, mContext);
    
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
    // REQUEST_CODE_CAMERA is also the camera permission request code, but the two arrive through
    // different callbacks.
    startActivityForResult(intent, Constans.REQUEST_CODE_CAMERA);
}
	
	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == Constans.REQUEST_CODE_CAMERA) {
			// A null coverPath here means no camera launch has happened in this instance, so there
			// is nothing to handle.
			if (resultCode == Activity.RESULT_OK) {
				if (coverPath != null) {
					handleCapturedImage(coverPath);
				}
			} else {
				// openCamera replaced coverPath with the raw photo path. On cancel it goes back to
				// the last compressed cover, or to null, so saveBox never uploads an unused raw
				// file.
				coverPath = coverFile != null ? coverFile.getAbsolutePath() : null;
			}
		} else if (requestCode == Constans.REQUEST_CODE_GALLERY) {
			// A cancelled pick, or one with no data, leaves the current cover as it is.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri imageUri = data.getData();
				if (imageUri != null) {
					handleGalleryImage(imageUri);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.rl_avatar:
			List<String> options = new ArrayList<>();
			options.add(getString(R.string.album));
			options.add(getString(R.string.camera));
			ActionSheetDialog dialog = ActionSheetDialog.create(mContext, options, new ActionSheetDialog.OnSheetItemClickListener() {
				@Override
				public void onItemClick(int position) {
					// Position 0 is the album entry and position 1 is the camera entry, matching
					// the order they are added above.
					if (position == 0) {
						// Android 13 and later use READ_MEDIA_IMAGES, and older releases use
						// WRITE_EXTERNAL_STORAGE.
						String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU 
							? Manifest.permission.READ_MEDIA_IMAGES 
							: Manifest.permission.WRITE_EXTERNAL_STORAGE;
						
						if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
							// REQUEST_CODE_GALLERY_PERMISSION is the gallery permission code, and
							// onRequestPermissionsResult maps it back to openGallery.
							ActivityCompat.requestPermissions(ChangeBoxActivity.this, new String[]{permission}, Constans.REQUEST_CODE_GALLERY_PERMISSION); // 相册权限请求码
						} else {
							openGallery();
						}
					} else {
						if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChangeBoxActivity.this, new String[]{Manifest.permission.CAMERA}, Constans.REQUEST_CODE_CAMERA);
						} else {
							openCamera();
						}
					}
				}
			});
			dialog.showSheet();
			break;
		case R.id.btn_public:
			// Only the local state and the switch image change here. The server learns the new
			// status on the next save.
			if (publicStatus == 1) {
				publicButton.setBackgroundResource(R.drawable.switch_off);
				publicStatus = 0;
			} else {
				publicButton.setBackgroundResource(R.drawable.switch_on);
				publicStatus = 1;
			}
			break;
		case R.id.btn_change:
			saveBox();
			break;
		case R.id.btn_delete:
			showDeleteDialog();
			break;
		case R.id.btn_songs:
			Intent songsIntent = new Intent(this, BoxSongsActivity.class);
			// The songs screen receives the id as a String extra, not as an int.
			songsIntent.putExtra("boxId", boxId+"");
			if (boxModel != null) songsIntent.putExtra("boxModel", boxModel);
			startActivity(songsIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_changebox);
		super.onCreate(savedInstanceState);
		// A missing extra defaults to 0, which the check below turns into a toast and finish.
		boxId = getIntent().getIntExtra("boxId", 0);
		boxName = getIntent().getStringExtra("boxName");
		if (!TextUtils.isEmpty(boxName)) setTitleText(boxName);
		coverUrl = getIntent().getStringExtra("boxCover");
		if (boxId == 0) {
			CommonToast.show(mContext, R.string.box_id_empty, Toast.LENGTH_LONG);
			finish();
			return;
		}
		// Defaults to public when the extra is missing.
		publicStatus = getIntent().getIntExtra("isPublic", 1);
		
		// Starting the request before initViews is fine, because its reply is handled on the main
		// looper only after onCreate returns and the views are bound.
		loadBoxInfo();
		initViews();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty result array, as with an interrupted request, counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			// The toast appears only for this screen's gallery and camera codes, and other codes
			// are ignored.
			if (requestCode == Constans.REQUEST_CODE_GALLERY_PERMISSION || requestCode == Constans.REQUEST_CODE_CAMERA) {
				CommonToast.show(mContext, "获取权限失败，无法操作");
			}
			return;
		}
		
		// Once permission is granted, the action the user first chose continues without a second
		// tap.
		if (requestCode == Constans.REQUEST_CODE_GALLERY_PERMISSION) { // 处理相册权限
			openGallery();
		} else if (requestCode == Constans.REQUEST_CODE_CAMERA) { // 处理相机权限
			openCamera();
		}
	}
}
