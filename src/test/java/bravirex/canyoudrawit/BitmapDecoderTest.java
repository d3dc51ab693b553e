/*
 * Checks that decodeImage returns exactly the asked width with the source's proportions, for both
 * a subsampled shrink and an enlargement, under Robolectric's native graphics.
 */
package bravirex.canyoudrawit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDecoderTest {

    // The bitmap is exactly the asked width with the image's proportions, shrunk or enlarged
    @Test
    public void decodesToAskedWidthKeepingProportions() {
        Context c = RuntimeEnvironment.getApplication();
        // 400/2 = 200 ≥ 150, so the image is decoded at 200 x 80, and round(150 * 80 / 200) = 60.
        Bitmap shrunk = BitmapDecoder.decodeImage(R.drawable.game_logo, c, 150); // 400 x 160
        assertEquals(150, shrunk.getWidth());
        assertEquals(60, shrunk.getHeight());
        // At 160 wide the image is never subsampled, then it is scaled up: 500 * 80 / 160 = 250.
        Bitmap enlarged = BitmapDecoder.decodeImage(R.drawable.steps_label, c, 500); // 160 x 80
        assertEquals(500, enlarged.getWidth());
        assertEquals(250, enlarged.getHeight());
    }
}
