package bravirex.canyoudrawit;

/**
 * This is a target arc about center with radius r, running counter-clockwise from startAngle to
 * finishAngle in whole degrees.
 */
class Arc {

    public Arc(PlanePoint center, double r, int startAngle, int finishAngle) {
        this.center = new Point(center.x, center.y);
        this.r = r;
        this.startAngle = startAngle;
        this.finishAngle = finishAngle;
    }

    /**
     * A circle reaches the arc when its centre and radius match within EPSELON. The angles play
     * no part, since the circle covers every arc of itself.
     */
    public boolean equalTo(Circle circle) {
        return center.equalTo(circle.center) && Math.abs(r - circle.r) < Constants.EPSELON;
    }

    Point center;
    double r;
    int startAngle, finishAngle;
}
