/*
 * Displays the feed items in a two-column SWT table: the narrow first column holds icons and the
 * second the title. Items arrive through setViewItems, possibly from a non-UI thread. It stores
 * the array and schedules a refresh on the display thread, where the content provider reads that
 * array and fonts are applied per row. Mouse listeners highlight the row under the pointer and
 * swap its expand or collapse icon, toggle collapsable items on left click, and open an item's URL
 * on double click through the controller. Fonts and the hover helper are released when the table
 * widget is disposed, and the disposed flag stops pending refreshes.
 */
package biz.rallerio.newsfeed.eclipse;

import biz.rallerio.newsfeed.ExceptionHistory;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewSite;

/**
 * The table used by the FeedView
 */
public class FeedTable {
    private TableViewer viewer;
    /**
     * Row currently under the mouse and its item, kept so onOverViewItem can undo the highlight
     * when the pointer moves on; both are null when no row is under the pointer.
     */
    private ViewItem lastOverViewItem;
    private TableItem lastOverTableItem;
    /**
     * Background color of the hovered title cell.
     */
    private Color overCellColor = new Color(null, 220, 220, 255);
    private TableColumn textColumn;
    /**
     * Current items, replaced as a whole by setViewItems and read by MyContentProvider during
     * refresh, both under this object's lock.
     */
    private ViewItem[] viewItems;
    /**
     * Derived from the table's font in initFonts; they stay null if that fails.
     */
    private Font normalFont;
    private Font boldFont;
    /**
     * Set from the table's dispose listener and checked both before and during queued refreshes.
     */
    protected boolean disposed;
    private Image expandImage;
    private Image collapseImage;
    private final FeedPluginController controller;
    private ExceptionHistory exceptionHistory;
    private FeedItemHover feedItemHover;

