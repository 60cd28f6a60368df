package biz.rallerio.newsfeed.eclipse.prefs;

import biz.rallerio.newsfeed.model.ChannelSettings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Reads the channel list stored under PREF_RSS_CHANNELS, e.g.
 * <code>&lt;channels&gt;&lt;channel url="http://..." active="true" updateInterval="10"/&gt;&lt;/channels&gt;</code>
 */
public class FeedSettingsMemento {

	private FeedSettingsMemento() {
		// use static only
	}

	/**
	 * A channel without "active" is active; one without "updateInterval" uses
	 * the global interval.
	 * 
	 * @return the ChannelSettings in the order of the text
	 * @throws WorkbenchException
	 *             where the text is empty or malformed
	 */
	public static List restoreFromXmlMementoString(String xml) throws WorkbenchException {
		// createReadRoot throws WorkbenchException on empty or malformed text.
		XMLMemento root = XMLMemento.createReadRoot(new StringReader(xml));
		// Only direct children named "channel" are read; other elements are skipped.
		IMemento[] channels = root.getChildren("channel");
		List list = new ArrayList();
		for (int i = 0; i < channels.length; i++) {
			Boolean active = channels[i].getBoolean("active");
			Integer interval = channels[i].getInteger("updateInterval");
			// A channel without a url attribute gets a null URL. An interval of 0 means the global
			// interval.
			list.add(new ChannelSettings(channels[i].getString("url"), active == null || active.booleanValue(),
					interval == null ? 0 : interval.intValue()));
		}
		return list;
	}
}
