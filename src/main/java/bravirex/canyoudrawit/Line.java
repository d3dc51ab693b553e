/*
 * Holds a straight line through two points in the form a*x + b*y + c = 0. Both constructors order
 * the endpoints by x, or by y when the x values differ by less than EPSELON, then derive a, b and
 * c. They scale these so that a is ±1, or b is ±1 when a is negligible, and store the unit normal
 * (nx, ny). tryToExpand stretches the from/to segment along the line, and distToPoint, parallelTo
 * and equalTo measure against points and other lines.
 */
package bravirex.canyoudrawit;

class Line {

    public Line(PlanePoint from, PlanePoint to) {
        double dx = Math.abs(from.x-to.x);
        if ((dx > Constants.EPSELON && from.x < to.x) || (dx < Constants.EPSELON && from.y < to.y)) {
            this.from = from;
            this.to = to;
        } else {
            this.from = to;
            this.to = from;
        }
        // For from (0,0) and to (2,4) this gives a = 4, b = -2 and c = 0, scaled to a = 1 and b =
        // -0.5, i.e. x - 0.5y = 0.
        a = -this.from.y+this.to.y;
        b = -this.to.x+this.from.x;
        c = -(this.from.x*this.to.y-this.to.x*this.from.y);
        if (Math.abs(a) > Constants.EPSELON) {
            b = b/Math.abs(a);
            c = c/Math.abs(a);
            a = a/Math.abs(a);
        } else if (Math.abs(b) > Constants.EPSELON) {
            a = 0;
            c = c/Math.abs(b);
            b = b/Math.abs(b);
        } else if (c != 0) {
            a = 0;
            b = 0;
            c = c/Math.abs(c);
        }
        // mult is the length of (a, b), and distToPoint divides by it; (nx, ny) is that vector
        // scaled to length 1.
        mult = Math.sqrt(a*a+b*b);
        nx = a/mult;
        ny = b/mult;
    }

    public Line(Point from, Point to) {
        double dx = Math.abs(from.x-to.x);
        if ((dx > Constants.EPSELON && from.x < to.x) || (dx < Constants.EPSELON && from.y < to.y)) {
            this.from = new PlanePoint(from.x, from.y);
            this.to = new PlanePoint(to.x, to.y);
        } else {
            this.from = new PlanePoint(to.x, to.y);
            this.to = new PlanePoint(from.x, from.y);
        }
        a = -this.from.y+this.to.y;
        b = -this.to.x+this.from.x;
        c = -(this.from.x*this.to.y-this.to.x*this.from.y);
        if (Math.abs(a) > Constants.EPSELON) {
            b = b/Math.abs(a);
            c = c/Math.abs(a);
            a = a/Math.abs(a);
        } else if (Math.abs(b) > Constants.EPSELON) {
            a = 0;
            c = c/Math.abs(b);
            b = b/Math.abs(b);
        } else if (c != 0) {
            a = 0;
            b = 0;
            c = c/Math.abs(c);
        }
        mult = Math.sqrt(a*a+b*b);
        nx = a/mult;
        ny = b/mult;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void tryToExpand(Point p) {
        tryToExpand(new PlanePoint((float)p.x, (float)p.y));
    }

    /**
     * Widens the segment so it includes p, comparing x values, or y values for a vertical line; p
     * is not checked to lie on the line.
     */
    public void tryToExpand(PlanePoint p) {
        if (!isVertical()) {
            if (from == null || from.x > p.x)
                from = new PlanePoint(p.x, p.y);
            if (to == null || to.x < p.x)
                to = new PlanePoint(p.x, p.y);
        } else {
            if (from == null || from.y > p.y)
                from = new PlanePoint(p.x, p.y);
            if (to == null || to.y < p.y)
                to = new PlanePoint(p.x, p.y);
        }
    }

    public boolean isVertical() {
        return (Math.abs(b) < Constants.EPSELON);
    }

    public boolean isHorizontal() {
        return Math.abs(a) < Constants.EPSELON;
    }

    public double getX(double y) {
        return -((b*y+c)/a);
    }

    public double getY(double x) {
        return -((a*x+c)/b);
    }

    public boolean equalTo(Line line) {
        return ((Math.abs(a-line.a)<Constants.EPSELON) && (Math.abs(b-line.b)<Constants.EPSELON) && (Math.abs(c-line.c)<Constants.EPSELON));
    }

    /**
     * Returns the direction from p2 to p1 as an angle in [0, 2π): atan gives (-π/2, π/2), so π is
     * added when dx < 0 and 2π when dx > 0 and dy < 0.
     */
    public double getAngle(PlanePoint p1, PlanePoint p2) {
        double dx = p1.x-p2.x;
        double dy = p1.y-p2.y;
        double atan;
        if(dx!=0) {
            double tg = dy/dx;
            atan = Math.atan(tg);
            if (dx > 0 && dy >= 0); //Угол в 1 четверти (0-90 градусов)
            else if (dx < 0) // угол во 2 или 3 четверти
                atan += Math.PI;
            else // Угол в 4 четверти(270-360 градусов)
                atan += 2 * Math.PI;
        } else {
            if (dy>0)
                atan = Math.PI / 2;
            else
                atan = 3*Math.PI/2;
        }
        return atan;
    }

    /**
     * Two vertical lines count as parallel, and a vertical and a non-vertical line do not;
     * otherwise the direction angles of the stored endpoints must match within EPSELON.
     */
    public boolean parallelTo(Line line) {
        if (!isVertical() || !line.isVertical()) {
            if (isVertical() != line.isVertical())
                return false;
            else {
                double angle1 = getAngle(from, to);
                double angle2 = getAngle(line.from, line.to);
                return Math.abs(angle1-angle2) < Constants.EPSELON;
            }
        }
        else
            return true;
    }

    /**
     * Perpendicular distance |a*x + b*y + c| / mult; e.g. for x - 0.5y = 0 and the point (1,0) it
     * is 1/√1.25 ≈ 0.894.
     */
    public double distToPoint(Point p) {
        return Math.abs(a*p.x+b*p.y+c)/mult;
    }

    public double distToPoint(PlanePoint p) {
        return Math.abs(a*p.x+b*p.y+c)/mult;
    }

    double a, b, c;
    double mult;
    PlanePoint from;
    PlanePoint to;
    boolean reached = false;
    boolean hided = false;
    double nx, ny;
    int num = -1;
}
