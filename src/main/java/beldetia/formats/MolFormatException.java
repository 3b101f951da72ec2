package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a record cannot be read or written in its format.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Returns the innermost cause, or this exception if it has none. */
    public Throwable getFinalCause() {
        Throwable t = this;
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t;
    }
}
