package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.layout.HydrogenPlacer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.marvin.util.MProgressMonitor;

/**
 * A molecular graph. The atoms and bonds are kept in a CDK atom container,
 * seen through MolAtom and MolBond views; layout, aromaticity and hydrogen
 * handling are done by CDK.
 */
public abstract class MoleculeGraph {
    static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private static final Aromaticity AROMATICITY =
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.all());

    /* bond length of the hydrogens placed in 3D */
    private static final double H_BOND_LENGTH_3D = 1.1;

    /* the gap between the connected parts of a 3D model */
    private static final double PART_GAP_3D = 3.0;

    /* bond length of a 2D layout, used when there are no bonds to measure */
    private static final double BOND_LENGTH_2D = 1.5;

    /* the angle between a placed hydrogen and the direction away from the neighbours */
    private static final double H_ANGLE = Math.toRadians(180 - 109.47);

    IAtomContainer container;
    private MolAtom[] atoms = new MolAtom[0];
    private MolBond[] bonds = new MolBond[0];

    MoleculeGraph(IAtomContainer ac) {
        container = ac;
        updateViews();
    }

    /** The live CDK container; call updateViews() after changing its atoms or bonds. */
    public IAtomContainer getContainer() {
        return container;
    }

    /**
     * Rebuilds the atom and bond views after the container changed.
     * Atoms and bonds still present keep their views and set sequence numbers.
     */
    public void updateViews() {
        Map<IAtom, MolAtom> oldAtoms = new IdentityHashMap<>();
        for (MolAtom a : atoms)
            oldAtoms.put(a.atom, a);
        Map<IBond, MolBond> oldBonds = new IdentityHashMap<>();
        for (MolBond b : bonds)
            oldBonds.put(b.bond, b);

        MolAtom[] na = new MolAtom[container.getAtomCount()];
        for (int i = 0; i < na.length; i++) {
            IAtom atom = container.getAtom(i);
            na[i] = oldAtoms.containsKey(atom) ? oldAtoms.get(atom) : new MolAtom(atom);
        }
        MolBond[] nb = new MolBond[container.getBondCount()];
        for (int i = 0; i < nb.length; i++) {
            IBond bond = container.getBond(i);
            nb[i] = oldBonds.containsKey(bond) ? oldBonds.get(bond) : new MolBond(this, bond);
        }
        atoms = na;
        bonds = nb;
    }

    /** The view of a CDK atom of this graph. */
    MolAtom viewOf(IAtom atom) {
        return atoms[container.indexOf(atom)];
    }

    public int getAtomCount() {
        return atoms.length;
    }

    /** The number of nodes (atoms). */
    public int getNodeCount() {
        return atoms.length;
    }

    public MolAtom getAtom(int i) {
        return atoms[i];
    }

    public int getBondCount() {
        return bonds.length;
    }

    public MolBond getBond(int i) {
        return bonds[i];
    }

    /**
     * The bond table: element [i][j] is the index of the bond between atoms
     * i and j, -1 if they are not bonded.
     */
    public int[][] getBtab() {
        int n = atoms.length;
        int[][] btab = new int[n][n];
        for (int i = 0; i < n; i++)
            Arrays.fill(btab[i], -1);
        for (int b = 0; b < bonds.length; b++) {
            int i = container.indexOf(bonds[b].bond.getBegin());
            int j = container.indexOf(bonds[b].bond.getEnd());
            btab[i][j] = b;
            btab[j][i] = b;
        }
        return btab;
    }

    /**
     * The dimension of the coordinates: 0 when no atom has coordinates,
     * 3 when an atom has 3D coordinates, else 2. (CDK keeps 2D coordinates
     * apart from 3D ones, and a 3D model may lie in a plane, like the
     * heavy atoms of ethanol.)
     */
    public int getDim() {
        int dim = 0;
        for (IAtom atom : container.atoms()) {
            if (atom.getPoint3d() != null)
                return 3;
            if (atom.getPoint2d() != null)
                dim = 2;
        }
        return dim;
    }

    /**
     * Computes new coordinates: a 2D layout (dim 2) or a 3D model built with
     * the MM2 force field (dim 3).
     * @param dim      2 or 3
     * @param opts     clean options (this layout has none)
     * @param monitor  progress monitor, may be null; a cancelled one stops the clean
     * @return true on success
     */
    public boolean clean(int dim, String opts, MProgressMonitor monitor) {
        if (container.isEmpty() || (dim != 2 && dim != 3)
            || (monitor != null && monitor.isCanceled()))
            return false;
        try {
            if (dim == 2)
                clean2D();
            else
                clean3D();
        } catch (Exception e) {
            // CDK could not lay out this structure
            return false;
        }
        return true;
    }

    private void clean2D() throws CDKException {
        new StructureDiagramGenerator().generateCoordinates(container);
        for (IAtom atom : container.atoms())
            atom.setPoint3d(null);
    }

    /*
     * The model is built on a copy with explicit hydrogens, each connected
     * part on its own, the parts side by side; then the coordinates of the
     * original atoms are taken over.
     */
    private void clean3D() throws Exception {
        IAtomContainer work = container.clone();
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(work);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(work);
        ModelBuilder3D builder3d = ModelBuilder3D.getInstance(BUILDER);
        double shift = 0;
        for (IAtomContainer part : ConnectivityChecker.partitionIntoMolecules(work).atomContainers()) {
            builder3d.generate3DCoordinates(part, false);
            double xmin = Double.POSITIVE_INFINITY;
            double xmax = Double.NEGATIVE_INFINITY;
            for (IAtom atom : part.atoms()) {
                xmin = Math.min(xmin, atom.getPoint3d().x);
                xmax = Math.max(xmax, atom.getPoint3d().x);
            }
            for (IAtom atom : part.atoms())
                atom.getPoint3d().x += shift - xmin;
            shift += xmax - xmin + PART_GAP_3D;
        }
        for (int i = 0; i < container.getAtomCount(); i++) {
            IAtom atom = container.getAtom(i);
            atom.setPoint3d(new Point3d(work.getAtom(i).getPoint3d()));
            atom.setPoint2d(null);
        }
    }

    /**
     * Adds the implicit hydrogens as explicit atoms, placed beside their
     * neighbours (2D or 3D, as the molecule), or removes the explicit
     * hydrogens that can be kept as implicit counts.
     */
    public void hydrogenize(boolean add) {
        if (add) {
            int dim = getDim();
            int n = container.getAtomCount();
            double bondLength = GeometryUtil.getBondLengthAverage(container);
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(container);
            if (dim == 2)
                new HydrogenPlacer().placeHydrogens2D(container,
                        (bondLength > 0) ? bondLength : BOND_LENGTH_2D);
            else if (dim == 3)
                placeHydrogens3D(n);
        } else {
            AtomContainerManipulator.suppressHydrogens(container);
        }
        updateViews();
    }

    /*
     * Places the hydrogens from index first on around their neighbour:
     * pointing away from its other neighbours, spread at the tetrahedral
     * angle; on an atom with no other neighbour, one hydrogen along x and
     * the others opposite it.
     */
    private void placeHydrogens3D(int first) {
        Map<IAtom, List<IAtom>> added = new IdentityHashMap<>();
        List<IAtom> parents = new ArrayList<>();
        for (int i = first; i < container.getAtomCount(); i++) {
            IAtom h = container.getAtom(i);
            IAtom parent = container.getConnectedAtomsList(h).get(0);
            if (!added.containsKey(parent)) {
                added.put(parent, new ArrayList<>());
                parents.add(parent);
            }
            added.get(parent).add(h);
        }
        for (IAtom parent : parents) {
            Point3d c = parent.getPoint3d();
            if (c == null)
                continue;
            List<IAtom> hs = added.get(parent);
            Vector3d d = new Vector3d();
            Vector3d side = null;
            for (IAtom nb : container.getConnectedAtomsList(parent)) {
                if (!hs.contains(nb) && nb.getPoint3d() != null) {
                    Vector3d v = new Vector3d(c);
                    v.sub(nb.getPoint3d());
                    v.normalize();
                    d.add(v);
                    side = v;
                }
            }
            boolean lone = d.length() < 1e-6;
            if (lone)
                d.set(1, 0, 0);
            d.normalize();
            Vector3d u = new Vector3d();
            if (side != null)
                u.cross(d, side);
            if (u.length() < 1e-6)
                u.cross(d, (Math.abs(d.z) < 0.9) ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0));
            u.normalize();
            Vector3d w = new Vector3d();
            w.cross(d, u);

            int k = hs.size();
            int start = 0;
            if (lone || k == 1) {
                hs.get(0).setPoint3d(at(c, d, u, w, 0, 0));
                start = 1;
                if (lone)
                    d.negate();
            }
            for (int j = start; j < k; j++)
                hs.get(j).setPoint3d(at(c, d, u, w, H_ANGLE,
                                        2 * Math.PI * (j - start) / (k - start)));
        }
    }

    /*
     * The point at the hydrogen bond length from c, in the direction at angle
     * theta from d, turned by phi about d (u, w: unit vectors perpendicular to d).
     */
    private static Point3d at(Point3d c, Vector3d d, Vector3d u, Vector3d w,
                              double theta, double phi) {
        Point3d p = new Point3d(c);
        p.scaleAdd(H_BOND_LENGTH_3D * Math.cos(theta), d, p);
        p.scaleAdd(H_BOND_LENGTH_3D * Math.sin(theta) * Math.cos(phi), u, p);
        p.scaleAdd(H_BOND_LENGTH_3D * Math.sin(theta) * Math.sin(phi), w, p);
        return p;
    }

    /**
     * Perceives aromaticity (Daylight model) and marks the aromatic bonds.
     * @param type the aromatization method; this model has the Daylight one only
     */
    public void aromatize(int type) {
        try {
            AROMATICITY.apply(container);
        } catch (CDKException e) {
            // aromaticity cannot be perceived: the bonds stay as they were
        }
    }

    /**
     * Turns aromatic bonds into alternating single and double bonds.
     * Nothing changes when no Kekule form can be found.
     */
    public void dearomatize() {
        try {
            Kekulization.kekulize(container);
        } catch (CDKException e) {
            return;
        }
        for (IAtom atom : container.atoms())
            atom.setIsAromatic(false);
        for (IBond bond : container.bonds())
            bond.setIsAromatic(false);
    }
}
