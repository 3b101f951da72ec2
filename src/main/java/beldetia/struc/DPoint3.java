package beldetia.struc;

/**
 * A point (or vector) in 3D space.
 */
public class DPoint3 {
    public double x;
    public double y;
    public double z;

    /** The origin. */
    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A copy of p. */
    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /** Copies the coordinates of p. */
    public void set(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }
}
