package bravirex.canyoudrawit;

/**
 * Renderer copy of a Circle. offset turns the dashes, in degrees. completeness runs from 0 to 2
 * and starts at 2, drawn whole.
 */
class GLCircle {

    public GLCircle(Circle circle) {
        x = (float) circle.center.x;
        y = (float) circle.center.y;
        r = (float) circle.r;
        num = circle.num;
        hiding = circle.hided;
    }

    public GLCircle(float x, float y, float r) {
        this.x = x;
        this.y = y;
        this.r = r;
    }

    float x, y, r;
    float offset = 0;
    float completeness = 2;
    boolean hiding = false;
    boolean deleting = false;
    int num = -1;
}
