package bravirex.canyoudrawit;

/**
 * Renderer copy of a GameTarget: exactly one of point, line and arc is set.
 */
class GLTarget {

    public GLTarget(GameTarget target) {
        num = target.num;
        reached = target.reached;
        if (target.point != null)
            point = new GLPoint(target.point);
        if (target.line != null)
            line = new GLLine(target.line);
        if (target.arc != null)
            arc = new GLArc(target.arc);
    }

    /**
     * An Arc in floats, with its angles in whole degrees.
     */
    static class GLArc {

        public GLArc(Arc arc) {
            x = (float) arc.center.x;
            y = (float) arc.center.y;
            r = (float) arc.r;
            startAngle = arc.startAngle;
            finishAngle = arc.finishAngle;
        }

        float x, y, r;
        int startAngle, finishAngle;
    }

    int num;
    boolean reached = false;
    GLPoint point;
    GLLine line;
    GLArc arc;
}
