package beldetia.marvin.view.swing;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.action.DragToSpinAction;
import beldetia.marvin.view.swing.action.MsketchAction;
import beldetia.marvin.view.swing.action.PrintAllAction;
import beldetia.marvin.view.swing.action.PrintCellAction;
import beldetia.marvin.view.swing.action.PrintVisibleAction;
import beldetia.marvin.view.swing.action.QuantSpinAction;
import beldetia.marvin.view.swing.action.RewindAction;
import beldetia.marvin.view.swing.action.SaveAllAction;
import beldetia.marvin.view.swing.action.SaveSelectedAction;
import beldetia.marvin.view.swing.action.StartrotAction;

import java.util.ResourceBundle;

/**
 * The actions of the viewer's own menu items.
 */
public class ViewActions {

    /** The labels of the actions (the ViewActions bundle); the name is the one its callers use. */
    public static ResourceBundle a =
        ResourceBundle.getBundle(ViewActions.class.getName());

    private MAction editStructure;
    private MAction animPlay;
    private MAction animRewind;
    private MAction animQuantSpin;
    private ToggleButtonAction dragToSpin;
    private MAction printAll;
    private MAction printVisible;
    private MAction printCell;
    private MAction saveAll;
    private MAction saveSelected;

    public ViewActions(ViewPanel viewPanel) {
        editStructure = new MsketchAction(a, viewPanel);
        editStructure.setEnabled(false); // until editable > 0
        animPlay = new StartrotAction(a, viewPanel);
        animRewind = new RewindAction(a, viewPanel);
        animQuantSpin = new QuantSpinAction(a, viewPanel);
        dragToSpin = new DragToSpinAction(a, viewPanel);
        printAll = new PrintAllAction(a, viewPanel);
        printVisible = new PrintVisibleAction(a, viewPanel);
        printCell = new PrintCellAction(a, viewPanel);
        saveAll = new SaveAllAction(a, viewPanel);
        saveSelected = new SaveSelectedAction(a, viewPanel);
    }

    /** Opens the structure editor on the selected cell. */
    public MAction getEditStructure() {
        return editStructure;
    }

    /** Starts or stops the animation ("startrot"/"stoprot"). */
    public MAction getAnimPlay() {
        return animPlay;
    }

    public MAction getAnimRewind() {
        return animRewind;
    }

    public MAction getAnimQuantSpin() {
        return animQuantSpin;
    }

    public ToggleButtonAction getDragToSpin() {
        return dragToSpin;
    }

    public MAction getPrintAll() {
        return printAll;
    }

    public MAction getPrintVisible() {
        return printVisible;
    }

    public MAction getPrintCell() {
        return printCell;
    }

    public MAction getSaveAll() {
        return saveAll;
    }

    public MAction getSaveSelected() {
        return saveSelected;
    }
}
