/*
 * When a use or attack key fires, casts the player's look ray against client-side vehicle meshes.
 * If a vehicle is hit no farther than the nearest block or non-seat entity, it cancels the vanilla
 * action and sends one interaction packet instead. onInteraction decides whether to cancel and
 * send, and hitsVehicle does the ray test against bounding boxes and then meshes. The class keeps
 * no state and reads everything from the Minecraft client instance.
 */
package com.fenravan.iv.client.vehicle;

import com.fenravan.iv.net.c2s.VehicleInteractC2S;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ClientVehicleWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Intercepts use/attack clicks aimed at a vehicle's mesh and forwards them to
 * the server instead of the vanilla handling. The client never mutates the vehicle.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class VehicleInteractionClient {

    private VehicleInteractionClient() {
    }

    @SubscribeEvent
    public static void onInteraction(final InputEvent.InteractionKeyMappingTriggered event) {
        final Minecraft mc = Minecraft.getInstance();
        // Open screens, spectators and a missing world leave the vanilla handling untouched.
        if (mc.player == null || mc.level == null || mc.screen != null
                || mc.player.isSpectator()) {
            return;
        }
        if (!event.isUseItem() && !event.isAttack()) {
            return;
        }

        if (!hitsVehicle(mc)) return;

        // The event is cancelled before the hand check, so an event for the off hand is suppressed
        // too but sends nothing; only the main-hand event sends, so each triggered main-hand event
        // yields at most one packet.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // With an empty main hand and a torch in the off hand, the packet names OFF_HAND; in every
        // other case it names MAIN_HAND.
        final InteractionHand usedHand = mc.player.getMainHandItem().isEmpty()
                && !mc.player.getOffhandItem().isEmpty()
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        PacketDistributor.sendToServer(
                new VehicleInteractC2S(usedHand, event.isAttack()));
        // The vanilla swing was turned off above, so the chosen hand is swung locally here.
        mc.player.swing(usedHand);
    }

    private static boolean hitsVehicle(final Minecraft mc) {
        final ClientVehicleWorld world = VehicleRegistry.getInstance()
                .getClientWorld(mc.level.dimension());
        if (world == null || !world.hasVehicles()) return false;

        final Vec3 eye = mc.player.getEyePosition();
        final Vec3 end = eye.add(mc.player.getLookAngle()
                .scale(mc.player.blockInteractionRange()));
        final BlockHitResult world_hit = mc.level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.player));
        // limit is the nearest blocking hit as a fraction of the ray length; a block 3 blocks away
        // on a 4.5 block reach gives about 0.667, and a miss allows the full ray (1.0). The mesh
        // hit fraction is compared against this value.
        double limit = world_hit.getType() == HitResult.Type.MISS
                ? 1.0D
                : eye.distanceTo(world_hit.getLocation())
                / eye.distanceTo(end);
        // Seat entities are ignored here so they don't hide the vehicle they belong to.
        if (mc.hitResult instanceof EntityHitResult hit
                && !(hit.getEntity() instanceof VehicleMountingEntity)) {
            limit = Math.min(limit, eye.distanceTo(hit.getLocation())
                    / eye.distanceTo(end));
        }

        // One scratch buffer is reused for every vehicle; if it runs out, the method reports no
        // hit rather than a partial answer.
        final TriangleMesh.Scratch scratch =
                new TriangleMesh.Scratch(32_768);
        int tested = 0;
        for (VehicleObjectClient vehicle : world.getAllVehicles()) {
            final VehicleData data = vehicle.getData();
            if (!data.isLoaded() || data.getBlockCount() == 0) continue;
            VehicleTransform transform =
                    vehicle.getInterpolatedTransform(1.0f);
            AABB bounds = VehicleMeshInstance.discoveryBounds(
                    data.getChunkManager(), transform);
            // The contains check covers an eye inside the box, where a segment clip may find no
            // entry point.
            if (!bounds.contains(eye) && bounds.clip(eye, end).isEmpty()) {
                continue;
            }
            // After 64 vehicles pass the box test, the click is treated as missing every vehicle.
            if (++tested > 64) return false;
            VehicleGeometryCache.Snapshot geometry =
                    VehicleGeometryCache.prepare(mc.level, data.getChunkManager());
            if (geometry == null) continue;
            final VehicleMeshInstance mesh = new VehicleMeshInstance(
                    geometry, transform);
            final TriangleMesh.Hit hit = mesh.raycast(eye, end, scratch);
            if (scratch.exhausted()) return false;
            // Returns at the first vehicle within the limit, not the nearest one, because the
            // caller needs only a yes or no.
            if (hit != null && hit.fraction() <= limit) return true;
        }
        return false;
    }
}
