/*
 * Owns a single EntityAnimationPlayer and advances it by a fixed 0.05 on each tick call. The
 * partialTick overloads sample the pose between ticks without moving the player's stored elapsed
 * time.
 */
package com.fenravan.iv.client.animation.bone;

import java.util.Map;

public class EntityAnimationController {

    private final EntityAnimationPlayer player = new EntityAnimationPlayer();

    public void play(EntityAnimation animation, EntityAnimationPlayer.PlayMode mode) {
        player.play(animation, mode);
    }

    public void stop() {
        player.stop();
    }

    public void tick() {
        player.tick(0.05f);
    }

    public Map<String, float[]> getRotations() {
        return player.getRotations();
    }

    public Map<String, float[]> getPositions() {
        return player.getPositions();
    }

    /**
     * Time comes from getElapsedWithPartial, so with elapsed 1.0 and partialTick 0.5 the pose is
     * evaluated at 1.025; the returned map is the player's reused map and is overwritten by the
     * next sample.
     */
    public Map<String, float[]> getRotations(float partialTick) {
        float time = player.getElapsedWithPartial(partialTick);
        return player.getRotationsAt(time);
    }

    public Map<String, float[]> getPositions(float partialTick) {
        float time = player.getElapsedWithPartial(partialTick);
        return player.getPositionsAt(time);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isFinished() {
        return player.isFinished();
    }

    public EntityAnimation getAnimation() {
        return player.getAnimation();
    }

    public float getElapsed() {
        return player.getElapsed();
    }
}
