package biz.rallerio.newsfeed;

/**
 * Version of RSS view.
 */
public class Constants {

    /**
     * Version string of the RSS view, shared through this one constant.
     */
    public static final String CURRENT_VERSION = "1.4.1";

}
