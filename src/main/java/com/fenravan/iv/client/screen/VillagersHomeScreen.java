/*
 * Shows a container screen for a villagers' home block: a panel sized from the window, three
 * buttons for renting a bed, scanning and upgrading, the upgrade level with a bed count, and a
 * list of residents. Each button sends a packet that carries the menu's block position. Every
 * `init()` also asks the server for a sync. The static receivers write server data into the open
 * menu, but only when the open screen belongs to the same block position. The candidate receiver
 * either opens `AvailableCitizensScreen` or posts a chat message when no candidates came back.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.net.c2s.villagershome.VHBuyC2S;
import com.fenravan.iv.net.c2s.villagershome.VHRequestSyncC2S;
import com.fenravan.iv.net.c2s.villagershome.VHScanC2S;
import com.fenravan.iv.net.c2s.villagershome.VillagersHomeUpgradeC2S;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeCandidatesS2C;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.VillagersHomeMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class VillagersHomeScreen extends AbstractContainerScreen<VillagersHomeMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/villagers_home.png");

    private Button buyButton;
    private Button scanButton;
    private Button upgradeButton;

    public VillagersHomeScreen(VillagersHomeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Pushes the player inventory label far outside the panel, and puts the title row at y 6.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // Dynamic dimensions based on the screen size
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        // Set before `super.init()` because the container screen centres the panel by working out
        // `leftPos` and `topPos` from these sizes.
        this.imageHeight = UIConstants.dynamicHeight(this.height);

        super.init();

        int padding = 15;
        int contentWidth = imageWidth - (padding * 2);

        // Main action buttons: Buy, Scan, Upgrade
        int buttonWidth = (contentWidth - 20) / 3;
        int buttonY = topPos + padding + 24;

        int x0 = leftPos + padding;
        int x1 = x0 + buttonWidth + 10;
        int x2 = x1 + buttonWidth + 10;

        String rentBedText = UITranslationHelper.getScreenText("screen.intelligentvillagers.villagers_home.rent_bed");
        buyButton = Button.builder(Component.literal(rentBedText), b -> {
            if (menu.pos != null && minecraft.player != null) {
                // Sends both the home's position and the block the player is standing on.
                PacketDistributor.sendToServer(new VHBuyC2S(menu.pos, minecraft.player.blockPosition()), new CustomPacketPayload[0]);
            }
        }).bounds(x0, buttonY, buttonWidth, 20).build();
        addRenderableWidget(buyButton);

        String scanText = UITranslationHelper.getScreenText("screen.intelligentvillagers.villagers_home.scan");
        scanButton = Button.builder(Component.literal(scanText), b -> {
            if (menu.pos != null)
                PacketDistributor.sendToServer(new VHScanC2S(menu.pos));
        }).bounds(x1, buttonY, buttonWidth, 20).build();
        addRenderableWidget(scanButton);

        String upgradeText = UITranslationHelper.getScreenText("screen.intelligentvillagers.villagers_home.upgrade");
        upgradeButton = Button.builder(Component.literal(upgradeText), b -> {
            if (menu.pos != null)
                PacketDistributor.sendToServer(new VillagersHomeUpgradeC2S(menu.pos));
        }).bounds(x2, buttonY, buttonWidth, 20).build();
        addRenderableWidget(upgradeButton);

        if (menu.pos != null) {
            // Runs on every `init()`, which includes window resizes, so the occupant and level
            // data are requested again each time.
            PacketDistributor.sendToServer(new VHRequestSyncC2S(menu.pos));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
        // Background
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);

        // Content panel
        int padding = 15;
        // All fills use ARGB with alpha 0xC0, so the world behind shows through a little.
        g.fill(leftPos + padding, topPos + padding, leftPos + imageWidth - padding, topPos + imageHeight - padding, 0xC0202020);

        // Top bar
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 20, 0x44FFD700);

        // Border
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        int padding = 15;
        int contentWidth = imageWidth - (padding * 2);

        // Title
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.villagers_home.title");
        int titleWidth = font.width(title);
        int titleX = (imageWidth - titleWidth) / 2;
        g.drawString(font, title, titleX, 6, 0xFFD700, false);

        // Buttons start after title + padding
        int buttonY = padding + 24;
        int buttonHeight = 20;

        // Upgrade level and bed capacity info
        int infoY = buttonY + buttonHeight + 10;
        // Capacity is worked out here from `upgradeLevel`: levels 1 to 5 give 4, 6, 8, 10 and 12
        // beds, and any other level shows 4.
        int bedCapacity = switch (menu.upgradeLevel) {
            case 1 -> 4;
            case 2 -> 6;
            case 3 -> 8;
            case 4 -> 10;
            case 5 -> 12;
            default -> 4;
        };
        String levelText = Component.translatable("screen.intelligentvillagers.villagers_home.level_beds", menu.upgradeLevel, bedCapacity).getString();
        g.drawString(font, levelText, padding, infoY, 0x00FFFF, false);

        // Residents list
        int residentsY = infoY + 12 + 4;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.villagers_home.residents").getString(), padding, residentsY, 0xCCCCFF, false);

        int listStartY = residentsY + 12;
        int availableHeight = imageHeight - listStartY - padding;
        // Example: imageHeight 200 gives infoY 69, residentsY 85 and listStartY 97, leaving 88 px
        // and so 8 rows. With 11 occupants, 8 names are drawn and the "more" line reports 3.
        int rows = availableHeight / 10;

        if (menu.occupants != null && !menu.occupants.isEmpty()) {
            int visibleCount = Math.min(menu.occupants.size(), rows);
            for (int i = 0; i < visibleCount; i++) {
                g.drawString(font, "• " + menu.occupants.get(i), padding, listStartY + (i * 10), 0xFFFFFF, false);
            }
            if (menu.occupants.size() > rows) {
                g.drawString(font, Component.translatable("screen.intelligentvillagers.villagers_home.more", (menu.occupants.size() - rows)).getString(), padding, listStartY + (rows * 10), 0x888888, false);
            }
        } else {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.villagers_home.none").getString(), padding, listStartY, 0x888888, false);
        }
    }

    /**
     * Returns 10 when the config value is not set or reading it throws.
     */
    private int getVillagerCost() {
        try {
            if (IVConfig.VILLAGER_BUY_COST == null) {
                return 10;
            }
            return IVConfig.VILLAGER_BUY_COST.get().intValue();
        } catch (Exception e) {
            return 10;
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
        // Tooltips are drawn after `super.render` so they appear on top of the buttons and the
        // panel.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Applies only when the open screen belongs to `pos`. It stores a sorted copy of the names and
     * resets the scroll offset.
     */
    public static void syncOccupants(BlockPos pos, List<String> occupants) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof VillagersHomeScreen sc && sc.menu.pos.equals(pos)) {
            sc.menu.occupants = new ArrayList<>(occupants);
            Collections.sort(sc.menu.occupants);
            sc.menu.scroll = 0;
        }
    }

    public static void receiveCandidates(BlockPos home, List<VillagersHomeCandidatesS2C.Candidate> candidates) {
        Minecraft mc = Minecraft.getInstance();
        if (!candidates.isEmpty()) {
            // A non-empty list replaces this screen with the candidate picker. An empty list
            // leaves the screen open and posts a chat message instead.
            mc.setScreen(new AvailableCitizensScreen(home, candidates));
        } else {
            mc.player.displayClientMessage(Component.literal("§c❌ " + Component.translatable("screen.intelligentvillagers.villagers_home.no_citizens").getString()), false);
        }
    }

    public static void receiveSync(BlockPos home, List<String> summary, int upgradeLevel, int capacityBeds, int currentOccupants) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the same position check as `syncOccupants`, and also copies the level and the
        // counts. Unlike `syncOccupants`, it leaves the scroll offset unchanged.
        if (mc.screen instanceof VillagersHomeScreen sc && sc.menu.pos.equals(home)) {
            sc.menu.occupants = new ArrayList<>(summary);
            Collections.sort(sc.menu.occupants);
            sc.menu.upgradeLevel = upgradeLevel;
            sc.menu.capacityBeds = capacityBeds;
            sc.menu.currentOccupants = currentOccupants;
        }
    }
}
