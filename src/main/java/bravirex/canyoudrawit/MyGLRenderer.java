/*
 * Renders a 2D scene of a grid, lines, circles, points and targets with OpenGL ES 2.0, taking each
 * shape from lists that this class draws from and prunes but never adds to. onSurfaceCreated
 * builds one flat-color shader program and the unit-circle tables. onSurfaceChanged sets the
 * projection from the aspect ratio. onDrawFrame places the camera from scale and the offsets,
 * stores the visible bounds in fields, and calls the draw methods in a fixed back-to-front order.
 * Each shape is turned into triangles on the CPU every frame and streamed through a new direct
 * buffer, and each frame also steps per-shape animation values and drops shapes whose fade-out has
 * ended.
 */
package bravirex.canyoudrawit;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls these three callbacks on its rendering thread, so every GL call in this
 * class runs there.
 */
public class MyGLRenderer implements GLSurfaceView.Renderer {

    private int mProgram;
    /**
     * Reassigned before each draw call; each buffer only has to last until glDrawArrays reads the
     * pointer given to glVertexAttribPointer.
     */
    private FloatBuffer vertexBuffer;

    /**
     * Projection times view, rebuilt every frame; there is no model transform because vertices are
     * already in world coordinates.
     */
    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    /**
     * unitCircle holds 361 cos/sin pairs, one per degree, with the last pair equal to the first so
     * a 0..360 strip closes; unitPoint holds 21 pairs at 18 degree steps for 20-triangle discs.
     */
    float[] unitCircle;
    float[] unitPoint;
    int mPositionHandle;
    int mColorHandle;
    int mMVPMatrixHandle;

    /**
     * Runs whenever a GL context is created, so the program and locations are rebuilt here; the
     * color fields it reads already hold values because field initializers run in the constructor.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(blueR / 255, blueG / 255, blueB / 255, 1.0f);
        // Only two components per vertex are supplied, so vPosition gets the attribute defaults z
        // = 0 and w = 1 before the matrix multiply.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
                        "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "gl_Position = uMVPMatrix * vPosition;" +
                        "}");
        // Every fragment takes the one uniform color, so each draw path sets vColor before drawing
        // or relies on the value left by the previous one.
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                        "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "void main() {" +
                        "gl_FragColor = vColor;" +
                        "}");
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        unitCircle = new float[(360 + 1) * 2];
        for (int i = 0; i <= 360; i++) {
            unitCircle[2 * i] = (float) Math.cos(2d * Math.PI * i / 360d);
            unitCircle[2 * i + 1] = (float) Math.sin(2d * Math.PI * i / 360d);
        }
        // Same layout with 20 segments; the disc loops read index j*2+3, which reaches 41, the
        // closing pair.
        unitPoint = new float[(20 + 1) * 2];
        for (int i = 0; i <= 20; i++) {
            unitPoint[2 * i] = (float) Math.cos(2d * Math.PI * i / 20d);
            unitPoint[2 * i + 1] = (float) Math.sin(2d * Math.PI * i / 20d);
        }
    }

    public MyGLRenderer() {
    }

    final int CORDS_PER_VERTEX = 2;
    /**
     * Two floats of 4 bytes each give a stride of 8 bytes.
     */
    final int vertexStride = CORDS_PER_VERTEX * 4;

    final int CELL_PARTS = 4;
    /**
     * Channel values kept on a 0..255 scale and divided by 255 where used; the grid lines are
     * blended from this background toward the grid color.
     */
    final float blueR = 22;
    final float blueG = 91;
    final float blueB = 218;
    final float gridR = 100;
    final float gridG = 150;
    final float gridB = 250;

    final float targetR = 255f;
    final float targetG = 120f;
    final float targetB = 40f;

    float reachedR = 0;
    float reachedG = 200;
    float reachedB = 60f;

    /**
     * Per-channel gap from background to grid color, e.g. diffR = 100 - 22 = 78; drawGrid adds a
     * fraction of it to the background.
     */
    final float diffR = gridR - blueR;
    final float diffG = gridG - blueG;
    final float diffB = gridB - blueB;

    /**
     * scale is the world width shown across the view, with height scale*aspect; offsetX and
     * offsetY give the world point at the view center. Thicknesses, dash lengths and radii are
     * multiplied by scale so they keep a constant on-screen size while zooming.
     */
    public float scale = 5;
    public float defaultScale = 5;
    public float offsetX = 0;
    public float offsetY = 0;

