// Stand-in for Minecraft's VertexSorting: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    static VertexSorting byDistance(float x, float y, float z) {
        // Every index is 0; Minecraft sorts by distance.
        return centers -> new int[centers.length];
    }

    int[] sort(Vector3f[] centers);
}
