/*
 * Integration tests that run a FeedReaderThread against a local HTTP server serving fixed feeds
 * built by Feeds, then poll the ChannelModel until the expected contents or errors appear. A
 * listener counts the starts and ends of each check, and tearDown asks the thread to shut down and
 * stops the server. The offline test skips the thread and drives FeedProcessor with a file cache
 * directly.
 */
package biz.rallerio.newsfeed;

import static org.junit.Assert.*;

import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.model.ChannelItem;
import biz.rallerio.newsfeed.model.ChannelModel;
import biz.rallerio.newsfeed.model.ChannelSettings;
import biz.rallerio.newsfeed.net.MyFileCache;
import biz.rallerio.newsfeed.net.UnexpectedHttpResponseCodeException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class FeedReaderThreadTest {

    private HttpServer server;
    private FeedReaderThread thread;
    /**
     * Atomic because the reader thread increments these counters while the test thread reads them.
     */
    private final AtomicInteger starts = new AtomicInteger();
    private final AtomicInteger ends = new AtomicInteger();

    @After
    public void tearDown() {
        if (thread != null) {
            thread.requestShutdown();
        }
        server.stop(0);
    }

    private ChannelModel read(ChannelSettings... settings) {
        ChannelModel model = new ChannelModel();
        model.setChannelSettings(Arrays.asList(settings));
        thread = new FeedReaderThread(model, new FeedReaderThreadListener() {
            public void feedReaderThreadStartsCheck() {
                starts.incrementAndGet();
            }

            public void feedReaderThreadEndsCheck() {
                ends.incrementAndGet();
            }
        }, null);
        thread.start();
        return model;
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds in all, then asserts the condition. A
     * timeout therefore fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void readsEveryListedFeedIntoTheModel() throws Exception {
        server = Feeds.serve(Map.of("/a.xml", Feeds.feed("Alpha", "2026-12-01T08:00:00Z",
                Feeds.entry("A1", "http://example.org/a1", "2026-12-01T07:30:00.5+01:00"),
                Feeds.entry("A2", null, "last tuesday")),
                "/b.xml", Feeds.feed("Beta", "2026-12-02T08:00:00Z",
                        Feeds.entry("B1", "http://example.org/b1", "2026-11-30T10:15:30Z"))));
        ChannelSettings a = new ChannelSettings(Feeds.url(server, "/a.xml"), true, 0);
        ChannelSettings b = new ChannelSettings(Feeds.url(server, "/b.xml"), true, 10);
        ChannelModel model = read(a, b);
        // Waits both for the two contents and for at least one finished check before the counters
        // are asserted.
        waitFor(() -> model.createChannelArray().length == 2 && ends.get() > 0);

        ChannelContent[] channels = model.createChannelArray();
        assertEquals("Alpha", channels[0].getTitle());
        assertEquals(Feeds.url(server, "/a.xml"), channels[0].getUrl());
        ChannelItem a1 = (ChannelItem) channels[0].getChannelItems().get(0);
        assertEquals("A1", a1.getTitle());
        assertEquals("http://example.org/a1", a1.getLink());
        assertEquals("<p>A1 text</p>", a1.getDescription());
        // 07:30:00.5 at +01:00 is 06:30:00.5 UTC, which shows that the offset is applied and
        // fractional seconds are kept.
        assertEquals(Instant.parse("2026-12-01T06:30:00.5Z"), a1.getPublishDate().toInstant());
        ChannelItem a2 = (ChannelItem) channels[0].getChannelItems().get(1);
        assertNull(a2.getLink());
        assertEquals("last tuesday", a2.getPublishDateStr());
        // "last tuesday" does not parse as a date, so the text is kept while the relevant date
        // comes out null.
        assertNull(a2.getRelevantDate());
        assertEquals("B1", ((ChannelItem) channels[1].getChannelItems().get(0)).getTitle());
        assertEquals(1, starts.get());
        assertEquals(1, ends.get());

        // A channel no longer listed loses its content, so listing it again shows nothing old
        thread.requestShutdown();
        // Joining first keeps the thread from reading channel a again while the settings are
        // swapped.
        thread.join();
        model.setChannelSettings(Arrays.asList(b));
        model.setChannelSettings(Arrays.asList(a, b));
        assertEquals(1, model.createChannelArray().length);
        assertEquals("Beta", model.createChannelArray()[0].getTitle());
    }

    @Test
    public void aFeedThatAnswers404CarriesTheErrorWhileTheOtherArrives() throws Exception {
        server = Feeds.serve(Map.of("/b.xml", Feeds.feed("Beta", "2026-12-02T08:00:00Z")));
        ChannelSettings missing = new ChannelSettings(Feeds.url(server, "/gone.xml"), true, 0);
        // The query string makes this URL differ from the active b.xml one, so its update time is
        // tracked on its own. Being inactive, it stays at 0.
        ChannelSettings inactive = new ChannelSettings(Feeds.url(server, "/b.xml?off"), false, 0);
        ChannelModel model = read(missing, inactive, new ChannelSettings(Feeds.url(server, "/b.xml"), true, 0));
        // Waits for Beta to arrive and for the 404 to be recorded on the missing channel's
        // settings.
        waitFor(() -> model.createChannelArray().length == 1 && missing.getException() != null);

        assertTrue(missing.getException() instanceof UnexpectedHttpResponseCodeException);
        assertEquals("Beta", model.createChannelArray()[0].getTitle());
        assertEquals(0, model.getLastUpdateMillis(inactive.getUrl()));
    }

    @Test
    public void theOfflineCacheReadsAFeedAfterItsServerIsGone() throws Exception {
        server = Feeds.serve(Map.of("/a.xml", Feeds.feed("Alpha", "2026-12-01T08:00:00Z")));
        String url = Feeds.url(server, "/a.xml");
        // The folder does not exist yet, so the cache constructor has to create it.
        MyFileCache cache = new MyFileCache(Files.createTempDirectory("cache").resolve("offline").toFile());
        FeedProcessor processor = new FeedProcessor(cache);
        // The cache is activated before the first read, because an inactive cache neither stores
        // nor loads.
        cache.setActive(true);
        processor.processUrl(url);
        server.stop(0);

        // With the server stopped, reading fails with an IOException, and the stored copy is
        // parsed instead.
        assertEquals("Alpha", processor.processUrl(url).getTitle());
        cache.clearAll();
        // After clearing, load finds no file and returns null, so the IOException from the failed
        // read is rethrown.
        assertThrows(IOException.class, () -> processor.processUrl(url));
    }
}
