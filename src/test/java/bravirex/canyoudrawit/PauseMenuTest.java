/*
 * Drives a level's pause menu: each test launches GameMenu through Host, opens the menu with game
 * button 1, waits for it to fade in fully, then presses pause buttons and checks the result. Every
 * helper follows the same pattern: press, then advance the host's clock until a condition holds or
 * the timeout fails the test. Pause button indexes as used here are 0 continue, 1 quit to levels,
 * 2 sounds, 3 music, 4 restart and 5 skip. Native graphics mode lets button backgrounds be
 * compared pixel by pixel against decoded drawables.
 */
package bravirex.canyoudrawit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseMenuTest {

    /**
     * The level number is a static global, so it must be set before the launch for the new
     * GameMenu to show that level; the 100 ms run lets the first layout and frames happen.
     */
    private static GameMenu level(Host host, int n) {
        Variables.currentLevelNumber = n;
        GameMenu game = host.launch(GameMenu.class);
        host.run(100);
        return game;
    }

    /**
     * Returns only once the pause content reaches full opacity, so later presses hit a fully shown
     * menu; after 5 s the wait fails the test.
     */
    private static void pause(Host host, GameMenu game) {
        Host.press(game.game_buttons[1]);
        View menu = game.findViewById(R.id.pause_menu_content);
        host.runUntil(() -> menu.getAlpha() == 1, 5000, "pause menu to fade in");
    }

    /**
     * Returns the next screen when it is a GameMenu, or null when the button led elsewhere, as
     * quit does; host.follow() moves the host onto the new activity in both cases.
     */
    private static GameMenu pressToLeave(Host host, GameMenu game, int button) {
        Host.press(game.pauseButtons[button]);
        host.runUntil(game::isFinishing, 5000, "pause button " + button + " to leave");
        return host.follow() instanceof GameMenu next ? next : null;
    }

    /**
     * Checks the icon by its pixels rather than a resource id: the current background is compared
     * to the drawable decoded at the button's width.
     */
    private static boolean shows(GameMenu game, int button, int image) {
        ShakingButton b = game.pauseButtons[button];
        return ((BitmapDrawable) b.button.getBackground()).getBitmap()
                .sameAs(BitmapDecoder.decodeImage(image, game, (int) b.getWidth()));
    }

    // Pause, toggles (saved, icons switched), continue, restart, skip, quit to levels (also during the fade-in)
    @Test
    public void pauseMenuButtons() {
        Host host = new Host();
        host.launch(MainMenu.class);
        GameMenu game = level(host, 3);
        MyGLSurfaceView gl = (MyGLSurfaceView) ((ViewGroup) game.findViewById(R.id.game_menu_view)).getChildAt(0);
        View menu = game.findViewById(R.id.pause_menu_content);
        // The toggles are read back from the "gameInfo" preferences to prove they were saved, not
        // just changed in memory.
        SharedPreferences prefs = game.getSharedPreferences("gameInfo", 0);
        pause(host, game);
        assertTrue(gl.paused);
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Both toggles start on; each press flips the static flag, the saved preference and the
        // icon.
        assertTrue(shows(game, 2, R.drawable.sounds_on) && shows(game, 3, R.drawable.music_on));
        Host.press(game.pauseButtons[2]);
        // Asserting false on an OR needs both values false, and the default of true means a
        // missing key also fails.
        assertFalse(Variables.sounds_on || prefs.getBoolean("sounds_on", true));
        assertTrue(shows(game, 2, R.drawable.sounds_off));
        Host.press(game.pauseButtons[3]);
        assertFalse(Variables.music_on || prefs.getBoolean("music_on", true));
        // Turning music off must also stop the shared background player.
        assertFalse(Variables.backgroundMusic.isPlaying());
        assertTrue(shows(game, 3, R.drawable.music_off));

        // Continue unpauses the GL view at once, but the menu only becomes GONE after its fade
        // out, hence the wait.
        Host.press(game.pauseButtons[0]);
        assertFalse(gl.paused);
        host.runUntil(() -> menu.getVisibility() == View.GONE, 5000, "pause menu to close");

        pause(host, game);
        // Restart reopens level 3 as a new GameMenu, and the off icons carry over to it.
        game = pressToLeave(host, game, 4);
        assertEquals("3", game.currentLevelLabel.button.getText().toString());
        assertTrue(shows(game, 2, R.drawable.sounds_off) && shows(game, 3, R.drawable.music_off));

        pause(host, game);
        // Skip advances the static level number from 3 to 4.
        game = pressToLeave(host, game, 5);
        assertEquals(4, Variables.currentLevelNumber);
        assertEquals("4", game.currentLevelLabel.button.getText().toString());

        // Quit pressed as soon as the menu is laid out, while the level still fades in: the fade to black wins.
        Host.press(game.game_buttons[1]);
        // After only 30 ms the new level is still fading in when quit is pressed; the null result
        // shows no GameMenu followed.
        host.run(30);
        assertNull(pressToLeave(host, game, 1));
        assertTrue(host.top() instanceof LevelsActivity);
    }

    // Skipping past level 20 opens the purchase screen while locked, then goes on once bought
    @Test
    public void skipPastTwentyNeedsThePack() {
        Host host = new Host();
        GameMenu game = level(host, 20);
        pause(host, game);
        Host.press(game.pauseButtons[5]);
        host.run(100);
        // The started intent is read from the shadow rather than followed, so the purchase screen
        // is never created and the level stays on top.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals(20, Variables.currentLevelNumber);
        assertFalse(game.isFinishing());

        // Storing 93 under this key, the value PurchaseTest sees after a successful buy, lets the
        // same skip go on to level 21.
        game.getSharedPreferences("gameInfo", 0).edit().putInt("Level_1_0_result", 93).commit();
        game = pressToLeave(host, game, 5);
        assertEquals("21", game.currentLevelLabel.button.getText().toString());
    }
}
