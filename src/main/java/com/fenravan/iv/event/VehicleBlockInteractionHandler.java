package com.fenravan.iv.event;

import com.fenravan.iv.net.s2c.OpenVehicleControlsS2C;
import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.world.level.block.vehicle.SteeringWheelBlock;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.interaction.VehicleBlockInteraction;
import com.fenravan.iv.world.vehicle.interaction.VehicleBlockLogic;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Right-clicks on the blocks of a built vehicle: operable blocks (doors, levers, ...) react, the
 * steering wheel opens the vehicle's controls, any other click places the held block against the
 * clicked face, in the vehicle's own grid.
 */
public final class VehicleBlockInteractionHandler {
    /** Minimum game ticks between two block edits of one player, as with vanilla block use. */
    private static final long INTERACTION_COOLDOWN_TICKS = 4L;
    private static final Map<ServerPlayer, Long> LAST_INTERACTION = new WeakHashMap<>();

    private VehicleBlockInteractionHandler() {}

    /** Lets a player act on vehicle blocks at most once per cooldown, and never as spectator. */
    public static boolean admitInteraction(ServerPlayer player) {
        if (player == null || player.isSpectator()) return false;
        long now = player.serverLevel().getGameTime();
        Long last = LAST_INTERACTION.get(player);
        if (last != null && now - last < INTERACTION_COOLDOWN_TICKS) return false;
        LAST_INTERACTION.put(player, now);
        return true;
    }

    public static void useVehicleBlock(ServerPlayer player, VehicleBlockInteraction.VehicleBlockHitResult hit, InteractionHand hand) {
        if (hit == null || !VehicleBlockInteraction.mayEdit(hit, player) || !admitInteraction(player)) return;
        VehicleObjectServer vehicle = hit.getVehicle();
        VehicleBlockLogic logic = vehicle.getBlockLogic();
        if (logic.interact(player, hit)) return;
        if (vehicle.getData().getChunkManager().getBlockState(hit.getShipSpacePos()).getBlock() instanceof SteeringWheelBlock) {
            PacketDistributor.sendToPlayer(player, new OpenVehicleControlsS2C(hit.getShipSpacePos()));
            return;
        }

        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof BlockItem blockItem)) return;
        BlockPos target = hit.getShipSpacePos().relative(hit.getHitFace());
        if (vehicle.getData().getChunkManager().containsBlock(target)) return;
        BlockState state = logic.preparePlacement(blockItem.getBlock().defaultBlockState(), hit, player);
        if (!logic.canPlace(target, state) || !vehicle.getData().getChunkManager().addBlock(target, state)) return;
        VehicleBlockInteraction.sync(vehicle, target, state, VehicleBlockUpdateS2C.UpdateType.PLACE);
        logic.onBlockPlaced(target, state);
        if (!player.getAbilities().instabuild) stack.shrink(1);
    }
}
