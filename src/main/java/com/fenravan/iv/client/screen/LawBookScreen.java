/*
 * Shows an alliance's law paragraphs as a scrollable column of buttons on the left. Editors get a
 * create/edit form on the right, and viewers get a read-only preview of the selected paragraph
 * instead. Every change (toggle, seed defaults, save, delete) goes to the server as a packet;
 * locally only the enabled flag changes, and the paragraph list stays as it was passed in. The
 * state kept across rebuilds is listScroll and selectedIndex, because init() rebuilds every widget
 * from them. Selecting, scrolling and starting a new paragraph all call init() again, and
 * rebuildKeepingForm carries typed form values across that rebuild.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.court.DeleteLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.SaveLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.SeedDefaultLawsC2S;
import com.fenravan.iv.net.c2s.court.ToggleLawBookEnabledC2S;
import com.fenravan.iv.net.s2c.court.OpenAllianceCourtScreenS2C.LawData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Law book — viewer for all members, editor for those allowed to edit.
 * Paragraph edits are sent to the server as packets.
 */
public class LawBookScreen extends UniversalServiceScreen {

    /**
     * RGB text colours for headers, icons, the status badge and dim hint text.
     */
    private static final int COL_GOLD = 0xC9A227;
    private static final int COL_GOLD_BRIGHT = 0xFFD700;
    private static final int COL_DIM = 0x777777;
    private static final int COL_OK = 0x44DD44;
    private static final int COL_WARN = 0xFFAA00;

    private final String allianceName;
    private final boolean canEdit;
    /**
     * Not final because the toggle button flips it on the client, so the status badge drawn in
     * renderContent follows the click immediately.
     */
    private boolean enabled;
    private final List<LawData> paragraphs;

    private EditBox paragraphNumberField;
    private EditBox titleField;
    private EditBox descriptionField;
    private EditBox minPrisonField;
    private EditBox maxPrisonField;
    private EditBox minFineField;
    private EditBox maxFineField;
    private Checkbox allowsPrisonBox;
    private Checkbox allowsFineBox;
    private Checkbox allowsDeathBox;

    /**
     * Index of the first visible list row; the arrow buttons and mouse wheel keep it between 0 and
     * paragraphs.size() - LIST_ROWS.
     */
    private int listScroll = 0;
    private int selectedIndex = -1; // -1 = new paragraph form

    public LawBookScreen(String allianceName, boolean canEdit, boolean enabled, List<LawData> paragraphs) {
        super(Component.translatable("screen.intelligentvillagers.lawbook.title", allianceName), null, ScreenTheme.ALLIANCE_COURT);
        this.allianceName = allianceName;
        this.canEdit = canEdit;
        this.enabled = enabled;
        // Copied into a new ArrayList, so the screen keeps its own list regardless of what the
        // caller does with the one passed in.
        this.paragraphs = new ArrayList<>(paragraphs);
    }

    @Override
    protected void init() {
        super.init();
        // init() is re-entered on every row click, scroll and new-paragraph click, so clearing
        // first stops old buttons and fields from piling up under the new ones.
        this.clearWidgets();

        int cx = this.width / 2;
        int topY = contentStartY + 6;

        // === TOP BAR ===
        if (canEdit) {
            // Toggle enable/disable
            addRenderableWidget(Button.builder(
                    Component.translatable(enabled
                            ? "screen.intelligentvillagers.lawbook.toggle_disable"
                            : "screen.intelligentvillagers.lawbook.toggle_enable"),
                    b -> {
                        // Flipped before sending so the packet carries the new state rather than
                        // the old one.
                        enabled = !enabled;
                        PacketDistributor.sendToServer(new ToggleLawBookEnabledC2S(enabled));
                    }).bounds(getPanelLeft() + 10, topY, 110, 18).build());

            // Seed defaults (only when empty)
            if (paragraphs.isEmpty()) {
                // Offered only while the local list is empty, so defaults are never seeded over
                // existing paragraphs from this screen.
                addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.lawbook.seed_defaults"),
                        b -> PacketDistributor.sendToServer(new SeedDefaultLawsC2S()))
                        .bounds(getPanelLeft() + 125, topY, 160, 18).build());
            }

