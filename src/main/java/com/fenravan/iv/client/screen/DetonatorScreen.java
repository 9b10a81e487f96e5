/*
 * Lets the player set the frequency stored on a detonator item through a single numeric field.
 * init fills the field from the stack. render shows how many C4 charges the local player has on
 * the typed frequency. confirmFrequency checks the value, sends it to the server and writes it to
 * the stack. While the field has focus, key handling keeps all typing inside it.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.SetDetonatorFrequencyC2S;
import com.fenravan.iv.war.C4PlacementManager;
import com.fenravan.iv.world.item.DetonatorItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class DetonatorScreen extends Screen {

    /**
     * The stack is changed in place by confirmFrequency as well as through the packet.
     */
    private final ItemStack detonatorStack;
    private EditBox frequencyInput;
    private Button confirmButton;
    private Button cancelButton;

    private static final int PANEL_WIDTH = 240;
    private static final int PANEL_HEIGHT = 140;

    public DetonatorScreen(ItemStack detonatorStack) {
        super(Component.translatable("screen.intelligentvillagers.detonator.title"));
        this.detonatorStack = detonatorStack;
    }

    @Override
    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelLeft = centerX - PANEL_WIDTH / 2;
        int panelTop = centerY - PANEL_HEIGHT / 2;

        int currentFrequency = DetonatorItem.getFrequency(detonatorStack);

        frequencyInput = new EditBox(this.font, centerX - 50, panelTop + 50, 100, 20,
                Component.translatable("screen.intelligentvillagers.detonator.frequency"));
        // The four-character limit and the digits-only filter cap input at 9999 and keep out signs
        // and letters, though 0 or 0000 can still be typed.
        frequencyInput.setMaxLength(4);
        frequencyInput.setHint(Component.literal("1-9999"));
        frequencyInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,4}"));
        // A frequency of 0 or less leaves the field empty, so the 1-9999 hint shows instead.
        if (currentFrequency > 0) {
            frequencyInput.setValue(String.valueOf(currentFrequency));
        }
        this.addRenderableWidget(frequencyInput);

        confirmButton = Button.builder(Component.translatable("screen.intelligentvillagers.detonator.confirm"),
                btn -> confirmFrequency())
                .bounds(panelLeft + 30, panelTop + 100, 80, 20)
                .build();
        this.addRenderableWidget(confirmButton);

        cancelButton = Button.builder(Component.translatable("gui.cancel"),
                btn -> onClose())
                .bounds(panelLeft + 130, panelTop + 100, 80, 20)
                .build();
        this.addRenderableWidget(cancelButton);

        this.setInitialFocus(frequencyInput);
    }

    /**
     * Returns without closing on empty, unparsable or out-of-range input, so the screen stays
     * open; only values from 1 to 9999 are sent and stored. Typing 0000 parses to 0 and is
     * ignored.
     */
    private void confirmFrequency() {
        String freqStr = frequencyInput.getValue().trim();
        if (freqStr.isEmpty()) {
            return;
        }

        int frequency;
        try {
            frequency = Integer.parseInt(freqStr);
        } catch (NumberFormatException e) {
            return;
        }

        if (frequency <= 0 || frequency > 9999) {
            return;
        }

        // Send frequency to server
        PacketDistributor.sendToServer(new SetDetonatorFrequencyC2S(frequency));

        // Update the item locally too
        DetonatorItem.setFrequency(detonatorStack, frequency);

        this.onClose();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dark background overlay
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        int centerX = this.width / 2;
        int centerY = this.height / 2;
        // Uses the same panel origin as init, so the drawn panel lines up with the widgets placed
        // there.
        int panelLeft = centerX - PANEL_WIDTH / 2;
        int panelTop = centerY - PANEL_HEIGHT / 2;

        // Panel background with border
        guiGraphics.fill(panelLeft - 5, panelTop - 5, panelLeft + PANEL_WIDTH + 5, panelTop + PANEL_HEIGHT + 5, 0xFF1A1A2E);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xFF2D2D44);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + 25, 0xFFC41E3A);

        // Title
        guiGraphics.drawCenteredString(this.font, this.title, centerX, panelTop + 8, 0xFFFFFF);

        // Subtitle
        guiGraphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.detonator.subtitle"),
                centerX, panelTop + 32, 0xAAAAAA);

        // Frequency label
        guiGraphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.detonator.frequency"),
                centerX - 90, panelTop + 55, 0xFFFFFF);

        // C4 count info
        if (Minecraft.getInstance().player != null) {
            // Parsed on every frame from the live field text; empty text or 0 leaves freq at 0,
            // and no count line is drawn.
            int freq = 0;
            try {
                freq = Integer.parseInt(frequencyInput.getValue().trim());
            } catch (Exception ignored) {}
            if (freq > 0) {
                // Looks up the count for this player's UUID and the typed frequency on every
                // frame, so the number follows the input as it changes.
                int c4Count = C4PlacementManager.getC4Count(Minecraft.getInstance().player.getUUID(), freq);
                guiGraphics.drawCenteredString(this.font,
                        Component.translatable("screen.intelligentvillagers.detonator.c4_count", c4Count),
                        centerX, panelTop + 80, 0xFFFFFF);
            }
        }

        // Widgets are drawn last so the field and buttons sit on top of the panel fills.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the field has focus every key is consumed, so super.keyPressed never sees it.
        // Escape only drops focus; a second Escape, now unfocused, reaches super.keyPressed, which
        // closes the screen.
        if (frequencyInput != null && frequencyInput.isFocused()) {
            if (keyCode == 257) { // Enter
                confirmFrequency();
                return true;
            }
            if (keyCode == 256) { // Escape
                frequencyInput.setFocused(false);
                return true;
            }
            // Allow EditBox to process text input (digits, backspace, etc.)
            if (frequencyInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Consume ALL other key events while the text field is focused
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go straight to the field while it has focus; the filter set in init
        // still decides which ones are accepted.
        if (frequencyInput != null && frequencyInput.isFocused()) {
            return frequencyInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused while this screen is open.
        return false;
    }
}
