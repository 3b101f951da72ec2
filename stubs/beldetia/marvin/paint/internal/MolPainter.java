/*
 * Stand-in for the Marvin renderer: a plain molecule painter. Atoms are
 * projected through the rotation transform and scaled to the screen, bonds
 * are lines, atoms are labels or balls.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;

import org.openscience.cdk.atomtype.CDKAtomTypeMatcher;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IBond;

/**
 * Paints the primary molecule of a document, and the page grid of multipage
 * documents.
 * <p>
 * A point p of the molecule is first transformed by the rotation transform R
 * (rotation, zoom and translation); the transformed point q goes to the
 * screen at x = x0 + q.x*s/1.54, y = y0 - q.y*s/1.54, where s is the scale:
 * the length in pixels of a 1.54 units long C-C bond. In centralized mode
 * (x0, y0) puts the centre of the bounds (see setBoundsFor) in the middle of
 * the screen, else the bounds start at the top left corner.
 * <p>
 * The pages of a multipage document lie in the molecule's coordinates: page
 * (row, col) has its top left corner at (col*pageWidth, -row*pageHeight) and
 * page index row*columns + col.
 */
public class MolPainter {

    /** Length of a C-C bond in molecule units. */
    static final double BOND_LENGTH = 1.54;

    /** The largest scale maxScale gives, so that small molecules are not blown up. */
    static final double MAX_SCALE = 60;

    /** Van der Waals radius of the larger common atoms, in molecule units. */
    static final double MAX_RADIUS = 2.0;

    /** Margin in pixels around a page fitted to the screen. */
    static final double PAGE_MARGIN = 2.0;

    private final MolPainterCommon common;
    private CTransform3D rtransform = new CTransform3D();
    private CTransform3D initialTransform = new CTransform3D();
    private double minX, minY, minZ, maxX, maxY, maxZ;
    private Dimension screen = new Dimension(0, 0);
    private double scale = 28;
    private double atomSize = 0.4;
    private boolean centralized = false;
    private Font labelFont = null;
    /** The document of the bounds, whose dimension picks the rendering of pad(). */
    private MDocument boundsDoc;
    /**
     * The document of setRTransformFromDocument until its bounds are measured:
     * they leave out the zoom and translation applied in between (by a script).
     */
    private MDocument newDoc;

    /** Creates a painter with the given shared settings. */
    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    /** Returns the settings shared with the other painters of the panel. */
    public MolPainterCommon getCommon() {
        return common;
    }

    // ---------------------------------------------------------------
    // Transform

    /** Returns a copy of the rotation transform. */
    public CTransform3D getRTransform() {
        CTransform3D t = new CTransform3D();
        t.set(rtransform);
        return t;
    }

    /** Copies the rotation transform into dest. */
    public void getRTransform(CTransform3D dest) {
        dest.set(rtransform);
    }

    /** Sets the rotation transform (copied). */
    public void setRTransform(CTransform3D t) {
        rtransform.set(t);
    }

    /** Resets the rotation transform to identity; resetMolPainter returns to it. */
    public void setIdentityTransform() {
        rtransform.setIdentity();
        initialTransform.setIdentity();
    }

    /**
     * Makes the document's centre the rotation centre of the transform, so
     * that it turns and zooms about it; resetMolPainter returns to it.
     */
    public void setRTransformFromDocument(MDocument doc) {
        rtransform.setRotationCenter(doc.calcCenter(null));
        initialTransform.set(rtransform);
        newDoc = doc;
    }

    /**
     * Applies t after the rotation transform. When withBounds is false the
     * bounds stay, so the molecule moves on the screen; when true the bounds
     * are transformed too, and the molecule's centre keeps its place.
     */
    public void transform(CTransform3D t, boolean withBounds) {
        CTransform3D n = new CTransform3D();
        n.set(t);
        n.mul(rtransform);
        rtransform = n;
        if (withBounds) {
            double[] b = { minX, minY, minZ, maxX, maxY, maxZ };
            clearBounds();
            for (int i = 0; i < 8; i++) {
                DPoint3 p = new DPoint3(b[(i & 1) * 3], b[1 + (i & 2) / 2 * 3],
                                        b[2 + (i & 4) / 4 * 3]);
                t.transform(p);
                addToBounds(p);
            }
        }
    }

