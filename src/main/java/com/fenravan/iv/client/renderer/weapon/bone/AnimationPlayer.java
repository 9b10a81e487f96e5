package com.fenravan.iv.client.renderer.weapon.bone;

import java.util.Map;

/**
 * Manages playback of a single GunAnimation.
 * Call {@link #tick(float)} each frame with delta seconds.
 * Call {@link #applyToBones(Map)} to push animation values onto bones.
 */
public class AnimationPlayer {

    /** Playback mode. */
    public enum PlayMode { ONCE, LOOP, HOLD }

    private GunAnimation animation;
    private float elapsed;
    private boolean playing = false;
    private PlayMode mode;

    /**
     * Start playing an animation.
     */
    public void play(GunAnimation anim, PlayMode mode) {
        this.animation = anim;
        this.elapsed = 0f;
        this.playing = true;
        this.mode = mode;
    }

    /**
     * Stop playback and reset.
     */
    public void stop() {
        this.playing = false;
        this.animation = null;
        this.elapsed = 0f;
    }

    /**
     * Advance playback by deltaSec. Handles once/loop/hold end behavior.
     */
    public void tick(float deltaSec) {
        // Does nothing when stopped, so a finished ONCE track stays frozen at its duration.
        if (!playing || animation == null) return;

        elapsed += deltaSec;

        if (elapsed >= animation.duration) {
            switch (mode) {
                case ONCE -> {
                    // The time is clamped to the duration, so the last frame is the one reported
                    // even though applyToBones then skips it.
                    elapsed = animation.duration;
                    playing = false;
                }
                case LOOP -> {
                    // Keeps any overshoot: with a 1.0 s loop, elapsed 1.25 becomes 0.25.
                    elapsed %= animation.duration;
                }
                case HOLD -> {
                    // Only HOLD stays playing past the end, so it keeps applying the final pose
                    // every frame.
                    elapsed = animation.duration;
                    // stays playing, keeps applying final frame
                }
            }
        }
    }

    /**
     * Set elapsed time directly (for external control, e.g., reload progress sync).
     */
    public void setProgress(float progress) {
        if (animation == null) return;
        // Progress is clamped to [0,1], so 0.5 on a 2 s animation gives 1.0 s elapsed.
        float clamped = Math.max(0f, Math.min(1f, progress));
        this.elapsed = clamped * animation.duration;
        // Consider playing if progress is being actively set
        if (mode == PlayMode.ONCE && elapsed < animation.duration) {
            playing = true;
        }
    }

    /**
     * Apply current animation state to bone map.
     */
    public void applyToBones(Map<String, GunBone> boneMap) {
        // A finished ONCE track writes nothing, so its bones fall back to the reset rest pose.
        if (animation == null || !playing) return;

        for (BoneAnimation ba : animation.boneAnimations) {
            GunBone bone = boneMap.get(ba.boneName);
            // Names with no matching bone in the map are skipped without error.
            if (bone == null) continue;

            if (ba.positionKeys.length > 0) {
                float[] pos = AnimationInterpolator.interpolate(
                        ba.positionKeys, elapsed, ba.useCatmullRom);
                bone.animPosX = pos[0];
                bone.animPosY = pos[1];
                bone.animPosZ = pos[2];
            }
            if (ba.rotationKeys.length > 0) {
                float[] rot = AnimationInterpolator.interpolate(
                        ba.rotationKeys, elapsed, ba.useCatmullRom);
                bone.animRotX = rot[0];
                bone.animRotY = rot[1];
                bone.animRotZ = rot[2];
            }
            if (ba.scaleKeys.length > 0) {
                float[] scl = AnimationInterpolator.interpolate(
                        ba.scaleKeys, elapsed, ba.useCatmullRom);
                bone.animScaleX = scl[0];
                bone.animScaleY = scl[1];
                bone.animScaleZ = scl[2];
                // all-zero scale means hidden
                bone.visible = !(scl[0] == 0f && scl[1] == 0f && scl[2] == 0f);
            }
        }
    }

    // ===== Accessors =====

    public boolean isPlaying() { return playing; }
    /**
     * True only for a ONCE animation that has ended; a stopped player has no animation and reports
     * false.
     */
    public boolean isFinished() { return !playing && animation != null && mode == PlayMode.ONCE; }
    public GunAnimation getAnimation() { return animation; }
    public float getElapsed() { return elapsed; }
}
