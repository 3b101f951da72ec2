package beldetia.struc;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtom;

/**
 * An atom of a molecule: a view over a CDK atom that also holds the set
 * sequence number which the document's atom set colours apply to.
 */
public class MolAtom {
    final IAtom atom;
    private int setSeq = 0;
    private boolean selected = false;

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    /** The atomic number, 0 when unknown (pseudo atoms). */
    public int getAtno() {
        Integer n = atom.getAtomicNumber();
        return (n != null) ? n : 0;
    }

    public String getSymbol() {
        return atom.getSymbol();
    }

    /** The x coordinate: the 3D one when present, else the 2D one, else 0. */
    public double getX() {
        Point3d p = atom.getPoint3d();
        Point2d q = atom.getPoint2d();
        return (p != null) ? p.x : (q != null) ? q.x : 0;
    }

    public double getY() {
        Point3d p = atom.getPoint3d();
        Point2d q = atom.getPoint2d();
        return (p != null) ? p.y : (q != null) ? q.y : 0;
    }

    public double getZ() {
        Point3d p = atom.getPoint3d();
        return (p != null) ? p.z : 0;
    }

    /** The formal charge. */
    public int getCharge() {
        Integer q = atom.getFormalCharge();
        return (q != null) ? q : 0;
    }

    /** The number of implicit hydrogens. */
    public int getImplicitHcount() {
        Integer h = atom.getImplicitHydrogenCount();
        return (h != null) ? h : 0;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int set) {
        setSeq = set;
    }

    /** True if the atom is marked as selected. */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }
}
