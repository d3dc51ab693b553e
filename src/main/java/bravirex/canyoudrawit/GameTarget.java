package bravirex.canyoudrawit;

/**
 * A target of the level: exactly one of point, line and arc is set. num matches the GLTarget
 * that draws it.
 */
class GameTarget {

    public GameTarget(Point point, int num) {
        this.point = point;
        this.num = num;
    }

    public GameTarget(Line line, int num) {
        this.line = line;
        this.num = num;
    }

    public GameTarget(Arc arc, int num) {
        this.arc = arc;
        this.num = num;
    }

    Point point;
    Line line;
    Arc arc;
    boolean reached = false;
    int num;
}
