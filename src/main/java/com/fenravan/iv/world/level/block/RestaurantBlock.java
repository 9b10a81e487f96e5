/*
 * Restaurant block: a 14-pixel-high decoration block with a RestaurantBlockEntity that records the
 * owner, staff IDs and restaurant level. A use on the server builds a hiring snapshot. It lists
 * the citizens the CityHiringService offers for this position, plus the current chefs and then the
 * waiters, each looked up through the WorkerRegistry. The snapshot is sent to the using player in
 * a single OpenRestaurantHireScreenS2C packet. Server ticks go to the entity's static serverTick.
 * Placement by a player stores that player's UUID as the owner.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.logic.CityHiringService;
import com.fenravan.iv.net.s2c.restaurant.OpenRestaurantHireScreenS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Restaurant building block, drawn as the restaurant's table. Using it opens the hiring screen
 * for chefs and waiters.
 */
public class RestaurantBlock extends DecorationBlock implements EntityBlock {

    public RestaurantBlock(BlockBehaviour.Properties properties) {
        // Full footprint that ends two pixels below the top of the block.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RestaurantBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker for client levels; the restaurant only ticks on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // Static tick with the entity passed in; other block entity types are skipped.
            if (be instanceof RestaurantBlockEntity e) RestaurantBlockEntity.serverTick(lvl, pos, st, e);
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placing player owns the building and may hire its staff.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof RestaurantBlockEntity restaurant) {
            // Skipped when the placer is not a player or the block entity is missing; in that case
            // no owner is stored.
            restaurant.setOwnerUUID(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The screen data is gathered and sent only by the server, and only for a real
        // ServerPlayer.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            openScreen(serverPlayer, pos);
        }
        // SUCCESS on the client and CONSUME on the server, so the click is consumed on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Öffnet den Restaurant-Screen für den Spieler.
     */
    private void openScreen(ServerPlayer player, BlockPos pos) {
        // The player's own server level is used both to read the block entity and to resolve the
        // workers.
        ServerLevel level = player.serverLevel();
        // If no restaurant entity exists at this position, nothing is sent and no screen opens.
        if (!(level.getBlockEntity(pos) instanceof RestaurantBlockEntity restaurant)) return;

        // Bürger, die eingestellt werden können; die Einstellungsdaten kennen keine Stufe
        List<OpenRestaurantHireScreenS2C.CitizenData> citizens = new ArrayList<>();
        for (CityHiringService.ScreenCitizenData sc
                : CityHiringService.getInstance().getAvailableCitizensForScreen(level, player, pos)) {
            // Citizens are listed in the order the service returns them.
            citizens.add(new OpenRestaurantHireScreenS2C.CitizenData(sc.uuid(), sc.name(), 1));
        }

        // Aktuelle Mitarbeiter; nicht geladene zeigen "Unknown" und gelten als nicht im Dienst
        List<OpenRestaurantHireScreenS2C.WorkerData> staff = new ArrayList<>();
        // Chefs are added first and waiters after them, so the screen receives the staff in that
        // order.
        for (UUID id : restaurant.getChefIds()) {
            // A worker that is missing, or is not a ChefEntity, becomes null here; an instanceof
            // test on null is false.
            ChefEntity w = WorkerRegistry.getInstance().getWorker(level, id) instanceof ChefEntity e ? e : null;
            // For a chef, the count field is dishes cooked. The fourth argument is true only when
            // the entity resolved.
            staff.add(new OpenRestaurantHireScreenS2C.WorkerData(id.toString(), w != null ? w.getName().getString() : "Unknown",
                    w != null ? w.getDishesCooked() : 0, w != null, "chef"));
        }
        for (UUID id : restaurant.getWaiterIds()) {
            // The same lookup as for chefs, but it requires a WaiterEntity.
            WaiterEntity w = WorkerRegistry.getInstance().getWorker(level, id) instanceof WaiterEntity e ? e : null;
            // For a waiter, the count field is customers served, and the role tag is "waiter"
            // instead of "chef".
            staff.add(new OpenRestaurantHireScreenS2C.WorkerData(id.toString(), w != null ? w.getName().getString() : "Unknown",
                    w != null ? w.getCustomersServed() : 0, w != null, "waiter"));
        }
        // One packet carries the position, both lists and the restaurant's level, and it goes only
        // to the player who used the block.
        PacketDistributor.sendToPlayer(player, new OpenRestaurantHireScreenS2C(pos, citizens, staff, restaurant.getRestaurantLevel()));
    }
}
