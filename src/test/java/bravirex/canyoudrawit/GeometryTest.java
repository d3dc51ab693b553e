package bravirex.canyoudrawit;

import static bravirex.canyoudrawit.GameplayTest.GL;
import static bravirex.canyoudrawit.GameplayTest.circle;
import static bravirex.canyoudrawit.GameplayTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

    private static final double IN = Constants.EPSELON * 0.9, OUT = Constants.EPSELON * 1.1;

    /** The game's view on an activity, its first construction holding the given points. */
    private static MyGLSurfaceView plane(double... xy) {
        Host host = new Host();
        Activity a = host.launch(Activity.class);
        MyGLSurfaceView v = new MyGLSurfaceView(a);
        a.setContentView(v);
        v.steps_label = new ShakingButton(a, 1, 1, 0, 0, 0);
        v.targets.add(new GameTarget(new Point(99, 99), 1)); // never reached: no drawing ends it
        ArrayList<Point> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            Point p = new Point(xy[i], xy[i + 1]);
            p.num = v.objectsCount++;
            points.add(p);
        }
        v.addConstruction(new Construction(points));
        v.paused = false;
        host.run(50);
        return GameplayTest.surface(v);
    }

    private static PlanePoint pp(double x, double y) {
        return new PlanePoint(x, y);
    }

    private static void assertPoints(Construction c, double... xy) {
        assertEquals(xy.length / 2, c.points.size());
        for (int i = 0; i < xy.length; i += 2) {
            assertEquals(xy[i], c.points.get(i / 2).x, 1e-9);
            assertEquals(xy[i + 1], c.points.get(i / 2).y, 1e-9);
        }
    }

    // Rule: lines (in either order of ends), circles, arcs and points are equal within EPSELON only.
    @Test
    public void equalityHoldsWithinEpselonOnly() {
        assertTrue(new Line(pp(4, 2), pp(0, 0)).equalTo(new Line(pp(-2, -1), pp(2, 1))));
        Line flat = new Line(pp(0, 0), pp(3, 0));
        assertTrue(flat.equalTo(new Line(pp(5, IN), pp(-1, IN))));
        assertFalse(flat.equalTo(new Line(pp(5, OUT), pp(-1, OUT))));

        Circle c = new Circle(new Point(0, 0), new Point(0, 1));
        assertTrue(c.equalTo(new Circle(new Point(IN, 0), new Point(IN, 1 + IN))));
        assertFalse(c.equalTo(new Circle(new Point(0, 0), new Point(0, 1 + OUT))));
        assertFalse(c.equalTo(new Circle(new Point(OUT, 0), new Point(OUT, 1))));
        assertTrue(new Arc(pp(IN, -IN), 1 + IN, 0, 90).equalTo(c));
        assertFalse(new Arc(pp(0, 0), 1 - OUT, 0, 90).equalTo(c));
        assertFalse(new Arc(pp(0, OUT), 1, 0, 90).equalTo(c));
    }

    // Rule: vertical lines are equal either way round, parallel only to vertical lines, and
    // cross slanted lines where drawn (whichever is drawn first), never another vertical.
    @Test
    public void verticalLines() {
        Line up = new Line(pp(1, -1), pp(1, 1));
        assertTrue(up.equalTo(new Line(pp(1, 5), pp(1, -3))));
        assertTrue(up.parallelTo(new Line(pp(-1, 2), pp(-1, 0))));
        assertFalse(up.parallelTo(new Line(pp(0, 0), pp(0.001, 2))));

        MyGLSurfaceView v = plane(1, -1.5, 1, 1.5, -2, -1, 2, 1, -1, -1.5, -1, 1.5);
        line(v, 1, -1.5, 1, 1.5);
        line(v, -2, -1, 2, 1);
        assertPoints(v.constructions.get(2), 1, 0.5);
        line(v, -1, -1.5, -1, 1.5);
        assertPoints(v.constructions.get(3), -1, -0.5);
    }

    // Rule: shapes that touch (circles outside or inside, a line and circles), off only by
    // rounding, make no crossing point.
    @Test
    public void touchingShapesMakeNoPoint() {
        MyGLSurfaceView v = plane(0, 0, 1, 0, -1.16, 2.12, 2.36, -0.52, 1.38, 1.84, 2.68, 1.84,
                0.12, 0.16, 0.92, 0.16);
        circle(v, 0, 0, 1, 0);
        circle(v, 1.38, 1.84, 2.68, 1.84);
        line(v, -1.16, 2.12, 2.36, -0.52);
        circle(v, 0.12, 0.16, 0.92, 0.16);
        assertEquals(5, v.constructions.size());
        for (int i = 1; i < 5; i++) assertTrue(v.constructions.get(i).points.isEmpty());
    }

    // Rule: an undone line or circle leaves the renderer only once faded out; a deleted point
    // is dropped once shrunk, while a point or line the eraser hides is kept at size 0.
    @Test
    public void rendererDropsOnlyFadedDeletedShapes() {
        MyGLSurfaceView v = plane(-2, -1, 2, 1, -2, 1, 2, -1, -2, 0.5, 2, 0.5);
        MyGLRenderer r = v.mRenderer;
        line(v, -2, -1, 2, 1);
        line(v, -2, 1, 2, -1);
        line(v, -2, 0.5, 2, 0.5);
        circle(v, -2, -1, -2, 1);
        for (int i = 0; i < 12; i++) r.onDrawFrame(GL);
        int points = r.points.size();
        v.cancelPressed();
        GLCircle c = r.circles.get(0);
        v.cancelPressed();
        GLLine l = r.lines.get(2);
        assertTrue(c.deleting && l.deleting);
        v.eraserPressed();
        int frames = 0;
        while (r.lines.contains(l) || r.circles.contains(c)) {
            assertTrue(frames++ < 20);
            r.onDrawFrame(GL);
        }
        assertTrue(frames >= 10);
        assertEquals(0, l.completeness + c.completeness, 0);
        for (int i = 0; i < 10; i++) r.onDrawFrame(GL);
        assertEquals(7, r.points.size());
        assertTrue(points > 7);
        GLPoint crossing = r.points.get(6);
        assertTrue(crossing.hiding && crossing.r == 0 && crossing.x == 0 && crossing.y == 0);
        assertEquals(2, r.lines.size());
        assertEquals(0, r.lines.get(0).completeness + r.lines.get(1).completeness, 0);
        assertNotNull(GameplayTest.pointAt(v, 0, 0));
    }
}
