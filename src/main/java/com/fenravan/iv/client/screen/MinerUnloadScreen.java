/*
 * Screen for the block at menu.getPos(), with two full-width buttons that each send
 * MinerUnloadToggleC2S: index 0 for the enabled flag and 1 for the hold-cart flag. A click changes
 * nothing locally. Button captions are rebuilt from the menu on every container tick, so they show
 * whatever state the menu currently holds. The title and description are drawn in renderBg, and
 * renderLabels is left empty.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.minerunload.MinerUnloadToggleC2S;
import com.fenravan.iv.world.inventory.MinerUnloadMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class MinerUnloadScreen extends BaseMachineScreen<MinerUnloadMenu> {
    private Button enabledButton;
    private Button holdCartButton;

    public MinerUnloadScreen(MinerUnloadMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 100;
        this.inventoryLabelY = 1000;  // Keep offscreen
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();
        
        // The captions here reflect the state when the screen opens; containerTick keeps them
        // current after that.
        enabledButton = Button.builder(
                Component.literal(getEnabledText()),
                button -> PacketDistributor.sendToServer(
                        new MinerUnloadToggleC2S(menu.getPos(), 0)
                )
        ).bounds(leftPos + 8, topPos + 30, 160, 20).build();
        
        holdCartButton = Button.builder(
                Component.literal(getHoldCartText()),
                button -> PacketDistributor.sendToServer(
                        new MinerUnloadToggleC2S(menu.getPos(), 1)
                )
        ).bounds(leftPos + 8, topPos + 55, 160, 20).build();
        
        addRenderableWidget(enabledButton);
        addRenderableWidget(holdCartButton);
    }
    
    private String getEnabledText() {
        // The on/off words are fixed literals rather than translation keys, unlike the title and
        // description.
        return "Status: " + (menu.isEnabled() ? "AN" : "AUS");
    }
    
    private String getHoldCartText() {
        // A held cart takes precedence over the hold setting, so in that case the caption ignores
        // isHoldCart().
        if (menu.isCartHeld()) {
            return "Minecart: FESTGEHALTEN (klicken zum Freigeben)";
        }
        return "Minecart festhalten: " + (menu.isHoldCart() ? "AN" : "AUS");
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The null checks guard against a tick arriving while the buttons are still unset.
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(getEnabledText()));
        }
        if (holdCartButton != null) {
            holdCartButton.setMessage(Component.literal(getHoldCartText()));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Simple background
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        
        // Title
        g.drawString(font, Component.translatable("screen.intelligentvillagers.miner.unload_title").getString(), leftPos + 8, topPos + 6, 0xFFD700, false);
        
        // Description
        g.drawString(font, Component.translatable("screen.intelligentvillagers.miner.unload_desc").getString(), leftPos + 8, topPos + 82, 0x888888, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }
    
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Skip default labels
    }
}
