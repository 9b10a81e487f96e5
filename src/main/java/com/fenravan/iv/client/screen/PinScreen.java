/*
 * Keypad dialog for a bank vault PIN reader: digits from on-screen buttons or the keyboard build a
 * four-digit entry, and submitting sends it with the reader and vault door positions in an
 * EnterPinC2S packet, then closes. When opened with currentlyUnlocked, an extra button sends
 * LockVaultC2S instead, without any PIN. Digit, erase and submit input from both buttons and keys
 * goes through addDigit, backspace, clearPin and submitPin, which share the enteredPin buffer;
 * render shows only bullets and blanks for it. The screen does not check the PIN itself and does
 * not wait for a reply.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.bank.EnterPinC2S;
import com.fenravan.iv.net.c2s.bank.LockVaultC2S;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * PIN Entry Screen - keypad style PIN entry for bank vault doors.
 */
public class PinScreen extends Screen {

    /**
     * Both positions go into every packet so the server can tell which reader and which door are
     * meant.
     */
    private final BlockPos pinReaderPos;
    private final BlockPos vaultDoorPos;
    /**
     * Fixed when the screen opens; it decides the lock button and the status text and is not
     * updated while the screen is open.
     */
    private final boolean currentlyUnlocked;

    /**
     * Never longer than MAX_PIN_LENGTH, because addDigit is the only method that appends to it.
     */
    private StringBuilder enteredPin = new StringBuilder();
    /**
     * Entry is capped at this length and submitPin requires exactly it, so only four-digit PINs
     * are ever sent.
     */
    private static final int MAX_PIN_LENGTH = 4;

