package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.net.MyFileCache;
import biz.rallerio.newsfeed.net.UnexpectedHttpResponseCodeException;
import biz.rallerio.newsfeed.parser.AtomFeedParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads one feed over HTTP and parses it. While the offline cache is active,
 * each feed read is stored, and a stored copy stands in when reading fails.
 */
public class FeedProcessor {

    private final MyFileCache cache;

    /**
     * @param cache
     *            the offline cache, or null when it could not be made
     */
    public FeedProcessor(MyFileCache cache) {
        this.cache = cache;
    }

    public ChannelContent processUrl(final String url) throws Exception {
        byte[] body;
        try {
            body = read(url);
            // The body is stored before it is parsed, so any body a 200 answer gives replaces the
            // stored copy.
            if (cache != null) {
                cache.store(url, body);
            }
        } catch (IOException ex) {
            // A missing cache, an inactive cache or no stored copy all give null, and the original
            // read failure is rethrown.
            body = (cache != null) ? cache.load(url) : null;
            if (body == null) {
                throw ex;
            }
        }

        // A builder is not thread safe, and each feed is read on its own thread.
        final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final Document doc = builder.parse(new ByteArrayInputStream(body));
        return new AtomFeedParser().parseDocument(doc);
    }

    private byte[] read(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // In milliseconds: 30000 allows 30 seconds to connect and 30 seconds without data
            // while reading.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final int code = connection.getResponseCode();
            // Any status other than 200 fails the read, including any other 2xx status.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UnexpectedHttpResponseCodeException("HTTP " + code + " for " + url);
            }
            final InputStream in = connection.getInputStream();
            try {
                return in.readAllBytes();
            } finally {
                in.close();
            }
        } finally {
            // Runs even when getResponseCode or the read throws.
            connection.disconnect();
        }
    }
}
