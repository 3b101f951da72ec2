package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupKey;
import org.openscience.cdk.sgroup.SgroupType;

/**
 * A molecule: a molecular graph with its document, its properties (the data
 * fields of an SDF record) and its superatom S-groups, which can be
 * contracted (drawn as their label) or expanded.
 */
public class Molecule extends MoleculeGraph {
    private MDocument document;
    private final Object lock = new Object();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    /** An empty molecule. */
    public Molecule() {
        this(BUILDER.newAtomContainer());
    }

    /** A molecule over the given CDK container. */
    public Molecule(IAtomContainer ac) {
        super(ac);
    }

    /** True if the molecule has no atoms. */
    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    /** The document holding this molecule, or null. */
    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument doc) {
        document = doc;
    }

    /** The object to synchronize on while changing or reading the structure. */
    public Object getLock() {
        return lock;
    }

    /**
     * A deep copy, with the set sequence numbers and the properties
     * (molecule values copied too); it belongs to no document.
     */
    public Molecule cloneMolecule() {
        Molecule m;
        try {
            m = new Molecule(container.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < getAtomCount(); i++)
            m.getAtom(i).setSetSeq(getAtom(i).getSetSeq());
        for (int i = 0; i < getBondCount(); i++)
            m.getBond(i).setSetSeq(getBond(i).getSetSeq());
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            Object v = e.getValue();
            m.properties.put(e.getKey(),
                             (v instanceof Molecule) ? ((Molecule) v).cloneMolecule() : v);
        }
        return m;
    }

    /** The value of a property: a String or a Molecule, null if not set. */
    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    /** Sets a property (a String or a Molecule); null removes it. */
    public void setPropertyObject(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    /** The property keys in the order they were set. */
    public String[] getPropertyKeys() {
        return properties.keySet().toArray(new String[0]);
    }

    /** Contracts the superatom S-groups; returns whether any changed. */
    public boolean contractSgroups() {
        return setSgroupsContracted(true);
    }

    /** Expands the superatom S-groups; returns whether any changed. */
    public boolean expandSgroups() {
        return setSgroupsContracted(false);
    }

    /** Shows the superatom S-groups contracted (true) or expanded. */
    public void setGUIContracted(boolean b) {
        setSgroupsContracted(b);
    }

    /**
     * The label of a contracted superatom group whose first atom is this one,
     * else null.
     */
    public String getContractedLabel(int atomIndex) {
        for (Sgroup sg : superatomGroups())
            if (isContracted(sg) && firstAtomIndex(sg) == atomIndex)
                return sg.getSubscript();
        return null;
    }

    /** True for an atom of a contracted superatom group other than its first. */
    public boolean isHiddenInContracted(int atomIndex) {
        IAtom atom = container.getAtom(atomIndex);
        for (Sgroup sg : superatomGroups())
            if (isContracted(sg) && sg.getAtoms().contains(atom)
                && firstAtomIndex(sg) != atomIndex)
                return true;
        return false;
    }

    /* the flag is the expansion attribute the molfile keeps (SDS EXP) */
    private boolean setSgroupsContracted(boolean contract) {
        boolean changed = false;
        for (Sgroup sg : superatomGroups()) {
            if (isContracted(sg) != contract) {
                sg.putValue(SgroupKey.CtabExpansion, !contract);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean isContracted(Sgroup sg) {
        return !Boolean.TRUE.equals(sg.getValue(SgroupKey.CtabExpansion));
    }

    private List<Sgroup> superatomGroups() {
        List<Sgroup> sgroups = container.getProperty(CDKConstants.CTAB_SGROUPS);
        List<Sgroup> superatoms = new ArrayList<>();
        if (sgroups != null) {
            for (Sgroup sg : sgroups)
                if (sg.getType() == SgroupType.CtabAbbreviation)
                    superatoms.add(sg);
        }
        return superatoms;
    }

    private int firstAtomIndex(Sgroup sg) {
        int first = -1;
        for (IAtom atom : sg.getAtoms()) {
            int i = container.indexOf(atom);
            if (first < 0 || i < first)
                first = i;
        }
        return first;
    }
}
