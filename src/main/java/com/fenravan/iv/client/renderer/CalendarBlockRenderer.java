/*
 * Draws a calendar across a grid of connected blocks, but only from the grid's master block: a
 * plank frame, a wool paper face and text read from the block entity. The render method turns the
 * pose to match the facing, builds the frame and paper from block-atlas sprites through renderBox,
 * renderQuadFront and addVertex, then hands over to renderContent. renderContent scales into font
 * units and draws the header lines, then picks one of three layouts by grid size. Font widths and
 * the temperature text sit in static caches shared by every renderer instance.
 * ensureFontWidthCache must run before renderFullCalendar reads the width arrays.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.crypto.block.CalendarBlock;
import com.fenravan.iv.crypto.block.CalendarBlockEntity;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Block-entity renderer for the calendar. Each frame it redraws the geometry and text in immediate
 * batches; no mesh is kept between frames.
 */
public class CalendarBlockRenderer implements BlockEntityRenderer<CalendarBlockEntity> {

    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation WHITE_WOOL = ResourceLocation.withDefaultNamespace("block/white_wool");
    /**
     * One sixteenth of a block. It is both the width of each frame bar and the margin between the
     * grid edge and the paper.
     */
    private static final float FRAME_THICKNESS = 0.0625f;
    /**
     * The frame's front faces sit at this z. Paper at PAPER_OFFSET lies just behind them, and text
     * at TEXT_OFFSET lies between the paper and the frame front, so the text draws over the paper
     * without sharing its depth.
     */
    private static final float CALENDAR_DEPTH = 0.125f;
    private static final float PAPER_OFFSET = 0.115f;
    private static final float TEXT_OFFSET = 0.123f;

    private final Font font;

    // Pre-cached font width data (avoids repeated font.width calls each frame)
    private static final int[] DAY_STRING_WIDTHS = new int[32]; // day 1-31, index 0 unused
    /**
     * Filled for indices 1 to 31 only, so any day outside that range has no cached string.
     */
    private static final String[] DAY_STRINGS = new String[32];
    /**
     * Indexed by Weekday ordinal. It stays null until ensureFontWidthCache has run.
     */
    private static int[] weekdayNameWidths;
    private static boolean fontWidthsCached = false;

    // Cached status text
    private static float cachedTemperature = Float.MIN_VALUE;
    private static String cachedTempText = "";
    private static int cachedTempWidth = -1;

    /**
     * Runs its body once for the class's lifetime, guarded by the static flag. It measures with
     * the font of whichever instance calls it first.
     */
    private void ensureFontWidthCache() {
        if (fontWidthsCached) return;
        for (int i = 1; i <= 31; i++) {
            DAY_STRINGS[i] = String.valueOf(i);
            DAY_STRING_WIDTHS[i] = font.width(DAY_STRINGS[i]);
        }
        TimeSystem.Weekday[] weekdays = TimeSystem.Weekday.values();
        weekdayNameWidths = new int[weekdays.length];
        for (int i = 0; i < weekdays.length; i++) {
            weekdayNameWidths[i] = font.width(weekdays[i].shortName);
        }
        fontWidthsCached = true;
    }

