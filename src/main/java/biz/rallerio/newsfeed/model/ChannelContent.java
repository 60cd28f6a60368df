package biz.rallerio.newsfeed.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of one read feed: the channel's own data and its items.
 */
public class ChannelContent extends ChannelCommon {

	private final List channelItems = new ArrayList();

	private String url;

	/**
	 * @return the items in document order
	 */
	public List getChannelItems() {
		// The live list, not a copy; parsers add items to it directly.
		return channelItems;
	}

	/**
	 * @return the URL of the feed this content was read from
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
