/*
 * Draws a circular minimap in the top-right corner of the HUD. Each frame, render() stores the
 * interpolated player position, yaw and pixels-per-chunk scale in frame* fields, and every helper
 * reads those fields. The terrain is cached as a GPU vertex buffer in screen space and is rebuilt
 * only when a cache key changes. Chunk ownership and alliance data are rescanned at most once per
 * second into maps that are reused between scans. Overlays and markers are drawn inside a scissor
 * rectangle around the circle. The balance text, the plank border ring and the N/S/W/E letters are
 * drawn after the scissor is turned off.
 */
package com.fenravan.iv.client.minimap;

import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.economy.ChunkOwnership;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;

/**
 * Renders the minimap on the HUD overlay with performance optimizations
 */
public class MinimapRenderer {
    
    /**
     * Diameter in GUI pixels at 100 percent scale. getScaledMinimapSize multiplies it by the
     * configured percentage, so 75 percent gives 96 and a radius of 48.
     */
    private static final int BASE_MINIMAP_SIZE = 128;
    /**
     * Gap in GUI pixels between the circle and the right screen edge. The same gap, plus the
     * configured Y offset, sits above the circle.
     */
    private static final int MINIMAP_MARGIN = 10;
    
    // Vanilla oak plank texture used for the border ring and alliance shields.
    private static final ResourceLocation OAK_PLANKS_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/block/oak_planks.png");
    
    /**
     * Shared manager that supplies the enabled flag, explored-chunk checks, chunk colours, the
     * colour data version and village centres. It is fetched once in the constructor.
     */
    private final MinimapManager manager;

    /**
     * Balance last formatted into cachedBalanceText. The Long.MIN_VALUE start value makes the
     * first renderCurrencyV call format the text, and later calls reformat only when the balance
     * changes.
     */
    private long lastDisplayedBalance = Long.MIN_VALUE;
    private String cachedBalanceText = "";

    /**
     * Minimum gap between two ownership rescans. render() compares it against
     * nextOwnershipUpdateMillis, so the scan runs about once per second no matter the frame rate.
     */
    private static final long OWNERSHIP_UPDATE_INTERVAL_MS = 1000;
    private long nextOwnershipUpdateMillis = 0;
    /**
     * Set by updateOwnershipCache when any scanned chunk has an owner. When it is false, render()
     * skips the shield, border and name passes entirely.
     */
    private boolean hasAnyOwnedChunks = false;
    /**
     * The three cached* maps are the same objects as the reusable* maps once a scan has run.
     * Clearing a reusable map therefore empties what the renderers read until the scan refills it.
     * The empty start values are read-only, and clearGpuCaches puts them back.
     */
    private Map<UUID, Set<ChunkPos>> cachedAllianceChunks = Collections.emptyMap();
    private Map<UUID, Set<Long>> cachedAllianceChunkLongs = Collections.emptyMap();
    private Map<UUID, List<ChunkPos>> cachedPlayerChunks = Collections.emptyMap();
    /**
     * These maps are reused on every scan so each rescan does not allocate fresh maps. Lists and
     * sets are created only for owners or alliances that are new in that scan.
     */
    private final Map<UUID, Set<ChunkPos>> reusableAllianceMap = new HashMap<>();
    private final Map<UUID, List<ChunkPos>> reusablePlayerMap = new HashMap<>();
    private final Map<UUID, Set<Long>> reusableLongMap = new HashMap<>();

    /**
     * Radius the circle tables were last built for. The start value of -1 forces a build on the
     * first ensureCircleCache call.
     */
    private int cachedCircleRadius = -1;
    private static final int CIRCLE_BG_SEGMENTS = 64;
    private static final int CIRCLE_BORDER_SEGMENTS = 32;
    
    /**
     * These are unit-circle cosine and sine tables with SEGMENTS+1 entries each. The last entry
     * repeats angle 2π, so loops can read i+1 for the final segment and closed strips end where
     * they began.
     */
    private float[] circleBgCos;
    private float[] circleBgSin;
    private float[] circleBorderCos;
    private float[] circleBorderSin;

    /**
     * Per-frame snapshot written by render() before any helper runs. The 8 and 10 defaults are
     * kept whenever reading the config throws.
     */
    private int frameViewDistance = 8;
    private int frameYOffset = 10;
    private double framePlayerX;
    private double framePlayerZ;
    private float framePlayerYaw;
    /**
     * These are fractional chunk coordinates (block / 16), used for smooth placement of markers.
     * The *Int pair below holds the floored chunk that the terrain, selection and ownership grids
     * are centred on.
     */
    private double framePlayerChunkX;
    private double framePlayerChunkZ;
    private int framePlayerChunkXInt;
    private int framePlayerChunkZInt;
    /**
     * Screen pixels per chunk, equal to radius / frameViewDistance. For example, radius 64 and
     * view distance 8 give 8 pixels per chunk.
     */
    private float frameScale;

    /**
     * Throttle for rebuilds that are caused only by colour data version changes. The other cache
     * keys trigger a rebuild on the very next frame.
     */
    private static final long TERRAIN_CACHE_REFRESH_MS = 200;
    /**
     * Cached terrain mesh. Its vertices are in unrotated screen space, and the player rotation is
     * applied at draw time through the pose matrix, so turning the view does not force a rebuild.
     */
    private VertexBuffer terrainVertexBuffer;
    private boolean terrainVertexBufferHasVertices = false;
    private long nextTerrainCacheRefreshMillis = 0;
    /**
     * These terrain cache keys record the state the buffer was built for. needsTerrainCacheRebuild
     * compares each one to the current frame. The sentinel starts (empty dimension, MIN_VALUE, -1,
     * NaN) make sure the first comparison asks for a build.
     */
    private String terrainCacheDimension = "";
    private int terrainCacheCenterX = Integer.MIN_VALUE;
    private int terrainCacheCenterY = Integer.MIN_VALUE;
    private int terrainCacheRadius = -1;
    private int terrainCacheViewDistance = -1;
    private int terrainCachePlayerChunkX = Integer.MIN_VALUE;
    private int terrainCachePlayerChunkZ = Integer.MIN_VALUE;
    private float terrainCacheScale = Float.NaN;

    /**
     * Colour data version that was current at the last rebuild. A different value from
     * manager.getColorDataVersion() means chunk colours changed, and a rebuild follows once the
     * 200 ms throttle allows.
     */
    private long terrainCacheColorVersion = Long.MIN_VALUE;

    /**
     * Binds this renderer to the single MinimapManager instance. No GPU resources are created
     * here; the terrain buffer is made lazily on the first rebuild that has vertices.
     */
    public MinimapRenderer() {
        this.manager = MinimapManager.getInstance();
    }

    /**
     * Frees the terrain vertex buffer and puts every terrain and ownership cache key back to its
     * start value. The next render() then rebuilds the terrain and rescans ownership straight
     * away. The circle tables and the reusable maps are left as they are.
     */
    public void clearGpuCaches() {
        if (terrainVertexBuffer != null) {
            // close() releases the GPU buffer, and the null assignment makes
            // rebuildTerrainVertexBuffer create a new one when it needs it.
            terrainVertexBuffer.close();
            terrainVertexBuffer = null;
        }
        terrainVertexBufferHasVertices = false;
        nextTerrainCacheRefreshMillis = 0;
        terrainCacheDimension = "";
        terrainCacheCenterX = Integer.MIN_VALUE;
        terrainCacheCenterY = Integer.MIN_VALUE;
        terrainCacheRadius = -1;
        terrainCacheViewDistance = -1;
        terrainCachePlayerChunkX = Integer.MIN_VALUE;
        terrainCachePlayerChunkZ = Integer.MIN_VALUE;
        terrainCacheScale = Float.NaN;
        terrainCacheColorVersion = Long.MIN_VALUE;
        nextOwnershipUpdateMillis = 0;
        hasAnyOwnedChunks = false;
        cachedAllianceChunks = Collections.emptyMap();
        cachedAllianceChunkLongs = Collections.emptyMap();
        cachedPlayerChunks = Collections.emptyMap();
    }

