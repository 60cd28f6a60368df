package biz.rallerio.plugin.common;

/**
 * Opens the web page given by a URL
 * 
 */
public interface UrlOpener {
	/**
	 * Any exception may escape, so callers must handle a page that fails to open.
	 */
	public abstract void openUrl(String url) throws Exception;
}
