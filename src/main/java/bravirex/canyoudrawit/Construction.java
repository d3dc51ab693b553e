package bravirex.canyoudrawit;

import java.util.ArrayList;

/**
 * One step of the drawing: a line or a circle with the new points it made. The first construction
 * holds the level's starting points alone, with line and circle null.
 */
class Construction {

    public Construction(ArrayList<Point> points) {
        this.points = points;
    }

    public Construction(Line line, ArrayList<Point> points) {
        this.line = line;
        this.points = points;
    }

    public Construction(Circle circle, ArrayList<Point> points) {
        this.circle = circle;
        this.points = points;
    }

    Line line;
    Circle circle;
    ArrayList<Point> points;
}