    /**
     * Fills the cosine and sine tables for the 64-segment background and the 32-segment border.
     * Both draw methods multiply the entries by their own radii. The early return means the trig
     * runs only on the first call and when the radius changes.
     */
    private void ensureCircleCache(int radius) {
        if (radius == cachedCircleRadius) return;
        cachedCircleRadius = radius;

        circleBgCos = new float[CIRCLE_BG_SEGMENTS + 1];
        circleBgSin = new float[CIRCLE_BG_SEGMENTS + 1];
        for (int i = 0; i <= CIRCLE_BG_SEGMENTS; i++) {
            // The angle steps by 2π / segments, so index 0 is 0 radians and index
            // CIRCLE_BG_SEGMENTS is 2π. The fan and line strips therefore close on the starting
            // point.
            float angle = (float)(2 * Math.PI * i / CIRCLE_BG_SEGMENTS);
            circleBgCos[i] = (float)Math.cos(angle);
            circleBgSin[i] = (float)Math.sin(angle);
        }

        circleBorderCos = new float[CIRCLE_BORDER_SEGMENTS + 1];
        circleBorderSin = new float[CIRCLE_BORDER_SEGMENTS + 1];
        for (int i = 0; i <= CIRCLE_BORDER_SEGMENTS; i++) {
            float angle = (float)(2 * Math.PI * i / CIRCLE_BORDER_SEGMENTS);
            circleBorderCos[i] = (float)Math.cos(angle);
            circleBorderSin[i] = (float)Math.sin(angle);
        }
    }

    /**
     * Rebuilds the owner-to-chunks and alliance-to-chunks maps for a square of chunks around the
     * player's floored chunk. It uses ChunkOwnership for owners and the alliance manager for
     * membership. The radius parameter is not read; the scan size comes from frameViewDistance.
     */
    private void updateOwnershipCache(Minecraft mc, int radius) {
        if (mc.player == null || mc.level == null) {
            hasAnyOwnedChunks = false;
            return;
        }

        int playerChunkX = framePlayerChunkXInt;
        int playerChunkZ = framePlayerChunkZInt;
        // The scan reaches two chunks past the view distance. For example, view distance 8 gives a
        // 37 by 37 grid, which is 1369 lookups per scan.
        int chunksRadius = frameViewDistance + 2;

        // This is reset before the scan so the flag reflects only this pass. If no chunk in range
        // has an owner, the ownership overlays are skipped.
        hasAnyOwnedChunks = false;

        // Inner collections are cleared before the maps themselves. The cached* fields alias these
        // maps, so the previous scan's data is gone before the refill begins.
        for (Set<ChunkPos> set : reusableAllianceMap.values()) set.clear();
        for (List<ChunkPos> list : reusablePlayerMap.values()) list.clear();
        for (Set<Long> set : reusableLongMap.values()) set.clear();
        reusableAllianceMap.clear();
        reusablePlayerMap.clear();
        reusableLongMap.clear();

        com.fenravan.iv.diplomacy.AllianceManager allianceManager =
                com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();

        for (int x = -chunksRadius; x <= chunksRadius; x++) {
            for (int z = -chunksRadius; z <= chunksRadius; z++) {
                int cx = playerChunkX + x;
                int cz = playerChunkZ + z;
                // ChunkPos.asLong packs x and z into a single long key. The same packed form is
                // stored in reusableLongMap so renderChunkBordersOnMinimap can test for neighbours
                // without building ChunkPos objects.
                long chunkKey = ChunkPos.asLong(cx, cz);

                UUID ownerUUID = ChunkOwnership.getChunkOwner(chunkKey);
                if (ownerUUID != null) {
                    hasAnyOwnedChunks = true;
                    ChunkPos chunkPos = new ChunkPos(cx, cz);
                    // Every owned chunk is recorded under its owner. Only owners with an alliance
                    // id are also recorded in the two alliance maps, so chunks of owners without
                    // an alliance get names but no shield or border.
                    reusablePlayerMap.computeIfAbsent(ownerUUID, k -> new ArrayList<>()).add(chunkPos);

                    UUID allianceId = allianceManager.getAllianceId(ownerUUID);
                    if (allianceId != null) {
                        reusableAllianceMap.computeIfAbsent(allianceId, k -> new HashSet<>()).add(chunkPos);
                        reusableLongMap.computeIfAbsent(allianceId, k -> new HashSet<>()).add(ChunkPos.asLong(cx, cz));
                    }
                }
            }
        }

        // The cached fields are pointed at the refilled maps. They alias the reusable maps, so
        // these assignments matter only after clearGpuCaches has reset the fields to empty maps.
        cachedAllianceChunks = reusableAllianceMap;
        cachedPlayerChunks = reusablePlayerMap;
        cachedAllianceChunkLongs = reusableLongMap;
    }

    /**
     * Turns the configured scale percentage into a diameter in GUI pixels using integer division.
     * For example, 75 percent gives 128 * 75 / 100 = 96. When reading the config throws
     * IllegalStateException, it returns a fixed 76.
     */
    private int getScaledMinimapSize() {
        try {
            int scalePercent = IVConfig.MINIMAP_SCALE_PERCENT.get();
            return (BASE_MINIMAP_SIZE * scalePercent) / 100;
        } catch (IllegalStateException e) {
            return 76;
        }
    }

    
    /**
     * Entry point for each HUD frame. It returns early when the minimap is disabled, when there is
     * no player or level, or when the GUI is hidden. Otherwise it fills the frame* snapshot,
     * places the circle and draws the layers from back to front. Helpers rely on this snapshot, so
     * it has to be written before any of them is called.
     */
    public void render(GuiGraphics graphics, float partialTick) {
        if (!manager.isEnabled()) {
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        
        // Don't render if the HUD is hidden (F1 mode, etc.)
        if (mc.options.hideGui) {
            return;
        }
        
        Player player = mc.player;
        
        // Each config read is wrapped separately so that one failure leaves that value at its
        // previous frame's value (first 8 and 10) and does not stop the frame.
        try { frameViewDistance = IVConfig.MINIMAP_HUD_VIEW_DISTANCE.get(); } catch (IllegalStateException ignored) {}
        try { frameYOffset = IVConfig.MINIMAP_Y_OFFSET.get(); } catch (IllegalStateException ignored) {}

        // Position and yaw are interpolated between the last tick and the current one using
        // partialTick, so the map moves smoothly between game ticks.
        framePlayerX = player.xOld + (player.getX() - player.xOld) * partialTick;
        framePlayerZ = player.zOld + (player.getZ() - player.zOld) * partialTick;
        framePlayerYaw = player.yRotO + (player.getYRot() - player.yRotO) * partialTick;
        framePlayerChunkX = framePlayerX / 16.0;
        framePlayerChunkZ = framePlayerZ / 16.0;
        // Mth.floor gives the right chunk for negative coordinates. For example, x = -1 gives
        // -1/16 = -0.0625, which floors to chunk -1, whereas an int cast would give 0.
        framePlayerChunkXInt = Mth.floor(framePlayerX / 16.0);
        framePlayerChunkZInt = Mth.floor(framePlayerZ / 16.0);

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int minimapSize = getScaledMinimapSize();
        int radius = minimapSize / 2;
        // Pixels per chunk, chosen so that frameViewDistance chunks span the radius. For example,
        // radius 48 and view distance 8 give 6 pixels per chunk.
        frameScale = (float)radius / frameViewDistance;

        // Anchors the circle to the top-right corner. For example, width 480 and radius 64 give
        // centerX 480 - 64 - 10 = 406, and a Y offset of 10 gives centerY 64 + 10 + 10 = 84.
        int centerX = screenWidth - radius - MINIMAP_MARGIN;
        int centerY = radius + MINIMAP_MARGIN + frameYOffset;

        // The circle tables must be ready before the background and border, which index them, are
        // drawn.
        ensureCircleCache(radius);
        renderCircleBackground(graphics, centerX, centerY, radius);

        // Scissor coordinates are in framebuffer pixels with the origin at the bottom-left, so GUI
        // values are multiplied by the GUI scale and Y is flipped against the window height. For
        // example, GUI scale 2, centerX 406 and radius 64 give x 684 and a width of 256.
        double guiScale = mc.getWindow().getGuiScale();
        int scissorX = (int)((centerX - radius) * guiScale);
        int scissorY = (int)(mc.getWindow().getHeight() - (centerY + radius) * guiScale);
        int scissorWidth = (int)(radius * 2 * guiScale);
        int scissorHeight = (int)(radius * 2 * guiScale);
        // Everything until disableScissor is clipped to the circle's bounding square. The square,
        // not the circle, is the clip area, which is why the helpers also run their own distance
        // checks.
        RenderSystem.enableScissor(scissorX, scissorY, scissorWidth, scissorHeight);

        long nowMillis = System.currentTimeMillis();
        // The next time is set before the scan runs, so a scan that throws does not cause a retry
        // on every frame.
        if (nowMillis >= nextOwnershipUpdateMillis) {
            nextOwnershipUpdateMillis = nowMillis + OWNERSHIP_UPDATE_INTERVAL_MS;
            updateOwnershipCache(mc, radius);
        }

        // Terrain is drawn first and the selection tint next, so the later overlays and markers
        // sit on top of both.
        renderCachedMinimapContent(graphics, mc, centerX, centerY, radius, nowMillis);
        renderSelectedChunksOnMinimap(graphics, mc, centerX, centerY, radius);

        // Shields, alliance borders and names all read the ownership caches, so they are skipped
        // while the last scan found no owned chunk.
        if (hasAnyOwnedChunks) {
            renderAllianceShieldsOnMinimap(graphics, mc, centerX, centerY, radius);
            renderChunkBordersOnMinimap(graphics, mc, centerX, centerY, radius);
            renderPlayerNamesOnMinimap(graphics, mc, centerX, centerY, radius);
        }

        renderEntityMarkers(graphics, mc, centerX, centerY, radius);
        renderSpyMarkers(graphics, mc, centerX, centerY, radius);
        renderVillageCenters(graphics, mc, centerX, centerY, radius);

        renderRentalStorageMarkers(graphics, mc, centerX, centerY, radius);

        // The player marker is drawn last inside the clip so the face and arrow stay above every
        // other marker at the centre.
        renderPlayerMarker(graphics, mc.player, centerX, centerY, partialTick);

        // The scissor is turned off before the balance text, the border ring and the letters,
        // because all three lie outside the circle's bounding square.
        RenderSystem.disableScissor();

        renderCurrencyV(graphics, centerX, centerY, radius);
        renderCircleBorder(graphics, centerX, centerY, radius);
        renderCardinalDirections(graphics, centerX, centerY, radius);
    }
    
    /**
     * Fills the disc with a translucent black triangle fan. The centre vertex is added first,
     * followed by 65 rim vertices taken from the 64-segment table, with the last one repeating the
     * first so the fan closes.
     */
    private void renderCircleBackground(GuiGraphics graphics, int centerX, int centerY, int radius) {
        PoseStack poseStack = graphics.pose();
        
        poseStack.pushPose();
        
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, 
                DefaultVertexFormat.POSITION_COLOR);
        
        buffer.addVertex(matrix, centerX, centerY, 0.0f).setColor(0, 0, 0, 200);
        
        for (int i = 0; i <= CIRCLE_BG_SEGMENTS; i++) {
            float x = centerX + radius * circleBgCos[i];
            float y = centerY + radius * circleBgSin[i];
            buffer.addVertex(matrix, x, y, 0.0f).setColor(0, 0, 0, 200);
        }
        
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
        
        poseStack.popPose();
    }
    
