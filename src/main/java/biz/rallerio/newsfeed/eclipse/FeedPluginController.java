/*
 * Connects the plugin's preference store, channel model, offline file cache and background
 * FeedReaderThread to the FeedView. The constructor builds the Model2ViewModel, the cache and the
 * reader thread, loads preferences and channel settings, and only then starts the thread.
 * Afterwards propertyChange routes each preference key to the cache, the thread, the model or the
 * view mapping. The reader thread reports its check cycles back through the listener callbacks,
 * whose flag is shared with registerAndInitView under the object lock. stop undoes the setup by
 * unregistering, shutting the thread down and disposing the view mapping.
 */
package biz.rallerio.newsfeed.eclipse;

import biz.rallerio.newsfeed.BrowserDelegate;
import biz.rallerio.newsfeed.ExceptionHistory;
import biz.rallerio.newsfeed.FeedReaderThread;
import biz.rallerio.newsfeed.FeedReaderThreadListener;
import biz.rallerio.newsfeed.eclipse.prefs.FeedSettingsMemento;
import biz.rallerio.newsfeed.model.ChannelModel;
import biz.rallerio.newsfeed.net.MyFileCache;
import biz.rallerio.plugin.common.UrlOpener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Control the RSS plugin
 */
public class FeedPluginController implements IPropertyChangeListener, FeedReaderThreadListener {
    // The FeedView. This might be null for a short time or for ever, if the
    // FeedView was never started
    private FeedView view;

    // The plugin instance
    private FeedPlugin plugin;

    // The FeedReaderThread that reads feeds from the web in background
    private FeedReaderThread thread;
    /**
     * Shared with the reader thread and the Model2ViewModel; channel settings read from the
     * preferences are pushed into it.
     */
    private ChannelModel model;

    // The cache of the off-line feature
    private MyFileCache cache;

    /**
     * Last state reported by the reader thread, read and written only in synchronized methods so a
     * view registered later starts with it.
     */
    private boolean isUpdating;

    /**
     * Maps the model into view items and pushes them to the view once one is registered; it also
     * holds the display mode and the tooltip option.
     */
    private Model2ViewModel model2View;

    /**
     * Created on first use by getUrlOpener and reused afterwards.
     */
    private BrowserDelegate browserDelegate;

    public FeedPluginController(FeedPlugin plugin_, ChannelModel model_) throws ParserConfigurationException {
        plugin = plugin_;
        model = model_;

        // Start time for the startup duration logged at the end.
        final long start = System.currentTimeMillis();

        final IPreferenceStore prefs = plugin.getPreferenceStore();
        // The mapping must exist before propagateViewMode, which reads PREF_VIEW_MODE and sets its
        // mode.
        model2View = new Model2ViewModel(model, prefs);
        propagateViewMode();

        // The cache is created before the reader thread because the thread receives it; it stays
        // null if creation failed.
        initCache();

        thread = new FeedReaderThread(model, this, cache);

        // Preferences and channel settings are loaded before start, so the model already holds the
        // configured channels when the thread runs.
        initPrefs();
        refreshChannelSettings();

        thread.start();

        long time = System.currentTimeMillis() - start;
        Logger.info("RSS View Controller started in " + time + "ms");
    }

    private void initCache() {
        // Cache files live in the bundle's data area under offline-feeds.
        final File cacheRootDir = plugin.getBundleContext().getDataFile("./offline-feeds/");

        try {
            this.cache = new MyFileCache(cacheRootDir);
        } catch (IOException e) {
            // On failure the field stays null; the cache uses in initPrefs and propertyChange
            // check for that.
            e.printStackTrace();
            ExceptionHistory.getInstance().add(e, "initCache");
        }
    }

    private void initPrefs() {
        final IPreferenceStore prefs = plugin.getPreferenceStore();
        // Registering here makes propertyChange receive later edits; stop removes the
        // registration.
        prefs.addPropertyChangeListener(this);
        {
            final boolean active = prefs.getBoolean("PREF_AVAILABLE_OFFLINE");
            // The cache is null if initCache could not create it; feeds are then read without it.
            if (this.cache != null) {
                this.cache.setActive(active);
            }
        }
        {
            final boolean show = prefs.getBoolean("PREF_SHOW_HEADLINE_IN_TOOLTIP");
            model2View.setShowHeadlineInTooltip(show);
        }

    }

    public synchronized void registerAndInitView(FeedView view_) {
        // Handing the view to the mapping lets later updateView calls reach it.
        view = view_;
        model2View.setView(view);

        view.setUpdateState(isUpdating);

        // Create a temp content, until the first
        // feeds were read in
        final ViewItem[] items = createInitalItems();
        view.setViewItems(items);
    }

    /**
     * Single-element array; its URL lets a double click in the table open the help page.
     */
    private ViewItem[] createInitalItems() {
        final ViewItem[] items = new ViewItem[1];
        ViewItem item = new ViewItem();
        String title = "No feeds available yet...";
        item.setTitle(title);
        String content = "If feeds are available, they are probably loading right now.\n"
                + "To add new feeds, use the preferences.\n\nDouble click this item to get some help.";
        item.setPlainTextContent(content);
        item.setUrl("http://www.newsfeed-docs.example/eclipse/rss-view-documentation.html?from=RSS");
        items[0] = item;

        return items;
    }

    /**
     * Trigger a reload of all feeds.
     */
    public void triggerUpdate() {
        // Only the model's update times are reset; the reader thread is not signalled directly.
        if (model != null) {
            model.resetAllUpdateTimes();
        }
    }

