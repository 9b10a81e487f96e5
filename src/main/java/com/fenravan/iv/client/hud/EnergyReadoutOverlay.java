/*
 * Draws a readout panel for the energy block under the crosshair after the HUD renders.
 * onRenderGui stops when there is no level or player, the HUD is hidden or a screen is open;
 * targetedEnergyBlock looks up the hit block's entity through AbstractMultiBlock.resolveEntity and
 * keeps it only if it implements one of the six energy interfaces; describe turns each interface
 * it implements into one Line; draw sizes the panel to the row count and paints the block name
 * above the rows. An entity implementing several interfaces gets a row for each, in a fixed order.
 */
package com.fenravan.iv.client.hud;

import com.fenravan.iv.world.energy.IElectricalConsumer;
import com.fenravan.iv.world.energy.IElectricalProtection;
import com.fenravan.iv.world.energy.IElectricalProvider;
import com.fenravan.iv.world.energy.IElectricalStorage;
import com.fenravan.iv.world.energy.IKineticEnergyConsumer;
import com.fenravan.iv.world.energy.IKineticEnergyProvider;
import com.fenravan.iv.world.item.BatteryCellItem;
import com.fenravan.iv.world.level.block.multiblock.AbstractMultiBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Shows a small readout panel in the top-right corner for any electrical
 * or kinetic energy block the player is looking at.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class EnergyReadoutOverlay {

    private static final int PANEL_WIDTH = 168;
    private static final int MARGIN = 6;
    /**
     * Vertical step between rows, the title row included.
     */
    private static final int LINE_HEIGHT = 10;

    /**
     * Colours are ARGB; only the background has an alpha below 0xFF, so it is partly see-through.
     */
    private static final int COLOUR_BACKGROUND = 0xC8101418;
    private static final int COLOUR_BORDER = 0xFF3A4149;
    private static final int COLOUR_TITLE = 0xFFE6D08A;
    private static final int COLOUR_TEXT = 0xFFC8D0D8;
    private static final int COLOUR_GOOD = 0xFF6BE07E;
    private static final int COLOUR_WARN = 0xFFE8C33A;
    private static final int COLOUR_ALARM = 0xFFE05A52;

    private EnergyReadoutOverlay() {
    }

    /**
     * LOW priority runs this after listeners at default priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui || mc.screen != null) {
            return;
        }
        BlockEntity be = targetedEnergyBlock(mc);
        if (be == null) {
            return;
        }
        List<Line> lines = describe(mc.level, be);
        // Skips drawing when no row applies, so no empty frame appears.
        if (lines.isEmpty()) {
            return;
        }
        draw(event.getGuiGraphics(), mc, be, lines);
    }

    private static BlockEntity targetedEnergyBlock(Minecraft mc) {
        // Both checks are needed because a miss still comes back as a BlockHitResult, with type
        // MISS.
        if (mc.hitResult instanceof BlockHitResult blockHit && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            BlockEntity be = AbstractMultiBlock.resolveEntity(mc.level, blockHit.getBlockPos());
            if (be == null) {
                return null;
            }
            boolean relevant = be instanceof IElectricalProvider
                    || be instanceof IElectricalConsumer
                    || be instanceof IElectricalStorage
                    || be instanceof IElectricalProtection
                    || be instanceof IKineticEnergyProvider
                    || be instanceof IKineticEnergyConsumer;
            return relevant ? be : null;
        }
        return null;
    }

    private static List<Line> describe(Level level, BlockEntity be) {
        List<Line> lines = new ArrayList<>(5);

        if (be instanceof IElectricalProvider provider) {
            // An inactive provider reports 0 W whatever its rating, and 0 W uses the warning
            // colour.
            int watts = provider.isActive() ? provider.getWattOutput() : 0;
            lines.add(new Line("hud.intelligentvillagers.energy.output", watts + " W", watts > 0 ? COLOUR_GOOD : COLOUR_WARN));
        }
        if (be instanceof IElectricalConsumer consumer) {
            // Colour follows isPowered, not a comparison of watts, so red can sit beside any
            // figure.
            boolean powered = consumer.isPowered();
            lines.add(new Line("hud.intelligentvillagers.energy.demand", consumer.getRequiredWatts() + " W", powered ? COLOUR_GOOD : COLOUR_ALARM));
        }
        if (be instanceof IElectricalProtection protection) {
            lines.add(new Line(
                    "hud.intelligentvillagers.energy.fuse",
                    protection.isTripped() ? Component.translatable("hud.intelligentvillagers.energy.fuse_blown").getString() : protection.getFuseRatingWatts() + " W",
                    protection.isTripped() ? COLOUR_ALARM : COLOUR_TEXT));
        }
        if (be instanceof IElectricalStorage storage) {
            long capacity = storage.getEnergyCapacity();
            // Zero or negative capacity shows the no-cells row, omits the transfer row and keeps
            // the percent division off a zero divisor.
            if (capacity <= 0L) {
                lines.add(new Line("hud.intelligentvillagers.energy.stored", Component.translatable("hud.intelligentvillagers.energy.no_cells").getString(), COLOUR_WARN));
            } else {
                // Multiplying in long before dividing, then truncating, turns 199 stored of 1000
                // into 19.
                int percent = (int) (storage.getStoredEnergy() * 100L / capacity);
                // 3,600,000 watt-seconds per kWh times 20 ticks per second gives 72,000,000 stored
                // units per kWh, so 36,000,000 stored formats as half a kWh.
                double perKWh = 3_600_000d * 20d;
                String percentText = percent + " %  (" + BatteryCellItem.formatKWh(storage.getStoredEnergy() / perKWh)
                        + " / " + BatteryCellItem.formatKWh(capacity / perKWh) + ")";
                // 20 % or less takes the warning colour.
                lines.add(new Line("hud.intelligentvillagers.energy.stored", percentText, percent <= 20 ? COLOUR_WARN : COLOUR_GOOD));
                lines.add(new Line("hud.intelligentvillagers.energy.transfer", storage.getMaxTransferWatts() + " W", COLOUR_TEXT));
            }
        }
        if (be instanceof IKineticEnergyProvider kinetic) {
            int units = kinetic.isActive() ? kinetic.getKineticEnergyOutput() : 0;
            lines.add(new Line("hud.intelligentvillagers.energy.mechanical_output", units + " E", units > 0 ? COLOUR_GOOD : COLOUR_WARN));
        }
        if (be instanceof IKineticEnergyConsumer kineticConsumer) {
            lines.add(new Line(
                    "hud.intelligentvillagers.energy.mechanical_demand",
                    kineticConsumer.getCurrentKineticEnergy() + " / " + kineticConsumer.getRequiredKineticEnergy() + " E",
                    kineticConsumer.getCurrentKineticEnergy() >= kineticConsumer.getRequiredKineticEnergy() ? COLOUR_GOOD : COLOUR_ALARM));
        }
        return lines;
    }

    private static void draw(GuiGraphics graphics, Minecraft mc, BlockEntity be, List<Line> lines) {
        // One extra row is kept for the title, e.g. three lines give 6 × 2 + 10 × 4 = 52 pixels.
        int height = MARGIN * 2 + LINE_HEIGHT * (lines.size() + 1);
        // Places the panel 10 pixels in from the right and top edges of the scaled GUI.
        int x = graphics.guiWidth() - PANEL_WIDTH - 10;
        int y = 10;

        graphics.fill(x, y, x + PANEL_WIDTH, y + height, COLOUR_BACKGROUND);
        graphics.renderOutline(x, y, PANEL_WIDTH, height, COLOUR_BORDER);

        net.minecraft.network.chat.Component title = be.getBlockState().getBlock().getName();
        graphics.drawString(mc.font, title, x + MARGIN, y + MARGIN, COLOUR_TITLE, false);

        int row = y + MARGIN + LINE_HEIGHT;
        for (Line line : lines) {
            // Labels are translated on every frame, so a language change shows at once.
            String label = Component.translatable(line.labelKey()).getString();
            graphics.drawString(mc.font, label, x + MARGIN, row, COLOUR_TEXT, false);
            int valueWidth = mc.font.width(line.value());
            // Right-aligns each value by subtracting its font width from the panel's inner right
            // edge.
            graphics.drawString(mc.font, line.value(), x + PANEL_WIDTH - MARGIN - valueWidth, row, line.colour(), false);
            row += LINE_HEIGHT;
        }
    }

    /**
     * A translation key for the label, an already formatted value and its ARGB colour.
     */
    private record Line(String labelKey, String value, int colour) {
    }
}