    public FeedTable(Composite parent_, IViewSite viewSite_, FeedPluginController controller_) {
        controller = controller_;
        exceptionHistory = ExceptionHistory.getInstance();
        viewer = new TableViewer(parent_, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        initFonts();

        Table table = viewer.getTable();

        int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION;
        // The first column only shows icons and is fixed at 20 pixels; the text column is sized by
        // pack after each refresh.
        TableColumn col1 = new TableColumn(table, style);
        col1.setWidth(20);
        col1.setResizable(false);
        textColumn = new TableColumn(table, style);

        viewer.setContentProvider(new MyContentProvider());
        viewer.setLabelProvider(new MyLabelProvider());
        // The input is a placeholder; the content provider ignores it and returns the viewItems
        // field.
        viewer.setInput("Dummy, content is injected");

        ImageBank imageBank = ImageBank.getInstance();
        expandImage = imageBank.createImage("/icons/expand16.gif");
        collapseImage = imageBank.createImage("/icons/collapse16.gif");

        addListeners();
        feedItemHover = new FeedItemHover(viewer.getTable());
    }

    private void initFonts() {
        final Table table = viewer.getTable();
        final Display display = table.getDisplay();
        try {
            // Only the first FontData is used; the bold font keeps its name, height and style and
            // adds SWT.BOLD.
            final FontData[] fontData = table.getFont().getFontData();
            if ((fontData != null) && (fontData.length > 0) && (fontData[0] != null)) {
                final FontData fd = fontData[0];
                boldFont = new Font(display, fd.getName(), fd.getHeight(), fd.getStyle()
                        | SWT.BOLD);
                normalFont = new Font(display, fd.getName(), fd.getHeight(), fd.getStyle());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            exceptionHistory.add(ex, "initFonts");
        }
    }

    private void addListeners() {
        Table table = viewer.getTable();
        MouseListener mListener = new MouseListener() {

            public void mouseDoubleClick(MouseEvent e_) {
                // Double clicks act on any button, single clicks only on the left one.
                processMouseClick(e_, true);
            }

            public void mouseDown(MouseEvent e_) {
                if (e_.button == 1) { // left mouse key
                    processMouseClick(e_, false);
                }
            }

            public void mouseUp(MouseEvent e_) {
                // not used
            }

        };
        table.addMouseListener(mListener);

        table.addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent ev_) {
                try {
                    final Point p = new Point(ev_.x, ev_.y);
                    // Finds the row at the pointer; outside any row the previous highlight is
                    // cleared.
                    final TableItem item = table.getItem(p);
                    if (item == null) {
                        onOverViewItem(null, null);
                    } else {
                        final Object data = item.getData();
                        if (data instanceof ViewItem) {
                            ViewItem vi = (ViewItem) data;
                            onOverViewItem(item, vi);
                        }
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    exceptionHistory.add(ex, "mouseMove");
                }
            }
        });

        table.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e_) {
                // Releases the fonts and the hover helper together with the widget.
                FeedTable.this.dispose();
            }
        });

        MouseTrackListener trackListener = new MouseTrackListener() {

            public void mouseEnter(MouseEvent e_) {
                // not used
            }

            public void mouseExit(MouseEvent e_) {
                // Leaving the table clears the highlight, since move events stop arriving outside
                // it.
                onOverViewItem(null, null);
            }

            public void mouseHover(MouseEvent e_) {
                // not used
            }
        };
        table.addMouseTrackListener(trackListener);
    }

    /**
     * One of the mouse keys was clicked
     */
    protected void processMouseClick(MouseEvent e_, boolean doubleClick_) {
        try {
            // Acts on the current selection rather than the clicked coordinates; with SWT.SINGLE
            // there is at most one element.
            final ISelection selection = viewer.getSelection();
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj instanceof ViewItem) {
                if (doubleClick_) {
                    onDoubleclick((ViewItem) obj);
                } else {
                    onSingleclick((ViewItem) obj);
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            exceptionHistory.add(ex, "mouseClick");
        }
    }

    protected void dispose() {
        // Set first, so refreshes queued earlier return without touching the disposed table.
        disposed = true;
        if (feedItemHover != null) {
            feedItemHover.dispose();
            feedItemHover = null;
        }
        if (normalFont != null) {
            normalFont.dispose();
            normalFont = null;
        }
        if (boldFont != null) {
            boldFont.dispose();
            boldFont = null;
        }
    }

    /**
     * Set the view items, replacing the old ones. This
     * operation will be done asynchronously on the UI
     * thread, since this method could be called
     * from a non-UI thread.
     */
    public synchronized void setViewItems(ViewItem[] viewItems_) {
        if (disposed) {
            return;
        }

        // Stored under the lock; the queued runnable reads it back inside the same lock through
        // viewer.refresh.
        viewItems = viewItems_;

        Runnable uiUpdater = new Runnable() {
            public void run() {
                // The table may have been disposed between scheduling and running.
                if (disposed) {
                    return;
                }
                // Holding the lock keeps a concurrent setViewItems from replacing the array while
                // the provider copies it.
                synchronized (FeedTable.this) {
                    viewer.refresh();
                    setTableItemFonts();
                    // Resizes the text column to the widest title after the rows change.
                    textColumn.pack();
                }
            }

            private void setTableItemFonts() {
                try {
                    TableItem[] items = viewer.getTable().getItems();
                    for (int elem = 0; elem < items.length; elem++) {
                        final TableItem item = items[elem];
                        final Object data = item.getData();
                        if (data instanceof ViewItem) {
                            ViewItem vitem = (ViewItem) data;
                            // Fonts are reapplied to every row holding a ViewItem on each refresh,
                            // bold or normal according to the item's flag.
                            final boolean isBold = vitem.isBoldText();
                            if (isBold) {
                                item.setFont(boldFont);
                            } else {
                                item.setFont(normalFont);
                            }
                        }
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    exceptionHistory.add(ex, "setTableItemFonts");
                }
            }
        };

        Table table = viewer.getTable();
        // Nothing is scheduled once the widget is gone; asyncExec returns at once and the refresh
        // runs later on the display thread.
        if (!table.isDisposed()) {
            final Display d = table.getDisplay();
            d.asyncExec(uiUpdater);
        }
    }

    /**
     * @param tableItem_
     *            The TableItem the mouse is over, or null
     * @param viewItem_
     *            The ViewItem of that TableItem, or null
     */
    protected void onOverViewItem(TableItem tableItem_, ViewItem viewItem_) {
        // Moves within the same row return here, so colors and icons change only when the row
        // under the pointer changes.
        if (viewItem_ == lastOverViewItem && lastOverTableItem == tableItem_) {
            return;
        }

        // Reset the last item's back color and icon
        if (lastOverTableItem != null) {
            // If the old row is disposed there is nothing to restore.
            if (!lastOverTableItem.isDisposed()) {
                setTableItemHighlight(lastOverTableItem, false);
                // Puts back the item's normal first-column icon that the hover replaced.
                if (lastOverViewItem.isCollapsable()) {
                    Image icon = lastOverViewItem.getImageLevel1();
                    lastOverTableItem.setImage(icon);
                }
            }
        }

        lastOverViewItem = viewItem_;
        lastOverTableItem = tableItem_;

        if (viewItem_ != null) {
            // Collapsable rows show what a click would do: the expand icon while collapsed, the
            // collapse icon while expanded.
            if (viewItem_.isCollapsable()) {
                // Change the appearance of the
                // table items image
                Image image;
                if (viewItem_.isCollapsed()) {
                    image = expandImage;
                } else {
                    image = collapseImage;
                }
                // tableItem_ is non-null here because both listeners pass either both arguments or
                // neither.
                if (!tableItem_.isDisposed()) {
                    tableItem_.setImage(image);
                }
            }
        }

        if (tableItem_ != null) {
            setTableItemHighlight(tableItem_, true);
        }
    }

    private void setTableItemHighlight(TableItem tableItem_, boolean highlight_) {
        if (!tableItem_.isDisposed()) {
            final Color c = (highlight_) ? overCellColor : null;
            // Only column 1, the title, is colored; null restores the default background.
            tableItem_.setBackground(1, c);
        }
    }

    protected void onSingleclick(ViewItem item_) {
        // Non-collapsable rows ignore single clicks; the controller toggles the item and rebuilds
        // the view.
        if (item_.isCollapsable()) {
            controller.expandOrCollapse(item_);
        }
    }

    protected void onDoubleclick(ViewItem item_) {
        final String link = item_.getUrl();
        // Items without a URL get an error message instead of a browser.
        if (link == null) {
            showErrorMessage("No link was detected for this feed item");
            return;
        }

        // The URL is opened on a new thread so the UI thread is not blocked while the browser
        // starts; failures are reported through showErrorMessage from that thread.
        Runnable linkThread = new Runnable() {

            public void run() {
                try {
                    controller.getUrlOpener().openUrl(link);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showErrorMessage("Could not launch browser for URL '" + link + "'");
                }
            }
        };
        new Thread(linkThread).start();
    }

    private void showErrorMessage(final String msg_) {
        // Looks the view up through the plugin's controller; without a registered view the message
        // only goes to the log.
        final FeedView view = FeedPlugin.getDefault().getController().getView();
        if (view != null) {
            view.openErrorDialog("RSS feed error", msg_);
        } else {
            Logger.error(msg_);
        }
    }

    class MyContentProvider implements IStructuredContentProvider {
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        public Object[] getElements(Object parent) {
            // Before the first setViewItems the table is empty.
            if (viewItems == null) {
                return new Object[0];
            }

            // Copies into a new array, so the viewer gets its own Object[].
            final Object[] o = new Object[viewItems.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = viewItems[i];
            }
            return o;
        }
    }

    static class MyLabelProvider extends LabelProvider implements ITableLabelProvider {
        public MyLabelProvider() {
        }

        public String getColumnText(Object obj, int index) {
            // Column 0 carries only the icon from getColumnImage.
            if (index == 0) {
                return ""; // Icons
            }

            if (obj instanceof ViewItem) {
                ViewItem item = (ViewItem) obj;
                if (index == 1) {
                    return item.getTitle();
                } else {
                    return "";
                }
            }
            // Shown in the text columns for elements that are not ViewItems.
            return "Invalid";
        }

        public Image getColumnImage(Object obj, int index) {
            if (obj instanceof ViewItem) {
                final ViewItem item = (ViewItem) obj;
                // Column 0 shows the item's level-one image and column 1 the level-two image
                // beside the title; any other index has none.
                if (index == 0) {
                    return item.getImageLevel1();
                } else if (index == 1) {
                    return item.getImageLevel2();
                }
            }

            return null;
        }
    }

    public TableViewer getViewer() {
        return viewer;
    }
}
