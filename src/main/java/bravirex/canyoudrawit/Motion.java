/*
 * Holds the center, amplitude and speed of one motion; motionOn is true only when the
 * three-argument constructor is used.
 */
package bravirex.canyoudrawit;

public class Motion {
    boolean motionOn = false;
    double center;
    double amplitude;
    double speed;

    public Motion () {
        center = 0;
        amplitude = 0;
        speed = 0;
        motionOn = false;
    }

    public Motion (double center, double amplitude, double speed) {
        this.center = center;
        this.amplitude = amplitude;
        this.speed = speed;
        motionOn = true;
    }
}
