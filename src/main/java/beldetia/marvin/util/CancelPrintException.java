package beldetia.marvin.util;

/**
 * Thrown when the user cancels printing in the print settings.
 */
public class CancelPrintException extends Exception {
}
