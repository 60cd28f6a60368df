/*
 * Turns the channel model into a flat array of ViewItem rows for a FeedView, and rebuilds that
 * array whenever the model reports a change. updateView picks one of four layouts by mode. Those
 * are a single date-sorted list, date-sorted items under time-range headings, or items under one
 * heading per channel, with channels ordered by date or by the settings' sequence. Every path
 * filters items through channelFilter and turns each one into a row via createViewItem, while
 * headings check collapsedKeys to decide whether their items are emitted. The two item counters
 * are reset at the start of each rebuild, filled as rows are built, then handed to the view along
 * with the rows.
 */
package biz.rallerio.newsfeed.eclipse;

import biz.rallerio.newsfeed.RelevantDateComparator;
import biz.rallerio.newsfeed.TemplateUrlListComparator;
import biz.rallerio.newsfeed.TooltipTextCreator;
import biz.rallerio.newsfeed.model.ChannelCommon;
import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.model.ChannelItem;
import biz.rallerio.newsfeed.model.ChannelModel;
import biz.rallerio.newsfeed.model.ChannelModelListener;
import biz.rallerio.newsfeed.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;

/**
 * This class responds to changes to the channel model. And it maintains a
 * ViewModel. ViewModel contains only information that *is* displayed.
 */
public class Model2ViewModel implements ChannelModelListener {
    public static final int MODE_TIME_SORTED = 1;

    public static final int MODE_GROUPED_BY_FEED = 2;

    public static final int MODE_GROUPED_BY_TIME = 3;

    
    public static final int MODE_GROUPED_BY_FEED_KEEP_SEQ = 4;

    
    /**
     * Wraps description fragments that carry no html or body tag, so the view always receives a
     * complete page with a fixed small sans-serif font.
     */
    private static final String HTML_PREFIX = "<html>\n"
            + "<head>\n"
            + "<style type=\"text/css\">body { font-family:Arial,sans-serif; font-size:9pt; font-weight:normal; }\n"
            + "</style>\n"
            + "</head><body>";

    private static final String HTML_POSTFIX = "</body></html>";

    private ChannelModel model;

    private FeedView view;

    private TooltipTextCreator tooltipTextCreator;

    private boolean showHeadlineInTooltip;

    /**
     * Fallback icon for items without their own image; created in the constructor and released by
     * dispose, after which such items get no icon.
     */
    private Image newsImage;

    /**
     * The image level used for the items of a grouped feed.
     * <code>0</code> means that the image is not displayed,
     * <code>1</code> and <code>2</code> select the image level of the item.
     */
    private int imageLevelForGroupedItems;

    
    /**
     * One of the MODE_ constants; it starts at 0, which updateView rejects with an exception, so
     * setMode must run before setView and before any model event arrives once a view is set.
     */
    private int mode;

    private final IPreferenceStore preferences;

    
    private ChannelFilter channelFilter;

    
    /**
     * Keys from getCollapseKey for groups the user has collapsed; because each key includes the
     * mode, collapsing a group in one layout does not affect another.
     */
    private List collapsedKeys;

    /**
     * Items left after filtering versus items actually emitted as rows; items under a collapsed
     * heading count only toward the first. Both are reset by updateView.
     */
    private int availableItemCount;

    private int displayedItemCount;

    
    /**
     * Registers itself with the model at once, so model events may call updateView before setView;
     * that does nothing while view is still null.
     */
    public Model2ViewModel(ChannelModel model, IPreferenceStore preferenceStore) {
        this.model = model;
        this.preferences = preferenceStore;
        model.addChannelModelListener(this);
        tooltipTextCreator = new TooltipTextCreator();
        newsImage = ImageBank.getInstance().createImage("/icons/news.gif");

        channelFilter = new ChannelFilter(preferences);
        collapsedKeys = new ArrayList();
    }

    
    /**
     * Setting the view triggers an immediate rebuild, so mode must already hold one of the four
     * valid values.
     */
    public void setView(FeedView view) {
        this.view = view;
        updateView();
    }

    
    /**
     * Nulling the field after disposing keeps a second call from disposing the image twice.
     */
    public void dispose() {
        if (newsImage != null)
            newsImage.dispose();
        newsImage = null;
    }

    
    
