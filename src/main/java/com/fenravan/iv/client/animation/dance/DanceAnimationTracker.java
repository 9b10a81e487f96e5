/*
 * Runs dance animations on the client, at most one per entity ID, held in a concurrent map.
 * startDance creates a fresh controller that plays once. The client tick event advances every
 * controller and drops the ones that have finished. Renderers query rotations and positions per
 * entity with partialTick for smooth sampling.
 */
package com.fenravan.iv.client.animation.dance;

import com.fenravan.iv.client.animation.bone.EntityAnimation;
import com.fenravan.iv.client.animation.bone.EntityAnimationController;
import com.fenravan.iv.client.animation.bone.EntityAnimationPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class DanceAnimationTracker {

    private DanceAnimationTracker() {}

    private static final ConcurrentHashMap<Integer, DanceState> ACTIVE_DANCES = new ConcurrentHashMap<>();

    public static void startDance(int entityId, int danceId) {
        // danceId is a position in the registry's iteration order; a value out of range falls back
        // to the groove dance.
        EntityAnimation animation = DanceRegistry.get(danceId);
        if (animation == null) {
            animation = DanceRegistry.get(DanceRegistry.GROOVE);
        }
        if (animation == null) return;

        EntityAnimationController controller = new EntityAnimationController();
        controller.play(animation, EntityAnimationPlayer.PlayMode.ONCE);
        // Replaces any dance already running for this entity, so the new one restarts from the
        // beginning.
        ACTIVE_DANCES.put(entityId, new DanceState(controller, danceId, System.currentTimeMillis()));
    }

    public static void stopDance(int entityId) {
        DanceState state = ACTIVE_DANCES.remove(entityId);
        if (state != null) {
            state.controller.stop();
        }
    }

    public static boolean isDancing(int entityId) {
        return ACTIVE_DANCES.containsKey(entityId);
    }

    public static Map<String, float[]> getRotations(int entityId, float partialTick) {
        DanceState state = ACTIVE_DANCES.get(entityId);
        if (state == null) return null;
        // A controller that has stopped playing is removed here as well as in tick, so a null
        // result here also makes isDancing false.
        if (!state.controller.isPlaying()) {
            ACTIVE_DANCES.remove(entityId);
            return null;
        }
        return state.controller.getRotations(partialTick);
    }

    public static Map<String, float[]> getPositions(int entityId, float partialTick) {
        DanceState state = ACTIVE_DANCES.get(entityId);
        if (state == null) return null;
        if (!state.controller.isPlaying()) return null;
        return state.controller.getPositions(partialTick);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tick();
    }

    public static void tick() {
        if (ACTIVE_DANCES.isEmpty()) return;
        // Advances and prunes in one pass; dances start in ONCE mode, so each entry is removed on
        // the tick its animation reaches its end.
        ACTIVE_DANCES.values().removeIf(state -> {
            state.controller.tick();
            return state.controller.isFinished();
        });
    }

    public static void clearAll() {
        ACTIVE_DANCES.values().forEach(s -> s.controller.stop());
        ACTIVE_DANCES.clear();
    }

    /**
     * startTimeMs holds the wall-clock time in milliseconds when startDance ran.
     */
    private record DanceState(EntityAnimationController controller, int danceId, long startTimeMs) {}
}
