/*
 * Walks the player through choosing two corners of a field as a three-state step counter, advanced
 * from outside through registerCorner and rejectCorner. Step 0 waits for corner A, step 1 waits
 * for corner B, and receiving B moves to step 2 and closes the overlay at once. A rejected B
 * returns to step 1 with an error line. render draws a fixed 300×180 box by hand, with an
 * instruction that depends on the step, and mouseClicked recomputes the same geometry to hit-test
 * the drawn button.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * Overlay für Feld-Einrichtung
 */
public class FieldSetupOverlay extends Screen {
    private final int farmerId;
    private BlockPos cornerA;
    private BlockPos cornerB;
    private int step = 0; // 0=warte auf Ecke A, 1=warte auf Ecke B, 2=fertig
    private Level level;
    private long lastClickTime = 0;
    private Component validationError; // Fehlermeldung, wenn eine Ecke abgelehnt wurde

    public FieldSetupOverlay(int farmerId, Level level) {
        super(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.field_setup_overlay.field_setup")));
        this.farmerId = farmerId;
        this.level = level;
    }

    /**
     * Setzt die nächste Ecke des Feldes (erst A, dann B).
     */
    public void registerCorner(BlockPos pos) {
        // Calls made in step 2 are ignored, so a third corner never overwrites the first two.
        if (step == 0) {
            // An immutable copy, so a mutable position that the caller later moves cannot shift
            // the stored corner.
            cornerA = pos.immutable();
            step = 1;
        } else if (step == 1) {
            cornerB = pos.immutable();
            step = 2;
            completeSetup();
        }
    }

    public int getStep() { return step; }

    /**
     * Ecke B wurde abgelehnt: zurück auf Schritt 1 mit Fehlermeldung.
     */
    public void rejectCorner(Component message) {
        // Corner A is kept, so only B has to be chosen again. The message stays shown until the
        // overlay closes, because registerCorner never clears it.
        this.cornerB = null;
        this.step = 1;
        this.validationError = message;
    }

    private void completeSetup() {
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int w = this.width;
        int h = this.height;

        int boxW = 300;
        int boxH = 180;
        // Centres the box; for example, an 854×480 screen puts its top-left corner at (277, 150).
        int boxX = (w - boxW) / 2;
        int boxY = (h - boxH) / 2;

        // Hintergrund
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xCC101010);

        // Rahmen
        g.fill(boxX - 2, boxY - 2, boxX + boxW + 2, boxY, 0xFFFFFF00);
        g.fill(boxX - 2, boxY + boxH, boxX + boxW + 2, boxY + boxH + 2, 0xFFFFFF00);
        g.fill(boxX - 2, boxY, boxX, boxY + boxH, 0xFFFFFF00);
        g.fill(boxX + boxW, boxY, boxX + boxW + 2, boxY + boxH, 0xFFFFFF00);

        // Titel
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.field_setup_overlay.field_setup");
        int titleX = boxX + (boxW - font.width(title)) / 2;
        g.drawString(font, title, titleX, boxY + 10, 0xFFD700, false);

        // Hinweis zum J-Shortcut
        g.drawString(font, Component.translatable("screen.intelligentvillagers.field_setup_overlay.press_j_hint").getString(), boxX + 10, boxY + 30, 0xFFFFFF, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.field_setup_overlay.corner_hint").getString(), boxX + 10, boxY + 42, 0xAAAAAA, false);

        // If the key has no translation, the given English text is shown instead.
        g.drawString(
                font,
                Component.translatableWithFallback("screen.intelligentvillagers.field_setup_overlay.furrow_hint", "Exactly 5 wide / 3-32 long: 3 crop rows + 2 water channels"),
                boxX + 10,
                boxY + 52,
                0x66CCFF,
                false);

        // Aktueller Schritt
        String instruction;
        int instrColor;
        // Each step gets its own prompt and colour; the chosen corners are listed from step 1 on.
        if (step == 0) {
            instruction = Component.translatable("screen.intelligentvillagers.field_setup_overlay.press_j_corner_a").getString();
            instrColor = 0xFF6666FF;
        } else if (step == 1) {
            instruction = Component.translatable("screen.intelligentvillagers.field_setup_overlay.press_j_corner_b").getString();
            instrColor = 0xFFFF6666;
            // Ecke A anzeigen
            if (cornerA != null) {
                String cornerAStr = Component.translatable("screen.intelligentvillagers.field_setup_overlay.corner_a", cornerA.toShortString()).getString();
                g.drawString(font, cornerAStr, boxX + 15, boxY + 60, 0x00FF00, false);
            }
        } else {
            instruction = Component.translatable("screen.intelligentvillagers.field_setup_overlay.complete").getString();
            instrColor = 0xFF00FF00;
            // Beide Ecken anzeigen
            if (cornerA != null) {
                String cornerAStr = Component.translatable("screen.intelligentvillagers.field_setup_overlay.corner_a", cornerA.toShortString()).getString();
                g.drawString(font, cornerAStr, boxX + 15, boxY + 60, 0x00FF00, false);
            }
            if (cornerB != null) {
                String cornerBStr = Component.translatable("screen.intelligentvillagers.field_setup_overlay.corner_b", cornerB.toShortString()).getString();
                g.drawString(font, cornerBStr, boxX + 15, boxY + 72, 0x00FF00, false);
            }
        }
        // Centred by measuring the text, since the prompt's length differs per step and language.
        int instrX = boxX + (boxW - font.width(instruction)) / 2;
        g.drawString(font, instruction, instrX, boxY + 100, instrColor, false);

        // Fehlermeldung zur abgelehnten Ecke
        if (validationError != null) {
            g.drawCenteredString(font, validationError, boxX + boxW / 2, boxY + 114, 0xFFFF5555);
        }

        // Button "Verstanden" um das Overlay zu schließen
        int btnX = boxX + (boxW - 80) / 2;
        int btnY = boxY + boxH - 35;
        g.fill(btnX, btnY, btnX + 80, btnY + 20, 0xFF00AA00);
        String btnText = Component.translatable("screen.intelligentvillagers.field_setup_overlay.understood").getString();
        int btnTextX = btnX + (80 - font.width(btnText)) / 2;
        g.drawString(font, btnText, btnTextX, btnY + 6, 0xFFFFFF, false);

        // ESC zum Abbrechen
        String help = UITranslationHelper.getScreenText("screen.intelligentvillagers.field_setup_overlay.esc_to_cancel");
        int helpX = boxX + (boxW - font.width(help)) / 2;
        g.drawString(font, help, helpX, boxY + boxH - 12, 0x888888, false);

        // Any widgets registered on the screen are drawn after the hand-drawn box.
        for (Renderable widget : this.renderables) {
            widget.render(g, mx, my, pt);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int w = this.width;
        int h = this.height;

        int boxW = 300;
        int boxH = 180;
        int boxX = (w - boxW) / 2;
        int boxY = (h - boxH) / 2;

        // Button "Verstanden" - einfach schließen ohne weitere Logik
        int btnX = boxX + (boxW - 80) / 2;
        int btnY = boxY + boxH - 35;

        // The bounds are inclusive; a click anywhere on the 80×20 area closes the overlay without
        // changing the step.
        if (mx >= btnX && mx <= btnX + 80 && my >= btnY && my <= btnY + 20) {
            onClose();
            return true;
        }

        // Clicks outside the button go to the normal screen handling.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape closes the overlay, leaving any corner already chosen as it is.
        if (key == 256) { // ESC
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        super.onClose();
        // Ends with no screen open, which puts the player back in the world rather than on any
        // earlier menu.
        if (this.minecraft != null) this.minecraft.setScreen(null);
    }

    /**
     * The game keeps running while the player walks around to pick corners.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
