package biz.rallerio.newsfeed;

import biz.rallerio.plugin.common.UrlOpener;

import java.net.URL;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opens URLs through the workbench's browser support, in the browser that
 * PREF_BROWSER_SUPPORT selects.
 */
public class BrowserDelegate implements UrlOpener {

    // The one internal browser that BROWSER_INTERNAL_SINGLE reuses for every link
    private static final String SINGLE_BROWSER_ID = "biz.rallerio.newsfeed.browser";

    private final IPreferenceStore preferences;

    public BrowserDelegate(IPreferenceStore preferences) {
        this.preferences = preferences;
    }

    /**
     * May be called from any thread; the browser is opened on the UI thread
     * and its failure is thrown here.
     */
    public void openUrl(final String url) throws Exception {
        // A one-slot array, because the anonymous Runnable can only write to a final local; it
        // carries the exception out of syncExec.
        final Exception[] failure = new Exception[1];
        // syncExec blocks until run() has finished on the display thread, so failure[0] is set
        // before it is read below.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            public void run() {
                try {
                    createBrowser().openURL(new URL(url));
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private IWebBrowser createBrowser() throws Exception {
        final IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
        // A value matching none of the branches, or no value at all, falls through to the
        // workbench's own browser choice at the end.
        final String choice = preferences.getString("PREF_BROWSER_SUPPORT");
        if ("BROWSER_EXTERNAL".equals(choice)) {
            return support.getExternalBrowser();
        } else if ("BROWSER_INTERNAL_SINGLE".equals(choice)) {
            return support.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR, SINGLE_BROWSER_ID, null, null);
        } else if ("BROWSER_INTERNAL_MULTI".equals(choice)) {
            // A null id gives a new browser each time
            return support.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR, null, null, null);
        }
        // BROWSER_INTERNAL_SHARED, BROWSER_CUSTOM and unset: the browser chosen in
        // Eclipse's Web Browser preferences
        return support.createBrowser(null);
    }
}
