package beldetia.marvin.common.swing;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A component showing molecules: the arithmetic that turns mouse drags into
 * transforms of the view (translate, zoom, rotate in plane or in 3D).
 * The navigation mode is that of the panel the canvas listens to.
 */
public abstract class MolCanvas extends JComponent {

    /** Zoom factor per pixel dragged upwards, as an exponent. */
    private static final double ZOOM_PER_PIXEL = 0.01;

    /** The panel whose navigation mode the drags follow. */
    transient MolPanel molPanel;

    /** The pointer position at the previous drag event. */
    protected int draggedPointerX;
    protected int draggedPointerY;

    /** The angle and axis (x, y; z is 0) of the last 3D rotation step. */
    protected double dragPhi;
    protected double dragPhiX;
    protected double dragPhiY;

    /** The time of the previous drag event. */
    private long dragWhen;

    /** The centre of the molecule after the view's transform. */
    public abstract DPoint3 calcTransformCenter();

    /** Starts a drag at the pointer of a mouse press. */
    protected void initDrag(MouseEvent e) {
        draggedPointerX = e.getX();
        draggedPointerY = e.getY();
        dragWhen = e.getWhen();
        dragPhi = 0;
    }

    /**
     * The navigation mode: 0 translate, 8 zoom, 16 rotate in plane,
     * 24 rotate in 3D, 32 zoom and rotate in plane.
     */
    protected int getNavMode() {
        return molPanel != null ? molPanel.navmode : 0;
    }

    /**
     * The centre the drag transform of a navigation mode turns or scales
     * about: the molecule's centre in every mode, since Shift zooms and
     * rotates in the translate mode too.
     */
    protected DPoint3 calcTransformCenter(int navMode) {
        return calcTransformCenter();
    }

    /**
     * Zooms by the vertical drag (upwards enlarges) and, if rotate is set,
     * rotates in plane by the horizontal drag.
     */
    protected void zoomRotate(MouseEvent e, CTransform3D t, boolean rotate) {
        if (rotate) {
            t.setRotation(0, 0, 1, -(e.getX() - draggedPointerX) * Math.PI
                          / Math.max(getWidth(), 1));
        }
        t.setScale(Math.exp((draggedPointerY - e.getY()) * ZOOM_PER_PIXEL));
    }

    /** Rotates in plane by the angle the pointer turned about the component's centre. */
    protected void rotZ(MouseEvent e, CTransform3D t) {
        double cx = getWidth() / 2.0;
        double cy = getHeight() / 2.0;
        double a1 = Math.atan2(cy - draggedPointerY, draggedPointerX - cx);
        double a2 = Math.atan2(cy - e.getY(), e.getX() - cx);
        t.setRotation(0, 0, 1, a2 - a1);
    }

    /**
     * Rotates in 3D about the axis perpendicular to the drag, half a turn
     * for a drag across the component.
     */
    protected void rot3D(MouseEvent e, CTransform3D t) {
        int dx = e.getX() - draggedPointerX;
        int dy = e.getY() - draggedPointerY;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            dragPhi = 0;
            return;
        }
        dragPhiX = dy / len;
        dragPhiY = dx / len;
        dragPhi = len * Math.PI / Math.max(Math.min(getWidth(), getHeight()), 1);
        t.setRotation(dragPhiX, dragPhiY, 0, dragPhi);
    }

    /** The milliseconds since the previous timed drag event. */
    protected long getDragTime(MouseEvent e) {
        long dt = e.getWhen() - dragWhen;
        dragWhen = e.getWhen();
        return dt;
    }
}
