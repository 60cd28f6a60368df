/*
 * Eclipse view part that builds the feed table and a toolbar holding the view-mode toggle and a
 * Refresh action that asks the controller for an update, then registers itself with the
 * controller. setItemCount, setUpdateState and openErrorDialog post their work through asyncExec,
 * which checks the disposed flag on the display thread just before running each task.
 */
package biz.rallerio.newsfeed.eclipse;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * The RSS view. Its setters are called from the reader and link threads, so
 * each runs its UI work on the display thread, and skips it once the view is
 * disposed.
 */
public class FeedView extends ViewPart {

    private FeedTable feedTable;

    private ViewModeAction viewModeAction;

    /**
     * Last busy state applied. It is read and written only inside display-thread runnables, so it
     * needs no lock.
     */
    private boolean busy;

    /**
     * Set by dispose. Runnables that were already queued check it when they run, so they do no
     * work on a disposed part.
     */
    private volatile boolean disposed;

    public void createPartControl(Composite parent_) {
        final FeedPlugin plugin = FeedPlugin.getDefault();
        final FeedPluginController controller = plugin.getController();
        feedTable = new FeedTable(parent_, getViewSite(), controller);

        viewModeAction = new ViewModeAction(parent_, plugin.getPreferenceStore());
        final Action refreshAction = new Action("Refresh") {
            public void run() {
                controller.triggerUpdate();
            }
        };
        refreshAction.setToolTipText("Read the feeds again");
        final IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
        toolBar.add(viewModeAction);
        toolBar.add(refreshAction);

        // Registration comes after feedTable is assigned, because setViewItems and setFocus
        // dereference it.
        controller.registerAndInitView(this);
    }

    public void setFocus() {
        feedTable.getViewer().getTable().setFocus();
    }

    public void setViewItems(ViewItem[] items_) {
        // The table itself moves its update to the display thread
        feedTable.setViewItems(items_);
    }

    public void setItemCount(final int displayed_, final int available_) {
        asyncExec(new Runnable() {
            public void run() {
                setContentDescription(displayed_ + " of " + available_ + " items");
            }
        });
    }

    /**
     * Shows the part as busy while feeds are read.
     */
    public void setUpdateState(final boolean updating_) {
        asyncExec(new Runnable() {
            public void run() {
                // Repeated calls with the same state are ignored, so each incrementBusy is matched
                // by at most one decrementBusy. For example, true, true, false gives one increment
                // and one decrement.
                if (updating_ == busy) {
                    return;
                }
                busy = updating_;
                final IWorkbenchSiteProgressService service = getSite().getService(IWorkbenchSiteProgressService.class);
                if (busy) {
                    service.incrementBusy();
                } else {
                    service.decrementBusy();
                }
            }
        });
    }

    public void openErrorDialog(final String title_, final String message_) {
        asyncExec(new Runnable() {
            public void run() {
                MessageDialog.openError(getSite().getShell(), title_, message_);
            }
        });
    }

    private void asyncExec(final Runnable work_) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!disposed) {
                    work_.run();
                }
            }
        });
    }

    public void dispose() {
        // The flag is set before anything is disposed, so runnables queued earlier see it and do
        // nothing.
        disposed = true;
        viewModeAction.dispose();
        super.dispose();
    }
}
