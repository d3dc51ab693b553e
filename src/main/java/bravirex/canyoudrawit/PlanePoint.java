/*
 * A mutable pair of double coordinates.
 */
package bravirex.canyoudrawit;

public class PlanePoint {
    public double x, y;
    public PlanePoint (double x, double y) {
        this.x = x;
        this.y = y;
    }
}