    /**
     * Creates an array of ViewModels from channel model/channel contents.
     * 
     * Depending on the mode setting that array will be grouped etc.
     */
    public void updateView() {
        // The counters are reset here because the builders only add to them; without the reset
        // they would grow with every refresh.
        displayedItemCount = 0;
        availableItemCount = 0;
        if (view != null) {
            ViewItem[] viewItems = null;
            if (mode == MODE_TIME_SORTED) {
                viewItems = createFlatViewModel();
            } else if (mode == MODE_GROUPED_BY_FEED
                    || mode == MODE_GROUPED_BY_FEED_KEEP_SEQ) {
                boolean keep = (mode == MODE_GROUPED_BY_FEED_KEEP_SEQ);
                viewItems = createGroupedByFeedViewModel(keep);
            } else if (mode == MODE_GROUPED_BY_TIME) {
                viewItems = createGroupedByTime();
            } else {
                throw new IllegalArgumentException("Mode: " + mode);
            }

            if (view != null) {
                view.setViewItems(viewItems);
                view.setItemCount(displayedItemCount, availableItemCount);
            }
        }
    }

    
    /**
     * Items arrive in date order from flatenAndFilterAndSortByDate, so each bucket keeps that
     * order and headings are emitted from newest range to oldest, with undated items last.
     */
    private ViewItem[] createGroupedByTime() {
        ChannelContent[] channels = model.createChannelArray();
        ChannelItem[] items = flatenAndFilterAndSortByDate(channels);

        List all = new ArrayList();

        List hour = new ArrayList();
        List someHours = new ArrayList();
        List day = new ArrayList();
        List week = new ArrayList();
        List old = new ArrayList();
        List unknown = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            ChannelItem item = items[i];
            Date date = item.getRelevantDate();
            if (date != null) {
                long diff = System.currentTimeMillis() - date.getTime();
                // Age is taken in whole minutes: under 60, under 240, under 1440, under 10080, or
                // older. An item 90 minutes old lands in Last 4 hours, and a date in the future
                // gives negative minutes and lands in Last hour.
                int minutes = (int) ((diff / 1000) / 60);
                if (minutes < 60) {
                    hour.add(item);
                } else if (minutes < 60 * 4) {
                    someHours.add(item);
                } else if (minutes < 60 * 24) {
                    day.add(item);
                } else if (minutes < 60 * 24 * 7) {
                    week.add(item);
                } else {
                    old.add(item);
                }
            } else {
                unknown.add(item);
            }
        }
        merge(all, hour, "Last hour");
        merge(all, someHours, "Last 4 hours");
        merge(all, day, "Last 24 hours");
        merge(all, week, "This week");
        merge(all, old, "Older than a week");
        merge(all, unknown, "Unknown time");

