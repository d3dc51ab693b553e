/*
 * Follows the launch path from SplashActivity to MainMenu on the host's clock and saves the menu's
 * drawn window as a PNG for inspection. The splash must stay at least 2000 ms by
 * System.currentTimeMillis and end at full black before the menu opens. A second host checks that
 * Back during the splash cancels the pending menu start. Native graphics mode is what lets
 * root.draw produce real pixels.
 */
package bravirex.canyoudrawit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher shows the splash for 2 s, fades to black and opens the main
 * menu, whose window is written to target/main_menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherFadesIntoMainMenu() throws Exception {
        Host host = new Host();
        // Timing runs around the whole splash wait, so the check passes only if finishing took at
        // least 2000 ms by this clock.
        long started = System.currentTimeMillis();
        SplashActivity splash = host.launch(SplashActivity.class);
        System.out.println("screen: " + splash.getClass().getSimpleName());
        View black = splash.findViewById(R.id.loading_blackscreen);
        host.runUntil(splash::isFinishing, 6000, "splash to finish");
        assertTrue(System.currentTimeMillis() - started >= 2000);
        // A delta of 0 demands exactly alpha 1: the fade to black must be complete before the
        // splash finishes.
        assertEquals(1f, black.getAlpha(), 0f);

        Activity menu = host.follow();
        System.out.println("screen: " + menu.getClass().getSimpleName());
        assertTrue(menu instanceof MainMenu);
        View menuBlack = menu.findViewById(R.id.main_menu_blackscreen);
        host.runUntil(() -> menuBlack.getAlpha() == 0, 3000, "main menu to fade in");
        // The extra 300 ms lets the screen settle after the fade before it is drawn.
        host.run(300);

        View root = menu.getWindow().getDecorView();
        // Bitmap.createBitmap throws when either size is 0, so this needs the decor view already
        // laid out.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/main_menu.png");
        // mkdirs creates target on a first run; PNG is lossless, so the quality value of 100
        // changes nothing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main menu window: " + png.getAbsolutePath());

        // Closed during its first two seconds, the splash opens no menu later.
        host = new Host();
        SplashActivity closed = host.launch(SplashActivity.class);
        // Back comes 500 ms in, inside the 2 s hold; the 3000 ms run goes past that hold, so any
        // pending start would have happened by then.
        host.run(500);
        host.backKey();
        host.run(3000);
        assertNull(shadowOf(closed).getNextStartedActivity());
    }
}