    /**
     * Draws the cached terrain buffer rotated around the centre by the player's yaw. Before that,
     * it asks the manager to load stored data for the area and rebuilds the buffer when a cache
     * key has changed.
     */
    private void renderCachedMinimapContent(GuiGraphics graphics, Minecraft mc, 
                                            int centerX, int centerY, int radius, long nowMillis) {
        if (mc.player == null || mc.level == null) return;

        int storedRadius = frameViewDistance + 1;
        // The requested window is one chunk wider than the view distance on each side, matching
        // the grid that rebuildTerrainVertexBuffer iterates, so stored data is loaded before the
        // rebuild reads it.
        manager.ensureStoredRegionsLoadedForArea(
                mc.level,
                framePlayerChunkXInt - storedRadius,
                framePlayerChunkXInt + storedRadius,
                framePlayerChunkZInt - storedRadius,
                framePlayerChunkZInt + storedRadius);

        if (needsTerrainCacheRebuild(mc, centerX, centerY, radius, nowMillis)) {
            rebuildTerrainVertexBuffer(mc, centerX, centerY, radius, nowMillis);
        }

        // No draw happens when the last rebuild produced no vertices (nothing explored in range)
        // or when no buffer exists yet.
        if (!terrainVertexBufferHasVertices || terrainVertexBuffer == null) {
            return;
        }

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        ShaderInstance shader = RenderSystem.getShader();
        // The buffer is drawn only when a shader is bound. The pose matrix carries the rotation,
        // and the projection comes from RenderSystem.
        if (shader != null) {
            terrainVertexBuffer.bind();
            terrainVertexBuffer.drawWithShader(poseStack.last().pose(), RenderSystem.getProjectionMatrix(), shader);
            VertexBuffer.unbind();
        }
        
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * Returns true when any terrain cache key differs from the current frame. The keys are
     * dimension, circle centre, radius, view distance, floored player chunk and scale (with a
     * 0.001 tolerance, where NaN means never built). A colour data change counts only once the
     * refresh time has passed.
     */
    private boolean needsTerrainCacheRebuild(Minecraft mc, int centerX, int centerY, int radius, long nowMillis) {
        if (mc.level == null) return false;
        String dimension = mc.level.dimension().location().toString();
        long colorVersion = manager.getColorDataVersion();
        boolean colorDataChanged = colorVersion != terrainCacheColorVersion;
        // Throttle rebuilds caused by color data changes so the minimap doesn't rebuild every frame.
        boolean colorChangedAndDue = colorDataChanged && nowMillis >= nextTerrainCacheRefreshMillis;
        // Because the cache is keyed on the floored player chunk, the terrain grid moves in
        // whole-chunk steps. For example, walking from x 15.9 to 16.0 switches the player chunk
        // from 0 to 1 and triggers one rebuild, while movement inside a chunk never does.
        return colorChangedAndDue
                || !dimension.equals(terrainCacheDimension)
                || centerX != terrainCacheCenterX
                || centerY != terrainCacheCenterY
                || radius != terrainCacheRadius
                || frameViewDistance != terrainCacheViewDistance
                || framePlayerChunkXInt != terrainCachePlayerChunkX
                || framePlayerChunkZInt != terrainCachePlayerChunkZ
                || Float.isNaN(terrainCacheScale)
                || Math.abs(frameScale - terrainCacheScale) > 0.001f;
    }

    /**
     * Records the current cache keys, then writes one coloured quad per explored chunk whose
     * centre lies inside the circle. In block-detail mode, when detail colours are available, it
     * writes 256 smaller quads per chunk instead. The result is uploaded to the reused
     * VertexBuffer.
     */
    private void rebuildTerrainVertexBuffer(Minecraft mc, int centerX, int centerY, int radius, long nowMillis) {
        if (mc.level == null) return;
        
        terrainCacheDimension = mc.level.dimension().location().toString();
        terrainCacheCenterX = centerX;
        terrainCacheCenterY = centerY;
        terrainCacheRadius = radius;
        terrainCacheViewDistance = frameViewDistance;
        terrainCachePlayerChunkX = framePlayerChunkXInt;
        terrainCachePlayerChunkZ = framePlayerChunkZInt;
        terrainCacheScale = frameScale;
        terrainCacheColorVersion = manager.getColorDataVersion();
        // This sets only the colour-change throttle. Changes to position, radius, scale or
        // dimension still rebuild on the next frame.
        nextTerrainCacheRefreshMillis = nowMillis + TERRAIN_CACHE_REFRESH_MS;
        
        // Vertices are stored without any transform, meaning in plain GUI coordinates, so the same
        // buffer can be drawn under whatever rotation the current frame applies.
        Matrix4f identity = new Matrix4f();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        boolean hasVertices = false;

        float scale = frameScale;
        // The grid runs one chunk beyond the view distance so that chunks partly inside the circle
        // edge are still considered before the centre-distance test.
        int chunksRadius = frameViewDistance + 1;
        int playerChunkX = framePlayerChunkXInt;
        int playerChunkZ = framePlayerChunkZInt;
        float radiusSq = (float)radius * radius;

        for (int cx = -chunksRadius; cx <= chunksRadius; cx++) {
            for (int cz = -chunksRadius; cz <= chunksRadius; cz++) {
                int chunkX = playerChunkX + cx;
                int chunkZ = playerChunkZ + cz;

                if (!manager.isChunkExplored(mc.level, chunkX, chunkZ)) {
                    continue;
                }

                // The chunk's top-left corner sits at a whole-chunk offset from the centre. The
                // cull tests the chunk's centre point. For example, scale 8 and offset (7,3) place
                // the centre 60 px right and 28 px down, and 60² + 28² = 4384 is within 64² =
                // 4096? No, so it is skipped at radius 64.
                float screenX = centerX + cx * scale;
                float screenY = centerY + cz * scale;
                float dx = (screenX + scale / 2) - centerX;
                float dy = (screenY + scale / 2) - centerY;
                if (dx * dx + dy * dy > radiusSq) continue;

                // Detail colours are requested only in block-detail mode. A null result falls back
                // to a single blended colour for the whole chunk.
                int[] detail = manager.isBlockDetail()
                        ? manager.getBlendedChunkDetailColors(mc.level, chunkX, chunkZ) : null;

                if (detail != null) {
                    // Each block gets one sixteenth of a chunk's width. For example, scale 8 gives
                    // 0.5 px squares. The detail array is row-major with z as the row, indexed bx
                    // + bz * 16.
                    float step = scale / 16.0f;
                    for (int bx = 0; bx < 16; bx++) {
                        for (int bz = 0; bz < 16; bz++) {
                            int blockColor = detail[bx + bz * 16];
                            float px = screenX + bx * step;
                            float py = screenY + bz * step;
                            float pdx = (px + step / 2) - centerX;
                            float pdy = (py + step / 2) - centerY;
                            // Each block square is culled on its own centre, so chunks crossing
                            // the rim keep only the block squares that are inside.
                            if (pdx * pdx + pdy * pdy > radiusSq) continue;

                            // Only the RGB bytes are used. Alpha is forced to 255, so terrain is
                            // always opaque.
                            int r = (blockColor >> 16) & 0xFF;
                            int g = (blockColor >> 8) & 0xFF;
                            int b = blockColor & 0xFF;
                            buffer.addVertex(identity, px, py, 0.0f).setColor(r, g, b, 255);
                            buffer.addVertex(identity, px, py + step, 0.0f).setColor(r, g, b, 255);
                            buffer.addVertex(identity, px + step, py + step, 0.0f).setColor(r, g, b, 255);
                            buffer.addVertex(identity, px + step, py, 0.0f).setColor(r, g, b, 255);
                            hasVertices = true;
                        }
                    }
                } else {
                    int color = manager.getBlendedChunkColor(mc.level, chunkX, chunkZ);
                    int finalR = (color >> 16) & 0xFF;
                    int finalG = (color >> 8) & 0xFF;
                    int finalB = color & 0xFF;
                    buffer.addVertex(identity, screenX, screenY, 0.0f).setColor(finalR, finalG, finalB, 255);
                    buffer.addVertex(identity, screenX, screenY + scale, 0.0f).setColor(finalR, finalG, finalB, 255);
                    buffer.addVertex(identity, screenX + scale, screenY + scale, 0.0f).setColor(finalR, finalG, finalB, 255);
                    buffer.addVertex(identity, screenX + scale, screenY, 0.0f).setColor(finalR, finalG, finalB, 255);
                    hasVertices = true;
                }
            }
        }

        // build() is always called so the builder started by begin() is finished. Both hasVertices
        // and a non-null mesh are needed before anything is uploaded.
        com.mojang.blaze3d.vertex.MeshData mesh = buffer.build();
        terrainVertexBufferHasVertices = hasVertices && mesh != null;

        // With nothing to draw, the old GPU buffer is released so an out-of-date mesh cannot be
        // shown. renderCachedMinimapContent then returns early.
        if (!terrainVertexBufferHasVertices) {
            if (terrainVertexBuffer != null) {
                terrainVertexBuffer.close();
                terrainVertexBuffer = null;
            }
            return;
        }

        // The buffer is created once and then reused for later uploads; it is freed only when a
        // rebuild is empty or clearGpuCaches runs.
        if (terrainVertexBuffer == null) {
            terrainVertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        
        terrainVertexBuffer.bind();
        terrainVertexBuffer.upload(mesh);
        VertexBuffer.unbind();
    }
    
    
    /**
     * Draws one blended colour per explored chunk straight through the rotated pose in immediate
     * mode, on every call. It does not use the vertex buffer cache or the block-detail path, and
     * it uses the same centre-point circle culling.
     */
    private void renderMinimapContent(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (mc.player == null || mc.level == null) return;
        
        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        boolean hasVertices = false;

        float scale = frameScale;
        int chunksRadius = frameViewDistance + 1;
        int playerChunkX = framePlayerChunkXInt;
        int playerChunkZ = framePlayerChunkZInt;
        float radiusSq = (float)radius * radius;

        for (int cx = -chunksRadius; cx <= chunksRadius; cx++) {
            for (int cz = -chunksRadius; cz <= chunksRadius; cz++) {
                int chunkX = playerChunkX + cx;
                int chunkZ = playerChunkZ + cz;

                if (!manager.isChunkExplored(mc.level, chunkX, chunkZ)) {
                    continue;
                }

                int color = manager.getBlendedChunkColor(mc.level, chunkX, chunkZ);
                float screenX = centerX + cx * scale;
                float screenY = centerY + cz * scale;

                float dx = (screenX + scale / 2) - centerX;
                float dy = (screenY + scale / 2) - centerY;
                if (dx * dx + dy * dy > radiusSq) continue;

                int finalR = (color >> 16) & 0xFF;
                int finalG = (color >> 8) & 0xFF;
                int finalB = color & 0xFF;

                buffer.addVertex(matrix, screenX, screenY, 0.0f).setColor(finalR, finalG, finalB, 255);
                buffer.addVertex(matrix, screenX, screenY + scale, 0.0f).setColor(finalR, finalG, finalB, 255);
                buffer.addVertex(matrix, screenX + scale, screenY + scale, 0.0f).setColor(finalR, finalG, finalB, 255);
                buffer.addVertex(matrix, screenX + scale, screenY, 0.0f).setColor(finalR, finalG, finalB, 255);
                hasVertices = true;
            }
        }

        drawBufferIfNotEmpty(buffer, hasVertices);
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * Rotates the pose by the interpolated yaw plus 180 degrees around the minimap centre. This is
     * done by translating to the centre, rotating about Z and translating back. Every rotated
     * layer uses it so that terrain, selections, borders and markers stay lined up.
     */
    private void applyPlayerRotation(PoseStack poseStack, int centerX, int centerY) {
        poseStack.translate((float)centerX, (float)centerY, 0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(framePlayerYaw + 180f));
        poseStack.translate((float)-centerX, (float)-centerY, 0);
    }

    /**
     * Always finishes the builder with build() and draws only when vertices were added and a mesh
     * was returned. This lets callers skip empty passes without leaving a builder open.
     */
    private static void drawBufferIfNotEmpty(BufferBuilder buffer, boolean hasVertices) {
        com.mojang.blaze3d.vertex.MeshData mesh = buffer.build();
        if (hasVertices && mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }
    
    /**
     * Tints each selected chunk with the selection colour, including its alpha, in rotated map
     * space. It goes through the selection set rather than the grid, so selections far away cost
     * one distance test each and are then dropped by the circle cull.
     */
    private void renderSelectedChunksOnMinimap(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (mc.player == null || mc.level == null) return;

        ChunkSelectionManager selectionManager = ChunkSelectionManager.getInstance();
        Set<ChunkPos> selectedChunks = selectionManager.getSelectedChunks();
        if (selectedChunks.isEmpty()) return;

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        boolean hasVertices = false;

        float scale = frameScale;
        int selectionColor = selectionManager.getSelectionColor();
        // The selection colour is read as ARGB. Its top byte becomes the vertex alpha, so a partly
        // transparent selection lets the terrain show through.
        int a = (selectionColor >> 24) & 0xFF;
        int r = (selectionColor >> 16) & 0xFF;
        int g = (selectionColor >> 8) & 0xFF;
        int b = selectionColor & 0xFF;

        int playerChunkX = framePlayerChunkXInt;
        int playerChunkZ = framePlayerChunkZInt;
        float radiusSq = (float)radius * radius;

        for (ChunkPos selectedChunk : selectedChunks) {
            int cx = selectedChunk.x - playerChunkX;
            int cz = selectedChunk.z - playerChunkZ;
            float screenX = centerX + cx * scale;
            float screenY = centerY + cz * scale;

            float dx = (screenX + scale / 2) - centerX;
            float dy = (screenY + scale / 2) - centerY;
            if (dx * dx + dy * dy > radiusSq) continue;

            // These vertices use z 0.2 where the other layers use 0.0.
            buffer.addVertex(matrix, screenX, screenY, 0.2f).setColor(r, g, b, a);
            buffer.addVertex(matrix, screenX, screenY + scale, 0.2f).setColor(r, g, b, a);
            buffer.addVertex(matrix, screenX + scale, screenY + scale, 0.2f).setColor(r, g, b, a);
            buffer.addVertex(matrix, screenX + scale, screenY, 0.2f).setColor(r, g, b, a);
            hasVertices = true;
        }

        drawBufferIfNotEmpty(buffer, hasVertices);
        RenderSystem.disableBlend();
        poseStack.popPose();
    }
    
    /**
     * Draws a bell icon and a bold "Village" label at each village centre inside the circle. The
     * position is computed in rotated map space, and each label is then counter-rotated by the
     * same angle so the text stays upright.
     */
    private void renderVillageCenters(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        Set<BlockPos> centers = manager.getVillageCenters();
        if (centers == null || centers.isEmpty() || mc.player == null) return;

        float scale = frameScale;
        double playerChunkX = framePlayerChunkX;
        double playerChunkZ = framePlayerChunkZ;

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);

        float textScale = 1.0f;
        String icon = "🔔";
        String text = "§lVillage";

        float radiusSq = (float)radius * radius;
        float negRotation = -(framePlayerYaw + 180f);
        for (BlockPos pos : centers) {
            double vChunkX = pos.getX() / 16.0;
            double vChunkZ = pos.getZ() / 16.0;

            // The block position is divided by 16 into fractional chunks and measured from the
            // fractional player chunk, so labels move smoothly rather than snapping by chunk.
            float screenX = centerX + (float)(vChunkX - playerChunkX) * scale;
            float screenY = centerY + (float)(vChunkZ - playerChunkZ) * scale;

            float dx = screenX - centerX, dy = screenY - centerY;
            if (dx * dx + dy * dy > radiusSq) continue;

            graphics.pose().pushPose();
            graphics.pose().translate(screenX, screenY, 0);
            // The negative rotation cancels applyPlayerRotation for this marker only. The outer
            // push and pop keep the cancellation from reaching the next village.
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(negRotation));

            graphics.pose().pushPose();
            graphics.pose().scale(textScale, textScale, 1.0f);
            graphics.pose().translate(-mc.font.width(icon) / 2.0f, -4f, 0);
            int bgWidth = mc.font.width(icon);
            // A translucent black box two pixels wider than the icon on each side sits behind it.
            // The box is 13 px tall, from -2 to 11, to cover one line of font height.
            graphics.fill(-2, -2, bgWidth + 2, 11, 0xAA000000);
            graphics.drawString(mc.font, icon, 0, 0, 0xFFFFD700, true);
            graphics.pose().popPose();

            graphics.pose().pushPose();
            // The label is raised 10 px above the icon and centred on its own width.
            graphics.pose().translate(0, -10, 0);
            graphics.pose().scale(textScale, textScale, 1.0f);
            graphics.pose().translate(-mc.font.width(text) / 2.0f, -4f, 0);
            int textBgWidth = mc.font.width(text);
            graphics.fill(-2, -2, textBgWidth + 2, 11, 0xAA000000);
            graphics.drawString(mc.font, text, 0, 0, 0xFFFFFF, true);
            graphics.pose().popPose();

            graphics.pose().popPose();
        }

        poseStack.popPose();
    }
    
    
    /**
     * Draws the local player's face at the exact centre, then a white triangle with a black
     * outline that rotates around the face. While the player is moving, the arrow follows the
     * direction of movement since the last tick; otherwise it follows the interpolated yaw.
     */
    private void renderPlayerMarker(GuiGraphics graphics, Player player, int centerX, int centerY, float partialTick) {
        ResourceLocation faceTex = null;
        if (player instanceof net.minecraft.client.player.AbstractClientPlayer acp) {
            faceTex = PlayerSkinFaceCache.getInstance().getPlayerFace(acp);
        }
        int iconSize = 10;
        PlayerSkinFaceCache.renderPlayerFaceIcon(graphics, faceTex, centerX, centerY, iconSize, 0);

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();

        double deltaX = player.getX() - player.xOld;
        double deltaZ = player.getZ() - player.zOld;
        double movementSpeedSq = deltaX * deltaX + deltaZ * deltaZ;

        float rotation;
        // The threshold is a squared distance, 0.0001, which is 0.01 blocks per tick, so tiny
        // movements do not make the arrow flicker between movement and facing direction.
        if (movementSpeedSq > 0.0001) {
            // atan2(dx, dz) measures the heading from +Z. Subtracting it from 180 turns that
            // heading into the rotation applied to the upward-pointing arrow.
            rotation = (float)(180.0 - Math.toDegrees(Math.atan2(deltaX, deltaZ)));
        } else {
            float interpYaw = player.yRotO + (player.getYRot() - player.yRotO) * partialTick;
            rotation = interpYaw + 180f;
        }

        poseStack.translate((float)centerX, (float)centerY, 0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotation));
        poseStack.translate((float)-centerX, (float)-centerY, 0);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();

        // The tip sits arrowOffset + arrowSize above the centre. With a 10 px icon, that is 5 + 3
        // + 3 = 11 px, which places the arrow just outside the face.
        int arrowOffset = iconSize / 2 + 3;
        int arrowSize = 3;

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
        buffer.addVertex(matrix, centerX, centerY - arrowOffset - arrowSize, 0.0f).setColor(255, 255, 255, 230);
        buffer.addVertex(matrix, centerX - arrowSize, centerY - arrowOffset, 0.0f).setColor(255, 255, 255, 230);
        buffer.addVertex(matrix, centerX + arrowSize, centerY - arrowOffset, 0.0f).setColor(255, 255, 255, 230);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // The outline strip repeats the tip vertex at the end so the three edges close.
        buffer = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINE_STRIP,
                DefaultVertexFormat.POSITION_COLOR);
        buffer.addVertex(matrix, centerX, centerY - arrowOffset - arrowSize, 0.0f).setColor(0, 0, 0, 200);
        buffer.addVertex(matrix, centerX - arrowSize, centerY - arrowOffset, 0.0f).setColor(0, 0, 0, 200);
        buffer.addVertex(matrix, centerX + arrowSize, centerY - arrowOffset, 0.0f).setColor(0, 0, 0, 200);
        buffer.addVertex(matrix, centerX, centerY - arrowOffset - arrowSize, 0.0f).setColor(0, 0, 0, 200);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * Draws the balance centred above the border ring. The text is formatted with thousands
     * separators, such as 1234567 becoming "V: 1,234,567", and it is reformatted only when the
     * balance changes.
     */
    private void renderCurrencyV(GuiGraphics graphics, int centerX, int centerY, int radius) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;

        // This is the same ring width that renderCircleBorder computes. The text is placed 10 px
        // above the ring's outer edge, so it stays clear of the ring at any radius.
        int borderWidth = Math.max(4, (int)(radius * 0.09f));

        long vBalance = ClientBalanceCache.getBalance();
        if (vBalance != lastDisplayedBalance) {
            lastDisplayedBalance = vBalance;
            cachedBalanceText = "V: " + String.format("%,d", vBalance);
        }
        String vText = cachedBalanceText;
        int textX = centerX - mc.font.width(vText) / 2;
        int textY = centerY - radius - borderWidth - 10;

        graphics.drawString(mc.font, vText, textX, textY, 0xFFD700, true);
    }

