/*
 * Lets the player edit the pallet build area of one mine: a start block picked by looking at the
 * world and an X/Z size typed into two digit-only fields. The screen keeps its own copy of the
 * start and the sizes, changed only by the look-pick, the clear button and confirm. Nothing
 * reaches the server until confirm, which clamps the sizes, sends the mine position, start and
 * sizes in one packet and reopens the parent screen. Cancel reopens the parent without sending.
 * While a size field has focus, key and character input goes to that field instead of the screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.mine.MineSetPalletAreaC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI per impostare l'area di build dei pallet per una miniera
 */
public class PalletBuildAreaScreen extends Screen {
    
    // Colores minimalistas (constantes locales)
    private static final int COLOR_BG = 0xCC101010;
    private static final int COLOR_BORDER = 0xFFFFD700;    // oro suave
    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_SUCCESS = 0x00FF00;

    /**
     * Screen reopened by both confirm and cancel.
     */
    private final MineScreen parentScreen;
    private final BlockPos minePos;
    /**
     * Null means no start is chosen; it is still null when sent if the player never picks one or
     * presses clear.
     */
    private BlockPos palletStart;
    /**
     * Last confirmed or cleared width; typing into the field does not change it until confirm, and
     * init fills the field from it.
     */
    private int sizeX;
    private int sizeZ;
    
    // UI Components
    private EditBox sizeXField;
    private EditBox sizeZField;
    private Button setStartButton;
    private Button confirmButton;
    private Button cancelButton;
    private Button clearButton;

    public PalletBuildAreaScreen(MineScreen parent, BlockPos minePos, BlockPos palletStart, int sizeX, int sizeZ) {
        super(Component.translatable("screen.intelligentvillagers.pallet_build_area.title"));
        this.parentScreen = parent;
        this.minePos = minePos;
        this.palletStart = palletStart;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
    }

    @Override
    protected void init() {
        // These box sizes and offsets are repeated in render and must stay equal there, or the
        // labels drawn in render drift away from the widgets placed here. Example: a 480-wide
        // screen gives boxX = (480 - 280) / 2 = 100.
        int boxW = 280;
        int boxH = 180;
        int boxX = (this.width - boxW) / 2;
        int boxY = (this.height - boxH) / 2;

        // Input fields per size X e Z
        sizeXField = new EditBox(this.font, boxX + 80, boxY + 70, 50, 18, 
            Component.translatable("screen.intelligentvillagers.pallet_build_area.size_x"));
        sizeXField.setValue(String.valueOf(sizeX));
        // Three digits allow up to 999, but confirm clamps to 20, so the filter only keeps
        // non-digits out; the empty string is allowed so the player can erase the field.
        sizeXField.setMaxLength(3);
        sizeXField.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
        this.addRenderableWidget(sizeXField);

        sizeZField = new EditBox(this.font, boxX + 180, boxY + 70, 50, 18, 
            Component.translatable("screen.intelligentvillagers.pallet_build_area.size_z"));
        sizeZField.setValue(String.valueOf(sizeZ));
        sizeZField.setMaxLength(3);
        sizeZField.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
        this.addRenderableWidget(sizeZField);

        // Set start button
        setStartButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.pallet_build_area.set_start"), 
            b -> setStartFromLook())
            .bounds(boxX + 20, boxY + 100, 120, 20)
            .build();
        this.addRenderableWidget(setStartButton);

