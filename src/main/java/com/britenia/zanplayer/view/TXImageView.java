/*
 * Image view that loads pictures from a URL with Picasso. The image can be cropped to a circle,
 * clipped to rounded corners, or given a 1:1 or 16:9 height. The XML constructor reads shape,
 * ratio, corner radius and an initial URL from styled attributes, sets up the outline, then starts
 * loading. Later loads go through loadImageWithOptions, which every loadImage variant calls.
 * Successful loads are reported to an optional listener held weakly, and getBitmap renders the
 * current drawable into a new bitmap.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.evlario.android.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.britenia.zanplayer.utils.Utils;

import java.lang.ref.WeakReference;

public class TXImageView extends AppCompatImageView {
    protected static final String TAG = "TXImageView";

    private Context context;
    /**
     * Last URL passed to a load; the success callback reports this field's current value.
     */
    protected String imageUrl = null;
    protected TXImageViewType imageType = TXImageViewType.NETWORK_IMAGE_MIDDLE;

    /**
     * Null until a constructor or setImageShape assigns it; Circle switches loads to the circle
     * crop and skips the rounded-corner outline.
     */
    protected TXImageShape imageShape = null;

    public static enum TxImageRadio {
        Default(0),
        Radio_1_1(1),
        Radio_16_9(2);
        private final int value;

        TxImageRadio(int aValue) {
            value = aValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a stored int back to a constant by linear search; unknown values fall back to
         * Default instead of throwing.
         */
        private static TxImageRadio valueOf(int aValue) {
            for (TxImageRadio mcType : TxImageRadio.values()) {
                if (mcType.getValue() == aValue) {
                    return mcType;
                }
            }
            return Default;
        }
    }

    /**
     * Set only from XML attributes and read by onMeasure to force the height.
     */
    private TxImageRadio radio = TxImageRadio.Default;
    /**
     * Used directly as the outline's corner radius in pixels; 0 means no rounded outline is
     * installed.
     */
    private int cornerRadius = 0;

    public static enum TXImageViewType {

        NETWORK_IMAGE_MIDDLE,
        UNKNOWN_IMAGE_TYPE;

        /**
         * Both constants end up returning request type 0.
         */
        public int getThumbnailRequestType() {
            switch (this) {
                case NETWORK_IMAGE_MIDDLE: {
                    return 0;
                }
                case UNKNOWN_IMAGE_TYPE: {

                    break;
                }
            }

            return 0;
        }

        /**
         * Only 0 maps to NETWORK_IMAGE_MIDDLE; every other int becomes UNKNOWN_IMAGE_TYPE.
         */
        static TXImageViewType mapIntToValue(final int modeIntValue) {
            switch (modeIntValue) {
                case 0:
                    return NETWORK_IMAGE_MIDDLE;
                default:
                    return UNKNOWN_IMAGE_TYPE;
            }
        }
    }

    public static enum TXImageShape {
        Default(0),
        Circle(1),
        Ellipse(2);
        private final int value;

        TXImageShape(int aValue) {
            value = aValue;
        }

        public int getValue() {
            return value;
        }

        private static TXImageShape valueOf(int aValue) {
            for (TXImageShape mcType : TXImageShape.values()) {
                if (mcType.getValue() == aValue) {
                    return mcType;
                }
            }
            return Default;
        }
    }

    public TXImageView(Context context) {
        super(context);
        this.context = context;
        // The code-only constructor sets the Default shape, keeps ratio Default and radius 0, and
        // starts no load.
        imageShape = TXImageShape.Default;
    }

    public TXImageView(Context con, AttributeSet attrs) {
        super(con, attrs);
        this.context = con;
        TypedArray typeArray = con.obtainStyledAttributes(attrs,
                R.styleable.TXImageView);
        if (typeArray != null) {
            // Attributes are read by index into the styleable array; each default matches the
            // field's own initial value, so a missing attribute leaves behaviour unchanged.
            this.imageType = TXImageViewType.mapIntToValue(typeArray.getInt(3, 0));
            imageUrl = typeArray.getString(4);
            imageShape = TXImageShape.valueOf(typeArray.getInt(2, TXImageShape.Default.getValue()));
            radio = TxImageRadio.valueOf(typeArray.getInt(1, TxImageRadio.Default.getValue()));
            cornerRadius = typeArray.getInt(0, 0);
            typeArray.recycle();
        }
        // Must run after the attributes are read, since it depends on the shape and cornerRadius
        // just loaded.
        applyOutline();
        if (imageUrl != null) {
            if (imageShape == TXImageShape.Circle) {
                // An XML-supplied URL is loaded right away, with no placeholder and no listener
                // callback.
                Picasso.get().load(imageUrl).transform(new CircleTransformation()).into(this);
            } else {
                Picasso.get().load(imageUrl).into(this);
            }
        }
    }

    /**
     * Installs a round-rect outline and turns on clipping only for non-circle shapes with a
     * positive radius.
     */
    private void applyOutline() {
        if (!(imageShape == TXImageShape.Circle) && cornerRadius > 0) {
            setClipToOutline(true);
            this.setOutlineProvider(new ViewOutlineProvider() {

                @Override
                public void getOutline(View view, Outline outline) {
                    // Reads the view's size at call time, which is why onSizeChanged invalidates
                    // the outline.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
        }
    }

    /**
     * Null is ignored. A new shape applies to later loads; the current image is not reloaded.
     */
    public void setImageShape(TXImageShape txImageShape) {
        if (txImageShape != null) {
            imageShape = txImageShape;
            applyOutline();
        }
    }
    
    /**
     * Draws the drawable at its intrinsic size into a new bitmap, using RGB_565 for opaque
     * drawables and ARGB_8888 when transparency is possible. Both intrinsic dimensions must be
     * positive, because createBitmap rejects zero or negative sizes.
     */
    private Bitmap drawableToBitmap(Drawable drawable){

    	Bitmap bitmap = Bitmap.createBitmap(  
                  drawable.getIntrinsicWidth(),  
                  drawable.getIntrinsicHeight(),  
                  drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
                         : Bitmap.Config.RGB_565);  
           Canvas canvas = new Canvas(bitmap);  
           drawable.setBounds(0,0, drawable.getIntrinsicWidth(),
        		   drawable.getIntrinsicHeight());  
           drawable.draw(canvas);  
           return bitmap;  

    }

    public void loadImage(String imageUrl_) {
        // -1 tells loadImageWithOptions to use no placeholder.
        loadImageWithOptions(imageUrl_, ScaleType.CENTER_CROP, -1, false);
    }

    /**
     * Returns null when nothing is set or the drawable has no intrinsic size, such as a plain
     * color. Each call allocates a fresh bitmap.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        return drawableToBitmap(drawable);
    }

    public void loadImageWithPlaceholder(String imageUrl_, int defaultImageId) {
        loadImageWithOptions(imageUrl_, ScaleType.CENTER_CROP, defaultImageId, false);
    }

    public void loadImageWithNinePatchPlaceholder(String imageUrl_, int defaultImageId, boolean isNinePathch) {
        loadImageWithOptions(imageUrl_, ScaleType.CENTER_CROP, defaultImageId, isNinePathch);
    }

    public void loadImageWithScaleType(String imageUrl_, ScaleType imgScaleType, int defaultImageId) {
        loadImageWithOptions(imageUrl_, imgScaleType, defaultImageId, false);
    }

    /**
     * A null or empty URL loads defaultImageId directly and skips the callback. Otherwise
     * defaultImageId, unless it is -1, becomes the placeholder while the URL loads, and the circle
     * crop applies when the shape is Circle.
     */
    public void loadImageWithOptions(String imageUrl_, ScaleType imgScaleType, int defaultImageId, boolean isDefaultNinePatch) {
        imageUrl = imageUrl_;
        if (TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(defaultImageId).into(this);
            return;
        }
        if (this.imageShape == TXImageShape.Circle) {
            if (defaultImageId != -1) {
                Picasso.get().load(imageUrl).transform(new CircleTransformation()).placeholder(defaultImageId).into(this, picassoCallback);
            } else {
                Picasso.get().load(imageUrl).transform(new CircleTransformation()).into(this, picassoCallback);
            }

        } else {
            if (defaultImageId != -1) {
                Picasso.get().load(imageUrl).placeholder(defaultImageId).into(this, picassoCallback);
            } else {
                Picasso.get().load(imageUrl).into(this, picassoCallback);
            }

        }
    }

    public void loadImageDefault(String imageUrl_, int defaultImageId) {
        loadImageWithPlaceholder(imageUrl_, defaultImageId);
    }

    /**
     * Radio_1_1 sets the height equal to the width spec's size, and Radio_16_9 sets it to
     * width*9/16, so a 320 px width gives 180 px. Default defers to the normal ImageView
     * measurement.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (radio == TxImageRadio.Radio_1_1) {
            int heightMeasureSpec_ = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec_);
        } else if (radio == TxImageRadio.Radio_16_9) {
            int heightMeasureSpec_ = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec_);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Weak so the view does not keep its listener alive; once the listener is collected, callbacks
     * stop without notice.
     */
    private WeakReference<ITXImageViewListener> listenerRef = null;

    /**
     * Null does not clear an existing listener; it is simply ignored.
     */
    public void setListener(ITXImageViewListener mListener) {
        if (mListener == null) {
            return;
        }
        listenerRef = new WeakReference<>(mListener);
    }

    public interface ITXImageViewListener {
        void onImageLoaded(TXImageView imageView, String url);
    }

    /**
     * Shared by every URL load. onSuccess passes the view and the current imageUrl to the listener
     * if it is still reachable; failures are only printed.
     */
    private final Callback picassoCallback = new Callback() {
        @Override
        public void onSuccess() {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onImageLoaded(TXImageView.this, imageUrl);
            }
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outline provider reads the view size, so the outline must be recomputed whenever the
        // size changes.
        if (cornerRadius > 0) {
            invalidateOutline();
        }
    }

    /**
     * Blurs through Utils.blurBitmap with fixed arguments. If that returns null or throws, the
     * source comes back unchanged. The source is recycled only when a different bitmap is
     * returned.
     */
    private static class BlurTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            try {
                Bitmap blurred = Utils.blurBitmap(source, 39, false);
                if (blurred == null) {
                    return source;
                } else if (blurred != source) {
                    if (!source.isRecycled()) source.recycle();
                }
                return blurred;
            } catch (Exception e) {
                e.printStackTrace();
                return source;
            }
        }

        @Override
        public String key() {
            return "BlurTransformation";
        }
    }


    private static class CircleTransformation implements Transformation {
        private static final String CACHE_KEY = "circleImageTransformation";

        @Override
        public Bitmap transform(Bitmap source) {
            //以宽高中短的那一边作为正方向，进行裁剪成正方形
            int width = source.getWidth();
            int height = source.getHeight();
            // Crops the centered square of the shorter side: for 200x100, min is 100, x is 50 and
            // y is 0, so the shader is shifted 50 px left to centre it.
            int min = Math.min(width, height);
            int x = (width - min) / 2;
            int y = (height - min) / 2;

            //设置BitmapShader和paint
            Shader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);

            //作画
            Bitmap bitmap = Bitmap.createBitmap(min, min, source.getConfig() != null ? source.getConfig
                    () : Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            //在指定绘制范围（正方形）内绘制内切圆
            canvas.drawOval(new RectF(0, 0, min, min), paint);

            //recycle处理
            source.recycle();

            // The source was recycled above because a new bitmap replaces it, as Picasso expects
            // of transformations.
            return bitmap;
        }

        @Override
        public String key() {
            // A constant key lets Picasso cache circle-cropped results apart from plain loads of
            // the same URL.
            return CACHE_KEY;
        }
    }
}
