/*
 * Provides a toolbar drop-down action for choosing among four feed layouts, storing the choice as
 * a string under the PREF_VIEW_MODE preference. Clicking the button itself cycles to the next
 * layout, while picking a menu entry sets that layout directly. Both routes go through
 * selectNewViewMode, which writes the preference and then resyncs which entries are checked. The
 * menu is built once in the constructor and released by dispose.
 */
package biz.rallerio.newsfeed.eclipse;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ViewModeAction extends Action {
    
    private Menu menu;
    private MenuItem sortedByTimeMenuItem;
    private MenuItem groupedByTimeMenuItem;
    private MenuItem groupedByFeedMenuItem;
    private MenuItem groupedByFeedKeepSeqMenuItem;
    private final IPreferenceStore preferenceStore;

    public ViewModeAction(Composite parent, IPreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
        setImageDescriptor(ImageBank.getInstance().getImageDescriptor("/icons/monitor_view.gif"));
        setToolTipText("Change view");
        menu = new Menu(parent);
        // The second argument is the preference value written when the entry is picked;
        // updateSelection and selectNextViewMode compare against the same strings.
        sortedByTimeMenuItem = createMenuItem("Sorted by time", "TIME_SORTED");
        groupedByTimeMenuItem = createMenuItem("Grouped by time", "GROUPED_BY_TIME");
        groupedByFeedMenuItem = createMenuItem("Grouped by feed, sorted by time", "GROUPED_BY_FEED");
        groupedByFeedKeepSeqMenuItem = createMenuItem("Grouped by feed", "GROUPED_BY_FEED_KEEP_SEQ");
        updateSelection();
        
        setMenuCreator(createMenuCreator());
    }

    private IMenuCreator createMenuCreator() {
        return new IMenuCreator() {

            // Left empty because the menu belongs to the action and is freed by the action's own
            // dispose.
            public void dispose() {
            }

            // Returns the menu built in the constructor, whatever control is passed. getMenu(Menu)
            // returns null, so the action offers no cascading submenu.
            public Menu getMenu(Control parent) {
                return menu;
            }

            public Menu getMenu(Menu parent) {
                return null;
            }
        };
    }
    
    public void dispose() {
        menu.dispose();
    }
    private MenuItem createMenuItem(String text, String mode) {
        // Each item gets its own listener holding its mode string, which it passes to
        // selectNewViewMode on selection.
        MenuItem item = new MenuItem(menu, 36);
        item.setText(text);
        item.addSelectionListener(new MySelectionAdapter(this, mode));
        return item;
    }
    
    public void run() {
        selectNextViewMode();
    }

    private static class MySelectionAdapter extends SelectionAdapter {

        private final String mode;
        final ViewModeAction owner;

        MySelectionAdapter(ViewModeAction action, String mode) {
            this.owner = action;
            this.mode = mode;
        }

        public void widgetSelected(SelectionEvent e) {
            owner.selectNewViewMode(mode);

        }
    }

    private void updateSelection() {
        String mode = getViewMode();
        // Exactly one entry is checked when the stored value matches one of the four strings, and
        // none otherwise.
        sortedByTimeMenuItem.setSelection("TIME_SORTED".equals(mode));
        groupedByTimeMenuItem.setSelection("GROUPED_BY_TIME".equals(mode));
        groupedByFeedMenuItem.setSelection("GROUPED_BY_FEED".equals(mode));
        groupedByFeedKeepSeqMenuItem.setSelection("GROUPED_BY_FEED_KEEP_SEQ".equals(mode));
    }

    private void selectNewViewMode(String mode) {
        preferenceStore.setValue("PREF_VIEW_MODE", mode);

        updateSelection();
    }

    /**
     * Cycles TIME_SORTED, GROUPED_BY_TIME, GROUPED_BY_FEED, GROUPED_BY_FEED_KEEP_SEQ and back to
     * the start. Any stored value outside the first three, including GROUPED_BY_FEED_KEEP_SEQ and
     * unrecognized values, leads to TIME_SORTED.
     */
    private void selectNextViewMode() {
        String mode = getViewMode();
        
        String nextMode;
        if ("TIME_SORTED".equals(mode)) {
            nextMode = "GROUPED_BY_TIME";
        } else if ("GROUPED_BY_TIME".equals(mode)) {
            nextMode = "GROUPED_BY_FEED";
        } else if ("GROUPED_BY_FEED".equals(mode)) {
            nextMode = "GROUPED_BY_FEED_KEEP_SEQ";
        } else {
            nextMode = "TIME_SORTED";
        }

        selectNewViewMode(nextMode);
    }

    private String getViewMode() {
        return preferenceStore.getString("PREF_VIEW_MODE");
    }

}
