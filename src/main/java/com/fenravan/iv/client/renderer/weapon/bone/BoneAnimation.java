package com.fenravan.iv.client.renderer.weapon.bone;

/**
 * Per-bone animation tracks for a weapon animation.
 * At most 3 tracks per bone: position, rotation, scale.
 * Null arrays are stored as empty arrays, meaning no animation for that property.
 */
public class BoneAnimation {

    /** Name of the bone this animation targets. */
    public final String boneName;

    /** Position keyframes. Empty = no position animation. */
    public final Keyframe[] positionKeys;

    /** Rotation keyframes. Empty = no rotation animation. */
    public final Keyframe[] rotationKeys;

    /** Scale keyframes. All-zero scale means hidden. Empty = no scale animation. */
    public final Keyframe[] scaleKeys;

    /** If true, use Catmull-Rom spline interpolation instead of linear. */
    public final boolean useCatmullRom;

    public BoneAnimation(String boneName, Keyframe[] positionKeys, Keyframe[] rotationKeys,
                         Keyframe[] scaleKeys, boolean useCatmullRom) {
        this.boneName = boneName;
        // A null array becomes empty, so callers can read length without a null check.
        this.positionKeys = positionKeys != null ? positionKeys : new Keyframe[0];
        this.rotationKeys = rotationKeys != null ? rotationKeys : new Keyframe[0];
        this.scaleKeys = scaleKeys != null ? scaleKeys : new Keyframe[0];
        this.useCatmullRom = useCatmullRom;
    }

    /**
     * Create a position-only animation track.
     */
    public static BoneAnimation position(String bone, boolean smooth, Keyframe... keys) {
        return new BoneAnimation(bone, keys, null, null, smooth);
    }

    /**
     * Create a rotation-only animation track.
     */
    public static BoneAnimation rotation(String bone, boolean smooth, Keyframe... keys) {
        return new BoneAnimation(bone, null, keys, null, smooth);
    }

    /**
     * Create position + rotation animation track.
     */
    public static BoneAnimation posAndRot(String bone, boolean smooth,
                                          Keyframe[] posKeys, Keyframe[] rotKeys) {
        return new BoneAnimation(bone, posKeys, rotKeys, null, smooth);
    }

    /**
     * Create a visibility-only animation (scale keyframes where all-zero scale = hidden).
     */
    public static BoneAnimation visibility(String bone, Keyframe... scaleKeys) {
        // Visibility always interpolates linearly, so between a zero key and a nonzero key the
        // scale ramps up and the part shows again.
        return new BoneAnimation(bone, null, null, scaleKeys, false);
    }
}