    /**
     * Each key has its own branch; values of an unexpected type are ignored and unknown keys do
     * nothing.
     */
    public void propertyChange(PropertyChangeEvent event_) {
        String p = event_.getProperty();
        Object o = event_.getNewValue();
        if (p.equals("PREF_DEFAULT_UPDATE_INTERVAL")) {
            if (o instanceof Integer) {
                int min = ((Integer) o).intValue();
                thread.setGlobalUpdateIntervallMinutes(min);
            }
        } else if (p.equals("PREF_RSS_CHANNELS")) {
            if (o instanceof String) {
                // The new value only serves as a type check; the channels are reread from the
                // store.
                refreshChannelSettings();
            }
        } else if (p.equals("PREF_AVAILABLE_OFFLINE")) {
            if (o instanceof Boolean && cache != null) {
                boolean active = ((Boolean) o).booleanValue();
                cache.setActive(active);
                // Switching offline mode off also deletes what the cache already holds.
                if (!active) {
                    cache.clearAll();
                }
            }
        } else if (p.equals("PREF_SHOW_HEADLINE_IN_TOOLTIP")) {
            if (o instanceof Boolean) {
                final boolean show = ((Boolean) o).booleanValue();
                model2View.setShowHeadlineInTooltip(show);
                // The tooltip setting only affects rendering, so rebuilding the view is enough.
                model2View.updateView();
            }
        } else if (p.equals("PREF_VIEW_MODE")) {
            // Every view-mode and filter key reruns propagateViewMode, which rereads the view mode
            // and refreshes the view.
            propagateViewMode();
        } else if (p.equals("PREF_FILTER_ACTIVE")) {
            propagateViewMode();
        } else if (p.equals("PREF_FILTER_ITEMS_PER_FEED")) {
            propagateViewMode();
        } else if (p.equals("PREF_FILTER_MINUTES")) {
            propagateViewMode();
        } else if (p.equals("PREF_FILTER_TIME_ACTIVE")) {
            propagateViewMode();
        } else if (p.equals("PREF_FILTER_TIME")) {
            propagateViewMode();
        }
    }

    /**
     * Runs on the reader thread; the flag is kept so a view attached later can show the right
     * state. Synchronized with registerAndInitView, so the view gets the latest state last.
     */
    public synchronized void feedReaderThreadStartsCheck() {
        isUpdating = true;
        if (view != null) {
            view.setUpdateState(true);
        }
    }

    /**
     * Counterpart of feedReaderThreadStartsCheck, clearing the flag when a check cycle ends.
     */
    public synchronized void feedReaderThreadEndsCheck() {
        isUpdating = false;
        if (view != null) {
            view.setUpdateState(false);
        }
    }

    /**
     * User has changed something in the channel preferences. Read them in
     */
    public void refreshChannelSettings() {
        // Stays null when the stored string is null or cannot be parsed, and null is then passed
        // to the model.
        List channels = null;

        final IPreferenceStore store = plugin.getPreferenceStore();
        String channelsXml = store.getString("PREF_RSS_CHANNELS");
        if (channelsXml != null) {
            try {
                channels = FeedSettingsMemento.restoreFromXmlMementoString(channelsXml);
            } catch (final Exception ex) {
                ex.printStackTrace();
                ExceptionHistory.getInstance().add(ex, "refreshChannelSettings");
            }
        }

        model.setChannelSettings(channels);
    }

    public synchronized void stop() {
        final FeedReaderThread oldThread = thread;
        thread = null;

        // The listener is removed before the shutdown, so no preference event reaches the thread
        // field that was just cleared.
        plugin.getPreferenceStore().removePropertyChangeListener(this);
        oldThread.requestShutdown();

        try {
            // Waits at most two seconds for the thread, then disposes the mapping even if the
            // thread is still running.
            oldThread.join(2000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        model2View.dispose();
    }

    /**
     * Tells the controller that the user selected a view in the dropdown menu.
     * 
     * @param viewName_
     *            The view mode, e.g. "GROUPED_BY_FEED"
     */
    public void selectedViewModel(String viewName_) {
        IPreferenceStore prefs = plugin.getPreferenceStore();
        // Writing the preference triggers propertyChange when the value changes, which applies the
        // mode through propagateViewMode.
        prefs.setValue("PREF_VIEW_MODE", viewName_);
    }

    public void propagateViewMode() {
        IPreferenceStore prefs = plugin.getPreferenceStore();
        String viewName = prefs.getString("PREF_VIEW_MODE");
        // Unknown or empty names fall back to the time-sorted mode.
        if ("GROUPED_BY_FEED".equals(viewName)) {
            model2View.setMode(Model2ViewModel.MODE_GROUPED_BY_FEED);
        } else if ("GROUPED_BY_TIME".equals(viewName)) {
            model2View.setMode(Model2ViewModel.MODE_GROUPED_BY_TIME);
        } else if ("GROUPED_BY_FEED_KEEP_SEQ".equals(viewName)) {
            model2View.setMode(Model2ViewModel.MODE_GROUPED_BY_FEED_KEEP_SEQ);
        } else { 
            model2View.setMode(Model2ViewModel.MODE_TIME_SORTED);
        }
        model2View.updateView();
    }

    public void expandOrCollapse(ViewItem item) {
        // Toggles the item in the mapping and rebuilds the view so the change shows.
        model2View.expandOrCollapse(item);
        model2View.updateView();
    }

    public UrlOpener getUrlOpener() {
        if (browserDelegate == null) {
            browserDelegate = new BrowserDelegate(plugin.getPreferenceStore());
        }
        return browserDelegate;
    }

    public FeedView getView() {
        // Null until a view has registered through registerAndInitView.
        return view;
    }
}
