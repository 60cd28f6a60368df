/*
 * Drives Model2ViewModel over two parsed feeds and records what it passes to a stub view, checking
 * ordering in each mode, group folding and the preference filters. setUp wires mode, view and
 * channels before content arrives, and each test switches mode through show(), which refreshes the
 * view and returns its titles.
 */
package biz.rallerio.newsfeed.eclipse;

import static biz.rallerio.newsfeed.Feeds.*;
import static org.junit.Assert.*;

import biz.rallerio.newsfeed.model.ChannelModel;
import biz.rallerio.newsfeed.model.ChannelSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Model2ViewModelTest {

    /** Records what the view model hands to the view. */
    static class RecordingView extends FeedView {
        ViewItem[] items;
        /**
         * Holds "displayed of available" as the view model last reported it.
         */
        String count;

        public void setViewItems(ViewItem[] items_) {
            items = items_;
        }

        public void setItemCount(int displayed_, int available_) {
            count = displayed_ + " of " + available_;
        }

        /**
         * Bracketing bold items marks group headers, so one list of strings shows both structure
         * and order.
         */
        List<String> titles() {
            List<String> titles = new ArrayList<>();
            for (ViewItem item : items) {
                titles.add(item.isBoldText() ? "[" + item.getTitle() + "]" : item.getTitle());
            }
            return titles;
        }
    }

    private final PreferenceStore prefs = new PreferenceStore();
    private final RecordingView view = new RecordingView();
    private Model2ViewModel model2View;

    @Before
    public void setUp() throws Exception {
        // Makes sure an SWT display exists on this thread before the view model is created.
        Display.getDefault();
        ChannelModel model = new ChannelModel();
        model2View = new Model2ViewModel(model, prefs);
        model2View.setMode(Model2ViewModel.MODE_TIME_SORTED);
        model2View.setView(view);
        // Two active channels with update interval 0, in the order a then b.
        model.setChannelSettings(Arrays.asList(new ChannelSettings("http://a", true, 0),
                new ChannelSettings("http://b", true, 0)));
        // Alpha was updated 300 minutes ago and Beta 5; a3's published value "soon" is not a date,
        // so a3 ends up undated.
        model.updateChannelContent("http://a", parse(feed("Alpha", minutesAgo(300), entry("a1", "l", minutesAgo(10)),
                entry("a2", "l", minutesAgo(120)), entry("a3", "l", "soon"))));
        model.updateChannelContent("http://b", parse(feed("Beta", minutesAgo(5), entry("b1", "l", minutesAgo(30)),
                entry("b2", "l", minutesAgo(3000)))));
    }

    @After
    public void tearDown() {
        model2View.dispose();
    }

    /**
     * Each call re-renders, so the returned titles reflect the current mode, preferences and fold
     * state.
     */
    private List<String> show(int mode) {
        model2View.setMode(mode);
        model2View.updateView();
        return view.titles();
    }

    @Test
    public void eachViewModeOrdersItemsAndGroups() {
        // Dated items sort newest first (a1 10, b1 30, a2 120, b2 3000 minutes), and the undated
        // a3 comes last.
        assertEquals(List.of("a1", "b1", "a2", "b2", "a3"), show(Model2ViewModel.MODE_TIME_SORTED));
        // b2, 3000 minutes (about two days) old, lands in "This week", and a3 gets its own
        // "Unknown time" group.
        assertEquals(List.of("[Last hour (2)]", "a1", "b1", "[Last 4 hours (1)]", "a2", "[This week (1)]", "b2",
                "[Unknown time (1)]", "a3"), show(Model2ViewModel.MODE_GROUPED_BY_TIME));
        // This mode puts Beta, the more recently updated feed, first, while KEEP_SEQ keeps the
        // settings order.
        assertEquals(List.of("[Beta (2)]", "b1", "b2", "[Alpha (3)]", "a1", "a2", "a3"),
                show(Model2ViewModel.MODE_GROUPED_BY_FEED));
        model2View.setShowHeadlineInTooltip(true);
        assertEquals(List.of("[Alpha (3)]", "a1", "a2", "a3", "[Beta (2)]", "b1", "b2"),
                show(Model2ViewModel.MODE_GROUPED_BY_FEED_KEEP_SEQ));
        // Group header rows are not counted, so five items give "5 of 5".
        assertEquals("5 of 5", view.count);
        // With the headline tooltip on, plain text is the title, a blank line, then the HTML
        // content as text.
        assertEquals("a1\n\na1 text\n", view.items[1].getPlainTextContent());
    }

    @Test
    public void aFoldedGroupHidesItsItemsInItsModeOnly() {
        show(Model2ViewModel.MODE_GROUPED_BY_FEED_KEEP_SEQ);
        // items[0] is the Alpha header in this mode, so this folds Alpha.
        model2View.expandOrCollapse(view.items[0]);

        assertEquals(List.of("[Alpha (3)]", "[Beta (2)]", "b1", "b2"), show(Model2ViewModel.MODE_GROUPED_BY_FEED_KEEP_SEQ));
        assertTrue(view.items[0].isCollapsed());
        // Two of five items stay visible while Alpha's three are hidden.
        assertEquals("2 of 5", view.count);
        // The fold belongs to the KEEP_SEQ mode only, so grouping by feed still shows all seven
        // rows.
        assertEquals(7, show(Model2ViewModel.MODE_GROUPED_BY_FEED).size());

        show(Model2ViewModel.MODE_GROUPED_BY_FEED_KEEP_SEQ);
        // Toggling the same header again unfolds it.
        model2View.expandOrCollapse(view.items[0]);
        assertEquals(7, show(Model2ViewModel.MODE_GROUPED_BY_FEED_KEEP_SEQ).size());
    }

    @Test
    public void filtersLimitItemsPerFeedAndLeaveOutOldDatedItems() {
        // Preferences are read when the view updates, so setting them just before show() takes
        // effect.
        prefs.setValue("PREF_FILTER_ACTIVE", true);
        prefs.setValue("PREF_FILTER_ITEMS_PER_FEED", 1);
        // Headers show kept/total, such as "1/3" when one of Alpha's three items passes the limit.
        assertEquals(List.of("[Alpha (1/3)]", "a1", "[Beta (1/2)]", "b1"),
                show(Model2ViewModel.MODE_GROUPED_BY_FEED_KEEP_SEQ));
        assertEquals("2 of 2", view.count);

        prefs.setValue("PREF_FILTER_ACTIVE", false);
        // With a 60-minute window a1 (10) and b1 (30) stay, a2 and b2 drop, and the undated a3 is
        // kept.
        prefs.setValue("PREF_FILTER_TIME_ACTIVE", true);
        prefs.setValue("PREF_FILTER_MINUTES", 60);
        assertEquals(List.of("a1", "b1", "a3"), show(Model2ViewModel.MODE_TIME_SORTED));
        assertEquals("3 of 3", view.count);
    }
}
