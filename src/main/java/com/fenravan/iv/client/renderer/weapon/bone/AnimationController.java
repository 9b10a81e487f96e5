package com.fenravan.iv.client.renderer.weapon.bone;

import java.util.Map;

/**
 * Manages multiple animation tracks for a weapon model.
 * Supports a base track (main action) and an overlay track (applied after the base, e.g., fire recoil).
 * Can be fed external progress (e.g., reload percentage).
 */
public class AnimationController {

    /**
     * Each track holds its own state; the overlay never changes the base track's elapsed time.
     */
    private final AnimationPlayer baseTrack = new AnimationPlayer();
    private final AnimationPlayer overlayTrack = new AnimationPlayer();

    /**
     * Play an animation on the base track.
     */
    public void playBase(GunAnimation anim, AnimationPlayer.PlayMode mode) {
        if (anim != null) baseTrack.play(anim, mode);
    }

    /**
     * Play an overlay animation once (e.g., fire kick).
     */
    public void playOverlay(GunAnimation anim) {
        // Overlays always play once; starting a new one restarts the overlay track from zero.
        if (anim != null) overlayTrack.play(anim, AnimationPlayer.PlayMode.ONCE);
    }

    /**
     * Tick all tracks.
     */
    public void tick(float deltaSec) {
        // Both tracks advance by the same delta so they stay in step.
        baseTrack.tick(deltaSec);
        overlayTrack.tick(deltaSec);
    }

    /**
     * Set base track progress externally (e.g., reload progress).
     */
    public void setBaseProgress(float progress) {
        // Does nothing if no base animation has been played yet.
        baseTrack.setProgress(progress);
    }

    /**
     * Apply all active tracks to the bone map.
     * Resets all bones first, then applies base, then overlay on top.
     */
    public void applyToBones(Map<String, GunBone> boneMap) {
        // Reset all bones to rest pose
        for (GunBone bone : boneMap.values()) {
            // The reset makes bones that no track animates this frame return to rest instead of
            // keeping last frame's values.
            bone.resetAnimation();
        }

        // Apply base track
        baseTrack.applyToBones(boneMap);

        // Apply overlay on top (overwrites the bones it animates)
        if (overlayTrack.isPlaying()) {
            // Applied after the base, so where both tracks key a property on a bone the overlay
            // value wins.
            overlayTrack.applyToBones(boneMap);
        }
    }

    public boolean baseFinished() {
        return baseTrack.isFinished();
    }

    public boolean baseIsPlaying() {
        return baseTrack.isPlaying();
    }

    public AnimationPlayer getBaseTrack() { return baseTrack; }
    public AnimationPlayer getOverlayTrack() { return overlayTrack; }
}
