/*
 * Runs StringUtil's HTML cleaning and its HTML-to-text trimming on fixed inputs and compares them
 * with exact expected strings.
 */
package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    private final StringUtil util = StringUtil.getInstance();

    @Test
    void cleanHtmlDropsScriptsHandlersAndScriptUrls() {
        String html = "<p onclick=\"evil()\">Hi <b>there</b></p><script>alert(1)</script><!-- c -->"
                + "<a href=\"javascript:alert(2)\">x</a><img src=x onerror=alert(3)><iframe src=a></iframe>";
        // The expected output drops the onclick and onerror attributes and the comment. It removes
        // script and iframe together with their content, turns the javascript: href into "#", and
        // keeps the unquoted src=x.
        assertEquals("<p>Hi <b>there</b></p><a href=\"#\">x</a><img src=x>", util.getCleanHTML(html));
        // Tag names match in any case, even with attributes and a space before '>', and an
        // unterminated script removes everything after it.
        assertEquals("ok", util.getCleanHTML("<SCRIPT type=x>bad</SCRIPT >ok<script>unterminated"));
        // A handler written after a slash, as in svg/onload, is removed, and a href with a space
        // before "javascript:" still becomes "#". The text "a onclick=x" survives because it is
        // content, not an attribute.
        assertEquals("<svg><a href=\"#\">a onclick=x</a>", util.getCleanHTML("<svg/onload=alert(1)><a href=' javascript: go()'>a onclick=x</a>"));
    }

    @Test
    void unHtmlTextIsTrimmedAndStaysSafe() {
        String html = "<div>Hello&nbsp;<i>big</i></div><p>world</p><script>x()</script> a &amp; b &lt;tag&gt;";
        // &nbsp; and the div/p boundary become spaces and &amp; is decoded, but &lt;tag&gt; stays
        // encoded, 33 characters in all.
        assertEquals("Hello big world a & b &lt;tag&gt;", util.getUnHTMLTrimmedString(html, 100));
        // A limit of 9 ends right after "big". With 24, the text up to "b " is 22 characters and
        // "&lt;" would end at 26, so the entity is left out whole.
        assertEquals("Hello big", util.getUnHTMLTrimmedString(html, 9));
        // an encoded "<" is never cut in half
        assertEquals("Hello big world a & b ", util.getUnHTMLTrimmedString(html, 24));
    }
}
