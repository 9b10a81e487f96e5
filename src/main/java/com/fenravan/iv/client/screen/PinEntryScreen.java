/*
 * Masked PIN dialog guarding a saved login session in one of three modes. SET_NEW asks for a PIN,
 * then for the PIN twice more in a rebuilt layout with a confirm field, and stores it. UNLOCK and
 * DISABLE check the typed PIN against the stored one. The submit button runs onSubmit, which
 * dispatches by mode. Each outcome writes a status line drawn near the bottom. A finished flow
 * reports its result through the optional Callback and returns to the parent screen, except that
 * cancelling an unlock closes all screens. Wrong tries refresh the remaining-attempts count from
 * the config's failed-attempt counter.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.config.WixLoginConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Login & Security — PIN entry dialog.
 *
 * Three usage modes:
 *  - SET_NEW: entering a fresh PIN (twice) to put the current session behind a lock
 *  - UNLOCK: entering the stored PIN to unlock a saved session
 *  - DISABLE: entering the stored PIN to remove the lock
 *
 * Copy/paste is blocked: the input fields are drawn masked with bullets and
 * Ctrl+C / Ctrl+X / Ctrl+V / Ctrl+A are consumed silently.
 */
public class PinEntryScreen extends Screen {

    /**
     * The mode selects the title, subtitle, submit label and the handler run by onSubmit.
     */
    public enum Mode { SET_NEW, UNLOCK, DISABLE }

    /**
     * Receives true after a stored new PIN or an OK or NO_PIN result, and false after a session
     * wipe or a cancel.
     */
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Screen parent;
    private final Mode mode;
    private final Callback callback;

    private EditBox pinBox;
    private EditBox confirmBox;
    /**
     * An empty status draws nothing. The message survives the widget rebuild in SET_NEW because
     * clearWidgets() does not touch fields.
     */
    private String status = "";
    /**
     * Displayed only inside the wrong-PIN message, where it is recomputed first.
     */
    private int attemptsLeft;

    /** Step inside SET_NEW: 0 = type, 1 = confirm. */
    private int step = 0;

    public PinEntryScreen(Screen parent, Mode mode, Callback callback) {
        super(titleFor(mode));
        this.parent = parent;
        this.mode = mode;
        this.callback = callback;
        // Five minus the stored failures, but at least 1: 3 stored failures give 2, and 6 give 1.
        this.attemptsLeft = Math.max(1, 5 - WixLoginConfig.getPinFailedAttempts());
    }

    /**
     * Maps each mode to its title translation key; the switch covers all three constants.
     */
    private static Component titleFor(Mode m) {
        return switch (m) {
            case SET_NEW -> Component.translatable("iv.ui.pin_entry.pin_festlegen");
            case UNLOCK -> Component.translatable("iv.ui.pin_entry.pin_eingeben_zum_entsperren");
            case DISABLE -> Component.translatable("iv.ui.pin_entry.pin_bestatigen");
        };
    }

