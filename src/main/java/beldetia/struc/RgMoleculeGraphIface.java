package beldetia.struc;

/**
 * A molecule with R-group definitions: a root structure and its R-groups.
 */
public interface RgMoleculeGraphIface {

    /** The root structure. */
    MoleculeGraph getRootG();
}
