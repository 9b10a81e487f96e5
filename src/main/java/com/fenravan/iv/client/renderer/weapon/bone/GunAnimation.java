package com.fenravan.iv.client.renderer.weapon.bone;

import java.util.HashMap;
import java.util.Map;

/**
 * A complete animation clip for bone-based gun animation.
 * <p>Holds one animation per bone. Optionally loops.</p>
 */
public class GunAnimation {

    public final String name;
    public final float duration;
    public final boolean loop;
    public final BoneAnimation[] boneAnimations;
    /** Pre-built map for O(1) bone lookup */
    public final Map<String, BoneAnimation> boneMap;

    public GunAnimation(String name, float duration, boolean loop, BoneAnimation... boneAnimations) {
        this.name = name;
        this.duration = duration;
        this.loop = loop;
        // The varargs array is stored as given, not copied.
        this.boneAnimations = boneAnimations;
        this.boneMap = new HashMap<>();
        for (BoneAnimation ba : boneAnimations) {
            // If two entries share a bone name, the later one replaces the earlier one in the map.
            boneMap.put(ba.boneName, ba);
        }
    }
}