    @Override
    public void onDrawFrame(GL10 unused) {

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        // Visible world rectangle for this frame, read later by drawLines, drawTails and
        // drawDashedLine; with scale 5, aspect 2 and zero offsets it spans x from -2.5 to 2.5 and
        // y from -5 to 5.
        left = offsetX - scale / 2f;
        right = offsetX + scale / 2f;
        top = offsetY + scale * aspect / 2f;
        bottom = offsetY - scale * aspect / 2f;
        // Scaled once per frame so all draw methods share one on-screen thickness and dash length;
        // at scale 5 the half-thickness is 0.015625 and a dash is 0.2.
        currentPolygonWidth = POLYGON_WIDTH * scale;
        currentDashLength = DASH_LENGTH * scale;
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // The eye sits scale/2 above the z = 0 drawing plane and looks straight down at the view
        // center; with the field of view from onSurfaceChanged this shows scale/2 to each side and
        // scale*aspect/2 up and down, matching the bounds above.
        Matrix.setLookAtM(mViewMatrix, 0, offsetX, offsetY, scale/2f, offsetX, offsetY, -1, 0, 1, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        // No depth test is used, so this order decides what covers what: grid, unreached line and
        // arc targets, lines, circles, undrawn shapes, reached targets, points, grey protection
        // marks, then point targets.
        drawGrid();
        drawTargets(false);
        drawLines();
        drawCircles();
        drawUndrawn();
        drawTargets(true);
        drawPoints();
        drawProtection();
        // Point targets go last so they lie above the points; drawTargets skips targets that have
        // only a point.
        for(int i=0; i<targets.size(); i++){
            GLTarget t = targets.get(i);
            if(t.point != null){
                drawTarget(t);
            }
        }
        // Read back after all drawing and before GLSurfaceView swaps buffers, so the bitmap holds
        // the finished frame; clearing the flag limits this to one capture per request.
        if(Variables.needScreenshot) {
            Variables.lastScreenshot = takeScreenshot(unused);
            Variables.needScreenshot = false;
        }
    }

    /**
     * Steps each point's protectedR 0.2 per frame toward 1 while isProtected and toward 0
     * otherwise, then draws a grey disc scaled by it. It runs after drawPoints, so the disc lies
     * on the white point, and its full radius scale*TARGET_POINT_RADIUS*min(r, 1) is always below
     * the point's scale*POINT_RADIUS*r, leaving a white rim.
     */
    private void drawProtection() {
        for(int i=0; i<points.size(); i++){
            GLPoint point = points.get(i);
            if(point.isProtected || point.protectedR > 0) {
                if (point.isProtected && point.protectedR < 1) {
                    point.protectedR = (float) Math.min(point.protectedR + .2, 1);
                } else if (!point.isProtected && point.protectedR > 0) {
                    point.protectedR = (float) Math.max(point.protectedR - .2, 0);
                }
            }
            if(point.protectedR == 0)
                continue;

            float[] color = {0.7f, 0.7f, 0.7f, 1.0f};
            GLES20.glUniform4fv( mColorHandle, 1, color, 0 );
            // A fan of 20 triangles, 6 floats each: the center plus two neighbouring rim points
            // from unitPoint.
            float[] pointsToDraw = new float[(20 * 3 * 2)];
            for(int j = 0; j < 20; j++) {
                pointsToDraw[j*6 + 0] = point.x;
                pointsToDraw[j*6 + 1] = point.y;
                pointsToDraw[j*6 + 2] = unitPoint[j*2 + 0] * scale * TARGET_POINT_RADIUS * point.protectedR * Math.min(point.r, 1) + point.x;
                pointsToDraw[j*6 + 3] = unitPoint[j*2 + 1] * scale * TARGET_POINT_RADIUS * point.protectedR * Math.min(point.r, 1) + point.y;
                pointsToDraw[j*6 + 4] = unitPoint[j*2 + 2] * scale * TARGET_POINT_RADIUS * point.protectedR * Math.min(point.r, 1) + point.x;
                pointsToDraw[j*6 + 5] = unitPoint[j*2 + 3] * scale * TARGET_POINT_RADIUS * point.protectedR * Math.min(point.r, 1) + point.y;
            }
            ByteBuffer bb = ByteBuffer.allocateDirect(pointsToDraw.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(pointsToDraw);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * 20);
        }
    }

    /**
     * Packs every point into one triangle list of 20 triangles each and draws it with one call.
     * While filling, each point's r moves 0.1 per frame toward maxR, so growing from 0 to 1 takes
     * 10 frames; the vertices use r from before this step.
     */
    private void drawPoints() {
        float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
        GLES20.glUniform4fv( mColorHandle, 1, color, 0 );
        int newPointsCount = points.size();
        float[] pointsToDraw =  new float[(newPointsCount * 20 * 3 * 2)];
        for(int i = 0; i < newPointsCount; i++){
            GLPoint currentPoint = points.get(i);
            for(int j = 0; j < 20; j++) {
                pointsToDraw[i*20*3*2 + j*6 + 0] = currentPoint.x;
                pointsToDraw[i*20*3*2 + j*6 + 1] = currentPoint.y;
                pointsToDraw[i*20*3*2 + j*6 + 2] = unitPoint[j*2 + 0] * scale * POINT_RADIUS * currentPoint.r + currentPoint.x;
                pointsToDraw[i*20*3*2 + j*6 + 3] = unitPoint[j*2 + 1] * scale * POINT_RADIUS * currentPoint.r + currentPoint.y;
                pointsToDraw[i*20*3*2 + j*6 + 4] = unitPoint[j*2 + 2] * scale * POINT_RADIUS * currentPoint.r + currentPoint.x;
                pointsToDraw[i*20*3*2 + j*6 + 5] = unitPoint[j*2 + 3] * scale * POINT_RADIUS * currentPoint.r + currentPoint.y;
            }
            if(currentPoint.r < currentPoint.maxR){
                currentPoint.r = (float)Math.min(currentPoint.r + .1, currentPoint.maxR);
            }
            else if(currentPoint.r > currentPoint.maxR) {
                currentPoint.r = (float)Math.max(currentPoint.r - .1, currentPoint.maxR);
            }
            // A point that has shrunk to 0 with maxR at or below 0 and is not hiding is removed;
            // stepping i back makes the next point write into the same slot, and the lowered count
            // leaves the stale last slot undrawn.
            if(!currentPoint.hiding && currentPoint.r <= 0 && currentPoint.maxR <= 0) {
                points.remove(currentPoint);
                i--;
                newPointsCount--;
            }
        }

        ByteBuffer bb = ByteBuffer.allocateDirect(pointsToDraw.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(pointsToDraw);
        vertexBuffer.position(0);

        GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 20 * 3 * newPointsCount);
    }

    /**
     * Sets no color of its own, so it draws in the white left by drawLines just before.
     * completeness runs 0..2 in steps of 0.2, 10 frames end to end; below 2 the circle is dashed
     * with growing thickness, at 2 it is a solid ring.
     */
    private void drawCircles() {
        float[] circleToDraw;
        for(int j=0; j<circles.size(); j++){
            GLCircle currentCircle = circles.get(j);
            // At completeness c below 2 the half-thickness is currentPolygonWidth*c/2, so c = 1
            // gives half the full width.
            if(currentCircle.completeness < 2) {
                drawDashedCircle(currentCircle, currentDashLength, (currentPolygonWidth) * (currentCircle.completeness) / 2f);
            }
            else {
                // Solid ring as a triangle strip alternating outer and inner rim vertices per
                // degree; the 361st pair closes it.
                circleToDraw = new float[(360 + 1) * 2 * 2];
                for (int i = 0; i <= 360; i++) {
                    circleToDraw[4 * i + 0] = unitCircle[2 * i + 0] * (currentCircle.r + currentPolygonWidth) + currentCircle.x;
                    circleToDraw[4 * i + 1] = unitCircle[2 * i + 1] * (currentCircle.r + currentPolygonWidth) + currentCircle.y;
                    circleToDraw[4 * i + 2] = unitCircle[2 * i + 0] * (currentCircle.r - currentPolygonWidth) + currentCircle.x;
                    circleToDraw[4 * i + 3] = unitCircle[2 * i + 1] * (currentCircle.r - currentPolygonWidth) + currentCircle.y;
                }
                ByteBuffer bb = ByteBuffer.allocateDirect(circleToDraw.length * 4);
                bb.order(ByteOrder.nativeOrder());
                vertexBuffer = bb.asFloatBuffer();
                vertexBuffer.put(circleToDraw);
                vertexBuffer.position(0);
                GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (360 + 1) * 2);
            }
            // Hiding and deleting circles both shrink to 0, but only deleting ones are removed; a
            // hidden circle stays in the list and draws nothing at 0, since drawDashedCircle then
            // has no samples.
            if(!currentCircle.hiding && !currentCircle.deleting)
                currentCircle.completeness = (float) Math.min(currentCircle.completeness + .2, 2);
            else
                currentCircle.completeness = (float) Math.max(currentCircle.completeness - .2, 0);
            // Exact comparison with 0 works because Math.max clamps the value to 0.
            if (currentCircle.deleting && currentCircle.completeness == 0) {
                circles.remove(currentCircle);
                j--;
            }
        }
    }

