/*
 * Helpers that build small Atom XML texts, parse them into ChannelContent through AtomFeedParser,
 * and serve them from a throwaway local HTTP server. entry() output is passed as the varargs of
 * feed(), and parse() or serve() consume the resulting text.
 */
package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.parser.AtomFeedParser;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/** Test helper: Atom texts, and an HTTP server on localhost that serves them. */
public class Feeds {

    /**
     * Arguments are pasted in without escaping, so they must already be valid XML text; the title
     * is reused as the HTML body "<p>title text</p>", and published is written verbatim, so a
     * non-date such as "soon" reaches the parser as is.
     */
    public static String entry(String title, String link, String published) {
        return "<entry><title>" + title + "</title>" + (link == null ? "" : "<link href=\"" + link + "\"/>")
                + "<published>" + published + "</published><content type=\"html\">&lt;p&gt;" + title
                + " text&lt;/p&gt;</content></entry>";
    }

    public static String feed(String title, String updated, String... entries) {
        return "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>" + title
                + "</title><updated>" + updated + "</updated>" + String.join("", entries) + "</feed>";
    }

    /**
     * Gives an ISO-8601 UTC instant; minutesAgo(10) is the time ten minutes before the call.
     */
    public static String minutesAgo(long minutes) {
        return Instant.now().minus(minutes, ChronoUnit.MINUTES).toString();
    }

    /**
     * Builds a DOM from the string and hands the whole document to the parser.
     */
    public static ChannelContent parse(String xml) throws Exception {
        return new AtomFeedParser().parseDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))));
    }

    /** Serves each path's text after a short delay, so readers are seen at work; other paths get 404. */
    public static HttpServer serve(Map<String, String> pages) throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so a query string does not change which page is chosen.
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "missing" : page).getBytes(StandardCharsets.UTF_8);
            try {
                // The 200 ms delay applies to every request, including 404s.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // answer at once
            }
            // The body length is known up front, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response; without it the client would wait for more
            // body.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
