package biz.rallerio.newsfeed;

import biz.rallerio.newsfeed.model.ChannelCommon;
import biz.rallerio.newsfeed.util.StringUtils;

/**
 * Creates the plain text of a channel or item for its tooltip.
 */
public class TooltipTextCreator {

    /**
     * @return the description as plain text, preceded by the title and a blank
     *         line when showHeadline is true and there is a title
     */
    public String createPlainText(ChannelCommon item, boolean showHeadline) {
        final String description = item.getDescription();
        // A null description gives empty text, so the result is never null.
        String text = (description != null) ? StringUtils.convertHtmlToPlainText(description) : "";
        final String title = item.getTitle();
        // With a title but no description, the result is the title followed by two newlines.
        if (showHeadline && title != null) {
            text = title + "\n\n" + text;
        }
        return text;
    }
}
