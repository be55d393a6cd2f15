/*
 * Profile settings screen that shows the signed-in user's avatar and account bindings and lets
 * them replace the avatar from the gallery or the camera. A new picture goes from onClick through
 * a permission check, then to the picker or launchCamera, then back through onActivityResult. From
 * there it is re-encoded as a JPEG in the external cache directory and posted as a multipart
 * upload. The server's error code then reaches uploadHandler on the main thread. cameraOutputUri
 * and cameraOutputPath are shared between launchCamera and the camera result and survive
 * recreation through the saved state. onResume creates loginHelper, which logout depends on, and
 * reloads the user info on every return to the page.
 */
package com.britenia.zanplayer.member.profile;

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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.britenia.zanplayer.Storage;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RefreshUserInfoEvent;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.request.UserInfoRequest;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.ActionSheetDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * @ClassName: ProfileActivity
 * @Description: 个人资料页面
 */

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	private Button usernameButton;
	private Button passwordButton;
	private Button logoutButton;
	private Button phoneButton;
	private Button emailButton;
	private Button wechatButton;
	private Button highQualityButton;
	private RelativeLayout avatarLayout;
	private RelativeLayout highQualityLayout;
	private TXImageView avatarView = null;
	/**
	 * Both are replaced in each onResume; loginHelper is null until the first onResume, and the
	 * logout button does nothing while it is null.
	 */
	private UserInfoRequest userInfoRequest = null;
	private LoginHelper loginHelper = null;
	/**
	 * Created lazily by showLoading and reused for every later upload.
	 */
	private com.britenia.zanplayer.view.dialog.LoadingDialog loadingDialog;
	/**
	 * Set only by launchCamera and read when the capture result arrives: the Uri is what the
	 * camera writes to, and the path is the same file on disk.
	 */
	private Uri cameraOutputUri;
	private String cameraOutputPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place when the base class's
		// onCreate runs.
		setContentView(R.layout.activity_profile);
		super.onCreate(savedInstanceState);

		setTitleText(getString(R.string.setup));
		avatarView = (TXImageView) findViewById(R.id.civ_avatar);
		avatarLayout = (RelativeLayout) findViewById(R.id.rl_avatar);
		usernameButton = (Button) findViewById(R.id.btn_username);
		passwordButton = (Button) findViewById(R.id.btn_password);
		emailButton = (Button) findViewById(R.id.btn_email);
		phoneButton = (Button) findViewById(R.id.btn_phone);
		logoutButton = (Button) findViewById(R.id.btn_logout);
		wechatButton = (Button) findViewById(R.id.btn_wechat);
		highQualityButton = (Button) findViewById(R.id.btn_prefer_high_quality_download);
		highQualityLayout = (RelativeLayout) findViewById(R.id.rl_prefer_high_quality_download);

		avatarLayout.setOnClickListener(this);
		usernameButton.setOnClickListener(this);
		passwordButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);
		wechatButton.setOnClickListener(this);
		highQualityButton.setOnClickListener(this);
		highQualityLayout.setOnClickListener(this);
		// Draws the switch from the stored preference when the page opens.
		updateHighQualityToggle();
		// The camera app may outlive this page: its output Uri and path come back from the saved state.
		if (savedInstanceState != null) {
			cameraOutputUri = savedInstanceState.getParcelable("cameraOutputUri");
			cameraOutputPath = savedInstanceState.getString("cameraOutputPath");
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// If the camera was never launched both values are null, and onCreate restores them as
		// null.
		outState.putParcelable("cameraOutputUri", cameraOutputUri);
		outState.putString("cameraOutputPath", cameraOutputPath);
	}

	/**
	 * The picture is decoded at full size for the preview, then compressGalleryImage opens the
	 * same Uri again to write the upload file; a FileNotFoundException from the first open stops
	 * before any compression.
	 */
	private void handleGalleryResult(Uri uri) {
		// 1. 显示图片
		try {
			InputStream inputStream = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(inputStream);
			avatarView.setImageBitmap(bmp);

			// 2. 【关键】将相册的 Uri 转换为压缩后的临时文件
			File compressedFile = compressGalleryImage(uri);
			if (compressedFile != null) {
				uploadAvatar(compressedFile); // 上传这个临时文件
			} else {
				Toast.makeText(this, "图片处理失败，无法创建临时文件", Toast.LENGTH_SHORT).show();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "获取相册图片失败", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// REQUEST_CODE_CAMERA is the camera capture and REQUEST_CODE_GALLERY is the gallery pick. A
		// cancelled result, or a gallery result with no data, does nothing.
		switch (requestCode) {
			case Constans.REQUEST_CODE_CAMERA: {
				// 拍照返回
				if (resultCode == RESULT_OK) {
					try {
						InputStream inputStream = null;

						// This Uri was set by launchCamera, or restored in onCreate if the page
						// was recreated while the camera was open.
						inputStream = getContentResolver().openInputStream(cameraOutputUri);

						Bitmap originalBmp = BitmapFactory.decodeStream(inputStream);
						avatarView.setImageBitmap(originalBmp);

						// The check uses the path, not the Uri, because compressCameraImage
						// decodes by file path.
						if (new File(cameraOutputPath).exists()) {
							File compressedFile = compressCameraImage(cameraOutputPath);
							if (compressedFile != null) {
								uploadAvatar(compressedFile);
							} else {
								Toast.makeText(mContext, "压缩图片失败，无法上传", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(mContext, "拍照文件未找到", Toast.LENGTH_LONG).show();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "文件流异常", Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case Constans.REQUEST_CODE_GALLERY: {
				// 相册返回
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					Uri selectedImageUri = data.getData();
					handleGalleryResult(selectedImageUri);
				}
				break;
			}
		}
	}
	/**
	 *  将相机图片按比例压缩到私有缓存目录，并返回 File 对象
	 */
	private File compressCameraImage(String originalFilePath) {
		// 1. 获取图片的原始尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 只解析尺寸，不加载到内存
		// With inJustDecodeBounds set, this call returns no bitmap and only fills options.outWidth
		// and outHeight for the sample-size calculation.
		BitmapFactory.decodeFile(originalFilePath, options);

		// 2. 计算合适的缩放比例 (例如，压缩到不超过 1024x1024)
		int maxSize = 1024;
		int scale = calculateInSampleSize(options, maxSize, maxSize);
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false; // 正式加载图片到内存

		// 3. 解码并压缩图片
		Bitmap compressedBitmap = BitmapFactory.decodeFile(originalFilePath, options);
		if (compressedBitmap == null) {
			return null;
		}

		// 4. 将压缩后的 Bitmap 保存到私有缓存目录
		File compressedFile = new File(getExternalCacheDir(), "compressed_camera_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(compressedFile);
			compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			// The compressed bitmap is used only for this file, so it is freed once written; the
			// preview shows a separate decode.
			compressedBitmap.recycle(); // 回收 Bitmap 内存
			Log.d("UploadDebug", "Camera Compressed File Size: " + compressedFile.length() + " bytes");
			return compressedFile;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "拍照图片压缩失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		} finally {
			try {
				// Closed on every path, including the exception path that returns null.
				if (fos != null) fos.close();
			} catch (Exception e) { }
		}
	}
	/**
	 * 辅助方法：计算合适的缩放比例
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Returns the largest power of two that keeps both decoded sides at or above the requested
		// size, and 1 when either side already fits.
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Example with 4000x3000 and 1024: halves are 2000 and 1500; at 1 both are at least
			// 1024, so it doubles to 2; at 2 they give 1000, below 1024, so 2 is returned and the
			// decode is 2000x1500.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	// ================== 辅助方法：相册图片压缩 (使用 ContentResolver 处理 content:// Uri) ==================

	/**
	 *  将相册图片压缩到私有缓存目录，并返回 File 对象
	 */
	private File compressGalleryImage(Uri originalUri) {
		// 1. 获取输入流 (用于解码)
		InputStream inputStream = null;
		// 2. 获取输出流 (用于保存压缩后的图片)
		FileOutputStream fos = null;

		// Unlike compressCameraImage, no inSampleSize is set: the picture is decoded at full
		// resolution and only re-encoded as JPEG at quality 80.
		File compressedFile = new File(getExternalCacheDir(), "compressed_avatar_" + System.currentTimeMillis() + ".jpg");

		try {
			// 2.1 打开输入流，用于解码
			inputStream = getContentResolver().openInputStream(originalUri);
			// A null stream ends with a toast and a null result, which makes handleGalleryResult
			// report the failure again.
			if (inputStream == null) {
				Toast.makeText(this, "无法获取图片数据流", Toast.LENGTH_SHORT).show();
				return null;
			}

			// 2.2 解码图片
			Bitmap compressedBitmap = BitmapFactory.decodeStream(inputStream);

			if (compressedBitmap == null) {
				Toast.makeText(this, "无法从 URI 解码图片", Toast.LENGTH_SHORT).show();
				return null;
			}

			// 2.3 将压缩后的 Bitmap 保存到本地文件
			fos = new FileOutputStream(compressedFile);

			// 压缩 80% 质量
			compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();

			compressedBitmap.recycle(); // 回收内存

			return compressedFile;

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片压缩失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		} finally {
			try {
				// Both streams are closed in separate try blocks, so a failure closing one still
				// lets the other close.
				if (inputStream != null) inputStream.close();
			} catch (Exception e) {
				// ignore
			}
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_avatar:
				// The order matters: index 0 is the album and index 1 the camera, matching the
				// which value checked below.
				List<String> actionSheetItemList = new ArrayList<>();
				actionSheetItemList.add(getString(R.string.album));
				actionSheetItemList.add(getString(R.string.camera));

				ActionSheetDialog.create(mContext, actionSheetItemList, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onItemClick(int which) {
						// Any index other than 0 is treated as the camera.
						if (which == 0) {
							String permissionTarget;
							// From Android 13 (TIRAMISU), gallery access uses READ_MEDIA_IMAGES.
							// Earlier versions check WRITE_EXTERNAL_STORAGE. Denial is reported in
							// onRequestPermissionsResult under REQUEST_CODE_GALLERY_PERMISSION.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								permissionTarget = android.Manifest.permission.READ_MEDIA_IMAGES;
							} else {
								permissionTarget = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
							}

							// When permission is missing the request is sent and nothing else
							// happens here; the picker opens later from
							// onRequestPermissionsResult.
							if (ContextCompat.checkSelfPermission(mContext, permissionTarget) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(ProfileActivity.this,
										new String[] {permissionTarget},
										Constans.REQUEST_CODE_GALLERY_PERMISSION);
							} else {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(intent, Constans.REQUEST_CODE_GALLERY);
							}
						} else {
							if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA)
									!= PackageManager.PERMISSION_GRANTED) {
								// This request uses the same code as the capture itself, so after
								// granting, the user has to choose the camera again.
								ActivityCompat.requestPermissions(ProfileActivity.this,
										new String[] { android.Manifest.permission.CAMERA },
										Constans.REQUEST_CODE_CAMERA);
							} else {
								launchCamera();
							}
						}
					}
				}).showSheet();
				break;

			//修改用户名
			case R.id.btn_username:
				startActivity(new Intent(this, ChangeUsernameActivity.class));
				break;
			// 修改密码
			case R.id.btn_password:
				startActivity(new Intent(this, ChangePasswordActivity.class));
				break;
			//解绑、绑定、更改邮箱
			case R.id.btn_email:
				startActivity(new Intent(this, ChangeEmailActivity.class));
				break;
			//解绑、绑定、更改手机
			case R.id.btn_phone:
				startActivity(new Intent(this, ChangePhoneActivity.class));
				break;
			// 退出登录
			case R.id.btn_logout:
				// Logout runs only while a session exists. It calls logout and clearSession before
				// closing the page; without a session the tap does nothing.
				if (null != loginHelper && loginHelper.hasBduss()) {
					loginHelper.logout(this);
					loginHelper.clearSession();
					CommonToast.show(this, "你已退出登录");
					finish();
				}
				break;
			// 绑定微信
			case R.id.btn_wechat:
				// This button only calls the application's onLoginCancelled; no binding flow
				// starts from this page.
				ZanplayerApplication.getInstance().onLoginCancelled();
				break;
			case R.id.btn_prefer_high_quality_download:
			case R.id.rl_prefer_high_quality_download:
				// The stored flag is flipped first so that updateHighQualityToggle reads and draws
				// the new value.
				AppUtils.setPreferHighQualityDownload(!AppUtils.isPreferHighQualityDownload());
				updateHighQualityToggle();
				break;
		}
	}

	/**
	 * A Handler created without a Looper binds to the thread that constructs it. This field is
	 * initialised when the activity is built on the main thread, so handleMessage runs on the main
	 * thread.
	 */
	private final Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);

			// obj is the server's error code string; a null code is ignored.
			String errorcode = (String) msg.obj;

			if(errorcode != null) {
				// Only the serviceCodeSuccess code counts as success. Success refreshes user info
				// through EventBus and leaves the page. Any other code shows the failure toast.
				if(Constans.serviceCodeSuccess.equals(errorcode)) {
					Toast.makeText(mContext, R.string.avatar_upload_success, Toast.LENGTH_LONG).show();
					dismissLoading();
					EventBus.getDefault().post(new RefreshUserInfoEvent(true));
					// After a successful upload the page closes through the normal back action.
					onBackPressed();
				}
				else {
					Toast.makeText(mContext, R.string.avatar_upload_failed, Toast.LENGTH_LONG).show();
					dismissLoading();
				}
			}
		}
	};
	private void uploadAvatar(File file) {
		// Shown before the request starts; every reply path in the callback below dismisses it,
		// directly or through uploadHandler.
		showLoading("", "头像上传中，请稍等");

		String url = Urls.avatarUrl;
		final String requestUrl = Urls.buildUrl(mContext, url, null);

		AsyncHttpPost asyncHttpPost = new AsyncHttpPost(requestUrl);
		MultipartFormDataBody body = new MultipartFormDataBody();

		// The compressed file is sent under the form field name "avatar".
		body.addFilePart("avatar", file);

		asyncHttpPost.setBody(body);


		AsyncHttpClient.getDefaultInstance().executeString(asyncHttpPost, new AsyncHttpClient.StringCallback() {

			@Override
			public void onCompleted(final Exception error, final AsyncHttpResponse source, final String result) {
				// An error or an empty reply only dismisses the dialog and returns before the
				// cleanup below, so no toast is shown and the temporary file stays in the cache.
				if (error != null) {
					error.printStackTrace();
					dismissLoading();
					return;
				}
				if (result == null || result.length() == 0) {
					dismissLoading();
					return;
				}

				BaseModel basemodel = null;
				try {
					// A parse failure leaves basemodel null, which is handled in the else branch
					// below.
					basemodel = JsonUtil.fromJson(result, BaseModel.class);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (basemodel != null) {
					Message message = new Message();

					message.obj = basemodel.mErrorCode;
					// The parsed error code goes through uploadHandler so the UI work happens on
					// the main thread. A reply that does not parse is posted as "", a failure.
					uploadHandler.sendMessage(message);
				} else {
					uploadHandler.obtainMessage(0, "").sendToTarget();
				}
				// 删除缓存目录中的临时文件
				if (file.getAbsolutePath().contains(getExternalCacheDir().getAbsolutePath())) {
					file.delete();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recreated on every resume, so labels refresh after returning from the change-name, email
		// or phone pages.
		userInfoRequest = new UserInfoRequest();
		userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {
			@Override
			public void onUserInfoLoaded(ShowDataNode userInfo) {
				if (userInfo == null) return;
				// The reply can arrive after the page has closed; in that case nothing is touched.
				if(isFinishing() || isDestroyed()) return;
				if(null != avatarView) {
					// The timestamp query makes each load use a new URL, so an unchanged avatar
					// address still fetches the newly uploaded image.
					avatarView.loadImageWithPlaceholder(userInfo.avatarUrl + "?t=" + System.currentTimeMillis(), R.drawable.profile_avatar);
				}

				// The username button is shown only for names longer than three characters that
				// start with "wx_": "wx_abc" shows it, while "wx_" alone does not.
				if(null != userInfo.userName && userInfo.userName.length() > 3 && userInfo.userName.substring(0, 3).equals("wx_") && null != usernameButton) {
					usernameButton.setVisibility(View.VISIBLE);
					usernameButton.setText("修改账户ID（" + userInfo.userName + "）");
				}

				if (userInfo.wechatBound) {
					wechatButton.setText("微信已绑定 \u221A");
					wechatButton.setTextColor(0xff07c260);
				} else {
					wechatButton.setText("未授权微信登录");
				}
				// Phone
				if(TextUtils.isEmpty(userInfo.phone)) {
					phoneButton.setText("未绑定手机");
				} else {
					phoneButton.setText("手机已绑定 \u221A");
				}
				// Email
				if(TextUtils.isEmpty(userInfo.email)) {
					emailButton.setText("未绑定邮箱");
				} else {
					emailButton.setText("邮箱已绑定 \u221A");
				}
			}
		});
		loginHelper = LoginHelper.getInstance(this);
		// Without a session no request is made, and the labels keep their layout defaults.
		if (loginHelper.hasBduss()) {
			userInfoRequest.requestUserInfo(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only REQUEST_CODE_GALLERY_PERMISSION resumes its action here, by opening the image
		// picker. REQUEST_CODE_CAMERA returns with no follow-up in this method.
		if (requestCode == Constans.REQUEST_CODE_GALLERY_PERMISSION) {
			// An interrupted request delivers an empty grantResults and takes the failure branch.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, Constans.REQUEST_CODE_GALLERY);
			} else {
				Toast.makeText(mContext, "获取相册权限失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showLoading(String title, String message) {
		if (loadingDialog == null) {
			loadingDialog = new com.britenia.zanplayer.view.dialog.LoadingDialog(this);
		}
		loadingDialog.show(message);
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	private void launchCamera() {
		// 1. 定义要保存照片的文件
		File outputImage = new File(getExternalCacheDir(), "output_image.jpg");
		try {
			if (outputImage.exists()) {
				outputImage.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "无法创建临时文件", Toast.LENGTH_LONG).show();
			return;
		}

		cameraOutputPath = outputImage.getAbsolutePath();

		// 2. 获取 Content Uri，并赋给成员 cameraOutputUri
		cameraOutputUri = Storage.getUriForFile(outputImage, mContext);

		// 3. 创建 Intent 并放入 EXTRA_OUTPUT 键值对
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full image to this Uri rather than returning it
		// in the result intent, which is why onActivityResult reads from cameraOutputUri and
		// ignores data.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

		startActivityForResult(cameraIntent, Constans.REQUEST_CODE_CAMERA);
	}

	private void updateHighQualityToggle() {
		if (highQualityButton != null) {
			// The switch is drawn only through its background drawable.
			highQualityButton.setBackgroundResource(AppUtils.isPreferHighQualityDownload()
					? R.drawable.switch_on
					: R.drawable.switch_off);
		}
	}
}