    /** Undoes the zoom of the rotation transform, keeping the molecule's centre in place. */
    public void initZoom() {
        double s = rtransform.getScale();
        if (s > 0 && s != 1) {
            CTransform3D z = new CTransform3D();
            z.setScale(1/s);
            transform(z, true);
        }
    }

    /** Returns to the initial transform and drops the cached fonts. */
    public void resetMolPainter() {
        rtransform.set(initialTransform);
        labelFont = null;
    }

    // ---------------------------------------------------------------
    // Bounds, screen and scale

    /**
     * Sets the bounds to the transformed atoms of the document (all frames
     * of a movie; see newDoc) and the estimated widths of their labels; no
     * atoms (or no document) give empty bounds at 0.
     */
    public void setBoundsFor(MDocument doc) {
        clearBounds();
        boundsDoc = doc;
        if (doc != null) {
            CTransform3D t = rtransform;
            if (doc == newDoc) {
                t = getRTransform();
                t.setScale(1);
                t.setTranslation(0, 0, 0);
                t.setRotationCenter(doc.calcCenter(null));
                newDoc = null;
            }
            MMoleculeMovie movie = doc.getMoleculeMovie();
            int n = movie != null ? movie.getMoleculeCount() : 1;
            double charWidth = 0.7*atomSize*BOND_LENGTH*t.getScale();
            for (int k = 0; k < n; k++) {
                Molecule mol = movie != null ? movie.getMolecule(k)
                    : doc.getPrimaryMolecule();
                int[] degree = degrees(mol, atomIndexes(mol));
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    if (!mol.isHiddenInContracted(i)) {
                        DPoint3 p = project(mol.getAtom(i), t);
                        addToBounds(p);
                        String contracted = mol.getContractedLabel(i);
                        String label = contracted != null ? contracted
                            : atomLabel(mol.getAtom(i), degree[i]);
                        if (label != null) {
                            // the symbol is centred, the rest follows it (or the H precede it)
                            double sym = contracted != null ? label.length()
                                : mol.getAtom(i).getSymbol().length();
                            double rest = (label.length() - sym/2)*charWidth;
                            boolean left = contracted == null && hLeft(mol, i, label);
                            minX = Math.min(minX, p.x - (left ? rest : sym/2*charWidth));
                            maxX = Math.max(maxX, p.x + (left ? sym/2*charWidth : rest));
                        }
                    }
                }
            }
        }
        if (minX > maxX) {
            minX = minY = minZ = maxX = maxY = maxZ = 0;
        }
    }

    private void clearBounds() {
        minX = minY = minZ = Double.MAX_VALUE;
        maxX = maxY = maxZ = -Double.MAX_VALUE;
    }

    private void addToBounds(DPoint3 p) {
        minX = Math.min(minX, p.x);
        minY = Math.min(minY, p.y);
        minZ = Math.min(minZ, p.z);
        maxX = Math.max(maxX, p.x);
        maxY = Math.max(maxY, p.y);
        maxZ = Math.max(maxZ, p.z);
    }

    /**
     * Room left around the bounds, in transformed units: over half a label
     * height, or the largest atom radius for spacefill (the rendering of
     * the document's dimension).
     */
    private double pad() {
        String r = boundsDoc != null
            ? common.getRendering(boundsDoc.getPrimaryMolecule().getDim()) : common.getRendering();
        return rtransform.getScale() * (r.equals("spacefill")
                                        ? MAX_RADIUS : 0.6*atomSize*BOND_LENGTH);
    }

    /**
     * Returns the screen rectangle of the bounds (with room for the labels)
     * at the current scale.
     */
    public Rectangle getBounds() {
        double ppu = ppu(), pad = pad();
        return new Rectangle((int)Math.round(originX() + (minX - pad)*ppu),
                             (int)Math.round(originY() - (maxY + pad)*ppu),
                             (int)Math.round((maxX - minX + 2*pad)*ppu),
                             (int)Math.round((maxY - minY + 2*pad)*ppu));
    }

    /** Sets the size of the screen painted on. */
    public void setScreen(Dimension size) {
        screen = new Dimension(size);
    }

    /** Returns the scale: pixels per 1.54 units (one C-C bond). */
    public double getScale() {
        return scale;
    }

    /** Sets the scale: pixels per 1.54 units (one C-C bond). */
    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Returns the scale at which the bounds (with room for the labels) fit
     * the given size, at most MAX_SCALE.
     */
    public double maxScale(Dimension size) {
        double pad = pad();
        double w = maxX - minX + 2*pad;
        double h = maxY - minY + 2*pad;
        double s = BOND_LENGTH * Math.min(size.width/w, size.height/h);
        return Math.min(s, MAX_SCALE);
    }

    /** Sets whether the bounds are centred on the screen. */
    public void setCentralized(boolean b) {
        centralized = b;
    }

    /** Sets the atom size: label font size and ball size in C-C bond lengths. */
    public void setAtomSize(double atomSize) {
        this.atomSize = atomSize;
        labelFont = null;
    }

    /** Drops the label fonts, to be derived again from the base font. */
    public void resetFonts() {
        labelFont = null;
    }

    /** Pixels per molecule unit. */
    private double ppu() {
        return scale / BOND_LENGTH;
    }

    /** The scale times the zoom of the rotation transform: the bond length on the screen. */
    private double zoomedScale() {
        return scale*rtransform.getScale();
    }

    private double originX() {
        return centralized ? screen.width/2.0 - (minX + maxX)/2*ppu()
            : -(minX - pad())*ppu();
    }

    private double originY() {
        return centralized ? screen.height/2.0 + (minY + maxY)/2*ppu()
            : (maxY + pad())*ppu();
    }

    /** The atom's position transformed by t. */
    private DPoint3 project(MolAtom a, CTransform3D t) {
        DPoint3 p = new DPoint3(a.getX(), a.getY(), a.getZ());
        t.transform(p);
        return p;
    }

    /** Transforms a point of the molecule to the screen (z kept as transformed). */
    private DPoint3 toScreen(double x, double y) {
        DPoint3 p = new DPoint3(x, y, 0);
        rtransform.transform(p);
        p.x = originX() + p.x*ppu();
        p.y = originY() - p.y*ppu();
        return p;
    }

    // ---------------------------------------------------------------
    // Painting the molecule

    /** Paints the primary molecule of the document; the last argument is not used. */
    public void paintDocument(Graphics2D g0, MDocument doc, Object unused) {
        Molecule mol = doc.getPrimaryMolecule();
        Graphics2D g = (Graphics2D)g0.create();
        Object aa = common.getDispQuality() > 0 ?
            RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                           common.getDispQuality() > 0 ?
                           RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
                           RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

        int n = mol.getAtomCount();
        String rendering = common.getRendering();
        boolean sticks = rendering.equals("sticks") || rendering.equals("ballstick")
            || rendering.equals("spacefill");
        Color fg = common.getForeground();
        Color bg = common.getEffectiveBackground();
        int scheme = common.getDispopts() & MolPainterCommon.COLORSCHEME_MASK;

        IdentityHashMap<MolAtom, Integer> index = atomIndexes(mol);
        int[] degree = degrees(mol, index);

        double[] x = new double[n], y = new double[n], z = new double[n];
        double[] radius = new double[n];
        boolean[] hidden = new boolean[n];
        String[] labels = new String[n];
        Color[] colors = new Color[n];
        Color[] labelColors = new Color[n];
        Color[] halfBond = new Color[n];
        Font font = getLabelFont();
        FontMetrics fm = g.getFontMetrics(font);
        double ppu = ppu(), ox = originX(), oy = originY();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            DPoint3 p = project(a, rtransform);
            x[i] = ox + p.x*ppu;
            y[i] = oy - p.y*ppu;
            z[i] = p.z;
            hidden[i] = mol.isHiddenInContracted(i)
                || (common.getDispopts() & MolPainterCommon.EXPLICITH_OFF) != 0 && a.getAtno() == 1;
            Color set = atomSetColor(doc, a);
            Color element = scheme == MolPainterCommon.MONO_SCHEME ? fg
                : elementColor(a.getAtno());
            colors[i] = set != null ? set : element;
            halfBond[i] = set != null ? set : sticks ? element : fg;
            String contracted = mol.getContractedLabel(i);
            labels[i] = contracted != null ? contracted
                : sticks ? null : atomLabel(a, degree[i]);
            int atno = a.getAtno();
            labelColors[i] = contracted != null ? fg
                : contrast(set != null ? set : atno == 6 || atno == 1 ? fg : element, bg);
            if (labels[i] != null) {
                radius[i] = Math.max(fm.stringWidth(contracted != null ? contracted
                                                    : a.getSymbol()),
                                     fm.getAscent()*0.8)/2 + 1;
            } else if (rendering.equals("ballstick")) {
                radius[i] = atomSize * zoomedScale() / 2;
            } else if (rendering.equals("spacefill")) {
                Double r = Elements.ofNumber(a.getAtno()).vdwRadius();
                radius[i] = (r != null ? r : 1.7) * rtransform.getScale() * ppu;
            }
        }

        // the bonds of the hidden atoms of a contracted group go to the atom with its label
        int[] rep = new int[n];
        for (int i = 0; i < n; i++) {
            rep[i] = mol.isHiddenInContracted(i) ? -1 : i;
        }
        for (boolean more = true; more;) {
            more = false;
            for (int j = 0; j < mol.getBondCount(); j++) {
                int i1 = index.get(mol.getBond(j).getAtom1());
                int i2 = index.get(mol.getBond(j).getAtom2());
                for (int k = 0; k < 2; k++) {
                    int a = k == 0 ? i1 : i2, o = k == 0 ? i2 : i1;
                    if (rep[a] < 0 && rep[o] >= 0
                        && (rep[o] != o || mol.getContractedLabel(o) != null)) {
                        rep[a] = rep[o];
                        more = true;
                    }
                }
            }
        }
        IdentityHashMap<MolAtom, Integer> drawn = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < n; i++) {
            drawn.put(mol.getAtom(i), rep[i] >= 0 ? rep[i] : i);
        }

        // selection marks under everything else
        g.setColor(MolPainterCommon.isLight(bg) ? new Color(170, 210, 255)
                   : new Color(40, 80, 160));
        for (int i = 0; i < n; i++) {
            if (!hidden[i] && mol.getAtom(i).isSelected()) {
                double r = Math.max(radius[i] + 3, 0.25*zoomedScale());
                g.fill(new Ellipse2D.Double(x[i] - r, y[i] - r, 2*r, 2*r));
            }
        }

        if (sticks) {
            paintSticksAndBalls(g, doc, mol, drawn, x, y, z, radius, hidden,
                                colors, halfBond, rendering);
        } else {
            paintLines(g, doc, mol, drawn, x, y, radius, hidden, halfBond,
                       rendering.equals("wireknobs"));
        }

        // labels
        g.setFont(font);
        for (int i = 0; i < n; i++) {
            if (labels[i] != null && !hidden[i]) {
                boolean contracted = mol.getContractedLabel(i) != null;
                String sym = contracted ? labels[i] : mol.getAtom(i).getSymbol();
                String s = labels[i];
                double x0 = x[i] - fm.stringWidth(sym)/2.0;
                if (!contracted && hLeft(mol, i, s)) {
                    // bonds to the right: H2N, H3C
                    int hc = mol.getAtom(i).getImplicitHcount();
                    String h = hc > 1 ? "H" + hc : "H";
                    s = h + sym + s.substring(sym.length() + h.length());
                    x0 -= fm.stringWidth(h);
                }
                g.setColor(labelColors[i]);
                g.drawString(s, (float)x0,
                             (float)(y[i] + (fm.getAscent() - fm.getDescent())/2.0));
            }
        }

        // valence errors
        if (common.valenceErrorVisible) {
            g.setColor(Color.red);
            g.setStroke(new BasicStroke(1));
            for (int i = 0; i < n; i++) {
                if (!hidden[i] && hasValenceError(mol, i)) {
                    double r = Math.max(radius[i], 0.15*zoomedScale()) + 2;
                    g.draw(new Ellipse2D.Double(x[i] - r, y[i] - r, 2*r, 2*r));
                }
            }
        }
        g.dispose();
    }

    /** Bonds as lines: single, double and triple parallel lines, aromatic with a dashed one. */
    private void paintLines(Graphics2D g, MDocument doc, Molecule mol,
                            IdentityHashMap<MolAtom, Integer> index,
                            double[] x, double[] y, double[] radius,
                            boolean[] hidden, Color[] halfBond, boolean knobs) {
        float w = (float)Math.max(1, zoomedScale()*0.035);
        Stroke solid = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke dashed = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                                        10, new float[] { 3*w, 3*w }, 0);
        double d = 0.18*zoomedScale();
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond b = mol.getBond(j);
            int i1 = index.get(b.getAtom1());
            int i2 = index.get(b.getAtom2());
            if (i1 == i2 || hidden[i1] || hidden[i2]) {
                continue;
            }
            double dx = x[i2] - x[i1], dy = y[i2] - y[i1];
            double len = Math.sqrt(dx*dx + dy*dy);
            if (len <= radius[i1] + radius[i2]) {
                continue;
            }
            double ux = dx/len, uy = dy/len;
            double x1 = x[i1] + ux*radius[i1], y1 = y[i1] + uy*radius[i1];
            double x2 = x[i2] - ux*radius[i2], y2 = y[i2] - uy*radius[i2];
            Color set = bondSetColor(doc, b);
            Color c1 = set != null ? set : halfBond[i1];
            Color c2 = set != null ? set : halfBond[i2];
            int type = b.getType();
            g.setStroke(solid);
            IBond.Display disp = mol.getContainer().getBond(j).getDisplay();
            String wedge = type == 1 && disp != null ? disp.name() : "";
            if (wedge.startsWith("Wedge")) {
                // the narrow end at the stereo centre: the begin atom, or the end one
                boolean fromEnd = wedge.endsWith("End");
                double px = fromEnd ? x2 : x1, py = fromEnd ? y2 : y1;
                double qx = x1 + x2 - px, qy = y1 + y2 - py, ox = -uy*d/2, oy = ux*d/2;
                g.setColor(c1);
                if (wedge.contains("Hash")) {
                    for (int k = 1; k <= 6; k++) {
                        double f = k/6.0, hx = px + f*(qx - px), hy = py + f*(qy - py);
                        g.draw(new Line2D.Double(hx - f*ox, hy - f*oy, hx + f*ox, hy + f*oy));
                    }
                } else {
                    Path2D.Double t = new Path2D.Double();
                    t.moveTo(px, py);
                    t.lineTo(qx + ox, qy + oy);
                    t.lineTo(qx - ox, qy - oy);
                    t.closePath();
                    g.fill(t);
                }
                continue;
            }
            if (type == 2 || type == 3) {
                double o = type == 2 ? d/2 : d;
                halfLines(g, x1 - uy*o, y1 + ux*o, x2 - uy*o, y2 + ux*o, c1, c2);
                halfLines(g, x1 + uy*o, y1 - ux*o, x2 + uy*o, y2 - ux*o, c1, c2);
            }
            if (type != 2) {
                halfLines(g, x1, y1, x2, y2, c1, c2);
            }
            if (type == 4) {
                double side = innerSide(mol, index, b, x, y, -uy, ux);
                double ox = -uy*d*side, oy = ux*d*side;
                g.setStroke(dashed);
                halfLines(g, x1 + ox + ux*d/2, y1 + oy + uy*d/2,
                          x2 + ox - ux*d/2, y2 + oy - uy*d/2, c1, c2);
            }
        }
        if (knobs) {
            for (int i = 0; i < x.length; i++) {
                if (!hidden[i] && radius[i] == 0) {
                    g.setColor(halfBond[i]);
                    g.fill(new Ellipse2D.Double(x[i] - 2*w, y[i] - 2*w, 4*w, 4*w));
                }
            }
        }
    }

    /** Draws a line whose halves have the colours of its ends. */
    private static void halfLines(Graphics2D g, double x1, double y1,
                                  double x2, double y2, Color c1, Color c2) {
        double mx = (x1 + x2)/2, my = (y1 + y2)/2;
        g.setColor(c1);
        g.draw(new Line2D.Double(x1, y1, c1.equals(c2) ? x2 : mx, c1.equals(c2) ? y2 : my));
        if (!c1.equals(c2)) {
            g.setColor(c2);
            g.draw(new Line2D.Double(mx, my, x2, y2));
        }
    }

    /**
     * Returns 1 or -1: the side of the normal (nx, ny) where most of the
     * other neighbours of the bond's atoms lie (the inside of a ring).
     */
    private static double innerSide(Molecule mol, IdentityHashMap<MolAtom, Integer> index,
                                    MolBond b, double[] x, double[] y,
                                    double nx, double ny) {
        int i1 = index.get(b.getAtom1());
        int i2 = index.get(b.getAtom2());
        double mx = (x[i1] + x[i2])/2, my = (y[i1] + y[i2])/2;
        double sum = 0;
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond o = mol.getBond(j);
            if (o == b) {
                continue;
            }
            int a1 = index.get(o.getAtom1());
            int a2 = index.get(o.getAtom2());
            if (a1 == i1 || a1 == i2 || a2 == i1 || a2 == i2) {
                int k = a1 == i1 || a1 == i2 ? a2 : a1;
                sum += (x[k] - mx)*nx + (y[k] - my)*ny;
            }
        }
        return sum < 0 ? -1 : 1;
    }

    /** Bonds as sticks and atoms as balls, the farthest first. */
    private void paintSticksAndBalls(Graphics2D g, MDocument doc, Molecule mol,
                                     IdentityHashMap<MolAtom, Integer> index,
                                     double[] x, double[] y, final double[] z,
                                     double[] radius, boolean[] hidden,
                                     Color[] colors, Color[] halfBond,
                                     String rendering) {
        int n = x.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(z[a], z[b]);
            }
        });
        float w = (float)(rendering.equals("sticks") ? 0.2 : 0.1)*(float)zoomedScale();
        g.setStroke(new BasicStroke(Math.max(w, 1), BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        boolean shaded = common.getDispQuality() > 0;
        for (int k = 0; k < n; k++) {
            int i = order[k];
            if (hidden[i]) {
                continue;
            }
            if (!rendering.equals("spacefill")) {
                for (int j = 0; j < mol.getBondCount(); j++) {
                    MolBond b = mol.getBond(j);
                    int i1 = index.get(b.getAtom1());
                    int i2 = index.get(b.getAtom2());
                    if ((i1 == i || i2 == i) && i1 != i2 && !hidden[i1] && !hidden[i2]) {
                        int o = i1 == i ? i2 : i1;
                        Color set = bondSetColor(doc, b);
                        g.setColor(set != null ? set : halfBond[i]);
                        g.draw(new Line2D.Double(x[i], y[i], (x[i] + x[o])/2,
                                                 (y[i] + y[o])/2));
                    }
                }
            }
            double r = radius[i];
            if (r > 0 && !rendering.equals("sticks")) {
                Color c = colors[i];
                if (shaded) {
                    g.setPaint(new RadialGradientPaint((float)(x[i] - r/3), (float)(y[i] - r/3),
                                                       (float)(1.3*r), new float[] { 0, 1 },
                                                       new Color[] { c.brighter(), c.darker() }));
                } else {
                    g.setColor(c);
                }
                g.fill(new Ellipse2D.Double(x[i] - r, y[i] - r, 2*r, 2*r));
            }
        }
    }

    /** The index of each atom of the molecule. */
    private static IdentityHashMap<MolAtom, Integer> atomIndexes(Molecule mol) {
        IdentityHashMap<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            index.put(mol.getAtom(i), i);
        }
        return index;
    }

    /** The number of bonds of each atom. */
    private static int[] degrees(Molecule mol, IdentityHashMap<MolAtom, Integer> index) {
        int[] degree = new int[mol.getAtomCount()];
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond b = mol.getBond(j);
            degree[index.get(b.getAtom1())]++;
            degree[index.get(b.getAtom2())]++;
        }
        return degree;
    }

    /**
     * Tells whether the label's hydrogens go before the symbol: the label
     * has them and the atom's bonds point to the right on the whole.
     */
    private boolean hLeft(Molecule mol, int i, String label) {
        MolAtom a = mol.getAtom(i);
        int n = a.getSymbol().length();
        if (a.getAtno() == 1 || label.length() <= n || label.charAt(n) != 'H') {
            return false;
        }
        double x = project(a, rtransform).x, dx = 0;
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond b = mol.getBond(j);
            MolAtom o = b.getAtom1() == a ? b.getAtom2() : b.getAtom2() == a ? b.getAtom1() : null;
            dx += o != null ? project(o, rtransform).x - x : 0;
        }
        return dx > 1e-6;
    }

    /** The label of an atom, or null for a plain carbon. */
    private String atomLabel(MolAtom a, int degree) {
        String sym = a.getSymbol();
        boolean carbon = sym.equals("C");
        int ih = common.getDispopts() & MolPainterCommon.IMPLICITH_MASK;
        boolean showH = ih == MolPainterCommon.IMPLICITH_ALL
            || (ih == MolPainterCommon.IMPLICITH_HETEROTERM && (!carbon || degree <= 1))
            || (ih == MolPainterCommon.IMPLICITH_HETERO && !carbon);
        int h = showH ? a.getImplicitHcount() : 0;
        int charge = a.getCharge();
        if (carbon && degree > 0 && charge == 0 && h == 0) {
            return null;
        }
        String s = sym;
        if (h > 0) {
            s += h > 1 ? "H" + h : "H";
        }
        if (charge != 0) {
            s += (Math.abs(charge) > 1 ? String.valueOf(Math.abs(charge)) : "")
                + (charge > 0 ? "+" : "-");
        }
        return s;
    }

    /** The atom's set colour, or null when its set has the default colours. */
    private static Color atomSetColor(MDocument doc, MolAtom a) {
        int seq = a.getSetSeq();
        return doc.getAtomSetColorMode(seq) == 1 ? new Color(doc.getAtomSetRGB(seq)) : null;
    }

    /** The bond's set colour, or null when its set has the default colours. */
    private static Color bondSetColor(MDocument doc, MolBond b) {
        int seq = b.getSetSeq();
        return doc.getBondSetColorMode(seq) == 1 ? new Color(doc.getBondSetRGB(seq)) : null;
    }

    private static final Color[] CPK = new Color[54];
    static {
        CPK[1] = new Color(255, 255, 255);
        CPK[5] = new Color(255, 181, 181);
        CPK[6] = new Color(144, 144, 144);
        CPK[7] = new Color(48, 80, 248);
        CPK[8] = new Color(255, 13, 13);
        CPK[9] = new Color(144, 224, 80);
        CPK[11] = new Color(171, 92, 242);
        CPK[12] = new Color(138, 255, 0);
        CPK[14] = new Color(240, 200, 160);
        CPK[15] = new Color(255, 128, 0);
        CPK[16] = new Color(255, 255, 48);
        CPK[17] = new Color(31, 240, 31);
        CPK[19] = new Color(143, 64, 212);
        CPK[20] = new Color(61, 255, 0);
        CPK[26] = new Color(224, 102, 51);
        CPK[35] = new Color(166, 41, 41);
        CPK[53] = new Color(148, 0, 148);
    }
    private static final Color OTHER_ELEMENT = new Color(255, 20, 147);

    /** The CPK colour of an element. */
    private static Color elementColor(int atno) {
        Color c = atno >= 0 && atno < CPK.length ? CPK[atno] : null;
        return c != null ? c : OTHER_ELEMENT;
    }

    /** Darkens or brightens c until it stands out on bg. */
    private static Color contrast(Color c, Color bg) {
        boolean lightBg = MolPainterCommon.isLight(bg);
        for (int i = 0; i < 3 && MolPainterCommon.isLight(c) == lightBg; i++) {
            c = lightBg ? c.darker() : c.brighter();
        }
        return c;
    }

    /** The label font: the base font at atom size times the zoomed scale. */
    private Font getLabelFont() {
        float size = (float)Math.max(1, atomSize*zoomedScale());
        if (labelFont == null || labelFont.getSize2D() != size) {
            labelFont = common.getBaseFont().deriveFont(size);
        }
        return labelFont;
    }

    /**
     * Tells whether CDK finds no atom type for the atom (a valence error);
     * pseudo atoms and atoms at bonds without a bond order are not judged.
     */
    private static boolean hasValenceError(Molecule mol, int i) {
        IAtomContainer ac = mol.getContainer();
        IAtom atom = ac.getAtom(i);
        if (mol.getAtom(i).getAtno() == 0) {
            return false;
        }
        for (IBond b : ac.getConnectedBondsList(atom)) {
            if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                return false;
            }
        }
        try {
            IAtomType t = CDKAtomTypeMatcher.getInstance(ac.getBuilder())
                .findMatchingAtomType(ac, atom);
            return t == null || "X".equals(t.getAtomTypeName());
        } catch (CDKException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------
    // Multipage documents

    /** The top left corner of a page in molecule coordinates. */
    private static double[] pageCorner(PageSettings ps, int page) {
        int cols = Math.max(1, ps.getColumnCount());
        return new double[] { (page % cols)*ps.getPageWidth(),
                              -(page / cols)*ps.getPageHeight() };
    }

    /** Paints the page grid; the selected page is marked. */
    public void paintMultipage(Graphics2D g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        int pages = ps.getRowCount()*ps.getColumnCount();
        Stroke old = g.getStroke();
        for (int k = 0; k < pages; k++) {
            boolean selected = k == ps.getSelectedPage();
            g.setColor(selected ? new Color(0, 120, 215) : Color.gray);
            g.setStroke(new BasicStroke(selected ? 2 : 1));
            g.draw(pagePolygon(ps, k));
        }
        g.setStroke(old);
    }

    private Polygon pagePolygon(PageSettings ps, int page) {
        double[] c = pageCorner(ps, page);
        double w = ps.getPageWidth(), h = ps.getPageHeight();
        double[][] corners = { { c[0], c[1] }, { c[0] + w, c[1] },
                               { c[0] + w, c[1] - h }, { c[0], c[1] - h } };
        Polygon p = new Polygon();
        for (int i = 0; i < 4; i++) {
            DPoint3 s = toScreen(corners[i][0], corners[i][1]);
            p.addPoint((int)Math.round(s.x), (int)Math.round(s.y));
        }
        return p;
    }

    /** Paints each page's number ("Page k/n") in its top left corner. */
    public void paintMultipageHeader(Graphics2D g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        int pages = ps.getRowCount()*ps.getColumnCount();
        g.setFont(common.getBaseFont());
        g.setColor(Color.gray);
        FontMetrics fm = g.getFontMetrics();
        for (int k = 0; k < pages; k++) {
            double[] c = pageCorner(ps, k);
            DPoint3 s = toScreen(c[0], c[1]);
            g.drawString("Page " + (k + 1) + "/" + pages, (float)s.x + 3,
                         (float)s.y + fm.getAscent() + 2);
        }
    }

    /**
     * Paints the info line at the bottom of the screen, 1.5 times the base
     * font high.
     */
    public void paintMultipageInfo(Graphics2D g, Dimension size, String info) {
        Font f = common.getBaseFont();
        int h = (int)(f.getSize()*1.5);
        if (common.transparentBackground == null) {
            g.setColor(common.background);
            g.fillRect(0, size.height - h, size.width, h);
        }
        g.setColor(common.getForeground());
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(info, (size.width - fm.stringWidth(info))/2,
                     size.height - h + (h + fm.getAscent() - fm.getDescent())/2);
    }

    /** Selects the page whose centre is nearest to the middle of the screen. */
    public void updateMultipage(PageSettings ps, Dimension size) {
        int pages = ps.getRowCount()*ps.getColumnCount();
        int best = ps.getSelectedPage();
        double bestDist = Double.MAX_VALUE;
        for (int k = 0; k < pages; k++) {
            double[] c = pageCorner(ps, k);
            DPoint3 s = toScreen(c[0] + ps.getPageWidth()/2, c[1] - ps.getPageHeight()/2);
            double dx = s.x - size.width/2.0, dy = s.y - size.height/2.0;
            if (dx*dx + dy*dy < bestDist) {
                bestDist = dx*dx + dy*dy;
                best = k;
            }
        }
        ps.setSelectedPage(best);
    }

    /** Returns the screen position of the selected page's top left corner. */
    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        double[] c = pageCorner(ps, ps.getSelectedPage());
        DPoint3 s = toScreen(c[0], c[1]);
        s.z = 0;
        return s;
    }

    /** Returns the size of a page on the screen, in pixels. */
    public Dimension getMultipageCellBounds(PageSettings ps) {
        double f = rtransform.getScale()*ppu();
        return new Dimension((int)Math.round(ps.getPageWidth()*f),
                             (int)Math.round(ps.getPageHeight()*f));
    }

    /** Returns the zoom factor that makes a page as wide as the size (less the margins). */
    public double getWidthFitScale(Dimension size, MDocument doc) {
        double w = doc.getPageSettings().getPageWidth()*rtransform.getScale()*ppu();
        return (size.width - 2*PAGE_MARGIN)/w;
    }

    /** Returns the zoom factor that makes a page as high as the size (less the margins). */
    public double getHeightFitScale(Dimension size, MDocument doc) {
        double h = doc.getPageSettings().getPageHeight()*rtransform.getScale()*ppu();
        return (size.height - 2*PAGE_MARGIN)/h;
    }
}
