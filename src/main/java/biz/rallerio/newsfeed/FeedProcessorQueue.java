/*
 * Runs each submitted feed fetch on its own daemon thread and passes successful results back
 * through a locked list, which a polling consumer drains with dequeue. submitWork starts a
 * ProcessorThread and records it, and getActiveThreadCount prunes finished threads while it
 * counts. Failures are never queued: they go to the shared exception history and are stored on the
 * channel's ChannelSettings.
 */
package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.eclipse.Logger;
import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.model.ChannelSettings;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple thread queue that takes care of concurrent calls to the
 * FeedProcessor. Each submitted feed is processed in its own thread; the
 * results are collected in a synchronized queue.
 */
public class FeedProcessorQueue {

    /** Holds the result of one processed feed s.a. Atom etc. */
    public static class Result {
        public final ChannelSettings settings;

        public final ChannelContent content;

        private Result(ChannelSettings settings, ChannelContent content) {
            this.settings = settings;
            this.content = content;
        }

    }

    private final FeedProcessor processor;

    /**
     * Results are kept in FIFO order: enqueue appends and dequeue removes index 0, both under this
     * list's lock, because worker threads and the consumer use the list at the same time.
     */
    private List resultQueue;

    private ExceptionHistory exceptionHistory;

    // threads (incl. finished threads) currently running
    private List activeThreads;

    public FeedProcessorQueue(final FeedProcessor processor) {
        this.processor = processor;
        this.exceptionHistory = ExceptionHistory.getInstance();
        this.resultQueue = new ArrayList();
        this.activeThreads = new ArrayList();
    }

    /**
     * Executes work; creates and launches a processor thread.
     */
    public void submitWork(ChannelSettings settings) {
        ProcessorThread thread = new ProcessorThread(this, settings);
        // The thread is started before it is recorded, so one that finishes at once is still added
        // and is pruned on the next count.
        thread.start();
        synchronized (activeThreads) {
            activeThreads.add(thread);
        }
    }

    /**
     * Counts live threads and removes dead ones in the same pass. For example, with three recorded
     * threads of which one has finished, it returns 2 and the list shrinks to 2.
     */
    public int getActiveThreadCount() {
        int count = 0;
        synchronized (activeThreads) {
            Iterator it = activeThreads.iterator();
            while (it.hasNext()) {
                ProcessorThread thread = (ProcessorThread) it.next();
                if (thread.isAlive()) {
                    count++;
                } else {
                    // thread has finished; thus, remove it from the list
                    it.remove();
                }
            }
        }
        return count;
    }

    public boolean getThreadsActive() {
        if (getActiveThreadCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the queue is empty, so a caller can drain it by looping until it gets
     * null.
     */
    public Result dequeue() {
        synchronized (resultQueue) {
            if (resultQueue.isEmpty()) {
                return null;
            } else {
                // dequeue first element
                return (Result) resultQueue.remove(0);
            }
        }
    }

    public void enqueue(final Result result) {
        synchronized (resultQueue) {
            resultQueue.add(result);
        }
    }

    private static class ProcessorThread extends Thread {
        private final ChannelSettings settings;

        final FeedProcessorQueue queue;

        private ProcessorThread(FeedProcessorQueue queue,
                ChannelSettings settings) {
            this.queue = queue;
            this.settings = settings;
            // As a daemon, a pending fetch does not keep the JVM alive at exit.
            this.setDaemon(true);
            this.setName("RSS View Feed ProcessorThread");
        }

        @Override
        public void run() {
            final String url = settings.getUrl();

            try {
                ChannelContent channelContent = queue.processor
                        .processUrl(url);
                final FeedProcessorQueue.Result result = new FeedProcessorQueue.Result(
                        settings, channelContent);
                queue.enqueue(result);
            } catch (NoRouteToHostException noroute) {
                queue.exceptionHistory.add(noroute, "No route to " + url,
                        settings);
                settings.setError(noroute.getMessage(), noroute);
            } catch (UnknownHostException uhe) {
                queue.exceptionHistory.add(uhe, "Unknown host: " + url,
                        settings);
                settings.setError(uhe.getMessage(), uhe);
            } catch (Exception ex) {
                queue.exceptionHistory.add(ex, "Exception while processing "
                        + url, settings);
                // Logs only when the settings hold no exception yet, which keeps a channel that
                // keeps failing from repeating the log entry on every fetch.
                if (settings.getException() == null) {
                    Logger.error("RSS view: problem with " + url, ex);
                }
                settings.setError(ex.getMessage(), ex);
            }
        }
    }

}
