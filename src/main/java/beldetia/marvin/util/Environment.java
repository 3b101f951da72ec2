package beldetia.marvin.util;

/**
 * Flags describing the environment the program runs in.
 */
public class Environment {

    /** Running as an applet in a browser. False for the desktop program. */
    public static boolean APPLET = false;

    /** Running without permission to read and write local files. */
    public static boolean UNTRUSTED = false;
}
