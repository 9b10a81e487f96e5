package com.fenravan.iv.client.map;

import com.fenravan.iv.client.ReputationCache;
import com.fenravan.iv.client.minimap.ChunkSelectionManager;
import com.fenravan.iv.client.minimap.CityEntityPositionCache;
import com.fenravan.iv.client.minimap.EntityClusterManager;
import com.fenravan.iv.client.minimap.EntityFaceTextureCache;
import com.fenravan.iv.client.minimap.MapEntityTracker;
import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.client.minimap.PlayerSkinFaceCache;
import com.fenravan.iv.client.minimap.RentalStorageMarkerCache;
import com.fenravan.iv.client.minimap.RentalStorageMarkerIcon;
import com.fenravan.iv.client.minimap.SpyPositionCache;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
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
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UnifiedMapRenderer - One View, Three Views
 * 
 * Renders three different map views that all share:
 * - Same coordinate system (chunks)
 * - Same territory data (alliances, chunk ownership)
 * - Different zoom levels (but same underlying map)
 * 
 * The three map views:
 * 1. FULL_SCREEN - Full screen map
 * 2. COUNTRY_SELLER - Small map for country seller
 * 3. DIPLOMACY_TABLE - Large map for diplomacy table (zoom adjustable)
 */
public class UnifiedMapRenderer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("IV/MapRenderer");
    
    private final MinimapManager minimapManager;
    private final AllianceManager allianceManager;
    private final Minecraft minecraft;
    
    // Map render modes
    public enum RenderMode {
        FULL_SCREEN,       // Full screen map
        COUNTRY_SELLER,    // Small map for country seller
        DIPLOMACY_TABLE    // Large map for diplomacy table
    }
    
    /**
     * Inclusive chunk rectangle. The empty form used when there is no player has max below min, so
     * both the loops over it and contains() do nothing.
     */
    private record VisibleBounds(int minCX, int maxCX, int minCZ, int maxCZ) {
        boolean contains(int chunkX, int chunkZ) {
            return chunkX >= this.minCX && chunkX <= this.maxCX && chunkZ >= this.minCZ && chunkZ <= this.maxCZ;
        }
    }

    private final Map<UUID, Set<ChunkPos>> reusableAllianceMap = new HashMap<>();
    private final Map<UUID, List<ChunkPos>> reusableOwnerMap = new HashMap<>();
    private final Map<UUID, Set<Long>> reusableAllianceLongMap = new HashMap<>();
    private final Map<Long, int[]> reusableClusterData = new HashMap<>();
    // Face textures and fallback colors per tracked entity type, indexed by ordinal
    private ResourceLocation[] remoteTexCache;
    private int[] remoteColorCache;
    private boolean remoteTexCacheReady = false;
    private static final int CHUNK_SIZE = 16;
    
    public UnifiedMapRenderer(MinimapManager minimapManager, AllianceManager allianceManager) {
        this.minimapManager = minimapManager;
        this.allianceManager = allianceManager;
        this.minecraft = Minecraft.getInstance();
    }
    
    /**
     * Renders the map in specified mode and region with optional offset.
     * 
     * @param guiGraphics GUI graphics context
     * @param mode Render mode (FULL_SCREEN, COUNTRY_SELLER, DIPLOMACY_TABLE)
     * @param screenX Screen X position (top-left)
     * @param screenY Screen Y position (top-left)
     * @param width Map width in pixels
     * @param height Map height in pixels
     * @param zoomLevel Zoom level
     */
    public void render(GuiGraphics guiGraphics, RenderMode mode, int screenX, int screenY, int width, int height, float zoomLevel) {
        render(guiGraphics, mode, screenX, screenY, width, height, zoomLevel, 0, 0);
    }
    
    /**
     * Renders the map in specified mode and region with pan offset.
     * 
     * @param guiGraphics GUI graphics context
     * @param mode Render mode (FULL_SCREEN, COUNTRY_SELLER, DIPLOMACY_TABLE)
     * @param screenX Screen X position (top-left)
     * @param screenY Screen Y position (top-left)
     * @param width Map width in pixels
     * @param height Map height in pixels
     * @param zoomLevel Zoom level
     * @param offsetX Pan offset in blocks (X axis)
     * @param offsetZ Pan offset in blocks (Z axis)
     */
    public void render(GuiGraphics guiGraphics, RenderMode mode, int screenX, int screenY, int width, int height, float zoomLevel, double offsetX, double offsetZ) {
        // Apply nearest filtering while rendering the map
        setNearestTextureFiltering();
        
        // The finally block makes sure filtering is restored even when a map pass throws.
        try {
            switch (mode) {
                case FULL_SCREEN -> renderFullScreen(guiGraphics, screenX, screenY, width, height, zoomLevel, offsetX, offsetZ);
                case COUNTRY_SELLER -> renderCountrySeller(guiGraphics, screenX, screenY, width, height, zoomLevel, offsetX, offsetZ);
                case DIPLOMACY_TABLE -> renderDiplomacyMap(guiGraphics, screenX, screenY, width, height, offsetX, offsetZ, zoomLevel);
                }
        } finally {
            // Always restore default filtering after rendering
            restoreDefaultTextureFiltering();
        }
    }
    
    /**
     * Renders Mode 1: Full Screen Map.
     */
    private void renderFullScreen(GuiGraphics guiGraphics, int screenX, int screenY, int width, int height, float zoomLevel, double offsetX, double offsetZ) {
        // Full screen map - uses provided zoom level
        // Zoom level: higher = more zoomed in (fewer blocks per pixel)
        float blocksPerPixel = 4.0f / zoomLevel; // Higher zoomLevel = fewer blocks per pixel = more zoomed in
        renderMapBase(guiGraphics, screenX, screenY, width, height, blocksPerPixel, offsetX, offsetZ);
        
        // Draw cardinal directions (N/S/W/E) at the screen edges
        renderCardinalDirectionsFullScreen(guiGraphics, screenX, screenY, width, height);
    }
    
    /**
     * Renders Mode 2: Country Seller Map (Small map, zoomed in).
     */
    private void renderCountrySeller(GuiGraphics guiGraphics, int screenX, int screenY, int width, int height, float zoomLevel, double offsetX, double offsetZ) {
        // Country seller map - small and zoomed in
        // Uses provided zoom level
        float blocksPerPixel = 1.0f / zoomLevel;
        renderMapBase(guiGraphics, screenX, screenY, width, height, blocksPerPixel, offsetX, offsetZ);
        
        // Draw cardinal directions (N/S/W/E) at the screen edges
        renderCardinalDirectionsFullScreen(guiGraphics, screenX, screenY, width, height);
    }
    
    /**
     * Renders Mode 3: Diplomacy Table Map (Large map).
     */
    private void renderDiplomacyMap(GuiGraphics guiGraphics, int screenX, int screenY, int width, int height, double offsetX, double offsetZ, float zoomLevel) {
        // Diplomacy map - large, uses provided zoom level
        float blocksPerPixel = 0.5f / zoomLevel;
        renderMapBase(guiGraphics, screenX, screenY, width, height, blocksPerPixel, offsetX, offsetZ);
    }
    
    /**
     * Renders the base map with chunks and alliance borders (no offset).
     */
    private void renderMapBase(GuiGraphics guiGraphics, int screenX, int screenY, int width, int height, float blocksPerPixel) {
        renderMapBase(guiGraphics, screenX, screenY, width, height, blocksPerPixel, 0, 0);
    }
    
    private void renderMapBase(GuiGraphics guiGraphics, int screenX, int screenY, int width, int height, float blocksPerPixel, double offsetX, double offsetZ) {
        int mapCenterX = screenX + width / 2;
        int mapCenterY = screenY + height / 2;
        
        // Calculate visible bounds (consistent across all modes)
        VisibleBounds bounds = calculateVisibleBounds(mapCenterX, mapCenterY, width, height, blocksPerPixel, offsetX, offsetZ);
        if (this.minecraft.level != null) {
            this.minimapManager.ensureStoredRegionsLoadedForArea(this.minecraft.level, bounds.minCX, bounds.maxCX, bounds.minCZ, bounds.maxCZ);
        }
        
        // Render chunks (same colors/textures for all modes)
        renderChunkColors(guiGraphics, bounds, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        
        // Render selected chunks - for all modes
        renderSelectedChunksOnMap(guiGraphics, bounds, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        
        // These maps are fields reused on every frame to avoid allocating new ones. They are only
        // valid for the current call, and the border, shield and name passes below read them.
        this.reusableAllianceMap.clear();
        this.reusableOwnerMap.clear();
        this.reusableAllianceLongMap.clear();

        for (int cx = bounds.minCX; cx <= bounds.maxCX; cx++) {
            for (int cz = bounds.minCZ; cz <= bounds.maxCZ; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // Chunks with no owner are dropped here. Owners without an alliance still get a
                // name label, but no border or shield.
                UUID ownerUUID = ChunkOwnership.getChunkOwner(chunk);
                if (ownerUUID != null) {
                    this.reusableOwnerMap.computeIfAbsent(ownerUUID, k -> new ArrayList<>()).add(chunk);
                    UUID allianceId = this.allianceManager.getAllianceId(ownerUUID);
                    if (allianceId != null) {
                        this.reusableAllianceMap.computeIfAbsent(allianceId, k -> new HashSet<>()).add(chunk);
                        // The set of longs duplicates the ChunkPos set, so that neighbour tests in
                        // renderAllianceBorders can look up packed positions without creating
                        // ChunkPos objects.
                        this.reusableAllianceLongMap.computeIfAbsent(allianceId, k -> new HashSet<>()).add(ChunkPos.asLong(cx, cz));
                    }
                }
            }
        }
        
        // Render alliance borders (same for all modes)
        renderAllianceBorders(guiGraphics, this.reusableAllianceMap, this.reusableAllianceLongMap, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        
        // Render alliance shields
        renderAllianceShields(guiGraphics, this.reusableAllianceMap, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        renderClusterNames(guiGraphics, this.reusableOwnerMap, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        
        // Render entity markers (players and LOD entities when zoomed out)
        renderEntityMarkersOnMap(guiGraphics, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        
        // Render spy markers on the map (spy insight coordinates)
        renderSpyMarkersOnMap(guiGraphics, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        
        // Render village centers
        renderVillageCentersOnMap(guiGraphics, bounds, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
        // Render rental-storage markers
        renderRentalStorageMarkersOnMap(guiGraphics, bounds, mapCenterX, mapCenterY, blocksPerPixel, offsetX, offsetZ);
    }

    private static void drawBufferIfNotEmpty(BufferBuilder buffer, boolean hasVertices) {
        // build() is always called, even with no vertices, so that the buffer started by begin()
        // is finished before the next pass begins another one.
        MeshData mesh = buffer.build();
        if (hasVertices && mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }
    
    /**
     * Calculate visible chunk bounds for current view with optional offset.
     */
    private VisibleBounds calculateVisibleBounds(int mapCenterX, int mapCenterY, int width, int height, float blocksPerPixel, double offsetX, double offsetZ) {
        // With no player, the returned bounds are empty, so no chunk work is done.
        if (this.minecraft.player == null) return new VisibleBounds(0, -1, 0, -1);
        
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        int playerChunkX = Mth.floor(playerX / 16.0D);
        int playerChunkZ = Mth.floor(playerZ / 16.0D);
        
        // Two extra chunks are added so that partly visible chunks at each edge are drawn. For
        // example, width 320 at 2 blocks per pixel gives 8 pixels per chunk, so 40+2 = 42 chunks,
        // or player chunk ±21.
        double pixelsPerChunk = 16.0 / blocksPerPixel;
        int chunksHorizontal = (int) Math.ceil(width / pixelsPerChunk) + 2;
        int chunksVertical = (int) Math.ceil(height / pixelsPerChunk) + 2;
        
        return new VisibleBounds(
            playerChunkX - chunksHorizontal / 2,
            playerChunkX + chunksHorizontal / 2,
            playerChunkZ - chunksVertical / 2,
            playerChunkZ + chunksVertical / 2
        );
    }
    
    /**
     * Renders chunk colors with optional pan offset.
     */
    private void renderChunkColors(GuiGraphics guiGraphics, VisibleBounds bounds, 
                                 int screenX, int screenY, float blocksPerPixel, double offsetX, double offsetZ) {
        if (this.minecraft.player == null || this.minecraft.level == null) return;
        
        double pixelsPerChunk = 16.0 / blocksPerPixel;
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        int playerChunkX = Mth.floor(playerX / 16.0D);
        int playerChunkZ = Mth.floor(playerZ / 16.0D);
        
        // For high zoom (blocksPerPixel < 1.0), render block-level detail instead of clustering
        boolean highResMode = blocksPerPixel < 1.0f;
        // When a chunk covers less than one pixel, whole chunks are merged into square clusters
        // about one pixel wide. For example, blocksPerPixel 64 gives pixelsPerChunk 0.25 and
        // clusterSize 4, so 4x4 chunks become one quad.
        int clusterSize = pixelsPerChunk < 1.0 ? (int) Math.ceil(1.0 / pixelsPerChunk) : 1;
        
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        
        // Enable blending for alpha
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        // Begin buffer for our manual rendering
        Matrix4f matrix = poseStack.last().pose();
        // Every vertex in this method goes into one QUADS buffer with POSITION_COLOR, so the four
        // addVertex calls per quad must stay together and in corner order.
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, 
            DefaultVertexFormat.POSITION_COLOR
        );
        
        boolean hasVertices = false;
        
        // High-resolution block-level rendering when zoomed in
        if (highResMode) {
            // Render each block individually for maximum detail
            for (int cx = bounds.minCX; cx <= bounds.maxCX; cx++) {
                for (int cz = bounds.minCZ; cz <= bounds.maxCZ; cz++) {
                    if (!this.minimapManager.isChunkExplored(this.minecraft.level, cx, cz)) continue;
                    
                    // Calculate screen position based on chunk position, not updated player chunk
                    // This ensures chunks stay in the same relative position when panning
                    float chunkStartX = (float) screenX + (float) ((cx * 16 - playerX) / blocksPerPixel);
                    float chunkStartY = (float) screenY + (float) ((cz * 16 - playerZ) / blocksPerPixel);
                    
                    // At high zoom, chunk is much larger than screen, so block size = chunk size / 16
                    float chunkPixelSize = 16.0f / blocksPerPixel; // How many screen pixels per chunk
                    float blockPixelSize = chunkPixelSize / 16.0f; // How many screen pixels per block
                    
                    // Use block detail if available, otherwise use average color
                    int[] blockColors = this.minimapManager.isBlockDetail() 
                        ? this.minimapManager.getBlendedChunkDetailColors(this.minecraft.level, cx, cz) 
                        : null;
                    
                    if (blockColors != null) {
                        // Render block detail colors
                        for (int bx = 0; bx < 16; bx++) {
                            for (int bz = 0; bz < 16; bz++) {
                                // Detail colors are indexed row by row with x fastest: index = bx
                                // + bz*16, so 256 entries. A packed value of 0 means no color, and
                                // that block is left undrawn.
                                int packed = blockColors[bx + bz * 16];
                                if (packed == 0) continue;
                                
                                int r = (packed >> 16) & 0xFF;
                                int g = (packed >> 8) & 0xFF;
                                int b = packed & 0xFF;
                                
                                float pixelX = chunkStartX + bx * blockPixelSize;
                                float pixelY = chunkStartY + bz * blockPixelSize;
                                
                                buffer.addVertex(matrix, pixelX, pixelY, 0.0f)
                                    .setColor(r, g, b, 255);
                                buffer.addVertex(matrix, pixelX, pixelY + blockPixelSize, 0.0f)
                                    .setColor(r, g, b, 255);
                                buffer.addVertex(matrix, pixelX + blockPixelSize, pixelY + blockPixelSize, 0.0f)
                                    .setColor(r, g, b, 255);
                                buffer.addVertex(matrix, pixelX + blockPixelSize, pixelY, 0.0f)
                                    .setColor(r, g, b, 255);
                                hasVertices = true;
                            }
                        }
                    } else {
                        // Fallback: render chunk average color as a single block
                        int chunkColor = this.minimapManager.getBlendedChunkColor(this.minecraft.level, cx, cz);
                        if (chunkColor == 0) continue;
                        
                        int r = (chunkColor >> 16) & 0xFF;
                        int g = (chunkColor >> 8) & 0xFF;
                        int b = chunkColor & 0xFF;
                        
                        buffer.addVertex(matrix, chunkStartX, chunkStartY, 0.0f)
                            .setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkStartX, chunkStartY + chunkPixelSize, 0.0f)
                            .setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkStartX + chunkPixelSize, chunkStartY + chunkPixelSize, 0.0f)
                            .setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkStartX + chunkPixelSize, chunkStartY, 0.0f)
                            .setColor(r, g, b, 255);
                        hasVertices = true;
                    }
                }
            }
        } else if (clusterSize > 1) {
            // CLUSTERED RENDERING: Cluster chunks together for better performance
            // Use reusable map to avoid allocations
            this.reusableClusterData.clear();
            Map<Long, int[]> clusterData = this.reusableClusterData;
            
            // Accumulate colors for each cluster
            for (int cx = bounds.minCX; cx <= bounds.maxCX; cx++) {
                for (int cz = bounds.minCZ; cz <= bounds.maxCZ; cz++) {
                    if (!this.minimapManager.isChunkExplored(this.minecraft.level, cx, cz)) continue;
                    
                    // floorDiv keeps negative chunks in the right cluster: cx -1 with size 4 goes
                    // to cluster -1, while plain division would give 0 and merge it with cx 0..3.
                    int clusterX = Math.floorDiv(cx, clusterSize);
                    int clusterZ = Math.floorDiv(cz, clusterSize);
                    long clusterKey = ChunkPos.asLong(clusterX, clusterZ);
                    
                    // Unlike the other branches, a chunk color of 0 is not skipped here. It counts
                    // as black and darkens the cluster average.
                    int chunkColor = this.minimapManager.getBlendedChunkColor(this.minecraft.level, cx, cz);
                    
                    // Index 0..2 hold the summed R, G and B, and index 3 holds the chunk count.
                    // The count is always at least 1 once an entry exists, so the division below
                    // never divides by zero.
                    int[] data = clusterData.computeIfAbsent(clusterKey, k -> new int[4]);
                    data[0] += (chunkColor >> 16) & 0xFF;
                    data[1] += (chunkColor >> 8) & 0xFF;
                    data[2] += chunkColor & 0xFF;
                    data[3]++;
                }
            }
            
            // Render clusters as single quads
            for (Map.Entry<Long, int[]> entry : clusterData.entrySet()) {
                long key = entry.getKey();
                int clusterX = ChunkPos.getX(key);
                int clusterZ = ChunkPos.getZ(key);
                int[] d = entry.getValue();
                
                int r = d[0] / d[3];
                int g = d[1] / d[3];
                int b = d[2] / d[3];
                
                // Clusters are placed from the floored player chunk, not the exact player
                // position, so this view moves in whole-chunk steps while panning. The
                // high-resolution branch places chunks smoothly instead.
                float x1 = screenX + (float) (clusterX * clusterSize - playerChunkX) * (float) pixelsPerChunk;
                float y1 = screenY + (float) (clusterZ * clusterSize - playerChunkZ) * (float) pixelsPerChunk;
                float x2 = x1 + (float) clusterSize * (float) pixelsPerChunk;
                float y2 = y1 + (float) clusterSize * (float) pixelsPerChunk;
                
                buffer.addVertex(matrix, x1, y1, 0.0f).setColor(r, g, b, 255);
                buffer.addVertex(matrix, x1, y2, 0.0f).setColor(r, g, b, 255);
                buffer.addVertex(matrix, x2, y2, 0.0f).setColor(r, g, b, 255);
                buffer.addVertex(matrix, x2, y1, 0.0f).setColor(r, g, b, 255);
                hasVertices = true;
            }
        } else {
            // Standard rendering: one quad per chunk
            for (int cx = bounds.minCX; cx <= bounds.maxCX; cx++) {
                for (int cz = bounds.minCZ; cz <= bounds.maxCZ; cz++) {
                    if (!this.minimapManager.isChunkExplored(this.minecraft.level, cx, cz)) continue;
                    
                    int chunkColor = this.minimapManager.getBlendedChunkColor(this.minecraft.level, cx, cz);
                    if (chunkColor == 0) continue;
                    
                    int r = (chunkColor >> 16) & 0xFF;
                    int g = (chunkColor >> 8) & 0xFF;
                    int b = chunkColor & 0xFF;
                    
                    float chunkScreenX = (float) screenX + (float) ((cx - playerChunkX) * pixelsPerChunk);
                    float chunkScreenY = (float) screenY + (float) ((cz - playerChunkZ) * pixelsPerChunk);
                    float chunkSizeInPixels = (float) pixelsPerChunk;
                    
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX, chunkScreenY + chunkSizeInPixels, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSizeInPixels, chunkScreenY + chunkSizeInPixels, 0.0f).setColor(r, g, b, 255);
                    buffer.addVertex(matrix, chunkScreenX + chunkSizeInPixels, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                    hasVertices = true;
                }
            }
        }
        
        // Draw the complete buffer in one call
        drawBufferIfNotEmpty(buffer, hasVertices);
        
        RenderSystem.disableBlend();
        
        poseStack.popPose();
    }
    
    /**
     * Renders selected chunks on the map.
     */
    private void renderSelectedChunksOnMap(GuiGraphics guiGraphics, VisibleBounds bounds,
                                          int screenX, int screenY, float blocksPerPixel, double offsetX, double offsetZ) {
        ChunkSelectionManager selectionManager = ChunkSelectionManager.getInstance();
        
        Set<ChunkPos> selectedChunks = selectionManager.getSelectedChunks();
        if (selectedChunks.isEmpty()) return;
        
        if (this.minecraft.player == null) return;
        
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        
        // Enable blending for alpha
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        // Begin buffer for our manual rendering
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR
        );
        
        boolean hasVertices = false;
        
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        int playerChunkX = Mth.floor(playerX / 16.0D);
        int playerChunkZ = Mth.floor(playerZ / 16.0D);
        double pixelsPerChunk = 16.0 / blocksPerPixel;
        
        boolean highResMode = blocksPerPixel < 1.0f;
        int selectionColor = selectionManager.getSelectionColor();
        int a = (selectionColor >> 24) & 0xFF;
        int r = (selectionColor >> 16) & 0xFF;
        int g = (selectionColor >> 8) & 0xFF;
        int b = selectionColor & 0xFF;
        
        for (ChunkPos selectedChunk : selectedChunks) {
            if (!bounds.contains(selectedChunk.x, selectedChunk.z)) continue;
            
            float chunkScreenX, chunkScreenY;
            if (highResMode) {
                chunkScreenX = (float) screenX + (float) ((selectedChunk.x * 16 - playerX) / blocksPerPixel);
                chunkScreenY = (float) screenY + (float) ((selectedChunk.z * 16 - playerZ) / blocksPerPixel);
            } else {
                chunkScreenX = (float) screenX + (float) ((selectedChunk.x - playerChunkX) * pixelsPerChunk);
                chunkScreenY = (float) screenY + (float) ((selectedChunk.z - playerChunkZ) * pixelsPerChunk);
            }
            
            buffer.addVertex(matrix, chunkScreenX, chunkScreenY, 0.2f).setColor(r, g, b, a);
            buffer.addVertex(matrix, chunkScreenX, chunkScreenY + (float) pixelsPerChunk, 0.2f).setColor(r, g, b, a);
            buffer.addVertex(matrix, chunkScreenX + (float) pixelsPerChunk, chunkScreenY + (float) pixelsPerChunk, 0.2f).setColor(r, g, b, a);
            buffer.addVertex(matrix, chunkScreenX + (float) pixelsPerChunk, chunkScreenY, 0.2f).setColor(r, g, b, a);
            hasVertices = true;
        }
        
        // Draw the complete buffer in one call
        drawBufferIfNotEmpty(buffer, hasVertices);
        
        RenderSystem.disableBlend();
        
        poseStack.popPose();
    }
    
    /**
     * Renders alliance borders with optional pan offset.
     */
    private void renderAllianceBorders(GuiGraphics guiGraphics, Map<UUID, Set<ChunkPos>> allianceChunksMap, Map<UUID, Set<Long>> allianceLongMap, 
                                      int screenX, int screenY, float blocksPerPixel, double offsetX, double offsetZ) {
        if (this.minecraft.player == null || allianceChunksMap.isEmpty()) return;
        
        double pixelsPerChunk = 16.0 / blocksPerPixel;
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        int playerChunkX = Mth.floor(playerX / 16.0D);
        int playerChunkZ = Mth.floor(playerZ / 16.0D);
        
        boolean highResMode = blocksPerPixel < 1.0f;
        
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        
        // Enable blending for alpha
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        // Begin buffer for our manual rendering
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, 
            DefaultVertexFormat.POSITION_COLOR
        );
        
        boolean hasVertices = false;
        // The line is an eighth of a chunk wide, but never thinner than 2 pixels. For example, 32
        // pixels per chunk gives a 4-pixel line.
        float lineWidth = Math.max(2.0f, (float) (pixelsPerChunk / 8.0));
        
        for (Map.Entry<UUID, Set<ChunkPos>> entry : allianceChunksMap.entrySet()) {
                AllianceManager.Alliance alliance = this.allianceManager.getAllianceById(entry.getKey());
                if (alliance == null) continue;
                
                int borderColor = alliance.getAllianceColor();
                int r = (borderColor >> 16) & 0xFF;
                int g = (borderColor >> 8) & 0xFF;
                int b = borderColor & 0xFF;
                
                Set<Long> chunkLongs = allianceLongMap.getOrDefault(entry.getKey(), Set.of());
                
                for (ChunkPos borderChunk : entry.getValue()) {
                    float chunkScreenX, chunkScreenY;
                    if (highResMode) {
                        chunkScreenX = (float) screenX + (float) ((borderChunk.x * 16 - playerX) / blocksPerPixel);
                        chunkScreenY = (float) screenY + (float) ((borderChunk.z * 16 - playerZ) / blocksPerPixel);
                    } else {
                        chunkScreenX = (float) screenX + (float) ((borderChunk.x - playerChunkX) * pixelsPerChunk);
                        chunkScreenY = (float) screenY + (float) ((borderChunk.z - playerChunkZ) * pixelsPerChunk);
                    }
                    float chunkPixelSize = (float) pixelsPerChunk;
                    
                    // An edge gets a border line only when the neighbouring chunk is not in the
                    // same alliance's visible set. Chunks just outside the view therefore also
                    // produce edge lines at the view border.
                    boolean topBorder = !chunkLongs.contains(ChunkPos.asLong(borderChunk.x, borderChunk.z - 1));
                    boolean bottomBorder = !chunkLongs.contains(ChunkPos.asLong(borderChunk.x, borderChunk.z + 1));
                    boolean leftBorder = !chunkLongs.contains(ChunkPos.asLong(borderChunk.x - 1, borderChunk.z));
                    boolean rightBorder = !chunkLongs.contains(ChunkPos.asLong(borderChunk.x + 1, borderChunk.z));
                    
                    // Add border quads to buffer (don't call fill() during buffer operations)
                    if (topBorder) {
                        buffer.addVertex(matrix, chunkScreenX, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX, chunkScreenY + lineWidth, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + chunkPixelSize, chunkScreenY + lineWidth, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + chunkPixelSize, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                        hasVertices = true;
                    }
                    if (bottomBorder) {
                        float y1 = chunkScreenY + chunkPixelSize - lineWidth;
                        buffer.addVertex(matrix, chunkScreenX, y1, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX, chunkScreenY + chunkPixelSize, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + chunkPixelSize, chunkScreenY + chunkPixelSize, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + chunkPixelSize, y1, 0.0f).setColor(r, g, b, 255);
                        hasVertices = true;
                    }
                    if (leftBorder) {
                        buffer.addVertex(matrix, chunkScreenX, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX, chunkScreenY + chunkPixelSize, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + lineWidth, chunkScreenY + chunkPixelSize, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + lineWidth, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                        hasVertices = true;
                    }
                    if (rightBorder) {
                        float x1 = chunkScreenX + chunkPixelSize - lineWidth;
                        buffer.addVertex(matrix, x1, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, x1, chunkScreenY + chunkPixelSize, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + chunkPixelSize, chunkScreenY + chunkPixelSize, 0.0f).setColor(r, g, b, 255);
                        buffer.addVertex(matrix, chunkScreenX + chunkPixelSize, chunkScreenY, 0.0f).setColor(r, g, b, 255);
                        hasVertices = true;
                    }
                }
        }
        
        // Draw the complete buffer in one call
        drawBufferIfNotEmpty(buffer, hasVertices);
        
        RenderSystem.disableBlend();
        
        poseStack.popPose();
    }
    
    /**
     * Texture for the sign shield that shows an alliance name above the top edge of its territory.
     */
    private static final ResourceLocation OAK_PLANKS_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/oak_planks.png");
    
    private void renderAllianceShields(GuiGraphics guiGraphics, Map<UUID, Set<ChunkPos>> allianceChunksMap,
            int screenX, int screenY, float blocksPerPixel, double offsetX, double offsetZ) {
        if (this.minecraft.player == null || allianceChunksMap.isEmpty()) return;
        
        double pixelsPerChunk = 16.0 / blocksPerPixel;
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        int playerChunkX = Mth.floor(playerX / 16.0D);
        int playerChunkZ = Mth.floor(playerZ / 16.0D);
        boolean highResMode = blocksPerPixel < 1.0f;
        
        // Process each alliance
        for (Map.Entry<UUID, Set<ChunkPos>> entry : allianceChunksMap.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            
            AllianceManager.Alliance alliance = this.allianceManager.getAllianceById(entry.getKey());
            if (alliance == null) continue;
            
            String allianceName = alliance.getName();
            if (allianceName == null || allianceName.isEmpty()) continue;
            
            // Find the topmost horizontal section (smallest Z coordinate - top of map)
            int minZ = Integer.MAX_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            
            // Keeps the lowest z row of the alliance and the x range of that row. The x range is
            // reset whenever a smaller z is found.
            for (ChunkPos chunk : entry.getValue()) {
                if (chunk.z < minZ) {
                    minZ = chunk.z;
                    minX = chunk.x;
                    maxX = chunk.x;
                } else if (chunk.z == minZ) {
                    // Same row - extend the line
                    minX = Math.min(minX, chunk.x);
                    maxX = Math.max(maxX, chunk.x);
                }
            }
            
            // Calculate center X of the top horizontal line
            int centerX = (minX + maxX) / 2;
            
            // Calculate screen position (top part of the territory, above the top edge)
            float shieldCenterX, shieldCenterY;
            if (highResMode) {
                shieldCenterX = (float) screenX + (float) ((centerX * 16 + 8 - playerX) / blocksPerPixel);
                shieldCenterY = (float) screenY + (float) ((minZ * 16 - playerZ) / blocksPerPixel);
            } else {
                shieldCenterX = (float) screenX + (float) ((centerX - playerChunkX + 0.5f) * pixelsPerChunk);
                shieldCenterY = (float) screenY + (float) ((minZ - playerChunkZ) * pixelsPerChunk);
            }
            
            // Size of the shield, scaled with zoom
            float zoomFactor = Math.max(0.5f, Math.min(2.0f, 1.0f / blocksPerPixel));
            int textWidth = this.minecraft.font.width(allianceName);
            int baseShieldWidth = Math.max(24, textWidth + 8);
            float shieldWidth = baseShieldWidth * zoomFactor;
            float shieldHeight = 16 * zoomFactor;
            
            // Draw the sign shield (oak planks texture)
            float shieldX = shieldCenterX - shieldWidth / 2.0f;
            float shieldY = shieldCenterY - shieldHeight; // Place above the top edge
            
            // Draw oak planks texture background
            RenderSystem.setShaderTexture(0, OAK_PLANKS_TEXTURE);
            guiGraphics.blit(OAK_PLANKS_TEXTURE, (int) shieldX, (int) shieldY, (int) shieldWidth, (int) shieldHeight, 0, 0, 16, 16, 16, 16);
            
            // Draw shield border
            int borderColor = 0xFF3D2817; // Dark brown border
            guiGraphics.fill((int) shieldX - 1, (int) shieldY - 1, (int) (shieldX + shieldWidth + 1), (int) shieldY, borderColor); // Top
            guiGraphics.fill((int) shieldX - 1, (int) (shieldY + shieldHeight), (int) (shieldX + shieldWidth + 1), (int) (shieldY + shieldHeight + 1), borderColor); // Bottom
            guiGraphics.fill((int) shieldX - 1, (int) shieldY, (int) shieldX, (int) (shieldY + shieldHeight), borderColor); // Left
            guiGraphics.fill((int) (shieldX + shieldWidth), (int) shieldY, (int) (shieldX + shieldWidth + 1), (int) (shieldY + shieldHeight), borderColor); // Right
            
            // Draw alliance name text on the shield with alliance color
            int allianceNameColor = alliance.getAllianceColor();
            int textX = (int) (shieldCenterX - textWidth / 2);
            int textY = (int) (shieldY + shieldHeight / 2 - 4);
            
            // Draw text with shadow for better readability
            guiGraphics.drawString(this.minecraft.font, allianceName, textX + 1, textY + 1, 0xFF000000, false); // Shadow
            guiGraphics.drawString(this.minecraft.font, allianceName, textX, textY, allianceNameColor | 0xFF000000, false); // Colored text
        }
    }
    
    /**
     * Renders cluster names on the map using neat text (not heavy).
     */
    private void renderClusterNames(GuiGraphics guiGraphics, Map<UUID, List<ChunkPos>> ownerChunksMap, 
                                   int screenX, int screenY, float blocksPerPixel, double offsetX, double offsetZ) {
        if (this.minecraft.player == null || ownerChunksMap.isEmpty()) return;
        
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        int playerChunkX = Mth.floor(playerX / 16.0D);
        int playerChunkZ = Mth.floor(playerZ / 16.0D);
        double pixelsPerChunk = 16.0 / blocksPerPixel;
        boolean highResMode = blocksPerPixel < 1.0f;
        
        for (Map.Entry<UUID, List<ChunkPos>> entry : ownerChunksMap.entrySet()) {
            UUID playerId = entry.getKey();
            List<ChunkPos> chunks = entry.getValue();
            
            // Calculate center of all chunks for this owner
            double avgX = 0, avgZ = 0;
            for (ChunkPos chunk : chunks) {
                avgX += chunk.x;
                avgZ += chunk.z;
            }
            // The list is never empty, because an owner is only added to the map together with a
            // chunk, so this division is safe.
            avgX /= chunks.size();
            avgZ /= chunks.size();
            
            // Convert to screen coordinates
            int nameScreenX, nameScreenY;
            if (highResMode) {
                nameScreenX = screenX + (int) ((avgX * 16.0 + 8.0 - playerX) / blocksPerPixel);
                nameScreenY = screenY + (int) ((avgZ * 16.0 + 8.0 - playerZ) / blocksPerPixel);
            } else {
                nameScreenX = screenX + (int) ((avgX - playerChunkX) * pixelsPerChunk);
                nameScreenY = screenY + (int) ((avgZ - playerChunkZ) * pixelsPerChunk);
            }
            
            // Get city name if player is in a city, otherwise use player name
            String displayName;
            UUID cityId = DiplomacyManager.getPlayerCityId(playerId);
            if (cityId != null) {
                // Player is in a city - use city name
                displayName = DiplomacyManager.getCityName(cityId);
            } else {
                // Player is not in a city - use player name
                displayName = DiplomacyManager.getPlayerName(playerId);
            }
            if (displayName == null || displayName.isEmpty()) continue;
            
            // Calculate neat text size (8-16 pixels, scales with cluster size)
            int fontSize = Math.max(8, Math.min(16, chunks.size() / 3));
            
            // Check if local player has relation with this owner
            UUID localPlayerId = this.minecraft.player != null ? this.minecraft.player.getUUID() : null;
            if (localPlayerId != null && !playerId.equals(localPlayerId)) {
                // Not local player - check reputation
                ReputationCache.ReputationData repData = ReputationCache.getInstance().getReputation(playerId);
                if (repData != null) {
                    // Local player has relation with this owner - show reputation and color
                    String repText = repData.getCompactReputation();
                    int repColor = repData.getReputationColor();
                    displayName = displayName + " [" + repText + "]";
                    
                    // Only apply reputation color if reputation is not 0 (Neutral)
                    if (repData.reputation != 0) {
                        renderScaledNameText(guiGraphics, this.minecraft, displayName, nameScreenX, nameScreenY, fontSize, repColor);
                        continue;
                    }
                }
            }
            
            // Render name in normal color (white)
            renderScaledNameText(guiGraphics, this.minecraft, displayName, nameScreenX, nameScreenY, fontSize, 0xFFFFFF);
        }
    }
    
    /**
     * Renders scaled "neat" text (not heavy) for cluster names.
     * Font size scales with cluster size.
     */
    private void renderScaledNameText(GuiGraphics graphics, Minecraft mc, String text, int x, int y, int fontSize, int color) {
        // Scaling is relative to the 8-pixel base font. The second translate centres the text
        // horizontally and moves it up by about half its height at the scaled size.
        float scale = fontSize / 8.0f; // 8px is normal size
        
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.pose().translate(-mc.font.width(text) / 2f, -4f, 0);
        
        // Draw semi-transparent background (neat, not heavy)
        int bgWidth = mc.font.width(text);
        int bgHeight = 9;
        graphics.fill(-2, -2, bgWidth + 2, bgHeight + 2, 0xAA000000);
        
        // Draw text with shadow for readability
        graphics.drawString(mc.font, text, 0, 0, color, true);
        
        graphics.pose().popPose();
    }
    
    /**
     * Validates that an alliance color may be used by a rank:
     * King and Landsherr may use any color; other ranks may use
     * any color except gold and silver.
     * 
     * @param color The alliance color to validate (RGB format: 0xRRGGBB)
     * @param rank The rank of the player validating the color
     * @return true if color is valid, false otherwise
     */
    public static boolean isValidAllianceColor(int color, AllianceRank rank) {
        // King can choose any color
        if (rank == AllianceRank.KING) {
            return true;
        }
        
        // Landsherr can choose any color
        if (rank == AllianceRank.LANDSHERR) {
            return true;
        }
        
        int gold = 0xFFD700;
        int silver = 0xC0C0C0;
        
        // Other ranks cannot choose gold or silver
        return color != gold && color != silver;
    }
    
    /**
     * Renders cardinal directions (N/S/W/E) at the four edges of the map.
     */
    private void renderCardinalDirectionsFullScreen(GuiGraphics guiGraphics, int screenX, int screenY, int width, int height) {
        int color = 0xFFFFFF; // White text
        int margin = 20; // Margin from edges
        
        // North (top)
        String north = "North";
        int northX = screenX + width / 2 - this.minecraft.font.width(north) / 2;
        int northY = screenY + margin;
        guiGraphics.drawString(this.minecraft.font, north, northX, northY, color, true);
        
        // South (bottom)
        String south = "South";
        int southX = screenX + width / 2 - this.minecraft.font.width(south) / 2;
        int southY = screenY + height - margin - 8;
        guiGraphics.drawString(this.minecraft.font, south, southX, southY, color, true);
        
        // West (left)
        String west = "West";
        int westX = screenX + margin;
        int westY = screenY + height / 2 - 4;
        guiGraphics.drawString(this.minecraft.font, west, westX, westY, color, true);
        
        // East (right)
        String east = "East";
        int eastX = screenX + width - margin - this.minecraft.font.width(east);
        int eastY = screenY + height / 2 - 4;
        guiGraphics.drawString(this.minecraft.font, east, eastX, eastY, color, true);
    }
    
    /**
     * Renders entity markers on the map as face icons or colored squares.
     * Uses clusters or remote entity positions for entities outside local tracking.
     */
    private void renderEntityMarkersOnMap(GuiGraphics guiGraphics, int screenX, int screenY,
                                         float blocksPerPixel, double offsetX, double offsetZ) {
        if (this.minecraft.player == null) return;
        
        if (blocksPerPixel > 16.0f) return; // Too zoomed out, skip
        
        // Only show important entities if moderately zoomed out
        boolean showOnlyImportant = blocksPerPixel > 8.0f;
        
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        
        int markerSize = Math.max(3, Math.min(8, (int) (6.0f / blocksPerPixel)));
        int halfMarker = markerSize / 2;

        // Pre-cache texture lookups per entity type on first use
        EntityFaceTextureCache faceCache = EntityFaceTextureCache.getInstance();
        MapEntityTracker.TrackedEntityType[] typeValues = MapEntityTracker.TrackedEntityType.values();
        // Filled once per renderer, indexed by enum ordinal. Changes to the face cache after the
        // first frame are not picked up.
        if (!this.remoteTexCacheReady) {
            int numTypes = typeValues.length;
            this.remoteTexCache = new ResourceLocation[numTypes];
            this.remoteColorCache = new int[numTypes];
            for (int i = 0; i < numTypes; i++) {
                this.remoteTexCache[i] = faceCache.getFaceTexture(typeValues[i].textureKey);
                this.remoteColorCache[i] = faceCache.getFallbackColor(typeValues[i].textureKey);
            }
            this.remoteTexCacheReady = true;
        }

        // Pre-compute screen bounds for culling
        int screenWidth = this.minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = this.minecraft.getWindow().getGuiScaledHeight();
        
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        // Limits total rendered markers per frame
        int rendered = 0;
        // This one counter is shared by tracked entities, clusters and remote entries, so a large
        // tracked set can leave no room for the others.
        final int maxRender = 2000;   // Hard cap: never render more than 2000 markers per frame

        // Render tracked entities
        if (MapEntityTracker.getInstance().hasTrackedEntities()) {
            for (MapEntityTracker.TrackedEntity tracked : MapEntityTracker.getInstance().getTrackedEntities()) {
                if (rendered >= maxRender) break;  // LOD hard cap
                if (!tracked.alive) continue;
                if (showOnlyImportant && !isImportantType(tracked.type)) continue;

                float entityScreenX = (float) screenX + (float) ((tracked.x - playerX) / blocksPerPixel);
                float entityScreenY = (float) screenY + (float) ((tracked.z - playerZ) / blocksPerPixel);

                // Cull entities outside screen bounds
                if (entityScreenX < -halfMarker || entityScreenX > screenWidth + halfMarker) continue;
                if (entityScreenY < -halfMarker || entityScreenY > screenHeight + halfMarker) continue;

                // PLAYER typed entities: render the player's skin face when the player is loaded
                if (tracked.type == MapEntityTracker.TrackedEntityType.PLAYER) {
                    Entity entity = this.minecraft.level != null
                            ? this.minecraft.level.getEntity(tracked.entityId) : null;
                    if (entity instanceof AbstractClientPlayer acp) {
                        ResourceLocation faceTex = PlayerSkinFaceCache.getInstance().getPlayerFace(acp);
                        int playerIconSize = Math.max(6, markerSize + 2);
                        PlayerSkinFaceCache.renderPlayerFaceIcon(guiGraphics, faceTex,
                                entityScreenX, entityScreenY, playerIconSize, 0);
                    } else {
                        // Entity not in local level - plain dot fallback
                        renderEntityMarker(guiGraphics, null, 0xFF4A7FC7,
                                entityScreenX, entityScreenY, markerSize, halfMarker);
                    }
                    rendered++;
                    continue;
                }

                // Non-player entities: use entity-specific cached texture data
                if (!tracked.textureResolved) {
                    tracked.cachedFaceTexture  = faceCache.getFaceTexture(tracked.type.textureKey);
                    tracked.cachedFallbackColor = faceCache.getFallbackColor(tracked.type.textureKey);
                    tracked.textureResolved    = true;
                }
                renderEntityMarker(guiGraphics, tracked.cachedFaceTexture, tracked.cachedFallbackColor,
                                   entityScreenX, entityScreenY, markerSize, halfMarker);
                rendered++;
            }
        }
        
        // === CLUSTER RENDERING ===
        // When zoomed out, show cluster centroids instead of individual dots.
        boolean useClusterRendering = blocksPerPixel > 4.0f; // Only cluster when zoomed out
        if (useClusterRendering && EntityClusterManager.hasClusters()) {
            for (EntityClusterManager.ClusterData cluster : EntityClusterManager.getClusters()) {
                if (rendered >= maxRender) break;

                float clusterScreenX = (float) screenX + (float) ((cluster.centerX() - playerX) / blocksPerPixel);
                float clusterScreenY = (float) screenY + (float) ((cluster.centerZ() - playerZ) / blocksPerPixel);

                // Cull clusters outside screen
                if (clusterScreenX < -halfMarker || clusterScreenX > screenWidth + halfMarker) continue;
                if (clusterScreenY < -halfMarker || clusterScreenY > screenHeight + halfMarker) continue;

                int typeOrdinal = cluster.dominantTypeOrdinal();
                // An out-of-range ordinal from cluster data falls back to the first type instead
                // of being skipped. The remote pass below skips such entries instead.
                if (typeOrdinal < 0 || typeOrdinal >= typeValues.length) typeOrdinal = 0;

                // Render clusters using cached textures (array indexed by ordinal - no hashing)
                renderEntityMarker(guiGraphics, this.remoteTexCache[typeOrdinal], this.remoteColorCache[typeOrdinal],
                        clusterScreenX, clusterScreenY, markerSize, halfMarker);
                rendered++;

                // Show count if > 1
                if (cluster.count() > 1) {
                    String countStr = String.valueOf(cluster.count());
                    guiGraphics.drawString(this.minecraft.font, countStr,
                            (int)(clusterScreenX + halfMarker), (int)(clusterScreenY - halfMarker - 6), 0xFFFFFFFF, true);
                }
            }
        } else if (CityEntityPositionCache.hasData()) {
            // Render remote entities outside the local range
            double localRangeSq = 128.0 * 128.0;
            for (CityEntityPositionCache.RemoteEntityEntry remote : CityEntityPositionCache.getEntries()) {
                if (rendered >= maxRender) break;  // LOD hard cap
                // Skip entities within 128 blocks
                double dx = remote.x() - this.minecraft.player.getX();
                double dz = remote.z() - this.minecraft.player.getZ();
                // Entries within 128 blocks of the player are skipped, so that entities
                // already shown through local tracking are not drawn twice.
                if (dx * dx + dz * dz < localRangeSq) continue;

                // Validate ordinal is in range
                int typeOrdinal = remote.typeOrdinal();
                if (typeOrdinal < 0 || typeOrdinal >= typeValues.length) continue;

                MapEntityTracker.TrackedEntityType type = typeValues[typeOrdinal];

                // Filter by importance if needed
                if (showOnlyImportant && !isImportantType(type)) continue;

                float entityScreenX = (float) screenX + (float) ((remote.x() - playerX) / blocksPerPixel);
                float entityScreenY = (float) screenY + (float) ((remote.z() - playerZ) / blocksPerPixel);

                // Cull remote entities outside screen
                if (entityScreenX < -halfMarker || entityScreenX > screenWidth + halfMarker) continue;
                if (entityScreenY < -halfMarker || entityScreenY > screenHeight + halfMarker) continue;

                // Remote entities: use ordinal-indexed cache
                renderEntityMarker(guiGraphics, this.remoteTexCache[typeOrdinal], this.remoteColorCache[typeOrdinal],
                                   entityScreenX, entityScreenY, markerSize, halfMarker);
                rendered++;
            }
        }
        
        RenderSystem.disableBlend();
    }
    
    /**
     * Renders a single entity marker as textured face icon or colored dot.
     */
    private void renderEntityMarker(GuiGraphics guiGraphics, ResourceLocation faceTex, int fallbackColor,
                                    float entityScreenX, float entityScreenY, int markerSize, int halfMarker) {
        if (faceTex != null) {
            RenderSystem.setShaderTexture(0, faceTex);
            guiGraphics.blit(faceTex,
                (int)(entityScreenX - halfMarker), (int)(entityScreenY - halfMarker),
                0, 0, markerSize, markerSize, markerSize, markerSize);
        } else {
            // Fallback: colored square when no texture is available
            int r = (fallbackColor >> 16) & 0xFF;
            int g = (fallbackColor >> 8) & 0xFF;
            int b = fallbackColor & 0xFF;
            guiGraphics.fill((int)(entityScreenX - halfMarker), (int)(entityScreenY - halfMarker),
                (int)(entityScreenX + halfMarker), (int)(entityScreenY + halfMarker),
                (0xFF << 24) | (r << 16) | (g << 8) | b);
        }
    }
    
    /**
     * Checks if entity type is important (shown even at moderate zoom).
     */
    private boolean isImportantType(MapEntityTracker.TrackedEntityType type) {
        return type == MapEntityTracker.TrackedEntityType.SOLDIER ||
               type == MapEntityTracker.TrackedEntityType.CROSSBOWMAN ||
               type == MapEntityTracker.TrackedEntityType.HERO ||
               type == MapEntityTracker.TrackedEntityType.SPY ||
               type == MapEntityTracker.TrackedEntityType.PLAYER;
    }
    
    /**
     * Render spy markers on the map (square markers at saved spy positions).
     * Shows all active spy position markers regardless of distance.
     */
    private void renderSpyMarkersOnMap(GuiGraphics guiGraphics, int screenX, int screenY,
                                       float blocksPerPixel, double offsetX, double offsetZ) {
        if (!SpyPositionCache.hasActiveSpies()) return;
        if (this.minecraft.player == null) return;
        
        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        
        int markerSize = Math.max(4, Math.min(10, (int)(8.0f / blocksPerPixel)));
        int halfMarker = markerSize / 2;
        
        for (SpyPositionCache.SpyPosEntry spy : SpyPositionCache.getPositions()) {
            float spyScreenX = (float) screenX + (float) ((spy.x() - playerX) / blocksPerPixel);
            float spyScreenY = (float) screenY + (float) ((spy.z() - playerZ) / blocksPerPixel);
            
            // Phase-based spy marker colors
            int color;
            switch (spy.phase()) {
                case 1 -> color = 0xFFFFD700;  // GOLD
                case 2 -> color = 0xFF00FF00;  // GREEN
                default -> color = 0xFF00CED1; // TURQUOISE
            }
            
            // Render square marker
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            
            // Outer dark border
            guiGraphics.fill((int)(spyScreenX - halfMarker - 1), (int)(spyScreenY - halfMarker - 1),
                (int)(spyScreenX + halfMarker + 1), (int)(spyScreenY + halfMarker + 1),
                0xFF000000);
            // Inner colored fill
            guiGraphics.fill((int)(spyScreenX - halfMarker), (int)(spyScreenY - halfMarker),
                (int)(spyScreenX + halfMarker), (int)(spyScreenY + halfMarker),
                (0xFF << 24) | (r << 16) | (g << 8) | b);
        }
    }

    /**
     * Renders village center markers on the map.
     * Shows a bell icon with "Village" text at each center.
     */
    private void renderVillageCentersOnMap(GuiGraphics guiGraphics, VisibleBounds bounds,
                                           int screenX, int screenY, float blocksPerPixel, double offsetX, double offsetZ) {
        Set<BlockPos> centers = this.minimapManager.getVillageCenters();
        if (centers == null || centers.isEmpty()) return;
        if (this.minecraft.player == null) return;

        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;

        float zoomFactor = Math.max(0.5f, Math.min(2.0f, 1.0f / blocksPerPixel));
        int fontSize = Math.max(8, (int)(12 * zoomFactor));
        String icon = "\ud83d\udd14";
        String text = "\u00a7lVillage";

        for (BlockPos pos : centers) {
            // Basic bounds check (approximate)
            if (!bounds.contains(pos.getX() >> 4, pos.getZ() >> 4)) continue;

            float vScreenX = (float) screenX + (float) ((pos.getX() - playerX) / blocksPerPixel);
            float vScreenY = (float) screenY + (float) ((pos.getZ() - playerZ) / blocksPerPixel);

            // Render icon (large)
            renderScaledNameText(guiGraphics, this.minecraft, icon, (int)vScreenX, (int)vScreenY, fontSize + 8, 0xFFFFD700);
            // Render text (above icon)
            renderScaledNameText(guiGraphics, this.minecraft, text, (int)vScreenX, (int)vScreenY - (fontSize + 12), fontSize + 4, 0xFFFFFF);
        }
    }

    private void renderRentalStorageMarkersOnMap(GuiGraphics graphics, VisibleBounds bounds,
                                                 int screenX, int screenY, float blocksPerPixel,
                                                 double offsetX, double offsetZ) {
        if (this.minecraft.player == null || this.minecraft.level == null) {
            return;
        }

        RentalStorageMarkerCache.Marker[] markers = RentalStorageMarkerCache.currentMarkers(this.minecraft.level);
        if (markers.length == 0) {
            return;
        }

        double playerX = this.minecraft.player.getX() + offsetX;
        double playerZ = this.minecraft.player.getZ() + offsetZ;
        // Icon size is about 12 divided by blocks per pixel, with the divisor floored at 0.75,
        // then clamped to 8..13 pixels. For example, 4 blocks per pixel gives 3, which is raised
        // to 8.
        int markerSize = Math.max(8, Math.min(13, (int) (12.0f / Math.max(0.75f, blocksPerPixel))));
        int rendered = 0;
        final int maxRender = 128;

        for (RentalStorageMarkerCache.Marker marker : markers) {
            if (rendered >= maxRender) {
                break;
            }
            BlockPos pos = marker.pos();
            if (!bounds.contains(pos.getX() >> 4, pos.getZ() >> 4)) {
                continue;
            }
            int markerX = screenX + (int) ((pos.getX() + 0.5D - playerX) / blocksPerPixel);
            int markerY = screenY + (int) ((pos.getZ() + 0.5D - playerZ) / blocksPerPixel);
            RentalStorageMarkerIcon.render(graphics, markerX, markerY, markerSize, marker.role());
            rendered++;
        }
    }
    
    /**
     * Set texture filtering to NEAREST for crisp pixel rendering.
     * This prevents texture smoothing/bilinear filtering.
     */
    private void setNearestTextureFiltering() {
        // Set texture filtering to NEAREST for the currently bound 2D texture
        try {
            RenderSystem.assertOnRenderThread();
            // These calls change whatever 2D texture is bound at that moment; they do not set a
            // global state. The restore call afterwards acts on whichever texture is bound then.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        } catch (Exception e) {
            LOGGER.warn("Failed to set nearest texture filtering: {}", e.getMessage());
        }
    }
    
    /**
     * Restore default filtering after rendering. The game's textures (font, icons, faces) are
     * made with NEAREST filtering, so the texture bound at this point keeps that and is not
     * left smoothed.
     */
    private void restoreDefaultTextureFiltering() {
        // Restore to the game's default nearest filtering
        try {
            RenderSystem.assertOnRenderThread();
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        } catch (Exception e) {
            LOGGER.warn("Failed to restore default texture filtering: {}", e.getMessage());
        }
    }
}
