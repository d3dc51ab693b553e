/*
 * Drives whole games under Robolectric. Host launches activities and runs the main looper, while
 * the test itself acts as the GL thread by calling the renderer's surface and frame callbacks with
 * a GL10 that does nothing. Touches are given in plane coordinates and turned into pixels through
 * the renderer's offset, scale and aspect. Each test draws by geometry and then checks the view's
 * constructions, the renderer's lists, the labels and the saved preferences. GeometryTest reuses
 * GL, surface, line, circle and pointAt.
 */
package bravirex.canyoudrawit;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {

    /** The GL thread's GL10: its calls do nothing here. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (p, m, a) -> null);

    /**
     * The level is chosen through the static Variables fields, so they must be set before launch;
     * run(100) lets the looper work through the launch before the caller uses the activity.
     */
    static GameMenu open(Host host, int difficulty, int level) {
        Variables.currentDifficulty = difficulty;
        Variables.currentLevelNumber = level;
        GameMenu game = host.launch(GameMenu.class);
        host.run(100);
        return game;
    }

    /** The game's GL view, its surface made as the GL thread would. */
    static MyGLSurfaceView glView(GameMenu game) {
        // The GL view is the first child of the game_menu_view frame.
        return surface((MyGLSurfaceView) ((FrameLayout) game.findViewById(R.id.game_menu_view)).getChildAt(0));
    }

    static MyGLSurfaceView surface(MyGLSurfaceView v) {
        // The renderer is given the view's laid-out size, so its aspect matches the pixels that
        // at() computes.
        assertFalse(v.paused);
        v.mRenderer.onSurfaceCreated(GL, null);
        v.mRenderer.onSurfaceChanged(GL, v.getWidth(), v.getHeight());
        return v;
    }

    /** A finger event at plane point (px, py). */
    static void at(MyGLSurfaceView v, int action, double px, double py) {
        MyGLRenderer r = v.mRenderer;
        // For example, with offsetX 0 and scale 8 on a 360-wide view, px = 2 gives (0.25 + 0.5) *
        // 360 = 270; y is flipped, and scale * aspect is the visible height in plane units.
        Host.touch(v, action, (float) (((px - r.offsetX) / r.scale + 0.5) * v.getWidth()),
                (float) ((0.5 - (py - r.offsetY) / (r.scale * r.aspect)) * v.getHeight()));
    }

    /** A drag from (x0, y0) to (x1, y1): a line, or a circle right after a tap. */
    static void line(MyGLSurfaceView v, double x0, double y0, double x1, double y1) {
        at(v, ACTION_DOWN, x0, y0);
        // One move at the midpoint and one at the end, so the drag finishes exactly on (x1, y1).
        at(v, ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        at(v, ACTION_MOVE, x1, y1);
        at(v, ACTION_UP, x1, y1);
    }

    static void circle(MyGLSurfaceView v, double cx, double cy, double px, double py) {
        // A tap on the centre first, so the drag that follows makes a circle through (px, py).
        at(v, ACTION_DOWN, cx, cy);
        at(v, ACTION_UP, cx, cy);
        line(v, cx, cy, px, py);
    }

    /** Runs the looper while the test, as the GL thread, draws a frame each step. */
    static void frames(Host host, MyGLRenderer r, BooleanSupplier until, String what) {
        // Each looper step also draws one frame, so renderer animations advance with the UI
        // thread.
        host.runUntil(() -> {
            r.onDrawFrame(GL);
            return until.getAsBoolean();
        }, 10000, what);
    }

    static Point pointAt(MyGLSurfaceView v, double x, double y) {
        // Matches with Point.equalTo over every construction's points; null when no point is
        // there.
        Point at = new Point(x, y);
        for (Construction c : v.constructions)
            for (Point p : c.points)
                if (p.equalTo(at)) return p;
        return null;
    }

    static String text(ShakingButton b) {
        return b.button.getText().toString();
    }

    /**
     * Depth-first search for the first Button whose text is exactly text.
     */
    private static View button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    // A level button opens GameMenu with the file's points, targets and both step limits.
    @Test
    public void levelButtonLoadsLevel() {
        Host host = new Host();
        LevelsActivity levels = host.launch(LevelsActivity.class);
        host.run(100);
        View five = button(levels.getWindow().getDecorView(), "5");
        // A down and up at (5, 5), inside the button.
        Host.touch(five, ACTION_DOWN, 5, 5);
        Host.touch(five, ACTION_UP, 5, 5);
        host.runUntil(levels::isFinishing, 3000, "level button to open the level");
        // follow() gives the activity the level list started; the cast checks that it is the game.
        GameMenu game = (GameMenu) host.follow();
        host.run(100);
        MyGLRenderer r = glView(game).mRenderer;
        assertEquals(4, r.points.size());
        // x, y pairs of the four corners of a 4 x 3 rectangle about the origin.
        double[] xy = {-2, -1.5, 2, 1.5, 2, -1.5, -2, 1.5};
        for (int i = 0; i < 4; i++) {
            assertEquals(xy[2 * i], r.points.get(i).x, 0);
            assertEquals(xy[2 * i + 1], r.points.get(i).y, 0);
        }
        assertEquals(3, r.targets.size());
        assertEquals(0, r.targets.get(0).point.x, 0);
        // The first line target ends at y 1.5 and the second starts there: the rising and the
        // falling diagonal of that rectangle.
        assertEquals(1.5f, r.targets.get(1).line.y2, 0);
        assertEquals(1.5f, r.targets.get(2).line.y1, 0);
        assertEquals("0", text(game.steps_label));
        // The two target labels hold the step limits, 2 and 3.
        assertEquals("2", text(game.target_labels[0]));
        assertEquals("3", text(game.target_labels[1]));
    }

    // Every level opens with its points and targets inside the view a 16:9 phone shows
    // (5 units wide, 8.9 high, less the button rows); hard 19 and 20 open wider.
    @Test
    public void everyLevelFitsTheOpeningView() throws Exception {
        String[] names = {"easy", "medium", "hard"};
        for (int d = 0; d < 3; d++)
            for (int n = 1; n <= 40; n++) {
                // 2.4 leaves a 0.1 margin inside the half width of 2.5; 3.6 is the half height
                // after the button rows.
                double maxX = d == 2 && (n == 19 || n == 20) ? 3.4 : 2.4;
                BufferedReader in = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication()
                        .getAssets().open("levels/" + names[d] + "/Level_" + n + ".txt")));
                // stage counts the "//" header lines. Rows under the third header carry two
                // points, rows under the fourth carry a radius, and reading stops at the fifth
                // header.
                int stage = 0;
                for (String s = in.readLine(); s != null && stage < 5; s = in.readLine()) {
                    if (s.startsWith("//")) {
                        stage++;
                        continue;
                    }
                    String[] t = s.split(" ");
                    // The radius is added to the centre's distance, so a centre at x 1.5 with r
                    // 0.8 reaches 2.3 and fits within 2.4.
                    double r = stage == 4 ? Double.parseDouble(t[2]) : 0;
                    for (int i = 0; i < (stage == 3 ? 4 : 2); i += 2) {
                        String at = names[d] + " " + n + ": " + s;
                        assertTrue(at, Math.abs(Double.parseDouble(t[i])) + r <= maxX);
                        assertTrue(at, Math.abs(Double.parseDouble(t[i + 1])) + r <= 3.6);
                    }
                }
            }
    }

    // Circles and a line drawn by touch reach targets; crossings become points; steps counted.
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void drawingReachesTargets() {
        Host host = new Host();
        GameMenu game = open(host, 2, 35);
        MyGLSurfaceView v = glView(game);
        // Circles of radius 1.6 about (0, 0) and (0, 1.6) cross at y 0.8 and x = ±√(1.6² − 0.8²) =
        // ±√1.92 ≈ ±1.3856.
        double s = 1.3856406461;
        circle(v, 0, 0, 0, 1.6);
        circle(v, 0, 1.6, 0, 0);
        // Construction 0 holds the starting points and 1 the first circle; the second circle adds
        // the two crossings.
        assertEquals(2, v.constructions.get(2).points.size());
        assertTrue(pointAt(v, s, 0.8).isReached && pointAt(v, -s, 0.8).isReached);
        line(v, -s, 0.8, s, 0.8);
        // The line through both crossings meets each circle only at those points, so it adds none,
        // and the renderer keeps the two starting points plus the two crossings.
        assertEquals(4, v.constructions.size());
        assertEquals(1, v.mRenderer.lines.size());
        assertEquals(2, v.mRenderer.circles.size());
        assertEquals(4, v.mRenderer.points.size());
        assertEquals("3", text(game.steps_label));
        int reached = 0;
        for (int i = 0; i < v.targets.size(); i++) {
            GameTarget t = v.targets.get(i);
            assertEquals(t.reached, v.mRenderer.targets.get(i).reached);
            if (t.reached) reached++;
            // Arc targets and horizontal line targets must be reached by these three steps; four
            // targets are reached in all.
            if (t.arc != null || t.line != null && t.line.isHorizontal()) assertTrue(t.reached);
        }
        assertEquals(4, reached);

        // On a tall phone, a pan brings (0, 0) near a corner and a circle about it is dragged to the far
        // corner: wider than 1.7 views, its preview turns backwards and is drawn frame after frame.
        float w = v.getWidth(), h = v.getHeight();
        // A one-finger drag from near the top-right corner toward the middle pans, moving the
        // origin toward the lower left.
        Host.touch(v, ACTION_DOWN, w * 0.95f, h * 0.05f);
        Host.touch(v, ACTION_MOVE, w * 0.55f, h * 0.45f);
        Host.touch(v, ACTION_UP, w * 0.55f, h * 0.45f);
        // A tap and then a press at (0, 0), so the move that follows sizes a circle.
        at(v, ACTION_DOWN, 0, 0);
        at(v, ACTION_UP, 0, 0);
        at(v, ACTION_DOWN, 0, 0);
        // The finger goes to the top-right pixel, far from the moved origin, so the preview radius
        // passes 1.7 times the visible width.
        Host.touch(v, ACTION_MOVE, w - 1, 1);
        GLCircle wide = v.mRenderer.undrawnCircles.get(0);
        assertTrue(wide.r > 1.7 * v.mRenderer.scale);
        // The finger is never lifted; twenty frames move the offset below -1, showing the dashes
        // turning backwards.
        for (int i = 0; i < 20; i++) v.mRenderer.onDrawFrame(GL);
        assertTrue(wide.offset < -1);
    }

    // Finishing by touch saves stars and score (only ever raised), eases the camera back,
    // takes the screenshot and opens LevelFinishedMenu.
    @Test
    public void finishingSavesResultAndOpensLevelFinishedMenu() {
        Host host = new Host();
        // Cleared first, so the non-null check later proves this finish took the screenshot.
        Variables.lastScreenshot = null;
        GameMenu game = open(host, 0, 5);
        MyGLSurfaceView v = glView(game);
        MyGLRenderer r = v.mRenderer;
        // A pan first moves the camera, so the zero offsets after finishing show that it eased
        // back.
        Host.touch(v, ACTION_DOWN, 20, 20);
        Host.touch(v, ACTION_MOVE, 80, 40);
        Host.touch(v, ACTION_UP, 80, 40);
        assertNotEquals(0, r.offsetX, 0.5);
        // The two diagonals of the corner points finish the level in two steps.
        line(v, -2, -1.5, 2, 1.5);
        line(v, 2, -1.5, -2, 1.5);
        frames(host, r, game::isFinishing, "level to finish");
        assertEquals(0, r.offsetX, 0);
        assertEquals(0, r.offsetY, 0);
        assertEquals(8, r.scale, 0);
        assertNotNull(Variables.lastScreenshot);
        assertTrue(host.follow() instanceof LevelFinishedMenu);
        SharedPreferences prefs = game.getSharedPreferences("gameInfo", 0);
        // Keys are Level_<difficulty>_<level>_result and _score; three stars and a score of 98 for
        // the two-step finish.
        assertEquals(3, prefs.getInt("Level_0_5_result", 0));
        assertEquals(98, prefs.getInt("Level_0_5_score", 0));

        // A three-step replay earns two stars, yet the saved result and score stay 3 and 98, since
        // they are only raised.
        game = open(host, 0, 5);
        v = glView(game);
        line(v, -2, -1.5, 2, -1.5);
        line(v, -2, 1.5, 2, -1.5);
        line(v, 2, 1.5, -2, -1.5);
        frames(host, v.mRenderer, game::isFinishing, "worse replay to finish");
        assertEquals(2, Variables.starsCount);
        assertEquals(3, prefs.getInt("Level_0_5_result", 0));
        assertEquals(98, prefs.getInt("Level_0_5_score", 0));
    }

    // Long press with small moves protects a point, a touch a bit
    // off a point picks it at the level's scale, the eraser keeps protected and reached points,
    // cancel removes the last step and un-reaches its target.
    @Test
    public void undoEraserAndLongPress() {
        Host host = new Host();
        GameMenu game = open(host, 0, 36);
        MyGLSurfaceView v = glView(game);
        circle(v, 0, 0.5, 1.2, 0.5);
        circle(v, 1.2, 0.5, 0, 0.5);
        // Circles of radius 1.2 about (0, 0.5) and (1.2, 0.5) cross at x 0.6 and y = 0.5 ± √(1.44
        // − 0.36) = 0.5 ± 1.0392.
        double qy = 0.5 + 1.0392304845;
        Point q1 = pointAt(v, 0.6, qy), q2 = pointAt(v, 0.6, 1 - qy);
        // The press lands 0.1 beside q1 and wiggles about 0.14 from it for 350 ms, which counts as
        // a long press on q1.
        at(v, ACTION_DOWN, 0.7, qy);
        at(v, ACTION_MOVE, 0.8, qy + 0.1);
        host.run(200);
        at(v, ACTION_MOVE, 0.6, qy - 0.1);
        host.run(150);
        at(v, ACTION_UP, 0.7, qy);
        assertTrue(q1.isProtected);
        // The line through q1 and (0, 0.5) meets the circle about (0, 0.5) again at (-0.6, 1 -
        // qy), a reached target point.
        line(v, 1.2, qy, 0, 0.5);
        Point t2 = pointAt(v, -0.6, 1 - qy);
        assertTrue(t2.isReached);
        assertEquals("3", text(game.steps_label));

        // game_buttons[2] turns on the eraser: q2 hides, while protected q1, reached t2 and the
        // starting points stay.
        Host.press(game.game_buttons[2]);
        assertTrue(v.eraserMode);
        assertTrue(q2.isHided && !q1.isHided && !t2.isHided);
        for (Point p : v.constructions.get(0).points) assertFalse(p.isHided);
        for (GLLine l : v.mRenderer.lines) assertTrue(l.hiding);
        for (GLCircle c : v.mRenderer.circles) assertTrue(c.hiding);

        // game_buttons[0] undoes the line; only arc targets stay reached, and the line fades out
        // instead of vanishing.
        Host.press(game.game_buttons[0]);
        assertEquals(3, v.constructions.size());
        assertEquals("2", text(game.steps_label));
        for (int i = 0; i < v.targets.size(); i++) {
            GameTarget t = v.targets.get(i);
            assertEquals(t.arc != null, t.reached);
            assertEquals(t.reached, v.mRenderer.targets.get(i).reached);
        }
        assertTrue(v.mRenderer.lines.get(0).deleting);
    }

    /**
     * Builds one event with pointer ids 0 to n-1 from the x, y pairs and sends it down the view's
     * normal touch path.
     */
    private static void fingers(View v, long t0, long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(t0, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Two fingers about the middle, span0 apart, spread to span1 while moving by shift, lifted. */
    private static void twoFingers(View v, float span0, float span1, float shift) {
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The second finger's index goes into the action's index bits, so POINTER_DOWN and
        // POINTER_UP refer to it.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        fingers(v, t, t, ACTION_DOWN, cx - span0 / 2, cy);
        fingers(v, t, t, ACTION_POINTER_DOWN | second, cx - span0 / 2, cy, cx + span0 / 2, cy);
        float s = span0, m = 0;
        // Ten moves step the span and the shift evenly, 10 ms apart.
        for (int i = 1; i <= 10; i++) {
            s = span0 + (span1 - span0) * i / 10;
            m = shift * i / 10;
            fingers(v, t, t + 10 * i, ACTION_MOVE, cx + m - s / 2, cy, cx + m + s / 2, cy);
        }
        // The second finger lifts first, then the first finger.
        fingers(v, t, t + 110, ACTION_POINTER_UP | second, cx + m - s / 2, cy, cx + m + s / 2, cy);
        fingers(v, t, t + 110, ACTION_UP, cx + m - s / 2, cy);
    }

    // Two fingers pan and pinch zoom within MIN_SCALE..MAX_SCALE; easy level 2 neither.
    @Test
    public void panAndPinchZoom() {
        Host host = new Host();
        MyGLSurfaceView v = glView(open(host, 0, 3));
        MyGLRenderer r = v.mRenderer;
        twoFingers(v, 180, 180, 60);
        // A 60 px shift of both fingers moves the 8-unit view by 60/width of it, in the opposite
        // direction in plane units.
        assertEquals(-60f / v.getWidth() * 8, r.offsetX, 0.01);
        // Six spreads of 5/3 each would shrink the width of 8 far below 2, so the scale must stop
        // at about MIN_SCALE.
        for (int i = 0; i < 6; i++) twoFingers(v, 180, 300, 0);
        assertTrue(r.scale <= Constants.MIN_SCALE && r.scale > Constants.MIN_SCALE / 1.1);
        // Nine pinches from about 2 would pass 20 many times over, so the scale must stop at about
        // MAX_SCALE.
        for (int i = 0; i < 9; i++) twoFingers(v, 300, 180, 0);
        assertTrue(r.scale >= Constants.MAX_SCALE && r.scale < Constants.MAX_SCALE * 1.1);

        // Easy level 2 allows neither pan nor zoom, so the offset stays 0 and the scale stays 8.
        v = glView(open(host, 0, 2));
        twoFingers(v, 180, 180, 60);
        twoFingers(v, 180, 300, 0);
        assertEquals(0, v.mRenderer.offsetX, 0);
        assertEquals(8, v.mRenderer.scale, 0);
    }
}