    /**
     * Lines at completeness 2 or more are gathered into one solid triangle batch; lines still
     * animating are drawn one by one as dashes, and lines past completeness 1 also get dashed
     * tails toward the view edges.
     */
    private void drawLines() {
        float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
        GLES20.glUniform4fv( mColorHandle, 1, color, 0 );
        int linesCount = lines.size();
        // The first pass sizes the batch at 12 floats per completed line: two triangles of three
        // 2D vertices.
        int i, j = 0, completedLinesCount = 0;
        for(i=0; i<linesCount; i++) {
            if (lines.get(i).completeness >= 2) {
                completedLinesCount++;
            }
        }
        float[] linesToDraw =  new float[completedLinesCount * 1 * 2 * 2 * 3];
        for(i=0; i<linesCount; i++) {
            try {
                GLLine currentLine = lines.get(i);
                // (nx, ny) is the line's normal; moving both endpoints by plus and minus normal
                // times half-width gives the quad's four corners.
                float dx = currentLine.nx * currentPolygonWidth;
                float dy = currentLine.ny * currentPolygonWidth;

                // The j bound keeps writes inside the array sized by the first pass; a line that
                // qualifies beyond that count is drawn dashed instead.
                if (currentLine.completeness >= 2 && j < completedLinesCount) {
                    // Triangles (p1+d, p1-d, p2+d) and (p1-d, p2+d, p2-d) share a diagonal and
                    // together cover the quad.
                    linesToDraw[j * 12 + 0] = currentLine.x1 + dx;
                    linesToDraw[j * 12 + 1] = currentLine.y1 + dy;
                    linesToDraw[j * 12 + 2] = currentLine.x1 - dx;
                    linesToDraw[j * 12 + 3] = currentLine.y1 - dy;
                    linesToDraw[j * 12 + 4] = currentLine.x2 + dx;
                    linesToDraw[j * 12 + 5] = currentLine.y2 + dy;
                    linesToDraw[j * 12 + 6] = linesToDraw[j * 12 + 2];
                    linesToDraw[j * 12 + 7] = linesToDraw[j * 12 + 3];
                    linesToDraw[j * 12 + 8] = linesToDraw[j * 12 + 4];
                    linesToDraw[j * 12 + 9] = linesToDraw[j * 12 + 5];
                    linesToDraw[j * 12 + 10] = currentLine.x2 - dx;
                    linesToDraw[j * 12 + 11] = currentLine.y2 - dy;
                    j++;
                } else {
                    drawDashedLine(currentLine, currentLine.x1, currentLine.y1, currentLine.x2, currentLine.y2, currentDashLength, currentPolygonWidth * currentLine.completeness / 2f, true);
                }
                if (currentLine.completeness > 1) {
                    // Tails only appear once completeness passes 1, and drawTails uses
                    // completeness-1 as their own progress.
                    float y1 = currentLine.getY(left);
                    float y2 = currentLine.getY(right);
                    // tails are only drawn when the line crosses the visible area
                    if (!((y1 > top && y2 > top) ||
                            (y1 < bottom && y2 < bottom)))
                        drawTails(currentLine, currentDashLength, currentPolygonWidth);
                }
                if (!currentLine.hiding && !currentLine.deleting) {
                    currentLine.completeness = (float) Math.min(currentLine.completeness + .2, 2);
                } else {
                    currentLine.completeness = (float) Math.max(currentLine.completeness - .2, 0);
                }
                if (currentLine.deleting && currentLine.completeness == 0) {
                    // Removing by index and stepping i and linesCount back keeps the loop on the
                    // element that moved into this slot.
                    lines.remove(i);
                    i--;
                    linesCount--;
                }
            }
            catch (Exception ex){
                // IndexOutOfBoundsException in lines.get(i)
            }
        }

        ByteBuffer bb = ByteBuffer.allocateDirect(linesToDraw.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(linesToDraw);
        vertexBuffer.position(0);

        GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, completedLinesCount * 3 * 2);
    }

