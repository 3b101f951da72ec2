package beldetia.marvin.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves the picture of a cell as a PNG, JPEG or (animated) GIF image.
 * The file, the format, the magnification and the background are chosen
 * in a file chooser first.
 */
public class SaveImageTool {

    /** Background names shown in the file chooser. */
    private static final String[] BG_NAMES = {"As displayed", "White", "Black"};

    /** Backgrounds by name; null: the molecule background. */
    private static final Color[] BG_COLORS = {null, Color.white, Color.black};

    /** Delay between the frames of an animated GIF, in 1/100 s. */
    private static final int GIF_DELAY = 10;

    private MolPanel panel;

    /** The chosen file, null before the file chooser. */
    File file;

    /** The chosen format: "png", "jpeg" or "gif". */
    String format;

    /** The chosen magnification. */
    double magnification = 1;

    /** The chosen background, null for the molecule background. */
    Color background;

    /**
     * @param panel the panel whose cells are saved
     */
    public SaveImageTool(MolPanel panel) {
        this.panel = panel;
    }

    /**
     * Shows the file chooser with the magnification and background fields.
     * @param mode the formats offered: 1 PNG and JPEG, 2 GIF, 3 all of them
     * @return false if cancelled
     */
    public boolean showFileChooser(int mode) {
        JFileChooser chooser = new JFileChooser(
                file != null ? file.getParentFile() : null);
        chooser.setAcceptAllFileFilterUsed(false);
        if ((mode & 1) != 0) {
            chooser.addChoosableFileFilter(
                    new FileNameExtensionFilter("PNG image", "png"));
            chooser.addChoosableFileFilter(
                    new FileNameExtensionFilter("JPEG image", "jpg", "jpeg"));
        }
        if ((mode & 2) != 0) {
            chooser.addChoosableFileFilter(
                    new FileNameExtensionFilter("GIF image (animated)", "gif"));
        }
        chooser.setFileFilter(chooser.getChoosableFileFilters()[0]);

        JSpinner magField = new JSpinner(
                new SpinnerNumberModel(magnification, 0.1, 20.0, 0.5));
        JComboBox bgBox = new JComboBox(BG_NAMES);
        for (int i = 0; i < BG_COLORS.length; i++) {
            if (Objects.equals(BG_COLORS[i], background)) {
                bgBox.setSelectedIndex(i);
            }
        }
        JPanel fields = new JPanel(new GridLayout(4, 1));
        fields.add(new JLabel("Magnification:"));
        fields.add(magField);
        fields.add(new JLabel("Background:"));
        fields.add(bgBox);
        JPanel accessory = new JPanel();
        accessory.add(fields);
        chooser.setAccessory(accessory);

        if (chooser.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        File f = chooser.getSelectedFile();
        FileNameExtensionFilter filter =
            (FileNameExtensionFilter) chooser.getFileFilter();
        String name = f.getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (!ext.equals("png") && !ext.equals("jpg") && !ext.equals("jpeg")
            && !ext.equals("gif")) {
            ext = filter.getExtensions()[0];
            f = new File(f.getPath() + "." + ext);
        }
        file = f;
        format = ext.equals("jpg") ? "jpeg" : ext;
        magnification = ((Number) magField.getValue()).doubleValue();
        background = BG_COLORS[bgBox.getSelectedIndex()];
        return true;
    }

    /**
     * Creates the images to paint into, of the magnified size, filled
     * with the chosen background.
     * @param size    the size of the cell
     * @param molbg   the molecule background, used when none was chosen
     * @param scale   the painter's scale
     * @param nImages the number of images (frames)
     * @return ExportGraphics objects, or null if no file was chosen
     */
    public Object[] createInitialImages(Dimension size, Color molbg,
                                        double scale, int nImages) {
        if (file == null) {
            return null;
        }
        int w = (int) Math.round(size.width * magnification);
        int h = (int) Math.round(size.height * magnification);
        Color bg = background != null ? background : molbg;
        Object[] images = new Object[nImages];
        for (int i = 0; i < nImages; i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(bg);
            g.fillRect(0, 0, w, h);
            g.dispose();
            images[i] = new ExportGraphics(img, magnification);
        }
        return images;
    }

    public double getMagnification() {
        return magnification;
    }

    /** @return the chosen background, or null for the molecule background */
    public Color getBackground() {
        return background;
    }

    /** @return the CallbackIface that writes the images in the chosen format */
    public Object getExportModule() {
        return new ImageExport(file, format);
    }

    /**
     * Writes the images to the chosen file, reporting a failure through
     * the panel's error display.
     * @param images the ExportGraphics objects painted into
     */
    public void exportImage(Object[] images) {
        Object err = ((CallbackIface) getExportModule()).callback("write", images);
        if (err != null) {
            panel.getErrorDisplay().error("Cannot save image " + file,
                                          (Throwable) err);
        }
    }

    /**
     * Writes images with ImageIO. Calls: "initGraphics" (a Graphics2D) sets
     * its rendering hints; "write" (the ExportGraphics array) writes the
     * file and returns the IOException if it fails.
     */
    private static class ImageExport implements CallbackIface {

        private File file;
        private String format;

        ImageExport(File file, String format) {
            this.file = file;
            this.format = format;
        }

        public Object callback(String name, Object arg) {
            if (name.equals("initGraphics")) {
                // GIF has 256 colours: no antialiasing
                Object aa = format.equals("gif") ?
                    RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON;
                ((Graphics2D) arg).setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
            } else if (name.equals("write")) {
                Object[] images = (Object[]) arg;
                try {
                    if (format.equals("gif")) {
                        writeGif(images);
                    } else if (!ImageIO.write(((ExportGraphics) images[0]).getImage(),
                                              format, file)) {
                        throw new IOException("No writer for " + format);
                    }
                } catch (IOException e) {
                    return e;
                }
            }
            return null;
        }

        /** Writes the images as the frames of a looping animated GIF. */
        private void writeGif(Object[] images) throws IOException {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            try (OutputStream os = new FileOutputStream(file);
                 ImageOutputStream out = ImageIO.createImageOutputStream(os)) {
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
                for (int i = 0; i < images.length; i++) {
                    BufferedImage img = ((ExportGraphics) images[i]).getImage();
                    IIOMetadata md = writer.getDefaultImageMetadata(
                            ImageTypeSpecifier.createFromRenderedImage(img), null);
                    String mdFormat = md.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(mdFormat);
                    IIOMetadataNode gce = child(root, "GraphicControlExtension");
                    gce.setAttribute("disposalMethod", "none");
                    gce.setAttribute("userInputFlag", "FALSE");
                    gce.setAttribute("transparentColorFlag", "FALSE");
                    gce.setAttribute("delayTime", String.valueOf(GIF_DELAY));
                    gce.setAttribute("transparentColorIndex", "0");
                    if (i == 0) {
                        // NETSCAPE2.0 extension: loop for ever
                        IIOMetadataNode exts = child(root, "ApplicationExtensions");
                        IIOMetadataNode ext = new IIOMetadataNode("ApplicationExtension");
                        ext.setAttribute("applicationID", "NETSCAPE");
                        ext.setAttribute("authenticationCode", "2.0");
                        ext.setUserObject(new byte[] {1, 0, 0});
                        exts.appendChild(ext);
                    }
                    md.setFromTree(mdFormat, root);
                    writer.writeToSequence(new IIOImage(img, null, md), null);
                }
                writer.endWriteSequence();
            } finally {
                writer.dispose();
            }
        }

        /** Finds the named child of a metadata node, adding it if missing. */
        private static IIOMetadataNode child(IIOMetadataNode node, String name) {
            for (int i = 0; i < node.getLength(); i++) {
                if (node.item(i).getNodeName().equals(name)) {
                    return (IIOMetadataNode) node.item(i);
                }
            }
            IIOMetadataNode c = new IIOMetadataNode(name);
            node.appendChild(c);
            return c;
        }
    }
}
