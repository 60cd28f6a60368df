/*
 * Checks that FeedSettingsMemento turns a channels XML string into ChannelSettings in document
 * order, with defaults for missing attributes, and throws on empty or broken text.
 */
package biz.rallerio.newsfeed.eclipse.prefs;

import static org.junit.Assert.*;

import biz.rallerio.newsfeed.model.ChannelSettings;

import java.util.List;

import org.junit.Test;

public class FeedSettingsMementoTest {

    @Test
    public void readsTheChannelListInOrder() throws Exception {
        // The second channel carries only a url, so its other fields take defaults.
        List channels = FeedSettingsMemento.restoreFromXmlMementoString("<channels>"
                + "<channel url=\"http://localhost:8765/a.xml\" active=\"false\" updateInterval=\"10\"/>"
                + "<channel url=\"http://localhost:8765/b.xml\"/></channels>");

        assertEquals(2, channels.size());
        ChannelSettings a = (ChannelSettings) channels.get(0);
        assertEquals("http://localhost:8765/a.xml", a.getUrl());
        assertFalse(a.isActive());
        assertEquals(10, a.getUpdateIntervalMinutes());
        ChannelSettings b = (ChannelSettings) channels.get(1);
        // A missing active attribute reads as true and a missing updateInterval as 0.
        assertTrue(b.isActive());
        assertEquals(0, b.getUpdateIntervalMinutes());
    }

    @Test
    public void emptyOrMalformedTextThrows() {
        // Empty text and an unterminated tag are both rejected with an exception rather than an
        // empty list.
        assertThrows(Exception.class, () -> FeedSettingsMemento.restoreFromXmlMementoString(""));
        assertThrows(Exception.class, () -> FeedSettingsMemento.restoreFromXmlMementoString("<channels><channel"));
    }
}
