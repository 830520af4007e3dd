/*
 * Scales bitmaps to a target size in two modes. The Bitmap overload works out a source rectangle
 * (which part of the image to take) with srcRect and a destination rectangle (the size of the new
 * bitmap) with dstRect. It then draws the first into the second with filtering. The JPEG overload
 * first reads only the bounds and picks a power-of-two subsample with
 * calculateSampleSizeByOptions. It then decodes at that reduced size, fits the result and recycles
 * the intermediate bitmap.
 */
package com.zalrotia.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap scaling to a target size.
 */
public final class ScalingUtils {

    /**
     * CROP fills the whole target and cuts the overflow (centred); FIT keeps the whole source
     * inside the target, so the result may be smaller than the target on one side.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    private ScalingUtils() {
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
        Rect srcRect = srcRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, logic);
        Rect dstRect = dstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, logic);
        // The new bitmap takes dstRect's size, so under FIT it is only as large as the scaled
        // source.
        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    /**
     * Decodes the JPEG subsampled close to the target size, then fits it in the target.
     */
    public static Bitmap createScaledBitmap(byte[] jpeg, int dstWidth, int dstHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        options.inSampleSize = calculateSampleSizeByOptions(options, dstWidth, dstHeight);
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        Bitmap scaled = createScaledBitmap(decoded, dstWidth, dstHeight, ScalingLogic.FIT);
        // The intermediate bitmap is recycled here, and the caller owns only the scaled one.
        decoded.recycle();
        return scaled;
    }

    /**
     * The largest power of two that keeps the decoded image at least the requested size.
     */
    public static int calculateSampleSizeByOptions(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Example: a 4000x3000 image for a 1000x700 target. Both 2000x1500 and 1000x750 still
        // cover the target, but 500x375 does not, so sampleSize ends at 4.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Rect srcRect(int srcW, int srcH, int dstW, int dstH, ScalingLogic logic) {
        if (logic == ScalingLogic.FIT) {
            return new Rect(0, 0, srcW, srcH);
        }
        // CROP takes the largest centred region that has the target's aspect ratio.
        float srcAspect = (float) srcW / srcH;
        float dstAspect = (float) dstW / dstH;
        // Example: a 400x200 source (2.0) into a 100x100 target (1.0) is wider, so w=200 and
        // left=100, giving Rect(100, 0, 300, 200).
        if (srcAspect > dstAspect) {
            int w = (int) (srcH * dstAspect);
            int left = (srcW - w) / 2;
            return new Rect(left, 0, left + w, srcH);
        }
        // A source that is taller, or has the same ratio, keeps its full width and is cut equally
        // at top and bottom.
        int h = (int) (srcW / dstAspect);
        int top = (srcH - h) / 2;
        return new Rect(0, top, srcW, top + h);
    }

    private static Rect dstRect(int srcW, int srcH, int dstW, int dstH, ScalingLogic logic) {
        if (logic == ScalingLogic.CROP) {
            return new Rect(0, 0, dstW, dstH);
        }
        float srcAspect = (float) srcW / srcH;
        if (srcAspect > (float) dstW / dstH) {
            // Example: fitting 400x200 into 100x100 has 2.0 > 1.0, so the result is 100x50.
            // Math.max stops a very flat or very tall source from giving a zero side, which
            // createBitmap rejects.
            return new Rect(0, 0, dstW, Math.max(1, (int) (dstW / srcAspect)));
        }
        return new Rect(0, 0, Math.max(1, (int) (dstH * srcAspect)), dstH);
    }
}
