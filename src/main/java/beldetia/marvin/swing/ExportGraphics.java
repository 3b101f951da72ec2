package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * An image to export, painted at a magnification.
 */
public class ExportGraphics {

    private BufferedImage image;
    private double magnification;

    /**
     * @param image         the image painted into
     * @param magnification the scale of the painting
     */
    public ExportGraphics(BufferedImage image, double magnification) {
        this.image = image;
        this.magnification = magnification;
    }

    /**
     * Gets a graphics that paints into the image, scaled by the
     * magnification, with the rendering hints the export module sets.
     * @param exportModule the module that writes the image
     * @return a Graphics2D
     */
    public Graphics getGraphics2D(CallbackIface exportModule) {
        Graphics2D g = image.createGraphics();
        g.scale(magnification, magnification);
        exportModule.callback("initGraphics", g);
        return g;
    }

    public BufferedImage getImage() {
        return image;
    }
}
