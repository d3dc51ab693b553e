package bravirex.canyoudrawit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import com.google.android.gms.common.ConnectionResult;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The stars' thread outlives its screen, so the star test runs before the one that reopens screens.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFinishedTest {

    /** Opens LevelFinishedMenu as GameMenu's level finish does. */
    static LevelFinishedMenu finish(Host host, int level, int stars, int steps) {
        Variables.currentDifficulty = 1;
        Variables.currentLevelNumber = level;
        Variables.starsCount = stars;
        Variables.finishResult = steps;
        Variables.finalScreenshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        GameMenu.saveBitmap();
        LevelFinishedMenu lf = host.launch(LevelFinishedMenu.class);
        host.run(100);
        return lf;
    }

    static boolean on(LevelFinishedMenu lf, int star, int onColour) {
        Bitmap b = ((BitmapDrawable) lf.stars[star].button.getBackground()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == onColour;
    }

    static Activity leave(Host host, LevelFinishedMenu lf, int button) {
        Host.press(lf.gameButtons[button]);
        host.runUntil(lf::isFinishing, 3000, "fade out");
        return host.follow();
    }

    // Stars light one by one up to those earned, the score shows the steps, sharing and Play Games open.
    @Test
    public void earnedStarsScoreAndSharing() {
        // Robolectric's first window in a JVM takes over a second to attach; open one before the stars' timing starts.
        Robolectric.buildActivity(Activity.class).setup();
        Host host = new Host();
        LevelFinishedMenu lf = finish(host, 5, 2, 7);
        assertEquals("7", lf.yourScore.button.getText().toString());
        int onColour = BitmapFactory.decodeResource(lf.getResources(), R.drawable.star_on).getPixel(64, 64);
        // The stars come 600 ms apart in real time; wait on what the screen shows, so a slow machine can't miss one.
        host.runUntil(() -> on(lf, 0, onColour), 5000, "first star");
        assertFalse(on(lf, 1, onColour));
        host.runUntil(() -> on(lf, 1, onColour), 5000, "second star");
        host.run(1400);
        assertEquals(2, LevelFinishedMenu.stars_shown);
        assertFalse(on(lf, 2, onColour));

        Uri image = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + Constants.screenshotPath, "temp.png"));
        assertTrue(new File(image.getPath()).exists());
        Host.press(lf.shareButtons[0]);
        Intent send = shadowOf(lf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        Host.press(lf.shareButtons[3]);
        send = shadowOf(lf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(" 7 steps!"));
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        Host.press(lf.shareButtons[1]);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(lf).getNextStartedActivityForResult().intent.getAction());
        Host.press(lf.shareButtons[2]);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS",
                shadowOf(lf).getNextStartedActivityForResult().intent.getAction());

        lf.onConnectionFailed(new ConnectionResult(4));
        host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Restart, quit and skip open their screens, also after the locked skip's purchase screen was closed;
    // the Back key closes the screen.
    @Test
    public void gameButtonsLeadOnAlsoAfterPurchaseScreen() {
        Host host = new Host();
        LevelFinishedMenu lf = finish(host, 20, 1, 9);
        Host.press(lf.gameButtons[2]);
        PurchaseActivity p = (PurchaseActivity) host.follow();
        host.run(100);
        Host.press(p.buttons[2]);
        host.back();
        assertTrue(leave(host, lf, 0) instanceof GameMenu);
        assertEquals(20, Variables.currentLevelNumber);

        host = new Host();
        assertTrue(leave(host, finish(host, 5, 1, 9), 1) instanceof LevelsActivity);
        host = new Host();
        assertTrue(leave(host, finish(host, 5, 1, 9), 2) instanceof GameMenu);
        assertEquals(6, Variables.currentLevelNumber);

        // The Back key leaves the game from here and stops the update ticks.
        host = new Host();
        lf = finish(host, 5, 1, 9);
        host.backKey();
        Host.assertCancelled(lf.update_timer);
    }
}
