/*
 * Checks the main menu: the first entry prepares music, reads sound settings and adds one to the
 * saved run count; play drops off screen, the difficulty buttons rise, and a pick opens the level
 * select. Settings slide in from beyond a negative offset and back, music toggling pauses the
 * player and is saved, Play Games buttons start their intents, and a failed sign-in alerts.
 * Positions are judged against the decor view's height. field is also used by LevelsTest.
 */
package bravirex.canyoudrawit;

import static bravirex.canyoudrawit.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** Reads a private field (MainMenu keeps its buttons private). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, so a field in a superclass throws
        // NoSuchFieldException; a wrong T fails with a ClassCastException at the caller.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    // First entry loads sounds, reads settings, counts the run; play drops, difficulties rise, a pick opens levels.
    @Test
    public void playThenDifficultyOpensLevels() throws Exception {
        Host host = new Host();
        // It is cleared so that the later assertNotNull shows the menu loaded it.
        Variables.starReached = null;
        prefs().edit().putBoolean("music_on", false).putBoolean("sounds_on", true).putInt("runNumber", 4).commit();
        MainMenu menu = host.launch(MainMenu.class);
        assertFalse(Variables.music_on);
        assertTrue(Variables.sounds_on);
        assertEquals(State.PREPARED, shadowOf(Variables.backgroundMusic).getState());
        assertNotNull(Variables.starReached);
        // The saved 4 must become 5.
        assertEquals(5, prefs().getInt("runNumber", 0));

        ShakingButton play = field(menu, "play_button");
        ShakingButton[] diff = field(menu, "difficulty_buttons");
        int h = menu.getWindow().getDecorView().getHeight();
        host.run(100);
        // Before play is pressed, the difficulty buttons sit below the window.
        assertTrue(diff[0].button.getY() > h);
        Host.press(play);
        host.runUntil(() -> play.button.getY() > h, 3000, "play button to drop");
        // A difficulty button has risen once its bottom edge is above the window's height.
        host.runUntil(() -> Arrays.stream(diff).allMatch(b -> b.button.getY() + b.button.getHeight() < h), 5000,
                "difficulties to rise");
        Host.press(diff[1]);
        host.runUntil(menu::isFinishing, 2000, "fade to black");
        // diff[1] picks difficulty 1.
        assertEquals(1, Variables.currentDifficulty);
        assertTrue(host.follow() instanceof LevelsActivity);
    }

    // Settings slide in and out; music toggles and is saved; Play Games screens open; failed sign-in alerts.
    @Test
    public void settingsMusicAndPlayGames() throws Exception {
        Host host = new Host();
        MainMenu menu = host.launch(MainMenu.class);
        host.run(100);
        ShakingButton sub = ((ShakingButton[]) field(menu, "submenu_buttons"))[0];
        ShakingButton[] set = field(menu, "settings_buttons");
        double max = field(menu, "settings_max_offset");
        // The hidden offset lies more than a button width into negative x, so hidden settings
        // buttons don't show.
        assertTrue(max < -set[0].button.getWidth());
        for (ShakingButton b : set) assertEquals(max, b.public_offset_x, 0);
        Host.press(sub);
        // Sliding in is done once each offset is within 0.5 of 0.
        host.runUntil(() -> Arrays.stream(set).allMatch(b -> b.public_offset_x > -0.5), 4000, "settings to slide in");

        MediaPlayer music = Variables.backgroundMusic;
        assertTrue(music.isPlaying());
        Host.press(set[2]);
        assertFalse(Variables.music_on);
        // The default true means false can only come from a saved value; the default false below
        // works the same way.
        assertFalse(prefs().getBoolean("music_on", true));
        assertEquals(State.PAUSED, shadowOf(music).getState());
        Host.press(set[2]);
        assertTrue(prefs().getBoolean("music_on", false));
        assertTrue(music.isPlaying());

        ShadowActivity shadow = shadowOf(menu);
        Host.press(set[0]);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS",
                shadow.getNextStartedActivityForResult().intent.getAction());
        Host.press(set[1]);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadow.getNextStartedActivityForResult().intent.getAction());

        // A failed ConnectionResult must bring up the sign-in alert and leave the connected flag
        // false.
        menu.onConnectionFailed(new ConnectionResult(4));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(menu.getString(R.string.signin_failed), shadowOf(alert).getMessage().toString());
        assertFalse(Variables.playGamesConnected);

        Host.press(sub);
        // Sliding out is done once each offset is within 0.5 of the hidden offset.
        host.runUntil(() -> Arrays.stream(set).allMatch(b -> b.public_offset_x < max + 0.5), 4000, "settings to slide out");

        // The Back key leaves the game from the menu and stops its update ticks.
        host.backKey();
        Host.assertCancelled(field(menu, "update_timer"));
    }
}
