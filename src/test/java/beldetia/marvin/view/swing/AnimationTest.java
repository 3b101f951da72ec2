/*
 * Drives a ViewPanel through its spin, movie, image-saving and RasMol script calls. It checks the
 * results by transforming a fixed point with the painter's rotation or by measuring the painted
 * pixel extent. Each test calls start, which builds the panel, waits until cell 0 has a document
 * and paints that cell once on the event thread. The panel is destroyed after each test. Timed
 * checks sleep on the test thread between event-thread blocks so that the animation timer can
 * advance.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.swing.SaveImageTool;
import beldetia.struc.DPoint3;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Animation and RasMol scripts through a ViewPanel. */
class AnimationTest {

    @TempDir
    Path dir;

    private ViewPanel panel;

    /** Starts the panel and paints cell 0 once loaded. */
    private void start(String... params) throws Exception {
        panel = Panels.start(dir, params);
        // The wait also ends once anything has been written to ERR, so a failed load does not hold
        // the test for the whole poll timeout.
        waitFor(() -> panel.getDocument(0) != null || ERR.size() > 0);
        onEdt(() -> {
            // The canvas gets a fixed 200 x 200 size before its first paint, so later painter
            // reads start from a painted cell.
            panel.getCanvas(0).setSize(200, 200);
            panel.getCanvas(0).paint(new BufferedImage(200, 200, 1).getGraphics());
        });
    }

    @AfterEach
    void stop() throws Exception {
        onEdt(() -> panel.destroy());
    }

    private String file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /** Where the painter puts (1, 2, 3). */
    private DPoint3 probe() {
        DPoint3 p = new DPoint3(1, 2, 3);
        // The transform changes p in place. Two probes differ only if the view's rotation changed
        // between them.
        panel.getPainter(0).getRTransform().transform(p);
        return p;
    }

    private static void same(DPoint3 a, DPoint3 b, boolean same) {
        // Compares the points by the sum of their coordinate differences, with anything under 1e-6
        // counting as equal. With same set to false the assertion fails when the points coincide.
        double d = Math.abs(a.x - b.x) + Math.abs(a.y - b.y) + Math.abs(a.z - b.z);
        assertEquals(same, d < 1e-6);
    }

    @Test
    void playPauseRewind() throws Exception {
        start("cell0", "c1ccccc1O", "spin0", "30,0,1,0");
        DPoint3[] p = new DPoint3[2];
        onEdt(() -> {
            p[0] = probe();
            panel.doStartrot(true);
            assertTrue(panel.isAnimated(0));
            assertEquals("0", panel.getAnimated());
            assertEquals(12, panel.getSpinAnimLength(0));
        });
        // The 400 ms pause lets the running spin move the view, so the next probe must differ from
        // p[0].
        Thread.sleep(400);
        onEdt(() -> {
            same(p[0], probe(), false);
            panel.doStartrot(false);
            assertFalse(panel.isAnimated(0));
            p[1] = probe();
        });
        // After stopping, a 300 ms pause with an unchanged probe shows that no rotation continues
        // in the background.
        Thread.sleep(300);
        onEdt(() -> {
            same(p[1], probe(), true);
            // Rewind must bring the view back to the orientation recorded before the spin started.
            panel.doRewind();
            same(p[0], probe(), true);
        });
    }

