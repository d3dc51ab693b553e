package bravirex.canyoudrawit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawable resources at the width they are shown, keeping their proportions. Large
 * images are subsampled while decoding, so no more memory is used than that width needs.
 */
public class BitmapDecoder {
    /**
     * Screen width in pixels, recorded by MainMenu.
     */
    static int screen_width;

    public static Bitmap decodeImage (int resId, Context context, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // The largest power of two that still leaves the image at least width wide.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId, options);
        int height = Math.max(1, (int) Math.round((double) width * decoded.getHeight() / decoded.getWidth()));
        return Bitmap.createScaledBitmap(decoded, width, height, true);
    }
}
