package bravirex.canyoudrawit;

/**
 * Renderer copy of a Line: the segment (x1, y1)-(x2, y2), the unit normal (nx, ny) and the
 * coefficients of a*x + b*y + c = 0. completeness runs from 0 to 2 and starts at 2, drawn whole.
 */
class GLLine {

    /**
     * The segment runs from line.from to line.to, so (x1, y1) is the left end, or the lower one
     * of a vertical line.
     */
    public GLLine(Line line) {
        x1 = (float) line.from.x;
        y1 = (float) line.from.y;
        x2 = (float) line.to.x;
        y2 = (float) line.to.y;
        a = (float) line.a;
        b = (float) line.b;
        c = (float) line.c;
        nx = (float) line.nx;
        ny = (float) line.ny;
        num = line.num;
        hiding = line.hided;
    }

    /**
     * The ends stay in the given order. Coincident ends leave nx, ny as NaN, as in Line.
     */
    public GLLine(float x1, float y1, float x2, float y2) {
        this(new Line(new PlanePoint(x1, y1), new PlanePoint(x2, y2)));
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public boolean isVertical() {
        return Math.abs(b) < Constants.EPSELON;
    }

    /**
     * This needs a non-horizontal line, since a is 0 otherwise.
     */
    public float getX(float y) {
        return -((b*y+c)/a);
    }

    /**
     * This needs a non-vertical line; a vertical one gives an infinity, or NaN on the line.
     */
    public float getY(float x) {
        return -((a*x+c)/b);
    }

    float x1, y1, x2, y2;
    float nx, ny;
    float a, b, c;
    float offset = 0;
    float completeness = 2;
    boolean hiding = false;
    boolean deleting = false;
    int num = -1;
}
