package beldetia.struc;

/**
 * The global properties of a document source, handed from the source
 * to the viewer. The formats read here carry none.
 */
public class MPropertyContainer {
}
