/*
 * Non-pausing screen that lists the 81 chunks in a 9x9 square around the player's chunk, eight
 * rows at a time, and offers a buy button on any row whose chunk has no owner. init rebuilds the
 * list and adds the close and scroll buttons. render reads ownership from ChunkOwnership for each
 * visible row. mouseClicked repeats render's row layout to hit-test the buy buttons and sends a
 * ChunkPurchaseC2S to the server. Both methods share scrollOffset and the same row geometry, 12 px
 * per row starting 54 px below the panel top, so any layout change must be made in both.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.economy.ChunkOwnership;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

/**
 * Modal overlay for renting nearby chunks.
 */
public class ChunkRentalScreen extends Screen {

    private static final int COLOR_GOLD    = 0xFFD700;
    private static final int COLOR_LABEL   = 0xCCCCFF;
    private static final int COLOR_FREE    = 0x55FF55;
    private static final int COLOR_OWNED   = 0xFF5555;
    private static final int COLOR_MINE    = 0xFFAA00;
    private static final int COLOR_VALUE   = 0xFFFFFF;

    /**
     * Panel size in pixels; every method centres it with (screen size minus panel size) / 2.
     */
    private static final int W = 220;
    private static final int H = 260;

    private final BlockPos tablePos;
    private final BlockPos playerPos;

    private final List<ChunkPos> nearbyChunks = new ArrayList<>();
    /**
     * Index of the first visible row, kept between 0 and size minus ROWS_VISIBLE by the scroll
     * buttons, which is 0 to 73 for 81 chunks.
     */
    private int scrollOffset = 0;
    private static final int ROWS_VISIBLE = 8;

    public ChunkRentalScreen(BlockPos tablePos, BlockPos playerPos) {
        super(Component.translatable("screen.intelligentvillagers.chunk_rental.title"));
        this.tablePos = tablePos;
        this.playerPos = playerPos;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once, for example on resize, so the list is cleared to stop
        // entries from piling up.
        nearbyChunks.clear();
        // Calculate chunks in 4 chunk radius from player
        ChunkPos center = new ChunkPos(playerPos);
        // dx and dz each run from -4 to 4, giving 81 chunks ordered by x, then z. A player in
        // chunk (10, -3) gets (6, -7) first and (14, 1) last.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                nearbyChunks.add(new ChunkPos(center.x + dx, center.z + dz));
            }
        }

        int left = (this.width - W) / 2;
        int top = (this.height - H) / 2;

        addRenderableWidget(Button.builder(Component.literal("X"), b -> onClose())
                .bounds(left + W - 18, top + 4, 14, 14).build());

        // Scrollbuttons
        addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
            if (scrollOffset > 0) scrollOffset--;
        }).bounds(left + W - 18, top + 60, 14, 14).build());
        
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
            // With 81 entries the offset stops at 73, so the last page shows rows 73 to 80.
            if (scrollOffset < nearbyChunks.size() - ROWS_VISIBLE) scrollOffset++;
        }).bounds(left + W - 18, top + 80, 14, 14).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Drawn once at the start of render, before the panel; the base render must not draw it again.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        int left = (this.width - W) / 2;
        int top = (this.height - H) / 2;

        g.fill(left, top, left + W, top + H, 0xC0101010);
        g.fill(left + 3, top + 3, left + W - 3, top + H - 3, 0xC0202030);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.chunk_rental.title").getString(), left + 8, top + 8, COLOR_GOLD, false);
        g.fill(left + 4, top + 20, left + W - 4, top + 21, 0xFF444444);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.chunk_rental.price").getString(), left + 8, top + 24, COLOR_LABEL, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.chunk_rental.chunk_xz").getString(), left + 8, top + 40, COLOR_LABEL, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.chunk_rental.status").getString(), left + 120, top + 40, COLOR_LABEL, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.chunk_rental.action").getString(), left + 168, top + 40, COLOR_LABEL, false);
        g.fill(left + 4, top + 50, left + W - 4, top + 51, 0xFF444444);

        var mc = net.minecraft.client.Minecraft.getInstance();
        // Without a player the set is empty, so no row is shown as the player's own.
        Set<ChunkPos> myChunks = mc.player != null ? ChunkOwnership.getOwnedChunks(mc.player.getUUID()) : Set.of();

        int rowY = top + 54;
        // Clamps the loop so the last page never reads past the list.
        int end = Math.min(scrollOffset + ROWS_VISIBLE, nearbyChunks.size());

        for (int i = scrollOffset; i < end; i++) {
            ChunkPos cp = nearbyChunks.get(i);
            boolean owned = ChunkOwnership.isChunkOwned(cp);
            boolean mine = myChunks.contains(cp);

            String label = cp.x + ", " + cp.z;
            // Labels are literal strings rather than translation keys; the own-chunk case is
            // checked before the general owned case.
            String status = mine ? "Meiner" : (owned ? "Belegt" : "Frei");
            int statusColor = mine ? COLOR_MINE : (owned ? COLOR_OWNED : COLOR_FREE);

            g.drawString(font, label, left + 8, rowY, COLOR_VALUE, false);
            g.drawString(font, status, left + 120, rowY, statusColor, false);

            // The buy button depends only on isChunkOwned, not on whether the chunk is the
            // player's own.
            if (!owned) {
                ChunkPos finalCp = cp;
                g.fill(left + 166, rowY - 1, left + 210, rowY + 9, 0xFF334433);
                g.drawString(font, "[Kaufen]", left + 168, rowY, COLOR_FREE, false);
                // Same rectangle that mouseClicked tests, inclusive on all four edges.
                if (mx >= left + 166 && mx <= left + 210 && my >= rowY - 1 && my <= rowY + 9) {
                    g.fill(left + 166, rowY - 1, left + 210, rowY + 9, 0xFF446644);
                }
            }
            rowY += 12;
        }

        // Drawn last so the close and scroll buttons sit on top of the panel.
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button can trigger a purchase; other buttons go straight to the base
        // handling.
        if (button != 0) return super.mouseClicked(mx, my, button);
        // Widget clicks (close, scroll) are handled first and take precedence over the row hit
        // test.
        if (super.mouseClicked(mx, my, button)) return true;
        int left = (this.width - W) / 2;
        int top = (this.height - H) / 2;

        var mc = net.minecraft.client.Minecraft.getInstance();
        Set<ChunkPos> myChunks = mc.player != null ? ChunkOwnership.getOwnedChunks(mc.player.getUUID()) : Set.of();

        int rowY = top + 54;
        int end = Math.min(scrollOffset + ROWS_VISIBLE, nearbyChunks.size());

        for (int i = scrollOffset; i < end; i++) {
            ChunkPos cp = nearbyChunks.get(i);
            boolean owned = ChunkOwnership.isChunkOwned(cp);

            // Purchase button hit box
            if (!owned && mx >= left + 166 && mx <= left + 210 && my >= rowY - 1 && my <= rowY + 9) {
                // The chunk is sent packed with toLong; this screen sends the request only and
                // does not change ownership itself.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.fenravan.iv.net.c2s.ChunkPurchaseC2S(cp.toLong())
                );
                return true;
            }
            rowY += 12;
        }

        // A click that misses every widget and buy button is reported as unhandled.
        return false;
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
