package beldetia.marvin.util;

/**
 * An object that answers named calls from the modules it works with.
 */
public interface CallbackIface {

    /**
     * Performs the named call.
     * @param name the name of the call
     * @param arg  its argument, or null
     * @return the result, or null
     */
    Object callback(String name, Object arg);
}
