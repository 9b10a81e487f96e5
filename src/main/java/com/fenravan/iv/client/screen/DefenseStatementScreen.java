/*
 * Lets a player type a defense statement for the court case identified by caseId, with the charge
 * label shown above a text field. Submitting sends SubmitDefenseStatementC2S with the trimmed text
 * and closes the screen; the second button closes it without sending. Positions hang off
 * contentStartY from UniversalServiceScreen, and renderContent fills the text lines above the
 * field.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.court.SubmitDefenseStatementC2S;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class DefenseStatementScreen extends UniversalServiceScreen {

    private static final int COL_GOLD_BRIGHT = 0xFFD700;
    private static final int COL_DIM = 0x999999;

    private final UUID caseId;
    private final String chargeLabel;
    private EditBox statementField;

    public DefenseStatementScreen(UUID caseId, String chargeLabel) {
        super(Component.translatable("screen.intelligentvillagers.defense.title"), null, ScreenTheme.COURT);
        this.caseId = caseId;
        this.chargeLabel = chargeLabel;
    }

    @Override
    protected void init() {
        super.init();
        // Drops any widgets super.init registered, so only the field and the two buttons below
        // remain.
        this.clearWidgets();

        int cx = this.width / 2;
        // The field sits under the two text lines drawn at contentStartY+18 and +32.
        int y = contentStartY + 56;

        statementField = new EditBox(this.font, cx - 150, y, 300, 20,
                Component.translatable("screen.intelligentvillagers.defense.field"));
        statementField.setMaxLength(300);
        statementField.setHint(Component.translatable("screen.intelligentvillagers.defense.hint"));
        this.addRenderableWidget(statementField);
        // Focused at open, so the player can type without clicking the field first.
        this.setInitialFocus(statementField);

        y += 32;
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.defense.submit"),
                b -> submit()).bounds(cx - 150, y, 145, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.defense.silent"),
                b -> this.onClose()).bounds(cx + 5, y, 145, 20).build());
    }

    private void submit() {
        if (statementField == null) return;
        String text = statementField.getValue().trim();
        // Blank text sends nothing but still closes the screen, the same as the silent button.
        if (!text.isEmpty()) {
            PacketDistributor.sendToServer(new SubmitDefenseStatementC2S(caseId, text));
        }
        this.onClose();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int cx = this.width / 2;
        int y = contentStartY + 18;
        g.drawCenteredString(this.font, Component.translatable(
                "screen.intelligentvillagers.defense.charge", chargeLabel).getString(), cx, y, COL_GOLD_BRIGHT);
        y += 14;
        g.drawCenteredString(this.font, Component.translatable(
                "screen.intelligentvillagers.defense.explain").getString(), cx, y, COL_DIM);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (statementField != null && statementField.isFocused()) {
            // 256 is the GLFW Escape key. It only unfocuses the field, so the screen stays open.
            if (keyCode == 256) {
                statementField.setFocused(false);
                return true;
            }
            // 257 and 335 are GLFW Enter and keypad Enter; either submits the statement.
            if (keyCode == 257 || keyCode == 335) {
                submit();
                return true;
            }
            if (statementField.keyPressed(keyCode, scanCode, modifiers)) return true;
            // Consume every other key while the field is focused
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (statementField != null && statementField.isFocused()) {
            // Typed characters go straight to the focused field.
            return statementField.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }
}
