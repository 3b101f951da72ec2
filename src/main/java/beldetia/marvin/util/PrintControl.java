package beldetia.marvin.util;

import java.awt.Component;

/**
 * A print module: a printer, a PDF writer or a print preview.
 */
public interface PrintControl {

    /** Sets the component whose molecules are printed. */
    void setContent(Component content);

    /**
     * Asks for the print settings.
     * @param allMoleculesMode 2: all molecules, 1: the visible ones, 0: the selected cell
     * @throws CancelPrintException if the user cancels
     */
    void initSettings(int allMoleculesMode) throws CancelPrintException;

    /** Prints. */
    void doPrint();
}
