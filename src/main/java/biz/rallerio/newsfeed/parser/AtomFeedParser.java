/*
 * Builds a ChannelContent from an Atom DOM document. The first feed element's child nodes set the
 * channel fields, and entry elements go to the inherited parseAllItemNodes. The parseItemSubNode
 * override sends item child nodes to the same parseAtom mapping, so channels and items read tags
 * alike.
 */
package biz.rallerio.newsfeed.parser;

import biz.rallerio.newsfeed.model.ChannelCommon;
import biz.rallerio.newsfeed.model.ChannelContent;
import biz.rallerio.newsfeed.model.ChannelItem;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser specific for Atom feeds
 */
public class AtomFeedParser extends GenericItemFeedParser {

	@Override
	public ChannelContent parseDocument(Document doc) throws Exception {
		// Tag matching is by name across the document, and only the first match is used.
		NodeList channelNodes = doc.getElementsByTagName("feed");
		if (channelNodes.getLength() == 0)
			throw new Exception("No feed elements in atom feed");

		Node channelNode = channelNodes.item(0);
		ChannelContent content = parseChannelNode(channelNode);
		
		parseAllItemNodes("entry", doc, content);
		return content;
	}

	private ChannelContent parseChannelNode(Node channelNode) {
		ChannelContent content = new ChannelContent();
		NodeList kids = channelNode.getChildNodes();
		int len = kids.getLength();
		for (int i = 0; i < len; i++) {
			Node node = kids.item(i);
			parseAtom(content, node);
		}
		return content;
	}

	@Override
	protected void parseItemSubNode(ChannelItem item, Node node) {
		parseAtom(item, node);
	}

	/**
	 * Matches node names case-insensitively and ignores other names and text nodes. A repeated tag
	 * overwrites the earlier value.
	 */
	private void parseAtom(ChannelCommon item, Node node) {
		String name = node.getNodeName();

		if ("title".equalsIgnoreCase(name)) {
			item.setTitle(getTextValue(node));
		} else if ("content".equalsIgnoreCase(name)) {
			item.setDescription(getTextValue(node));
		} else if ("link".equalsIgnoreCase(name)) {
			// The link comes from the href attribute, not the text, so a link without href is
			// skipped.
			NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				Node href = attributes.getNamedItem("href");
				if (href != null) {
					item.setLink(href.getNodeValue());
				}
			}
		} else if ("published".equalsIgnoreCase(name)) {
			// published and issued pass false to setDate, while updated and modified pass true.
			setDate(item, getTextValue(node), false);
		} else if ("issued".equalsIgnoreCase(name)) {
			setDate(item, getTextValue(node), false);
		} else if ("updated".equalsIgnoreCase(name)) {
			setDate(item, getTextValue(node), true);
		} else if ("modified".equalsIgnoreCase(name)) {
			setDate(item, getTextValue(node), true);
		}		
	}
}
