/*
 * Client screen for asking an enemy player for peace: a clickable list of active wars on the left,
 * taken from the container menu, and three text fields for a one-time payment, a daily payment and
 * a duration in days. The layout scales with the window, since init sets the panel size from the
 * screen size before the container positions it, and render recomputes the same offsets to place
 * labels beside the fields. A war is chosen by holding the left mouse button over its row, polled
 * each frame in render. The button then parses and checks the fields and sends one packet naming
 * the selected enemy and the terms.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.SendPeaceRequestC2S;
import com.fenravan.iv.world.inventory.PeaceRequestMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class PeaceRequestScreen extends AbstractContainerScreen<PeaceRequestMenu> {
    
    /**
     * Index into menu.getActiveWars(); -1 means nothing is selected, and sendPeaceRequest checks
     * it against the current list size before using it.
     */
    private int selectedWarIndex = -1;
    private EditBox oneTimePaymentBox;
    private EditBox dailyPaymentBox;
    private EditBox durationBox;
    
    public PeaceRequestScreen(PeaceRequestMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
    }

    @Override
    protected void init() {
        // Dimensioni dinamiche basate sulla risoluzione
        imageWidth = UIConstants.dynamicWidth(width);
        imageHeight = UIConstants.dynamicHeight(height);
        
        // The panel size must be set before super.init, which uses imageWidth and imageHeight to
        // centre the panel and compute leftPos and topPos.
        super.init();
        
    // --- Costanti di layout ---
    final int m = 15; // margine
        final int centerX = leftPos + (imageWidth / 2);
        
        // --- Layout del pannello destro ---
        int fieldX = leftPos + (imageWidth / 2);
        // Fields fill the right half minus two margins: with imageWidth 300, fieldX is 150 pixels
        // in and fieldW = 150 - 30 = 120.
        int fieldW = (imageWidth / 2) - (m * 2);
        int fieldH = 20;
        // Fields start at 45% of the panel height; render uses the same fraction and the same
        // 25-pixel row spacing for its labels, so both places must change together.
        int sectionY = topPos + (int)(imageHeight * 0.45);
        
        // Campi di testo per condizioni di pace
        oneTimePaymentBox = new EditBox(this.font, fieldX, sectionY, fieldW, fieldH, 
            Component.translatable("screen.intelligentvillagers.peace_request.one_time_payment"));
        // Fields accept any text and start at "0"; parsing and the sign check happen only on send.
        oneTimePaymentBox.setValue("0");
        // Any 15-character number fits in a long, and any 5-character one in an int, so a parse
        // error comes only from empty or non-numeric text, not from overflow.
        oneTimePaymentBox.setMaxLength(15);
        addRenderableWidget(oneTimePaymentBox);
        
        int spacing = fieldH + 5;
        dailyPaymentBox = new EditBox(this.font, fieldX, sectionY + spacing, fieldW, fieldH, 
            Component.translatable("screen.intelligentvillagers.peace_request.daily_payment"));
        dailyPaymentBox.setValue("0");
        dailyPaymentBox.setMaxLength(15);
        addRenderableWidget(dailyPaymentBox);
        
        durationBox = new EditBox(this.font, fieldX, sectionY + spacing * 2, fieldW, fieldH, 
            Component.translatable("screen.intelligentvillagers.peace_request.duration_days"));
        durationBox.setValue("0");
        durationBox.setMaxLength(5);
        addRenderableWidget(durationBox);
        
        // Pulsante di invio richiesta
        int btnW = 120;
        int btnH = 20;
        // The button sits one margin above the panel bottom; the hint line drawn in render sits 10
        // pixels above it.
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.peace_request.request_peace"), 
            button -> sendPeaceRequest())
            .bounds(centerX - btnW / 2, topPos + imageHeight - btnH - m, btnW, btnH).build());
    }

    private void sendPeaceRequest() {
        // Without a valid selection the player gets a "select war" chat message and nothing is
        // sent.
        if (selectedWarIndex >= 0 && selectedWarIndex < menu.getActiveWars().size()) {
            try {
                // Validate payment field inputs
                long oneTime = Long.parseLong(oneTimePaymentBox.getValue());
                // All three values are parsed before any is checked, so one bad field, for example
                // "abc" in the daily box, rejects the whole request with the invalid-numbers
                // message.
                long daily = Long.parseLong(dailyPaymentBox.getValue());
                int duration = Integer.parseInt(durationBox.getValue());
                
                // Additional validation - no negative values
                if (oneTime < 0 || daily < 0 || duration < 0) {
                    // Zero is allowed in every field; only negative values, such as -1 days, are
                    // refused here, and nothing is sent.
                    Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("screen.intelligentvillagers.peace_request.negative_values_not_allowed"), 
                        false
                    );
                    return;
                }
                
                // The selected row maps straight to the enemy UUID at the same index in the menu's
                // list.
                UUID targetPlayer = menu.getActiveWars().get(selectedWarIndex);
                
                // Send server packet with all payment conditions
                PacketDistributor.sendToServer(new SendPeaceRequestC2S(
                    targetPlayer, 
                    oneTime, 
                    daily, 
                    duration
                ));
                
                // Closes only after sending; every failure branch leaves the screen open with the
                // typed values intact.
                onClose();
                
            } catch (NumberFormatException e) {
                Minecraft.getInstance().player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.peace_request.invalid_numbers"), 
                    false
                );
            }
        } else {
            Minecraft.getInstance().player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.peace_request.select_war"), 
                false
            );
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    // Sfondo solido e bordo
    int x0 = leftPos;
    int y0 = topPos;
    int x1 = x0 + imageWidth;
    int y1 = y0 + imageHeight;
    graphics.fill(x0, y0, x1, y1, 0xC0101010);
    // The outline is 1 pixel wide; the two extra fills thicken the top and bottom edges to 2
    // pixels.
    graphics.renderOutline(x0, y0, imageWidth, imageHeight, 0xFF00FF00);
    graphics.fill(x0, y0, x1, y0 + 2, 0xFF00FF00);
    graphics.fill(x0, y1 - 2, x1, y1, 0xFF00FF00);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Overlay scuro minimal
    final int m = 15;
    // The dim overlay is drawn before super.render, which draws renderBg and the widgets over it;
    // the title, list and labels drawn afterwards end up on top of everything.
    graphics.fill(0, 0, width, height, 0xAA000000);
    super.render(graphics, mouseX, mouseY, partialTick);
        
    // Intestazione
    Component title = Component.translatable("screen.intelligentvillagers.peace_request.title");
    int centerX = leftPos + (imageWidth / 2);
    int titleWidth = font.width(title);
    graphics.drawString(font, title, centerX - titleWidth / 2, topPos + m - 5, 0xFFD700, true);
        
        // Divisore
        int headerY = topPos + m + 12;
        // The divider under the title spans the full panel width.
        graphics.fill(leftPos, headerY, leftPos + imageWidth, headerY + 1, 0xFF00FF00);
        
        // --- Pannello sinistro: Guerre attive ---
    int listStartY = headerY + 10;
    graphics.drawString(font, Component.translatable("screen.intelligentvillagers.peace_request.active_wars"), leftPos + m, listStartY, 0xFFFFFFFF);
        
        int listEntryY = listStartY + 12 + 3;
        // Rows and their highlight stop one margin before the panel's centre, leaving the right
        // half to the fields.
        int listEntryRight = leftPos + (imageWidth / 2) - m;
        
        // Lista delle guerre attive
        List<UUID> wars = menu.getActiveWars();
        if (wars.isEmpty()) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.peace_request.no_active_wars"), leftPos + m, listEntryY, 0xFFFFFFFF);
        } else {
            for (int i = 0; i < wars.size(); i++) {
                UUID enemyUUID = wars.get(i);
                String enemyName = DiplomacyManager.getPlayerName(enemyUUID);
                // Rows are 15 pixels apart: row 2 is drawn 30 pixels below the first entry, with
                // its highlight covering y - 2 to y + 12.
                int y = listEntryY + i * 15;
                boolean selected = (i == selectedWarIndex);
                
                // Stato selezione
                if (selected) {
                    graphics.fill(leftPos + m - 2, y - 2, listEntryRight, y + 12, 0x88FFFF00);
                }
                
                // Rendering voce
                String prefix = selected ? "\u00A7e\u25B6 " : "\u00A77  ";
                // The prefix strings use legacy § formatting codes, so the selected row gets a
                // marker and its own colour and the name a separate colour, overriding the white
                // passed as the draw colour.
                graphics.drawString(font, prefix + "\u00A7c" + enemyName, leftPos + m, y, 0xFFFFFFFF);
                
                // Gestione click (semplificata)
                if (mouseX >= leftPos + m - 2 && mouseX <= listEntryRight && 
                    mouseY >= y - 2 && mouseY <= y + 12 && minecraft != null && minecraft.mouseHandler.isLeftPressed()) {
                    // Selection happens while the left button is held over a row, polled once per
                    // frame instead of on a click event, so dragging across rows ends on the last
                    // row under the cursor.
                    selectedWarIndex = i;
                }
            }
        }
        
        // --- Pannello destro: Condizioni di pace ---
    int sectionY = topPos + (int)(imageHeight * 0.45);
        int fieldH = 20;
        int spacing = fieldH + 5;
        
    // Titolo sezione
    graphics.fill(leftPos, sectionY - 10, leftPos + imageWidth, sectionY - 10 + 1, 0xFF00FF00);
    // The section divider and header sit 10 pixels above the first field.
    graphics.drawString(font, Component.translatable("screen.intelligentvillagers.peace_request.payment_conditions"), leftPos + m, sectionY - 10 + 3, 0xFFD700);
        
    // Etichette
    graphics.drawString(font, Component.translatable("screen.intelligentvillagers.peace_request.one_time"), leftPos + m, sectionY + 5, 0xFFFFFFFF);
    // Labels sit 5 pixels below the top of their field row, at the left margin, using the same
    // 25-pixel spacing as init.
    graphics.drawString(font, Component.translatable("screen.intelligentvillagers.peace_request.daily"), leftPos + m, sectionY + spacing + 5, 0xFFFFFFFF);
    graphics.drawString(font, Component.translatable("screen.intelligentvillagers.peace_request.duration"), leftPos + m, sectionY + spacing * 2 + 5, 0xFFFFFFFF);
        
    // Suggerimento
    graphics.drawString(font, Component.translatable("screen.intelligentvillagers.peace_request.left_click_to_select"), leftPos + m, topPos + imageHeight - m - 20 - 10, 0xAAAAAA);
    }

    /**
     * Keeps the game running while the screen is open in singleplayer.
     */
    @Override
    public boolean isPauseScreen() { 
        return false; 
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Gestisci direttamente i campi di testo prima del comportamento predefinito
        EditBox focusedInput = getFocusedEditBox();
        // With a field focused every key is consumed here, so container shortcuts such as the
        // inventory key, which would otherwise close the screen, do not fire while typing.
        if (focusedInput != null) {
            // ESC disattiva il focus dal campo di testo
            if (keyCode == 256) {
                // Escape (256) only removes focus; the next Escape goes to the default container
                // handling.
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
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            // Characters go straight to the focused field; nothing restricts them to digits, so
            // checking waits for sendPeaceRequest.
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    private EditBox getFocusedEditBox() {
        // Fields are checked in display order; the null checks cover calls made before init builds
        // the fields.
        if (oneTimePaymentBox != null && oneTimePaymentBox.isFocused()) return oneTimePaymentBox;
        if (dailyPaymentBox != null && dailyPaymentBox.isFocused()) return dailyPaymentBox;
        if (durationBox != null && durationBox.isFocused()) return durationBox;
        return null;
    }
}