    /**
     * Places the four letters just outside the border ring, at fixed screen positions that do not
     * rotate with the map.
     */
    private void renderCardinalDirections(GuiGraphics graphics, int centerX, int centerY, int radius) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;

        int borderWidth = Math.max(4, (int)(radius * 0.09f));
        // The offset is the ring's outer edge plus 4 px. For example, radius 64 gives a ring width
        // of 5 and an offset of 73. The S row is shifted up 8 px and W and E up 4 px to allow for
        // the font's 8 px glyph height.
        int textOffset = radius + borderWidth + 4;

        int color = 0xCCCCCC;

        String north = "N";
        int northX = centerX - mc.font.width(north) / 2;
        int northY = centerY - textOffset;
        graphics.drawString(mc.font, north, northX, northY, color, true);

        String south = "S";
        int southX = centerX - mc.font.width(south) / 2;
        int southY = centerY + textOffset - 8;
        graphics.drawString(mc.font, south, southX, southY, color, true);

        String west = "W";
        int westX = centerX - textOffset;
        int westY = centerY - 4;
        graphics.drawString(mc.font, west, westX, westY, color, true);

        String east = "E";
        int eastX = centerX + textOffset - mc.font.width(east);
        int eastY = centerY - 4;
        graphics.drawString(mc.font, east, eastX, eastY, color, true);
    }

    /**
     * Draws the frame in three passes that each need their own shader: a textured plank ring of 32
     * quads between the radius and radius plus the ring width, a dark inner outline, and a lighter
     * outer outline.
     */
    private void renderCircleBorder(GuiGraphics graphics, int centerX, int centerY, int radius) {
        // The ring is 9 percent of the radius, but never less than 4 px. For example, radius 64
        // gives 5 px and radius 38 gives 3.42, which is raised to 4.
        int borderWidth = Math.max(4, (int)(radius * 0.09f));
        int outerRadius = radius + borderWidth;
        int innerRadius = radius;

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();

        // === Oak-plank texture ring between the inner and outer radius ===
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, OAK_PLANKS_TEXTURE);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);

        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        for (int i = 0; i < CIRCLE_BORDER_SEGMENTS; i++) {
            float outerX1 = centerX + outerRadius * circleBorderCos[i];
            float outerY1 = centerY + outerRadius * circleBorderSin[i];
            float outerX2 = centerX + outerRadius * circleBorderCos[i + 1];
            float outerY2 = centerY + outerRadius * circleBorderSin[i + 1];
            float innerX1 = centerX + innerRadius * circleBorderCos[i];
            float innerY1 = centerY + innerRadius * circleBorderSin[i];
            float innerX2 = centerX + innerRadius * circleBorderCos[i + 1];
            float innerY2 = centerY + innerRadius * circleBorderSin[i + 1];

            // U runs from 0 to 1 once around the ring and V runs from 1 on the inner edge to 0 on
            // the outer edge, so the texture is wrapped around the ring a single time.
            float u1 = i / (float) CIRCLE_BORDER_SEGMENTS;
            float u2 = (i + 1) / (float) CIRCLE_BORDER_SEGMENTS;

            buffer.addVertex(matrix, innerX1, innerY1, 0.0f).setUv(u1, 1.0f);
            buffer.addVertex(matrix, innerX2, innerY2, 0.0f).setUv(u2, 1.0f);
            buffer.addVertex(matrix, outerX2, outerY2, 0.0f).setUv(u2, 0.0f);
            buffer.addVertex(matrix, outerX1, outerY1, 0.0f).setUv(u1, 0.0f);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // === Dark brown outline around the inner edge ===
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // The strip has 33 vertices so its last point equals the first and the inner circle
        // closes.
        buffer = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINE_STRIP,
                DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i <= CIRCLE_BORDER_SEGMENTS; i++) {
            float x = centerX + innerRadius * circleBorderCos[i];
            float y = centerY + innerRadius * circleBorderSin[i];
            buffer.addVertex(matrix, x, y, 0.0f).setColor(60, 40, 20, 255);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // === Light brown outline around the outer edge ===
        buffer = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINE_STRIP,
                DefaultVertexFormat.POSITION_COLOR);
        // This uses the same closed 33-point strip as the inner outline, at the outer radius.
        for (int i = 0; i <= CIRCLE_BORDER_SEGMENTS; i++) {
            float x = centerX + outerRadius * circleBorderCos[i];
            float y = centerY + outerRadius * circleBorderSin[i];
            buffer.addVertex(matrix, x, y, 0.0f).setColor(140, 100, 60, 255);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    
    /**
     * Draws one plank-textured name plate per alliance. Each plate sits at the middle of the
     * alliance's northernmost row of chunks, meaning the smallest z. The plate is drawn without
     * the pose rotation: its point is rotated by hand so the text stays upright.
     */
    private void renderAllianceShieldsOnMinimap(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (mc.player == null || mc.level == null) return;

        if (cachedAllianceChunks.isEmpty()) {
            return;
        }
        
        int playerChunkX = framePlayerChunkXInt;
        int playerChunkZ = framePlayerChunkZInt;
        float scale = frameScale;
        
        com.fenravan.iv.diplomacy.AllianceManager allianceManager = 
            com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();
        
        for (Map.Entry<UUID, Set<ChunkPos>> entry : cachedAllianceChunks.entrySet()) {
            Set<ChunkPos> chunks = entry.getValue();
            if (chunks.isEmpty()) continue;
            
            com.fenravan.iv.diplomacy.AllianceManager.Alliance alliance = 
                allianceManager.getAllianceById(entry.getKey());
            if (alliance == null) continue;
            
            String allianceName = alliance.getName();
            if (allianceName == null || allianceName.isEmpty()) continue;
            
            int minZ = Integer.MAX_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            
            // This finds the smallest z, then the x range within that row only. Whenever a smaller
            // z turns up, both ends of the range are reset to that chunk's x.
            for (ChunkPos chunk : chunks) {
                if (chunk.z < minZ) {
                    minZ = chunk.z;
                    minX = chunk.x;
                    maxX = chunk.x;
                } else if (chunk.z == minZ) {
                    minX = Math.min(minX, chunk.x);
                    maxX = Math.max(maxX, chunk.x);
                }
            }
            
            // Integer division truncates toward zero. For example, a row from x -3 to 0 gives -1
            // and a row from 2 to 5 gives 3, so the plate sits on a real chunk column near the
            // middle of the row.
            int shieldChunkX = (minX + maxX) / 2;
            int shieldChunkZ = minZ;
            
            float shieldScreenX = centerX + (shieldChunkX - playerChunkX) * scale;
            float shieldScreenY = centerY + (shieldChunkZ - playerChunkZ) * scale;
            
            float rad = (float) Math.toRadians(framePlayerYaw + 180f);
            // This is the same matrix that Axis.ZP.rotationDegrees applies. The plate therefore
            // lands where that chunk appears on the rotated map, even though the drawing itself
            // stays unrotated.
            float rotatedX = (float) (Math.cos(rad) * (shieldScreenX - centerX) - Math.sin(rad) * (shieldScreenY - centerY)) + centerX;
            float rotatedY = (float) (Math.sin(rad) * (shieldScreenX - centerX) + Math.cos(rad) * (shieldScreenY - centerY)) + centerY;
            
            float dx = rotatedX - centerX;
            float dy = rotatedY - centerY;
            // Plates whose centre is within 20 px of the rim are skipped. For radius 64, a plate
            // must lie within 44 px of the centre.
            if (dx * dx + dy * dy > (radius - 20) * (radius - 20)) continue;
            
            int textWidth = mc.font.width(allianceName);
            // Plates are at least 20 px wide and otherwise 3 px wider than the name on each side.
            // The 16 by 16 texture is stretched to fill that size.
            int shieldWidth = Math.max(20, textWidth + 6);
            int shieldHeight = 12;
            int shieldX = (int)rotatedX - shieldWidth / 2;
            int shieldY = (int)rotatedY - shieldHeight / 2;
            
            RenderSystem.setShaderTexture(0, OAK_PLANKS_TEXTURE);
            graphics.blit(OAK_PLANKS_TEXTURE, shieldX, shieldY, shieldWidth, shieldHeight, 0.0f, 0.0f, 16, 16, 16, 16);
            
            int borderColor = 0xFF3D2817;
            graphics.fill(shieldX - 1, shieldY - 1, shieldX + shieldWidth + 1, shieldY, borderColor);
            graphics.fill(shieldX - 1, shieldY + shieldHeight, shieldX + shieldWidth + 1, shieldY + shieldHeight + 1, borderColor);
            graphics.fill(shieldX - 1, shieldY, shieldX, shieldY + shieldHeight, borderColor);
            graphics.fill(shieldX + shieldWidth, shieldY, shieldX + shieldWidth + 1, shieldY + shieldHeight, borderColor);
            
            // The alliance colour is given full alpha so an RGB-only value still draws. A black
            // copy offset by one pixel is drawn first as a shadow.
            int allianceColor = alliance.getAllianceColor() | 0xFF000000;
            int textX = shieldX + (shieldWidth - textWidth) / 2;
            int textY = shieldY + (shieldHeight - 8) / 2;
            graphics.drawString(mc.font, allianceName, textX + 1, textY + 1, 0xFF000000, false);
            graphics.drawString(mc.font, allianceName, textX, textY, allianceColor, false);
        }
    }
    
    /**
     * Outlines each alliance's territory in the alliance colour, in rotated map space. Each owned
     * chunk gets a strip on every side whose neighbour is not in the same alliance's packed key
     * set, so only outer and shared edges are drawn.
     */
    private void renderChunkBordersOnMinimap(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (mc.player == null || mc.level == null) return;

        if (cachedAllianceChunks.isEmpty()) {
            return;
        }
        
        int playerChunkX = framePlayerChunkXInt;
        int playerChunkZ = framePlayerChunkZInt;
        float scale = frameScale;
        
        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        boolean hasVertices = false;

        // The strip width scales with the zoom but never drops below 1.5 px. For example, 6 px per
        // chunk gives 1.5 and 12 px per chunk gives 2.
        float borderThickness = Math.max(1.5f, scale / 6f);
        
        com.fenravan.iv.diplomacy.AllianceManager allianceManager = 
            com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();
        
        for (Map.Entry<UUID, Set<ChunkPos>> entry : cachedAllianceChunks.entrySet()) {
            // The neighbour test uses the packed-long set built alongside each chunk set, and
            // falls back to an empty set, in which case every side counts as an edge.
            Set<Long> chunkLongs = cachedAllianceChunkLongs.getOrDefault(entry.getKey(), Set.of());
            com.fenravan.iv.diplomacy.AllianceManager.Alliance alliance = 
                allianceManager.getAllianceById(entry.getKey());
            if (alliance == null) continue;
            int allianceColor = alliance.getAllianceColor();
            int r = (allianceColor >> 16) & 0xFF;
            int g = (allianceColor >> 8) & 0xFF;
            int b = allianceColor & 0xFF;
            
            for (ChunkPos chunk : entry.getValue()) {
                float chunkScreenX = centerX + (chunk.x - playerChunkX) * scale;
                float chunkScreenY = centerY + (chunk.z - playerChunkZ) * scale;
                float chunkSize = scale;
                
                // This side's strip sits inside the chunk along its left edge. The next three
                // checks handle the right (x+1), top (z-1) and bottom (z+1) sides in the same way.
                if (!chunkLongs.contains(ChunkPos.asLong(chunk.x - 1, chunk.z))) {
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY + chunkSize, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + borderThickness, chunkScreenY + chunkSize, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + borderThickness, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    hasVertices = true;
                }
                
                if (!chunkLongs.contains(ChunkPos.asLong(chunk.x + 1, chunk.z))) {
                    buffer.addVertex(matrix, chunkScreenX + chunkSize - borderThickness, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSize - borderThickness, chunkScreenY + chunkSize, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSize, chunkScreenY + chunkSize, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSize, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    hasVertices = true;
                }
                
                if (!chunkLongs.contains(ChunkPos.asLong(chunk.x, chunk.z - 1))) {
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY + borderThickness, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSize, chunkScreenY + borderThickness, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSize, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    hasVertices = true;
                }
                
                if (!chunkLongs.contains(ChunkPos.asLong(chunk.x, chunk.z + 1))) {
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY + chunkSize - borderThickness, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY + chunkSize, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSize, chunkScreenY + chunkSize, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSize, chunkScreenY + chunkSize - borderThickness, 0.0f).setColor(r, g, b, 255);
                    hasVertices = true;
                }
            }
        }

        drawBufferIfNotEmpty(buffer, hasVertices);
        RenderSystem.disableBlend();
        poseStack.popPose();
    }
    
    /**
     * Labels each ownership cluster with its city name, or with the owner's player name when the
     * owner has no city. The label sits at the average position of the cluster's chunks that fall
     * inside the scanned window.
     */
    private void renderPlayerNamesOnMinimap(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (mc.player == null || mc.level == null) return;

        if (cachedPlayerChunks.isEmpty()) {
            return;
        }
        
        int playerChunkX = framePlayerChunkXInt;
        int playerChunkZ = framePlayerChunkZInt;
        float scale = frameScale;
        int chunksRadius = frameViewDistance + 2;
        
        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        int minCX = playerChunkX - chunksRadius;
        int maxCX = playerChunkX + chunksRadius;
        int minCZ = playerChunkZ - chunksRadius;
        int maxCZ = playerChunkZ + chunksRadius;
        
        Map<UUID, List<ChunkPos>> playerChunks = cachedPlayerChunks;
        for (Map.Entry<UUID, List<ChunkPos>> entry : playerChunks.entrySet()) {
            UUID playerId = entry.getKey();
            
            // Clusters come from ChunkClusterRenderer for each owner found in the last scan. They
            // may include chunks outside the window, which are filtered out just below.
            List<ChunkClusterRenderer.ChunkCluster> clusters = 
                ChunkClusterRenderer.findChunkClusters(playerId);
            
            for (ChunkClusterRenderer.ChunkCluster cluster : clusters) {
                double avgX = 0, avgZ = 0;
                int clusterCount = 0;
                
                for (ChunkPos chunk : cluster.chunks) {
                    // Only chunks inside the same window as the ownership scan count toward the
                    // average, so a large far-off cluster does not pull its label off the map.
                    if (chunk.x >= minCX && chunk.x <= maxCX && chunk.z >= minCZ && chunk.z <= maxCZ) {
                        avgX += chunk.x;
                        avgZ += chunk.z;
                        clusterCount++;
                    }
                }
                
                if (clusterCount == 0) continue;
                
                avgX /= clusterCount;
                avgZ /= clusterCount;
                
                // The average is cast to an int pixel after scaling, so the label can sit between
                // chunk centres. For example, chunks at x 2 and 3 average to 2.5.
                int clusterScreenX = centerX + (int)((avgX - playerChunkX) * scale);
                int clusterScreenY = centerY + (int)((avgZ - playerChunkZ) * scale);
                
                int dx = clusterScreenX - centerX, dy = clusterScreenY - centerY;
                if (dx * dx + dy * dy > radius * radius) continue;
                
                UUID cityId = com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerCityId(playerId);
                String displayName;
                if (cityId != null) {
                    displayName = com.fenravan.iv.diplomacy.DiplomacyManager.getCityName(cityId);
                } else {
                    displayName = com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerName(playerId);
                }

                if (displayName == null || displayName.isEmpty()) continue;
                
                // The font size grows with the number of chunks in the whole cluster: half the
                // count, clamped to 6 through 12. renderScaledNameText divides it by 8, so a
                // 20-chunk cluster gives 10 and a scale of 1.25.
                int fontSize = Math.max(6, Math.min(12, cluster.chunks.size() / 2));
                renderScaledNameText(graphics, mc, displayName, clusterScreenX, clusterScreenY, fontSize);
            }
        }

        poseStack.popPose();
    }

    /**
     * Draws at most 200 tracked living entities in rotated map space. Players show their skin face
     * when the client has the entity loaded. Other entities use a cached face texture, or a square
     * in a fallback colour when they have none.
     */
    private void renderEntityMarkers(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (!MapEntityTracker.getInstance().hasTrackedEntities()) {
            return;
        }
        if (mc.player == null) return;

        float scale = frameScale;
        double playerChunkX = framePlayerChunkX;
        double playerChunkZ = framePlayerChunkZ;

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        final int markerSize = 4;
        final int halfMarker = markerSize / 2;
        // The cull radius is reduced by half a marker so the markers tested here are not cut by
        // the rim. For example, radius 64 gives (64 - 2)², which is 3844.
        float radiusSq = (float)(radius - halfMarker) * (radius - halfMarker);
        EntityFaceTextureCache faceCache = EntityFaceTextureCache.getInstance();
        int rendered = 0;
        int maxRenderMinimap = 200;
        for (MapEntityTracker.TrackedEntity tracked : MapEntityTracker.getInstance().getTrackedEntities()) {
            if (rendered >= maxRenderMinimap) break;
            if (!tracked.alive) continue;
            double entityChunkX = tracked.x / 16.0;
            double entityChunkZ = tracked.z / 16.0;
            float screenX = centerX + (float)(entityChunkX - playerChunkX) * scale;
            float screenY = centerY + (float)(entityChunkZ - playerChunkZ) * scale;
            float dx = screenX - centerX;
            float dy = screenY - centerY;
            if (dx * dx + dy * dy > radiusSq) continue;

            // The texture lookup runs once per tracked entity. The result is stored on the tracked
            // object itself, so later frames reuse it.
            if (!tracked.textureResolved) {
                tracked.cachedFaceTexture = faceCache.getFaceTexture(tracked.type.textureKey);
                tracked.cachedFallbackColor = faceCache.getFallbackColor(tracked.type.textureKey);
                tracked.textureResolved = true;
            }

            if (tracked.type == MapEntityTracker.TrackedEntityType.PLAYER) {
                // The tracker supplies only the id, and the live entity is needed for its skin.
                // When the entity is not loaded on the client, a plain coloured square stands in.
                Entity entity = mc.level.getEntity(tracked.entityId);
                if (entity instanceof AbstractClientPlayer acp) {
                    ResourceLocation faceTex = PlayerSkinFaceCache.getInstance().getPlayerFace(acp);
                    int playerIconSize = Math.max(6, markerSize + 2);
                    PlayerSkinFaceCache.renderPlayerFaceIcon(graphics, faceTex, screenX, screenY, playerIconSize, 0);
                } else {
                    int half = markerSize / 2;
                    graphics.fill((int)(screenX - half), (int)(screenY - half),
                            (int)(screenX + half), (int)(screenY + half), 0xFF4A7FC7);
                }
            } else if (tracked.cachedFaceTexture != null) {
                RenderSystem.setShaderTexture(0, tracked.cachedFaceTexture);
                graphics.blit(tracked.cachedFaceTexture,
                        (int)(screenX - halfMarker), (int)(screenY - halfMarker),
                        0.0f, 0.0f, markerSize, markerSize, markerSize, markerSize);
            } else {
                int color = tracked.cachedFallbackColor;
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                graphics.fill((int)(screenX - halfMarker), (int)(screenY - halfMarker),
                        (int)(screenX + halfMarker), (int)(screenY + halfMarker),
                        0xFF000000 | (r << 16) | (g << 8) | b);
            }
            // The counter rises only for markers that are actually drawn, so entities that are
            // culled or dead do not use up the 200 limit.
            rendered++;
        }
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    
    /**
     * Draws rental storage icons in rotated map space, at most 64 per frame, skipping any icon
     * within 5 px of the rim.
     */
    private void renderRentalStorageMarkers(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (mc.player == null || mc.level == null) return;

        RentalStorageMarkerCache.Marker[] markers = RentalStorageMarkerCache.currentMarkers(mc.level);
        if (markers.length == 0) return;

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        float radiusSq = (float)(radius - 5) * (radius - 5);
        int rendered = 0;
        for (RentalStorageMarkerCache.Marker marker : markers) {
            if (rendered >= 64) break;
            // Adding 0.5 before dividing by 16 places the icon at the block's centre rather than
            // its corner.
            float screenX = centerX + (float)(((double)marker.pos().getX() + 0.5D) / 16.0D - framePlayerChunkX) * frameScale;
            float screenY = centerY + (float)(((double)marker.pos().getZ() + 0.5D) / 16.0D - framePlayerChunkZ) * frameScale;
            float dx = screenX - centerX;
            float dy = screenY - centerY;
            if (dx * dx + dy * dy > radiusSq) continue;
            RentalStorageMarkerIcon.render(graphics, (int)screenX, (int)screenY, 7, marker.role());
            rendered++;
        }
        poseStack.popPose();
    }

    /**
     * Draws each spy position as a square with a black frame. Spies beyond the rim are pinned to
     * the rim in the same direction rather than hidden, and pinned squares get lower alpha and a
     * black centre dot.
     */
    private void renderSpyMarkers(GuiGraphics graphics, Minecraft mc, int centerX, int centerY, int radius) {
        if (!SpyPositionCache.hasActiveSpies()) return;
        if (mc.player == null) return;

        float scale = frameScale;
        double playerChunkX = framePlayerChunkX;
        double playerChunkZ = framePlayerChunkZ;

        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        applyPlayerRotation(poseStack, centerX, centerY);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        int markerSize = 6;
        int halfMarker = markerSize / 2;
        // The pin radius leaves half a marker plus 2 px so the framed square stays inside the
        // circle. For radius 64, that is 64 - 3 - 2 = 59.
        float maxRadius = radius - halfMarker - 2;

        for (SpyPositionCache.SpyPosEntry spy : SpyPositionCache.getPositions()) {
            double spyChunkX = spy.x() / 16.0;
            double spyChunkZ = spy.z() / 16.0;
            float screenX = centerX + (float)(spyChunkX - playerChunkX) * scale;
            float screenY = centerY + (float)(spyChunkZ - playerChunkZ) * scale;

            float dx = screenX - centerX;
            float dy = screenY - centerY;
            float distSq = dx * dx + dy * dy;
            float maxRadiusSq = maxRadius * maxRadius;

            boolean clamped = false;
            if (distSq > maxRadiusSq) {
                float dist = (float) Math.sqrt(distSq);
                // The clamp scales the offset so it lands on the pin radius. For example, an
                // offset of 118 px gives 59 / 118 = 0.5, which halves dx and dy.
                float clampFactor = maxRadius / dist;
                screenX = centerX + dx * clampFactor;
                screenY = centerY + dy * clampFactor;
                clamped = true;
            }

            int color;
            // Phase 1, phase 2 and any other phase value each get their own fixed colour.
            switch (spy.phase()) {
                case 1: color = 0xFFFFD700; break;
                case 2: color = 0xFF00FF00; break;
                default: color = 0xFF00CED1; break;
            }

            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            int alpha = clamped ? 180 : 255;

            graphics.fill((int)(screenX - halfMarker - 1), (int)(screenY - halfMarker - 1),
                    (int)(screenX + halfMarker + 1), (int)(screenY + halfMarker + 1), 0xFF000000);
            graphics.fill((int)(screenX - halfMarker), (int)(screenY - halfMarker),
                    (int)(screenX + halfMarker), (int)(screenY + halfMarker),
                    (alpha << 24) | (r << 16) | (g << 8) | b);

            if (clamped) {
                graphics.fill((int)(screenX - 1), (int)(screenY - 1),
                        (int)(screenX + 1), (int)(screenY + 1), 0xFF000000);
            }
        }

        RenderSystem.disableBlend();
        poseStack.popPose();
    }
    /**
     * Draws text centred on (x, y) at fontSize / 8 times the normal size, with a translucent black
     * box behind it. The push and pop keep the scale from reaching later draws.
     */
    private void renderScaledNameText(GuiGraphics graphics, Minecraft mc, String text, int x, int y, int fontSize) {
        float scale = fontSize / 8.0f;
        
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0f);
        
        // The centring shift is applied after scaling and is measured in unscaled font units, so
        // the text stays centred at any scale.
        graphics.pose().translate(-mc.font.width(text) / 2.0f, -4f, 0);

        int bgWidth = mc.font.width(text);
        int bgHeight = 9;
        graphics.fill(-2, -2, bgWidth + 2, bgHeight + 2, 0xAA000000);

        graphics.drawString(mc.font, text, 0, 0, 0xFFFFFF, true);
        graphics.pose().popPose();
    }
    
}