    public CalendarBlockRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    @Override
    public void render(CalendarBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // A removed entity can still reach the renderer for a frame, so it is skipped here.
        if (blockEntity == null || blockEntity.isRemoved()) return;

        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof CalendarBlock)) return;
        // Only the master block draws, and it draws the whole connected group. Without this check,
        // every block in the grid would draw its own copy.
        if (!state.getValue(CalendarBlock.MASTER)) return;

        Direction facing = state.getValue(CalendarBlock.FACING);
        int width = blockEntity.getConnectedWidth();
        int height = blockEntity.getConnectedHeight();

        // The push/pop pair keeps the facing transform from leaking into the renderers that draw
        // next.
        poseStack.pushPose();

        applyFacingTransform(poseStack, facing, width, height);
        renderFrame(poseStack, buffer, packedLight, width, height);
        renderPaper(poseStack, buffer, packedLight, width, height);
        renderContent(poseStack, buffer, blockEntity, width, height, packedLight);

        poseStack.popPose();
    }

    private void applyFacingTransform(PoseStack poseStack, Direction facing, int gridWidth, int gridHeight) {
        // The grid is drawn from this block's row downward. For example, height 3 gives yOffset
        // -2, so the group covers y from -2 to 1 relative to this block's origin.
        float yOffset = 1 - gridHeight;
        switch (facing) {
            case NORTH -> {
                // The group is rotated 180 degrees about Y and then shifted by 1 on X and
                // by 1 on Z, so that its front faces north while still covering the grid.
                poseStack.translate(1, yOffset, 1);
                poseStack.mulPose(Axis.YP.rotationDegrees(180));
            }
            // Needs no rotation. The grid already extends along +X and faces +Z from the block
            // origin.
            case SOUTH -> poseStack.translate(0, yOffset, 0);
            case WEST -> {
                poseStack.translate(1, yOffset, 0);
                poseStack.mulPose(Axis.YP.rotationDegrees(-90));
            }
            case EAST -> {
                poseStack.translate(0, yOffset, 1);
                poseStack.mulPose(Axis.YP.rotationDegrees(90));
            }
            // Covers UP and DOWN, which get no turn, so a calendar in either state draws
            // unrotated.
            default -> {}
        }
    }

    private void renderFrame(PoseStack poseStack, MultiBufferSource buffer, int packedLight, int width, int height) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite frameSprite = getSprite(OAK_PLANKS);

        float w = width, h = height, ft = FRAME_THICKNESS, depth = CALENDAR_DEPTH;
        Matrix4f matrix = poseStack.last().pose();

        // Bottom bar across the full width. The next line is the top bar. The two side bars then
        // fill only the height between those bars, so the corners are not drawn twice. For a 2x1
        // grid, each side bar is 0.875 tall and starts at y 0.0625.
        renderBox(consumer, matrix,            0,     0,        0, w,            ft,             depth, frameSprite, packedLight);
        renderBox(consumer, matrix,            0, h - ft,       0, w,            ft,             depth, frameSprite, packedLight);
        renderBox(consumer, matrix,            0,     ft,       0, ft,           h - ft * 2,     depth, frameSprite, packedLight);
        renderBox(consumer, matrix,      w - ft,     ft,       0, ft,           h - ft * 2,     depth, frameSprite, packedLight);
    }

    private void renderPaper(PoseStack poseStack, MultiBufferSource buffer, int packedLight, int width, int height) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite paperSprite = getSprite(WHITE_WOOL);

        float ft = FRAME_THICKNESS;
        float innerX = ft, innerY = ft;
        // The inside of the frame. For a 3x2 grid it is 2.875 by 1.875, starting one frame
        // thickness in from the lower-left corner.
        float innerW = width - ft * 2, innerH = height - ft * 2;
        float paperZ = PAPER_OFFSET;

        Matrix4f matrix = poseStack.last().pose();
        renderQuadFront(consumer, matrix, innerX, innerY, paperZ, innerW, innerH, paperSprite, packedLight);
    }

    private void renderContent(PoseStack poseStack, MultiBufferSource buffer, CalendarBlockEntity blockEntity,
                              int width, int height, int packedLight) {
        poseStack.pushPose();

        // Position text slightly in front of paper
        float ft = FRAME_THICKNESS;
        float contentW = width - ft * 2;
        float contentH = height - ft * 2;
        // Moves the origin to the centre of the paper, so every text x below is centred on 0.
        poseStack.translate(ft + contentW / 2f, ft + contentH / 2f, TEXT_OFFSET);

        // Scale text based on size
        float scale = 0.01f * Math.min(width, height);
        // Negating y flips the font's downward y axis to match the world's upward one, so negative
        // font y means nearer the top. The factor follows the smaller grid side. For a 2x3 grid,
        // scale is 0.02.
        poseStack.scale(scale, -scale, scale);

        // Read display data from CalendarBlockEntity
        TimeSystem.Month month = blockEntity.getDisplayMonth();
        int year = blockEntity.getDisplayYear();
        int currentDay = blockEntity.getDisplayDay();
        TimeSystem.Season season = blockEntity.getDisplaySeason();
        TimeSystem.Weekday weekday = blockEntity.getDisplayWeekday();
        float temperature = blockEntity.getDisplayTemperature();

        // Half the paper size in font units. In the 2x3 example, halfH is 2.875 / 0.02 / 2 =
        // 71.875, so -halfH + 5 sits 5 font units below the top edge.
        float halfH = (contentH / scale) / 2f;
        float halfW = (contentW / scale) / 2f;

        // Draw header (month + year)
        String header = month.germanName + " " + year;
        int headerColor = getSeasonColor(season);
        float headerX = -font.width(header) / 2f;
        font.drawInBatch(header, headerX, -halfH + 5f, headerColor, false,
            poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        // Draw season name
        String seasonText = season.germanName;
        float seasonX = -font.width(seasonText) / 2f;
        font.drawInBatch(seasonText, seasonX, -halfH + 15f, 0xFF888888, false,
            poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        // Cache temperature text; it is only reformatted when the value changes
        ensureFontWidthCache();
        // Compares the exact float, so any change at all, however small, reformats the text and
        // measures its width again.
        if (temperature != cachedTemperature) {
            cachedTemperature = temperature;
            cachedTempText = String.format("%.1f°C", temperature);
            cachedTempWidth = font.width(cachedTempText);
        }
        String tempText = cachedTempText;
        float tempX = -cachedTempWidth / 2f;
        int tempColor = getTemperatureColor(temperature);
        font.drawInBatch(tempText, tempX, -halfH + 25f, tempColor, false,
            poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        // Both sides at least 2 gives the month grid. Both sides 1 gives the minimal view. A strip
        // such as 1x3 or 3x1 gives the compact view.
        if (width >= 2 && height >= 2) {
            renderFullCalendar(poseStack, buffer, month, year, currentDay, weekday, halfW, halfH, packedLight);
        } else if (width < 2 && height < 2) {
            renderMinimalCalendar(poseStack, buffer, currentDay, weekday, month, halfH, packedLight);
        } else {
            renderCompactCalendar(poseStack, buffer, month, currentDay, weekday, halfW, halfH, packedLight);
        }

        poseStack.popPose();
    }

    private void renderFullCalendar(PoseStack poseStack, MultiBufferSource buffer,
                                     TimeSystem.Month month, int year, int currentDay,
                                     TimeSystem.Weekday weekday, float halfW, float halfH, int packedLight) {
        // The weekday header starts 40 units below the top, under the month, season and
        // temperature lines. Seven cells of width 11 span 77 units, so startX is -38.5.
        float startY = -halfH + 40f;
        float cellWidth = 11f;
        float cellHeight = 9f;
        float startX = -(cellWidth * 7) / 2f;

        TimeSystem.Weekday[] weekdays = TimeSystem.Weekday.values();

        // Reads seven weekday entries and their cached widths, so Weekday needs at least seven
        // constants and the width cache must already be filled.
        for (int i = 0; i < 7; i++) {
            String dayName = weekdays[i].shortName;
            float x = startX + i * cellWidth + (cellWidth - weekdayNameWidths[i]) / 2f;
            font.drawInBatch(dayName, x, startY, 0xFF555555, false,
                poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        }

        startY += cellHeight + 2f;
        TimeSystem.Weekday firstDay = getFirstDayOfMonth(month, year);
        int daysInMonth = TimeSystem.getDaysInMonth(month, year);
        // Column 0 is the first Weekday constant. The first day of the month is placed under the
        // column of its own weekday.
        int dayOffset = firstDay.ordinal();

        for (int i = 0; i < daysInMonth; i++) {
            // Example with offset 3: day 1 goes to column 3 of row 0, and day 5 (gridPos 7) wraps
            // to column 0 of row 1. With offset 6 and 31 days, the last day lands in row 5, making
            // six rows.
            int gridPos = i + dayOffset;
            int col = gridPos % 7;
            int row = gridPos / 7;
            float x = startX + col * cellWidth;
            float y = startY + row * cellHeight;

            int day = i + 1;
            // Relies on daysInMonth being at most 31, the top index of the cached day arrays.
            String dayStr = DAY_STRINGS[day];
            float textX = x + (cellWidth - DAY_STRING_WIDTHS[day]) / 2f;

            // Only the day equal to currentDay is drawn in the highlight colour. If currentDay
            // lies outside this month's range, no day is highlighted.
            int color = (day == currentDay) ? 0xFFFF0000 : 0xFFFFFFFF;
            font.drawInBatch(dayStr, textX, y, color, false,
                poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        }
    }

    private void renderCompactCalendar(PoseStack poseStack, MultiBufferSource buffer,
                                       TimeSystem.Month month, int currentDay,
                                       TimeSystem.Weekday weekday, float halfW, float halfH, int packedLight) {
        String dateStr = weekday.shortName + ", " + currentDay + ". " + month.germanName;
        float dateX = -font.width(dateStr) / 2f;
        font.drawInBatch(dateStr, dateX, -halfH + 40f, 0xFFFFFFFF, false,
            poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        String dayNumber = String.valueOf(currentDay);
        poseStack.pushPose();
        // Scales x and y by 2.5. The y below is divided by 2.5 so the big number still lands 55
        // unscaled units below the top, and centring by half the unscaled width stays correct
        // because x is scaled too.
        poseStack.scale(2.5f, 2.5f, 1f);
        float bigDayX = -font.width(dayNumber) / 2f;
        font.drawInBatch(dayNumber, bigDayX, (-halfH + 55f) / 2.5f, 0xFFFF0000, false,
            poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.popPose();
    }

    private void renderMinimalCalendar(PoseStack poseStack, MultiBufferSource buffer,
                                       int currentDay, TimeSystem.Weekday weekday,
                                       TimeSystem.Month month, float halfH, int packedLight) {
        String dateStr = weekday.shortName;
        float dateX = -font.width(dateStr) / 2f;
        font.drawInBatch(dateStr, dateX, -halfH + 38f, 0xFFAAAAAA, false,
            poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        String dayNumber = String.valueOf(currentDay);
        poseStack.pushPose();
        // Same placement as the compact view, using a factor of 3.5 instead. The number still sits
        // 55 units below the top before scaling.
        poseStack.scale(3.5f, 3.5f, 1f);
        float bigDayX = -font.width(dayNumber) / 2f;
        font.drawInBatch(dayNumber, bigDayX, (-halfH + 55f) / 3.5f, 0xFFFF0000, false,
            poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.popPose();
    }

    /**
     * Emits six four-vertex faces for the axis-aligned box from (x, y, z) to (x+width, y+height,
     * z+depth). Each face stretches the whole sprite and carries its outward normal.
     */
    private void renderBox(VertexConsumer consumer, Matrix4f matrix,
                          float x, float y, float z, float width, float height, float depth,
                          TextureAtlasSprite sprite, int light) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        float x2 = x + width, y2 = y + height, z2 = z + depth;

        // The front face lies at z2, the frame's front. The back face at z faces -Z.
        addVertex(consumer, matrix, x,     y,      z2, u0, v1, 0, 0, 1, light); // Front
        addVertex(consumer, matrix, x2,    y,      z2, u1, v1, 0, 0, 1, light);
        addVertex(consumer, matrix, x2,    y2,     z2, u1, v0, 0, 0, 1, light);
        addVertex(consumer, matrix, x,     y2,     z2, u0, v0, 0, 0, 1, light);

        addVertex(consumer, matrix, x2,    y,      z, u0, v1, 0, 0, -1, light); // Back
        addVertex(consumer, matrix, x,     y,      z, u1, v1, 0, 0, -1, light);
        addVertex(consumer, matrix, x,     y2,     z, u1, v0, 0, 0, -1, light);
        addVertex(consumer, matrix, x2,    y2,     z, u0, v0, 0, 0, -1, light);

        addVertex(consumer, matrix, x,     y2,     z,  u0, v1, 0, 1, 0, light); // Top
        addVertex(consumer, matrix, x,     y2,     z2, u0, v0, 0, 1, 0, light);
        addVertex(consumer, matrix, x2,    y2,     z2, u1, v0, 0, 1, 0, light);
        addVertex(consumer, matrix, x2,    y2,     z,  u1, v1, 0, 1, 0, light);

        addVertex(consumer, matrix, x,     y,      z2, u0, v0, 0, -1, 0, light); // Bottom
        addVertex(consumer, matrix, x,     y,      z, u0, v1, 0, -1, 0, light);
        addVertex(consumer, matrix, x2,    y,      z, u1, v1, 0, -1, 0, light);
        addVertex(consumer, matrix, x2,    y,      z2, u1, v0, 0, -1, 0, light);

        addVertex(consumer, matrix, x2,    y,      z,  u0, v1, 1, 0, 0, light); // East
        addVertex(consumer, matrix, x2,    y,      z2, u1, v1, 1, 0, 0, light);
        addVertex(consumer, matrix, x2,    y2,     z2, u1, v0, 1, 0, 0, light);
        addVertex(consumer, matrix, x2,    y2,     z,  u0, v0, 1, 0, 0, light);

        addVertex(consumer, matrix, x,     y,      z2, u0, v1, -1, 0, 0, light); // West
        addVertex(consumer, matrix, x,     y2,     z2, u0, v0, -1, 0, 0, light);
        addVertex(consumer, matrix, x,     y2,     z,  u1, v0, -1, 0, 0, light);
        addVertex(consumer, matrix, x,     y,      z,  u1, v1, -1, 0, 0, light);
    }

    /**
     * One quad facing +Z. v1 sits at the bottom edge and v0 at the top, so the sprite appears
     * upright in the flipped-to-world y axis.
     */
    private void renderQuadFront(VertexConsumer consumer, Matrix4f matrix,
                                  float x, float y, float z, float width, float height,
                                  TextureAtlasSprite sprite, int light) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        addVertex(consumer, matrix, x, y, z, u0, v1, 0, 0, 1, light);
        addVertex(consumer, matrix, x + width, y, z, u1, v1, 0, 0, 1, light);
        addVertex(consumer, matrix, x + width, y + height, z, u1, v0, 0, 0, 1, light);
        addVertex(consumer, matrix, x, y + height, z, u0, v0, 0, 0, 1, light);
    }

    private void addVertex(VertexConsumer consumer, Matrix4f matrix,
                          float x, float y, float z, float u, float v,
                          float nx, float ny, float nz, int light) {
        // Vertex colour is opaque white, so the sprite texture is shown unchanged, with no overlay
        // and with the light passed in.
        consumer.addVertex(matrix, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(nx, ny, nz);
    }

    /**
     * Adds the lengths of every month with a smaller number to 1. For month number 3, that gives 1
     * + days of month 1 + days of month 2. The order comes from number, not enum order, and the
     * result is the weekday of that day of the year.
     */
    private TimeSystem.Weekday getFirstDayOfMonth(TimeSystem.Month month, int year) {
        int dayOfYear = 1;
        for (TimeSystem.Month m : TimeSystem.Month.values()) {
            if (m.number < month.number) {
                dayOfYear += TimeSystem.getDaysInMonth(m, year);
            }
        }
        return TimeSystem.Weekday.fromDayOfYear(dayOfYear, year);
    }

    private int getSeasonColor(TimeSystem.Season season) {
        // The switch expression names all four seasons, so it needs no default.
        return switch (season) {
            case SPRING -> 0xFF88CC88;
            case SUMMER -> 0xFFFFCC44;
            case AUTUMN -> 0xFFCC8844;
            case WINTER -> 0xFF88CCFF;
        };
    }

    /**
     * Each band includes its upper bound: exactly 10 takes the third colour and 10.1 takes the
     * fourth. Anything above 30 takes the last colour.
     */
    private int getTemperatureColor(float temp) {
        if (temp <= -10) return 0xFF4488FF;
        if (temp <= 0) return 0xFF88BBFF;
        if (temp <= 10) return 0xFF88DDAA;
        if (temp <= 20) return 0xFFBBDD44;
        if (temp <= 30) return 0xFFFFAA44;
        return 0xFFFF4444;
    }

    @Override
    public boolean shouldRenderOffScreen(CalendarBlockEntity blockEntity) {
        // A grid wider or taller than one block reaches past the master block's bounds. It keeps
        // rendering even when the master block itself is out of view, so the whole calendar does
        // not vanish.
        return blockEntity.getConnectedWidth() > 1 || blockEntity.getConnectedHeight() > 1;
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks beyond which this renderer no longer draws.
        return 64;
    }
}
