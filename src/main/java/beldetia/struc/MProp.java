package beldetia.struc;

/**
 * A property value of a molecule (a data field of an SDF record).
 */
public class MProp {
    private final Object value;

    public MProp(Object value) {
        this.value = value;
    }

    /** The value: a String, or a Molecule for a molecule-valued field. */
    public Object getPropValue() {
        return value;
    }
}
