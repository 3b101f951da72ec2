package beldetia.struc;

/**
 * The page layout of a multipage document: a grid of rows x columns pages,
 * each of the given size in molecule coordinate units, one of them selected.
 * Multipage display is off by default.
 */
public class PageSettings {
    private boolean multiPageEnabled = false;
    private int rowCount = 1;
    private int columnCount = 1;
    private int selectedPage = 0;
    private double pageWidth = 0;
    private double pageHeight = 0;

    public PageSettings() {
    }

    /** A copy of ps. */
    PageSettings(PageSettings ps) {
        multiPageEnabled = ps.multiPageEnabled;
        rowCount = ps.rowCount;
        columnCount = ps.columnCount;
        selectedPage = ps.selectedPage;
        pageWidth = ps.pageWidth;
        pageHeight = ps.pageHeight;
    }

    public boolean isMultiPageEnabled() {
        return multiPageEnabled;
    }

    public void setMultiPageEnabled(boolean b) {
        multiPageEnabled = b;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int n) {
        rowCount = n;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int n) {
        columnCount = n;
    }

    /** The selected page, 0-based, counted row by row. */
    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int page) {
        selectedPage = page;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(double w) {
        pageWidth = w;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(double h) {
        pageHeight = h;
    }
}
