/*
 * Checks when RateMenu opens over a level and what its answers do, with runNumber preset in
 * preferences before each launch. Runs 6 and 9 prompt on the host's first GameMenu, run 5 does
 * not, and a later GameMenu in the same host does not either. Yes (button 1) stores appRated and
 * starts a view intent for the game's store page; no (button 2) closes without storing or starting
 * anything.
 */
package bravirex.canyoudrawit;

import static bravirex.canyoudrawit.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateTest {

    // On run 6 the first level load opens RateMenu; yes saves appRated and opens the game's own store page.
    @Test
    public void runSixPromptsAndYesOpensStorePage() {
        Host host = new Host();
        // Run 6 must be stored before the first activity starts, since the prompt depends on the
        // run number the app reads.
        prefs().edit().putInt("runNumber", 6).commit();
        Activity levels = host.launch(LevelsActivity.class);
        View black = levels.findViewById(R.id.levels_menu_blackscreen);
        host.runUntil(() -> black.getAlpha() == 0, 3000, "levels to fade in");
        Host.tap(PurchaseTest.levelButton(levels, 2));
        host.runUntil(levels::isFinishing, 3000, "fade to the level");
        // The first follow lands on the GameMenu, and the second on the RateMenu that GameMenu
        // starts over itself.
        Activity game = host.follow();
        RateMenu rate = (RateMenu) host.follow();
        host.run(100);
        Host.press(rate.buttons[1]);
        assertTrue(rate.isFinishing());
        assertTrue(prefs().getBoolean("appRated", false));
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=bravirex.canyoudrawit", store.getDataString());
        // Closing the prompt returns to the same game instance.
        assertEquals(game, host.back());
    }

    // Not on run 5; no closes without saving; later level loads of the run don't prompt.
    @Test
    public void noClosesAndOnlyFirstLoadOfRightRunsPrompts() {
        Host host = new Host();
        prefs().edit().putInt("runNumber", 5).commit();
        Variables.currentLevelNumber = 3;
        // On run 5, launching a level starts nothing.
        assertNull(shadowOf(host.launch(GameMenu.class)).getNextStartedActivity());

        host = new Host();
        // Run 9 prompts too, so run 6 is not the only run that prompts.
        prefs().edit().putInt("runNumber", 9).commit();
        Variables.currentLevelNumber = 3;
        host.launch(GameMenu.class);
        RateMenu rate = (RateMenu) host.follow();
        host.run(100);
        Host.press(rate.buttons[2]);
        assertTrue(rate.isFinishing());
        assertFalse(prefs().getBoolean("appRated", false));
        assertNull(shadowOf(rate).getNextStartedActivity());
        host.back();
        // A second level load in the same host starts nothing, so only the first load prompts.
        assertNull(shadowOf(host.launch(GameMenu.class)).getNextStartedActivity());
    }
}
