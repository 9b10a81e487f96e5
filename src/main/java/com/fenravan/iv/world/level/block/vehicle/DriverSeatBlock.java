/*
 * Driver seat block that gives each placed seat a DriverSeatBlockEntity, ticks it only on the
 * server and handles right-clicks there. A click first looks for the server vehicle whose stored
 * driver-seat position equals this block. If the clicking player is that vehicle's recorded driver
 * and a VehicleMountingEntity with the vehicle's id lies in the search box, the player rides that
 * entity again. Otherwise, including when that lookup throws, the seat block entity's sitPlayer
 * decides the outcome. Replacing the block with a different one calls ejectPlayer on its block
 * entity.
 */
package com.fenravan.iv.world.level.block.vehicle;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.level.block.entity.vehicle.DriverSeatBlockEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Fahrersitz.
 * Rechtsklick setzt den Spieler auf den Sitz (Sit-Mechanik).
 */
public class DriverSeatBlock extends Block implements EntityBlock {

    /**
     * Half-width of the search box: inflating the one-block box at the seat by 64 on every side
     * gives a cube 129 blocks across.
     */
    private static final double VEHICLE_SEARCH_RADIUS = 64.0;

    public DriverSeatBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DriverSeatBlockEntity(pos, state);
    }

    /**
     * Returns a ticker only on the server and only when the type is the driver seat type, so the
     * ticker cannot see another block entity.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Nur server-seitig; Client ohne Ticker.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.DRIVER_SEAT.get(),
                (l, p, s, be) -> DriverSeatBlockEntity.serverTick(l, p, s, be));
    }

    /**
     * Returns the ticker only when the given type is the very same object as the expected type, so
     * the unchecked cast is applied only to matching block entities; any other type gets null.
     */
    @Nullable
    protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> createTickerHelper(
            BlockEntityType<A> givenType, BlockEntityType<E> expectedType, BlockEntityTicker<? super E> ticker) {
        return expectedType == givenType ? (BlockEntityTicker<A>) ticker : null;
    }

    /**
     * Only the server does the work; on the client, or when the block entity at pos is not a
     * driver seat, it falls through to sidedSuccess.
     */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof DriverSeatBlockEntity seatBe) {
                
                // PRÜFE ZUERST: Gibt es ein VehicleMountingEntity für dieses Fahrzeug?
                try {
                    // Gets the vehicle world for this level from the registry, then takes the
                    // first vehicle whose driver-seat position equals pos; vehicles without a seat
                    // position are skipped.
                    com.fenravan.iv.world.vehicle.VehicleRegistry registry = 
                        com.fenravan.iv.world.vehicle.VehicleRegistry.getInstance();
                    ServerVehicleWorld serverVehicleWorld = 
                        registry.getOrCreateServerWorld((ServerLevel) level);
                    
                    // Suche Fahrzeug das zu diesem Sitz gehört
                    Optional<VehicleObjectServer> matchingVehicle = 
                        serverVehicleWorld.getAllVehicles().stream()
                            .filter(v -> v.getData().getDriverSeatBlockPos() != null && 
                                        v.getData().getDriverSeatBlockPos().equals(pos))
                            .findFirst();
                    
                    // Reconnecting needs all three: a matching vehicle, a recorded driver UUID
                    // equal to the player's, and a mounting entity with that vehicle's id nearby.
                    if (matchingVehicle.isPresent()) {
                        VehicleObjectServer vehicleObject = matchingVehicle.get();
                        java.util.UUID vehicleId = vehicleObject.getData().getId();
                        
                        // Prüfe ob dieser Spieler der Fahrer ist
                        if (vehicleObject.getData().getDriverUUID() != null &&
                            vehicleObject.getData().getDriverUUID().equals(player.getUUID())) {
                            
                            // Der Spieler ist der Fahrer! Suche VehicleMountingEntity
                            VehicleMountingEntity existingMountingEntity = findVehicleMountingEntity(
                                serverLevel, vehicleId, pos);
                            
                            // With no mounting entity found, nothing is returned here and the
                            // normal sitPlayer path below runs instead.
                            if (existingMountingEntity != null) {
                                // Setze Spieler wieder auf den Fahrersitz
                                player.startRiding(existingMountingEntity, true);
                                player.displayClientMessage(
                                    Component.literal("§a✈️ Du bist wieder auf dem Fahrersitz! Verwende WASD zum Steuern."), 
                                    true);
                                // Returning here skips sitPlayer, so the seat block entity plays
                                // no part in a reconnect.
                                return InteractionResult.SUCCESS;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ignoriere Fehler beim VehicleMountingEntity-Finding
                }
                
                // Kein Mounting Entity gefunden → Normales Sitzen erlauben
                if (seatBe.sitPlayer(player)) {
                    // sitPlayer returning true means the player was seated; false is reported as
                    // an occupied seat and the click fails.
                    player.displayClientMessage(Component.literal("§aDu sitzt jetzt auf dem Fahrersitz. Klicke auf das Steuerrad zum Starten!"), true);
                    return InteractionResult.SUCCESS;
                } else {
                    player.displayClientMessage(Component.literal("§cDer Sitz ist bereits besetzt!"), true);
                    return InteractionResult.FAIL;
                }
            }
        }
        // Reached on the client and when no seat block entity exists; sidedSuccess gives SUCCESS
        // on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    
    /**
     * Sucht das VehicleMountingEntity für ein bestimmtes Fahrzeug.
     */
    private VehicleMountingEntity findVehicleMountingEntity(ServerLevel level, 
                                                             java.util.UUID vehicleId,
                                                             BlockPos blockPos) {
        // new AABB(blockPos) is the unit cube of the block, so the search is centred on the seat,
        // not on the vehicle.
        AABB searchArea = new AABB(blockPos).inflate(VEHICLE_SEARCH_RADIUS);
        List<VehicleMountingEntity> mountingEntities = level.getEntitiesOfClass(
            VehicleMountingEntity.class, searchArea);
        
        // Returns the first entity in list order whose vehicle id matches; entities without an id
        // are skipped, and null means no match.
        for (VehicleMountingEntity mounting : mountingEntities) {
            java.util.UUID mountingVehicleId = mounting.getVehicleId();
            if (mountingVehicleId != null && mountingVehicleId.equals(vehicleId)) {
                return mounting;
            }
        }
        return null;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a change to a different block counts as removal; state changes of the same seat
        // block keep the rider.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof DriverSeatBlockEntity seatBe) {
                seatBe.ejectPlayer();
            }
        }
        // The eject must come before super, since the base method removes the block entity when
        // the block changes.
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
