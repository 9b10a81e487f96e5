/*
 * Groups a player's owned chunks into edge-connected clusters and draws the player's name over
 * each cluster on the minimap. findChunkClusters flood-fills the ownership set once per player and
 * caches the list, which both render entry points reuse. renderScaledText then draws the label
 * centred on a point, sized by the cluster's chunk count. A cached list stays in use until
 * invalidatePlayer or invalidateCache drops it, so ownership changes made in between are not
 * shown.
 */
package com.fenravan.iv.client.minimap;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ChunkPos;

public class ChunkClusterRenderer {

    private static final int MIN_FONT_SIZE = 6;
    private static final int MAX_FONT_SIZE = 16;

    /**
     * Cluster lists keyed by player; an entry is built on first request and kept until one of the
     * invalidate methods removes it.
     */
    private static final Map<UUID, List<ChunkCluster>> clusterCache = new ConcurrentHashMap<>();

    /**
     * Each owned chunk not yet reached seeds a flood fill, and the shared visited set puts every
     * chunk in exactly one cluster. For example, owned chunks (0,0), (1,0) and (5,5) give two
     * clusters, {(0,0),(1,0)} and {(5,5)}. An empty ownership set yields an empty list, which is
     * cached as well.
     */
    public static List<ChunkCluster> findChunkClusters(UUID playerId) {
        return clusterCache.computeIfAbsent(playerId, id -> {
            List<ChunkCluster> clusters = new ArrayList<>();
            Set<ChunkPos> playerChunks = ChunkOwnership.getOwnedChunks(id);
            Set<ChunkPos> visited = new HashSet<>();

            for (ChunkPos chunk : playerChunks) {
                if (!visited.contains(chunk)) {
                    ChunkCluster cluster = findCluster(chunk, playerChunks, visited);
                    if (!cluster.chunks.isEmpty()) {
                        clusters.add(cluster);
                    }
                }
            }

            return clusters;
        });
    }

    public static void invalidateCache() {
        clusterCache.clear();
    }

    public static void invalidatePlayer(UUID playerId) {
        clusterCache.remove(playerId);
    }

    /**
     * Offsets to the four edge neighbours in X and Z; chunks that touch only diagonally end up in
     * separate clusters.
     */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private static ChunkCluster findCluster(ChunkPos start, Set<ChunkPos> playerChunks, Set<ChunkPos> visited) {
        ChunkCluster cluster = new ChunkCluster();

        // Membership is tested on packed long keys, so probing a neighbour allocates no ChunkPos;
        // one is created only for chunks that join the cluster.
        Set<Long> playerLongs = new HashSet<>(playerChunks.size() * 2);
        for (ChunkPos cp : playerChunks) playerLongs.add(ChunkPos.asLong(cp.x, cp.z));
        Set<Long> visitedLongs = new HashSet<>();

        Queue<ChunkPos> queue = new LinkedList<>();
        long startLong = ChunkPos.asLong(start.x, start.z);
        queue.add(start);
        // Marking the start as visited before the loop keeps it from being queued again when a
        // neighbour looks back at it.
        visited.add(start);
        visitedLongs.add(startLong);
        cluster.chunks.add(start);

        while (!queue.isEmpty()) {
            ChunkPos current = queue.poll();
            for (int d = 0; d < 4; d++) {
                int nx = current.x + DX[d];
                int nz = current.z + DZ[d];
                long nLong = ChunkPos.asLong(nx, nz);
                if (playerLongs.contains(nLong) && !visitedLongs.contains(nLong)) {
                    ChunkPos neighbor = new ChunkPos(nx, nz);
                    visitedLongs.add(nLong);
                    visited.add(neighbor);
                    queue.add(neighbor);
                    cluster.chunks.add(neighbor);
                }
            }
        }

        // Bounds are set only here; a ChunkCluster built elsewhere keeps zero bounds until
        // calculateBounds runs.
        if (!cluster.chunks.isEmpty()) {
            cluster.calculateBounds();
        }
        return cluster;
    }

    /**
     * Draws one label per cluster of playerId, reading each chunk's top-left screen position from
     * chunkScreenCoords; chunks missing from that map play no part in placing the label.
     */
    public static void renderClustersWithNames(GuiGraphics graphics, Minecraft mc,
                                               Map<ChunkPos, ScreenCoords> chunkScreenCoords,
                                               UUID playerId,
                                               int pixelsPerChunk) {
        List<ChunkCluster> clusters = findChunkClusters(playerId);
        String playerName = DiplomacyManager.getPlayerName(playerId);

        for (ChunkCluster cluster : clusters) {
            renderClusterName(graphics, mc, chunkScreenCoords, cluster, playerName, pixelsPerChunk);
        }
    }

