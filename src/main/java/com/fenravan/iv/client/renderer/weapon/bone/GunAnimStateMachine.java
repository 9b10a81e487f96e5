package com.fenravan.iv.client.renderer.weapon.bone;

import java.util.Map;

/**
 * Per-renderer animation state machine for bone-based gun animations.
 * <p>Thin wrapper over {@link AnimationController}.</p>
 */
public class GunAnimStateMachine {
    private GunAnimState currentState = GunAnimState.IDLE;
    private final AnimationController controller = new AnimationController();
    private final Map<GunAnimState, GunAnimation> animations;
    /**
     * This becomes true on the first base-clip transition or the first tick, so tick only forces
     * IDLE when nothing has been started yet.
     */
    private boolean initialized = false;

    public GunAnimStateMachine(Map<GunAnimState, GunAnimation> animations) {
        this.animations = animations;
    }

    public void transitionTo(GunAnimState newState) {
        GunAnimation anim = animations.get(newState);
        // A state with no registered clip does nothing and does not change currentState.
        if (anim == null) return;

        // FIRE never becomes currentState, so the base state, and its return to idle, carries on
        // underneath the overlay.
        if (newState == GunAnimState.FIRE) {
            // Fire plays as an overlay on top of the current base animation
            controller.playOverlay(anim);
        } else {
            initialized = true;
            currentState = newState;
            // IDLE loops, everything else plays once
            boolean loop = (newState == GunAnimState.IDLE);
            controller.playBase(anim, loop ? AnimationPlayer.PlayMode.LOOP : AnimationPlayer.PlayMode.ONCE);
        }
    }

    /** Transition to a new state and set the base animation progress. */
    public void transitionTo(GunAnimState newState, float progress) {
        transitionTo(newState);
        if (newState != GunAnimState.FIRE) {
            // Progress is applied after playBase restarts the base clip, so it overrides the
            // restart. It is ignored for FIRE.
            controller.setBaseProgress(progress);
        }
    }

    public void tick(float deltaSec, Map<String, GunBone> boneMap) {
        if (!initialized) {
            initialized = true;
            if (!controller.baseIsPlaying()) {
                transitionTo(GunAnimState.IDLE);
            }
        }

        controller.tick(deltaSec);

        // When a non-idle animation finishes, return to idle
        if (currentState != GunAnimState.IDLE && controller.baseFinished()) {
            transitionTo(GunAnimState.IDLE);
        }

        // The clip is applied after the tick and any state change, so the bones reflect the
        // current frame's time.
        controller.applyToBones(boneMap);
    }

    public GunAnimState getCurrentState() { return currentState; }
    public AnimationController getController() { return controller; }
}
