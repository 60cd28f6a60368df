package biz.rallerio.newsfeed.model;

import org.eclipse.swt.graphics.Image;

/**
 * A channel item represents an item (i.e. a news line) of a channel
 * 
 */
public class ChannelItem extends ChannelCommon {

	private ChannelContent channel;

	public ChannelContent getChannel() {
		return channel;
	}

	public void setChannel(ChannelContent channel) {
		this.channel = channel;
	}
	
	/**
	 * Items have no image of their own; an item not yet attached to a channel returns null.
	 */
	public Image getImage() {
		if(channel!=null)
			return channel.getImage();
	
		return null;
	}
}
