package biz.rallerio.newsfeed.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The channels the user listed, their read contents and update times. Called
 * from the reader thread and the UI thread; listeners are told outside the
 * lock.
 */
public class ChannelModel {

	// null while there are no settings
	private List channelSettings;

	// URL -> ChannelContent
	private final Map contents = new HashMap();

	// URL -> Long, the last time the channel was submitted for reading
	private final Map updateTimes = new HashMap();

	/**
	 * Guarded by its own lock, which is separate from the model's lock.
	 */
	private final List listeners = new ArrayList();

	/**
	 * Replaces the settings (null means no channels) and drops the content and
	 * update time of each URL no longer listed.
	 */
	public void setChannelSettings(List settings) {
		synchronized (this) {
			// The list is kept as given, not copied; getSettingsCopy hands out copies.
			channelSettings = settings;
			Set urls = new HashSet();
			if (settings != null) {
				for (Iterator it = settings.iterator(); it.hasNext();) {
					urls.add(((ChannelSettings) it.next()).getUrl());
				}
			}
			// retainAll on keySet removes the entries for other URLs from the maps themselves.
			contents.keySet().retainAll(urls);
			updateTimes.keySet().retainAll(urls);
		}
		// Called after the model lock is released, so the model stays unlocked while listener code
		// runs.
		ChannelModelListener[] copy = getListeners();
		for (int i = 0; i < copy.length; i++) {
			copy[i].changedChannelSettings();
		}
	}

	/**
	 * @return a new list of the settings, or null while the settings are null
	 */
	public synchronized List getSettingsCopy() {
		if (channelSettings == null)
			return null;
		return new ArrayList(channelSettings);
	}

	public void addChannelModelListener(ChannelModelListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	private ChannelModelListener[] getListeners() {
		synchronized (listeners) {
			// A snapshot, so listeners added while others are being told do not disturb the loop.
			return (ChannelModelListener[]) listeners.toArray(new ChannelModelListener[listeners.size()]);
		}
	}

	/**
	 * @return the last update time of the URL, 0 when never
	 */
	public synchronized long getLastUpdateMillis(String url) {
		Long millis = (Long) updateTimes.get(url);
		return (millis != null) ? millis.longValue() : 0;
	}

	public synchronized void setLastUpdateMillis(String url) {
		updateTimes.put(url, Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Sets all update times to 0, so every channel is due.
	 */
	public synchronized void resetAllUpdateTimes() {
		updateTimes.clear();
	}

	public void updateChannelContent(String url, ChannelContent content) {
		synchronized (this) {
			// Set on the content itself, so getUrl matches the key it is stored under.
			content.setUrl(url);
			contents.put(url, content);
		}
		ChannelModelListener[] copy = getListeners();
		for (int i = 0; i < copy.length; i++) {
			copy[i].updatedChannelContent(content);
		}
	}

	/**
	 * @return the contents held for the listed channels, in the order of the
	 *         settings
	 */
	public synchronized ChannelContent[] createChannelArray() {
		List result = new ArrayList();
		if (channelSettings != null) {
			for (Iterator it = channelSettings.iterator(); it.hasNext();) {
				// A listed channel that has not been read yet has no content and is left out, so
				// the array can be shorter than the settings.
				Object content = contents.get(((ChannelSettings) it.next()).getUrl());
				if (content != null) {
					result.add(content);
				}
			}
		}
		return (ChannelContent[]) result.toArray(new ChannelContent[result.size()]);
	}
}
