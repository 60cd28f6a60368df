package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.model.ChannelSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Orders channel contents by the position of their URL in the user's list of
 * channel settings; URLs not listed go last.
 */
public class TemplateUrlListComparator implements Comparator {

    private final List urls = new ArrayList();

    /**
     * @param settings
     *            the ChannelSettings in the user's order, or null
     */
    public TemplateUrlListComparator(List settings) {
        if (settings != null) {
            for (Iterator it = settings.iterator(); it.hasNext();) {
                urls.add(((ChannelSettings) it.next()).getUrl());
            }
        }
    }

    public int compare(Object o1, Object o2) {
        return Integer.compare(position((ChannelContent) o1), position((ChannelContent) o2));
    }

    private int position(ChannelContent content) {
        // A URL listed twice takes the position of its first entry.
        final int index = urls.indexOf(content.getUrl());
        // All unlisted URLs share MAX_VALUE and compare equal, so a stable sort such as
        // Collections.sort keeps their order.
        return (index == -1) ? Integer.MAX_VALUE : index;
    }
}
