/*
 * Turns touch gestures on an OpenGL surface into straightedge-and-compass constructions on a game
 * plane, and mirrors each geometric object into the renderer's display lists. A one-finger press
 * near a point starts a preview line, or a circle on a quick second tap of the same point. Moves
 * snap the free end to a fitting point, and release commits the shape through addLine or
 * addCircle, which find intersections, number new objects, test level targets and push GL copies
 * to the renderer. A drag that starts away from any point pans the camera, and two fingers zoom
 * through ScaleListener. Once every target is reached, levelFinished stores the grade and score,
 * and a timer eases the camera home in centralise before the menu is told. Model objects and their
 * renderer copies are matched only through the shared num field.
 */
package bravirex.canyoudrawit;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class MyGLSurfaceView extends GLSurfaceView {

    /**
     * Drives the finishing camera animation; levelFinished creates it and centralise cancels it
     * once the step reaches 1.
     */
    Timer centralisationTimer;
    /**
     * Redraw ticker: because the render mode is when-dirty, these periodic requestRender calls are
     * what make previews and fades animate.
     */
    Timer update_timer;

    public final MyGLRenderer mRenderer;
    /**
     * mPreviousX and mPreviousY hold the last centroid of all pointers in screen pixels and feed
     * the pan deltas; minTouchDistance is in plane units, kept at scale / 20, and getNearestPoint
     * accepts points within twice it.
     */
    private float
            mPreviousX,
            mPreviousY,
            minTouchDistance;
    /**
     * Screen coordinates of every pointer in the latest event; its length also tells the next
     * event how many pointers there were before, and it is null until the first touch.
     */
    private float[][] lastTouch = null;
    private ScaleGestureDetector mScaleDetector;
    /**
     * touchedPoint anchors the current gesture, connectionPoint is the snap target found while
     * moving and is required for a commit, and lastTouchedPoint is the point released last, used
     * for double-tap detection.
     */
    private Point touchedPoint, connectionPoint, lastTouchedPoint;
    /**
     * pointTouched is true while a gesture anchored on a point is active; fingerMoved records that
     * the finger left the dead zone, which rules out a long press.
     */
    private boolean
            pointTouched = false
            , lineDrawing //false if circle
            , fingerMoved;
    /**
     * paused starts true, and while it is set onTouchEvent ignores all input; eraserMode is
     * flipped by eraserPressed.
     */
    public boolean
            eraserMode = false
            , paused = true;
    /**
     * centralisationStep climbs from 0 to 1 during the finish animation; finishX, finishY and
     * finishScale are the camera state captured at the finish, which centralise eases away from.
     */
    private double centralisationStep = 0
            , finishX, finishY, finishScale;
    /**
     * Time in milliseconds of the last press on a point; it bounds the 300 ms double-tap window
     * and is the start of the long-press timing.
     */
    private long lastTouchTime = 0;
    /**
     * objectsCount is the next free number, shared by lines, circles and points and starting at 1;
     * constructionsMaded counts committed steps and sets the grade against the twoStarsResult and
     * threeStarsResult limits.
     */
    public int objectsCount = 1
            , targetsCount = 0
            , twoStarsResult
            , threeStarsResult
            , constructionsMaded = 0;

    ShakingButton steps_label;
    /**
     * Index 0 of constructions is handled apart: respondToLongPress will not toggle its points,
     * eraserPressed skips it and cancelPressed never removes it. Each target carries a point, a
     * line or an arc.
     */
    ArrayList<Construction> constructions = new ArrayList<>();
    ArrayList<GameTarget> targets = new ArrayList<>();
    public GameMenu gameMenu;

    /**
     * Requests a GLES 2 context with a multisampling config, then an on-demand renderer.
     * setEGLContextClientVersion and setEGLConfigChooser must both come before setRenderer.
     */
    public MyGLSurfaceView(Context context) {
        super(context);
        this.setEGLContextClientVersion(2);
        this.setDrawingCacheEnabled(true);

        MultisampleConfigChooser mConfigChooser = new MultisampleConfigChooser();
        setEGLConfigChooser(mConfigChooser);

        mRenderer = new MyGLRenderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // targets is still empty here, so the renderer gets an empty target list until
        // updateTargets runs again after targets are filled.
        updateTargets();

        // Period 33 ms, roughly 30 frames per second, starting at once; the task runs on the
        // timer's own thread.
        update_timer = new Timer();
        update_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestRender();
            }
        }, 0, 33);
        // Scale is the visible plane width, because a pixel x maps to offsetX + (x / width - 0.5)
        // * scale. With asp_ofs 0.5 this gives 6.5 normally and 7.5 on difficulty 2, levels 19 and
        // 20, which shows more of the plane.
        mRenderer.scale = 8 - (float) (3 * Variables.asp_ofs);
        if (Variables.currentDifficulty == 2 && (Variables.currentLevelNumber == 19 || Variables.currentLevelNumber == 20))
            mRenderer.scale = 8 - (float) (1 * Variables.asp_ofs);
        // defaultScale is where the finish animation brings the zoom back to.
        mRenderer.defaultScale = mRenderer.scale;
        minTouchDistance = mRenderer.scale / 20;
        // The view is not laid out yet inside the constructor, so these sizes are 0 here;
        // centralise stores the real ones later.
        Variables.GLwidth = getWidth();
        Variables.GLheight = getHeight();
    }

    /**
     * Returns false while paused so the event is not consumed. Otherwise it snapshots the
     * pointers, passes pinches to the scale detector and dispatches on the masked action. Plane
     * coordinates use planeY = offsetY - (y / height - 0.5) * scale * aspect, so plane y grows
     * upward.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        if (!paused) {

            // When the pointer count changes, the centroid jumps. Resetting the previous centroid
            // to the new one keeps the next move from panning by that jump.
            if (this.lastTouch != null && this.lastTouch.length != e.getPointerCount()) {
                float x = 0, y = 0;
                for (int i = 0; i < e.getPointerCount(); i++) {
                    x += e.getX(i);
                    y += e.getY(i);
                }
                this.mPreviousX = x / e.getPointerCount();
                this.mPreviousY = y / e.getPointerCount();
            }
            // Filled before the scale detector runs, so onScale averages this event's pointers;
            // pointer 0 from here is what the point gesture tracks.
            this.lastTouch = new float[e.getPointerCount()][2];
            for (int i = 0; i < e.getPointerCount(); i++) {
                this.lastTouch[i][0] = e.getX(i);
                this.lastTouch[i][1] = e.getY(i);
            }

            // Only multi-pointer events reach the detector, so one-finger drags can never zoom.
            if (lastTouch.length > 1) {
                mScaleDetector.onTouchEvent(e);
            }

            // Centroid of all pointers; with a single finger it is that finger's position.
            float moveX = 0, moveY = 0;

            for (int i = 0; i < e.getPointerCount(); i++) {
                moveX += e.getX(i);
                moveY += e.getY(i);
            }
            float
                    x = moveX / e.getPointerCount(),
                    y = moveY / e.getPointerCount();

            switch (e.getActionMasked()) {

                // A press starts a point gesture only when it lands within 2 * minTouchDistance of
                // a point; otherwise touchedPoint stays null and later moves pan.
                case MotionEvent.ACTION_DOWN:
                    this.touchedPoint = getNearestPoint();
                    if (this.touchedPoint != null) {
                        System.out.println("touch point " + touchedPoint);
                        this.connectionPoint = null;
                        this.pointTouched = true;
                        this.fingerMoved = false;
                        // findPoint matches the renderer copy by num. The 1.5 radius enlarges the
                        // held point until fingerLeave caps every radius back to at most 1.
                        GLPoint dr_point = findPoint(this.touchedPoint.num);
                        dr_point.maxR = 1.5f;

                        // a quick second tap on the same point starts a circle, otherwise a line
                        if (System.currentTimeMillis() - this.lastTouchTime < 300 && this.lastTouchedPoint != null &&
                                this.lastTouchedPoint.equalTo(this.touchedPoint)) {
                            // The circle preview starts at radius 0 and the line preview at zero
                            // length on the point. Each new preview is appended last, and every
                            // later step edits or hides the last element of its list.
                            this.lineDrawing = false;
                            this.mRenderer.undrawnCircles.add(new GLCircle(dr_point.x, dr_point.y, 0));
                        } else {
                            this.lineDrawing = true;
                            this.mRenderer.undrawnLines.add(new GLLine(dr_point.x, dr_point.y, dr_point.x, dr_point.y));
                        }
                        // Stamped after the double-tap test, so a third quick tap is compared with
                        // the second; the long-press check also measures from this press.
                        this.lastTouchTime = System.currentTimeMillis();

                        if (Variables.sounds_on) {
                            Variables.soundPool.play(Variables.pointTouched, 1, 1, 0, 0, 1f);
                        }
                    }

                    break;

                // A second finger cancels a point gesture: the preview fades, point sizes reset,
                // and lastTouchedPoint is cleared so the next tap cannot count as a double tap.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (this.pointTouched) {
                        if (this.lineDrawing) {
                            GLLine lastLine = this.mRenderer.undrawnLines.get(this.mRenderer.undrawnLines.size() - 1);
                            lastLine.hiding = true;
                        } else {
                            GLCircle lastCircle = this.mRenderer.undrawnCircles.get(this.mRenderer.undrawnCircles.size() - 1);
                            lastCircle.hiding = true;
                        }

                        fingerLeave();
                        this.pointTouched = false;
                        this.lastTouchedPoint = null;
                        this.touchedPoint = null;
                    }
                    break;

                // A release commits only when a snap target exists; otherwise the preview is just
                // faded below. After a commit the level ends when no target is left unreached, so
                // an empty target list counts as finished.
                case MotionEvent.ACTION_UP:
                    Boolean added = false;

                    if (this.connectionPoint != null && this.touchedPoint != null) {
                        if (this.lineDrawing) {
                            addLine();
                        } else {
                            addCircle();
                        }
                        added = true;
                        Boolean finished = true;
                        for (int i = 0; i < this.targets.size(); i++) {
                            if (!this.targets.get(i).reached) {
                                finished = false;
                                break;
                            }
                        }
                        if (finished) levelFinished();
                    }
                    if (this.pointTouched) {

                        // After a commit, addLine or addCircle has already removed the preview, so
                        // only an uncommitted preview is marked hiding here.
                        if (!added) {
                            if (this.lineDrawing) {
                                GLLine lastLine = this.mRenderer.undrawnLines.get(this.mRenderer.undrawnLines.size() - 1);
                                lastLine.hiding = true;
                            } else {
                                GLCircle lastCircle = this.mRenderer.undrawnCircles.get(this.mRenderer.undrawnCircles.size() - 1);
                                lastCircle.hiding = true;
                            }
                        }
                        // A long press is a release at least 300 ms after the press with no
                        // move out of the dead zone in between.
                        if (!this.fingerMoved && System.currentTimeMillis() - this.lastTouchTime >= 300) {
                            respondToLongPress();
                        }

                        // The double-tap window is measured press to press, because lastTouchTime
                        // holds the time of the press, not of this release.
                        fingerLeave();
                        this.pointTouched = false;
                        this.lastTouchedPoint = this.touchedPoint;
                        this.touchedPoint = null;

                    }

                    break;

                // A move without an anchored point pans, except on difficulty 0 levels 1 and 2.
                // Both deltas are divided by the width, so one pixel is scale / width plane units
                // on either axis; y is added because screen y points down.
                case MotionEvent.ACTION_MOVE:
                    if (!this.pointTouched) {
                        if (Variables.currentDifficulty > 0 || Variables.currentLevelNumber > 2) {
                            mRenderer.offsetX -= (x - mPreviousX) / getWidth() * mRenderer.scale;
                            mRenderer.offsetY += (y - mPreviousY) / getWidth() * mRenderer.scale;
                        }
                    } else {
                        // Pointer 0 is mapped to the plane. Nothing changes until it is more than
                        // scale / 20 from the start point, so small jitter neither snaps nor
                        // spoils a long press.
                        double
                                planeX = mRenderer.offsetX + ((lastTouch[0][0] / getWidth()) - 0.5) * mRenderer.scale,
                                planeY = mRenderer.offsetY - ((lastTouch[0][1] / getHeight()) - 0.5) * mRenderer.scale * mRenderer.aspect;
                        Point fingerPoint = new Point(planeX, planeY);
                        double touchDistance = this.touchedPoint.distTo(fingerPoint);
                        if (touchDistance > (mRenderer.scale / 20.0)) {
                            this.fingerMoved = true;
                            // The snap target is chosen again from scratch on every move past the
                            // dead zone.
                            this.connectionPoint = null;
                            if (this.lineDrawing) {
                                // Line snap: a visible point other than the start qualifies when
                                // its direction from the start is within MIN_ANGLE_CHOOSE degrees
                                // of the finger's direction, with wrap-around through 2 * PI. It
                                // replaces the current choice only if it also lies within the
                                // running minAngle (PI / 30 at first) and is nearer the finger;
                                // minDistance -1 lets the first candidate in.
                                double minDistance = -1, minChooseAngle = Constants.MIN_ANGLE_CHOOSE * Math.PI / 180, minAngle = Math.PI / 30;
                                double angle1 = this.touchedPoint.getAngle(fingerPoint);
                                for (int i = 0; i < this.constructions.size(); i++) {
                                    Construction currentConstr = this.constructions.get(i);
                                    for (int j = 0; j < currentConstr.points.size(); j++) {
                                        Point currentPoint = currentConstr.points.get(j);
                                        if (!this.touchedPoint.equalTo(currentPoint) && !currentPoint.isHided) {
                                            touchDistance = fingerPoint.distTo(currentPoint);
                                            double angle = Math.abs(this.touchedPoint.getAngle(currentPoint) - angle1);
                                            if (
                                                    ((angle < minChooseAngle) || 2 * Math.PI - angle < minChooseAngle) &&
                                                            !((angle > minAngle) && angle < 2 * Math.PI - minAngle)
                                                            && (touchDistance < minDistance || minDistance == -1)

                                                    ) {

                                                this.connectionPoint = currentPoint;
                                                minAngle = angle;
                                                minDistance = touchDistance;
                                            }
                                        }
                                    }
                                }
                                // Once snapped, the preview ends exactly on the target point
                                // instead of under the finger.
                                if (this.connectionPoint != null) {
                                    fingerPoint = this.connectionPoint;
                                }
                                PlanePoint p1 = new PlanePoint(this.touchedPoint.x, this.touchedPoint.y);
                                PlanePoint p2 = new PlanePoint(fingerPoint.x, fingerPoint.y);
                                // A new GLLine is built on each move, with its endpoints set to
                                // the start and the current end and the old preview's offset
                                // carried over; it then replaces the last preview entry.
                                GLLine newLine = new GLLine(new Line(p1, p2));
                                GLLine oldLine = this.mRenderer.undrawnLines.get(this.mRenderer.undrawnLines.size() - 1);
                                newLine.offset = oldLine.offset;
                                newLine.x1 = (float) this.touchedPoint.x;
                                newLine.y1 = (float) this.touchedPoint.y;
                                newLine.x2 = (float) fingerPoint.x;
                                newLine.y2 = (float) fingerPoint.y;
                                this.mRenderer.undrawnLines.set(this.mRenderer.undrawnLines.size() - 1, newLine);
                            } else {
                                // Circle snap: the radius is the start-to-finger distance, and a
                                // visible point snaps when its own distance from the centre is
                                // within scale / 30 of that radius, the smallest gap winning. With
                                // scale 6 the tolerance is 0.2, so at radius 2.0 a point 2.15 from
                                // the centre snaps. The centre itself never qualifies, because the
                                // dead zone already keeps the radius above scale / 20.
                                double minDistance = this.mRenderer.scale / 30.0;
                                for (int i = 0; i < this.constructions.size(); i++) {
                                    Construction currentConstr = this.constructions.get(i);
                                    for (int j = 0; j < currentConstr.points.size(); j++) {
                                        Point currentPoint = currentConstr.points.get(j);
                                        if (!currentPoint.isHided) {
                                            double r = this.touchedPoint.distTo(currentPoint);
                                            if (Math.abs(r - touchDistance) < minDistance) {
                                                this.connectionPoint = currentPoint;
                                                minDistance = Math.abs(r - touchDistance);
                                            }
                                        }
                                    }
                                }

                                if (this.connectionPoint != null) {
                                    fingerPoint = this.connectionPoint;
                                }
                                Point p1 = new Point(this.touchedPoint.x, this.touchedPoint.y);
                                Point p2 = new Point(fingerPoint.x, fingerPoint.y);
                                // The circle preview is edited in place through its radius, while
                                // the line preview is replaced.
                                float r = (float) p1.distTo(p2);
                                GLCircle oldCircle = this.mRenderer.undrawnCircles.get(this.mRenderer.undrawnCircles.size() - 1);
                                oldCircle.r = r;
                            }

                        }
                    }
                    break;
            }
            // Saved after every action, so each pan delta is relative to the previous event.
            this.mPreviousX = x;
            this.mPreviousY = y;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Toggles protection on the touched point unless it is reached or equal to a point of the
     * first construction. Unprotecting a point in eraser mode also hides it at once; eraserPressed
     * does the same to unprotected points when it hides.
     */
    private void respondToLongPress() {
        Construction firstContruction = constructions.get(0);
        Boolean found = false;
        for (int i = 0; i < firstContruction.points.size(); i++) {
            Point p = firstContruction.points.get(i);
            // The match uses equalTo, so a point at the same place as an initial point counts as
            // initial.
            if (p.equalTo(this.touchedPoint)) {
                found = true;
                break;
            }
        }

        if (!this.touchedPoint.isReached && !found) {
            this.touchedPoint.isProtected = !this.touchedPoint.isProtected;
            setPointProtected(this.touchedPoint.num, this.touchedPoint.isProtected);
            if (!this.touchedPoint.isProtected && this.eraserMode) {
                setPointHiding(this.touchedPoint.num, true);
                this.touchedPoint.isHided = true;
            }
        }

    }

    /**
     * Notifies the menu, starts the camera animation on its own timer thread, stores the grade,
     * then fades the drawing. The camera state is captured before the timer starts, because
     * centralise eases from exactly these values.
     */
    private void levelFinished() {
        this.gameMenu.levelFinished();
        if (Variables.sounds_on) {
            Variables.soundPool.play(Variables.levelSolved, 1, 1, 0, 0, 1f);
        }
        finishX = mRenderer.offsetX;
        finishY = mRenderer.offsetY;
        finishScale = mRenderer.scale;
        this.centralisationTimer = new Timer();
        this.centralisationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                centralise();
            }
        }, 0, 30);

        // Mode 0 is private mode. Keys follow Level_<difficulty>_<level>_result and _score.
        SharedPreferences settings = getContext().getSharedPreferences("gameInfo", 0);
        SharedPreferences.Editor editor = settings.edit();
        int currentStarsCount = settings.getInt("Level_" + Variables.currentDifficulty + "_" + Variables.currentLevelNumber + "_result", 0);
        // One star for finishing, plus one for each limit met. With limits 5 and 3, four steps
        // earn 2 stars and three steps earn 3; the stored value keeps the best grade ever reached.
        int currentResult = 1;
        if (this.constructionsMaded <= this.twoStarsResult) currentResult++;
        if (this.constructionsMaded <= this.threeStarsResult) currentResult++;
        Variables.starsCount = currentResult;
        Variables.finishResult = this.constructionsMaded;
        editor.putInt("Level_" + Variables.currentDifficulty + "_" + Variables.currentLevelNumber + "_result", Math.max(currentResult, currentStarsCount));
        editor.commit();

        int currentScore = settings.getInt("Level_" + Variables.currentDifficulty + "_" + Variables.currentLevelNumber + "_score", 0);
        // Score is 100 minus the steps, floored at 0, so 7 steps give 93 and 120 steps give 0; it
        // is written only if not lower than the stored score.
        int newScore = Math.max(0, 100 - this.constructionsMaded);
        if (currentScore <= newScore) {
            editor.putInt("Level_" + Variables.currentDifficulty + "_" + Variables.currentLevelNumber + "_score", newScore);
            editor.commit();
        }
        // improved is set only when the steps are strictly below the three-star limit.
        Variables.improved = false;
        if (this.constructionsMaded < threeStarsResult)
            Variables.improved = true;

        // remove all constructions, keeping only reached and undeletable points
        for (int i = 0; i < this.constructions.size(); i++) {
            // deleteLine and deleteCircle only flag the renderer copies, and the model list is
            // left unchanged. Points that are neither undeletable nor reached shrink to radius 0,
            // and the rest settle at radius 1.
            Construction constr = this.constructions.get(i);
            if (constr.line != null) deleteLine(constr.line.num);
            if (constr.circle != null) deleteCircle(constr.circle.num);
            ArrayList<Point> points = constr.points;
            for (int j = 0; j < points.size(); j++) {
                Point currentPoint = points.get(j);
                if ((!currentPoint.isUndeleting && !currentPoint.isReached)) {
                    deletePoint(currentPoint.num);
                } else if (currentPoint.isProtected) {
                }
                if (currentPoint.isUndeleting || currentPoint.isReached) setPointR(currentPoint.num, 1);
            }

        }
    }

    /**
     * Runs every 30 ms on the timer thread; adding 0.02 per call, clamped at 1, ends after about
     * 50 calls. coeff falls from 1 to 0. The quadratic gives k = 1 with zero slope at the start,
     * and the cubic takes over below 0.613, where both give about 0.513 with matching slope. k
     * then scales the offsets to 0 and the zoom back to defaultScale.
     */
    private void centralise() {
        centralisationStep += 0.02;
        centralisationStep = Math.min(centralisationStep, 1);
        // easing of the camera back to the default position and scale
        float coeff = (float) (1 - centralisationStep), k;
        if (coeff > 0.613)
            k = -3.25f * coeff * coeff + 6.5f * coeff - 2.25f;
        else k = 2.22761f * coeff * coeff * coeff;
        mRenderer.offsetX = (float) (finishX * k);
        mRenderer.offsetY = (float) (finishY * k);
        mRenderer.scale = (float) (mRenderer.defaultScale + (finishScale - mRenderer.defaultScale) * k);
        // The reached colour moves from (0, 200, 60) at k = 1 to white at k = 0.
        mRenderer.reachedR = 255 - 255 * k;
        mRenderer.reachedG = 255 - 55 * k;
        mRenderer.reachedB = 255 - 195 * k;
        // At the end the timer is cancelled from inside its own task, which stops further runs.
        // Then the real view size is stored, a screenshot is flagged and a frame requested. After
        // a 300 ms pause, a new thread polls needScreenshot every 10 ms and calls
        // gameMenu.centralised once it turns false.
        if (centralisationStep == 1) {
            centralisationTimer.purge();
            centralisationTimer.cancel();
            Variables.GLwidth = getWidth();
            Variables.GLheight = getHeight();
            Variables.needScreenshot = true;
            requestRender();


            try {
                Thread.sleep(300);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Thread wait_for_screenshot = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (Variables.needScreenshot) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    gameMenu.centralised();
                }
            });
            wait_for_screenshot.start();
        }
    }

    /**
     * Returns the point of any construction nearest the single pointer, hidden points included, if
     * it is closer than twice minTouchDistance; with scale 6 that radius is 0.6. Returns null for
     * multi-pointer touches or when nothing is in range; on equal distance the earlier point wins.
     */
    private Point getNearestPoint() {
        if (this.lastTouch.length != 1) return null;
        int constructionsCount = this.constructions.size();
        double
                planeX = mRenderer.offsetX + ((lastTouch[0][0] / getWidth()) - 0.5) * mRenderer.scale,
                planeY = mRenderer.offsetY - ((lastTouch[0][1] / getHeight()) - 0.5) * mRenderer.scale * mRenderer.aspect;
        Point pointOfTouch = new Point(planeX, planeY);
        Point minPoint = null;
        double minDistance = minTouchDistance * 2, dist;
        for (int i = 0; i < constructionsCount; ++i) {
            Construction currentConstruction = this.constructions.get(i);
            int points_count = currentConstruction.points.size();
            for (int j = 0; j < points_count; ++j) {
                Point p = currentConstruction.points.get(j);
                dist = p.distTo(pointOfTouch);
                if (dist < minDistance) {
                    minDistance = dist;
                    minPoint = p;
                }
            }
        }
        return minPoint;
    }

    /**
     * Adds a construction as given, with GL copies of its line, circle and points. It keeps the
     * nums the construction already carries and computes no intersections or targets.
     */
    public void addConstruction(Construction construction) {
        this.constructions.add(construction);
        if (construction.line != null) {
            this.mRenderer.lines.add(new GLLine(construction.line));
        }
        if (construction.circle != null)
            this.mRenderer.circles.add(new GLCircle(construction.circle));
        int points_count = construction.points.size();
        for (int i = 0; i < points_count; i++) {
            this.mRenderer.points.add(new GLPoint(construction.points.get(i)));
        }
    }

    /**
     * Linear search by num; returns the first match or null.
     */
    private GLPoint findPoint(int num) {
        int points_count = this.mRenderer.points.size();
        GLPoint point;
        for (int i = 0; i < points_count; ++i) {
            point = this.mRenderer.points.get(i);
            if (point.num == num) return point;
        }
        return null;
    }

    /**
     * Only shrinks radii above 1, such as the 1.5 of a held point; hidden points at 0 stay at 0.
     */
    private void fingerLeave() {
        int points_count = this.mRenderer.points.size();
        for (int i = 0; i < points_count; ++i) {
            GLPoint point = this.mRenderer.points.get(i);
            point.maxR = Math.min(1, point.maxR);
        }
    }

    /**
     * Hidden new points get radius 0, so they stay invisible until revealed.
     */
    private void addPoints(ArrayList<Point> points) {
        for (int i = 0; i < points.size(); i++) {
            Point currentPoint = points.get(i);
            GLPoint newPoint = new GLPoint(currentPoint);
            if (currentPoint.isHided) newPoint.maxR = 0;
            this.mRenderer.points.add(newPoint);
        }
    }


    /**
     * The number is taken before the duplicate check, so a duplicate still uses one up. A new line
     * counts a step and may take the matching target's exact coefficients before intersections are
     * computed. Intersections are found against existing constructions only, before the line is
     * stored, so it never meets itself. updateLines then redraws the lines that were extended, and
     * the new GLLine is appended separately.
     */
    private void addLine() {
        Line line = new Line(this.touchedPoint, this.connectionPoint);
        line.setNum(this.objectsCount);
        this.objectsCount++;
        Line existedLine = checkLineExist(line);
        if (existedLine == null) {
            System.out.println("Add line from " + this.touchedPoint + ", to " + this.connectionPoint);
            System.out.println("Line A = " + line.a + ", B = " + line.b + ", C = " + line.c);
            this.constructionsMaded++;
            this.steps_label.button.setText(Integer.toString(this.constructionsMaded));
            checkLineReached(line, true);
            System.out.println("After checking A = " + line.a + ", B = " + line.b + ", C = " + line.c);
            ArrayList<Point> points = new ArrayList<>();
            points.addAll(checkForLinesIntersections(line));
            points.addAll(checkForLineVsCirclesIntersections(line));
            updateLines();
            this.constructions.add(new Construction(line, points));

            GLLine newLine = new GLLine(line);
            this.mRenderer.lines.add(newLine);
            addPoints(points);
            if (Variables.sounds_on) {
                Variables.soundPool.play(Variables.lineAdded, 1, 1, 0, 0, 1);
            }
        } else {
            // A duplicate counts no step; in eraser mode, drawing over a hidden line reveals it
            // again.
            if (this.eraserMode && existedLine.hided) {
                existedLine.hided = false;
                setLineHided(existedLine.num, false);
            }
        }
        // The preview is removed on both paths, which the release handler relies on.
        this.mRenderer.undrawnLines.remove(this.mRenderer.undrawnLines.size() - 1);
    }

    /**
     * Mirrors addLine for circles. Intersections can extend existing lines, which is why
     * updateLines runs here too.
     */
    private void addCircle() {
        Circle circle = new Circle(this.touchedPoint, this.connectionPoint);
        circle.setNum(this.objectsCount);
        this.objectsCount++;
        Circle existedCircle = checkCircleExist(circle);
        if (existedCircle == null) {
            this.constructionsMaded++;
            this.steps_label.button.setText(Integer.toString(this.constructionsMaded));
            System.out.println("Add circle in " + circle.center + ", R = " + circle.r);
            checkArcReached(circle, true);
            System.out.println("After checking " + circle.center + ", R = " + circle.r);
            ArrayList<Point> points = new ArrayList<>();
            points.addAll(checkFroCirclesIntersections(circle));
            points.addAll(checkForCircleVsLinesIntesections(circle));
            updateLines();
            this.constructions.add(new Construction(circle, points));
            GLCircle newCircle = new GLCircle(circle);
            this.mRenderer.circles.add(newCircle);
            addPoints(points);
            if (Variables.sounds_on) {
                Variables.soundPool.play(Variables.circleAdded, 1, 1, 0, 0, 1);
            }
        } else {
            if (this.eraserMode && existedCircle.hided) {
                existedCircle.hided = false;
                setCircleHided(existedCircle.num, false);
            }
        }
        this.mRenderer.undrawnCircles.remove(this.mRenderer.undrawnCircles.size() - 1);
    }

    /**
     * Returns the stored line that equalTo accepts, so any tolerance comes from Line.equalTo.
     */
    private Line checkLineExist(Line line1) {
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.line != null) {
                if (line1.equalTo(currentConstr.line)) return currentConstr.line;
            }
        }
        return null;
    }

    private Circle checkCircleExist(Circle circ1) {
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.circle != null) {
                if (circ1.equalTo(currentConstr.circle)) return currentConstr.circle;
            }
        }
        return null;
    }

    /**
     * Rebuilds every GL line from the model, so extended extents show. Visible lines get
     * completeness 2 and hidden ones 0, and any flag left on the old copies, such as deleting, is
     * dropped with them.
     */
    private void updateLines() {
        ArrayList<GLLine> newLines = new ArrayList<>();
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.line != null) {
                Line line = currentConstr.line;
                GLLine newLine = new GLLine(line);
                newLine.completeness = 2f;
                if (line.hided) newLine.completeness = 0f;
                newLines.add(newLine);
            }
        }
        this.mRenderer.lines = newLines;
    }

    /**
     * Same rebuild for circles, with completeness 2 for visible ones and 0 for hidden ones.
     */
    private void updateCircles() {
        ArrayList<GLCircle> newCircles = new ArrayList<>();
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.circle != null) {
                Circle circle = currentConstr.circle;
                GLCircle newCircle = new GLCircle(circle);
                newCircle.completeness = 2f;
                if (circle.hided) newCircle.completeness = 0f;
                newCircles.add(newCircle);
            }
        }
        this.mRenderer.circles = newCircles;
    }

    /**
     * Builds a new list of GL targets and installs it with one assignment.
     */
    public void updateTargets() {
        ArrayList<GLTarget> newTargets = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            GameTarget currentTarget = this.targets.get(i);
            GLTarget newTarget = new GLTarget(currentTarget);
            newTargets.add(newTarget);
        }
        this.mRenderer.targets = newTargets;

    }

    /**
     * A matching point is moved to the target's exact coordinates, marked reached and unhidden,
     * whatever reachValue is; only the target and its GL copy follow reachValue.
     */
    private void checkPointReached(Point point, Boolean reachValue) {
        for (int i = 0; i < this.targets.size(); i++) {
            GameTarget currentTarget = this.targets.get(i);
            if (currentTarget.point != null) {
                if (currentTarget.point.equalTo(point)) {
                    System.out.println("Reached point! " + point);
                    point.x = currentTarget.point.x;
                    point.y = currentTarget.point.y;
                    System.out.println("New point value! " + point);
                    point.isReached = true;
                    if (point.isHided) point.isHided = false;
                    currentTarget.reached = reachValue;
                    setReached(currentTarget.num, reachValue);
                }
            }
        }
    }

    /**
     * The line takes the target's endpoints and a, b, c, so later intersection math uses the
     * target's exact line. The endpoints are assigned, not copied, so both lines then refer to the
     * same endpoint objects.
     */
    private void checkLineReached(Line line, Boolean reachValue) {
        for (int i = 0; i < this.targets.size(); i++) {
            GameTarget currentTarget = this.targets.get(i);
            if (currentTarget.line != null) {
                if (currentTarget.line.equalTo(line)) {
                    System.out.println("Reached line with A = " + currentTarget.line.a + ", B = " + currentTarget.line.b + ", C = " + currentTarget.line.c);
                    line.from = currentTarget.line.from;
                    line.to = currentTarget.line.to;
                    line.a = currentTarget.line.a;
                    line.b = currentTarget.line.b;
                    line.c = currentTarget.line.c;
                    line.reached = true;
                    currentTarget.reached = reachValue;
                    setReached(currentTarget.num, reachValue);
                }
            }
        }
    }

    /**
     * The circle takes the target's centre object and radius.
     */
    private void checkArcReached(Circle circ, Boolean reachValue) {
        for (int i = 0; i < this.targets.size(); i++) {
            GameTarget currentTarget = this.targets.get(i);
            if (currentTarget.arc != null) {
                if (currentTarget.arc.equalTo(circ)) {
                    System.out.println("Reached arc in " + currentTarget.arc.center + ", R = " + currentTarget.arc.r);
                    circ.center = currentTarget.arc.center;
                    circ.r = currentTarget.arc.r;
                    circ.reached = true;
                    currentTarget.reached = reachValue;
                    setReached(currentTarget.num, reachValue);
                }
            }
        }
    }

    /**
     * Updates the first GL target with this num; no match leaves everything unchanged.
     */
    private void setReached(int num, Boolean reachValue) {
        for (int i = 0; i < this.mRenderer.targets.size(); i++) {
            GLTarget currentTarget = this.mRenderer.targets.get(i);
            if (currentTarget.num == num) {
                currentTarget.reached = reachValue;
                break;
            }
        }
    }

    /**
     * Returns true when an equal point already exists. For a new point it also records reached
     * targets and takes the next object number, so each candidate must pass through here once, and
     * only new points use up numbers.
     */
    private Boolean checkPointExist(Point point1) {
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            for (int j = 0; j < currentConstr.points.size(); j++) {
                if (point1.equalTo(currentConstr.points.get(j))) return true;
            }
        }
        checkPointReached(point1, true);
        point1.num = this.objectsCount;
        this.objectsCount++;
        return false;
    }

    /**
     * Slope form: k = -a / b and intercept -c / b. For y = x and y = -x + 2, x = (2 - 0) / (1 + 1)
     * = 1 and y = 1. Vertical lines take x from their from point.
     */
    private ArrayList<Point> checkForLinesIntersections(Line line1) {
        ArrayList<Point> result = new ArrayList<>();
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.line != null) {
                Line line2 = currentConstr.line;
                if (!line1.parallelTo(line2)) {
                    Point newPoint;
                    double
                            x, y;
                    if (line1.isVertical()) {
                        x = line1.from.x;
                        y = line2.getY(x);
                    } else if (line2.isVertical()) {
                        x = line2.from.x;
                        y = line1.getY(x);
                    } else {
                        double k1 = -line1.a / line1.b, b1 = -line1.c / line1.b, k2 = -line2.a / line2.b;
                        x = (-line2.c / line2.b - b1) / (k1 - k2);
                        y = line1.getY(x);
                    }
                    newPoint = new Point(x, y);
                    // An intersection is hidden if either line is hidden.
                    newPoint.isHided = line1.hided || line2.hided;
                    if (!checkPointExist(newPoint)) {
                        result.add(newPoint);
                        // Only new points stretch the two segments to reach them.
                        line1.tryToExpand(newPoint);
                        line2.tryToExpand(newPoint);
                    }
                }
            } else if (currentConstr.circle == null) {
                // A construction with neither line nor circle may hold points already lying on the
                // new line, within EPSELON; those stretch the line too.
                for (int j = 0; j < currentConstr.points.size(); j++) {
                    Point point = currentConstr.points.get(j);
                    if (line1.distToPoint(point) < Constants.EPSELON) {
                        line1.tryToExpand(point);
                    }
                }
            }

        }
        return result;
    }

    private ArrayList<Point> checkFroCirclesIntersections(Circle circ1) {
        ArrayList<Point> result = new ArrayList<>();
        double x, y, r1 = circ1.r;
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.circle != null) {
                Circle circ2 = currentConstr.circle;
                Point newPoint;
                double r2 = circ2.r, d = circ1.distTo(circ2.center);
                // Needs distinct centres, with d from circ1.distTo taken as the centre separation.
                // It also needs overlap (r1 + r2 > d) and neither circle inside the other (d > |r1
                // - r2|), each by more than EPSELON, so tangency gives no point.
                if (d >= Constants.EPSELON && r1 + r2 - d > Constants.EPSELON && (d - Math.abs(r1 - r2)) > Constants.EPSELON) {
                    double a, b, h, px, py;
                    // b is the distance from circ2's centre to the chord, a the distance from
                    // circ1's, and h half the chord. For centres (0,0) and (6,0) with radii 5, b =
                    // a = 3 and h = 4, so P = (3,0), giving (3,-4) and then (3,4).
                    b = (r2 * r2 - r1 * r1 + d * d) / (2 * d);
                    a = d - b;
                    h = Math.sqrt(r1 * r1 - a * a);
                    px = circ1.center.x + a / d * (circ2.center.x - circ1.center.x);
                    py = circ1.center.y + a / d * (circ2.center.y - circ1.center.y);
                    x = px + (circ2.center.y - circ1.center.y) * h / d;
                    y = py - (circ2.center.x - circ1.center.x) * h / d;
                    newPoint = new Point(x, y);
                    newPoint.isHided = circ1.hided || circ2.hided;
                    if (!checkPointExist(newPoint)) result.add(newPoint);
                    x = px - (circ2.center.y - circ1.center.y) * h / d;
                    y = py + (circ2.center.x - circ1.center.x) * h / d;
                    newPoint = new Point(x, y);
                    newPoint.isHided = circ1.hided || circ2.hided;
                    if (!checkPointExist(newPoint)) result.add(newPoint);
                }
            }

        }
        return result;
    }

    private ArrayList<Point> checkForLineVsCirclesIntersections(Line line) {
        ArrayList<Point> result = new ArrayList<>();
        // k and b are computed before the vertical test; for a vertical line b is 0, so they come
        // out infinite or NaN without an exception, and only the non-vertical branch uses them.
        double
                x, y, k = -line.a / line.b, b = -line.c / line.b;
        Boolean
                vert = line.isVertical();
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.circle != null) {
                Circle circ = currentConstr.circle;
                if (!vert) {
                    Point newPoint;
                    double
                            d = Math.abs(circ.center.x * k - circ.center.y + b) / Math.sqrt(k * k + 1), h, a, r;
                    // d is the distance from the centre to y = kx + b. A secant needs d < r and d
                    // farther than EPSELON from r, so tangents are skipped.
                    if (Math.abs(d - circ.r) > Constants.EPSELON && d < circ.r) {
                        h = Math.sqrt(circ.r * circ.r - d * d);
                        // The chord's midpoint lies d from the centre, in direction a + PI / 2
                        // with a = atan(k). The x sign comes from whether the line passes below
                        // the centre XOR a positive slope, and y moves up when the line is above.
                        // For y = 0 and centre (0,3), r 5: d = 3, h = 4, midpoint (0,0), points
                        // (4,0) and (-4,0).
                        a = Math.atan(k);
                        Boolean below = line.getY(circ.center.x) < circ.center.y;
                        if (below ^ k > 0) {
                            x = circ.center.x - Math.abs(Math.cos(Math.PI / 2 + a) * d);
                        } else x = circ.center.x + Math.abs(Math.cos(Math.PI / 2 + a) * d);
                        if (!below)
                            y = circ.center.y + Math.sin(Math.PI / 2 + a) * d;
                        else
                            y = circ.center.y - Math.sin(Math.PI / 2 + a) * d;
                        r = Math.cos(a) * h;
                        newPoint = new Point(x + r, y + Math.sin(a) * h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                        }
                        // In this branch the line is stretched to both points even when they
                        // already exist.
                        line.tryToExpand(newPoint);
                        newPoint = new Point(x - r, y - Math.sin(a) * h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                        }
                        line.tryToExpand(newPoint);
                    }
                } else {
                    Point newPoint;
                    double
                            h, d = Math.abs(circ.center.x - line.from.x);
                    // Vertical case: d is the horizontal gap, the points are (x0, cy ± h), and
                    // only d < r is required, with no tangency margin.
                    if (d < circ.r) {
                        h = Math.sqrt(circ.r * circ.r - d * d);
                        x = line.from.x;
                        y = circ.center.y;
                        newPoint = new Point(x, y + h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                            line.tryToExpand(newPoint);
                        }
                        newPoint = new Point(x, y - h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                            line.tryToExpand(newPoint);
                        }
                    }
                }
            }
        }
        System.out.println("lineVScirc -> " + result);
        return result;
    }

    /**
     * Same geometry as checkForLineVsCirclesIntersections with the roles swapped: the new circle
     * is tested against each existing line, and an existing line is stretched only to new points.
     */
    private ArrayList<Point> checkForCircleVsLinesIntesections(Circle circ) {
        ArrayList<Point> result = new ArrayList<>();
        double
                x, y;
        for (int i = 0; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.line != null) {
                Line line = currentConstr.line;
                double k = -line.a / line.b, b = -line.c / line.b;
                if (!line.isVertical()) {
                    Point newPoint;
                    double
                            d = Math.abs(circ.center.x * k - circ.center.y + b) / Math.sqrt(k * k + 1), h, a, r;
                    if (Math.abs(d - circ.r) > Constants.EPSELON && d < circ.r) {
                        h = Math.sqrt(circ.r * circ.r - d * d);
                        a = Math.atan(k);
                        Boolean below = line.getY(circ.center.x) < circ.center.y;
                        if (below ^ k > 0) {
                            x = circ.center.x - Math.abs(Math.cos(Math.PI / 2 + a) * d);
                        } else x = circ.center.x + Math.abs(Math.cos(Math.PI / 2 + a) * d);
                        if (!below)
                            y = circ.center.y + Math.sin(Math.PI / 2 + a) * d;
                        else
                            y = circ.center.y - Math.sin(Math.PI / 2 + a) * d;
                        r = Math.cos(a) * h;
                        newPoint = new Point(x + r, y + Math.sin(a) * h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                            line.tryToExpand(newPoint);
                        }
                        newPoint = new Point(x - r, y - Math.sin(a) * h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                            line.tryToExpand(newPoint);
                        }
                    }
                } else {
                    Point newPoint;
                    double
                            h, d = Math.abs(circ.center.x - line.from.x);
                    if (d < circ.r) {
                        h = Math.sqrt(circ.r * circ.r - d * d);
                        x = line.from.x;
                        y = circ.center.y;
                        newPoint = new Point(x, y + h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                            line.tryToExpand(newPoint);
                        }
                        newPoint = new Point(x, y - h);
                        newPoint.isHided = line.hided || circ.hided;
                        if (!checkPointExist(newPoint)) {
                            result.add(newPoint);
                            line.tryToExpand(newPoint);
                        }
                    }
                }
            }
        }
        System.out.println("lineVScirc -> " + result);
        return result;
    }

    /**
     * Toggles eraser mode. Entering it hides the line and circle of every construction after the
     * first, plus their points unless protected or reached; leaving it shows them again. Model
     * flags and GL hiding flags change together, and protection is kept.
     */
    public void eraserPressed() {
        this.eraserMode = !this.eraserMode;
        for (int i = 1; i < this.constructions.size(); i++) {
            Construction currentConstr = this.constructions.get(i);
            if (currentConstr.line != null) {
                setLineHided(currentConstr.line.num, this.eraserMode);
                currentConstr.line.hided = this.eraserMode;
            }
            if (currentConstr.circle != null) {
                setCircleHided(currentConstr.circle.num, this.eraserMode);
                currentConstr.circle.hided = this.eraserMode;
            }
            for (int j = 0; j < currentConstr.points.size(); j++) {
                Point currentPoint = currentConstr.points.get(j);
                if (!currentPoint.isProtected && !currentPoint.isReached) {
                    currentPoint.isHided = this.eraserMode;
                    setPointHiding(currentPoint.num, this.eraserMode);
                }
            }
        }
    }

    /**
     * Undoes the last construction. The step counter drops, floored at 0, even when only the first
     * construction is left and nothing else changes.
     */
    public void cancelPressed() {
        this.constructionsMaded--;
        this.constructionsMaded = Math.max(this.constructionsMaded, 0);
        this.steps_label.button.setText(Integer.toString(this.constructionsMaded));
        if (this.constructions.size() > 1) {
            Construction currentConstr;

            // Extents are rebuilt for every remaining line from all points of the remaining
            // constructions lying on it within EPSELON; the last construction is excluded from
            // both loops, so its points no longer stretch anything.
            for (int i = 0; i < this.constructions.size() - 1; ++i) {
                currentConstr = this.constructions.get(i);
                if (currentConstr.line != null) {
                    currentConstr.line.from = null;
                    currentConstr.line.to = null;
                }
            }
            for (int i = 0; i < this.constructions.size() - 1; ++i) {
                currentConstr = this.constructions.get(i);
                if (currentConstr.line != null) {
                    for (int j = 0; j < this.constructions.size() - 1; ++j) {
                        ArrayList<Point> points = this.constructions.get(j).points;
                        for (int k = 0; k < points.size(); ++k) {
                            Point point = points.get(k);
                            if (currentConstr.line.distToPoint(point) < Constants.EPSELON) currentConstr.line.tryToExpand(point);
                        }
                    }
                }
            }

            // updateLines still includes the last construction and runs before deleteLine, so the
            // deleting flag lands on the fresh copy; done the other way round, the rebuild would
            // drop it.
            updateLines();
            // Targets are unmarked with reachValue false before the GL copies are flagged and the
            // model entry is removed; used object numbers are not given back.
            Construction lastConstr = this.constructions.get(this.constructions.size() - 1);
            if (lastConstr.line != null) {
                checkLineReached(lastConstr.line, false);
                deleteLine(lastConstr.line.num);
            }
            if (lastConstr.circle != null) {
                checkArcReached(lastConstr.circle, false);
                deleteCircle(lastConstr.circle.num);
            }
            for (int i = 0; i < lastConstr.points.size(); i++) {
                Point currentPoint = lastConstr.points.get(i);
                checkPointReached(currentPoint, false);
                deletePoint(currentPoint.num);
            }

            this.constructions.remove(this.constructions.size() - 1);
        }
    }

    /**
     * Sets hiding on the first GL line with this num; the caller keeps the model flag in step.
     */
    private void setLineHided(int num, Boolean hided) {
        int size = this.mRenderer.lines.size();
        GLLine line;
        for (int i = 0; i < size; i++) {
            line = this.mRenderer.lines.get(i);
            if (line.num == num) {
                line.hiding = hided;
                break;
            }
        }
    }

    private void setCircleHided(int num, Boolean hided) {
        int size = this.mRenderer.circles.size();
        GLCircle circle;
        for (int i = 0; i < size; i++) {
            circle = this.mRenderer.circles.get(i);
            if (circle.num == num) {
                circle.hiding = hided;
                break;
            }
        }
    }

    /**
     * Hiding sets radius 0 and showing sets radius 1, along with the hiding flag.
     */
    private void setPointHiding(int num, Boolean hided) {
        GLPoint point;
        int size = this.mRenderer.points.size();
        for (int i = 0; i < size; i++) {
            point = this.mRenderer.points.get(i);
            if (point.num == num) {
                if (hided)
                    point.maxR = 0f;
                else point.maxR = 1f;
                point.hiding = hided;
                break;
            }
        }
    }

    /**
     * Only shrinks the GL point to radius 0; its entry stays in the renderer list.
     */
    private void deletePoint(int num) {
        GLPoint point;
        int size = this.mRenderer.points.size();
        for (int i = 0; i < size; i++) {
            point = this.mRenderer.points.get(i);
            if (point.num == num) {
                point.maxR = 0f;
                break;
            }
        }
    }

    /**
     * Only flags the GL line as deleting; the list entry stays.
     */
    private void deleteLine(int num) {
        int size = this.mRenderer.lines.size();
        GLLine line;
        for (int i = 0; i < size; i++) {
            line = this.mRenderer.lines.get(i);
            if (line.num == num) {
                line.deleting = true;
                break;
            }
        }
    }

    /**
     * Only flags the GL circle as deleting; the list entry stays.
     */
    private void deleteCircle(int num) {
        int size = this.mRenderer.circles.size();
        GLCircle circle;
        for (int i = 0; i < size; i++) {
            circle = this.mRenderer.circles.get(i);
            if (circle.num == num) {
                circle.deleting = true;
                break;
            }
        }
    }

    /**
     * Sets the radius of the first GL point with this num.
     */
    private void setPointR(int num, float newR) {
        for (int i = 0; i < this.mRenderer.points.size(); i++) {
            GLPoint point = this.mRenderer.points.get(i);
            if (point.num == num) {
                point.maxR = newR;
                break;
            }
        }
    }

    /**
     * Mirrors the model's protection flag onto the first GL point with this num.
     */
    private void setPointProtected(int num, boolean prot) {
        int size = this.mRenderer.points.size();
        GLPoint point;
        for (int i = 0; i < size; i++) {
            point = this.mRenderer.points.get(i);
            if (point.num == num) {
                point.isProtected = prot;
                break;
            }
        }
    }

    /**
     * Zooms on pinches, except on difficulty 0 levels 1 and 2, where panning is also disabled.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!(Variables.currentDifficulty <= 0 && Variables.currentLevelNumber <= 2)) {
                // Scale changes freely between MIN_SCALE and MAX_SCALE. Outside that range it only
                // moves back toward it: above MAX only with factor > 1, below MIN only with factor
                // < 1. Dividing by the factor means spreading fingers, say factor 1.25, turns
                // scale 8 into 6.4 and shows less of the plane.
                if ((mRenderer.scale < Constants.MAX_SCALE && mRenderer.scale > Constants.MIN_SCALE) ||
                        (mRenderer.scale > Constants.MAX_SCALE && detector.getScaleFactor() > 1)
                        || (mRenderer.scale < Constants.MIN_SCALE && detector.getScaleFactor() < 1)) {
                    mRenderer.scale /= detector.getScaleFactor();
                    minTouchDistance = mRenderer.scale / 20;
                }
                // The offset shifts by the pinch centre's distance from the screen centre times
                // the new scale times (1 / factor - 1). This roughly holds the plane point under
                // the fingers in place for the small factors of one event, and it runs even when
                // the scale was not changed.
                float zoomX = 0, zoomY = 0;

                for (int i = 0; i < lastTouch.length; ++i) {
                    zoomX += lastTouch[i][0];
                    zoomY += lastTouch[i][1];
                }
                zoomX /= lastTouch.length;
                zoomY /= lastTouch.length;
                mRenderer.offsetX -= (zoomX - getWidth() / 2) / getWidth() * mRenderer.scale * (1f / detector.getScaleFactor() - 1f);
                mRenderer.offsetY += (zoomY - getHeight() / 2) / getWidth() * mRenderer.scale * (1f / detector.getScaleFactor() - 1f);
            }
            return true;
        }
    }

}
