/*
 * Stand-in for the Marvin renderer: a plain version of the settings that the
 * painters of one panel share.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

/**
 * Settings shared by the painters of a panel: background, transparent mode,
 * rendering, display quality, base font, display options and the visibility
 * of valence errors.
 * <p>
 * Display option bits: 0x7 colour scheme (0 mono, 1 cpk, 2 shapely,
 * 3 group), 0x38 rendering (0 wireframe, 0x08 wireknobs, 0x10 sticks,
 * 0x18 ballstick, 0x20 spacefill), 0xC0 implicit H (0 off, 0x40 hetero,
 * 0x80 heteroterm, 0xC0 all), 0x4000000 R-group labels.
 */
public class MolPainterCommon {

    static final int COLORSCHEME_MASK = 0x7;
    static final int MONO_SCHEME = 0;
    static final int CPK_SCHEME = 1;
    static final int RENDERING_MASK = 0x38;
    static final int IMPLICITH_MASK = 0xC0;
    /** Display option bit: explicit hydrogen atoms are not drawn. */
    static final int EXPLICITH_OFF = 0x100;
    static final int IMPLICITH_HETERO = 0x40;
    static final int IMPLICITH_HETEROTERM = 0x80;
    static final int IMPLICITH_ALL = 0xC0;

    /** Rendering names, indexed by the rendering bits shifted right by 3. */
    static final String[] RENDERINGS = {
        "wireframe", "wireknobs", "sticks", "ballstick", "spacefill"
    };

    Color background = Color.white;
    Color transparentBackground = null;
    int dispopts = CPK_SCHEME | IMPLICITH_HETEROTERM;
    int dispQuality = 1;
    Font baseFont = new Font("SansSerif", Font.PLAIN, 12);
    boolean valenceErrorVisible = true;
    private CallbackIface dimRendering;

    /** Tells whether a colour is light (dark drawing on it reads well). */
    public static boolean isLight(Color c) {
        return 0.299*c.getRed() + 0.587*c.getGreen() + 0.114*c.getBlue() >= 128;
    }

    /** Sets the background the molecules are drawn on. */
    public void setBackground(Color c) {
        background = c;
    }

    /**
     * Switches transparent mode on (the molecule is drawn without a
     * background of its own onto an image of the given background colour,
     * for the component c) or off when background is null.
     */
    public void setTransparentMode(Color background, Component c) {
        transparentBackground = background;
    }

    /** Returns the rendering name: wireframe, wireknobs, sticks, ballstick or spacefill. */
    public String getRendering() {
        int i = (dispopts & RENDERING_MASK) >> 3;
        return i < RENDERINGS.length ? RENDERINGS[i] : RENDERINGS[0];
    }

    /** Sets the rendering by its name; an unknown name means wireframe. */
    public void setRendering(String rendering) {
        int r = 0;
        for (int i = 0; i < RENDERINGS.length; i++) {
            if (RENDERINGS[i].equalsIgnoreCase(rendering)) {
                r = i;
            }
        }
        dispopts = (dispopts & ~RENDERING_MASK) | (r << 3);
    }

    /**
     * Sets where the rendering of the molecules of a dimension (2 or 3) is
     * found: its callback answers the Integer dimension with the rendering
     * name; null: it is the current rendering.
     */
    public void setDimRendering(CallbackIface f) {
        dimRendering = f;
    }

    /** Returns the rendering the molecules of the dimension are painted with. */
    String getRendering(int dim) {
        return dimRendering != null
               ? (String) dimRendering.callback("getRendering", Integer.valueOf(dim))
               : getRendering();
    }

    /** Returns the display quality: 0 fast (while dragging), 1 smooth. */
    public int getDispQuality() {
        return dispQuality;
    }

    /** Sets the display quality: 0 fast, 1 smooth (antialiased). */
    public void setDispQuality(int q) {
        dispQuality = q;
    }

    /** Returns the font the atom label fonts are derived from. */
    public Font getBaseFont() {
        return baseFont;
    }

    /** Sets the font the atom labels are derived from. */
    public void setBaseFont(Font f) {
        baseFont = f;
    }

    /** Returns the display option bits. */
    public int getDispopts() {
        return dispopts;
    }

    /** Sets the display option bits (colour scheme, rendering, implicit H, ...). */
    public void setDispopts(int dispopts) {
        this.dispopts = dispopts;
    }

    /** Sets whether atoms with a valence error are marked. */
    public void setValenceErrorVisibleInView(boolean visible) {
        valenceErrorVisible = visible;
    }

    /** The background colours are chosen against. */
    Color getEffectiveBackground() {
        return transparentBackground != null ? transparentBackground : background;
    }

    /** The colour of plain bonds and carbon labels. */
    Color getForeground() {
        return isLight(getEffectiveBackground()) ? Color.black : Color.white;
    }
}
