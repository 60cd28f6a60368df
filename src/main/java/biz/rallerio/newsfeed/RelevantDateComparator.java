package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.model.ChannelCommon;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders channels or items by their relevant date, newest first; those
 * without a date go last.
 */
public class RelevantDateComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        final Date d1 = ((ChannelCommon) o1).getRelevantDate();
        final Date d2 = ((ChannelCommon) o2).getRelevantDate();
        if (d1 == null) {
            // Two undated objects are equal, and an undated one sorts after a dated one.
            return (d2 == null) ? 0 : 1;
        }
        if (d2 == null) {
            return -1;
        }
        // The arguments are reversed to give newest first.
        return d2.compareTo(d1);
    }
}