        // Clear button
        clearButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.pallet_build_area.clear"), 
            b -> clearPalletArea())
            .bounds(boxX + 150, boxY + 100, 60, 20)
            .build();
        this.addRenderableWidget(clearButton);

        // Confirm button
        confirmButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.pallet_build_area.confirm"), 
            b -> confirmAndClose())
            .bounds(boxX + 20, boxY + 140, 80, 20)
            .build();
        this.addRenderableWidget(confirmButton);

        // Cancel button
        cancelButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.pallet_build_area.cancel"), 
            b -> cancelAndClose())
            .bounds(boxX + 110, boxY + 140, 80, 20)
            .build();
        this.addRenderableWidget(cancelButton);
    }

    private void setStartFromLook() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Ray-casts up to 20 blocks from the player's eyes, ignoring fluids; a miss leaves the
        // current start unchanged and shows no message.
        HitResult hitResult = mc.player.pick(20.0D, 0.0F, false);
        // The start becomes the block above the one looked at, so looking at the floor marks the
        // first free layer; the action-bar message shows the chosen position.
        if (hitResult.getType() == HitResult.Type.BLOCK && hitResult instanceof BlockHitResult blockHit) {
            // Imposta start al blocco sopra quello guardato
            palletStart = blockHit.getBlockPos().above();
            mc.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.pallet_build_area.start_set", 
                    palletStart.toShortString()), true);
        }
    }

    private void clearPalletArea() {
        // Only resets the local copy; the mine keeps its old area unless confirm is pressed
        // afterwards, which then sends a null start with a 5x5 size.
        palletStart = null;
        int defaultSize = 5;
        sizeX = defaultSize;
        sizeZ = defaultSize;
        sizeXField.setValue(String.valueOf(defaultSize));
        sizeZField.setValue(String.valueOf(defaultSize));
    }

    private void confirmAndClose() {
        // Aggiorna dimensioni dai campi di testo
        try {
            // Clamps to 1..20: "35" becomes 20 and "0" becomes 1. An empty field throws
            // NumberFormatException and falls back to 5.
            sizeX = Math.max(1, Math.min(20, Integer.parseInt(sizeXField.getValue())));
        } catch (NumberFormatException e) {
            sizeX = 5; // Default
        }
        
        // Same clamp and fallback for Z, in its own try block so a bad X field does not reset Z.
        try {
            sizeZ = Math.max(1, Math.min(20, Integer.parseInt(sizeZField.getValue())));
        } catch (NumberFormatException e) {
            sizeZ = 5; // Default
        }
        
        // Invia packet al server
        PacketDistributor.sendToServer(new MineSetPalletAreaC2S(minePos, palletStart, sizeX, sizeZ));
        
        // Torna alla MineScreen
        Minecraft.getInstance().setScreen(parentScreen);
    }

    /**
     * Discards typed sizes and any start picked here, since those live only in this screen's
     * fields.
     */
    private void cancelAndClose() {
        // Torna alla MineScreen senza salvare
        Minecraft.getInstance().setScreen(parentScreen);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn first so the panel, border, labels and finally the widgets from super.render are
        // layered on top of it.
        g.fill(0, 0, width, height, 0xC0000000); // overlay scuro leggero

        int boxW = 280;
        int boxH = 180;
        int boxX = (width - boxW) / 2;
        int boxY = (height - boxH) / 2;

        // Panel background
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, COLOR_BG);

        // Border
        g.fill(boxX - 2, boxY - 2, boxX + boxW + 2, boxY, COLOR_BORDER);
        // Each border strip is 2 pixels thick and lies outside the box: the top and bottom strips
        // span the box width plus 2 on each side, the left and right strips only the box height,
        // so no pixel is filled twice.
        g.fill(boxX - 2, boxY + boxH, boxX + boxW + 2, boxY + boxH + 2, COLOR_BORDER);
        g.fill(boxX - 2, boxY, boxX, boxY + boxH, COLOR_BORDER);
        g.fill(boxX + boxW, boxY, boxX + boxW + 2, boxY + boxH, COLOR_BORDER);

        // Titolo
        String title = Component.translatable("screen.intelligentvillagers.pallet.title").getString();
        // Centres the title: a 100-pixel-wide title in the 280-wide box starts 90 pixels in.
        int titleX = boxX + (boxW - font.width(title)) / 2;
        g.drawString(font, title, titleX, boxY + 10, COLOR_BORDER, false);

        // Info start position
        if (palletStart != null) {
            // Green line with the coordinates when a start is set, otherwise a red "not set" line
            // at the same spot.
            String startInfo = Component.translatable("screen.intelligentvillagers.pallet.start").getString() + " " + palletStart.toShortString();
            g.drawString(font, startInfo, boxX + 20, boxY + 35, COLOR_SUCCESS, false);
        } else {
            String notSet = Component.translatable("screen.intelligentvillagers.pallet.start").getString() + " " + Component.translatable("screen.intelligentvillagers.pallet.not_set").getString();
            g.drawString(font, notSet, boxX + 20, boxY + 35, 0xFF6666, false);
        }

        // Descrizione
        String desc = Component.translatable("screen.intelligentvillagers.pallet.description").getString();
        g.drawString(font, desc, boxX + 20, boxY + 50, 0xAAAAAA, false);

        // Labels per i campi
        String sizeXLabel = Component.translatable("screen.intelligentvillagers.pallet.size_x").getString();
        String sizeZLabel = Component.translatable("screen.intelligentvillagers.pallet.size_z").getString();
        g.drawString(font, sizeXLabel, boxX + 30, boxY + 75, COLOR_LABEL, false);
        g.drawString(font, sizeZLabel, boxX + 140, boxY + 75, COLOR_LABEL, false);

        // Called last so the widgets draw over the panel fill; called earlier, the panel would
        // hide the fields and buttons.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Keeps the game running behind the screen in singleplayer.
     */
    @Override
    public boolean isPauseScreen() { 
        return false; 
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Gestisci direttamente i campi di testo prima del comportamento predefinito
        EditBox focusedInput = getFocusedEditBox();
        // Once a size field is focused every key is consumed here, so the default Screen key
        // handling never sees it while typing.
        if (focusedInput != null) {
            // ESC disattiva il focus dal campo di testo
            if (keyCode == 256) {
                // Key code 256 is Escape: the first press only drops focus, and a second one
                // reaches super.keyPressed and the default Screen handling.
                focusedInput.setFocused(false);
                return true;
            }
            
            // Passa altri tasti al campo di testo
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }

            // Consumiamo tutti gli altri input quando un EditBox è focalizzato
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go straight to the focused field, where its digit filter applies.
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    // ========== UTILITY METHODS ==========

    private EditBox getFocusedEditBox() {
        // The null checks cover calls that arrive before init has created the fields.
        if (sizeXField != null && sizeXField.isFocused()) return sizeXField;
        if (sizeZField != null && sizeZField.isFocused()) return sizeZField;
        return null;
    }
}
