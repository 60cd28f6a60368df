/*
 * Plain data holder for one table row: texts, dates as strings, bold and collapse flags, two
 * images and the model object. It has no logic, and each setter simply overwrites its field.
 */
package biz.rallerio.newsfeed.eclipse;

import org.eclipse.swt.graphics.Image;

/**
 * One row of the FeedTable: an item, a channel or a group heading.
 */
public class ViewItem {
    private String title;
    private String plainTextContent;
    /**
     * The content is kept in both plain-text and HTML form, and each is set separately. Nothing
     * here keeps the two in step.
     */
    private String htmlContent;
    private String url;
    /**
     * Dates are held as strings, so no parsing or formatting happens in this class.
     */
    private String datePublished;
    private String dateUpdated;
    private boolean boldText;
    private boolean collapsable;
    /**
     * collapsable says whether the row can fold and collapsed holds its current state. This class
     * does not tie one to the other.
     */
    private boolean collapsed;
    /**
     * Images are only referenced here. This class neither creates nor disposes them.
     */
    private Image imageLevel1;
    private Image imageLevel2;
    // The model object shown by this row
    private Object object;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title_) {
        title = title_;
    }

    public String getPlainTextContent() {
        return plainTextContent;
    }

    public void setPlainTextContent(String plainTextContent_) {
        plainTextContent = plainTextContent_;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent_) {
        htmlContent = htmlContent_;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url_) {
        url = url_;
    }

    public String getDatePublished() {
        return datePublished;
    }

    public void setDatePublished(String datePublished_) {
        datePublished = datePublished_;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(String dateUpdated_) {
        dateUpdated = dateUpdated_;
    }

    public boolean isBoldText() {
        return boldText;
    }

    public void setBoldText(boolean boldText_) {
        boldText = boldText_;
    }

    public boolean isCollapsable() {
        return collapsable;
    }

    public void setCollapsable(boolean collapsable_) {
        collapsable = collapsable_;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed_) {
        collapsed = collapsed_;
    }

    public Image getImageLevel1() {
        return imageLevel1;
    }

    public void setImageLevel1(Image imageLevel1_) {
        imageLevel1 = imageLevel1_;
    }

    public Image getImageLevel2() {
        return imageLevel2;
    }

    public void setImageLevel2(Image imageLevel2_) {
        imageLevel2 = imageLevel2_;
    }

    /**
     * The model object has only a setter, and nothing in this class reads it back.
     */
    public void setObject(Object object_) {
        object = object_;
    }
}
