package biz.rallerio.newsfeed.model;

/**
 * The user's settings of one channel, and the error of its last read.
 */
public class ChannelSettings {

	private final String url;

	private final boolean active;

	private final int updateIntervalMinutes;

	/**
	 * Mutable, unlike the settings, and guarded by this object's lock.
	 */
	private String errorMessage;

	private Throwable exception;

	/**
	 * @param updateIntervalMinutes
	 *            below 1 means that the global interval is used
	 */
	public ChannelSettings(String url, boolean active, int updateIntervalMinutes) {
		this.url = url;
		this.active = active;
		this.updateIntervalMinutes = updateIntervalMinutes;
	}

	public String getUrl() {
		return url;
	}

	public boolean isActive() {
		return active;
	}

	public int getUpdateIntervalMinutes() {
		return updateIntervalMinutes;
	}

	/**
	 * The message and the exception change together under one lock.
	 */
	public synchronized void setError(String message, Throwable exception) {
		this.errorMessage = message;
		this.exception = exception;
	}

	public synchronized Throwable getException() {
		return exception;
	}

	public synchronized void clearError() {
		errorMessage = null;
		exception = null;
	}
}
