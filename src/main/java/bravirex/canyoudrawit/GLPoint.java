package bravirex.canyoudrawit;

/**
 * Renderer copy of a Point. r starts at 0 and the renderer eases it toward maxR, so a new point
 * grows in. hiding keeps a point at radius 0 in the list so it can be shown again.
 */
class GLPoint {

    public GLPoint(Point p) {
        x = (float) p.x;
        y = (float) p.y;
        num = p.num;
        hiding = p.isHided;
        isProtected = p.isProtected;
    }

    float x, y;
    int num;
    float r = 0;
    float maxR = 1;
    boolean hiding = false;
    boolean isProtected = false;
    float protectedR = 0;
}