    @Test
    void movieOfConformersPlays() throws Exception {
        start("mol", sdf(dir, "CCO", "CCO", "CCO"));
        onEdt(() -> {
            assertEquals(3, panel.getAnimLength(0));
            assertTrue(panel.isAnimated(0));
        });
        // Each sampled animation index sets its own bit. Twenty samples 50 ms apart must hit
        // frames 0, 1 and 2, giving 1 | 2 | 4 = 7.
        int[] seen = new int[1];
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            onEdt(() -> seen[0] |= 1 << panel.getCanvas(0).getAnimIndex());
        }
        assertEquals(7, seen[0]);
    }

    @Test
    void quantSpinAndDragToSpin() throws Exception {
        start("cell0", "CCN", "spin", "25");
        onEdt(() -> {
            panel.doStartrot(true);
            assertEquals(14, panel.getSpinAnimLength(0));
            // A new spin value followed by doQuantSpin changes the frame count from 14 to 13.
            panel.setSpin(0, new double[] {0.5, 1, 0, 0});
            panel.doQuantSpin();
            assertEquals(13, panel.getSpinAnimLength(0));
            ViewCanvas c = panel.getCanvas(0);
            panel.setDefaultNavmode("rot3d");
            panel.setNavmode("rot3d");
            // A press at (50, 50) and a drag to (90, 50) in rot3d mode must change the spin, so
            // the frame count no longer stays at 13.
            c.mousePressed(new MouseEvent(c, 501, 1000, 0, 50, 50, 1, false, 1));
            c.mouseDragged(new MouseEvent(c, 506, 1100, 0, 90, 50, 1, false, 1));
            assertNotEquals(13, panel.getSpinAnimLength(0));
            panel.doSetDragToSpin(false);
            assertFalse(panel.isAnimated(0));
        });
    }

    @Test
    void savedImageHasAFramePerStepOfATurn() throws Exception {
        start("cell0", "CCO", "spin0", "40,0,1,0");
        File gif = dir.resolve("a.gif").toFile();
        onEdt(() -> {
            // Sets the tool's private file and format fields through reflection, as its chooser
            // would, so saveImage writes the file without a dialog.
            choose(panel.getSaveImageTool(), "file", gif, "format", "gif");
            panel.doStartrot(true);
            DPoint3 before = probe();
            panel.getCanvas(0).saveImage();
            // Writing the animated image must leave the view's rotation where it was.
            same(before, probe(), true);
        });
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(gif));
        // getNumImages(true) scans the whole GIF to count its frames.
        assertEquals(9, r.getNumImages(true));
    }

    /** The extent of the drawing in cell i, painted 200 x 200. */
    private Rectangle drawn(int i) {
        BufferedImage img = new BufferedImage(200, 200, 1);
        panel.getCanvas(i).setSize(200, 200);
        panel.getCanvas(i).paint(img.getGraphics());
        return Panels.drawn(img);
    }

    @Test
    void rasmolScriptLoadsRotatesZooms() throws Exception {
        // Builds three cells in one row. Script 1 comes from a file that starts with a comment
        // line; it rotates, zooms to 50 and centres. Script 2 is given inline and translates by 3
        // along x.
        String m = sdf(dir, "CCCCCCCCO");
        start("rows", "1", "cols", "3", "cell0", m, "script1",
              file("s.spt", "# c\nload " + m + "\nrotate x 180\nzoom 50\ncentre 2\nrefresh"),
              "script2", "load " + m + "\ntranslate x 3");
        waitFor(() -> panel.getDocument(0) != null && panel.getDocument(1) != null
                && panel.getDocument(2) != null);
        onEdt(() -> {
            Rectangle r = drawn(0), z = drawn(1), t = drawn(2);
            // At zoom 50 the drawing must be half as wide as the plain cell, within 3 pixels, with
            // the same horizontal centre.
            assertEquals(r.width / 2.0, z.width, 3);
            assertEquals(r.getCenterX(), z.getCenterX(), 2);
            assertEquals(r.height, t.height);
            // The expected shift is 3 times the painter scale divided by 1.54, within 2 pixels.
            assertEquals(3 * panel.getPainter(2).getScale() / 1.54, t.x - r.x, 2);
            DPoint3 c = new DPoint3();
            panel.getCenter(1, c);
            // The centre must fall on zero-based atom 1, which is what the script's "centre 2"
            // selects.
            assertEquals(panel.getDocument(1).getPrimaryMolecule().getAtom(1).getX(), c.x, 1e-9);
        });
    }

    @Test
    void badRasmolCommandNamesItsLine() throws Exception {
        String err = stderr(() -> start("rows", "1", "cols", "1", "script0",
                                        file("b.spt", "zap\nrotate y 10\nspin on\n")));
        assertTrue(err.contains("Error: Error in rasmol script"), err);
        assertTrue(err.contains("line 3: spin on"), err);
    }
}
