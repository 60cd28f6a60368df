package biz.rallerio.newsfeed.eclipse;

import biz.rallerio.newsfeed.ExceptionHistory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Floating window that can be used inside the table view that presents hover on
 * feed details.
 * 
 */
public class FeedItemHover {

    /**
     * Set once at class load; on SunOS the hover shows plain text in a Text widget instead of a
     * Browser.
     */
    static boolean isSunOS;
    static {
        String osName = System.getProperty("os.name").toLowerCase();
        isSunOS = osName.startsWith("sunos");
    }

    Shell hoverShell;

    private Table table;
    private Display display;
    private Browser browser;
    private Text textBrowser;
    private ExceptionHistory exceptionHistory;
    private ViewItem lastOverViewItem;
    private TableItem lastOverTableItem;
    boolean insideTable;
    private Link link;
    private Label titleLabel;
    private Label datePublishedLabel;
    private Label dateUpdatedLabel;
    private Composite headerComposite;
    private Image oldImage;
    private Font titleFont;

    /**
     * Extra pixels for the header-only hover height; 10 on Vista, otherwise 0.
     */
    private int additionalHeight;

    private int lastMouseX;

    private int lastMouseY;

    public FeedItemHover(Table table) {
        this.table = table;
        this.display = table.getDisplay();
        this.exceptionHistory = ExceptionHistory.getInstance();
        try {
            // If reading os.name fails, this only prints the error and the extra height stays 0.
            String osName = System.getProperty("os.name");
            if (osName.indexOf("Vista") != -1) {
                // on Vista the header-only hover gets an additional height of 10
                additionalHeight = 10;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        addListeners();
    }

    /**
     * Add mouse and focus listeners for the table that present the hover.
     */
    private void addListeners() {
        table.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
                lastMouseX = e.x;
                lastMouseY = e.y;
                FeedItemHover.this.processMouseMove(e.x, e.y);
            }
        });

        table.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {

            }

