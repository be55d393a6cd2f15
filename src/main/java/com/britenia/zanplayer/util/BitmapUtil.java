/*
 * Decodes images from files, resources, byte arrays and streams into size-limited bitmaps, with
 * crop, resize, average-colour and EXIF rotation helpers. Most decoders share one path:
 * createDecodeOptions gives bounds-only options, a first decode fills outWidth and outHeight,
 * setSampleSize picks a sample size and clears bounds-only mode, and a second decode produces
 * pixels. If that decode throws OutOfMemoryError, MemoryWarningManager is told and the decode is
 * retried once with the sample size raised by one. The result is resized from the original bounds,
 * and the intermediate bitmap is recycled when a new one replaced it.
 */
package com.britenia.zanplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.component.manager.MemoryWarningManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
    /**
     * Evaluated once at class initialisation: half the larger screen side, e.g. 1080x1920 gives
     * 960, or 640 when both sides read 0. Later changes to DeviceUtils are not seen.
     */
    private static final int DEFAULT_SIZE =
            Math.max(DeviceUtils.screenWidth, DeviceUtils.screenHeight) == 0 ? 640
                    : Math.max(DeviceUtils.screenWidth, DeviceUtils.screenHeight) / 2;
    /**
     * Used only by decodeFileLimited, where it alone sets how far the image is sampled down; the
     * requested width and height play no part in that amount.
     */
    private static final int MAX_SAMPLE_SIZE_DIMENSION = 500;

    private static final String TAG = "BitmapUtil";

    /**
     * Encodes the whole bitmap as PNG in memory. An exception thrown by compress, such as for a
     * null bitmap, is printed and leaves the result null.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {

        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            bitmap.compress(CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * figure out how much to scale down a bitmap according to a target.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        // Takes the smaller of the two rounded ratios, so neither side is sampled much below its
        // target. Example: 4000x3000 bounds with a 1000x1000 request give ratios 4 and 3, so 3.
        // Images within both limits keep 1. The options must hold bounds from a prior bounds-only
        // decode.
        int sampleSize = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return sampleSize;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes pixels with a
     * power-of-two sample size. The file is reopened for the second pass because the first stream
     * was consumed and closed. A missing file is printed and gives null.
     */
    public static Bitmap decodeFileLimited(String path, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            File file = new File(path);
            InputStream is = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(is, null, opts);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            int scale = 1;
            if (opts.outHeight > reqHeight || opts.outWidth > reqWidth) {
                // Computes 2 raised to round(log2(longer side / 500)). Example: a 3000-pixel side
                // gives log2(6) ≈ 2.58, rounded to 3, so 8; a 2000-pixel side gives exactly 4. A
                // longer side under about 354 gives 2^-1, which truncates to 0 and decodes like 1.
                scale =
                        (int) Math.pow(2, (int) Math.round(Math.log(MAX_SAMPLE_SIZE_DIMENSION
                                / (double) Math.max(opts.outHeight, opts.outWidth))
                                / Math.log(0.5)));
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            is = new FileInputStream(file);
            try {
                bm = BitmapFactory.decodeStream(is, null, options);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * A bounds-only pass feeds calculateInSampleSize, then the real decode runs. An
     * OutOfMemoryError is logged and gives null. An unreadable file leaves the sample size at 1,
     * and the decoder then returns null.
     */
    public static Bitmap decodeFileScaled(String pathName, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, w, h);
        options.inJustDecodeBounds = false;

        options.inDither = false;
        // RGB_565 without dithering uses two bytes per pixel and drops alpha.
        options.inPreferredConfig = Config.RGB_565;

        Bitmap resultBitmap = null;
        try {
            resultBitmap = BitmapFactory.decodeFile(pathName, options);

        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
        }
        return resultBitmap;
    }

    /**
     * The target is a DEFAULT_SIZE square, so the sample size comes from whichever side needs less
     * shrinking.
     */
    public static Bitmap decodeFileToDefaultSize(String imgPath) {
        return decodeFileScaled(imgPath, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /**
     * decode resource image, scaled by the device density
     *
     * @param resId resource of a image
     * @return bitmap
     */
    public static Bitmap decodeResourceScaled(int resId) {
        // Negative ids return null at once. An id whose bounds cannot be read returns null after
        // the first pass.
        if (resId < 0) {
            return null;
        }
        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeResource(ZanplayerApplication.getInstance().getResources(), resId,
                    options);
        } catch (OutOfMemoryError e) {
            // do nothing
        }

        int width = options.outWidth;
        int height = options.outHeight;
        if (height <= 0 || width <= 0) {
            return decodedBitmap;
        }

        // The target here is the image's own size, so setSampleSize stops at its first check and
        // steps back to 1. The first real decode is therefore full resolution, and the retry after
        // an OutOfMemoryError uses 2. That retry sits outside the try, so a second failure reaches
        // the caller.
        options = getSampleOptions(options, width, height);
        Bitmap bitmap = null;
        try {
            bitmap =
                    BitmapFactory.decodeResource(ZanplayerApplication.getInstance().getResources(),
                            resId, options);
        } catch (OutOfMemoryError e) {
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            options.inSampleSize++;
            bitmap =
                    BitmapFactory.decodeResource(ZanplayerApplication.getInstance().getResources(),
                            resId, options);
        }

        if (bitmap == null) {
            return decodedBitmap;
        }
        decodedBitmap = bitmap;

        // Densities between 0 and 2 shrink the result to density/2 of the original bounds, e.g.
        // 1.5 turns 400x300 into 300x225. At 2 or above the decoded bitmap is returned as it is.
        // The size comes from the bounds, not from the sampled bitmap, so a bitmap decoded at
        // sample size 2 is scaled back up.
        float densityScale = DeviceUtils.density;
        if (densityScale > 0.f && densityScale < 2.f) {
            height = (int) (height * densityScale / 2);
            width = (int) (width * densityScale / 2);
            Bitmap scaledBMP;
            try {
                scaledBMP = Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (Throwable t) {
                // 压缩图片太高导致内存分配问题
                MemoryWarningManager.getInstance().dispatchMemoryWarning();
                scaledBMP = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            // createScaledBitmap may return its input, so the source is recycled only when a new
            // bitmap replaced it.
            if (scaledBMP != bitmap) {
                bitmap.recycle();
            }

            decodedBitmap = scaledBMP;
        }
        return decodedBitmap;
    }

    public static Bitmap decodeFileFit(String pathName, int targetw, int targeth) {
        return decodeFileThumbnail(pathName, targetw, targeth);
    }


    /**
     * Follows the same path as decodeResourceScaled over the whole array. Null data gives null;
     * the sample size starts at 1 and moves to 2 only after an OutOfMemoryError; densities below 2
     * shrink the result by density/2.
     */
    public static Bitmap decodeByteArrayScaled(byte[] data) {
        if (data == null) {
            return null;
        }
        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeByteArray(data, 0, data.length - 0, options);
        } catch (OutOfMemoryError e) {
            // do nothing
        }

        int width = options.outWidth;
        int height = options.outHeight;
        if (height <= 0 || width <= 0) {
            return decodedBitmap;
        }

        options = getSampleOptions(options, width, height);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length - 0, options);
        } catch (OutOfMemoryError e) {
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            options.inSampleSize++;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length - 0, options);
        }

        if (bitmap == null) {
            return decodedBitmap;
        }
        decodedBitmap = bitmap;

        float densityScale = DeviceUtils.density;
        if (densityScale > 0.f && densityScale < 2.f) {
            height = (int) (height * densityScale / 2);
            width = (int) (width * densityScale / 2);
            Bitmap scaledBMP;
            try {
                scaledBMP = Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (Throwable t) {
                // 压缩图片太高导致内存分配问题
                MemoryWarningManager.getInstance().dispatchMemoryWarning();
                scaledBMP = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            if (scaledBMP != bitmap) {
                bitmap.recycle();
            }

            decodedBitmap = scaledBMP;
        }
        return decodedBitmap;
    }


    /**
     * crop bitmap to square
     *
     * @return bitmap
     */
    public static Bitmap cropToSquare(Bitmap bit) {
        // Keeps the centred square whose side is the shorter edge, e.g. 400x300 starts at x=50 and
        // yields 300x300. A square input comes back unchanged. If the crop throws, a memory
        // warning is sent and the uncropped input is returned.
        if (bit == null) {
            return null;
        }

        int bitmapW = bit.getWidth();
        int bitmapH = bit.getHeight();

        if (bitmapW == bitmapH) {
            return bit;
        }

        Bitmap resultBitmap = null;
        try {
            if (bitmapW > bitmapH) {
                resultBitmap =
                        Bitmap.createBitmap(bit, (bitmapW - bitmapH) / 2, 0, bitmapH, bitmapH);
            } else if (bitmapW < bitmapH) {
                resultBitmap =
                        Bitmap.createBitmap(bit, 0, (bitmapH - bitmapW) / 2, bitmapW, bitmapW);
            } else {
                resultBitmap = bit;
            }
        } catch (Throwable t) {
            // 压缩图片太高导致内存分配问题
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            resultBitmap = bit;
        }

        // The input is recycled here unless it is the result, so callers must not use it afterwards.
        if (resultBitmap != bit) {
            bit.recycle();
        }
        return resultBitmap;
    }


    /**
     * get safe averageColor of the bitmap
     *
     * @return rgb int
     */
    public static int getSafeAverageColor(Bitmap bit) {
        // A null bitmap gives a fixed opaque fallback colour.
        if (bit == null) {
            return 0xff675228;
        }
        // Filtered scaling to 1x1 blends all pixels into one, giving an approximate average
        // colour.
        Bitmap averageBitmap = Bitmap.createScaledBitmap(bit, 1, 1, true);
        int color = averageBitmap.getPixel(0, 0);

        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        int predominate = 190;
        int average = (red + blue + green) / 3;

        // 颜色值偏白，减去高于阈值的差值
        if (average > predominate) {
            // Shifts all three channels down by the largest excess over 190, which keeps their
            // differences. Example: r=230, g=210, b=200 average 213 with excesses 40, 20 and 10,
            // so the result is 190, 170, 160.
            int decreaseValue = 0;
            int diffR = red - predominate;
            int diffB = blue - predominate;
            int diffG = green - predominate;

            decreaseValue = diffR > decreaseValue ? diffR : decreaseValue;
            decreaseValue = diffB > decreaseValue ? diffB : decreaseValue;
            decreaseValue = diffG > decreaseValue ? diffG : decreaseValue;

            red = red - decreaseValue;
            blue = blue - decreaseValue;
            green = green - decreaseValue;

            // This branch returns full opacity through Color.rgb, while the darker branch returns
            // the sampled pixel with its own alpha.
            return Color.rgb(red, green, blue);
        }

        return color;
    }

    /**
     * Returns the identity matrix unless the EXIF orientation is a plain 90, 180 or 270 degree
     * rotation. Mirrored orientations, a missing tag (default 1) and files that throw IOException
     * all leave it unrotated.
     */
    public static Matrix getExifRotationMatrix(String path) {
        Matrix m = new Matrix();
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int r = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (r == ExifInterface.ORIENTATION_ROTATE_90) {
                m.setRotate(90);
            }
            if (r == ExifInterface.ORIENTATION_ROTATE_180) {
                m.setRotate(180);
            }
            if (r == ExifInterface.ORIENTATION_ROTATE_270) {
                m.setRotate(270);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * set the inSampleSize for solving the OCM
     */
    public static BitmapFactory.Options getSampleOptions(BitmapFactory.Options options, int w,
                                                         int h) {
        // Uses the mode of setSampleSize that keeps both sides at or above the target. The options
        // must already hold bounds from a bounds-only decode.
        return setSampleSize(options, w, h, false);
    }

    /**
     * Turns bounds-only options into decode options: clears inJustDecodeBounds, picks the sample
     * size from outWidth and outHeight, and switches to RGB_565. The loop starts at 2, counts up
     * until its stop test holds, then steps back one, so the result is at least 1.
     */
    private static BitmapFactory.Options setSampleSize(BitmapFactory.Options options, int w, int h,
                                                       boolean isOutSide) {
        options.inJustDecodeBounds = false;
        options.inSampleSize = 2;
        if (isOutSide) {
            // Stops at the first size where both sampled sides fall below their targets, so after
            // stepping back at least one side still reaches its target. Example: 4000x3000 against
            // 1000x1000 stops at 5 (800x600) and returns 4 (1000x750).
            while (!(options.outWidth / options.inSampleSize < w && options.outHeight
                    / options.inSampleSize < h)) {
                options.inSampleSize++;
            }
        } else {
            // Stops at the first size where either sampled side falls below its target, so after
            // stepping back both sides still reach their targets. Example: 4000x3000 against
            // 1000x1000 stops at 4 (1000x750) and returns 3 (1333x1000).
            while (!(options.outWidth / options.inSampleSize < w || options.outHeight
                    / options.inSampleSize < h)) {
                options.inSampleSize++;
            }
        }
        options.inSampleSize--;
        options.inPreferredConfig = Config.RGB_565;
        return options;
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, int w, int h, Options options) {
        return scaleBitmapWithOptions(bitmap, w, h, options, false);
    }

    /**
     * Keeps the aspect ratio of options.outWidth and outHeight, the original bounds, not of the
     * bitmap passed in. With isOutSide false the source's short side is set to its target and the
     * long side grows past it, so the target box is covered. With true the long side is set, so
     * the result fits inside.
     */
    private static Bitmap scaleBitmapWithOptions(Bitmap bitmap, int w, int h, Options options,
                                                 boolean isOutSide) {
        if (bitmap == null) {
            return null;
        }

        // A -1 side is derived from the other; for example, a 600-high target for a 4000x3000
        // source gives width 800.
        if (w == -1) {
            w = h * options.outWidth / options.outHeight;
        }
        if (h == -1) {
            h = w * options.outHeight / options.outWidth;
        }

        // Keep the source aspect ratio
        if (w != -1 && h != -1) {
            // Example with isOutSide false and a 1000x1000 target: a 4000x3000 source takes the
            // landscape branch and becomes 1333x1000, while a 3000x4000 source becomes 1000x1333.
            if (options.outHeight > options.outWidth) {
                if (isOutSide) {
                    w = h * options.outWidth / options.outHeight;
                } else {
                    h = w * options.outHeight / options.outWidth;
                }
            } else {
                if (isOutSide) {
                    h = w * options.outHeight / options.outWidth;
                } else {
                    w = h * options.outWidth / options.outHeight;
                }
            }
        }
        Bitmap scaledBMP;
        try {
            // A failed scale sends a memory warning and retries once at the same size; a second
            // failure propagates. The input is not recycled here, because callers do that when a
            // new bitmap came back.
            scaledBMP = Bitmap.createScaledBitmap(bitmap, w, h, true);
        } catch (Throwable t) {
            // 压缩图片太高导致内存分配问题
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            scaledBMP = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return scaledBMP;
    }

    /**
     * genenral options, use:
     * Options options = createDecodeOptions();
     * decodeResource(context.getResources(), resId, options);
     */
    public static BitmapFactory.Options createDecodeOptions() {
        // Bounds-only options for the first decode; setSampleSize later turns them into decode
        // options.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return decodeOptions;
    }

    /**
     * Decodes in two passes, then scales the bitmap to cover w by h with its aspect ratio kept.
     * Unreadable bounds give null, and a second OutOfMemoryError in the pixel decode reaches the
     * caller.
     */
    public static Bitmap decodeResourceSized(Context context, int resId, int w, int h) {
        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeResource(context.getResources(), resId, options);
        } catch (OutOfMemoryError e) {
        }
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return decodedBitmap;
        }

        // decode
        options = setSampleSize(options, w, h, false);
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        } catch (OutOfMemoryError e) {
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            options.inSampleSize++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        }

        if (bitmap == null) {
            return decodedBitmap;
        }

        decodedBitmap = scaleBitmap(bitmap, w, h, options);
        if (decodedBitmap != bitmap) {
            bitmap.recycle();
        }

        return decodedBitmap;
    }

    public static Bitmap resizeBitmap(Bitmap src, int w, int h) {
        if (src == null) {
            return null;
        }
        Options options = createDecodeOptions();
        // scaleBitmap reads only outWidth and outHeight; nothing is decoded here. src is recycled
        // unless it is returned, so callers must drop it.
        options.outHeight = src.getHeight();
        options.outWidth = src.getWidth();
        options = setSampleSize(options, w, h, false);
        // Example: an 800x600 source with a 200x200 target takes the landscape branch and comes
        // back as 266x200, since 200*800/600 is truncated.
        Bitmap dstBitmap = scaleBitmap(src, w, h, options);
        if (dstBitmap != src) {
            src.recycle();
        }
        return dstBitmap;
    }

    /**
     * Reads inStream once into memory, then decodes it twice: once for bounds, once for pixels.
     */
    public static Bitmap decodeStreamScaled(InputStream inStream, int w, int h) {
        Bitmap decodedBitmap = null;
        ByteArrayInputStream bufferedStream;
        try {
            // Reads inStream to its end without closing it; a read failure gives null. Keeping the
            // bytes in memory lets the data be decoded twice.
            bufferedStream = new ByteArrayInputStream(readAllBytes(inStream));
        } catch (IOException e) {
            return null;
        }
        inStream = bufferedStream;
        Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeStream(inStream, null, options);
        } catch (OutOfMemoryError e) {
        }
        // Data that is not a readable image leaves non-positive bounds, and the method returns
        // null.
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return null;
        }

        // decode
        options = setSampleSize(options, w, h, false);
        Bitmap bitmap = null;
        try {
            // With no mark set, reset goes back to position 0. Without it the pixel pass would
            // start where the bounds pass stopped.
            bufferedStream.reset();
            bitmap = BitmapFactory.decodeStream(inStream, null, options);
        } catch (OutOfMemoryError e) {
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            options.inSampleSize++;
            bufferedStream.reset();
            bitmap = BitmapFactory.decodeStream(inStream, null, options);
        }
        if (bitmap == null) {
            return decodedBitmap;
        }

        decodedBitmap = scaleBitmap(bitmap, w, h, options);
        if (decodedBitmap != bitmap) {
            bitmap.recycle();
        }

        return decodedBitmap;
    }

    /**
     * Copies in 8 KB chunks until read reports end of stream. It blocks as long as the stream does
     * and leaves closing to the caller.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static Bitmap decodeFileThumbnail(String pathName, int targetw, int targeth) {
        return decodeFileThumbnailImpl(pathName, targetw, targeth, false);
    }

    private static Bitmap decodeFileThumbnailImpl(String pathName, int targetw, int targeth,
                                                  boolean isOutSide) {
        // A null or missing path yields a blank ARGB_8888 square of the larger target side, e.g. a
        // 200 by 120 target gives 200x200.
        if (pathName == null || !new File(pathName).exists()) {
            int max = targetw > targeth ? targetw : targeth;
            return Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_8888);
        }
        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = createDecodeOptions();
        BitmapFactory.decodeFile(pathName, options);

        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return decodedBitmap;
        }

        // decode
        options = setSampleSize(options, targetw, targeth, isOutSide);

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError err) {
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            options.inSampleSize++;
            bitmap = BitmapFactory.decodeFile(pathName, options);
        }
        if (bitmap == null) {
            return decodedBitmap;
        }

        // process exif
        Bitmap scaledBitmap =
                scaleBitmapWithOptions(bitmap, targetw, targeth, options, isOutSide);
        // Scaling comes before rotation, so for 90 and 270 degree orientations the final width and
        // height are swapped relative to the targets.
        decodedBitmap =
                Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                        scaledBitmap.getHeight(), getExifRotationMatrix(pathName), true);

        // recycle
        if (decodedBitmap != bitmap) {
            // The sampled decode is recycled only when the final result is a different object.
            bitmap.recycle();
        }

        return decodedBitmap;
    }

    /**
     * Decodes from offset to the end of data, using the same two-pass, retry-once and
     * cover-scaling path as decodeResourceSized. Null data or unreadable bounds give null.
     */
    public static Bitmap decodeByteArrayRegion(byte[] data, int offset, int w, int h) {
        if (data == null) {
            return null;
        }
        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeByteArray(data, offset, data.length - offset, options);
        } catch (OutOfMemoryError err) {
        }

        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return decodedBitmap;
        }

        // decode
        options = setSampleSize(options, w, h, false);
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeByteArray(data, offset, data.length - offset, options);
        } catch (OutOfMemoryError e) {
            MemoryWarningManager.getInstance().dispatchMemoryWarning();
            options.inSampleSize++;
            bitmap = BitmapFactory.decodeByteArray(data, offset, data.length - offset, options);
        }
        if (bitmap == null) {
            return decodedBitmap;
        }

        decodedBitmap = scaleBitmap(bitmap, w, h, options);
        if (decodedBitmap != bitmap) {
            bitmap.recycle();
        }
        return decodedBitmap;
    }
}
