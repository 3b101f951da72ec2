package beldetia.marvin.util;

import beldetia.struc.MDocument;

/**
 * Atom and bond set colours of documents.
 */
public class ColorSetUtil {

    /** Number of atom and bond sets (set sequence numbers 0 to 63). */
    private static final int NSETS = 64;

    /**
     * Copies the colour modes and colours of all atom and bond sets.
     * @param from the document to copy from
     * @param to   the document to copy to
     */
    public static void copySets(MDocument from, MDocument to) {
        for (int i = 0; i < NSETS; i++) {
            // the RGB first: setting it switches the mode on
            to.setAtomSetRGB(i, from.getAtomSetRGB(i));
            to.setAtomSetColorMode(i, from.getAtomSetColorMode(i));
            to.setBondSetRGB(i, from.getBondSetRGB(i));
            to.setBondSetColorMode(i, from.getBondSetColorMode(i));
        }
    }
}
