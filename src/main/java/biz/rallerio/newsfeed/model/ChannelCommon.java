package biz.rallerio.newsfeed.model;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

/**
 * What a channel and its items have in common: title, description, link and
 * dates, each date as the feed's text and as parsed Date.
 */
public class ChannelCommon {

	private String title;

	private String description;

	private String link;

	/**
	 * The feed's text is kept even when it does not parse; for example, "last tuesday" keeps its
	 * text with a null Date.
	 */
	private String publishDateStr;

	private Date publishDate;

	private String updatedDateStr;

	private Date updatedDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * A channel has no image source, so the view shows its own icon instead.
	 */
	public Image getImage() {
		return null;
	}

	public String getPublishDateStr() {
		return publishDateStr;
	}

	/**
	 * @return the parsed publish date, or null where the text did not parse
	 */
	public Date getPublishDate() {
		return publishDate;
	}

	/**
	 * The text and the Date are set together, so the two always describe the same value.
	 */
	public void setPublishDate(String text, Date date) {
		this.publishDateStr = text;
		this.publishDate = date;
	}

	public String getUpdatedDateStr() {
		return updatedDateStr;
	}

	/**
	 * @return the parsed updated date, or null where the text did not parse
	 */
	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(String text, Date date) {
		this.updatedDateStr = text;
		this.updatedDate = date;
	}

	/**
	 * @return the publish date, else the updated date, else null
	 */
	public Date getRelevantDate() {
		// The publish date wins even when the updated date is later.
		if (publishDate != null)
			return publishDate;
		return updatedDate;
	}
}
