/*
 * Reduces HTML with whole-string regular-expression passes. getCleanHTML removes comments first,
 * then script-like elements with their content, then stray tags of those kinds and of forms and
 * head elements, and finally rewrites every remaining tag to drop event attributes and script
 * URLs. getUnHTMLTrimmedString cleans first, so script or style bodies never end up in the text,
 * and then strips all tags. The patterns are compiled once and each call makes its own matchers,
 * so the shared instance keeps no per-call state.
 */
package com.adventnet.servicedesk.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML text helpers: cleaning unsafe markup and reducing HTML to trimmed plain text.
 */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();
    /**
     * Matches the element from its opening tag through its own closing tag, found through
     * backreference \1. Lazy matching stops at the first such close; with none, the match runs to
     * the end of the text.
     */
    private static final Pattern UNSAFE_BLOCKS = Pattern.compile(
            "(?is)<(script|style|iframe|object|embed|applet|frameset|frame)\\b.*?(</\\1\\s*>|$)");
    private static final Pattern UNSAFE_TAGS = Pattern.compile(
            "(?is)</?(script|style|iframe|object|embed|applet|frameset|frame|meta|link|base|form)\\b[^>]*>");
    /**
     * Matches an on... attribute with its quoted or bare value, preceded by whitespace or, as in
     * "<svg/onload=x>", by a slash right after the tag name; it is applied to one tag at a time.
     * Example: <img src=x onerror="a()"> becomes <img src=x>.
     */
    private static final Pattern EVENT_ATTRS = Pattern.compile(
            "(?is)(\\s|(?<=^<[a-z0-9]{1,10})/)+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
    /**
     * The replacement "$1=\"#\"" keeps the attribute name, so href="javascript:go()" becomes
     * href="#".
     */
    private static final Pattern JS_URLS = Pattern.compile("(?is)(href|src|action|formaction)\\s*=\\s*"
            + "(\"\\s*(javascript|vbscript):[^\"]*\"|'\\s*(javascript|vbscript):[^']*'|(javascript|vbscript):[^\\s>]*)");
    private static final Pattern COMMENTS = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern TAGS = Pattern.compile("(?s)<[^>]*>");

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Removes scripts, styles, embedded frames/objects, forms, comments, and in tags the event
     * handler attributes and script URLs; other markup stays. Null stays null.
     */
    public String getCleanHTML(String html) {
        if (html == null) {
            return null;
        }
        // Comments go first so that a tag inside a comment is not taken for a block; blocks go
        // before single tags so that their content is removed along with them.
        String s = COMMENTS.matcher(html).replaceAll("");
        s = UNSAFE_BLOCKS.matcher(s).replaceAll("");
        s = UNSAFE_TAGS.matcher(s).replaceAll("");
        Matcher tags = TAGS.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (tags.find()) {
            String tag = EVENT_ATTRS.matcher(tags.group()).replaceAll("");
            // quoteReplacement keeps a "$" or "\" in the tag text from being read as a group
            // reference by appendReplacement.
            tags.appendReplacement(sb, Matcher.quoteReplacement(JS_URLS.matcher(tag).replaceAll("$1=\"#\"")));
        }
        return tags.appendTail(sb).toString();
    }

    /**
     * The text of the HTML without tags (block ends become spaces, blanks collapsed), cut to at
     * most maxLength characters. The result is still safe as HTML: "&amp;lt;" and "&amp;gt;" stay
     * encoded (never cut in half), other common entities are decoded.
     */
    public String getUnHTMLTrimmedString(String html, int maxLength) {
        if (html == null) {
            return "";
        }
        String s = getCleanHTML(html);
        // Line breaks and block ends become spaces before the tags are stripped, so "a</p><p>b"
        // reads "a b", not "ab".
        s = s.replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])\\s*>", " ");
        s = TAGS.matcher(s).replaceAll("");
        // &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and is not decoded again into "<".
        s = s.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        s = s.replaceAll("\\s+", " ").trim();
        // Example: "a &lt; b" with maxLength 4 is cut to "a &l"; the tail "&l" is a prefix of
        // "&lt;", so the result is "a ". A negative maxLength gives "".
        if (s.length() > maxLength) {
            s = s.substring(0, Math.max(0, maxLength));
            int amp = s.lastIndexOf('&');
            String tail = amp < 0 ? "" : s.substring(amp);
            if (amp >= 0 && tail.length() < 4 && ("&lt;".startsWith(tail) || "&gt;".startsWith(tail))) {
                s = s.substring(0, amp);
            }
        }
        return s;
    }
}
