/*
 * Plays one EntityAnimation over time and samples per-bone rotation and position triples from its
 * keyframes. play resets the clock and sets up one three-float output array for each bone that has
 * keys. tick advances the clock and applies the play mode at the end. The sampling methods
 * interpolate each track, at the current time or a given one, and write into those arrays. The
 * returned maps are reused across calls, so their contents change on every sample.
 */
package com.fenravan.iv.client.animation.bone;

import com.fenravan.iv.client.renderer.weapon.bone.AnimationInterpolator;
import com.fenravan.iv.client.renderer.weapon.bone.BoneAnimation;

import java.util.HashMap;
import java.util.Map;

public class EntityAnimationPlayer {
    /**
     * ONCE stops at the end, LOOP wraps the clock, and HOLD keeps playing while pinned at the last
     * frame.
     */
    public enum PlayMode { ONCE, LOOP, HOLD }

    private EntityAnimation animation;
    private float elapsed;
    private boolean playing;
    private PlayMode mode;

    /**
     * Output buffers keyed by bone name; sampling overwrites their three values in place rather
     * than replacing the arrays.
     */
    private final Map<String, float[]> rotations = new HashMap<>();
    private final Map<String, float[]> positions = new HashMap<>();

    public EntityAnimationPlayer() {
        this.playing = false;
    }

    public void play(EntityAnimation anim, PlayMode mode) {
        this.animation = anim;
        this.elapsed = 0;
        this.playing = true;
        this.mode = mode;
        // Clearing first drops the buffers for bones of the previous animation.
        rotations.clear();
        positions.clear();
        for (BoneAnimation ba : anim.boneAnimations) {
            if (ba.rotationKeys.length > 0) rotations.put(ba.boneName, new float[3]);
            if (ba.positionKeys.length > 0) positions.put(ba.boneName, new float[3]);
        }
    }

    public void stop() {
        this.playing = false;
        this.animation = null;
        this.elapsed = 0;
    }

    public void tick(float deltaSec) {
        if (!playing || animation == null) return;
        elapsed += deltaSec;
        // Example with duration 2.0: elapsed 1.98 plus 0.05 is 2.03; ONCE pins it at 2.0 and
        // stops, LOOP keeps about 0.03, and HOLD pins it at 2.0 but keeps playing.
        if (elapsed >= animation.duration) {
            switch (mode) {
                case ONCE -> {
                    elapsed = animation.duration;
                    playing = false;
                }
                case LOOP -> {
                    elapsed = elapsed % animation.duration;
                }
                case HOLD -> {
                    elapsed = animation.duration;
                }
            }
        }
    }

    public Map<String, float[]> getRotations() {
        // Returns an empty map when stopped or after a ONCE run ends, since playing is then false
        // even though elapsed sits at the duration.
        if (animation == null || !playing) return Map.of();
        for (BoneAnimation ba : animation.boneAnimations) {
            if (ba.rotationKeys.length > 0) {
                float[] interp = AnimationInterpolator.interpolate(ba.rotationKeys, elapsed, ba.useCatmullRom);
                float[] out = rotations.get(ba.boneName);
                if (out != null) {
                    out[0] = interp[0];
                    out[1] = interp[1];
                    out[2] = interp[2];
                }
            }
        }
        return rotations;
    }

    public Map<String, float[]> getPositions() {
        if (animation == null || !playing) return Map.of();
        for (BoneAnimation ba : animation.boneAnimations) {
            if (ba.positionKeys.length > 0) {
                float[] interp = AnimationInterpolator.interpolate(ba.positionKeys, elapsed, ba.useCatmullRom);
                float[] out = positions.get(ba.boneName);
                if (out != null) {
                    out[0] = interp[0];
                    out[1] = interp[1];
                    out[2] = interp[2];
                }
            }
        }
        return positions;
    }

    public float getElapsedWithPartial(float partialTick) {
        if (!playing || animation == null) return elapsed;
        // One tick counts as 1/20 of the elapsed unit, matching the 0.05 step the controller uses,
        // so partialTick 0.5 adds 0.025.
        float interpolatedElapsed = elapsed + (partialTick / 20.0f);
        // LOOP wraps past the end; the other modes clamp to the duration so the sample never runs
        // beyond the last key.
        if (mode == PlayMode.LOOP && interpolatedElapsed >= animation.duration) {
            interpolatedElapsed = interpolatedElapsed % animation.duration;
        } else if (interpolatedElapsed > animation.duration) {
            interpolatedElapsed = animation.duration;
        }
        return interpolatedElapsed;
    }

    /**
     * Same as getRotations, but sampled at a caller-given time and leaving elapsed untouched.
     */
    public Map<String, float[]> getRotationsAt(float time) {
        if (animation == null || !playing) return Map.of();
        for (BoneAnimation ba : animation.boneAnimations) {
            if (ba.rotationKeys.length > 0) {
                float[] interp = AnimationInterpolator.interpolate(ba.rotationKeys, time, ba.useCatmullRom);
                float[] out = rotations.get(ba.boneName);
                if (out != null) {
                    out[0] = interp[0];
                    out[1] = interp[1];
                    out[2] = interp[2];
                }
            }
        }
        return rotations;
    }

    public Map<String, float[]> getPositionsAt(float time) {
        if (animation == null || !playing) return Map.of();
        for (BoneAnimation ba : animation.boneAnimations) {
            if (ba.positionKeys.length > 0) {
                float[] interp = AnimationInterpolator.interpolate(ba.positionKeys, time, ba.useCatmullRom);
                float[] out = positions.get(ba.boneName);
                if (out != null) {
                    out[0] = interp[0];
                    out[1] = interp[1];
                    out[2] = interp[2];
                }
            }
        }
        return positions;
    }

    public boolean isPlaying() { return playing; }
    /**
     * True only for a ONCE run that reached its end; stop clears the animation, so a stopped
     * player does not count as finished.
     */
    public boolean isFinished() { return !playing && animation != null && mode == PlayMode.ONCE; }
    public EntityAnimation getAnimation() { return animation; }
    public float getElapsed() { return elapsed; }
}
