/*
 * Checks the hints on easy levels: level 1 first opens a paged tutorial whose buttons turn pages
 * and close it, after which the game screen shows a moving hand with a hint text; level 2 shows
 * its own hint without the tutorial; later levels show a fading level label and stored score. Each
 * test builds a fresh Host, which resets the game's static state, then sets the level number
 * before launching GameMenu. Host.run and Host.runUntil drive the main looper in real time, while
 * follow and back replay the lifecycle of the activities opened on top.
 */
package bravirex.canyoudrawit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HintsTest {

    private static GameMenu level(Host host, int n) {
        // The launch intent is empty, so the level comes from this static; the difficulty stays at
        // the 0 that Host set.
        Variables.currentLevelNumber = n;
        return host.launch(GameMenu.class);
    }

    private static TutorualActivity tutorial(Host host) {
        GameMenu game = level(host, 1);
        // The hand image is still null because level 1 starts the tutorial first; follow fails if
        // GameMenu started no activity.
        assertNull(game.tutorialImage);
        TutorualActivity tut = (TutorualActivity) host.follow();
        host.run(100);
        return tut;
    }

    /** The tutorial's buttons in page order: yes, no, next, next, play. */
    private static List<Button> buttons(TutorualActivity tut) {
        ViewGroup content = tut.findViewById(R.id.tutorial_scrollview_content);
        List<Button> list = new ArrayList<>();
        // Only Button children are kept, so other views in the content don't shift the indexes the
        // tests use.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof Button b) list.add(b);
        return list;
    }

    private static void assertClosed(TutorualActivity tut) {
        assertTrue(tut.isFinishing());
        // Closing must also clear the static tutorialShown flag, not just finish the activity.
        assertFalse(GameMenu.tutorialShown);
    }

    private static void assertHandMoves(Host host, GameMenu game, int hint) {
        assertEquals(View.VISIBLE, game.tutorialImage.getVisibility());
        assertTrue(game.tutorialImage.isShown() && game.hintText.isShown());
        assertEquals(game.getString(hint), game.hintText.getText().toString());
        // The x is recorded and any later change counts as movement, with up to 12 s allowed,
        // twice the 6000 ms given.
        float x = game.tutorialImage.getX();
        host.runUntil(() -> game.tutorialImage.getX() != x, 6000, "hand to move");
    }

    // Easy level 1 opens the tutorial, its buttons turn the pages, the last closes it and the hand hint shows
    @Test
    public void tutorialPagesThenHandHint() {
        Host host = new Host();
        TutorualActivity tut = tutorial(host);
        Pager pager = tut.findViewById(R.id.tutorial_scrollview);
        List<Button> b = buttons(tut);
        assertEquals(0, pager.getCurrentPage());
        for (int page = 1; page <= 3; page++) {
            // Page 1 is reached with "yes" at index 0 and pages 2 and 3 with the next buttons at
            // indexes 2 and 3, so "no" at index 1 is skipped: page 2 taps b[2].
            Host.tap(b.get(page == 1 ? 0 : page));
            int p = page;
            // A page is reached when scrollX is exactly the page times the width; on a pager 480
            // wide, page 2 means scrollX 960.
            host.runUntil(() -> pager.getScrollX() == p * pager.getWidth(), 4000, "page " + p);
            assertEquals(p, pager.getCurrentPage());
        }
        Host.tap(b.get(4));
        assertClosed(tut);
        // back throws unless the tutorial has finished, then resumes the GameMenu beneath it.
        assertHandMoves(host, (GameMenu) host.back(), R.string.FirstLevelHint);
    }

    // The "no" button and the Back key close the tutorial too, and the hand hint then shows
    @Test
    public void noButtonAndBackKeyCloseTutorial() {
        // Each path gets its own Host so the first run's static state doesn't carry into the
        // second.
        for (boolean backKey : new boolean[] {false, true}) {
            Host host = new Host();
            TutorualActivity tut = tutorial(host);
            if (backKey) {
                // A full key press is sent, down then up.
                tut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                tut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                Host.tap(buttons(tut).get(1));
            }
            assertClosed(tut);
            GameMenu game = (GameMenu) host.back();
            assertTrue(game.tutorialImage.isShown());
        }
    }

    // Easy level 2 shows its own hint and no level label, without the tutorial
    @Test
    public void secondLevelHint() {
        Host host = new Host();
        GameMenu game = level(host, 2);
        // No started activity shows that level 2 skipped the tutorial.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(game.currentLevelLabel);
        assertHandMoves(host, game, R.string.SecondLevelHint);

        // Leaving the level by the Back key stops its hand and its redraw ticks.
        host.backKey();
        // assertCancelled schedules a task and passes only on the IllegalStateException a
        // cancelled Timer throws.
        Host.assertCancelled(game.tutorialTimer);
        // The redraw timer belongs to the GL view, the first child of the game_menu_view frame.
        Host.assertCancelled(((MyGLSurfaceView) ((FrameLayout) game.findViewById(R.id.game_menu_view)).getChildAt(0)).update_timer);
    }

    // Other levels show the level label with 100 - stored score (none when unscored), fading out after 2 s
    @Test
    public void levelLabelWithBestScoreFades() {
        Host host = new Host();
        // The key holds difficulty 0, the one Host set, and level 3; a stored 30 must show as 100
        // - 30 = 70.
        RuntimeEnvironment.getApplication().getSharedPreferences("gameInfo", 0)
                .edit().putInt("Level_0_3_score", 30).commit();
        GameMenu game = level(host, 3);
        assertNull(game.tutorialImage);
        Button label = game.currentLevelLabel.button;
        assertEquals("3", label.getText().toString());
        assertEquals("70", game.yourScore.button.getText().toString());
        assertTrue(label.isShown() && game.yourScore.button.isShown());
        host.run(500);
        // After 500 ms the label is still fully opaque, since fading starts later.
        assertEquals(1f, label.getAlpha(), 0f);
        host.runUntil(() -> label.getParent() == null, 8000, "level label to fade");
        // The score button goes when the label does.
        assertNull(game.yourScore.button.getParent());

        GameMenu unscored = level(new Host(), 4);
        assertEquals("4", unscored.currentLevelLabel.button.getText().toString());
        // Level 4 has no stored score, so its score button is never attached.
        assertNull(unscored.yourScore.button.getParent());
    }
}
