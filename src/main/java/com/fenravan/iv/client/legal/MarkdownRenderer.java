/*
 * Turns markdown-like text, which may contain simple HTML, into a flat list of pre-wrapped display
 * rows for a Minecraft client screen. parse first normalises tags and entities with
 * stripHtmlWrappers. It then walks the text line by line, sorts each line into a blank, rule,
 * heading, quote, list item or paragraph, and hands each block to an append helper. Each helper
 * builds a styled Component through buildInline, which peels off links, then bold, then italic
 * spans. The helper wraps that Component with the Font to the given width and adds one
 * RenderedLine per wrapped row plus a trailing spacer. Every row carries its height, indent, the
 * block's first link URL and a markup-free copy of the block's text, so a caller can stack rows
 * top to bottom and test clicks with isClickable.
 */
package com.fenravan.iv.client.legal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class MarkdownRenderer {

    private MarkdownRenderer() {}

    /**
     * One wrapped row or a vertical gap; HR and SPACER rows carry a null sequence, so a renderer
     * must check the type before drawing the sequence.
     */
    public static final class RenderedLine {
        public enum Type {
            HEADING_1, HEADING_2, HEADING_3,
            PARAGRAPH,
            BULLET, NUMBERED,
            BLOCKQUOTE,
            HR,
            SPACER
        }

        public final Type type;
        public final FormattedCharSequence sequence;
        public final int heightPx;
        /**
         * Horizontal offset in pixels: 12 for quotes, and for list items 4 on the first row and 14
         * on continuation rows.
         */
        public final int indentPx;
        /**
         * URL of the first link anywhere in the source block, repeated on every row of that block,
         * or null when the block has none.
         */
        public final String link;
        /**
         * Never null; every row of a block holds the same full, unwrapped text, not just its own
         * slice.
         */
        public final String plainText;

        public RenderedLine(Type type, FormattedCharSequence sequence,
                            int heightPx, int indentPx, String link, String plainText) {
            this.type = type;
            this.sequence = sequence;
            this.heightPx = heightPx;
            this.indentPx = indentPx;
            this.link = link;
            this.plainText = plainText == null ? "" : plainText;
        }
    }

    /**
     * Group 1 is the label, which cannot contain brackets; group 2 is the URL, which stops at
     * whitespace or ')'.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("\\[([^\\[\\]]+)]\\(([^\\s\\)]+)\\)");
    private static final Pattern BOLD_PATTERN = Pattern.compile("\\*\\*([^*]+)\\*\\*");
    /**
     * The opening '*' may not follow another '*' or a word character, and the closing one may not
     * be followed by '*', so bold markers and asterisks inside words are not taken as italics.
     */
    private static final Pattern ITALIC_PATTERN = Pattern.compile("(?<![*\\w])\\*([^*\\n]+)\\*(?!\\*)");

    // HTML tolerance: convert the common structural tags (<br>, <p>,
    // <strong>, <em>) to markdown/whitespace and strip any remaining
    // residual HTML tags before block parsing.
    private static final Pattern BR_PATTERN          = Pattern.compile("<\\s*br\\s*/?\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern P_OPEN_PATTERN      = Pattern.compile("<p[^>]*>",           Pattern.CASE_INSENSITIVE);
    private static final Pattern P_CLOSE_PATTERN     = Pattern.compile("</p\\s*>",            Pattern.CASE_INSENSITIVE);
    private static final Pattern STRONG_OPEN_PATTERN = Pattern.compile("<\\s*strong[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern STRONG_CLOSE_PATTERN= Pattern.compile("<\\s*/strong\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern EM_OPEN_PATTERN     = Pattern.compile("<\\s*em[^>]*>",      Pattern.CASE_INSENSITIVE);
    private static final Pattern EM_CLOSE_PATTERN    = Pattern.compile("<\\s*/em\\s*>",      Pattern.CASE_INSENSITIVE);
    /**
     * Removes any leftover tag of 1 to 80 characters, so a lone '<' stays as text unless a '>'
     * follows within that span.
     */
    private static final Pattern GENERIC_TAG_PATTERN = Pattern.compile("<[^<>]{1,80}>");

    /**
     * Order matters: br and closing p become newlines, and strong and em become markdown markers,
     * before the generic pass erases other tags; "<p>Hi <strong>you</strong></p>" becomes "Hi
     * **you**\n".
     */
    static String stripHtmlWrappers(String input) {
        if (input == null || input.isEmpty()) return "";
        String s = input;
        s = BR_PATTERN.matcher(s).replaceAll("\n");
        s = P_CLOSE_PATTERN.matcher(s).replaceAll("\n");
        s = P_OPEN_PATTERN.matcher(s).replaceAll("");
        s = STRONG_OPEN_PATTERN.matcher(s).replaceAll("**");
        s = STRONG_CLOSE_PATTERN.matcher(s).replaceAll("**");
        s = EM_OPEN_PATTERN.matcher(s).replaceAll("*");
        s = EM_CLOSE_PATTERN.matcher(s).replaceAll("*");
        // Tags are removed before entities are decoded, so "&lt;b&gt;" ends up as the literal text
        // "<b>" rather than being stripped.
        s = GENERIC_TAG_PATTERN.matcher(s).replaceAll("");
        s = s.replace("&nbsp;", " ")
             .replace("&lt;", "<")
             .replace("&gt;", ">")
             .replace("&quot;", "\"")
             .replace("&#39;", "'")
             .replace("&apos;", "'")
             .replace("&mdash;", "\u2014")
             .replace("&ndash;", "\u2013")
             .replace("&hellip;", "\u2026")
             .replace("&amp;", "&"); // last so an escaped entity like &amp;lt; is not decoded twice
        // Remove invisible characters.
        s = s.replace("\uFEFF", "")       // byte-order mark
             .replace("\u200B", "");      // zero-width space
        // Collapse runs of three or more newlines down to a single blank line.
        s = s.replaceAll("\n{3,}", "\n\n");
        return s;
    }

    /**
     * Returns rows in display order, or an empty list for null or blank input; maxWidthPx is the
     * wrap width, and the font supplies line height and wrapping.
     */
    public static List<RenderedLine> parse(String markdown, int maxWidthPx, Font font) {
        List<RenderedLine> out = new ArrayList<>();
        if (markdown == null || markdown.isBlank()) return out;

        // Strip common HTML tags BEFORE block parsing.
        // Conversion is whitespace/markdown-neutral so block-level prefixes
        // (#, -, >, etc.) on neighbouring lines are preserved.
        markdown = stripHtmlWrappers(markdown);

        // Folds CRLF and lone CR into LF so each source line becomes one entry; split drops
        // trailing empty entries.
        String[] lines = markdown.replace("\r\n", "\n").replace("\r", "\n").split("\n");
        int i = 0;
        while (i < lines.length) {
            String raw = lines[i];
            String trimmed = raw.trim();

            if (trimmed.isEmpty()) {
                // Every append helper ends with its own spacer, so a blank line adds a gap only
                // after an HR row and never at the top; with lineHeight 9 the gap is 9/2+2 = 6.
                if (!out.isEmpty() && out.get(out.size() - 1).type != RenderedLine.Type.SPACER) {
                    out.add(spacer(font.lineHeight / 2 + 2));
                }
                i++;
                continue;
            }

            // The trimmed line must be exactly one of these markers; "- - -" falls through and
            // becomes a paragraph.
            if (trimmed.equals("---") || trimmed.equals("***") || trimmed.equals("___")) {
                out.add(new RenderedLine(RenderedLine.Type.HR, null, 4, 0, null, ""));
                i++;
                continue;
            }

            // A heading needs a space after the hashes, so "#Title" is treated as a paragraph.
            if (trimmed.startsWith("### ")) {
                appendHeading(out, trimmed.substring(4), RenderedLine.Type.HEADING_3, maxWidthPx, font);
                i++;
                continue;
            }
            if (trimmed.startsWith("## ")) {
                appendHeading(out, trimmed.substring(3), RenderedLine.Type.HEADING_2, maxWidthPx, font);
                i++;
                continue;
            }
            if (trimmed.startsWith("# ")) {
                appendHeading(out, trimmed.substring(2), RenderedLine.Type.HEADING_1, maxWidthPx, font);
                i++;
                continue;
            }

            if (trimmed.startsWith("> ")) {
                appendBlockquote(out, trimmed.substring(2), maxWidthPx, font);
                i++;
                continue;
            }
            // A bare '>' stands for an empty quote line and becomes a full-line-height gap.
            if (trimmed.equals(">")) {
                out.add(spacer(font.lineHeight));
                i++;
                continue;
            }

            if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                appendListItem(out, trimmed.substring(2), "\u2022 ", RenderedLine.Type.BULLET, maxWidthPx, font);
                i++;
                continue;
            }
            // Keeps the number as written: "3. Terms" gives the marker "3. " and the text "Terms",
            // with no renumbering.
            Matcher numMatch = Pattern.compile("^(\\d+)\\.\\s+(.*)$").matcher(trimmed);
            if (numMatch.matches()) {
                appendListItem(out, numMatch.group(2), numMatch.group(1) + ". ", RenderedLine.Type.NUMBERED, maxWidthPx, font);
                i++;
                continue;
            }

            // Paragraph — accumulate subsequent lines until a blank line or block marker.
            // Soft-stop guards: do NOT swallow a following list/quote/heading/hr into
            // the paragraph body (would silently drop list markers and collapse the block).
            StringBuilder para = new StringBuilder(trimmed);
            // Following lines are joined with single spaces, so "Hello" then "world" renders as
            // "Hello world"; any line starting with '#' ends the paragraph, even one without the
            // space a heading needs.
            int j = i + 1;
            while (j < lines.length) {
                String nxt = lines[j].trim();
                if (nxt.isEmpty()) break;
                if (nxt.startsWith("#"))  break;
                if (nxt.startsWith("- ")) break;
                if (nxt.startsWith("* ")) break;
                if (nxt.startsWith("> ")) break;
                if (nxt.equals("---")) break;
                if (nxt.equals("***")) break;
                if (Pattern.compile("^\\d+\\.\\s+").matcher(nxt).find()) break;
                para.append(' ').append(nxt);
                j++;
            }
            appendParagraph(out, para.toString(), maxWidthPx, font);
            // Jumps to the line that stopped the paragraph so that the next pass classifies it.
            i = j;
        }
        return out;
    }

    private static void appendHeading(List<RenderedLine> out, String text, RenderedLine.Type type,
                                      int maxWidthPx, Font font) {
        // Because earlier blocks end in a spacer, this gap is only added after an HR; with
        // lineHeight 9 it is 18 for H1, 11 for H2 and 6 for H3.
        if (!out.isEmpty() && out.get(out.size() - 1).type != RenderedLine.Type.SPACER) {
            int gap = type == RenderedLine.Type.HEADING_1 ? font.lineHeight * 2
                    : type == RenderedLine.Type.HEADING_2 ? font.lineHeight + 2
                    : font.lineHeight / 2 + 2;
            out.add(spacer(gap));
        }
        ChatFormatting color = type == RenderedLine.Type.HEADING_1 ? ChatFormatting.GOLD
                : type == RenderedLine.Type.HEADING_2 ? ChatFormatting.YELLOW
                : ChatFormatting.WHITE;
        // The heading style fills in only what inner spans leave unset, so links and bold spans
        // keep their own colours.
        Style style = Style.EMPTY.withBold(true).withColor(color.getColor());
        MutableComponent comp = buildInline(text).withStyle(style);
        for (FormattedCharSequence seq : font.split(comp, maxWidthPx)) {
            out.add(new RenderedLine(type, seq, font.lineHeight + 1, 0, null, stripMarkdown(text)));
        }
        out.add(spacer(2));
    }

    private static void appendParagraph(List<RenderedLine> out, String text, int maxWidthPx, Font font) {
        MutableComponent comp = buildInline(text);
        // Only the first link is kept, so a block with two links sends clicks on any of its rows
        // to the first.
        String firstLink = firstLinkUrl(text);
        for (FormattedCharSequence seq : font.split(comp, maxWidthPx)) {
            out.add(new RenderedLine(RenderedLine.Type.PARAGRAPH, seq, font.lineHeight, 0, firstLink, stripMarkdown(text)));
        }
        out.add(spacer(3));
    }

    private static void appendBlockquote(List<RenderedLine> out, String text, int maxWidthPx, Font font) {
        int indent = 12;
        MutableComponent comp = buildInline(text).withStyle(Style.EMPTY.withColor(0xFFBBBBDD).withItalic(true));
        String firstLink = firstLinkUrl(text);
        // The wrap width shrinks by the indent but never below 40 px; a 30 px width still wraps at
        // 40.
        for (FormattedCharSequence seq : font.split(comp, Math.max(40, maxWidthPx - indent))) {
            out.add(new RenderedLine(RenderedLine.Type.BLOCKQUOTE, seq, font.lineHeight, indent, firstLink, stripMarkdown(text)));
        }
        out.add(spacer(2));
    }

    private static void appendListItem(List<RenderedLine> out, String text, String markerRaw,
                                       RenderedLine.Type type, int maxWidthPx, Font font) {
        int indent = 10;
        // The marker is part of the wrapped Component, so it always lands on the first row;
        // continuation rows get the extra indent instead of a marker.
        MutableComponent full = Component.literal(markerRaw).withStyle(Style.EMPTY.withColor(0xFFC0C0C0)).append(buildInline(text));
        String firstLink = firstLinkUrl(text);
        List<FormattedCharSequence> split = font.split(full, Math.max(40, maxWidthPx - indent));
        boolean first = true;
        for (FormattedCharSequence seq : split) {
            out.add(new RenderedLine(type, seq, font.lineHeight, first ? 4 : indent + 4, firstLink, stripMarkdown(text)));
            first = false;
        }
        out.add(spacer(1));
    }

    /**
     * Clamps the height to at least 1 so a zero or negative gap still takes up a row.
     */
    private static RenderedLine spacer(int heightPx) {
        return new RenderedLine(RenderedLine.Type.SPACER, null, Math.max(1, heightPx), 0, null, "");
    }

    /**
     * Links are found first on the raw text, and the text between them goes through the bold and
     * italic passes; "See [Terms](terms) now" yields plain "See ", underlined blue "Terms", then "
     * now". The URL is not in the Component; clicks rely on RenderedLine.link.
     */
    private static MutableComponent buildInline(String input) {
        MutableComponent root = Component.empty();
        String work = input;
        Matcher linkMatcher = LINK_PATTERN.matcher(work);
        int idx = 0;
        while (linkMatcher.find(idx)) {
            if (linkMatcher.start() > idx) {
                root.append(buildBoldItalic(work.substring(idx, linkMatcher.start())));
            }
            String label = linkMatcher.group(1);
            Style linkStyle = Style.EMPTY
                    .withUnderlined(true)
                    .withColor(0xFF5DA9FF);
            root.append(Component.literal(label).withStyle(linkStyle));
            idx = linkMatcher.end();
        }
        if (idx < work.length()) {
            root.append(buildBoldItalic(work.substring(idx)));
        }
        return root;
    }

    /**
     * Bold spans are forced to bold white text; their contents are literal, so italics nested
     * inside bold are not parsed.
     */
    private static MutableComponent buildBoldItalic(String input) {
        MutableComponent root = Component.empty();
        String work = input;
        int idx = 0;
        Matcher bold = BOLD_PATTERN.matcher(work);
        while (bold.find(idx)) {
            if (bold.start() > idx) {
                root.append(buildItalic(work.substring(idx, bold.start())));
            }
            root.append(Component.literal(bold.group(1))
                    .withStyle(Style.EMPTY.withBold(true).withColor(0xFFFFFFFF)));
            idx = bold.end();
        }
        if (idx < work.length()) {
            root.append(buildItalic(work.substring(idx)));
        }
        return root;
    }

    /**
     * Innermost pass: any text outside italic spans is appended as plain, unstyled literals.
     */
    private static MutableComponent buildItalic(String input) {
        MutableComponent root = Component.empty();
        String work = input;
        int idx = 0;
        Matcher it = ITALIC_PATTERN.matcher(work);
        while (it.find(idx)) {
            if (it.start() > idx) {
                root.append(Component.literal(work.substring(idx, it.start())));
            }
            root.append(Component.literal(it.group(1))
                    .withStyle(Style.EMPTY.withItalic(true)));
            idx = it.end();
        }
        if (idx < work.length()) {
            root.append(Component.literal(work.substring(idx)));
        }
        return root;
    }

    /**
     * Returns the URL of the first link match, or null when the text is null or has no link.
     */
    private static String firstLinkUrl(String text) {
        if (text == null) return null;
        Matcher m = LINK_PATTERN.matcher(text);
        return m.find() ? m.group(2) : null;
    }

    /**
     * Strips in the same order as inline parsing, so "**a**" is read as bold, not italic;
     * "[Terms](t) **now**" becomes "Terms now".
     */
    private static String stripMarkdown(String text) {
        if (text == null) return "";
        String s = LINK_PATTERN.matcher(text).replaceAll("$1");
        s = BOLD_PATTERN.matcher(s).replaceAll("$1");
        s = ITALIC_PATTERN.matcher(s).replaceAll("$1");
        return s;
    }

    public static boolean isClickable(RenderedLine line) {
        return line != null && line.link != null && !line.link.isEmpty();
    }

    /**
     * Wraps unstyled text with the font's splitter into a new mutable list; null text gives an
     * empty list.
     */
    public static List<FormattedText> wrapPlain(String text, int maxWidthPx, Font font) {
        if (text == null) return new ArrayList<>();
        List<FormattedText> result = new ArrayList<>();
        for (FormattedText ft : font.getSplitter().splitLines(text, maxWidthPx, Style.EMPTY)) {
            result.add(ft);
        }
        return result;
    }
}
