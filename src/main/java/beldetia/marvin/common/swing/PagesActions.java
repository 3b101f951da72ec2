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
        JMenu menu = SwingUtil.createMenu("Pa&ges", !showAccelerator);
        CommonActions.action("fitPage", "Fit &Page", null, p::doFitPage).addTo(menu, 0);
        CommonActions.action("fitPageWidth", "Fit &Width", null, p::doFitPageWidth).addTo(menu, 0);
        CommonActions.action("fitPageHeight", "Fit &Height", null, p::doFitPageHeight).addTo(menu, 0);
        menu.addSeparator();
        CommonActions.action("firstPage", "&First Page", null, p::doFirstPage).addTo(menu, 0);
        CommonActions.action("previousPage", "Pre&vious Page", null, p::doPreviousPage).addTo(menu, 0);
        CommonActions.action("nextPage", "&Next Page", null, p::doNextPage).addTo(menu, 0);
        CommonActions.action("lastPage", "&Last Page", null, p::doLastPage).addTo(menu, 0);
        CommonActions.action("goToPage", "Go &to Page...", null, p::doGoToPageFromMenu).addTo(menu, 0);
        return menu;
    }
}