    @Override
    protected void init() {
        super.init();

        int cx = width / 2;
        // The field is at most 220 px wide but shrinks to leave 30 px on each side: a 200 px
        // window gives 140.
        int fieldW = Math.min(220, width - 60);

        pinBox = new EditBox(font, cx - fieldW / 2, 90, fieldW, 22, Component.literal("PIN"));
        // Twelve characters matches the upper bound that handleSetNew checks.
        pinBox.setMaxLength(12);
        // In step 1 this box is rebuilt empty, so the PIN is typed again here and once more in
        // confirmBox; handleSetNew compares only these two values.
        pinBox.setHint(Component.literal(step == 0 ? "4 - 12 Zeichen" : "PIN bestätigen"));
        // The formatter draws one bullet per character, so the typed text is never shown, while
        // getValue() still returns the real input.
        pinBox.setFormatter((txt, pos) -> FormattedCharSequence.forward("•".repeat(txt.length()), Style.EMPTY));
        addRenderableWidget(pinBox);
        setInitialFocus(pinBox);

        // The confirm field exists only in SET_NEW step 1, and it is the only place confirmBox is
        // assigned.
        if (mode == Mode.SET_NEW && step == 1) {
            confirmBox = new EditBox(font, cx - fieldW / 2, 120, fieldW, 22, Component.translatable("iv.ui.pin_entry.pin_bestatigen"));
            confirmBox.setMaxLength(12);
            confirmBox.setFormatter((txt, pos) -> FormattedCharSequence.forward("•".repeat(txt.length()), Style.EMPTY));
            addRenderableWidget(confirmBox);
        }

        // The buttons move down 30 px when the confirm field occupies y = 120.
        int btnY = mode == Mode.SET_NEW && step == 1 ? 150 : 120;
        addRenderableWidget(Button.builder(Component.literal(mode == Mode.UNLOCK ? "Entsperren" : mode == Mode.DISABLE ? "PIN entfernen" : "Weiter"), b -> onSubmit())
            .bounds(cx - 100, btnY, 95, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.pin_entry.abbrechen"), b -> cancelAndClose())
            .bounds(cx + 5, btnY, 95, 20).build());
    }

    /**
     * These combinations return true before super, so neither the screen nor the focused EditBox
     * sees them; Escape and every other key still go to super.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Block Ctrl+C / Ctrl+X / Ctrl+V / Ctrl+A on the whole screen
        if (Screen.hasControlDown() &&
            (keyCode == GLFW.GLFW_KEY_C || keyCode == GLFW.GLFW_KEY_X
                || keyCode == GLFW.GLFW_KEY_V || keyCode == GLFW.GLFW_KEY_A)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void onSubmit() {
        // onSubmit is only reachable from the button built in init(), which creates pinBox first.
        if (pinBox == null) return;
        String pin = pinBox.getValue();
        // A null value is treated as an empty PIN, which fails the SET_NEW length check.
        if (pin == null) pin = "";
        switch (mode) {
            case SET_NEW -> handleSetNew(pin);
            case UNLOCK -> handleUnlock(pin);
            case DISABLE -> handleDisable(pin);
        }
    }

    private void handleSetNew(String pin) {
        if (step == 0) {
            // Step 0 accepts 4 to 12 characters, then moves to step 1. clearWidgets() runs before
            // init() so the old field and buttons are removed instead of duplicated. The PIN typed
            // in this step is not kept.
            if (pin.length() < 4 || pin.length() > 12) {
                status = "PIN muss 4 - 12 Zeichen lang sein.";
                return;
            }
            step = 1;
            status = "Zur Bestätigung erneut eingeben.";
            clearWidgets();
            init();
            return;
        }
        // confirmBox is set only by init() in step 1, so this guards a step 1 reached without a
        // rebuild.
        if (confirmBox == null) {
            status = "Interner Fehler.";
            return;
        }
        String confirm = confirmBox.getValue();
        if (!pin.equals(confirm)) {
            status = "Die PINs stimmen nicht überein.";
            return;
        }
        // Persist: enable the lock on the current session
        boolean ok = WixLoginConfig.setSessionPin(pin);
        // On failure the dialog stays open with a message and no callback.
        if (ok) {
            status = "PIN gespeichert.";
            finishSuccess();
        } else {
            status = "PIN konnte nicht gesetzt werden (ungültige Länge?).";
        }
    }

    /**
     * Unlocking goes through the API service, while DISABLE verifies through the config directly.
     * A wrong PIN clears the field and recomputes the remaining tries: 4 stored failures leave 1,
     * and the floor is 0.
     */
    private void handleUnlock(String pin) {
        WixLoginConfig.PinVerifyResult r = WixGroupsApiService.unlockSession(pin);
        switch (r) {
            case OK -> { status = "Entsperrt."; finishSuccess(); }
            case WRONG -> {
                attemptsLeft = Math.max(0, 5 - WixLoginConfig.getPinFailedAttempts());
                status = "Falsche PIN. Versuche übrig: " + attemptsLeft;
                pinBox.setValue("");
            }
            // A wipe ends the flow as a failure and returns to the parent.
            case TRIGGERED_WIPE -> {
                status = "Zu viele Fehlversuche — Sitzung gelöscht. Bitte neu einloggen.";
                finishFailure();
            }
            // With no PIN configured there is nothing to unlock, so this also counts as success.
            case NO_PIN -> { status = "Kein PIN konfiguriert."; finishSuccess(); }
        }
    }

    /**
     * The stored PIN is cleared only on an OK result; the other results mirror handleUnlock.
     */
    private void handleDisable(String pin) {
        WixLoginConfig.PinVerifyResult r = WixLoginConfig.verifySessionPin(pin);
        switch (r) {
            case OK -> {
                WixLoginConfig.clearSessionPin();
                status = "PIN entfernt.";
                finishSuccess();
            }
            case WRONG -> {
                attemptsLeft = Math.max(0, 5 - WixLoginConfig.getPinFailedAttempts());
                status = "Falsche PIN. Versuche übrig: " + attemptsLeft;
                pinBox.setValue("");
            }
            case TRIGGERED_WIPE -> {
                status = "Zu viele Fehlversuche — Sitzung gelöscht.";
                finishFailure();
            }
            case NO_PIN -> { status = "Kein PIN gesetzt."; finishSuccess(); }
        }
    }

    /**
     * The callback runs before the screen is switched back to the parent.
     */
    private void finishSuccess() {
        if (callback != null) callback.onFinished(true);
        Minecraft.getInstance().setScreen(parent);
    }

    private void finishFailure() {
        if (callback != null) callback.onFinished(false);
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Both branches report false; only the UNLOCK case leaves no screen open instead of returning
     * to the parent.
     */
    private void cancelAndClose() {
        // Cancelling an unlock closes all screens instead of returning to the parent.
        if (mode == Mode.UNLOCK) {
            if (callback != null) callback.onFinished(false);
            Minecraft.getInstance().setScreen(null);
            return;
        }
        if (callback != null) callback.onFinished(false);
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Background first, then widgets, then the text on top: the status line at height - 40 and the
     * failure warning at height - 22.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        super.render(g, mx, my, pt);

        int cx = width / 2;
        g.drawCenteredString(font, title, cx, 30, 0xFFFFFFFF);

        // The subtitle follows both the mode and, in SET_NEW, the step.
        String subtitle = switch (mode) {
            case SET_NEW -> step == 0 ? "Wähle eine 4-12-stellige PIN. Sie schützt deine gespeicherte Sitzung." : "PIN zur Sicherheit nochmal eingeben.";
            case UNLOCK -> "Sitzung gesperrt. PIN eingeben um fortzufahren.";
            case DISABLE -> "Aktuelle PIN bestätigen um den Schutz zu entfernen.";
        };
        g.drawCenteredString(font, subtitle, cx, 60, 0xFFAEB8D4);

        // The status line is only drawn once some handler has set a message.
        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, cx, height - 40, 0xFFFFCC66);
        }
        // The failure warning appears only in the modes that check a stored PIN.
        if (mode == Mode.UNLOCK || mode == Mode.DISABLE) {
            g.drawCenteredString(font,
                Component.translatable("iv.draw.pin_entry.nach_5_fehlversuchen_wird_die_sitzung_geloscht"),
                cx, height - 22, 0xFFFF8888);
        }
    }

    /**
     * Reached for example by Escape: the field text is wiped first, then the flow is cancelled,
     * which reports false. The minecraft check skips this for a screen that was never initialised.
     */
    @Override
    public void onClose() {
        // Clear any PIN text from input fields on close
        try { if (pinBox != null) pinBox.setValue(""); } catch (Throwable ignored) {}
        try { if (confirmBox != null) confirmBox.setValue(""); } catch (Throwable ignored) {}
        if (minecraft != null) {
            cancelAndClose();
        }
    }

    /**
     * Pauses a singleplayer game while the dialog is open.
     */
    @Override
    public boolean isPauseScreen() { return true; }
}
