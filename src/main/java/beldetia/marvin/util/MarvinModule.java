package beldetia.marvin.util;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Component;

/**
 * Base of the modules that are loaded by name when first needed.
 */
public abstract class MarvinModule {

    /** Package prefix of the module names. */
    private static final String PREFIX = "beldetia.marvin.";

    /**
     * Sends a command to the module.
     * @param arg the command and its data
     * @return the result, or null
     */
    public abstract Object modfunc(Object arg);

    /**
     * Asks the module for a value.
     * @param arg what to get
     * @return the value, or null
     */
    public abstract Object getSomething(Object arg);

    /**
     * Creates a module with its no-argument constructor.
     * @param name   the class name relative to <code>beldetia.marvin</code>
     * @param parent the panel that reports a failure
     * @return the module, or null if it cannot be loaded
     */
    public static Object load(String name, Component parent) {
        return load(name, new Class[0], new Object[0], parent);
    }

    /**
     * Creates a module with the given constructor.
     * @param name     the class name relative to <code>beldetia.marvin</code>
     * @param argTypes the constructor's parameter types
     * @param args     the constructor's arguments
     * @param parent   the panel that reports a failure
     * @return the module, or null if it cannot be loaded
     */
    public static Object load(String name, Class[] argTypes, Object[] args,
                              Component parent) {
        try {
            Class c = Class.forName(PREFIX + name);
            return c.getConstructor(argTypes).newInstance(args);
        } catch (ReflectiveOperationException | LinkageError e) {
            if (parent instanceof MolPanel) {
                ((MolPanel) parent).getErrorDisplay().error(
                        "Cannot load module " + name, e);
            }
            return null;
        }
    }
}
