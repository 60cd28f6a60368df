/*
 * Bundle activator. On start it stores itself in a static field, keeps the bundle context and
 * builds the controller around a new, empty ChannelModel. On stop it stops that controller before
 * clearing the static field and handing over to the superclass.
 */
package biz.rallerio.newsfeed.eclipse;

import biz.rallerio.newsfeed.model.ChannelModel;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the RSS view bundle; it creates the controller.
 */
public class FeedPlugin extends AbstractUIPlugin {

    // null while the plug-in is not started
    private static FeedPlugin plugin;

    private BundleContext bundleContext;

    private FeedPluginController controller;

    public void start(BundleContext context_) throws Exception {
        super.start(context_);
        plugin = this;
        bundleContext = context_;
        controller = new FeedPluginController(this, new ChannelModel());
    }

    public void stop(BundleContext context_) throws Exception {
        controller.stop();
        plugin = null;
        super.stop(context_);
    }

    /**
     * Returns null before start and after stop. Callers outside that window must expect null.
     */
    public static FeedPlugin getDefault() {
        return plugin;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    public FeedPluginController getController() {
        return controller;
    }
}
