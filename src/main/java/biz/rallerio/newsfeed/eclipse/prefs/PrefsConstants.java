/*
 * String keys under which the plugin keeps its settings, plus the fixed string values that the
 * view mode and browser keys may hold. Saved settings are found by these strings rather than by
 * the constant names, so changing a string would stop earlier values from being found.
 */
package biz.rallerio.newsfeed.eclipse.prefs;

/**
 * Constants for the preferences stored in the Eclipse workspace
 */
public interface PrefsConstants {
	
	public static final String RSS_CHANNELS = "PREF_RSS_CHANNELS";

	public static final String DEFAULT_UPDATE_INTERVAL = "PREF_DEFAULT_UPDATE_INTERVAL";

	public static final String SHOW_HEADLINE_IN_TOOLTIP = "PREF_SHOW_HEADLINE_IN_TOOLTIP";
	public static final String CHANGE_ICON_SYNC = "PREF_CHANGE_ICON_SYNC";
	public static final String AVAILABLE_OFFLINE = "PREF_AVAILABLE_OFFLINE";
	
	/**
	 * Holds one of the four VALUE_VIEW_MODE_* strings below.
	 */
	public static final String VIEW_MODE = "PREF_VIEW_MODE";
	public static final String VALUE_VIEW_MODE_SORTED_BY_TIME = "TIME_SORTED";
	public static final String VALUE_VIEW_MODE_GROUPED_BY_FEED = "GROUPED_BY_FEED";
	public static final String VALUE_VIEW_MODE_GROUPED_BY_TIME = "GROUPED_BY_TIME";
	public static final String VALUE_VIEW_MODE_GROUPED_BY_FEED_KEEP_SEQ = "GROUPED_BY_FEED_KEEP_SEQ";
	
	/**
	 * Filter settings, kept as separate keys for the on/off switches and their limits.
	 */
	public static final String FILTER_ACTIVE = "PREF_FILTER_ACTIVE";
	public static final String FILTER_ITEMS_PER_FEED = "PREF_FILTER_ITEMS_PER_FEED";
	public static final String FILTER_MINUTES = "PREF_FILTER_MINUTES";
	public static final String FILTER_TIME_ACTIVE = "PREF_FILTER_TIME_ACTIVE";
	public static final String FILTER_TIME = "PREF_FILTER_TIME";

	/**
	 * The constant name and its key string differ, so searching for the name will not find the
	 * stored key. It holds one of the five VALUE_BROWSER_* strings below.
	 */
	public static final String BROWSER = "PREF_BROWSER_SUPPORT";
	public static final String VALUE_BROWSER_CUSTOM = "BROWSER_CUSTOM";
	public static final String VALUE_BROWSER_EXTERNAL = "BROWSER_EXTERNAL";
	public static final String VALUE_BROWSER_INTERNAL_SINGLE = "BROWSER_INTERNAL_SINGLE";
	public static final String VALUE_BROWSER_INTERNAL_SHARED = "BROWSER_INTERNAL_SHARED";
	public static final String VALUE_BROWSER_INTERNAL_MULTI = "BROWSER_INTERNAL_MULTI";
}
