/*
 * A single shared instance collects failure records. Either add overload builds an Entry, which
 * stamps the current time when it is built, and appends it to the list while holding the list's
 * lock.
 */
package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.model.ChannelSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each failure of the plug-in in memory: its time, text, exception and
 * channel.
 */
public class ExceptionHistory {

    private static final ExceptionHistory INSTANCE = new ExceptionHistory();

    private static class Entry {
        final long time;

        final Throwable exception;

        final String text;

        final ChannelSettings settings;

        Entry(Throwable exception, String text, ChannelSettings settings) {
            this.time = System.currentTimeMillis();
            this.exception = exception;
            this.text = text;
            this.settings = settings;
        }
    }

    /**
     * Raw list of Entry objects. Every access locks on the list itself, so adds from several
     * threads cannot interleave.
     */
    private final List entries = new ArrayList();

    private ExceptionHistory() {
        // use getInstance()
    }

    public static ExceptionHistory getInstance() {
        return INSTANCE;
    }

    public void add(Throwable exception, String text) {
        // A failure that belongs to no channel is stored with null settings.
        add(exception, text, null);
    }

    public void add(Throwable exception, String text, ChannelSettings settings) {
        synchronized (entries) {
            entries.add(new Entry(exception, text, settings));
        }
    }
}
