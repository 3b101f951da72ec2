package beldetia.struc;

/**
 * An affine transform of 3D space made of a rotation, a uniform scale and a
 * translation, about a rotation centre c: p' = L(p - c) + c + t, where the
 * linear part L is the scale times the rotation and t the translation.
 */
public class CTransform3D {
    /* the linear part, row by row */
    private final double[] m = new double[9];
    private double tx, ty, tz;
    private double cx, cy, cz;

    /** The identity. */
    public CTransform3D() {
        setIdentity();
    }

    /** Copies t. */
    public void set(CTransform3D t) {
        System.arraycopy(t.m, 0, m, 0, 9);
        tx = t.tx;
        ty = t.ty;
        tz = t.tz;
        cx = t.cx;
        cy = t.cy;
        cz = t.cz;
    }

    /** Resets to the identity, with the rotation centre at the origin. */
    public void setIdentity() {
        for (int i = 0; i < 9; i++)
            m[i] = (i % 4 == 0) ? 1 : 0;
        tx = ty = tz = 0;
        cx = cy = cz = 0;
    }

    /** The scale factor of the linear part. */
    public double getScale() {
        return Math.sqrt(m[0] * m[0] + m[3] * m[3] + m[6] * m[6]);
    }

    /** Sets the scale factor, keeping the rotation. */
    public void setScale(double s) {
        double old = getScale();
        for (int i = 0; i < 9; i++)
            m[i] = (old != 0) ? m[i] * s / old : ((i % 4 == 0) ? s : 0);
    }

    public void setTranslation(double x, double y, double z) {
        tx = x;
        ty = y;
        tz = z;
    }

    /**
     * The linear part becomes the rotation by phi radians about the axis
     * (ux, uy, uz); the translation is kept.
     */
    public void setRotation(double ux, double uy, double uz, double phi) {
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= len;
        uy /= len;
        uz /= len;
        double c = Math.cos(phi);
        double s = Math.sin(phi);
        double t = 1 - c;
        m[0] = t * ux * ux + c;
        m[1] = t * ux * uy - s * uz;
        m[2] = t * ux * uz + s * uy;
        m[3] = t * ux * uy + s * uz;
        m[4] = t * uy * uy + c;
        m[5] = t * uy * uz - s * ux;
        m[6] = t * ux * uz - s * uy;
        m[7] = t * uy * uz + s * ux;
        m[8] = t * uz * uz + c;
    }

    /** The rotation and scale are applied about c from now on. */
    public void setRotationCenter(DPoint3 c) {
        cx = c.x;
        cy = c.y;
        cz = c.z;
    }

    /** this = this x t: the result applies t first, then the old this. */
    public void mul(CTransform3D t) {
        // both as p -> Lp + o with o = t + c - Lc
        DPoint3 oa = offset();
        DPoint3 ob = t.offset();
        double[] r = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[3 * i + j] = m[3 * i] * t.m[j] + m[3 * i + 1] * t.m[3 + j]
                               + m[3 * i + 2] * t.m[6 + j];
        linear(ob);
        System.arraycopy(r, 0, m, 0, 9);
        tx = ob.x + oa.x;
        ty = ob.y + oa.y;
        tz = ob.z + oa.z;
        cx = cy = cz = 0;
    }

    /** Transforms p in place. */
    public void transform(DPoint3 p) {
        p.x -= cx;
        p.y -= cy;
        p.z -= cz;
        linear(p);
        p.x += cx + tx;
        p.y += cy + ty;
        p.z += cz + tz;
    }

    /* applies the linear part to p */
    private void linear(DPoint3 p) {
        double x = m[0] * p.x + m[1] * p.y + m[2] * p.z;
        double y = m[3] * p.x + m[4] * p.y + m[5] * p.z;
        double z = m[6] * p.x + m[7] * p.y + m[8] * p.z;
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /* the image of the origin */
    private DPoint3 offset() {
        DPoint3 o = new DPoint3();
        transform(o);
        return o;
    }
}