            // New-paragraph button (deselects list, shows create form)
            addRenderableWidget(Button.builder(
                    Component.translatable("screen.intelligentvillagers.lawbook.new_paragraph"),
                    b -> {
                        // -1 makes the rebuilt form blank, with the paragraph number prefilled
                        // from nextFreeNumberStr.
                        this.selectedIndex = -1;
                        this.init();
                    }).bounds(getPanelRight() - 120, topY, 110, 18).build());
        }

        // === CLOSE BUTTON (bottom) ===
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.lawbook.close"),
                b -> onClose()).bounds(cx - 40, this.height - panelBottomMargin + 7, 80, 20).build());

        // === LIST of paragraphs (left side, vertical) ===
        int listX = getPanelLeft() + 10;
        int listY = contentStartY + 30;
        int listW = 180;
        int rowH = 18;
        int visible = LIST_ROWS;
        int start = listScroll;
        // Only LIST_ROWS buttons are built. For example, with 12 paragraphs and listScroll 4, rows
        // 4 to 11 are shown and end = min(4 + 8, 12) = 12.
        int end = Math.min(start + visible, paragraphs.size());

        for (int i = start; i < end; i++) {
            LawData p = paragraphs.get(i);
            // A final copy of the loop index, so each button's lambda selects its own row.
            final int idx = i;
            boolean sel = idx == selectedIndex;
            // §6§l are the legacy gold and bold formatting codes that mark the selected row. The
            // label is cut to 26 characters to fit the 180 px button.
            String lbl = (sel ? "§6§l" : "") + trimLabel(p.getFormattedLabel(), 26);
            addRenderableWidget(Button.builder(
                    Component.literal(lbl),
                    b -> {
                        selectedIndex = idx;
                        this.init();
                    }).bounds(listX, listY + (i - start) * rowH, listW, rowH - 2).build());
        }

        // Scrollbar buttons (simple arrows)
        if (paragraphs.size() > visible) {
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                // Goes through rebuildKeepingForm instead of init() so scrolling does not wipe
                // text typed into the form.
                if (listScroll > 0) { listScroll--; rebuildKeepingForm(); }
            }).bounds(listX + listW + 2, listY, 14, 14).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                // Largest useful scroll offset; for example, 12 paragraphs and 8 rows give 4, so
                // the last row ends up at the bottom.
                int max = Math.max(0, paragraphs.size() - visible);
                if (listScroll < max) { listScroll++; rebuildKeepingForm(); }
            }).bounds(listX + listW + 2, listY + (visible * rowH) - 14, 14, 14).build());
        }

        // Viewers stop here, so none of the form fields are created and they stay null.
        // saveCurrent, renderFieldLabels, focused and rebuildKeepingForm all check for that.
        if (!canEdit) return;

        // === EDIT FORM (right side) ===
        int formX = getPanelRight() - 180;
        int y = contentStartY + 30;
        int fieldW = 170;

        // The range check turns any index that does not point into the list into "no selection",
        // which means the create form.
        LawData sel = (selectedIndex >= 0 && selectedIndex < paragraphs.size())
                ? paragraphs.get(selectedIndex) : null;

        paragraphNumberField = new EditBox(font, formX, y, 40, 16,
                Component.translatable("screen.intelligentvillagers.lawbook.paragraph_number"));
        // Three characters limit typed paragraph numbers to at most 999.
        paragraphNumberField.setMaxLength(3);
        // Editing shows the stored number; a new paragraph gets one above the current highest.
        paragraphNumberField.setValue(sel != null ? String.valueOf(sel.paragraphNumber()) : nextFreeNumberStr());
        addRenderableWidget(paragraphNumberField);

        titleField = new EditBox(font, formX + 45, y, fieldW - 45, 16,
                Component.translatable("screen.intelligentvillagers.lawbook.title_field"));
        titleField.setMaxLength(48);
        titleField.setHint(Component.translatable("screen.intelligentvillagers.lawbook.hint_title"));
        titleField.setValue(sel != null ? sel.title() : "");
        addRenderableWidget(titleField);
        y += 22;

        descriptionField = new EditBox(font, formX, y, fieldW, 16,
                Component.translatable("screen.intelligentvillagers.lawbook.description"));
        descriptionField.setMaxLength(240);
        descriptionField.setHint(Component.translatable("screen.intelligentvillagers.lawbook.hint_description"));
        descriptionField.setValue(sel != null ? sel.description() : "");
        addRenderableWidget(descriptionField);
        y += 26;

        // Prison row
        allowsPrisonBox = Checkbox.builder(Component.translatable("screen.intelligentvillagers.lawbook.allows_prison"), font)
                .pos(formX, y).selected(sel != null ? sel.allowsPrison() : true).build();
        addRenderableWidget(allowsPrisonBox);
        y += 20;

        minPrisonField = new EditBox(font, formX + 20, y, 50, 16,
                Component.translatable("screen.intelligentvillagers.lawbook.min_prison"));
        minPrisonField.setMaxLength(5);
        minPrisonField.setValue(sel != null ? String.valueOf(sel.minPrisonDays()) : "1");
        addRenderableWidget(minPrisonField);

        maxPrisonField = new EditBox(font, formX + 100, y, 50, 16,
                Component.translatable("screen.intelligentvillagers.lawbook.max_prison"));
        maxPrisonField.setMaxLength(5);
        maxPrisonField.setValue(sel != null ? String.valueOf(sel.maxPrisonDays()) : "7");
        addRenderableWidget(maxPrisonField);
        y += 22;

        // Fine row
        allowsFineBox = Checkbox.builder(Component.translatable("screen.intelligentvillagers.lawbook.allows_fine"), font)
                .pos(formX, y).selected(sel != null ? sel.allowsFine() : true).build();
        addRenderableWidget(allowsFineBox);
        y += 20;

        minFineField = new EditBox(font, formX + 20, y, 60, 16,
                Component.translatable("screen.intelligentvillagers.lawbook.min_fine"));
        minFineField.setMaxLength(8);
        minFineField.setValue(sel != null ? String.valueOf(sel.minFine()) : "100");
        addRenderableWidget(minFineField);

        maxFineField = new EditBox(font, formX + 110, y, 60, 16,
                Component.translatable("screen.intelligentvillagers.lawbook.max_fine"));
        maxFineField.setMaxLength(8);
        maxFineField.setValue(sel != null ? String.valueOf(sel.maxFine()) : "1000");
        addRenderableWidget(maxFineField);
        y += 22;

        // Death row
        allowsDeathBox = Checkbox.builder(Component.translatable("screen.intelligentvillagers.lawbook.allows_death"), font)
                .pos(formX, y).selected(sel != null ? sel.allowsDeath() : false).build();
        addRenderableWidget(allowsDeathBox);
        y += 24;

        // Save + delete buttons
        addRenderableWidget(Button.builder(
                Component.translatable(sel != null
                        ? "screen.intelligentvillagers.lawbook.save_paragraph"
                        : "screen.intelligentvillagers.lawbook.add_paragraph"),
                b -> saveCurrent()).bounds(formX, y, 100, 20).build());

        if (sel != null) {
            addRenderableWidget(Button.builder(
                    Component.translatable("screen.intelligentvillagers.lawbook.delete_paragraph"),
                    b -> {
                        // Uses the id of the paragraph that was selected when this button was
                        // built. The local list is not changed; only the selection is reset.
                        PacketDistributor.sendToServer(new DeleteLawParagraphC2S(sel.paragraphId()));
                        selectedIndex = -1;
                    }).bounds(formX + 108, y, 62, 20).build());
        }
    }

    /**
     * Reads the whole form into one save packet. The id comes from the selected row, or is left
     * empty when no row is selected. Numbers that do not parse fall back: the paragraph number to
     * 1 and the limits to 0, so "abc" in the minimum fine field sends 0. Surrounding spaces are
     * trimmed first, so " 5 " becomes 5.
     */
    private void saveCurrent() {
        // Viewers never get form fields, so there is nothing to save.
        if (titleField == null) return;
        String id = (selectedIndex >= 0 && selectedIndex < paragraphs.size())
                ? paragraphs.get(selectedIndex).paragraphId() : "";
        int num = parseIntSafe(paragraphNumberField.getValue(), 1);
        int minP = parseIntSafe(minPrisonField.getValue(), 0);
        int maxP = parseIntSafe(maxPrisonField.getValue(), 0);
        long minF = parseLongSafe(minFineField.getValue(), 0L);
        long maxF = parseLongSafe(maxFineField.getValue(), 0L);

        PacketDistributor.sendToServer(new SaveLawParagraphC2S(
                id, num,
                titleField.getValue(), descriptionField.getValue(),
                allowsPrisonBox.selected(), minP, maxP,
                allowsFineBox.selected(), minF, maxF,
                allowsDeathBox.selected()));
    }

    /**
     * Returns the highest paragraph number plus one. For example, numbers 1, 2 and 5 give "6", and
     * an empty list gives "1".
     */
    private String nextFreeNumberStr() {
        int max = 0;
        for (LawData p : paragraphs) if (p.paragraphNumber() > max) max = p.paragraphNumber();
        return String.valueOf(max + 1);
    }

    private static int parseIntSafe(String s, int def) {
        // Catches every exception, so empty, non-numeric or null text and values beyond int range
        // all return def instead of failing.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
    private static long parseLongSafe(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }

    /**
     * Number of paragraph rows shown at once. It also sets the scroll limit in init() and
     * mouseScrolled.
     */
    private static final int LIST_ROWS = 8;

    private String trimLabel(String s, int max) {
        // A 30-character label with max 26 becomes its first 25 characters plus "…", which is 26
        // characters in total.
        if (s.length() <= max) return s;
        return s.substring(0, max - 1) + "…";
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int cx = this.width / 2;

        // === ENABLE / DISABLE BADGE ===
        String statusKey = enabled
                ? "screen.intelligentvillagers.lawbook.status_enabled"
                : "screen.intelligentvillagers.lawbook.status_disabled";
        int statusColor = enabled ? COL_OK : COL_WARN;
        String statusTxt = Component.translatable(statusKey).getString();
        // Translucent black backing behind the status text, sized to the text width plus 10 px of
        // padding.
        g.fill(getPanelLeft() + 5, this.height - panelBottomMargin - 18,
               getPanelLeft() + font.width(statusTxt) + 15, this.height - panelBottomMargin - 4,
               0x40000000);
        g.drawString(font, statusTxt, getPanelLeft() + 10, this.height - panelBottomMargin - 15, statusColor, false);

        // === LIST HEADER ===
        int listX = getPanelLeft() + 10;
        int listY = contentStartY + 30;
        g.drawString(font, Component.translatable(
                "screen.intelligentvillagers.lawbook.paragraphs_header").getString(),
                listX, listY - 12, COL_GOLD, false);

        if (canEdit) {
            int formX = getPanelRight() - 180;
            // The form header follows selectedIndex, so it shows the edit title while a row is
            // selected and the new-paragraph title otherwise.
            String header = (selectedIndex >= 0)
                    ? Component.translatable("screen.intelligentvillagers.lawbook.edit_paragraph").getString()
                    : Component.translatable("screen.intelligentvillagers.lawbook.new_paragraph_header").getString();
            g.drawString(font, header, formX, listY - 12, COL_GOLD_BRIGHT, false);
            renderFieldLabels(g, formX);
        }

        // === VIEWER MODE: show selected paragraph as readable text on the right ===
        if (!canEdit && selectedIndex >= 0 && selectedIndex < paragraphs.size()) {
            renderParagraphPreview(g, paragraphs.get(selectedIndex));
        }

        // Empty-state hint
        if (paragraphs.isEmpty()) {
            g.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.lawbook.empty_hint").getString(),
                    cx, listY + 40, COL_DIM);
            if (canEdit) {
                g.drawCenteredString(font,
                        Component.translatable("screen.intelligentvillagers.lawbook.empty_seed_hint").getString(),
                        cx, listY + 54, COL_DIM);
            }
        }
    }

    private void renderFieldLabels(GuiGraphics g, int formX) {
        // Labels are positioned from the field's Y so they stay aligned with the form layout. The
        // null checks skip them before any form has been built.
        if (minPrisonField != null) {
            int y = minPrisonField.getY();
            g.drawString(font, "⛓", formX, y + 4, COL_GOLD, false);
            // Draws the dash between the min and max boxes, placed in the gap after the first
            // field.
            g.drawString(font, "-", formX + 75, y + 4, 0xFFFFFF, false);
            g.drawString(font,
                    Component.translatable("screen.intelligentvillagers.lawbook.days").getString(),
                    formX + 152, y + 4, COL_DIM, false);
        }
        if (minFineField != null) {
            int y = minFineField.getY();
            g.drawString(font, "§", formX, y + 4, COL_GOLD, false);
            g.drawString(font, "-", formX + 83, y + 4, 0xFFFFFF, false);
        }
    }

    private void renderParagraphPreview(GuiGraphics g, LawData p) {
        // Draws the paragraph in the space the edit form uses for editors: label, description
        // wrapped at 28 characters, then one line for each penalty it allows. The y coordinate
        // moves down only for lines actually drawn.
        int formX = getPanelRight() - 180;
        int y = contentStartY + 30;
        g.drawString(font, p.getFormattedLabel(), formX, y, COL_GOLD_BRIGHT, false);
        y += 14;
        for (String line : wrap(p.description(), 28)) {
            g.drawString(font, line, formX, y, 0xCCCCCC, false);
            y += 10;
        }
        y += 4;
        if (p.allowsPrison()) {
            g.drawString(font,
                    "⛓ " + p.minPrisonDays() + "-" + p.maxPrisonDays() + " " +
                    Component.translatable("screen.intelligentvillagers.lawbook.days").getString(),
                    formX, y, COL_GOLD, false);
            y += 10;
        }
        if (p.allowsFine()) {
            g.drawString(font, "§ " + p.minFine() + "-" + p.maxFine(), formX, y, COL_GOLD, false);
            y += 10;
        }
        if (p.allowsDeath()) {
            g.drawString(font,
                    Component.translatable("screen.intelligentvillagers.lawbook.death_possible").getString(),
                    formX, y, 0xFF4444, false);
        }
    }

    private static List<String> wrap(String s, int max) {
        // Greedy word wrap on single spaces. For example, "a bb ccc" with max 5 gives "a bb" (1 +
        // 2 + 1 = 4 fits), then "ccc" (4 + 3 + 1 = 8 does not fit), so the result is ["a bb",
        // "ccc"]. Null or empty input gives an empty list.
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        String[] words = s.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            if (cur.length() + w.length() + 1 > max) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            cur.append(w);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling works anywhere on the screen. Upward scroll (sy > 0) moves the list up. The
        // event is consumed only when the offset actually changes; otherwise it passes to the base
        // screen.
        int max = Math.max(0, paragraphs.size() - LIST_ROWS);
        if (sy > 0 && listScroll > 0) { listScroll--; rebuildKeepingForm(); return true; }
        if (sy < 0 && listScroll < max) { listScroll++; rebuildKeepingForm(); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private void rebuildKeepingForm() {
        // Saves the seven text values and three checkbox states, reruns init() (which refills the
        // form from the selected paragraph or the defaults), then puts the saved values back. The
        // order of vals and fs must match. With no form built yet, as for viewers, it just
        // rebuilds.
        if (titleField == null) { this.init(); return; }
        String[] vals = { paragraphNumberField.getValue(), titleField.getValue(), descriptionField.getValue(),
                minPrisonField.getValue(), maxPrisonField.getValue(), minFineField.getValue(), maxFineField.getValue() };
        boolean pr = allowsPrisonBox.selected(), fi = allowsFineBox.selected(), de = allowsDeathBox.selected();
        this.init();
        EditBox[] fs = { paragraphNumberField, titleField, descriptionField,
                minPrisonField, maxPrisonField, minFineField, maxFineField };
        for (int i = 0; i < fs.length; i++) fs[i].setValue(vals[i]);
        // A checkbox is changed only by toggling it with onPress, and only when the fresh box
        // differs from the saved state.
        if (allowsPrisonBox.selected() != pr) allowsPrisonBox.onPress();
        if (allowsFineBox.selected() != fi) allowsFineBox.onPress();
        if (allowsDeathBox.selected() != de) allowsDeathBox.onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox focused = focused();
        if (focused != null) {
            // 256 is the GLFW Escape key code. While a field is focused, Escape only unfocuses it
            // and does not close the screen.
            if (keyCode == 256) { focused.setFocused(false); return true; }
            if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            // While any form field is focused, every key is reported as handled, so keys never
            // reach the base screen's handling.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focused = focused();
        // Typed characters go straight to the focused field.
        if (focused != null) return focused.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }

    private EditBox focused() {
        // Checks the seven form fields in order and returns the first focused one. For viewers all
        // of them are null, so it returns null.
        EditBox[] fs = { paragraphNumberField, titleField, descriptionField,
                minPrisonField, maxPrisonField, minFineField, maxFineField };
        for (EditBox b : fs) if (b != null && b.isFocused()) return b;
        return null;
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
