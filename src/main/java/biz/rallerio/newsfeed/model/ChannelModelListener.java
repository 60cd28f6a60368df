package biz.rallerio.newsfeed.model;

/**
 * Listener which listens on model changes.
 *
 */
public interface ChannelModelListener {
	
	/* Methods for sending events */
	/* ========================== */
	/**
	 * Model changed. The user settings of a channel has changed (not
	 * the contents, use updatedChannelContent(...) for that effect 
	 */
	public void changedChannelSettings();
	
	/**
	 * Model changed. The contents of a channel have changed. 
	 */
	public void updatedChannelContent(ChannelContent newChannelContent);
}
