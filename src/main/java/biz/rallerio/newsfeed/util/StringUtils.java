package biz.rallerio.newsfeed.util;

public class StringUtils {

	/**
	 * Convert the string from 'HTML' to 'text'. Note that many HTML files contain many more tags
	 * such as tables, lists and newlines. If you want to keep the author's style, then HTML
	 * might be the best form of presentation. If you prefer a plain text, use this method
	 * to convert the HTML string to text
	 * 
	 * @param htmlString
	 *            An HTML string
	 * @return A string like the HTML, except that the HTML tags have been replaced
	 */
	public static String convertHtmlToPlainText(String htmlString) {
		// A null input throws NullPointerException here.
		StringBuffer sb = new StringBuffer(htmlString);
		convertHtmlToPlainText(sb);
		return sb.toString();
	}

	/**
	 * Convert the html string into a plain text string. Note that many HTML files contain many more tags such as
	 * tables, lists and newlines. If you want to keep the author's style, then HTML might be the best form of presentation. 
	 * If you prefer a plain text, use this method to convert the HTML string into a plain text string
	 * 
	 * @param ib
	 *            the html string to convert
	 */
	public static void convertHtmlToPlainText(StringBuffer ib) {

		// Runs first so that head content, such as the title, is not left behind as text.
		stripHtmlBody(ib);

		// These run before tag removal, which would delete them. Matching is case-sensitive, so
		// the usual spellings of a line break are each listed.
		replace(ib, "<br>", "\n");
		replace(ib, "<br/>", "\n");
		replace(ib, "<br />", "\n");
		replace(ib, "<BR>", "\n");
		replace(ib, "<BR/>", "\n");
		replace(ib, "<BR />", "\n");

		replace(ib, "<li>", "\n * ");
		replace(ib, "</p>", "\n");

		int start, end;
		// Each pass removes the first "<" through the first ">" after it; a ">" before any tag, as
		// in "1 > 0 <b>x</b>", stays as text.
		while (true) {
			start = ib.indexOf("<");
			end = ib.indexOf(">", start);
			if (start == -1 || end == -1 || start > end)
				break;
			ib.replace(start, end + 1, "");
		}

		// Entities are decoded only after the tags are gone, so their results are never removed as
		// markup.
		replace(ib, "&amp;", "&");
		replace(ib, "&quot;", "\"");
		replace(ib, "&nbsp;", " ");

		// replace three newlines in sequence by two
		replace(ib, "\n\n\n", "\n\n");
	}

	/**
	 * Keeps only the content between "<body>" and "</body>".
	 * If no body tag was found, then the entire content is left as is.
	 * 
	 * @param htmlContent
	 *            The string buffer with the string that will be modified.
	 */
	private static void stripHtmlBody(StringBuffer htmlContent) {
		String lowerContent = htmlContent.toString().toLowerCase();
		int bodyTag = lowerContent.indexOf("<body>");
		if (bodyTag != -1) {
			// The end is searched after the start tag and deleted first, so bodyStart still points
			// into unchanged text. Tags with attributes, such as "<body class=x>", are not found.
			int bodyStart = bodyTag + 6; // <body> is six chars long
			int bodyEnd = lowerContent.indexOf("</body>", bodyStart);
			if (bodyEnd != -1) {
				htmlContent.delete(bodyEnd, htmlContent.length());
			}
			htmlContent.delete(0, bodyStart);
		}
	}

	/**
	 * This method converts HTML into plain text and replaces all control
	 * characters by spaces
	 * 
	 * @param htmlText
	 *            The HTML text string
	 * @return A cleansed html, without any special chars
	 */
	public static String convertHtmlToPlainTextNoSpecialChars(String htmlText) {
		StringBuffer sb = new StringBuffer(htmlText);
		convertHtmlToPlainText(sb);

		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			// Includes the newlines and tabs produced by the conversion, which also become spaces.
			if (c < 32) {
				sb.setCharAt(i, ' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces in the string buffer all instances of text to be replaced by the replacement text
	 * 
	 * @param ib
	 *            The string buffer
	 * @param toBeReplaced
	 *            The text to be replaced, e.g. "a"
	 * @param replacement
	 *            The replacement text, e.g. "xyz"
	 */
	public static void replace(StringBuffer ib, String toBeReplaced, String replacement) {
		int index;
		while (true) {
			// Each search restarts at position 0, so toBeReplaced must be non-empty and must not
			// occur in replacement, or this never ends.
			index = ib.indexOf(toBeReplaced);
			if (index == -1)
				return;
			int l = toBeReplaced.length();
			ib.replace(index, index + l, replacement);
		}
	}
}
