/*
 * Builds the Pages menu of a multipage molecule panel: three fitting items, a separator, four
 * paging items and a go-to-page item. Each item is an action whose Runnable calls the matching
 * do-method of the panel given at construction. The constructor is package-private, so only
 * classes of this package create this object.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.SwingUtil;

import javax.swing.JMenu;

/**
 * The Pages menu of multipage documents: fitting and paging.
 */
public class PagesActions {

    private MolPanel panel;

    PagesActions(MolPanel panel) {
        this.panel = panel;
    }

    /** Creates the Pages menu; mnemonics unless accelerators are shown. */
    public JMenu createMenu(boolean showAccelerator) {
        final MolPanel p = panel;
        // The second argument is the negation of showAccelerator, so the mnemonics marked by "&",
        // as in "Pa&ges", apply only when accelerators are hidden.
        JMenu menu = SwingUtil.createMenu("Pa&ges", !showAccelerator);
        // Each Runnable only forwards to the panel, so the fitting and paging logic stays in the
        // panel.
        CommonActions.action("fitPage", "Fit &Page", null, new Runnable() {
            public void run() {
                p.doFitPage();
            }
        }).addTo(menu, 0);
        CommonActions.action("fitPageWidth", "Fit &Width", null, new Runnable() {
            public void run() {
                p.doFitPageWidth();
            }
        }).addTo(menu, 0);
        CommonActions.action("fitPageHeight", "Fit &Height", null, new Runnable() {
            public void run() {
                p.doFitPageHeight();
            }
        }).addTo(menu, 0);
        menu.addSeparator();
        CommonActions.action("firstPage", "&First Page", null, new Runnable() {
            public void run() {
                p.doFirstPage();
            }
        }).addTo(menu, 0);
        CommonActions.action("previousPage", "Pre&vious Page", null, new Runnable() {
            public void run() {
                p.doPreviousPage();
            }
        }).addTo(menu, 0);
        CommonActions.action("nextPage", "&Next Page", null, new Runnable() {
            public void run() {
                p.doNextPage();
            }
        }).addTo(menu, 0);
        CommonActions.action("lastPage", "&Last Page", null, new Runnable() {
            public void run() {
                p.doLastPage();
            }
        }).addTo(menu, 0);
        CommonActions.action("goToPage", "Go &to Page...", null, new Runnable() {
            public void run() {
                p.doGoToPageFromMenu();
            }
        }).addTo(menu, 0);
        return menu;
    }
}
