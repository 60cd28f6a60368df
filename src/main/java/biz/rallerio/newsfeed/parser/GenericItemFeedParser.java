package biz.rallerio.newsfeed.parser;

import biz.rallerio.newsfeed.model.ChannelCommon;
import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.model.ChannelItem;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the feed parsers: reads the item elements of a document into
 * ChannelItems.
 */
public abstract class GenericItemFeedParser {

	public abstract ChannelContent parseDocument(Document doc) throws Exception;

	protected abstract void parseItemSubNode(ChannelItem item, Node node);

	/**
	 * Adds a ChannelItem to the channel for each element of the given name, in
	 * document order, with each child node handed to parseItemSubNode.
	 */
	protected void parseAllItemNodes(String tag, Document doc, ChannelContent content) {
		// Finds matches at any depth, and in document order.
		NodeList itemNodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < itemNodes.getLength(); i++) {
			ChannelItem item = new ChannelItem();
			item.setChannel(content);
			// All child nodes go to parseItemSubNode, text and comment nodes included, so it has
			// to skip nodes it does not handle.
			NodeList kids = itemNodes.item(i).getChildNodes();
			for (int j = 0; j < kids.getLength(); j++) {
				parseItemSubNode(item, kids.item(j));
			}
			content.getChannelItems().add(item);
		}
	}

	protected String getTextValue(Node node) {
		// The text of all descendants, with surrounding whitespace trimmed.
		return node.getTextContent().trim();
	}

	/**
	 * Stores the text as the updated or the published date, and the Date parsed
	 * from it as RFC 3339; the Date is null where the text does not parse.
	 */
	protected void setDate(ChannelCommon item, String text, boolean updated) {
		Date date;
		try {
			// An offset is required. For example, 2026-12-01T07:30:00.5+01:00 is 06:30:00.5 UTC,
			// and a date without an offset does not parse.
			date = Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			date = null;
		}
		if (updated) {
			item.setUpdatedDate(text, date);
		} else {
			item.setPublishDate(text, date);
		}
	}
}