    /**
     * Draws the undrawn lines and circles as dashes whose pattern moves each frame, and logs both
     * list sizes to standard output every frame. completeness is never raised here, only lowered
     * 0.1 per frame while hiding, and an entry is removed once it reaches 0.
     */
    private void drawUndrawn(){
        float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
        GLES20.glUniform4fv( mColorHandle, 1, color, 0 );
        System.out.println("Undrawn circles size:" + undrawnCircles.size() + " and lines: " + undrawnLines.size());
        for(int i = 0; i < undrawnLines.size(); i++) {
            GLLine currentLine = undrawnLines.get(i);
            drawDashedLine(currentLine, currentLine.x1, currentLine.y1, currentLine.x2, currentLine.y2, currentDashLength, currentPolygonWidth * currentLine.completeness / 2f, true);
            // offset climbs 0.15 per frame from -1 and wraps to -1 once it reaches 1;
            // drawDashedLine shifts the dashes by offset dash lengths, so one cycle moves them
            // about one full dash period.
            currentLine.offset += .15;
            if (currentLine.offset >= 1) {
                currentLine.offset = -1;
            }
            if (currentLine.hiding) {
                currentLine.completeness = (float) Math.max(currentLine.completeness - .1, 0);
            }
            if (currentLine.completeness == 0) {
                undrawnLines.remove(i);
                i--;
            }
        }
        for(int i = 0; i < undrawnCircles.size(); i++) {
            GLCircle currentCircle = undrawnCircles.get(i);
            // A radius of 0 would make drawDashedCircle divide by zero for the dash angle, so such
            // circles are skipped but still fade and get removed.
            if(currentCircle.r > 0)
                drawDashedCircle(currentCircle, currentDashLength, currentPolygonWidth * currentCircle.completeness / 2f);
            if (currentCircle.hiding) {
                currentCircle.completeness = (float) Math.max(currentCircle.completeness - .1, 0);
            }
            if (currentCircle.completeness == 0) {
                undrawnCircles.remove(i);
                i--;
            } else {
                // Degrees turned per frame depend on the radius relative to the view: at scale 5,
                // r = 2.5 gives 1.7 - 0.5 = 1.2, while r = 10 gives -0.3 and turns backwards.
                currentCircle.offset += 1.7 - currentCircle.r / scale;
            }
        }
    }

    /**
     * Draws dashed extensions past a line segment's ends out to where the full line leaves the
     * visible rectangle. The exit points come from evaluating the line at left and right; when
     * that y falls outside the view, or the line is vertical, y is clamped to bottom or top and x
     * is solved from it.
     */
    private void drawTails(GLLine tmpLine, float currentDashLength, float currentPolygonWidth) {
        float x1 = left;
        float y1 = tmpLine.getY(x1);
        float x2 = right;
        float y2 = tmpLine.getY(x2);
        if(y1 < bottom || tmpLine.isVertical()){
            y1 = bottom;
            x1 = tmpLine.getX(y1);
        }
        else if(y1 > top){
            y1 = top;
            x1 = tmpLine.getX(y1);
        }
        if(y2 > top || tmpLine.isVertical()){
            y2 = top;
            x2 = tmpLine.getX(y2);
        }
        else if(y2 < bottom){
            y2 = bottom;
            x2 = tmpLine.getX(y2);
        }
        // A tail is drawn from an endpoint only if that endpoint lies inside the view on the side
        // the extension heads toward; inc, set when a and b differ in sign, picks whether that
        // side is checked against bottom or top.
        Boolean inc = (tmpLine.a > 0) != (tmpLine.b > 0);
        Boolean needLeft = tmpLine.x1 > left && (tmpLine.y1 > bottom && inc || tmpLine.y1 < top && !inc);
        Boolean needRight = tmpLine.x2 < right && (tmpLine.y2 < top && inc || tmpLine.y2 > bottom && !inc);
        float ofs = tmpLine.offset;
        float compl = tmpLine.completeness;
        // drawDashedLine reads completeness from the line, so it is set to completeness-1 to make
        // tails grow from nothing as the line goes from 1 to 2; offset is not read because
        // makeOffset is false. Both values are restored afterwards so the line's own animation is
        // unchanged.
        tmpLine.offset = 1f;
        tmpLine.completeness = compl - 1;
        if(needLeft) {
            drawDashedLine(tmpLine, tmpLine.x1, tmpLine.y1, x1, y1, currentDashLength, currentPolygonWidth, false);
        }
        if(needRight) {
            drawDashedLine(tmpLine, tmpLine.x2, tmpLine.y2, x2, y2, currentDashLength, currentPolygonWidth, false);
        }
        tmpLine.offset = ofs;
        tmpLine.completeness = compl;
    }

