package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.model.ChannelModel;
import biz.rallerio.newsfeed.model.ChannelSettings;
import biz.rallerio.newsfeed.net.MyFileCache;

import java.util.Iterator;
import java.util.List;

/**
 * Thread whose task is to check the model whether it needs to update some feed.
 * If this is the case, the scheduler submits the work item to the
 * FeedProcessorQueue. Additionally the thread checks the queue results and
 * updates the model. Finally it notifies the listener when reading starts or
 * ends.
 * 
 */
public class FeedReaderThread extends Thread {

    private final ChannelModel model;

    private final FeedReaderThreadListener listener;

    private int globalUpdateIntervallMinutes;

    /**
     * Volatile since setActive is called from other threads; while false the loop keeps sleeping
     * but does no work.
     */
    private volatile boolean active;

    private boolean shutdown;

    private FeedProcessorQueue feedProcessorQueue;

    private boolean threadsActive;

    public FeedReaderThread(final ChannelModel model,
            FeedReaderThreadListener listener, MyFileCache cache) {
        this.model = model;
        this.listener = listener;
        // Default of 5 minutes until setGlobalUpdateIntervallMinutes changes it.
        globalUpdateIntervallMinutes = 5;
        FeedProcessor processor = new FeedProcessor(cache);
        this.feedProcessorQueue = new FeedProcessorQueue(processor);
        active = true;
        this.setName("RSS View Thread");
        this.setDaemon(true);
    }

    public int getGlobalUpdateIntervallMinutes() {
        return globalUpdateIntervallMinutes;
    }

    public void setGlobalUpdateIntervallMinutes(final int intervall) {
        this.globalUpdateIntervallMinutes = intervall;
    }

    /**
     * Interrupting cuts the 500 ms sleep short, so the loop sees the flag without waiting for the
     * next tick.
     */
    public void requestShutdown() {
        this.shutdown = true;
        try {
            this.interrupt();
        } catch (Throwable e) {
            // ignore here
        }
    }

    /**
     * Polls every 500 ms. Any Throwable from one pass is printed and recorded, so one bad pass
     * does not end the thread.
     */
    public void run() {
        while (!shutdown) {
            if (active) {
                try {
                    checkSubmitWork();
                    checkNotifyThreadListener();
                    checkUpdateModel();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    ExceptionHistory.getInstance().add(ex, this.getClass().getName());
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // ignore here
            }
        }
    }

    /**
     * Checks all ChannelSettings objects in the model whether they need an
     * update. If yes, it submits them to the FeedProcessorQueue for
     * processing.
     */
    private void checkSubmitWork() {
        // Works on a copy of the settings list; a null copy means there is nothing to check.
        List copy = model.getSettingsCopy();
        if (copy == null) {
            return;
        }
        for (Iterator it = copy.iterator(); it.hasNext();) {
            final ChannelSettings settings = (ChannelSettings) it.next();
            final boolean update = settings.isActive() && needsUpdate(settings);
            if (!shutdown && update) {
                final String url = settings.getUrl();
                // The timestamp is set at submission, not at completion, so later passes do not
                // resubmit a channel whose fetch is still running.
                model.setLastUpdateMillis(url);
                feedProcessorQueue.submitWork(settings);
            }
            if (shutdown) {
                return;
            }
        }
    }

    /**
     * Age is in whole minutes, truncated: with a 5-minute interval, a channel updated 4 min 59 s
     * ago is not due yet. A channel interval of 1 or more overrides the global one; 0 or less
     * falls back to it.
     */
    private boolean needsUpdate(final ChannelSettings settings) {
        final String url = settings.getUrl();
        final long millis = System.currentTimeMillis()
                - model.getLastUpdateMillis(url);
        long age = millis / (1000 * 60);
        int maxAge = globalUpdateIntervallMinutes;
        int channelMinutes = settings.getUpdateIntervalMinutes();
        if (channelMinutes >= 1) {
            maxAge = channelMinutes;
        }
        if (age >= maxAge) {
            return true;
        }
        return false;
    }

    /**
     * Fires only on transitions: start when the first worker appears, end once the last has
     * finished. Steady states send nothing.
     */
    private void checkNotifyThreadListener() {
        final boolean threadsActiveNew = feedProcessorQueue
                .getThreadsActive();
        if (threadsActiveNew && !threadsActive) {
            // Runs on this reader thread, not on the SWT UI thread.
            listener.feedReaderThreadStartsCheck();
        } else if (!threadsActiveNew && threadsActive) {
            listener.feedReaderThreadEndsCheck();
        }
        threadsActive = threadsActiveNew;
    }

    /**
     * If there are results, update the model with them and clear the error of
     * the corresponding channel.
     */
    private void checkUpdateModel() {
        // Drains every queued result in one pass; a successful fetch also clears the channel's
        // earlier error.
        while (true) {
            FeedProcessorQueue.Result result = feedProcessorQueue
                    .dequeue();
            if (result == null) {
                return;
            }
            final ChannelSettings settings = result.settings;
            final String url = settings.getUrl();
            model.updateChannelContent(url, result.content);
            settings.clearError();
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
