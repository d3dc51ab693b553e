/*
 * Checks the level select screen: stars and numbers per level from saved results, the two pages
 * turned by arrows and by swipes, locked levels opening purchase, unlocking once a purchase is
 * made, and Back fading to the main menu. Levels are read from saved preferences under keys that
 * hold the difficulty and level number. Private buttons are read by reflection with
 * MainMenuTest.field. Drawables are compared by sampling one pixel of their bitmaps rather than by
 * identity.
 */
package bravirex.canyoudrawit;

import static bravirex.canyoudrawit.MainMenuTest.field;
import static bravirex.canyoudrawit.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelsTest {
    /**
     * Indexed by star count 0 to 3, giving the expected button drawable.
     */
    static final int[] STARS = {R.drawable.level_button_0, R.drawable.level_button_1,
            R.drawable.level_button_2, R.drawable.level_button_3};

    static int colour(Drawable d) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // The pixel sits at one sixth of each side: a 120 by 120 bitmap is read at (20, 20). Any
        // drawable that isn't a BitmapDrawable fails the cast.
        return b.getPixel(b.getWidth() / 6, b.getHeight() / 6);
    }

    static int colour(int res) {
        return colour(RuntimeEnvironment.getApplication().getDrawable(res));
    }

    /** Launches the level select as the main menu leaves it: set up, difficulty picked. */
    static LevelsActivity open(Host host) {
        // Host starts with needToSetUp true, as in a new process; it is cleared here as the main
        // menu would leave it.
        Variables.needToSetUp = false;
        Variables.currentDifficulty = 1;
        LevelsActivity levels = host.launch(LevelsActivity.class);
        fadeIn(host, levels);
        return levels;
    }

    static void fadeIn(Host host, LevelsActivity levels) {
        // The fade-in is done only when the overlay's alpha is exactly 0, waited for up to 4 s.
        host.runUntil(() -> levels.blackScreen.getAlpha() == 0, 2000, "fade in");
    }

    static void assertPage(Pager pager, ShakingButton[] arrows, int page) {
        assertEquals(page, pager.getCurrentPage());
        // The current page's arrow looks disabled and hides its shadow; the other arrow is
        // enabled. With 1 - page, there are exactly two pages.
        assertEquals(colour(R.drawable.page_control_disabled), colour(arrows[page].button.getBackground()));
        assertEquals(colour(R.drawable.page_control_enabled), colour(arrows[1 - page].button.getBackground()));
        assertEquals(View.INVISIBLE, arrows[page].shadow.getVisibility());
        assertEquals(View.VISIBLE, arrows[1 - page].shadow.getVisibility());
    }

    // Numbers and stars, 21-40 locked, arrows and swipes turn pages, locked opens purchase, free opens the game.
    @Test
    public void levelSelect() throws Exception {
        Host host = new Host();
        prefs().edit().putInt("Level_1_1_result", 3).putInt("Level_1_2_result", 1)
                .putInt("Level_1_3_result", 2).putInt("Level_0_4_result", 3).commit();
        LevelsActivity levels = open(host);
        ShakingButton[] lv = field(levels, "level_buttons");
        int[] stars = {3, 1, 2, 0};
        for (int i = 0; i < 4; i++) assertEquals(colour(STARS[stars[i]]), colour(lv[i].button.getBackground()));
        // Levels 1 to 20 show their numbers and 21 to 40 show no text: i = 19 shows "20", i = 20
        // shows "".
        for (int i = 0; i < 40; i++) assertEquals(i < 20 ? "" + (i + 1) : "", lv[i].button.getText().toString());
        assertEquals(colour(R.drawable.level_button_locked), colour(lv[39].button.getBackground()));

        Pager pager = levels.findViewById(R.id.levels_menu_scrollview);
        ShakingButton[] arrows = field(levels, "page_control");
        assertPage(pager, arrows, 0);
        Host.press(arrows[1]);
        host.runUntil(() -> pager.getScrollX() == pager.getWidth(), 2000, "scroll to page 2");
        assertPage(pager, arrows, 1);

        // lv[24] is level 25, which is locked; the purchase screen is started, while the level
        // select stays open for the return.
        Host.press(lv[24]);
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
        assertFalse(levels.isFinishing());

        int w = pager.getWidth();
        Host.touch(pager, MotionEvent.ACTION_DOWN, w / 8f, 5);
        // A rightward drag from 1/8 to 7/8 of the width in steps of 1/8 turns back to page 1.
        for (int i = 2; i <= 7; i++) Host.touch(pager, MotionEvent.ACTION_MOVE, w * i / 8f, 5);
        Host.touch(pager, MotionEvent.ACTION_UP, w * 7 / 8f, 5);
        host.runUntil(() -> pager.getScrollX() == 0, 2000, "swipe back to page 1");
        assertPage(pager, arrows, 0);

        Host.press(lv[2]);
        host.runUntil(levels::isFinishing, 2000, "fade to black");
        // Index 2 is level 3: the level number is the index plus 1.
        assertEquals(3, Variables.currentLevelNumber);
        assertTrue(host.follow() instanceof GameMenu);
    }

    // Levels bought while the purchase screen is up show unlocked on return and no longer open purchase.
    @Test
    public void boughtPackUnlocksOnReturn() throws Exception {
        Host host = new Host();
        prefs().edit().putInt("Level_1_25_result", 2).commit();
        LevelsActivity levels = open(host);
        ShakingButton[] lv = field(levels, "level_buttons");
        Host.press(lv[24]);
        PurchaseActivity purchase = (PurchaseActivity) host.follow();
        // This entry is written while the purchase screen is up; the checks after back show that
        // levels 25 and 40 then read as unlocked, so the screen reads saved values again on
        // return.
        prefs().edit().putInt("Level_1_0_result", 93).commit();
        host.run(100);
        // back throws unless the purchase screen finished, so this button must close it.
        Host.press(purchase.buttons[2]);
        host.back();
        assertEquals("25", lv[24].button.getText().toString());
        assertEquals(colour(STARS[2]), colour(lv[24].button.getBackground()));
        assertEquals(colour(STARS[0]), colour(lv[39].button.getBackground()));
        Host.press(lv[24]);
        assertEquals(25, Variables.currentLevelNumber);
        // follow already took the purchase intent, so null here means no new purchase screen, and
        // the game itself waits for the fade.
        assertNull(shadowOf(levels).getNextStartedActivity());

        // The Back key leaves the game from here and stops the buttons' update ticks.
        host.backKey();
        // With one screen on the stack, backKey destroys it and the buttons' timer must be
        // cancelled.
        Host.assertCancelled(levels.update_timer);
    }

    // Back, even while the screen still fades in, fades to the main menu, which on a
    // later entry skips the play button and counts no run.
    @Test
    public void backOpensMainMenuWithDifficultiesUp() throws Exception {
        Host host = new Host();
        Variables.needToSetUp = false;
        LevelsActivity levels = host.launch(LevelsActivity.class);
        host.run(100);
        Host.press(field(levels, "back_to_main"));
        host.run(100);
        // A one-element array holds the last alpha, since the lambda can't assign a local.
        float[] alpha = {levels.blackScreen.getAlpha()};
        host.runUntil(() -> {
            // Each poll checks the alpha never drops, so Back's fade to black takes over from the
            // unfinished fade-in.
            assertTrue("the fade-in went on", levels.blackScreen.getAlpha() >= alpha[0]);
            alpha[0] = levels.blackScreen.getAlpha();
            return levels.isFinishing();
        }, 2000, "fade to black");
        MainMenu menu = (MainMenu) host.follow();
        assertNull(((ShakingButton) field(menu, "play_button")).button.getParent());
        for (ShakingButton b : (ShakingButton[]) field(menu, "difficulty_buttons")) assertEquals(0, b.public_offset_y, 0);
        // runNumber stays 0, so this entry counted no run.
        assertEquals(0, prefs().getInt("runNumber", 0));
    }
}