    /**
     * Builds one line's dashes from (x1, y1) toward (x2, y2) as a triangle list and draws them in
     * white. Dashes repeat every 2*dashLength, and each is completeness*dashLength long, so at
     * completeness 1 dashes and gaps are equal and near 2 the gaps close. Only dashes within the
     * visible rectangle are generated.
     */
    private void drawDashedLine(GLLine currentLine, float x1, float y1, float x2, float y2, float dashLength, float dashWidth, boolean makeOffset) {
        // (dx, dy) is the half-thickness along the normal, (sx, sy) the unsigned step of one
        // dashLength along the line taken from the normal's swapped components, and (lx, ly) the
        // drawn dash length.
        float dx = currentLine.nx * dashWidth;
        float dy = currentLine.ny * dashWidth;
        float lx = Math.abs(currentLine.ny * currentLine.completeness * dashLength);
        float ly = Math.abs(currentLine.nx * currentLine.completeness * dashLength);
        float sx = Math.abs(currentLine.ny * dashLength);
        float sy = Math.abs(currentLine.nx * dashLength);
        // incX and incY hold the direction's signs so one set of comparisons serves both
        // directions; an axis whose endpoints differ by less than EPSELON gets 0 and does not
        // move, and if both are 0 nothing is drawn.
        int incX = 1, incY = 1;
        if(Math.abs(x1 - x2) < Constants.EPSELON)
            incX = 0;
        else
        if(x1 > x2)
            incX = -1;
        if(Math.abs(y1 - y2) < Constants.EPSELON)
            incY = 0;
        else
        if(y1 > y2)
            incY = -1;
        if(incX == 0 && incY == 0)
            return;
        int dashesCount = 1;
        float x = x1;
        float y = y1;
        // Skips whole periods lying before the visible rectangle along the direction of travel, so
        // generation starts near the view edge instead of far off-screen.
        while (x < left && incX == 1 ||
                y < bottom && incY == 1 ||
                x > right && incX == -1 ||
                y > top && incY == -1) {
                    x += sx * 2 * incX;
                    y += sy * 2 * incY;
        }
        float startX = x;
        float startY = y;
        // With makeOffset the pattern shifts by offset times one dash length; otherwise the start
        // moves back one dash length so the first dash begins before the endpoint and is clamped
        // to it.
        if(makeOffset) {
            startX += sx * incX * currentLine.offset;
            startY += sy * incY * currentLine.offset;
        } else {
            startX -= sx * incX;
            startY -= sy * incY;
        }
        // Counts periods until the walk leaves the view or passes (x2, y2). Multiplying by incX
        // makes one test work both ways, e.g. incX = -1, x = 3 and x2 = 1 give -3 <= -1, still
        // before the end; the count starts at 1 for a partial dash.
        while (x >= left && x <= right && y >= bottom && y <= top &&
                x * incX <= x2 * incX && y * incY <= y2 * incY ) {
                    x += sx * 2 * incX;
                    y += sy * 2 * incY;
                    dashesCount++;
        }
        x = startX;
        y = startY;
        float[] dashes = new float[dashesCount * 12];
        for(int i=0; i<dashesCount; i++){
            // Both ends of each dash are clamped to the segment, so a dash straddling an endpoint
            // is cut there and one wholly outside collapses to zero length.
            if(x * incX > x2 * incX || y * incY > y2 * incY){
                x = x2;
                y = y2;
            } else
            if(x * incX < x1 * incX || y * incY < y1 * incY) {
                x = x1;
                y = y1;
            }
            dashes[i*12 + 0] = x + dx;
            dashes[i*12 + 1] = y + dy;
            dashes[i*12 + 2] = x - dx;
            dashes[i*12 + 3] = y - dy;
            x = startX + lx*incX;
            y = startY + ly*incY;
            if(x * incX > x2 * incX || y * incY > y2 * incY){
                x = x2;
                y = y2;
            } else
            if(x * incX < x1 * incX || y * incY < y1 * incY) {
                x = x1;
                y = y1;
            }
            dashes[i*12 + 4] = x + dx;
            dashes[i*12 + 5] = y + dy;
            dashes[i*12 + 6] = dashes[i*12 + 2];
            dashes[i*12 + 7] = dashes[i*12 + 3];
            dashes[i*12 + 8] = dashes[i*12 + 4];
            dashes[i*12 + 9] = dashes[i*12 + 5];
            dashes[i*12 + 10] = x - dx;
            dashes[i*12 + 11] = y - dy;
            // Each dash start is rebuilt from startX and startY, not from the clamped x and y, so
            // clamping never shifts the pattern.
            startX += sx * 2 * incX;
            x = startX;
            startY += sy * 2 * incY;
            y = startY;
        }

        float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
        GLES20.glUniform4fv( mColorHandle, 1, color, 0 );

        ByteBuffer bb = ByteBuffer.allocateDirect(dashes.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(dashes);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * 2 * dashesCount);
    }

