/*
 * Opens a real SWT shell, hands a FeedTable one bold group row and one plain row, and checks the
 * titles and font styles it renders.
 */
package biz.rallerio.newsfeed.eclipse;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

public class FeedTableTest {

    private static ViewItem item(String title, boolean bold) {
        ViewItem item = new ViewItem();
        item.setTitle(title);
        item.setBoldText(bold);
        return item;
    }

    @Test
    public void showsTheRowsWithGroupTitlesInBold() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            shell.setLayout(new FillLayout());
            // The two null arguments are enough for the table to be built and filled here.
            FeedTable feedTable = new FeedTable(shell, null, null);
            shell.open();
            feedTable.setViewItems(new ViewItem[] { item("Alpha (1)", true), item("a1", false) });
            Table table = feedTable.getViewer().getTable();
            // The rows appear only once queued UI work runs, so the loop dispatches events until
            // two rows exist or five seconds pass.
            for (long end = System.currentTimeMillis() + 5000; table.getItemCount() < 2
                    && System.currentTimeMillis() < end;) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }

            assertEquals(2, table.getItemCount());
            // Column 1 holds the title text.
            assertEquals("Alpha (1)", table.getItem(0).getText(1));
            assertEquals("a1", table.getItem(1).getText(1));
            // Masking with SWT.BOLD isolates the bold bit of the row font's style.
            assertEquals(SWT.BOLD, table.getItem(0).getFont().getFontData()[0].getStyle() & SWT.BOLD);
            assertEquals(0, table.getItem(1).getFont().getFontData()[0].getStyle() & SWT.BOLD);
        } finally {
            // Disposing in finally frees the native shell even when an assertion fails.
            shell.dispose();
        }
    }
}
