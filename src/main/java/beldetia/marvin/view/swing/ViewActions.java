/*
 * Builds the viewer's own menu actions once, from the shared label bundle and one ViewPanel, and
 * hands them out through getters. The constructor creates every action with the same bundle and
 * panel. Each getter returns the object built there, so whoever attaches an action to a menu item
 * or button shares that one object.
 */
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

    /** The labels of the actions. */
    public static ResourceBundle bundle =
        ResourceBundle.getBundle(ViewActions.class.getName());

    /**
     * Each field is set only in the constructor, so every call to a getter returns the same
     * object, and enabling or disabling it affects every component that uses it.
     */
    private MAction editStructure;
    private MAction animPlay;
    private MAction animRewind;
    private MAction animQuantSpin;
    /**
     * Unlike the others, this one is typed as a ToggleButtonAction, so callers that attach it get
     * the toggle type rather than a plain MAction.
     */
    private ToggleButtonAction dragToSpin;
    private MAction printAll;
    private MAction printVisible;
    private MAction printCell;
    private MAction saveAll;
    private MAction saveSelected;

    /**
     * Every action is bound to this one panel, so a ViewActions instance serves a single viewer.
     */
    public ViewActions(ViewPanel viewPanel) {
        editStructure = new MsketchAction(bundle, viewPanel);
        editStructure.setEnabled(false); // until editable > 0
        animPlay = new StartrotAction(bundle, viewPanel);
        animRewind = new RewindAction(bundle, viewPanel);
        animQuantSpin = new QuantSpinAction(bundle, viewPanel);
        dragToSpin = new DragToSpinAction(bundle, viewPanel);
        printAll = new PrintAllAction(bundle, viewPanel);
        printVisible = new PrintVisibleAction(bundle, viewPanel);
        printCell = new PrintCellAction(bundle, viewPanel);
        saveAll = new SaveAllAction(bundle, viewPanel);
        saveSelected = new SaveSelectedAction(bundle, viewPanel);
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

    /**
     * Like the other getters, this returns the action built in the constructor, never a new one.
     */
    public MAction getSaveSelected() {
        return saveSelected;
    }
}
