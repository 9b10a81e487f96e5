/*
 * Holds a named animation's length, loop flag and per-bone key tracks, plus a lookup from bone
 * name to track that is built once at construction.
 */
package com.fenravan.iv.client.animation.bone;

import com.fenravan.iv.client.renderer.weapon.bone.BoneAnimation;

import java.util.HashMap;
import java.util.Map;

public class EntityAnimation {

    public final String name;
    public final float duration;
    public final boolean loop;
    public final BoneAnimation[] boneAnimations;
    public final Map<String, BoneAnimation> boneMap;

    public EntityAnimation(String name, float duration, boolean loop, BoneAnimation... boneAnimations) {
        this.name = name;
        this.duration = duration;
        this.loop = loop;
        this.boneAnimations = boneAnimations;
        this.boneMap = new HashMap<>();
        // If two tracks share a bone name, the later one wins in boneMap, while boneAnimations
        // still holds both.
        for (BoneAnimation ba : boneAnimations) {
            boneMap.put(ba.boneName, ba);
        }
    }
}