    /**
     * Draws a dashed ring as one triangle strip per dash, using whole-degree samples from
     * unitCircle. angleDash is the angle of an arc dashLength long: at scale 5 (dashLength 0.2)
     * and r = 1, 360*0.2/(2π) ≈ 11.5 rounds up to 12, so the step is 24 degrees and there are 15
     * dashes.
     */
    private void drawDashedCircle(GLCircle currentCircle, float dashLength, float dashWidth) {
        float[] circleToDraw;
        int angleDash = (int) Math.ceil(360d * dashLength / (2 * Math.PI * currentCircle.r));
        // The period starts at two dash angles and is lowered until it divides 360, so the dashes
        // tile the whole turn; at worst it reaches 1.
        int angleStep = angleDash * 2;
        // Number of one-degree samples per dash, growing with completeness; at 0 the circle draws
        // nothing.
        int realDash = (int) Math.ceil(angleDash * currentCircle.completeness );
        while(360 % angleStep != 0) angleStep--;

        int i = 0;
        if(realDash > 0) {
            circleToDraw = new float[realDash * 2 * 2];
            // A circle wider than 1.7 views turns backwards, so the offset is wrapped into 0..359.
            int ofs = ((int) Math.ceil(currentCircle.offset) % 360 + 360) % 360;
            while (i < 360) {
                // Indices wrap with % 720, so a dash running past 360 degrees continues from angle
                // 0, and ofs rotates the whole pattern by whole degrees.
                for (int j = i; j < i + realDash; j++) {
                    circleToDraw[4 * (j - i) + 0] = unitCircle[(j + ofs) * 2 % 720 + 0] * (currentCircle.r + dashWidth) + currentCircle.x;
                    circleToDraw[4 * (j - i) + 1] = unitCircle[(j + ofs) * 2 % 720 + 1] * (currentCircle.r + dashWidth) + currentCircle.y;
                    circleToDraw[4 * (j - i) + 2] = unitCircle[(j + ofs) * 2 % 720 + 0] * (currentCircle.r - dashWidth) + currentCircle.x;
                    circleToDraw[4 * (j - i) + 3] = unitCircle[(j + ofs) * 2 % 720 + 1] * (currentCircle.r - dashWidth) + currentCircle.y;
                }
                i += angleStep;
                ByteBuffer bb = ByteBuffer.allocateDirect(circleToDraw.length * 4);
                bb.order(ByteOrder.nativeOrder());
                vertexBuffer = bb.asFloatBuffer();
                vertexBuffer.put(circleToDraw);
                vertexBuffer.position(0);
                // Each dash gets its own draw call because one GL_TRIANGLE_STRIP would join
                // consecutive dashes into a single band.
                GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, realDash * 2);
            }
        }
    }

    /**
     * Draws line and arc targets whose reached flag equals the argument; onDrawFrame calls it
     * twice so unreached ones lie under the lines and reached ones above them.
     */
    private void drawTargets(boolean reached){
        for(int i=0; i<targets.size(); i++){
            GLTarget currentTarget = targets.get(i);
            if(currentTarget.reached != reached)
                continue;

            if(currentTarget.line != null || currentTarget.arc != null)
                drawTarget(currentTarget);

        }
    }

    /**
     * Picks the reached or unreached color, then draws the first non-null shape in the order
     * point, line, arc.
     */
    private void drawTarget(GLTarget target) {
        if(target.reached) {
            float[] color = {reachedR / 255f, reachedG / 255f, reachedB / 255f, 1f};
            GLES20.glUniform4fv(mColorHandle, 1, color, 0);
        } else {
            float[] color = {targetR / 255f, targetG / 255f, targetB / 255f, 1f};
            GLES20.glUniform4fv(mColorHandle, 1, color, 0);
        }
        if(target.point != null) {
            float[] pointsToDraw;
            // Disc of on-screen radius scale*TARGET_POINT_RADIUS, built as the same 20-triangle
            // fan as in drawPoints.
            pointsToDraw = new float[(20 * 3 * 2)];
            for(int j = 0; j < 20; j++) {
                pointsToDraw[j*6 + 0] = target.point.x;
                pointsToDraw[j*6 + 1] = target.point.y;
                pointsToDraw[j*6 + 2] = unitPoint[j*2 + 0] * scale * TARGET_POINT_RADIUS + target.point.x;
                pointsToDraw[j*6 + 3] = unitPoint[j*2 + 1] * scale * TARGET_POINT_RADIUS + target.point.y;
                pointsToDraw[j*6 + 4] = unitPoint[j*2 + 2] * scale * TARGET_POINT_RADIUS + target.point.x;
                pointsToDraw[j*6 + 5] = unitPoint[j*2 + 3] * scale * TARGET_POINT_RADIUS + target.point.y;
            }
            ByteBuffer bb = ByteBuffer.allocateDirect(pointsToDraw.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(pointsToDraw);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * 20);
        } else if(target.line != null){
            float[] linesToDraw;
            linesToDraw = new float[1 * 2 * 2 * 3];
            float dx = target.line.nx * currentPolygonWidth;
            float dy = target.line.ny * currentPolygonWidth;

            linesToDraw[0] = target.line.x1 + dx;
            linesToDraw[1] = target.line.y1 + dy;
            linesToDraw[2] = target.line.x1 - dx;
            linesToDraw[3] = target.line.y1 - dy;
            linesToDraw[4] = target.line.x2 + dx;
            linesToDraw[5] = target.line.y2 + dy;
            linesToDraw[6] = linesToDraw[2];
            linesToDraw[7] = linesToDraw[3];
            linesToDraw[8] = linesToDraw[4];
            linesToDraw[9] = linesToDraw[5];
            linesToDraw[10] = target.line.x2 - dx;
            linesToDraw[11] = target.line.y2 - dy;

            ByteBuffer bb = ByteBuffer.allocateDirect(linesToDraw.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(linesToDraw);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * 2);
        }
        else if(target.arc != null){
            float[] circleToDraw;
            // Sampled once per degree from startAngle to finishAngle inclusive, so finishAngle may
            // not be below startAngle (a negative array size results) and angles must be
            // non-negative for the % 720 lookup; 350 to 370 reads degrees 350..359 and then 0..10.
            int start = target.arc.startAngle;
            int angle = target.arc.finishAngle-target.arc.startAngle;
            circleToDraw = new float[(angle + 1) * 2 * 2];
            for (int i = 0; i <= angle; i++) {
                circleToDraw[4*i + 0] = unitCircle[(start + i) * 2 % 720 + 0] * (target.arc.r + currentPolygonWidth) + target.arc.x;
                circleToDraw[4*i + 1] = unitCircle[(start + i) * 2 % 720 + 1] * (target.arc.r + currentPolygonWidth) + target.arc.y;
                circleToDraw[4*i + 2] = unitCircle[(start + i) * 2 % 720 + 0] * (target.arc.r - currentPolygonWidth) + target.arc.x;
                circleToDraw[4*i + 3] = unitCircle[(start + i) * 2 % 720 + 1] * (target.arc.r - currentPolygonWidth) + target.arc.y;
            }
            ByteBuffer bb = ByteBuffer.allocateDirect(circleToDraw.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(circleToDraw);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (angle + 1) * 2);
        }
    }

    /**
     * Draws two grid levels: thin lines every step/4 and medium lines every step. step is 0.5
     * times a power of 4, chosen so scale/step stays between 6 and 24; scale 1 gives 2, too small,
     * so step becomes 0.125 with ratio 8. Crossing a bound while zooming turns one level's thin
     * lines into the next level's medium lines.
     */
    private void drawGrid() {
        float step = .5f;
        float max = 24;
        float min = 6;
        while (scale / step < min){
            step = step / 4f;
        }
        while (scale / step > max){
            step = step * 4f;
        }
        float smallStep = step / 4f;
        float bigStep = step * 4f;

        // scaleQ falls from 1 at ratio 6 to 0 at ratio 24, and scaleValue is 0.75*sin(scaleQ*π/2);
        // at scale 5 the ratio is 10, scaleQ ≈ 0.778 and scaleValue ≈ 0.705, so thin lines fade
        // toward the background as they crowd together.
        float scaleQ = 1f - ((scale/ step - min) / (max - min));
        float scaleValue = (float) Math.sin(scaleQ * Math.PI / 2) * .75f;
        float space = 0;
        // These locals shadow the fields and equal the values onDrawFrame set, since space is 0.
        float left = (-scale / 2f) + offsetX + space;
        float right = (scale / 2f) + offsetX - space;
        float top = (scale / 2f) * aspect + offsetY - space;
        float bottom = (scale / -2f) * aspect + offsetY + space;
        // Fixed room for 2500 lines of 4 floats; the whole array is uploaded but only the filled
        // part is drawn.
        float[] thinLines = new float[1000 * 10];
        int lineNumber = 0;
        // Start and end snap to multiples of the spacing and widen by one spacing so lines run
        // past every edge.
        float iStart = Math.round((left - smallStep) / smallStep) * smallStep;
        float iFinish = Math.round((right + smallStep) / smallStep) * smallStep;
        for (float i = iStart; i <= iFinish; i+=smallStep) {
            thinLines[lineNumber + 0] = i;
            thinLines[lineNumber + 1] = bottom;

            thinLines[lineNumber + 2] = i;
            thinLines[lineNumber + 3] = top;
            lineNumber += 4;
        }
        iStart = Math.round((bottom - smallStep) / smallStep) * smallStep;
        iFinish = Math.round((top + smallStep) / smallStep) * smallStep;
        for (float i = iStart; i <= iFinish; i+=smallStep) {
            thinLines[lineNumber + 0] = left;
            thinLines[lineNumber + 1] = i;

            thinLines[lineNumber + 2] = right;
            thinLines[lineNumber + 3] = i;
            lineNumber += 4;
        }
        int thinLinesCount = lineNumber / 4;
        if(thinLinesCount != 0) {
            // At scale 5 the red channel is (22 + 78*0.705)/255 ≈ 0.30.
            float[] color = {(blueR + diffR * scaleValue) / 255, (blueG + diffG * scaleValue) / 255, (blueB + diffB * scaleValue) / 255, 1.0f};
            GLES20.glUniform4fv( mColorHandle, 1, color, 0 );

            ByteBuffer bb = ByteBuffer.allocateDirect(thinLines.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(thinLines);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glLineWidth(1);
            // GL_LINES takes two vertices per line, and lineNumber counts floats, so lineNumber/2
            // is the vertex count.
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, lineNumber / 2);
        }

        float[] mediumLines = new float[1000 * 10];
        lineNumber = 0;
        iStart = Math.round((left - step) / step) * step;
        iFinish = Math.round((right + step) / step) * step;
        for (float i = iStart; i <= iFinish; i+=step) {
            mediumLines[lineNumber + 0] = i;
            mediumLines[lineNumber + 1] = top;

            mediumLines[lineNumber + 2] = i;
            mediumLines[lineNumber + 3] = bottom;
            lineNumber += 4;
        }
        iStart = Math.round((bottom - step) / step) * step;
        iFinish = Math.round((top + step) / step) * step;
        for (float i = iStart; i <= iFinish; i+=step) {
            mediumLines[lineNumber + 0] = left;
            mediumLines[lineNumber + 1] = i;

            mediumLines[lineNumber + 2] = right;
            mediumLines[lineNumber + 3] = i;
            lineNumber += 4;
        }

        int mediumLinesCount = lineNumber / 4;
        if(mediumLinesCount != 0) {
            // Medium lines add 0.75 to the blend factor, keeping them brighter than thin lines at
            // every zoom; the factor can pass 1, going beyond the grid color, e.g. 1.455 at scale
            // 5.
            float[] color = new float[]{(blueR + diffR * (.75f + scaleValue)) / 255, (blueG + diffG * (.75f + scaleValue)) / 255, (blueB + diffB * (.75f + scaleValue)) / 255, 1.0f};
            GLES20.glUniform4fv( mColorHandle, 1, color, 0 );

            ByteBuffer bb = ByteBuffer.allocateDirect(mediumLines.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(mediumLines);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, CORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glLineWidth(1);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, lineNumber / 2);
        }
    }


    /**
     * Sizes as fractions of scale, the view width: line half-thickness, dash length, and point and
     * target-point radii; at scale 5 a point with r 1 has radius about 0.067.
     */
    final float POLYGON_WIDTH = .003125f;
    final float DASH_LENGTH = .04f;
    final float POINT_RADIUS = .013333334f;
    final float TARGET_POINT_RADIUS = .009708738f;

    /**
     * Per-frame bounds and scaled sizes, written at the start of onDrawFrame and read by the draw
     * methods it calls.
     */
    float left, right, top, bottom;
    float currentPolygonWidth, currentDashLength;

    ArrayList<GLPoint> points = new ArrayList<>();
    ArrayList<GLLine> lines = new ArrayList<>();
    ArrayList<GLLine> undrawnLines = new ArrayList<>();
    ArrayList<GLCircle> circles = new ArrayList<>();
    ArrayList<GLCircle> undrawnCircles = new ArrayList<>();
    ArrayList<GLTarget> targets = new ArrayList<>();

    /**
     * height/width of the surface, 0 until onSurfaceChanged runs.
     */
    float aspect;

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        aspect = (float) height / width;
        // fovY in degrees equals 2*atan(aspect), so at distance d the half-height seen is
        // d*aspect, and perspectiveM's width/height ratio makes the half-width d. With the eye at
        // d = scale/2 that is exactly scale units across, and the plane stays visible only while
        // scale/2 lies between the near and far planes 0.001 and 1000.
        final float fovY = (float) (360f * Math.atan(aspect) / Math.PI);
        Matrix.perspectiveM(mProjectionMatrix, 0, fovY, 1f/aspect, 0.001f, 1000f);
    }

    /**
     * Static, so it needs no renderer instance, but it must run on a thread with a current GL
     * context, as onSurfaceCreated does.
     */
    public static int loadShader(int type, String shaderCode){

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }

    /**
     * Reads a Variables.GLwidth × Variables.GLheight block from the lower-left of the framebuffer
     * into an ARGB_8888 bitmap. glReadPixels returns rows bottom-up, so they are copied into a
     * second buffer in reverse row order.
     */
    public Bitmap takeScreenshot(GL10 mGL){
        int mWidth=Variables.GLwidth;
        int mHeight=Variables.GLheight;
        IntBuffer  ib = IntBuffer.allocate(mWidth*mHeight);
        IntBuffer  ibt = IntBuffer.allocate(mWidth*mHeight);

        mGL.glReadPixels(0,0,mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        // Flip the upside-down image vertically.
        for (int i=0; i<mHeight; i++) {
            for (int j=0; j<mWidth; j++) {
                // Row i from the bottom becomes row mHeight-i-1 from the top; with height 1000,
                // row 0 goes to row 999.
                ibt.put((mHeight-i-1)*mWidth + j, ib.get(i*mWidth + j));
            }
        }

        Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBitmap.copyPixelsFromBuffer(ibt);
        return mBitmap;
    }
}
