/*
 * Shows one of four legal documents (privacy, terms, cookies, impressum) in a scrollable panel,
 * with a row of tabs to switch between them. The document comes from LegalTextCache for the
 * detected language and is laid out into lines by MarkdownRenderer. init lays out the panel, back
 * button and tabs, then calls rebuildLines, which fills lines, totalContentHeight and maxScrollPx.
 * render reads those fields and records the scrollbar geometry that the mouse handlers hit-test
 * later. The wheel, keys, scrollbar dragging and link clicks all share scrollPx, kept between 0
 * and maxScrollPx, and a clicked link opens only if LegalLinkWhitelist.isTrusted accepts it.
 */
package com.fenravan.iv.client.legal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public class LegalTextScreen extends Screen {

    private static final int[] TAB_ORDER = {0, 1, 2, 3};
    /**
     * Sets the tab order from left to right and the list returned by docTypes; normaliseDocType
     * accepts exactly these four names.
     */
    private static final String[] TAB_DOC_TYPES = {"privacy", "terms", "cookies", "impressum"};

    private final Screen parent;
    /**
     * Changed only by switchTab after construction, and always one of TAB_DOC_TYPES because the
     * constructor normalises its input.
     */
    private String currentDocType;
    private final String language;

    /**
     * Lines already wrapped to contentWidth; rebuildLines replaces the whole list whenever the
     * document or layout changes.
     */
    private List<MarkdownRenderer.RenderedLine> lines = new ArrayList<>();
    private int totalContentHeight;
    private int scrollPx;
    /**
     * Equals totalContentHeight minus contentHeight and is never below 0; a value of 0 means
     * everything fits, so render draws no scrollbar.
     */
    private int maxScrollPx;

    private int contentX, contentY, contentWidth, contentHeight;

    /**
     * Hit area that render writes each frame and isInScrollbar and setScrollFromHandleY read.
     * Until the first render these are zero, so clicks on the scrollbar are not recognised.
     */
    private int scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight;
    private int scrollHandleY, scrollHandleHeight;
    private boolean draggingScrollbar;
    /**
     * Distance from the top of the handle to the pointer when the drag starts, so the handle does
     * not jump under the cursor.
     */
    private double dragOffsetY;

    /**
     * The LinkedHashMap keeps the tabs in TAB_DOC_TYPES order; switchTab walks it to disable only
     * the tab of the shown document.
     */
    private final Map<String, Button> tabButtons = new LinkedHashMap<>();

    private Button backButton;

    public LegalTextScreen(Screen parent, String docType) {
        super(Component.empty());
        this.parent = parent;
        this.currentDocType = normaliseDocType(docType);
        this.language = LegalTextCache.detectLanguage();
    }

    /**
     * Matches case-insensitively and falls back to "privacy" for null or unknown names, e.g.
     * "TERMS" gives "terms" and "faq" gives "privacy".
     */
    private static String normaliseDocType(String docType) {
        if (docType == null) return "privacy";
        String s = docType.toLowerCase();
        if (s.equals("terms") || s.equals("cookies") || s.equals("impressum")) return s;
        return "privacy";
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize, so the map would otherwise keep buttons from the
        // previous layout.
        tabButtons.clear();

        // The panel is at most 560 px wide and leaves at least 20 px on each side; a width of 400
        // gives panelW 360 and panelX 20. render and drawLine compute the same figures again.
        int panelW = Math.min(560, this.width - 40);
        int panelX = (this.width - panelW) / 2;

        this.backButton = Button.builder(Component.literal("← " + backLabel()), b -> onClose())
                .bounds(panelX, 6, 80, 20)
                .build();
        this.addRenderableWidget(this.backButton);

        int tabY = this.height - 28;
        int tabCount = TAB_DOC_TYPES.length;
        int tabGap = 4;
        // The four tabs share the panel width minus three 4-px gaps; with panelW 560 this gives
        // tabW = (560 - 12) / 4 = 137.
        int tabW = (panelW - (tabCount - 1) * tabGap) / tabCount;
        for (int i = 0; i < tabCount; i++) {
            String docType = TAB_DOC_TYPES[i];
            int tabX = panelX + i * (tabW + tabGap);
            Button b = Button.builder(
                    Component.literal(shortTabLabel(docType)),
                    btn -> switchTab(docType))
                    .bounds(tabX, tabY, tabW, 20)
                    .build();
            // The tab of the shown document is disabled so it cannot be clicked again.
            if (docType.equals(this.currentDocType)) b.active = false;
            this.addRenderableWidget(b);
            tabButtons.put(docType, b);
        }

        this.contentX = panelX + 10;
        this.contentY = 52;
        this.contentWidth = panelW - 20;
        // The text area starts below the header (title at y 30, status at 42, divider at 48) and
        // ends 40 px above the bottom, which leaves room for the tab row at height - 28.
        this.contentHeight = this.height - this.contentY - 40;

        rebuildLines();
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        // super.resize rebuilds the screen through init, and rebuildLines there resets scrollPx to
        // 0 and recomputes maxScrollPx for the new size. The old offset is then restored, clamped
        // to the new maximum.
        int prevScroll = scrollPx;
        super.resize(mc, width, height);
        scrollPx = Math.min(prevScroll, maxScrollPx);
    }

    private void rebuildLines() {
        LegalDocument doc = LegalTextCache.get().getDocument(language, currentDocType);
        Font font = this.font;
        List<MarkdownRenderer.RenderedLine> parsed;
        // If parsing throws, the screen shows a single translated error paragraph one font line
        // tall instead of staying blank.
        try {
            parsed = MarkdownRenderer.parse(doc.bodyMarkdown(), contentWidth, font);
        } catch (Exception e) {
            parsed = new ArrayList<>();
            parsed.add(new MarkdownRenderer.RenderedLine(
                    MarkdownRenderer.RenderedLine.Type.PARAGRAPH,
                    Component.translatable("ui.intelligentvillagers.legal.render_failed").getVisualOrderText(),
                    font.lineHeight, 0, null, ""));
        }
        this.lines = parsed;
        int h = 0;
        for (MarkdownRenderer.RenderedLine l : parsed) h += l.heightPx;
        this.totalContentHeight = h;
        // For example, 900 px of lines in a 300 px area gives maxScrollPx 600, while content
        // shorter than the area gives 0.
        this.maxScrollPx = Math.max(0, totalContentHeight - contentHeight);
        // Every newly built document starts at the top.
        this.scrollPx = 0;
    }

    private void switchTab(String docType) {
        // Clicking the current tab again does nothing and keeps the scroll position.
        if (docType.equals(currentDocType)) return;
        this.currentDocType = docType;
        for (Map.Entry<String, Button> e : tabButtons.entrySet()) {
            e.getValue().active = !e.getKey().equals(currentDocType);
        }
        rebuildLines();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xEE1A1F2B);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);

        int panelW = Math.min(560, this.width - 40);
        int panelX = (this.width - panelW) / 2;
        // Draws the panel body and a 1-px border on each side edge over the full-screen tint from
        // renderBackground.
        g.fill(panelX, 0, panelX + panelW, this.height, 0xFF242C3C);
        g.fill(panelX, 0, panelX + 1, this.height, 0xFF3A4558);
        g.fill(panelX + panelW - 1, 0, panelX + panelW, this.height, 0xFF3A4558);

        // The document is looked up again each frame, so the title and status always come from the
        // cache's current entry.
        LegalDocument doc = LegalTextCache.get().getDocument(language, currentDocType);
        int headerY = 30;
        int titleColor = 0xFFFFD878;
        int statusColor = 0xFF9BA3B0;
        g.drawCenteredString(this.font, doc.title(), this.width / 2, headerY, titleColor);
        // The status line is drawn only when it is present and non-empty.
        if (doc.statusLabel() != null && !doc.statusLabel().isEmpty()) {
            g.drawCenteredString(this.font, doc.statusLabel(), this.width / 2, headerY + 12, statusColor);
        }

        g.fill(panelX + 20, 48, panelX + panelW - 20, 49, 0x40FFFFFF);

        int contentBottom = contentY + contentHeight;
        // Clipping to the text area cuts off lines that are only partly scrolled into view at its
        // edges.
        g.enableScissor(contentX, contentY, contentX + contentWidth, contentBottom);
        // Lines are stacked from contentY, shifted up by the scroll offset. Only lines that
        // overlap the area are drawn, but drawY advances for every line, which keeps positions the
        // same as in mouseClicked.
        int drawY = contentY - scrollPx;
        for (MarkdownRenderer.RenderedLine line : lines) {
            int lineBottom = drawY + line.heightPx;
            if (lineBottom >= contentY && drawY <= contentBottom) {
                drawLine(g, line, drawY);
            }
            drawY = lineBottom;
        }
        g.disableScissor();

        if (maxScrollPx > 0) {
            int visualX = panelX + panelW - 8;
            int sbTop = contentY;
            int sbHeight = contentHeight;
            g.fill(visualX, sbTop, visualX + 4, sbTop + sbHeight, 0x40FFFFFF);
            // The handle length matches the visible fraction of the content, with a minimum of 20
            // px: an area of 300 and content of 900 gives 300*300/900 = 100. The long cast keeps
            // the product from overflowing int.
            int handleHeight = Math.max(20, (int) ((long) sbHeight * sbHeight / (totalContentHeight == 0 ? 1 : totalContentHeight)));
            // Maps scrollPx from 0 to max onto the free track; with 200 px of travel and a scroll
            // of 300 out of 600, the handle sits at sbTop + 100.
            int handleY = sbTop + (int) ((long) (sbHeight - handleHeight) * scrollPx / Math.max(1, maxScrollPx));
            int handleColor = draggingScrollbar ? 0xFFFFFFFF : 0xD0FFFFFF;
            g.fill(visualX, handleY, visualX + 4, handleY + handleHeight, handleColor);
            // The hit area spans 3 px on each side of the 4-px track, which makes it easier to
            // grab.
            scrollbarX = visualX - 3;
            scrollbarWidth = 10;
            scrollbarY = sbTop;
            scrollbarHeight = sbHeight;
            scrollHandleY = handleY;
            scrollHandleHeight = handleHeight;
        } else {
            // A zero width makes isInScrollbar return false while there is nothing to scroll.
            scrollbarWidth = 0;
            scrollHandleHeight = 0;
        }

        // Widgets are drawn last, so the back button and tabs appear on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    private boolean isInScrollbar(double mouseX, double mouseY) {
        if (scrollbarWidth <= 0 || maxScrollPx <= 0) return false;
        return mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth
                && mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight;
    }

    private void setScrollFromHandleY(double mouseY) {
        // Reverses the mapping in render. The handle top is the pointer minus dragOffsetY, clamped
        // to the track, then turned into a fraction of the travel and scaled to maxScrollPx; with
        // 200 px of travel and a handle 50 px down, t is 0.25 and the scroll becomes 150 of 600.
        int travel = scrollbarHeight - scrollHandleHeight;
        if (travel <= 0) { scrollPx = 0; return; }
        double targetHandleTop = Math.max(scrollbarY, Math.min(scrollbarY + travel, mouseY - dragOffsetY));
        double t = (targetHandleTop - scrollbarY) / travel;
        scrollPx = (int) Math.round(t * maxScrollPx);
        scrollPx = Math.max(0, Math.min(maxScrollPx, scrollPx));
    }

    private void drawLine(GuiGraphics g, MarkdownRenderer.RenderedLine line, int drawY) {
        switch (line.type) {
            case SPACER:
                break;
            // The rule spans the panel inset by 40 px on each side, ignores indentPx, and is 1 px
            // tall.
            case HR:
                int panelW = Math.min(560, this.width - 40);
                int panelX = (this.width - panelW) / 2;
                g.fill(panelX + 40, drawY + 1, panelX + panelW - 40, drawY + 2, 0x40FFFFFF);
                break;
            // Draws a 2-px accent bar at the left of the content for the full line height; the
            // text is drawn in a tinted colour.
            case BLOCKQUOTE:
                g.fill(contentX + 2, drawY, contentX + 4, drawY + line.heightPx, 0xFF5DA9FF);
                if (line.sequence != null) {
                    g.drawString(this.font, line.sequence, contentX + line.indentPx, drawY, 0xFFD6DBF5, true);
                }
                break;
            default:
                if (line.sequence != null) {
                    g.drawString(this.font, line.sequence, contentX + line.indentPx, drawY, 0xFFFFFFFF, true);
                }
                break;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One wheel notch scrolls three font lines; a positive scrollY (wheel up) lowers scrollPx.
        int step = this.font.lineHeight * 3;
        scrollPx = Math.max(0, Math.min(maxScrollPx, scrollPx - (int) (scrollY * step)));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scrollbar is checked before the widgets. Grabbing the handle keeps the grab point;
        // clicking elsewhere on the track centres the handle on the pointer, jumps there and
        // starts dragging.
        if (button == 0 && isInScrollbar(mouseX, mouseY)) {
            boolean onHandle = mouseY >= scrollHandleY && mouseY <= scrollHandleY + scrollHandleHeight;
            if (onHandle) {
                draggingScrollbar = true;
                dragOffsetY = mouseY - scrollHandleY;
            } else {
                draggingScrollbar = true;
                dragOffsetY = scrollHandleHeight / 2.0;
                setScrollFromHandleY(mouseY);
            }
            return true;
        }

        // Widgets handle the click first; after that, only clicks inside the text area are matched
        // to lines.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (mouseX < contentX || mouseX > contentX + contentWidth) return false;
        if (mouseY < contentY || mouseY > contentY + contentHeight) return false;

        // Uses the same stacking as render to find the line under the pointer; the first line that
        // contains the y position ends the search, whether or not it is clickable.
        int drawY = contentY - scrollPx;
        for (MarkdownRenderer.RenderedLine line : lines) {
            int lineBottom = drawY + line.heightPx;
            if (mouseY >= drawY && mouseY < lineBottom) {
                if (MarkdownRenderer.isClickable(line)) {
                    openLink(line.link);
                    return true;
                }
                break;
            }
            drawY = lineBottom;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging continues outside the track because only the flag and the button are checked.
        if (draggingScrollbar && button == 0) {
            setScrollFromHandleY(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Up and Down move one font line, Page Up and Page Down move four, and Home and End jump
        // to either end; all other keys go to Screen.
        int step = this.font.lineHeight * 4;
        if (keyCode == GLFW.GLFW_KEY_UP) {
            scrollPx = Math.max(0, scrollPx - this.font.lineHeight);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            scrollPx = Math.min(maxScrollPx, scrollPx + this.font.lineHeight);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            scrollPx = Math.max(0, scrollPx - step);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            scrollPx = Math.min(maxScrollPx, scrollPx + step);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            scrollPx = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            scrollPx = maxScrollPx;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void openLink(String url) {
        // Ignores null, empty and rejected URLs, and swallows any failure to parse or open a URI,
        // so mouseClicked counts the click as handled in every case.
        if (url == null || url.isEmpty()) return;
        if (!LegalLinkWhitelist.isTrusted(url)) return;
        try {
            Util.getPlatform().openUri(URI.create(url));
        } catch (Exception ignored) { /* no-op */ }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; the back button also goes through here.
        Minecraft.getInstance().setScreen(parent);
    }

    private String backLabel() {
        String de = Component.translatable("ui.intelligentvillagers.legal.back").getString();
        // An untranslated key comes back as the key itself, and the "ui." prefix check catches
        // that so the label falls back to "Back".
        if (de == null || de.isEmpty() || de.startsWith("ui.")) return "Back";
        return de;
    }

    private String shortTabLabel(String docType) {
        String key;
        switch (docType) {
            case "terms": key = "ui.intelligentvillagers.legal.tab.terms"; break;
            case "cookies": key = "ui.intelligentvillagers.legal.tab.cookies"; break;
            case "impressum": key = "ui.intelligentvillagers.legal.tab.impressum"; break;
            case "privacy":
            default: key = "ui.intelligentvillagers.legal.tab.privacy"; break;
        }
        String s = Component.translatable(key).getString();
        // A missing translation shows up as the key itself, in which case built-in English labels
        // are used; unknown types are labelled as privacy.
        if (s == null || s.isEmpty() || s.equals(key)) {
            switch (docType) {
                case "terms": return "Terms of Use";
                case "cookies": return "Cookie Policy";
                case "impressum": return "Imprint";
                case "privacy":
                default: return "Privacy Policy";
            }
        }
        return s;
    }

    /**
     * Replaces the current screen and passes this caller's screen as the parent to return to;
     * docType is normalised in the constructor.
     */
    public static void open(Screen parent, String docType) {
        Minecraft.getInstance().setScreen(new LegalTextScreen(parent, docType));
    }

    /**
     * Returns the four document names in tab order as a fixed-size list.
     */
    public static List<String> docTypes() {
        return java.util.Arrays.asList(TAB_DOC_TYPES);
    }
}
