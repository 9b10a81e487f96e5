/*
 * Walks the player through account deletion as a state machine: the step field decides which
 * widgets renderStep builds and which text render draws. Each button callback changes step and
 * calls renderStep again. The path runs INFO, TYPE_CONFIRM, FINAL_CONFIRM, then DELETING while
 * WixGroupsApiService.deleteAccount runs, and ends in DONE or ERROR when its callback fires. A
 * successful result also clears the local login session. Body text comes from numbered translation
 * keys, resolved on every frame through the tr and lines helpers.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.browser.WixOAuthService;
import com.fenravan.iv.client.legal.LegalTextCache;
import com.fenravan.iv.config.WixLoginConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * In-game UI for permanently deleting the player's account.
 *
 * Several escalating confirmations are enforced because deletion is irreversible:
 *
 *   1) INFO        – explanatory text
 *   2) TYPE        – "type the exact phrase" check
 *   3) FINAL ARM   – "are you really sure" button
 *   4) DONE        – confirmation; closes the screen
 *
 * Any failure shows an ERROR state with the returned message and a
 * "Try again" button that returns to step 3.
 */
public class DeleteAccountScreen extends Screen {

    /**
     * Wraps a translation key as a component so it can be styled or used as a button label.
     */
    private static MutableComponent tc(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * Resolves a translation key to plain text at once, for code that draws or compares strings.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Builds count strings from keys numbered from 1, so lines("x.line", 3) reads x.line1, x.line2
     * and x.line3.
     */
    private static String[] lines(String base, int count) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = tr(base + (i + 1));
        }
        return out;
    }

    /**
     * Compared with String.equals, so case and spacing must match exactly; the phrase is 17
     * characters long.
     */
    private static final String REQUIRED_PHRASE = "DELETE MY ACCOUNT";

    private final Screen parent;
    private final boolean isDe;

    private enum Step { INFO, TYPE_CONFIRM, FINAL_CONFIRM, DELETING, DONE, ERROR }
    /**
     * Kept across init calls, so a resize rebuilds the widgets of the current step instead of
     * starting over at INFO.
     */
    private Step step = Step.INFO;

    /**
     * A new box is created each time TYPE_CONFIRM is built, so typed text is lost whenever
     * renderStep runs again, for example after a resize.
     */
    private EditBox phraseBox;

    private Button primaryButton;
    private Button cancelButton;
    /**
     * Set by the deletion callback and passed into the error text; Try again clears it when
     * leaving ERROR.
     */
    private String errorMsg = "";

    /** Optional message returned with a successful deletion, shown on the
     * DONE screen. Empty if not provided. */
    private String partialSuccessMsg = "";

    public DeleteAccountScreen(Screen parent) {
        super(Component.translatable("iv.ui.delete_account.konto_loschen"));
        this.parent = parent;
        this.isDe = "de".equals(LegalTextCache.detectLanguage());
    }

    @Override
    protected void init() {
        super.init();
        this.clearWidgets();
        renderStep();
    }

    /**
     * Rebuilds every widget for the current step from scratch; clearing first stops buttons from
     * the previous step staying clickable. Every step starts with a Cancel button back to parent,
     * placed to the left of the primary button at the bottom.
     */
    private void renderStep() {
        this.clearWidgets();
        int bx = this.width / 2 - 110;
        int by = this.height - 40;

        // Universal Cancel button
        cancelButton = Button.builder(tc("iv.ui.delete_account.cancel"),
                        b -> Minecraft.getInstance().setScreen(parent))
                .bounds(bx, by, 100, 20)
                .build();
        this.addRenderableWidget(cancelButton);

        switch (step) {
            case INFO -> {
                primaryButton = Button.builder(
                                tc("iv.ui.delete_account.continue"),
                                b -> { this.step = Step.TYPE_CONFIRM; renderStep(); })
                        .bounds(bx + 110, by, 120, 20)
                        .build();
                this.addRenderableWidget(primaryButton);
            }
            case TYPE_CONFIRM -> {
                int fieldW = 260;
                phraseBox = new EditBox(this.font,
                        this.width / 2 - fieldW / 2, this.height / 2 + 30, fieldW, 20,
                        Component.literal(REQUIRED_PHRASE));
                // Allows 4 characters beyond the 17 of the phrase, 21 in total; any longer text
                // would still fail the equals check.
                phraseBox.setMaxLength(REQUIRED_PHRASE.length() + 4);
                // Runs on each edit and reads the primaryButton field at that moment, which by
                // then is the Continue button built below. Typing "delete my account" in lower
                // case leaves it disabled; only the exact phrase enables it.
                phraseBox.setResponder(s -> {
                    if (primaryButton != null) {
                        primaryButton.active = REQUIRED_PHRASE.equals(s);
                    }
                });
                this.addRenderableWidget(phraseBox);
                this.setInitialFocus(phraseBox);

                primaryButton = Button.builder(
                                tc("iv.ui.delete_account.continue"),
                                b -> { this.step = Step.FINAL_CONFIRM; renderStep(); })
                        .bounds(bx + 110, by, 120, 20)
                        .build();
                primaryButton.active = false; // gated by phrase
                this.addRenderableWidget(primaryButton);
            }
            case FINAL_CONFIRM -> {
                // Pressing this button is the last step before the request is sent; no further
                // check follows.
                primaryButton = Button.builder(
                                tc("iv.ui.delete_account.permanently_delete"),
                                b -> submitDeletion())
                        .bounds(bx + 110, by, 180, 20)
                        .build();
                this.addRenderableWidget(primaryButton);
            }
            // No primary button is built in this step, so the disabled Cancel button is the only
            // widget while the request runs.
            case DELETING -> {
                // Cancel stays visible but disabled while the request runs.
                cancelButton.active = false;
            }
            case DONE -> {
                primaryButton = Button.builder(
                                tc("iv.ui.delete_account.back_to_main"),
                                b -> {
                                    // Close the screen entirely.
                                    Minecraft.getInstance().setScreen(null);
                                })
                        .bounds(this.width / 2 - 120, by, 240, 20)
                        .build();
                this.addRenderableWidget(primaryButton);
                // Hide the Cancel button — confirmation is forced.
                this.removeWidget(cancelButton);
            }
            // Try again goes back to FINAL_CONFIRM, not INFO, so the phrase does not have to be
            // typed again.
            case ERROR -> {
                primaryButton = Button.builder(
                                tc("iv.ui.delete_account.try_again"),
                                b -> { this.errorMsg = ""; this.step = Step.FINAL_CONFIRM; renderStep(); })
                        .bounds(bx + 110, by, 120, 20)
                        .build();
                this.addRenderableWidget(primaryButton);
            }
        }
    }

    /**
     * Switches to DELETING before calling the service, so Cancel and Escape are blocked while the
     * request is open.
     */
    private void submitDeletion() {
        this.step = Step.DELETING;
        renderStep();
        WixGroupsApiService.deleteAccount((success, error) -> {
            if (success) {
                // Drop the local session.
                try { WixOAuthService.logout(); } catch (Throwable ignored) {}
                WixGroupsApiService.setLoggedIn(false);
                try { WixLoginConfig.wipeAllLocalSession(); } catch (Throwable ignored) {}
                // A message returned alongside success is shown on the DONE screen.
                this.partialSuccessMsg = error == null ? "" : error;
                this.step = Step.DONE;
            } else {
                // A failure without a message still gets text for the error line.
                this.errorMsg = error == null ? "unknown error" : error;
                this.step = Step.ERROR;
            }
            // Rebuilds the widgets through Minecraft.execute, which runs renderStep on the client
            // thread whichever thread delivers the callback.
            Minecraft.getInstance().execute(this::renderStep);
        });
    }

    /**
     * Draws the background and widgets first, then the red title at y 30 and the text of the
     * current step starting 22 pixels below it.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.renderBackground(g, mouseX, mouseY, partial);
        super.render(g, mouseX, mouseY, partial);

        int cx = this.width / 2;
        int titleY = 30;
        g.drawCenteredString(this.font,
                tc("iv.ui.delete_account.title_permanent").withStyle(ChatFormatting.RED),
                cx, titleY, 0xFFFF4040);

        int textY = titleY + 22;
        switch (step) {
            case INFO -> renderInfoText(g, cx, textY);
            case TYPE_CONFIRM -> renderTypeConfirmText(g, cx, textY);
            case FINAL_CONFIRM -> renderFinalConfirmText(g, cx, textY);
            case DELETING -> g.drawCenteredString(this.font,
                    tc("iv.ui.delete_account.deleting_wait"),
                    cx, this.height / 2, 0xFFFFCC66);
            case DONE -> renderDoneText(g, cx, textY);
            case ERROR -> renderErrorText(g, cx, textY);
        }
    }

    private void renderInfoText(GuiGraphics g, int cx, int y) {
        // At 12 pixels per line, the 25 lines fill 300 pixels, from y 52 down to 352.
        String[] lines = lines("iv.ui.delete_account.info.line", 25);
        for (String line : lines) {
            g.drawCenteredString(this.font, line, cx, y, 0xFFDDDDDD);
            y += 12;
        }
    }

    private void renderTypeConfirmText(GuiGraphics g, int cx, int y) {
        String[] lines = {
                tr("iv.ui.delete_account.type.line1"),
                "",
                REQUIRED_PHRASE,
                "",
                tr("iv.ui.delete_account.type.line5")
        };
        for (String line : lines) {
            // Only the phrase line is drawn in the highlight colour.
            int color = line.equals(REQUIRED_PHRASE) ? 0xFFFF6666 : 0xFFDDDDDD;
            g.drawCenteredString(this.font, line, cx, y, color);
            y += 12;
        }
    }

    private void renderFinalConfirmText(GuiGraphics g, int cx, int y) {
        String[] lines = lines("iv.ui.delete_account.final.line", 8);
        for (String line : lines) {
            g.drawCenteredString(this.font, line, cx, y, 0xFFFFAA66);
            y += 12;
        }
    }

    private void renderDoneText(GuiGraphics g, int cx, int y) {
        String[] lines = lines("iv.ui.delete_account.done.line", 6);
        for (String line : lines) {
            g.drawCenteredString(this.font, line, cx, y, 0xFF66DD66);
            y += 12;
        }
        // Extra notice returned with the deletion result (if any), word-wrapped.
        if (partialSuccessMsg != null && !partialSuccessMsg.isEmpty()) {
            y += 6;
            String header = tr("iv.ui.delete_account.important_notice");
            g.drawCenteredString(this.font, header, cx, y, 0xFFFFCC66);
            y += 12;
            // Estimates how many characters fit at about 6 pixels each, kept between 40 and 80. A
            // width of 480 gives 440 / 6 = 73; a width of 200 gives 26, which is raised to 40.
            int maxChars = Math.max(40, Math.min(80, (this.width - 40) / 6));
            String remaining = partialSuccessMsg;
            while (!remaining.isEmpty()) {
                String chunk;
                if (remaining.length() <= maxChars) {
                    chunk = remaining;
                    remaining = "";
                } else {
                    // Breaks at the last space at or before maxChars. If there is no space (-1),
                    // or it falls before index 20, the text is cut hard at maxChars, and trim
                    // drops the space left at the start of the rest. With maxChars 73 and a space
                    // at index 70, a 100-character message becomes lines of 70 and 29 characters.
                    int split = remaining.lastIndexOf(' ', maxChars);
                    if (split < 20) split = maxChars;
                    chunk = remaining.substring(0, split);
                    remaining = remaining.substring(split).trim();
                }
                g.drawCenteredString(this.font, chunk, cx, y, 0xFFFFCC66);
                y += 12;
            }
        }
    }

    /**
     * errorMsg is passed as the argument of the third key, so the translation decides where it
     * appears in that line.
     */
    private void renderErrorText(GuiGraphics g, int cx, int y) {
        String[] lines = {
                tr("iv.ui.delete_account.error.line1"),
                "",
                tr("iv.ui.delete_account.error.line3", errorMsg),
                "",
                tr("iv.ui.delete_account.error.line5"),
                tr("iv.ui.delete_account.error.line6")
        };
        for (String line : lines) {
            g.drawCenteredString(this.font, line, cx, y, 0xFFFF7744);
            y += 12;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() { return step != Step.DELETING; }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from; Escape uses this in every step except
        // DELETING.
        Minecraft.getInstance().setScreen(parent);
    }
}
