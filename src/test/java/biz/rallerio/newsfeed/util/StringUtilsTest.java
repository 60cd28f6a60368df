/*
 * Checks the HTML-to-plain-text conversion of StringUtils.
 */
package biz.rallerio.newsfeed.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void htmlBecomesPlainText() {
        // The head and its title are dropped, entities are decoded, three <br> tags collapse to
        // one blank line, and <li> becomes " * ".
        assertEquals("Intro\nA & \"B\"\n\n * one",
                StringUtils.convertHtmlToPlainText("<html><head><title>T</title></head><body>"
                        + "<p class=\"x\">Intro</p>A &amp; &quot;B&quot;<br><br><br><li>one</li></body></html>"));
    }

    @Test
    public void aGreaterThanSignBeforeTheFirstTagStaysAndTheTagsGo() {
        assertEquals("1 > 0 x", StringUtils.convertHtmlToPlainText("1 > 0 <b>x</b>"));
    }
}
