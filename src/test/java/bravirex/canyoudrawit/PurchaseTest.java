/*
 * Tests the level-pack purchase flow against a billing binder served in the same process.
 * bindBilling registers that binder for the billing bind intent, so PurchaseActivity connects to
 * whichever IInAppBillingService.Stub the test supplies. One test uses UnpaidBillingService and
 * reaches the purchase screen from locked level 21; the other uses PaidBillingService and reaches
 * it from the finished-level screen's skip. Unlocking shows up as 93 stored under
 * Level_1_0_result, and as level buttons showing their numbers.
 */
package bravirex.canyoudrawit;

import static bravirex.canyoudrawit.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** The Play Store's answer for a player who owns the pack. */
    static class PaidBillingService extends IInAppBillingService.Stub {
        /**
         * Answers with response code 0 and a single purchase record for levelpack with
         * purchaseState 0, the case of an owned pack.
         */
        @Override
        public Bundle getPurchases(int v, String pkg, String type, String token) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            ArrayList<String> list = new ArrayList<>();
            list.add("{\"productId\":\"levelpack\",\"purchaseState\":0}");
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
            return b;
        }

        /**
         * An empty bundle, with no response code; the owned-pack test unlocks from the purchase
         * list alone.
         */
        @Override
        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            return new Bundle();
        }
    }

    /**
     * Robolectric resolves a bindService call for this action and Play Store package to the given
     * binder, so the intent must match the one the activity binds with.
     */
    static void bindBilling(IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), binder);
    }

    /**
     * Level n sits at child 2n - 1 of the scroll content; for example, level 21 is child 41 and
     * level 1 is child 1.
     */
    static Button levelButton(Activity levels, int n) {
        return (Button) ((ViewGroup) levels.findViewById(R.id.levels_menu_scrollview_content)).getChildAt(2 * n - 1);
    }

    /**
     * Level 21 is locked, so tapping it opens the purchase screen; the 100 ms run lets it bind and
     * lay out before its buttons are pressed.
     */
    static PurchaseActivity openFromLevel21(Host host, Activity levels) {
        Host.tap(levelButton(levels, 21));
        PurchaseActivity p = (PurchaseActivity) host.follow();
        host.run(100);
        return p;
    }

    // Unpaid pack/key keep levels locked and the screen open, lock closes; a RESULT_OK buy result unlocks 21-40.
    @Test
    public void lockedLevelOpensPurchaseAndBuyResultUnlocks() {
        Host host = new Host();
        bindBilling(new UnpaidBillingService());
        Activity levels = host.launch(LevelsActivity.class);
        host.run(100);
        // A locked level button shows empty text; an unlocked one shows its number.
        assertEquals("", levelButton(levels, 21).getText().toString());

        PurchaseActivity p = openFromLevel21(host, levels);
        // A non-null service shows the bind reached the supplied binder.
        assertNotNull(p.mService);
        // Against the unpaid service, neither button 0 nor button 1 unlocks: no activity starts,
        // the screen stays open and the key stays 0.
        Host.press(p.buttons[0]);
        Host.press(p.buttons[1]);
        host.run(200);
        assertFalse(p.isFinishing());
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals(0, prefs().getInt("Level_1_0_result", 0));
        // Button 2 closes the screen without saving anything.
        Host.press(p.buttons[2]);
        assertTrue(p.isFinishing());
        assertEquals(0, prefs().getInt("Level_1_0_result", 0));
        host.back();

        p = openFromLevel21(host, levels);
        // Only RESULT_OK finishes and unlocks; a cancelled result with the same request code
        // leaves the screen open.
        shadowOf(p).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertFalse(p.isFinishing());
        shadowOf(p).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertTrue(p.isFinishing());
        assertEquals(93, prefs().getInt("Level_1_0_result", 0));
        // Back returns to the same LevelsActivity instance, whose buttons now show numbers at both
        // ends of 21 to 40.
        assertEquals(levels, host.back());
        assertEquals("21", levelButton(levels, 21).getText().toString());
        assertEquals("40", levelButton(levels, 40).getText().toString());
    }

    // An owned purchase makes the pack button unlock and close; the finished level's skip then goes to 21.
    @Test
    public void ownedPackUnlocksFromLevelFinishedSkip() {
        Host host = new Host();
        bindBilling(new PaidBillingService());
        // Difficulty 1 at level 20 puts the finished-level screen on the last free level, so its
        // skip (game button 2) needs the pack.
        Variables.currentDifficulty = 1;
        Variables.currentLevelNumber = 20;
        LevelFinishedMenu lf = host.launch(LevelFinishedMenu.class);
        host.run(100);
        Host.press(lf.gameButtons[2]);
        PurchaseActivity p = (PurchaseActivity) host.follow();
        host.run(100);
        // With the paid service, button 0 alone finds the owned pack, saves the unlock and closes.
        Host.press(p.buttons[0]);
        assertTrue(p.isFinishing());
        assertEquals(93, prefs().getInt("Level_1_0_result", 0));
        host.back();

        // The same skip now fades to a GameMenu at level 21 instead of opening the purchase
        // screen.
        Host.press(lf.gameButtons[2]);
        host.runUntil(lf::isFinishing, 3000, "fade to the next level");
        assertTrue(host.follow() instanceof GameMenu);
        assertEquals(21, Variables.currentLevelNumber);
    }
}