    private static void renderClusterName(GuiGraphics graphics, Minecraft mc,
                                          Map<ChunkPos, ScreenCoords> chunkScreenCoords,
                                          ChunkCluster cluster, String playerName,
                                          int pixelsPerChunk) {
        if (cluster.chunks.isEmpty()) return;

        float centerScreenX = 0;
        float centerScreenY = 0;
        int validChunks = 0;

        // Averages the centres of the chunks that have screen positions by adding half a chunk to
        // each top-left corner. With 8 pixels per chunk, corners (0,0) and (8,0) give centres
        // (4,4) and (12,4), so the label goes at (8,4).
        for (ChunkPos chunk : cluster.chunks) {
            ScreenCoords coords = chunkScreenCoords.get(chunk);
            if (coords != null) {
                centerScreenX += coords.x + pixelsPerChunk / 2f;
                centerScreenY += coords.y + pixelsPerChunk / 2f;
                validChunks++;
            }
        }

        // No chunk of the cluster has a screen position, so nothing is drawn and the division
        // below never runs with a zero count.
        if (validChunks == 0) return;

        centerScreenX /= validChunks;
        centerScreenY /= validChunks;

        // The size comes from the whole cluster, including chunks that are off screen.
        int fontSize = calculateFontSize(cluster.chunks.size());
        renderScaledText(graphics, mc, playerName, (int)centerScreenX, (int)centerScreenY, fontSize);
    }

    /**
     * Grows linearly from 6 at one chunk to 16 at nine or more, using integer division. Five
     * chunks give 6 + 10*4/8 = 11, and two chunks give 6 + 10/8 = 7.
     */
    private static int calculateFontSize(int chunkCount) {
        if (chunkCount <= 1) return MIN_FONT_SIZE;
        if (chunkCount >= 9) return MAX_FONT_SIZE;

        return MIN_FONT_SIZE + (MAX_FONT_SIZE - MIN_FONT_SIZE) * (chunkCount - 1) / 8;
    }

    private static void renderScaledText(GuiGraphics graphics, Minecraft mc, String text,
                                         int x, int y, int fontSize) {
        // The font is drawn at fontSize/8, so 16 doubles the text and 6 draws it at 0.75.
        float scale = fontSize / 8f;

        // Pushing and later popping the pose keeps this translate and scale from affecting later
        // draws.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);

        // In scaled space, shifts the text left by half its width and up by 4 units so it is
        // centred on (x, y).
        graphics.pose().translate(-mc.font.width(text) / 2.0f, -4.0f, 0);

        int bgWidth = (int)(mc.font.width(text) * scale / scale);
        int bgHeight = (int)(9 * scale / scale);
        // The background box, with a 2-unit margin, is drawn before the text so the name lies on
        // top of it.
        graphics.fill(-2, -2, bgWidth + 2, bgHeight + 2, 0xAA000000);

        graphics.drawString(mc.font, text, 0, 0, 0xFFFFFF, false);

        graphics.pose().popPose();
    }

    /**
     * Places the label from chunk coordinates alone, at the cluster's mean chunk position times
     * pixelsPerChunk, offset from (centerX, centerY). For chunks (2,0) and (4,0) at 8 pixels per
     * chunk, the label lands at (centerX + 24, centerY). Unlike renderClusterName, it adds no
     * half-chunk shift.
     */
    public static void renderClusterWithNameSimple(GuiGraphics graphics, Minecraft mc,
                                                   ChunkCluster cluster, UUID playerId,
                                                   int centerX, int centerY, int pixelsPerChunk) {
        if (cluster.chunks.isEmpty()) return;

        String playerName = DiplomacyManager.getPlayerName(playerId);

        double avgX = 0;
        double avgZ = 0;
        for (ChunkPos chunk : cluster.chunks) {
            avgX += chunk.x;
            avgZ += chunk.z;
        }
        avgX /= cluster.chunks.size();
        avgZ /= cluster.chunks.size();

        int screenX = centerX + (int)(avgX * pixelsPerChunk);
        int screenY = centerY + (int)(avgZ * pixelsPerChunk);

        int fontSize = calculateFontSize(cluster.chunks.size());
        renderScaledText(graphics, mc, playerName, screenX, screenY, fontSize);
    }

    /**
     * A set of edge-connected chunks plus its inclusive bounding box in chunk coordinates.
     */
    public static class ChunkCluster {
        public Set<ChunkPos> chunks = new HashSet<>();
        public int minX, maxX, minZ, maxZ;

        public void calculateBounds() {
            if (chunks.isEmpty()) return;
            minX = Integer.MAX_VALUE;
            maxX = Integer.MIN_VALUE;
            minZ = Integer.MAX_VALUE;
            maxZ = Integer.MIN_VALUE;
            for (ChunkPos chunk : chunks) {
                minX = Math.min(minX, chunk.x);
                maxX = Math.max(maxX, chunk.x);
                minZ = Math.min(minZ, chunk.z);
                maxZ = Math.max(maxZ, chunk.z);
            }
        }

        /**
         * The span is inclusive, so minX 2 and maxX 4 give a width of 3; the value is meaningful
         * only after calculateBounds has run.
         */
        public int getWidth() {
            return maxX - minX + 1;
        }

        public int getHeight() {
            return maxZ - minZ + 1;
        }
    }

    /**
     * The top-left screen pixel of a chunk on the minimap, as read by renderClusterName.
     */
    public static class ScreenCoords {
        public int x, y;
        public ScreenCoords(int x, int y) { this.x = x; this.y = y; }
    }
}
