/*
 * A plane point with state flags and an index; distTo gives the Euclidean distance, equalTo
 * compares within Constants.EPSELON, and getAngle gives the direction to another point in radians,
 * in [0, 2π).
 */
package bravirex.canyoudrawit;

class Point {
    double x, y;
    boolean isHided = false;
    boolean isProtected = false;
    boolean isReached = false;
    boolean isUndeleting = false;
    int num = -1;
    public Point (double x, double y)
    {
        this.x = x;
        this.y = y;
    }
    public double distTo (Point p) {
        return Math.sqrt(Math.pow(this.x - p.x, 2) + Math.pow(this.y - p.y, 2));
    }
    public boolean equalTo (Point a) {
        return (Math.abs(x - a.x) < Constants.EPSELON) && (Math.abs(y - a.y) < Constants.EPSELON);
    }
    public double getAngle (Point p1) {
        return getAngle((float) p1.x, (float) p1.y);
    }
    public double getAngle (float ax, float ay) {
        double dx = ax - x;
        double dy = ay - y;

        double atan;
        if (dx != 0) {
            double tg = dy/dx;
            atan = Math.atan(tg);
            // Moves atan's (−π/2, π/2) result into the right quadrant: dx = −1, dy = 1 gives −π/4
            // + π = 3π/4, and dx = 1, dy = −1 gives −π/4 + 2π = 7π/4.
            if (!((dx > 0) && (dy >= 0))) {
                if (dx < 0) atan += Math.PI;
                else atan += Math.PI*2;
            }
        }
        else {
            // A vertical direction; identical points (dy = 0) also return 3π/2.
            if (dy > 0) atan = Math.PI/2;
            else atan = Math.PI*3/2;
        }
        return atan;
    }

    @Override
    public String toString () {
        return "( " + x + " ; " + y + " )";
    }
}