    public PinScreen(BlockPos pinReaderPos, BlockPos vaultDoorPos, boolean currentlyUnlocked) {
        super(Component.translatable("screen.intelligentvillagers.pin.title"));
        this.pinReaderPos = pinReaderPos;
        this.vaultDoorPos = vaultDoorPos;
        this.currentlyUnlocked = currentlyUnlocked;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int startY = this.height / 2 - 40;

        int buttonSize = 35;
        int gap = 5;

        // Number pad: 1-9
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row-major numbering from 1 to 9: row 1, column 2 gives 1 * 3 + 2 + 1 = 6.
                int num = row * 3 + col + 1;
                // The grid is 3 * 35 + 2 * 5 = 115 px wide, so its left edge is centerX - 57 and
                // the columns are 40 px apart.
                int x = centerX - (buttonSize * 3 + gap * 2) / 2 + col * (buttonSize + gap);
                int y = startY + row * (buttonSize + gap);

                // Each button's lambda captures its own digit value.
                int finalNum = num;
                addRenderableWidget(Button.builder(Component.literal(String.valueOf(num)), b -> addDigit(finalNum))
                    .bounds(x, y, buttonSize, buttonSize)
                    .build());
            }
        }

        // Bottom row: Clear, 0, Backspace
        int bottomY = startY + 3 * (buttonSize + gap);
        // Zero is centred under the middle column at centerX - 17; Clear and Backspace sit one
        // button plus gap to each side, at centerX - 57 and centerX + 23, which lines them up with
        // the grid columns.
        int bottomX = centerX - buttonSize / 2;

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.pin.clear"), b -> clearPin())
            .bounds(bottomX - buttonSize - gap, bottomY, buttonSize, buttonSize)
            .build());

        addRenderableWidget(Button.builder(Component.literal("0"), b -> addDigit(0))
            .bounds(bottomX, bottomY, buttonSize, buttonSize)
            .build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.pin.backspace"), b -> backspace())
            .bounds(bottomX + buttonSize + gap, bottomY, buttonSize, buttonSize)
            .build());

        // Enter button
        int enterY = bottomY + buttonSize + 15;
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.pin.enter"), b -> submitPin())
            .bounds(centerX - 50, enterY, 100, 25)
            .build());

        // Lock button (only show if unlocked)
        if (currentlyUnlocked) {
            // Locking needs no PIN; it sends the request and closes straight away.
            addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.pin.lock_vault"), b -> {
                PacketDistributor.sendToServer(new LockVaultC2S(pinReaderPos, vaultDoorPos));
                onClose();
            })
            .bounds(centerX - 50, enterY + 30, 100, 20)
            .build());
        }

        // Cancel button
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.pin.cancel"), b -> onClose())
            .bounds(centerX - 40, this.height - 35, 80, 20)
            .build());
    }

    private void addDigit(int digit) {
        // Digits beyond the fourth are ignored silently.
        if (enteredPin.length() < MAX_PIN_LENGTH) {
            enteredPin.append(digit);
        }
    }

    private void clearPin() {
        // Clear swaps in a fresh empty buffer; the display and submit checks read it on their next
        // use.
        enteredPin = new StringBuilder();
    }

    private void backspace() {
        // Backspace on an empty entry does nothing.
        if (!enteredPin.isEmpty()) {
            enteredPin.deleteCharAt(enteredPin.length() - 1);
        }
    }

    private void submitPin() {
        // A shorter entry is ignored with no message, and the screen stays open.
        if (enteredPin.length() == MAX_PIN_LENGTH) {
            PacketDistributor.sendToServer(new EnterPinC2S(pinReaderPos, vaultDoorPos, enteredPin.toString()));
            onClose();
        }
    }

    /**
     * The overlay and panel are drawn first and super.render last, so the buttons appear on top.
     * The panel is 200 x 280, centred and raised 20 px.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Dark overlay
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // Panel background
        int panelWidth = 200;
        int panelHeight = 280;
        int panelLeft = this.width / 2 - panelWidth / 2;
        int panelTop = this.height / 2 - panelHeight / 2 - 20;

        // Shadow
        guiGraphics.fill(panelLeft + 4, panelTop + 4, panelLeft + panelWidth + 4, panelTop + panelHeight + 4, 0x60000000);

        // Border
        guiGraphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xFF2A2A3A);

        // Inner
        guiGraphics.fill(panelLeft + 3, panelTop + 3, panelLeft + panelWidth - 3, panelTop + panelHeight - 3, 0xFF1A1A2A);

        // Top accent
        guiGraphics.fill(panelLeft + 3, panelTop + 3, panelLeft + panelWidth - 3, panelTop + 5, 0xFFFFD700);

        // Title
        guiGraphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.pin.vault_access"),
            this.width / 2, panelTop + 15, 0xFFFFFF);

        // Current status
        Component statusText = currentlyUnlocked
            ? Component.translatable("screen.intelligentvillagers.pin.status_unlocked")
            : Component.translatable("screen.intelligentvillagers.pin.status_locked");
        guiGraphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.pin.status", statusText),
            this.width / 2, panelTop + 30, 0xCCCCCC);

        // PIN display
        int pinDisplayY = this.height / 2 - 70;
        // One slot per PIN position, a bullet when filled and an underscore otherwise: two digits
        // give "• • _ _" once trim drops the trailing space.
        StringBuilder pinDisplay = new StringBuilder();
        for (int i = 0; i < MAX_PIN_LENGTH; i++) {
            if (i < enteredPin.length()) {
                pinDisplay.append("• ");
            } else {
                pinDisplay.append("_ ");
            }
        }
        guiGraphics.drawCenteredString(this.font, pinDisplay.toString().trim(),
            this.width / 2, pinDisplayY, 0xFFFFFF);
        // The prompt sits 15 px above the slots and receives the required length as its argument.
        guiGraphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.pin.enter_pin", MAX_PIN_LENGTH),
            this.width / 2, pinDisplayY - 15, 0x888888);

        super.render(guiGraphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Digit keys are mapped by their offset from key 0 because the codes are consecutive, so
     * numpad 7 gives 7; they are consumed even when the entry is full. Unhandled keys go to super,
     * so Escape still closes the screen.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle number keys
        if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) {
            addDigit(keyCode - GLFW.GLFW_KEY_0);
            return true;
        }
        // Handle numpad keys
        if (keyCode >= GLFW.GLFW_KEY_KP_0 && keyCode <= GLFW.GLFW_KEY_KP_9) {
            addDigit(keyCode - GLFW.GLFW_KEY_KP_0);
            return true;
        }
        // Backspace
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            backspace();
            return true;
        }
        // Enter
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            submitPin();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the keypad is open.
        return false;
    }
}
