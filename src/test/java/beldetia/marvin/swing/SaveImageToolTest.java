package beldetia.marvin.swing;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveImageToolTest {

    @TempDir
    File dir;

    /** Sets what the file chooser would, paints n frames and exports them. */
    private SaveImageTool export(String format, int n) {
        SaveImageTool tool = new SaveImageTool(null);
        tool.file = new File(dir, "cell." + format);
        tool.format = format;
        tool.magnification = 2.5;
        Object[] images = tool.createInitialImages(new Dimension(40, 30), Color.yellow, 20, n);
        for (int i = 0; i < n; i++) {
            Graphics2D g = (Graphics2D) ((ExportGraphics) images[i])
                .getGraphics2D((CallbackIface) tool.getExportModule());
            g.setColor(Color.blue);
            g.fillRect(0, 0, 10, 10);
        }
        tool.exportImage(images);
        return tool;
    }

    @Test
    void pngAtMagnifiedSize() throws Exception {
        BufferedImage img = ImageIO.read(export("png", 1).file);
        assertEquals(100, img.getWidth());
        assertEquals(75, img.getHeight());
        assertEquals(Color.blue.getRGB(), img.getRGB(24, 24));
        assertEquals(Color.yellow.getRGB(), img.getRGB(26, 26));
    }

    @Test
    void animatedGifHasAFramePerImage() throws Exception {
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(export("gif", 3).file));
        assertEquals(3, r.getNumImages(true));
        assertEquals(100, r.getWidth(2));
    }

    @Test
    void noImagesBeforeAFileIsChosen() {
        assertNull(new SaveImageTool(null).createInitialImages(new Dimension(4, 4), Color.white, 1, 1));
    }
}
