package bravirex.canyoudrawit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: a fresh process, each activity built from the intent the
 * game started, the back stack's lifecycle, the main looper run while the game's own timers run
 * in real time, and media info for Robolectric's MediaPlayer (the phone's decoder).
 */
class Host {
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A new process: the game's static state starts as the JVM would load it.
        Variables.needToSetUp = true;
        Variables.firstLevelLoading = true;
        Variables.newActivityStarted = false;
        Variables.needScreenshot = false;
        Variables.music_on = false;
        Variables.sounds_on = false;
        Variables.currentDifficulty = 0;
        Variables.currentLevelNumber = 0;
        Variables.asp_ofs = 0;
        GameMenu.tutorialShown = false;
        RateMenu.closing = false;
        PurchaseActivity.closing = false;
    }

    /** Launches an activity as the first on the stack. */
    <T extends Activity> T launch(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent()).setup();
        stack.add(c);
        return c.get();
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Starts the activity that the top one asked for, as Android does: the old one pauses, the
     * new one comes up, then the old one stops, and is destroyed if it finished.
     */
    Activity follow() {
        ActivityController<? extends Activity> from = stack.get(stack.size() - 1);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null)
            throw new AssertionError("no activity started by " + from.get());
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        from.pause();
        ActivityController<? extends Activity> to = Robolectric.buildActivity(cls, intent).setup();
        from.stop();
        if (from.get().isFinishing()) {
            from.destroy();
            stack.remove(from);
        }
        stack.add(to);
        idle();
        return to.get();
    }

    /** Closes the finished top activity and brings back the one beneath it. */
    Activity back() {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        if (!top.get().isFinishing()) throw new AssertionError(top.get() + " did not finish");
        top.pause();
        ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
        under.restart().resume();
        top.stop().destroy();
        idle();
        return under.get();
    }

    /**
     * The Back key on a screen that leaves it to Android, which finishes it through
     * finishAfterTransition (Robolectric's own Back would skip the screen's finish()). The screen
     * beneath comes back; with none, the game has left.
     */
    Activity backKey() {
        top().finishAfterTransition();
        if (stack.size() > 1) return back();
        ActivityController<? extends Activity> top = stack.remove(0);
        top.pause().stop().destroy();
        idle();
        return null;
    }

    /** Fails unless the timer was cancelled: a cancelled Timer takes no new task. */
    static void assertCancelled(Timer t) {
        try {
            t.schedule(new TimerTask() {
                public void run() {}
            }, 0);
        } catch (IllegalStateException cancelled) {
            return;
        }
        throw new AssertionError("timer still running");
    }

    /** Sends the whole game to the background and back. */
    void leaveAndReturn() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause().stop();
        c.restart().resume();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in real time, until cond holds; fails after twice timeoutMs, for slow machines. */
    void runUntil(BooleanSupplier cond, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + 2 * timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            step(10);
        }
    }

    /** Runs the main looper for ms of real and looper time. */
    void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step(10);
    }

    private void step(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The game's saved preferences. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gameInfo", 0);
    }

    /** A finger press and release in the middle of a game button. */
    static void press(ShakingButton b) {
        tap(b.button);
    }

    /** A finger press and release in the middle of a view. */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    static void touch(View v, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
