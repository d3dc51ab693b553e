package bravirex.canyoudrawit;

import static bravirex.canyoudrawit.Host.prefs;
import static bravirex.canyoudrawit.MainMenuTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    // Music plays on from the main menu into the level select, a level and its rate prompt closed by
    // the Back key, pauses in the background, resumes on return.
    @Test
    public void musicCarriesAcrossScreensAndPausesInBackground() throws Exception {
        Host host = new Host();
        prefs().edit().putInt("runNumber", 5).commit();
        MainMenu menu = host.launch(MainMenu.class);
        MediaPlayer music = Variables.backgroundMusic;
        assertTrue(music.isPlaying());
        LevelsActivity levels = pickEasy(host, menu);
        assertTrue(music.isPlaying());
        host.runUntil(() -> levels.blackScreen.getAlpha() == 0, 2000, "levels fade in");
        Host.press(((ShakingButton[]) field(levels, "level_buttons"))[2]);
        host.runUntil(levels::isFinishing, 2000, "levels fade");
        assertTrue(host.follow() instanceof GameMenu);
        assertTrue(music.isPlaying());

        // Run 6 opens the rate prompt over the level; the Back key closes it and the music plays on.
        RateMenu rate = (RateMenu) host.follow();
        assertTrue(host.backKey() instanceof GameMenu);
        assertTrue(music.isPlaying());
        Host.assertCancelled(rate.update_timer);

        ActivityController<?> game = host.stack.get(host.stack.size() - 1);
        game.pause().stop();
        assertEquals(State.PAUSED, shadowOf(music).getState());
        game.restart().resume();
        assertTrue(music.isPlaying());
    }

    // The settings' purchase button opens the purchase screen; closing it keeps the music and the menu.
    @Test
    public void closingPurchaseKeepsMusicPlaying() throws Exception {
        Host host = new Host();
        MainMenu menu = host.launch(MainMenu.class);
        host.run(100);
        Host.press(((ShakingButton[]) field(menu, "submenu_buttons"))[0]);
        ShakingButton[] set = field(menu, "settings_buttons");
        host.runUntil(() -> set[3].public_offset_x > -0.5, 4000, "purchase button to slide in");
        Host.press(set[3]);
        PurchaseActivity purchase = (PurchaseActivity) host.follow();
        host.run(100);
        Host.press(purchase.buttons[2]);
        assertTrue(host.back() instanceof MainMenu);
        assertTrue(Variables.backgroundMusic.isPlaying());
        Host.assertCancelled(purchase.update_timer);

        // Back on the menu, a difficulty pick still opens the level select.
        pickEasy(host, menu);
    }

    /** Once the menu has faded in: play, then easy once it has risen; returns the level select it opens. */
    static LevelsActivity pickEasy(Host host, MainMenu menu) throws Exception {
        View black = menu.findViewById(R.id.main_menu_blackscreen);
        host.runUntil(() -> black.getAlpha() == 0, 2000, "menu fade in");
        Host.press(field(menu, "play_button"));
        ShakingButton easy = ((ShakingButton[]) field(menu, "difficulty_buttons"))[0];
        int h = menu.getWindow().getDecorView().getHeight();
        host.runUntil(() -> easy.button.getY() + easy.button.getHeight() < h, 4000, "easy button to rise");
        Host.press(easy);
        host.runUntil(menu::isFinishing, 2000, "menu fade");
        return (LevelsActivity) host.follow();
    }
}
