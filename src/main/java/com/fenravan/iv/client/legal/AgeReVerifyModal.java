/*
 * Shows a modal that asks the player to re-enter a birth date and, once it resolves to an age of
 * 18 or more, sends it as an ISO date string to an age-upgrade verification service. Typed digits
 * build the day, month and year strings, which render redraws each frame together with fresh hit
 * boxes. mouseClicked and keyPressed read those boxes and computeClientAge to move focus, submit
 * or go back. While a request is pending the submitting flag blocks further submissions. On
 * success the service callback returns to the parent screen after a short delay.
 */
package com.fenravan.iv.client.legal;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.time.LocalDate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AgeReVerifyModal extends Screen {
    private final Screen parent;

    /**
     * The raw digits typed into each field. charTyped caps them at two, two and four characters,
     * so they never parse to a negative number.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private int focusField = 0; // 0 none, 1 day, 2 month, 3 year
    /**
     * A status line under the inputs, set only by doSubmit and its callback. An empty string hides
     * it.
     */
    private String feedback = "";
    private int feedbackColor = 0xFF888888;
    /**
     * Set before the verification request and cleared in its callback. Render, click, Enter and
     * doSubmit all check it, so only one request is in flight at a time.
     */
    private boolean submitting = false;

    // Hit boxes
    private int[] hbDay, hbMonth, hbYear, hbSubmit, hbBack;

    public AgeReVerifyModal(Screen parent) {
        super(Component.translatable("ui.intelligentvillagers.age_reverify.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with an opaque fill, so the parent screen never shows
        // through.
        g.fill(0, 0, this.width, this.height, 0xFF080B12);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(0, 0, this.width, this.height, 0xE6050510);

        super.render(g, mouseX, mouseY, partialTick);

        Font font = this.font;
        // The panel is at most 460 wide and keeps a 20 pixel margin on each side of narrow
        // windows. It is centred both ways.
        int panelW = Math.min(460, this.width - 40);
        int panelH = 260;
        int panelX = (this.width - panelW) / 2;
        int panelY = (this.height - panelH) / 2;

        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF12151E);
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, 0xFFFFAE42);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFFFFAE42);

        String lang = LegalTextCache.detectLanguage();
        boolean isGerman = "de".equals(lang);

        String title = tr("ui.intelligentvillagers.age_reverify.confirm_title");
        g.drawCenteredString(font, title, this.width / 2, panelY + 14, 0xFFFFD878);

        String line1 = tr("ui.intelligentvillagers.age_reverify.desc.line1");
        String line2 = tr("ui.intelligentvillagers.age_reverify.desc.line2");
        String line3 = tr("ui.intelligentvillagers.age_reverify.desc.line3");
        String line4 = tr("ui.intelligentvillagers.age_reverify.desc.line4");
        // ty is a running cursor that each text row pushes downward. The inputs sit 12 pixels
        // below the last description line.
        int ty = panelY + 38;
        g.drawCenteredString(font, line1, this.width / 2, ty, 0xFFCCCCCC); ty += font.lineHeight + 1;
        g.drawCenteredString(font, line2, this.width / 2, ty, 0xFFCCCCCC); ty += font.lineHeight + 1;
        g.drawCenteredString(font, line3, this.width / 2, ty, 0xFFCCCCCC); ty += font.lineHeight + 1;
        g.drawCenteredString(font, line4, this.width / 2, ty, 0xFFCCCCCC); ty += font.lineHeight + 12;

        int fieldH = 18;
        int smallW = 40;
        int wideW = 56;
        int gap = 8;
        int totalW = smallW + gap + smallW + gap + wideW;
        int fx = (this.width - totalW) / 2;

        // Underline colour reflects the entered age (red when the date is invalid)
        int age = computeClientAge();
        // A full valid date colours the underlines green at 18 or more, amber at 16 or 17 and
        // neutral below that. Three empty fields stay neutral. A partial or impossible date, such
        // as month 13, gives age -1 with some field filled, so it turns red.
        int borderCol = (age >= 0 || (day.isEmpty() && month.isEmpty() && year.isEmpty()))
                ? (age >= 18 ? 0xFF3CA24D : (age >= 16 ? 0xFFD4A227 : 0xFF2A3744))
                : 0xFFE24B4B;

        g.fill(fx, ty, fx + smallW, ty + fieldH, focusField == 1 ? 0xFF2A3744 : 0xFF1A2030);
        g.fill(fx, ty + fieldH - 1, fx + smallW, ty + fieldH, focusField == 1 ? 0xFF4DA3FF : borderCol);
        String dayHint = tr("ui.intelligentvillagers.age_reverify.day_hint");
        String dayText = day.isEmpty() ? dayHint : day;
        g.drawString(font, dayText, fx + 6, ty + (fieldH - font.lineHeight) / 2, day.isEmpty() ? 0xFF555555 : 0xFFCCCCCC, false);
        // The hit box is rebuilt from this frame's layout, so clicks always match what was last
        // drawn, even after a resize.
        hbDay = new int[]{fx, ty, fx + smallW, ty + fieldH};

        int mx = fx + smallW + gap;
        g.fill(mx, ty, mx + smallW, ty + fieldH, focusField == 2 ? 0xFF2A3744 : 0xFF1A2030);
        g.fill(mx, ty + fieldH - 1, mx + smallW, ty + fieldH, focusField == 2 ? 0xFF4DA3FF : borderCol);
        String monthText = month.isEmpty() ? "MM" : month;
        g.drawString(font, monthText, mx + 6, ty + (fieldH - font.lineHeight) / 2, month.isEmpty() ? 0xFF555555 : 0xFFCCCCCC, false);
        hbMonth = new int[]{mx, ty, mx + smallW, ty + fieldH};

        int yx = mx + smallW + gap;
        g.fill(yx, ty, yx + wideW, ty + fieldH, focusField == 3 ? 0xFF2A3744 : 0xFF1A2030);
        g.fill(yx, ty + fieldH - 1, yx + wideW, ty + fieldH, focusField == 3 ? 0xFF4DA3FF : borderCol);
        String yrHint = tr("ui.intelligentvillagers.age_reverify.year_hint");
        String yearText = year.isEmpty() ? yrHint : year;
        g.drawString(font, yearText, yx + 6, ty + (fieldH - font.lineHeight) / 2, year.isEmpty() ? 0xFF555555 : 0xFFCCCCCC, false);
        hbYear = new int[]{yx, ty, yx + wideW, ty + fieldH};

        // The feedback row takes the same height whether or not it is empty, so the layout does
        // not jump when a message appears.
        ty += fieldH + 8;
        if (!feedback.isEmpty()) {
            g.drawCenteredString(font, feedback, this.width / 2, ty, feedbackColor);
            ty += font.lineHeight + 6;
        } else {
            ty += font.lineHeight + 6;
        }

        String submitLbl = submitting ? tr("ui.intelligentvillagers.age_reverify.verifying") : tr("ui.intelligentvillagers.age_reverify.confirm_button");
        int btnW = Math.min(220, panelW - 80);
        int btnX = (this.width - btnW) / 2;
        // The button is anchored to the panel's bottom edge, not to ty, so its place does not
        // depend on the lines above it.
        int btnY = panelY + panelH - 62;
        // The button looks enabled only for a valid age of at least 18, and the click and Enter
        // handlers check the same condition.
        boolean canSubmit = !submitting && (age >= 18);
        boolean hover = canSubmit && mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + 20;
        int submitBg = canSubmit ? (hover ? 0xFF3060C0 : 0xFF1E3A6E) : 0xFF2A2A2A;
        int submitFg = canSubmit ? 0xFFFFFFFF : 0xFF666666;
        g.fill(btnX, btnY, btnX + btnW, btnY + 20, submitBg);
        g.drawCenteredString(font, submitLbl, this.width / 2, btnY + (20 - font.lineHeight) / 2, submitFg);
        hbSubmit = new int[]{btnX, btnY, btnX + btnW, btnY + 20};

        int backY = btnY + 26;
        String backLbl = tr("ui.intelligentvillagers.age_reverify.cancel");
        int backW = 120;
        int backX = (this.width - backW) / 2;
        boolean backHover = mouseX >= backX && mouseX < backX + backW && mouseY >= backY && mouseY < backY + 18;
        g.fill(backX, backY, backX + backW, backY + 18, backHover ? 0xFF3A3A3A : 0xFF252525);
        g.drawCenteredString(font, backLbl, this.width / 2, backY + (18 - font.lineHeight) / 2, 0xFFCCCCCC);
        hbBack = new int[]{backX, backY, backX + backW, backY + 18};
    }

    /**
     * Returns -1 for any empty, out-of-range or unparsable field. Otherwise it returns whole years
     * between the date and today's local date.
     */
    private int computeClientAge() {
        if (day.isEmpty() || month.isEmpty() || year.isEmpty()) return -1;
        try {
            int d = Integer.parseInt(day.trim());
            int m = Integer.parseInt(month.trim());
            int y = Integer.parseInt(year.trim());
            if (y < 1900 || y > 2100) return -1;
            if (m < 1 || m > 12) return -1;
            if (d < 1 || d > 31) return -1;
            // The result is discarded, but an impossible day such as 31 in a 30-day month throws
            // here and the catch returns -1.
            LocalDate.of(y, m, d);
            LocalDate today = LocalDate.now();
            int age = today.getYear() - y;
            // Subtracts one if this year's birthday has not yet come. For example, a birth month
            // 6, day 20 with today at month 6, day 19 turns a year difference of 24 into 23.
            if (today.getMonthValue() < m || (today.getMonthValue() == m && today.getDayOfMonth() < d)) age--;
            if (age < 0 || age > 150) return -1;
            return age;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Zero-pads to yyyy-MM-dd, so day "5" with month "3" gives "-03-05" at the end. Parsing here
     * cannot throw, because computeClientAge has already parsed the same strings.
     */
    private String formatIso() {
        int age = computeClientAge();
        if (age < 0) return "";
        int d = Integer.parseInt(day.trim());
        int m = Integer.parseInt(month.trim());
        int y = Integer.parseInt(year.trim());
        return String.format("%04d-%02d-%02d", y, m, d);
    }

    private void doSubmit() {
        if (submitting) return;
        int age = computeClientAge();
        boolean isGerman = "de".equals(LegalTextCache.detectLanguage());
        // These checks repeat the callers' conditions and show a reason instead of failing
        // silently.
        if (age < 0) {
            feedback = tr("ui.intelligentvillagers.age_reverify.feedback.invalid_date");
            feedbackColor = 0xFFE24B4B;
            return;
        }
        if (age < 18) {
            feedback = tr("ui.intelligentvillagers.age_reverify.feedback.under18");
            feedbackColor = 0xFFE24B4B;
            return;
        }
        submitting = true;
        feedback = tr("ui.intelligentvillagers.age_reverify.verifying");
        feedbackColor = 0xFF888888;

        String iso = formatIso();
        // ok is a nullable Boolean, so a null result counts as failure. A non-null err is shown in
        // place of the generic failure message.
        WixGroupsApiService.postVerifyAgeUpgrade(iso, (ok, err) -> {
            submitting = false;
            if (ok != null && ok) {
                feedback = tr("ui.intelligentvillagers.age_reverify.feedback.confirmed");
                feedbackColor = 0xFF3CA24D;
                Minecraft.getInstance().execute(() -> {
                    // The delayed executor runs off the client thread, so the final setScreen is
                    // queued back onto the main thread. This lets the confirmation stay visible
                    // for about 1.5 seconds.
                    CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> {
                        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(parent));
                    });
                });
            } else {
                feedback = err != null ? err : tr("ui.intelligentvillagers.age_reverify.feedback.failed");
                feedbackColor = 0xFFE24B4B;
            }
        });
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets registered with the base screen get the click first. Only the left button (0)
        // reaches the custom hit boxes.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0) return false;

        // The fields are checked before the buttons. A click that hits nothing clears focus and
        // reports the event as unhandled.
        if (inBox(hbDay, mouseX, mouseY)) { focusField = 1; return true; }
        if (inBox(hbMonth, mouseX, mouseY)) { focusField = 2; return true; }
        if (inBox(hbYear, mouseX, mouseY)) { focusField = 3; return true; }
        if (inBox(hbSubmit, mouseX, mouseY) && !submitting && computeClientAge() >= 18) {
            doSubmit();
            return true;
        }
        if (inBox(hbBack, mouseX, mouseY)) { Minecraft.getInstance().setScreen(parent); return true; }
        focusField = 0;
        return false;
    }

    private static boolean inBox(int[] box, double mx, double my) {
        return box != null && mx >= box[0] && mx < box[2] && my >= box[1] && my < box[3];
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // These are GLFW key codes: 256 Escape, 257 Enter, 259 Backspace, 258 Tab. Escape goes
        // straight back to the parent screen.
        if (keyCode == 256) { Minecraft.getInstance().setScreen(parent); return true; }
        if (keyCode == 257 && !submitting && computeClientAge() >= 18) {
            doSubmit();
            return true;
        }
        if (keyCode == 259) {
            if (focusField == 1 && !day.isEmpty()) day = day.substring(0, day.length() - 1);
            if (focusField == 2 && !month.isEmpty()) month = month.substring(0, month.length() - 1);
            if (focusField == 3 && !year.isEmpty()) year = year.substring(0, year.length() - 1);
            // Backspace is consumed even when no field is focused or the field is empty.
            return true;
        }
        // Tab cycles focus 1→2→3→1. From no focus (0) it starts at the day field.
        if (keyCode == 258) { focusField = focusField >= 3 ? 1 : focusField + 1; return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (java.lang.Character.isISOControl(codePoint)) return false;
        // Only ASCII digits are accepted. A digit typed into a full field, or with no field
        // focused, returns false.
        if (codePoint < '0' || codePoint > '9') return false;
        if (focusField == 1 && day.length() < 2) { day += codePoint; return true; }
        if (focusField == 2 && month.length() < 2) { month += codePoint; return true; }
        if (focusField == 3 && year.length() < 4) { year += codePoint; return true; }
        return false;
    }

    @Override
    public void onClose() {
        // Closing, including the base screen's close path, returns to the parent screen rather
        // than leaving no screen.
        Minecraft.getInstance().setScreen(parent);
    }

    private static final String KEY_PREFIX = "ui.intelligentvillagers.age_reverify.";

    /**
     * Resolves the key in the current client language and returns plain text. The args fill any
     * format placeholders.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
