package beldetia.struc;

import org.openscience.cdk.interfaces.IBond;

/**
 * A bond of a molecule: a view over a CDK bond that also holds the set
 * sequence number which the document's bond set colours apply to.
 */
public class MolBond {
    private final MoleculeGraph graph;
    final IBond bond;
    private int setSeq = 0;

    MolBond(MoleculeGraph graph, IBond bond) {
        this.graph = graph;
        this.bond = bond;
    }

    /** The bond type: 1, 2 or 3 for single, double and triple, 4 for aromatic. */
    public int getType() {
        if (bond.isAromatic())
            return 4;
        IBond.Order order = bond.getOrder();
        return (order != null) ? order.numeric() : 0;
    }

    public MolAtom getAtom1() {
        return graph.viewOf(bond.getBegin());
    }

    public MolAtom getAtom2() {
        return graph.viewOf(bond.getEnd());
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int set) {
        setSeq = set;
    }
}
