package com.fenravan.iv.client.renderer.weapon.bone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single bone in a gun's hierarchical bone tree.
 * <p>
 * Bones form a tree structure where child bones inherit parent transforms.
 * Each bone has a local pivot point around which its geometry rotates,
 * plus animation-driven delta properties for position, rotation, and scale.
 * </p>
 */
public class GunBone {

    // ── Structural (immutable after construction) ────────────────────────────
    public final String name;
    public final GunBone parent;
    /**
     * The children list is filled by each child's constructor, which adds itself here. Building
     * the same bone twice will duplicate it in the list.
     */
    public final List<GunBone> children = new ArrayList<>();

    // ── Local pivot point (model-space, blocks) ──────────────────────────────
    public final float pivotX, pivotY, pivotZ;

    // ── Rest-pose rotation (degrees, applied before animation deltas) ────────
    public final float restRotX, restRotY, restRotZ;

    // ── Animation-driven deltas ──────────────────────────────────────────────
    public float animPosX, animPosY, animPosZ;
    public float animRotX, animRotY, animRotZ;
    public float animScaleX = 1f, animScaleY = 1f, animScaleZ = 1f;
    public boolean visible = true;
    public boolean defaultVisible = true;

    // ── Geometry pieces rendered relative to this bone's pivot ───────────────
    public final List<BoneGeometry> geometry;

    public GunBone(String name, GunBone parent,
                   float pivotX, float pivotY, float pivotZ,
                   float restRotX, float restRotY, float restRotZ,
                   List<BoneGeometry> geometry) {
        this.name = name;
        this.parent = parent;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.restRotX = restRotX;
        this.restRotY = restRotY;
        this.restRotZ = restRotZ;
        // A null geometry becomes an empty immutable list, so the renderer never sees null but
        // cannot add pieces later.
        this.geometry = geometry != null ? geometry : List.of();
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** Convenience constructor with no rest-rotation. */
    public GunBone(String name, GunBone parent,
                   float pivotX, float pivotY, float pivotZ,
                   List<BoneGeometry> geometry) {
        this(name, parent, pivotX, pivotY, pivotZ, 0, 0, 0, geometry);
    }

    /** Convenience constructor with just name and pivot. */
    public GunBone(String name, GunBone parent,
                   float pivotX, float pivotY, float pivotZ) {
        this(name, parent, pivotX, pivotY, pivotZ, 0, 0, 0, null);
    }

    /** Mark this bone as hidden by default. */
    public GunBone hidden() {
        this.defaultVisible = false;
        // Both fields are set so the bone is hidden straight away and stays hidden after
        // resetAnimation.
        this.visible = false;
        return this;
    }

    /** Reset all animation deltas to identity values. */
    public void resetAnimation() {
        animPosX = animPosY = animPosZ = 0;
        animRotX = animRotY = animRotZ = 0;
        animScaleX = animScaleY = animScaleZ = 1;
        // Visibility returns to the default, not to true, so bones marked hidden stay hidden
        // between animations.
        visible = defaultVisible;
    }

    /** Collect all bones in this subtree into a map (for animation targeting). */
    public void collectBoneMap(Map<String, GunBone> map) {
        // Bones are stored by name, so a later descendant with a duplicate name replaces the
        // earlier entry.
        map.put(name, this);
        for (GunBone child : children) {
            child.collectBoneMap(map);
        }
    }
}
