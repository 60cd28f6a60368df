package biz.rallerio.newsfeed.eclipse;

import biz.rallerio.newsfeed.model.ChannelItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Leaves out the items that the filter preferences exclude.
 */
public class ChannelFilter {

    private final IPreferenceStore preferences;

    public ChannelFilter(IPreferenceStore preferences_) {
        preferences = preferences_;
    }

    /**
     * Reads the filter preferences at each call.
     * 
     * @return a new list; the one handed in is not changed
     */
    public List filterChannelItems(List items_) {
        final List result = new ArrayList(items_);
        // The time filter runs first, so the count limit below keeps the first items that are also
        // recent enough.
        if (preferences.getBoolean("PREF_FILTER_TIME_ACTIVE")) {
            // Items without a date stay
            final long oldest = System.currentTimeMillis() - preferences.getInt("PREF_FILTER_MINUTES") * 60000L;
            for (Iterator it = result.iterator(); it.hasNext();) {
                final Date date = ((ChannelItem) it.next()).getRelevantDate();
                // An item exactly at the limit stays. 60000L keeps the product a long; for
                // example, 90 minutes puts the limit 5,400,000 ms before now.
                if (date != null && date.getTime() < oldest) {
                    it.remove();
                }
            }
        }
        if (preferences.getBoolean("PREF_FILTER_ACTIVE")) {
            // Keeps the first items of the feed
            final int max = preferences.getInt("PREF_FILTER_ITEMS_PER_FEED");
            // A negative limit counts as 0 and empties the list. Removing from the end keeps the
            // first items.
            while (result.size() > Math.max(max, 0)) {
                result.remove(result.size() - 1);
            }
        }
        return result;
    }
}