        return (ViewItem[]) all.toArray(new ViewItem[0]);
    }

    /**
     * Create relevant heading (e.g. "Last hour", "Older than a week") and add
     * all items.
     */
    private void merge(List all, List part, String text) {
        // Empty buckets produce no heading at all. The heading title carries the count, e.g. Last
        // hour (3), which getCollapseKey strips again.
        if (!part.isEmpty()) {
            int size = part.size();
            ViewItem groupViewItem = new ViewItem();
            groupViewItem.setTitle(text + " (" + size + ")");
            groupViewItem.setBoldText(true);
            groupViewItem.setCollapsable(true);
            all.add(groupViewItem);

            // A collapsed heading stays in the list but its items are skipped, so they count as
            // available but not displayed.
            boolean collapsed = updateCollapsed(groupViewItem);
            if (!collapsed) {
                for (Iterator iterator = part.iterator(); iterator.hasNext();) {
                    ChannelCommon item = (ChannelCommon) iterator.next();
                    all.add(createViewItem(item, 1));
                    displayedItemCount++;
                }
            }
        }
    }

    /**
     * Every filtered item becomes a top-level row at image level 1, so the displayed count ends up
     * equal to the available count.
     */
    private ViewItem[] createFlatViewModel() {
        ChannelContent[] channels = model.createChannelArray();
        ChannelItem[] items = flatenAndFilterAndSortByDate(channels);
        ViewItem[] viewItems = new ViewItem[items.length];
        for (int i = 0; i < viewItems.length; i++) {
            viewItems[i] = createViewItem(items[i], 1);
            displayedItemCount++;
        }
        return viewItems;
    }

    /**
     * Flatten from ChannelContent[] to ChannelItem[], Remove all items that
     * are filtered out and Sort by relevant date.
     */
    public ChannelItem[] flatenAndFilterAndSortByDate(ChannelContent[] channels) {
        // Null entries in the channel array are skipped. Each channel's items are filtered before
        // merging, and the combined list is then sorted across all channels at once.
        List allItems = new ArrayList();
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] != null) {
                List items = channels[i].getChannelItems();
                items = channelFilter.filterChannelItems(items);
                allItems.addAll(items);
            }
        }

        // Sort by relevant date
        Collections.sort(allItems, new RelevantDateComparator());

        int size = allItems.size();
        // Adds rather than sets, so every call of this public method adds to availableItemCount
        // until the next reset in updateView.
        availableItemCount += size;
        return (ChannelItem[]) allItems.toArray(new ChannelItem[size]);
    }

    /**
     * keep selects the channel order: TemplateUrlListComparator over a copy of the model settings,
     * or RelevantDateComparator otherwise. Each channel yields a bold, collapsible heading built
     * by createViewItem, so it takes the channel's title, icon and link, followed by its filtered
     * items at imageLevelForGroupedItems.
     */
    private ViewItem[] createGroupedByFeedViewModel(boolean keep) {
        ArrayList list = new ArrayList();
        ChannelContent[] channels = model.createChannelArray();
        Comparator comparator;
        if (keep) {
            comparator = new TemplateUrlListComparator(model
                    .getSettingsCopy());
        } else {
            comparator = new RelevantDateComparator();
        }
        Arrays.sort(channels, comparator);

        for (int i = 0; i < channels.length; i++) {
            ChannelContent content = channels[i];
            ViewItem groupViewItem = createViewItem(content, 1);
            groupViewItem.setBoldText(true);
            list.add(groupViewItem);
            groupViewItem.setCollapsable(true);

            List items = content.getChannelItems();
            int sizeUnfiltered = items.size();
            items = channelFilter.filterChannelItems(items);
            int sizeFiltered = items.size();

            // The count shows filtered items, plus the unfiltered total when the filter removed
            // any: 2 of 5 kept gives Title (2/5), all 5 kept gives Title (5).
            String text = groupViewItem.getTitle() + " (";
            if (sizeFiltered == sizeUnfiltered) {
                text = text + sizeFiltered;
            } else {
                text = text + sizeFiltered + "/" + sizeUnfiltered;
            }
            text = text + ")";
            groupViewItem.setTitle(text);
            availableItemCount += sizeFiltered;

            // A collapsed channel has already added its filtered count to availableItemCount
            // above, but adds nothing to displayedItemCount.
            boolean collapsed = updateCollapsed(groupViewItem);
            if (!collapsed) {
                for (Iterator iter = items.iterator(); iter.hasNext();) {
                    ChannelItem item = (ChannelItem) iter.next();
                    list.add(createViewItem(item, imageLevelForGroupedItems));
                    displayedItemCount++;
                }
            }
        }

        return (ViewItem[]) list.toArray(new ViewItem[list.size()]);
    }

    private boolean updateCollapsed(ViewItem groupViewItem) {
        String key = getCollapseKey(groupViewItem);
        boolean collapsed = collapsedKeys.contains(key);
        groupViewItem.setCollapsed(collapsed);
        return collapsed;
    }

    /**
     * Example: a Last hour (3) heading in mode 3 gives the key 3:Last hour: followed by the
     * heading's URL. For channel headings that URL is the channel link, so two channels with the
     * same title still get separate keys.
     */
    private String getCollapseKey(ViewItem groupViewItem) {
        // The item count that ends a group's title, e.g. " (3)" or " (2/5)", is left out, so a
        // group stays collapsed when a refresh changes its count.
        String title = groupViewItem.getTitle().replaceFirst(" \\([0-9/]+\\)$", "");
        return "" + mode + ":" + title + ":" + groupViewItem.getUrl();
    }

    /**
     * imageLevel 0 leaves the row without an icon. 1 or 2 picks which image slot receives it, and
     * any other positive value throws, but only when an icon is available.
     */
    private ViewItem createViewItem(ChannelCommon item, int imageLevel) {
        ViewItem viewItem = new ViewItem();
        viewItem.setObject(item);

        String title = item.getTitle();
        String html = item.getDescription();

        // Titles longer than 80 characters are cut to 77 plus three dots, exactly 80; a
        // 100-character title keeps its first 77. A title taken from the description below is not
        // shortened.
        if (title != null) {
            title = StringUtils.convertHtmlToPlainTextNoSpecialChars(title);

            // Shorten long titles
            if (title.length() > 80)
                title = title.substring(0, 77) + "...";
            viewItem.setTitle(title);
        } else if (html != null) {
            // No title but summary.
            String description = StringUtils.convertHtmlToPlainText(html);
            viewItem.setTitle(description);
        } else {
            // No title and no description. Place holder.
            viewItem.setTitle("");
        }

        if (imageLevel > 0) {
            Image icon = item.getImage();
            if (icon == null)
                icon = newsImage;
            
            if (icon != null) {
                if (imageLevel == 1) {
                    viewItem.setImageLevel1(icon);
                } else if (imageLevel == 2) {
                    viewItem.setImageLevel2(icon);
                } else {
                    throw new IllegalArgumentException("Invalid level: " + imageLevel);
                }
            }
        }

        // The check is a case-sensitive match on the exact tags, so a fragment containing an
        // uppercase BODY tag or a body tag with attributes is still wrapped.
        if (html != null) {
            // No full HTML page present,
            // so let's make a full HTML page out of the fragment.
            if (html.indexOf("<body>") == -1 && html.indexOf("<html>") == -1) {
                html = HTML_PREFIX + html + HTML_POSTFIX;
            }
            viewItem.setHtmlContent(html);
        }

        String tooltip = tooltipTextCreator.createPlainText(item, showHeadlineInTooltip);
        viewItem.setPlainTextContent(tooltip);

        // A Date value is formatted with the default locale's short date-time format; when no Date
        // is present, the item's string form of the date is used instead.
        DateFormat dateFormat = DateFormat.getInstance();
        Date publishDate = item.getPublishDate();
        if (publishDate != null) {
            viewItem.setDatePublished(dateFormat.format(publishDate));
        } else {
            viewItem.setDatePublished(item.getPublishDateStr());
        }

        Date updatedDate = item.getUpdatedDate();
        if (updatedDate != null) {
            viewItem.setDateUpdated(dateFormat.format(updatedDate));
        } else {
            viewItem.setDateUpdated(item.getUpdatedDateStr());
        }

        viewItem.setUrl(item.getLink());

        return viewItem;
    }

    public void setShowHeadlineInTooltip(boolean showHeadlineInTooltip) {
        this.showHeadlineInTooltip = showHeadlineInTooltip;
    }

    public void changedChannelSettings() {
        updateView();
    }

    /**
     * The whole list is rebuilt, even though only one channel changed.
     */
    public void updatedChannelContent(ChannelContent content) {
        updateView(); //update whole view
    }

    
    /**
     * Does not refresh; the new layout appears on the next updateView.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Flips the group's entry in collapsedKeys from the heading's current state without
     * refreshing, so the caller must call updateView to show the change. The key is added only
     * when the heading is not collapsed, which after updateCollapsed means it is not yet in the
     * list.
     */
    public void expandOrCollapse(ViewItem item) {
        String key = getCollapseKey(item);
        if (item.isCollapsed()) {
            collapsedKeys.remove(key);
            
        } else {
            collapsedKeys.add(key);
            
        }
        
    }
}
