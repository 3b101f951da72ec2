/*
 * Drives a ViewPanel built by Panels.create, passing name/value parameter pairs and a UserSettings
 * backed by a file in a temporary directory. The tests read parameters through "|"-separated
 * alternative names and check that the preferences panel shows values set on the view. They also
 * check copy and paste between cells through the clipboard. The last test checks that display
 * choices made through the View menu are written by exit and read back by a new panel using the
 * same settings file.
 */
package beldetia.marvin.common.swing;

import static beldetia.marvin.view.swing.Panels.create;
import static beldetia.marvin.view.swing.Panels.item;
import static beldetia.marvin.view.swing.Panels.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panel's parameters, clipboard and display settings, through ViewPanel. */
class MolPanelTest {

    @TempDir
    File dir;

    @Test
    void parameterAlternativesTakeTheFirstSet() throws Exception {
        UserSettings us = new UserSettings(new File(dir, "s"));
        // Parameters follow the settings as name, value pairs; winScale is absent here, so
        // "winScale|mag" is expected to fall back to mag.
        ViewPanel p = create(us, "mag", "3", "cols", "2", "cell0", "CCO");
        assertEquals("3", p.getParameter("winScale|mag"));
        assertEquals(3.0, p.getWinScale());
        // When none of the alternatives is given, the lookup yields null.
        assertNull(p.getParameter("nothing|none"));
        // With both names set, the first alternative listed wins: "winScale|mag" gives 5.
        // "mag2|winScale" also gives 5 because mag2 is unset.
        p = create(us, "winScale", "5", "mag", "3");
        assertEquals("5", p.getParameter("winScale|mag"));
        assertEquals("5", p.getParameter("mag2|winScale"));
    }

    @Test
    void preferencesShowTheView() throws Exception {
        ViewPanel p = create(new UserSettings(new File(dir, "s")), "cell0", "CCO");
        p.setViewColorScheme("mono");
        p.setViewImplicitH("off");
        p.setViewExplicitH(false);
        // The panel is expected to pair labels with controls, so the controls sit at indices 1, 3
        // and 5: color scheme, implicit H and explicit H.
        Container prefs = ((MolPanel) p).createPreferencesPanel();
        assertEquals("Color scheme", ((JLabel) prefs.getComponent(0)).getText());
        assertEquals("mono", ((JComboBox) prefs.getComponent(1)).getSelectedItem());
        assertEquals("off", ((JComboBox) prefs.getComponent(3)).getSelectedItem());
        assertFalse(((AbstractButton) prefs.getComponent(5)).isSelected());
    }

    @Test
    void copyAndPasteThroughTheClipboard() throws Exception {
        ViewPanel p = create(new UserSettings(new File(dir, "s")),
                             "cols", "2", "cell0", "CCO", "cell1", "c1ccccc1");
        // Cells load asynchronously, so both documents must exist before a cell is selected.
        waitFor(() -> p.getDocument(0) != null && p.getDocument(1) != null);
        p.setSelectedCellIndex(0);
        // Pasting ethanol from cell 0 into cell 1 is expected to replace the benzene there,
        // leaving 3 heavy atoms.
        p.doCopy();
        p.setSelectedCellIndex(1);
        p.doPaste();
        assertEquals(3, p.getDocument(1).getPrimaryMolecule().getAtomCount());

        p.setSelectedCellIndex(1);
        // copySMILES acts on the selected cell, which now holds ethanol, and is expected to fill
        // the panel's own clipboard molecule.
        p.getCommonActions().getCopySMILES().actionPerformed(
                new ActionEvent(p, 0, "copySMILES"));
        assertEquals(3, p.getMClipboardMol().getAtomCount());
    }

    @Test
    void displaySettingsFromTheViewMenuSurviveARestart() throws Exception {
        File f = new File(dir, "settings.properties");
        ViewPanel p = create(new UserSettings(f), "cell0", "CCO");
        waitFor(() -> p.getDocument(0) != null);
        p.setCleanDim(2);
        JMenu view = new JMenu();
        p.addViewSubmenus(view, true);
        view.add(p.createTransformMenu(true));
        // Menu entries are found by their text; the clicks set the rendering, the color scheme,
        // implicit H to Off, toggle explicit H off, and choose 3D rotation as the navigation mode.
        item(view, "Ball and Stick").doClick();
        item(view, "Monochrome").doClick();
        item(view, "Off").doClick();
        item(view, "Explicit Hydrogens").doClick();
        item(view, "Rotate in 3D").doClick();
        p.setMolbg(Color.yellow);
        assertEquals("ballstick", p.getRendering());
        assertFalse(p.getExplicitH());
        // exit is expected to write the settings file, which the next assertion checks.
        p.exit();
        assertTrue(f.isFile());

        // A fresh UserSettings reads the same file, so every value checked below must have been
        // persisted.
        UserSettings us = new UserSettings(f);
        assertEquals("rot3d", us.getViewNavmode2d());
        ViewPanel q = create(us, "cell0", "CCO");
        q.setCleanDim(2);
        assertEquals("ballstick", q.getRendering());
        assertEquals("mono", q.getColorScheme());
        assertEquals("off", q.getImplicitH());
        assertFalse(q.getExplicitH());
        assertEquals(Color.yellow, q.getMolbg());
    }
}
