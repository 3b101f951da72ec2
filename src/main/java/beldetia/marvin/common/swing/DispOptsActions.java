package beldetia.marvin.common.swing;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

/**
 * The display option actions of a panel: navigation mode, rendering,
 * colour scheme, implicit and explicit hydrogens and background.
 * A choice made here also becomes the user's default.
 */
public class DispOptsActions {

    /** Navigation modes, indexed by the mode value / 8. */
    static final String[] NAVMODES = { "transl", "zoom", "rotZ", "rot3d", "zoomRot" };
    private static final String[] NAVMODE_LABELS = { "&Translate", "&Zoom",
        "Rotate in &Plane", "Rotate in &3D", "Zoom and &Rotate" };
    /** Renderings, indexed by the display option bits 0x38 >> 3. */
    static final String[] RENDERINGS = { "wireframe", "wireknobs", "sticks", "ballstick", "spacefill" };
    private static final String[] RENDERING_LABELS = { "&Wireframe",
        "Wireframe with &Knobs", "&Sticks", "&Ball and Stick", "Space&fill" };
    /** Colour schemes, indexed by the display option bits 0x7. */
    static final String[] COLOR_SCHEMES = { "mono", "cpk", "shapely", "group" };
    private static final String[] COLOR_SCHEME_LABELS = { "&Monochrome", "&CPK",
        "&Shapely", "&Group" };
    /** Implicit hydrogen displays, indexed by the display option bits 0xC0 >> 6. */
    static final String[] IMPLICIT_HS = { "off", "hetero", "heteroterm", "all" };
    private static final String[] IMPLICIT_H_LABELS = { "&Off", "On &Hetero Atoms",
        "On Hetero and &Terminal Atoms", "On &All Atoms" };

    private MolPanel panel;
    final ToggleButtonActionGroup navmode;
    final ToggleButtonActionGroup rendering;
    final ToggleButtonActionGroup colorScheme;
    final ToggleButtonActionGroup implicitH;
    final ToggleButtonAction explicitH;
    final MAction background;

    /** @param map the navigation mode index of each navigation menu item, or null */
    DispOptsActions(MolPanel p, int[] map) {
        panel = p;
        String[] names = new String[NAVMODES.length];
        String[] labels = new String[NAVMODES.length];
        for (int i = 0; i < names.length; i++) {
            int m = map != null && i < map.length ? map[i] : i;
            names[i] = NAVMODES[m];
            labels[i] = NAVMODE_LABELS[m];
        }
        navmode = group(0, names, labels);
        rendering = group(1, RENDERINGS, RENDERING_LABELS);
        colorScheme = group(2, COLOR_SCHEMES, COLOR_SCHEME_LABELS);
        implicitH = group(3, IMPLICIT_HS, IMPLICIT_H_LABELS);
        explicitH = new ToggleButtonAction("explicitH", "&Explicit Hydrogens") {
            protected void doAction(ActionEvent e) {
                panel.setViewExplicitH(isSelected());
            }
        };
        background = CommonActions.action("background", "&Background Color...", null, new Runnable() {
            public void run() {
                chooseBackground();
            }
        });
    }

    /** The navigation modes in menu order. */
    public ToggleButtonActionGroup getNavmodeActions() {
        return navmode;
    }

    /** Selects the action of the group whose command is the name. */
    static void select(ToggleButtonActionGroup group, String name) {
        ToggleButtonAction[] actions = group.getActions();
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].getActionCommand().equals(name)) {
                group.setSelectedIndex(i);
            }
        }
    }

    private ToggleButtonActionGroup group(int kind, String[] names, String[] labels) {
        ToggleButtonAction[] actions = new ToggleButtonAction[names.length];
        for (int i = 0; i < names.length; i++) {
            actions[i] = new Choice(kind, names[i], labels[i]);
        }
        return new ToggleButtonActionGroup(actions);
    }

    private void chooseBackground() {
        Color c = JColorChooser.showDialog(panel, "Background Color", panel.getMolbg());
        if (c != null) {
            panel.setMolbg(c);
            panel.setDefaultMolbg(c);
        }
    }

    /** One of the choices of a group. */
    private class Choice extends ToggleButtonAction {
        private int kind;

        Choice(int kind, String name, String label) {
            super(name, label);
            this.kind = kind;
        }

        protected void doAction(ActionEvent e) {
            setSelected(true);
            String v = getActionCommand();
            switch (kind) {
            case 0:
                panel.setNavmode(v);
                panel.setDefaultNavmode(v);
                break;
            case 1:
                panel.setRendering(v);
                panel.setDefaultRendering(v);
                break;
            case 2:
                panel.setViewColorScheme(v);
                panel.colorSchemeChangedFromGUI = true;
                break;
            default:
                panel.setViewImplicitH(v);
            }
        }
    }
}
