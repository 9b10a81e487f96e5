/*
 * Dialog for sending a money tribute with a short message to one player identified by UUID. init
 * places two edit boxes and Send/Cancel buttons on a 280x160 panel centred on the screen, and
 * render draws the dimmed backdrop and the framed panel before the widgets. sendTribute checks the
 * amount, sends SendTributeC2S and returns to the parent screen. The key handlers send typing to
 * whichever edit box has focus.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.diplomacy.SendTributeC2S;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Dialog for tributing money to another player
 */
public class TributeDialogScreen extends Screen {
    /**
     * Used by both init and render to centre the panel, so the widget positions and the drawn
     * frame stay lined up.
     */
    private static final int DIALOG_WIDTH = 280;
    private static final int DIALOG_HEIGHT = 160;
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xFF2A2A2A;
    private static final int COLOR_TITLE = 0xFFD700; // Gold for tribute
    private static final int COLOR_TEXT = 0xFFFFFF;

    /**
     * Restored by onClose; a null parent makes setScreen close the GUI entirely.
     */
    private final Screen parentScreen;
    private final UUID targetPlayerUUID;
    private final String targetPlayerName;
    
    private EditBox amountBox;
    private EditBox messageBox;

    public TributeDialogScreen(Screen parent, UUID targetUUID, String targetName) {
        super(Component.translatable("screen.intelligentvillagers.tribute_dialog.title"));
        this.parentScreen = parent;
        this.targetPlayerUUID = targetUUID;
        this.targetPlayerName = targetName;
    }

    @Override
    protected void init() {
        super.init();
        // This is the panel's top-left corner rather than its centre: a 480-wide window gives (480
        // - 280) / 2 = 100.
        int centerX = (width - DIALOG_WIDTH) / 2;
        int centerY = (height - DIALOG_HEIGHT) / 2;

        // Amount field
        amountBox = new EditBox(font, centerX + 90, centerY + 45, 140, 16, Component.translatable("screen.intelligentvillagers.tribute_dialog.amount"));
        amountBox.setValue("100");
        // Fifteen digits stay far below Long.MAX_VALUE, so parseLong can fail on the format but
        // never on overflow.
        amountBox.setMaxLength(15);
        addRenderableWidget(amountBox);

        // Message field (optional)
        messageBox = new EditBox(font, centerX + 90, centerY + 70, 140, 16, Component.translatable("screen.intelligentvillagers.tribute_dialog.message"));
        messageBox.setValue("Tribute payment");
        messageBox.setMaxLength(100);
        addRenderableWidget(messageBox);

        // Send button
        int btnY = centerY + 100;
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.tribute_dialog.send_tribute"),
            button -> sendTribute()
        ).bounds(centerX + 20, btnY, 110, 20).build());

        // Cancel button
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.tribute_dialog.cancel"),
            button -> onClose()
        ).bounds(centerX + 150, btnY, 110, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The dark background is drawn in render() beneath the dialog panel.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Dark background
        g.fill(0, 0, width, height, 0xAA000000);

        int centerX = (width - DIALOG_WIDTH) / 2;
        int centerY = (height - DIALOG_HEIGHT) / 2;

        // Dialog panel
        g.fill(centerX, centerY, centerX + DIALOG_WIDTH, centerY + DIALOG_HEIGHT, COLOR_PANEL);
        // Four 2-pixel strips draw a frame along the panel's edges.
        g.fill(centerX, centerY, centerX + DIALOG_WIDTH, centerY + 2, 0xFFD700);
        g.fill(centerX, centerY + DIALOG_HEIGHT - 2, centerX + DIALOG_WIDTH, centerY + DIALOG_HEIGHT, 0xFFD700);
        g.fill(centerX, centerY, centerX + 2, centerY + DIALOG_HEIGHT, 0xFFD700);
        g.fill(centerX + DIALOG_WIDTH - 2, centerY, centerX + DIALOG_WIDTH, centerY + DIALOG_HEIGHT, 0xFFD700);

        // Title with gold color
        String title = "💰 " + String.format(Component.translatable("screen.intelligentvillagers.tribute.title").getString(), targetPlayerName);
        int titleWidth = font.width(title);
        // Centres the title horizontally: (280 - titleWidth) / 2 pixels from the panel's left
        // edge.
        g.drawString(font, title, centerX + (DIALOG_WIDTH - titleWidth) / 2, centerY + 12, COLOR_TITLE, true);

        // Labels
        g.drawString(font, Component.translatable("screen.intelligentvillagers.tribute.amount").getString(), centerX + 20, centerY + 48, COLOR_TEXT, true);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.tribute.message").getString(), centerX + 20, centerY + 73, COLOR_TEXT, true);

        // Render widgets
        super.render(g, mouseX, mouseY, pt);
    }

    private void sendTribute() {
        try {
            // Text that is blank, fractional or non-numeric, such as "" or "1.5", throws here and
            // is reported by the catch block, and the dialog stays open.
            long amount = Long.parseLong(amountBox.getValue().trim());

            // Zero and negative amounts are rejected before anything is sent.
            if (amount <= 0) {
                Minecraft.getInstance().player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.tribute_dialog.error_amount_positive"),
                    false
                );
                return;
            }

            String message = messageBox.getValue().trim();
            if (message.isEmpty()) {
                // A blank message is replaced by a default so the packet never carries an empty
                // string.
                message = "Tribute";
            }

            // The client only asks for the transfer; the message shown below confirms that the
            // request was sent, not that the server accepted it.
            PacketDistributor.sendToServer(new SendTributeC2S(
                targetPlayerUUID, amount, message));

            Minecraft.getInstance().player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.tribute_dialog.sent_tribute", Long.valueOf(amount), targetPlayerName),
                false
            );

            onClose();

        } catch (NumberFormatException e) {
            Minecraft.getInstance().player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.tribute_dialog.error_invalid_amount"),
                false
            );
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parentScreen);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * While a box has focus, ESC only removes focus instead of closing the dialog, and every other
     * key is swallowed so game keybinds don't fire while the player types.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox focusedInput = getFocusedEditBox();
        
        if (focusedInput != null) {
            if (keyCode == 256) { // ESC
                focusedInput.setFocused(false);
                return true;
            }
            
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            
            return true; // Consume all keys while typing
        }
        
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go straight to the focused box, bypassing the default widget dispatch.
        EditBox focusedInput = getFocusedEditBox();
        
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        
        return super.charTyped(codePoint, modifiers);
    }
    
    /**
     * The amount box is checked first; if neither box has focus, null hands input back to the
     * default handling.
     */
    private EditBox getFocusedEditBox() {
        if (amountBox != null && amountBox.isFocused()) return amountBox;
        if (messageBox != null && messageBox.isFocused()) return messageBox;
        return null;
    }
}