            public void focusLost(FocusEvent e) {
            }
        });

        // Leaving the table does not hide the hover at once; processMouseExits checks whether the
        // cursor moved onto the hover.
        table.addMouseTrackListener(new MouseTrackAdapter() {

            public void mouseExit(MouseEvent e) {
                insideTable = false;
                processMouseExits();
            }

            public void mouseEnter(MouseEvent e) {
                insideTable = true;
            }
        });

        // don't forget to clean up this hover object when the table
        // is destroyed
        table.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                dispose();
            }
        });

    }

    /**
     * Process mouse move within the table.
     */
    protected void processMouseMove(int x, int y) {
        try {
            Point p = new Point(x, y);
            // getItem returns null when the point is not over a row; that null hides the hover
            // after the delay.
            TableItem item = table.getItem(p);
            // first check if over a table item in this row
            ViewItem viewItem = null;
            if (item != null) {
                Object data = item.getData();
                if (data instanceof ViewItem) {
                    viewItem = (ViewItem) data;
                }
            }
            processMouseOver(item, viewItem);
        } catch (RuntimeException ex) {
            Logger.error("mouseMove", ex);
            exceptionHistory.add(ex, "mouseMove");
        }
    }

    /**
     * Whether the given feed item plus row are new is processed here.
     */
    private void processMouseOver(final TableItem tableItem,
            final ViewItem viewItem) {
        // Moves within the same row do nothing, so they do not schedule new timers.
        if (viewItem == lastOverViewItem && lastOverTableItem == tableItem) {
            return;
        }
        lastOverViewItem = viewItem;
        lastOverTableItem = tableItem;
        // Shows only after 100 ms and only if the cursor is still over the same row. On fast moves
        // across rows, every scheduled runnable but the last does nothing.
        display.timerExec(100, new Runnable() {
            public void run() {
                try {
                    if (lastOverViewItem == viewItem
                            && lastOverTableItem == tableItem) {
                        if (viewItem != null && tableItem != null) {
                            show(tableItem, viewItem);
                        } else {
                            setVisible(false);
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    exceptionHistory.add(th, "processMouseOver");
                }
            }
        });
    }

    /**
     * When the mouse exits the table, the hover shell stays open as long as the
     * cursor is near the hover shell; otherwise it is hidden.
     */
    final void processMouseExits() {
        // Rechecks every 300 ms. While the cursor stays within 20 px around the hover, this
        // reschedules itself. Re-entering the table or leaving that area hides the hover.
        display.timerExec(300, new Runnable() {
            public void run() {
                if (insideTable || hoverShell == null || hoverShell.isDisposed()) {
                    setVisible(false);
                    // forget the row, so the next move over it shows the hover again
                    lastOverTableItem = null;
                    return;
                }
                Rectangle bounds = hoverShell.getBounds();
                // Example: a 450x300 hover at (100, 50) stays open for cursor x 80..569 and y
                // 30..369.
                final int TOLERANCE = 20;
                Rectangle tolerantBounds = new Rectangle(bounds.x - TOLERANCE,
                        bounds.y - TOLERANCE,
                        bounds.width + 2 * TOLERANCE,
                        bounds.height + 2 * TOLERANCE);
                Point point = display.getCursorLocation();
                if (tolerantBounds.contains(point)) {
                    processMouseExits();
                } else {
                    setVisible(false);
                    lastOverTableItem = null;
                }
            }
        });
    }


    public void setVisible(boolean b) {
        if (hoverShell != null && !hoverShell.isDisposed()) {
            hoverShell.setVisible(b);
        }
        // Stops loading page content once the hover is hidden.
        if (!b && browser != null && !browser.isDisposed()) {
            // stop the browser content when the hover is hidden
            browser.stop();
        }
    }

    /**
     * Dispose the hover and the it's shell.
     */
    public void dispose() {
        // The shell disposes its child widgets with it; the font and image are separate resources
        // and are freed here.
        if (hoverShell != null && !hoverShell.isDisposed()) {
            hoverShell.dispose();
        }
        if (titleFont != null) {
            titleFont.dispose();
        }
        if (oldImage != null) {
            oldImage.dispose();
        }
        hoverShell = null;
        browser = null;
        textBrowser = null;
        display = null;
        table = null;
    }

    /**
     * Show method that fills the window with the feed item position and shows it.
     */
    public void show(TableItem tableItem, ViewItem viewItem) {

        // Widgets are created lazily on the first show and again if the shell was disposed.
        if (hoverShell == null || hoverShell.isDisposed()) {
            createWidgets();
        }

        if (!table.isFocusControl()) {
            // loose focus might have happened on fast moves over the table
            // so return here if table for feed items has no focus
            return;
        }

        // first, update header information of the shell
        updateHeader(viewItem);

        // extract text to show inside the hover
        String text = viewItem.getHtmlContent();
        // HTML content wins and plain text is the fallback; if both are empty, only the header is
        // shown.
        if (text == null || text.length() == 0) {
            text = viewItem.getPlainTextContent();
            if (text == null || text.length() == 0) {
                text = "";
            }
        }

        boolean showHeaderOnly = false;
        // On SunOS the text widget gets only the plain text. The header-only decision below still
        // uses the HTML-or-plain text chosen above.
        if (isSunOS) {
            String plainText = viewItem.getPlainTextContent();
            textBrowser.setText(plainText != null ? plainText : "");
            textBrowser.setSelection(0);
        } else {
            // set the text as html into the browser widget.
            browser.setText(text);
        }

        // Show header only
        if (text.length() == 0) {
            showHeaderOnly = true;
        }

        // Show the popup at a calculated position
        Rectangle rectHoverShell = calcRect(tableItem, viewItem, showHeaderOnly);
        hoverShell.setBounds(rectHoverShell);
        hoverShell.setVisible(true);
        // Raises the shell to the top of the drawing order so it is not covered by other windows.
        hoverShell.moveAbove(null);

    }

    /**
     * Calculates the rectangle for the popup to show on screen. Tries the best
     * place according to the current screen size and the own position in the
     * table.
     * 
     * @param tableItem the item for which the popup is calculated
     * 
     * @param viewItem the corresponding view item.
     * 
     * @return the calculated rectangle.
     * 
     * @param showHeaderOnly a boolean that says whether the hover will only show
     *        the header, i.e. no content.
     */
    private Rectangle calcRect(TableItem tableItem, ViewItem viewItem,
            boolean showHeaderOnly) {

        // get actual width and height of screen
        Rectangle itemRect = tableItem.getBounds(0);
        // Example: item at screen y 500, row height 20, h 300: y = 500 + 10 - 150 = 360. On a 768
        // px screen the cap is 768 - 300 - 30 = 438, so 360 stands. The result is never below 0.
        int sw = display.getBounds().width;
        int sh = display.getBounds().height;

        // pt is the top left corner of our item on the screen
        Point pt = table.toDisplay(itemRect.x, itemRect.y);

        // default width and height
        int w = 450;
        int h = 300;

        // if only the header is shown and its height is known, the hover
        // only needs to fit the header; otherwise the default is kept
        if (showHeaderOnly) {
            // A header not yet laid out reports height 0; the default height then stays. Example:
            // header 60 on Vista gives 60 + 5 + 10 = 75.
            int headerHeight = headerComposite.getSize().y;
            if (headerHeight > 0) {
                // we add 5 for the visible border
                h = headerHeight + 5 + additionalHeight;
            }
        }

        // the juicy part: y is calculated based on the mid position of the item,
        // which is generally best for small vertical displays.
        int y = pt.y + itemRect.height / 2 - (h / 2);

        // keep the hover at least 30 pixels above the bottom of the screen
        y = Math.min(y, (sh - h) - 30);

        // we finally need to ensure that the Y coordinate is not below zero.
        y = Math.max(y, 0);

        // for x, we have to decide whether the popup is left or right
        // of the row. We calculate this depending on the table width and the
        // widths of the first two columns
        int tableWidth = table.getBounds().width;
        // Requires at least two columns, since getColumn throws for a missing index. The hover
        // starts right of the narrower of the table width and the first two columns.
        int columnsWidth = table.getColumn(0).getWidth()
                + table.getColumn(1).getWidth();

        // x is default initialized to be on the right
        int x = pt.x + Math.min(tableWidth, columnsWidth);
        // Example: screen 1280, pt.x 100, columns 600: x = 700 and spaceRight = 1280 - 700 - 450 =
        // 130, so the hover stays right. If the space is negative and pt.x is 0, the left position
        // is -455, below -100, so x becomes 300.
        int spaceRight = sw - x - w;

        // if we need more than the remaining space, we'll move the hover
        // to the left of the item
        if (spaceRight < 0) {
            // default left position
            x = pt.x - w - 5;
            // we have to adjust for our items not beeing too far left
            if (x < -100) {
                // show to the right at a fixed offset
                x = pt.x + 300;
            }
        }
        return new Rectangle(x, y, w, h);
    }

    /**
     * Update the header information of the hover shell. Must be done before its
     * shown.
     * 
     * @param viewItem the item that holds all the information.
     */
    private void updateHeader(ViewItem viewItem) {
        // Every label gets text even when a field is missing. An empty published date counts as
        // unknown, but an empty updated date is shown as is.
        String url = viewItem.getUrl();
        link.setText(url != null ? url : "No link available");

        String title = viewItem.getTitle();
        titleLabel.setText(title != null ? title : "No title");

        String published = "Published: ";
        String datePublished = viewItem.getDatePublished();
        if (datePublished != null && datePublished.length() > 0) {
            published += datePublished;
        } else {
            published += "unknown";
        }
        datePublishedLabel.setText(published);

        String updated = "Updated: ";
        String dateUpdated = viewItem.getDateUpdated();
        if (dateUpdated != null) {
            updated += dateUpdated;
        } else {
            updated += "unknown";
        }
        dateUpdatedLabel.setText(updated);

    }

    private void createWidgets() {
        // The hover takes no focus, which matters because show returns early when the table is not
        // focused.
        hoverShell = new Shell(display,
                SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL | SWT.RESIZE);
        Color white = display.getSystemColor(SWT.COLOR_WHITE);
        hoverShell.setBackground(white);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        hoverShell.setLayout(gridLayout);
        createHeaderComposite();
        GridData browserGD = new GridData();
        browserGD.horizontalAlignment =  GridData.FILL;
        browserGD.verticalAlignment =  GridData.FILL;
        browserGD.grabExcessVerticalSpace = true;
        browserGD.grabExcessHorizontalSpace = true;
        // Only one of textBrowser and browser is created, chosen by isSunOS; the other stays null.
        if (isSunOS) {
            textBrowser = new Text(hoverShell, 
                    SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
            textBrowser.setBackground(white);
            textBrowser.setLayoutData(browserGD);
        } else {
            browser = new Browser(hoverShell, SWT.NONE);
            browser.setLayoutData(browserGD);
        }
    }

    private void createHeaderComposite() {
        GridLayout gridLayout = new GridLayout();
        gridLayout.makeColumnsEqualWidth = true;
        gridLayout.numColumns = 2;
        headerComposite = new Composite(hoverShell, SWT.NONE);
        headerComposite.setLayout(gridLayout);
        GridData compGD = new GridData();
        compGD.grabExcessHorizontalSpace = true;
        compGD.verticalAlignment =  GridData.BEGINNING;
        compGD.horizontalAlignment =  GridData.FILL;
        headerComposite.setLayoutData(compGD);

        // The gradient image is as tall as the header, so it is rebuilt on every resize.
        headerComposite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                setHeaderImage();
            }
        });

        titleLabel = new Label(headerComposite, 1);
        setTitleLabelFont();
        GridData titleGD = new GridData();
        titleGD.verticalAlignment =  GridData.BEGINNING;
        titleGD.horizontalSpan = 2;
        titleGD.grabExcessHorizontalSpace = true;
        titleGD.horizontalAlignment =  GridData.FILL;
        titleLabel.setLayoutData(titleGD);

        link = new Link(headerComposite, SWT.NONE);
        GridData linkGD = new GridData();
        linkGD.grabExcessHorizontalSpace = true;
        linkGD.horizontalSpan = 2;
        linkGD.horizontalAlignment =  GridData.FILL;
        link.setLayoutData(linkGD);

        GridData dateGD = new GridData();
        dateGD.grabExcessHorizontalSpace = true;
        dateGD.horizontalAlignment = GridData.FILL;
        datePublishedLabel = new Label(headerComposite, SWT.NONE);
        datePublishedLabel.setLayoutData(dateGD);

        dateUpdatedLabel = new Label(headerComposite, SWT.NONE);
        dateUpdatedLabel.setLayoutData(dateGD);

        setHeaderImage();
    }

    /**
     * Set the font of the heading to bold Tahoma. If that font is not available,
     * then use the existing font in bold.
     */
    private void setTitleLabelFont() {
        // If Tahoma cannot be created, the label's current font is made bold instead, but only
        // when it has exactly one FontData entry.
        boolean failed = false;
        try {
            FontData fd = new FontData("Tahoma", 9, SWT.BOLD);
            titleFont = new Font(display, fd);
            titleLabel.setFont(titleFont);
        } catch (Throwable e) {
            failed = true;
        }
        if (failed) {
            
            Font font = titleLabel.getFont();
            if (font !=  null) {
                FontData[] fontData = font.getFontData();
                if (fontData != null && fontData.length == 1) {
                    fontData[0].setStyle(SWT.BOLD);
                    titleFont = new Font(display, fontData);
                    titleLabel.setFont(titleFont);
                }
            }
        }
    }

    /**
     * Background is a 1-pixel-wide vertical gradient from light grey to white, tiled across the
     * header. The height is at least 1 because an image cannot have zero size.
     */
    protected void setHeaderImage() {
        Rectangle rect = headerComposite.getClientArea();
        Image newImage = new Image(display, 1, Math.max(1, rect.height));
        Color col1 = new Color(display, 221, 221, 221);

        GC gc = new GC(newImage);
        gc.setForeground(col1);
        gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillGradientRectangle(rect.x, rect.y, 1, rect.height, true);// vertical
        gc.dispose();
        // The color is freed right after painting; the image keeps the drawn pixels.
        col1.dispose();

        headerComposite.setBackgroundImage(newImage);
        // INHERIT_DEFAULT lets the child labels show the gradient behind them.
        headerComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // The old image is freed only after the new one is set, so the composite never refers to a
        // disposed image.
        if (oldImage != null) {
            oldImage.dispose();
        }
        oldImage = newImage;
    }

}
