package bravirex.canyoudrawit;

/**
 * Fixed values shared by the geometry, the view and the menus.
 */
class Constants {

    /**
     * Tolerance of every equality, parallel and tangency test in plane units (radians for
     * angles). It is far above the double rounding of chained intersections and far below the
     * spacing of any two points a player can tell apart.
     */
    static final double EPSELON = 0.0001;

    /**
     * Period in ms of the black-screen fade timers. A fade takes 20 ticks, so about 400 ms.
     */
    static final long blackScreenTimerDelay = 20;

    /**
     * Folder under the external storage root that holds the shared temp.png.
     */
    static final String screenshotPath = "/bravirex.canyoudrawit";

    /**
     * Half-width in degrees of the window around the drag direction in which a line's end point
     * is chosen. It is kept below the π/30 (6 degree) bound that MyGLSurfaceView also applies.
     */
    static final double MIN_ANGLE_CHOOSE = 5;

    /**
     * Bounds of the visible width in plane units for pinch zoom. A level opens 5 to 8 wide.
     */
    static final float MIN_SCALE = 2;
    static final float MAX_SCALE = 20;
}
