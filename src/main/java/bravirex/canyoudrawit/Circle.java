package bravirex.canyoudrawit;

/**
 * This is a circle about center through a given point. The centre is copied, so later changes to
 * the given point don't move it.
 */
class Circle {

    public Circle(Point center, Point p) {
        this.center = new Point(center.x, center.y);
        r = center.distTo(p);
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * Equal when the centres are equal and the radii differ by less than EPSELON.
     */
    public boolean equalTo(Circle circle) {
        return center.equalTo(circle.center) && Math.abs(r - circle.r) < Constants.EPSELON;
    }

    /**
     * Distance from the centre to p.
     */
    public double distTo(Point p) {
        return center.distTo(p);
    }

    Point center;
    double r;
    boolean reached = false;
    boolean hided = false;
    int num = -1;
}
