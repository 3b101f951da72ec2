package beldetia.license;

/**
 * A module whose use depends on the licence environment it runs in.
 */
public interface Licensable {

    /** Sets the licence environment, for example "Single". */
    void setLicenseEnvironment(String env);
}
