package com.fenravan.iv.client.renderer.weapon.bone;

/**
 * Sealed interface defining geometry stored in a bone.
 */
public sealed interface BoneGeometry permits
        BoneGeometry.Box,
        BoneGeometry.ColoredBox,
        BoneGeometry.CylinderZ,
        BoneGeometry.CylinderY,
        BoneGeometry.CylinderX,
        BoneGeometry.TaperedCylinderZ,
        BoneGeometry.TaperedCylinderY,
        BoneGeometry.TaperedCylinderX,
        BoneGeometry.Hemisphere,
        BoneGeometry.BeveledBox,
        BoneGeometry.CappedCylinderZ,
        BoneGeometry.CappedCylinderY,
        BoneGeometry.CappedCylinderX,
        BoneGeometry.CappedTaperedCylinderZ,
        BoneGeometry.CappedTaperedCylinderY,
        BoneGeometry.CappedTaperedCylinderX,
        BoneGeometry.TaperedSegment,
        BoneGeometry.TaperedOvalSegment {

    /**
     * Axis-aligned rectangular cuboid.
     * (x1,y1,z1) = min corner, (x2,y2,z2) = max corner.
     */
    record Box(float x1, float y1, float z1,
               float x2, float y2, float z2,
               TextureRef texture) implements BoneGeometry {}

    /** Direction a hemisphere dome protrudes in. */
    enum Direction {
        /**
         * Names the axis and sign the dome faces away from its center.
         */
        POS_X, NEG_X, POS_Y, NEG_Y, POS_Z, NEG_Z
    }

    /**
     * A box with an RGB color tint.
     * Same geometry as Box plus separate r, g, b components.
     */
    record ColoredBox(float x1, float y1, float z1,
                      float x2, float y2, float z2,
                      TextureRef texture,
                      int r, int g, int b) implements BoneGeometry {}

    /**
     * Z-axis cylinder.
     */
    record CylinderZ(float zStart, float zEnd,
                     float centerX, float centerY,
                     float radius,
                     TextureRef texture) implements BoneGeometry {}

    /**
     * Y-axis cylinder.
     */
    record CylinderY(float yStart, float yEnd,
                     float centerX, float centerZ,
                     float radius,
                     TextureRef texture) implements BoneGeometry {}

    /**
     * X-axis cylinder.
     */
    record CylinderX(float xStart, float xEnd,
                     float centerY, float centerZ,
                     float radius,
                     TextureRef texture) implements BoneGeometry {}

    /**
     * Z-axis tapered cylinder (truncated cone / frustum with circular cross-section).
     * radiusStart at zStart end, radiusEnd at zEnd end.
     */
    record TaperedCylinderZ(float zStart, float zEnd,
                            float centerX, float centerY,
                            float radiusStart, float radiusEnd,
                            TextureRef texture) implements BoneGeometry {}

    /**
     * Y-axis tapered cylinder.
     * radiusStart at yStart end, radiusEnd at yEnd end.
     */
    record TaperedCylinderY(float yStart, float yEnd,
                            float centerX, float centerZ,
                            float radiusStart, float radiusEnd,
                            TextureRef texture) implements BoneGeometry {}

    /**
     * X-axis tapered cylinder.
     * radiusStart at xStart end, radiusEnd at xEnd end.
     */
    record TaperedCylinderX(float xStart, float xEnd,
                            float centerY, float centerZ,
                            float radiusStart, float radiusEnd,
                            TextureRef texture) implements BoneGeometry {}

    /**
     * Hemisphere.
     * Center point with dome protruding in one direction.
     */
    record Hemisphere(float centerX, float centerY, float centerZ,
                      float radius, Direction dir,
                      TextureRef texture) implements BoneGeometry {}

    /**
     * Beveled (chamfered) box with the given bevel size.
     */
    record BeveledBox(float x1, float y1, float z1,
                      float x2, float y2, float z2,
                      float bevel, TextureRef texture) implements BoneGeometry {}

    /**
     * Capped Z-axis cylinder — tube with flat caps at both ends.
     */
    record CappedCylinderZ(float zStart, float zEnd,
                           float centerX, float centerY,
                           float radius, TextureRef texture) implements BoneGeometry {}

    /**
     * Capped Y-axis cylinder — tube with flat caps at both ends.
     */
    record CappedCylinderY(float yStart, float yEnd,
                           float centerX, float centerZ,
                           float radius, TextureRef texture) implements BoneGeometry {}

    /**
     * Capped X-axis cylinder — tube with flat caps at both ends.
     */
    record CappedCylinderX(float xStart, float xEnd,
                           float centerY, float centerZ,
                           float radius, TextureRef texture) implements BoneGeometry {}

    /**
     * Capped Z-axis tapered cylinder — frustum with flat caps at both ends.
     */
    record CappedTaperedCylinderZ(float zStart, float zEnd,
                                  float centerX, float centerY,
                                  float radiusStart, float radiusEnd,
                                  TextureRef texture) implements BoneGeometry {}

    /**
     * Capped Y-axis tapered cylinder — frustum with flat caps at both ends.
     */
    record CappedTaperedCylinderY(float yStart, float yEnd,
                                  float centerX, float centerZ,
                                  float radiusStart, float radiusEnd,
                                  TextureRef texture) implements BoneGeometry {}

    /**
     * Capped X-axis tapered cylinder — frustum with flat caps at both ends.
     */
    record CappedTaperedCylinderX(float xStart, float xEnd,
                                  float centerY, float centerZ,
                                  float radiusStart, float radiusEnd,
                                  TextureRef texture) implements BoneGeometry {}

    /**
     * Tapered segment from (x1,y1,z1) to (x2,y2,z2) with circular cross-section.
     */
    record TaperedSegment(float x1, float y1, float z1,
                          float x2, float y2, float z2,
                          float radiusStart, float radiusEnd,
                          TextureRef texture) implements BoneGeometry {}

    /**
     * Tapered segment from (x1,y1,z1) to (x2,y2,z2) with oval (ellipse) cross-section.
     */
    record TaperedOvalSegment(float x1, float y1, float z1,
                              float x2, float y2, float z2,
                              float widthStart, float depthStart,
                              float widthEnd, float depthEnd,
                              TextureRef texture) implements BoneGeometry {}
}
