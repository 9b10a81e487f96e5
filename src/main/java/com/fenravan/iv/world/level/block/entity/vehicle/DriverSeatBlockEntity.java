/*
 * Tracks which player occupies a driver seat and whether a vehicle has been spawned from it.
 * sitPlayer claims the seat only when it is empty. activateVehicle then checks for a server level
 * and the same seated player before handing off to VehicleFactory. serverTick ejects the occupant
 * once they can't be found or have moved away, and both fields persist through NBT.
 */
package com.fenravan.iv.world.level.block.entity.vehicle;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.vehicle.VehicleFactory;
import com.fenravan.iv.world.vehicle.VehicleStructureData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DriverSeatBlockEntity extends BlockEntity {

    @Nullable
    private UUID seatedPlayerUUID;
    private boolean vehicleActive = false;

    public DriverSeatBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRIVER_SEAT.get(), pos, state);
    }

    /**
     * Attempt to sit a player in this seat.
     * @return true if the player was seated, false if seat is occupied
     */
    public boolean sitPlayer(Player player) {
        // Only one player can hold the seat, so a second sitter is refused rather than replacing
        // the occupant; ejectPlayer is the only way here to free it.
        if (seatedPlayerUUID != null) return false;
        seatedPlayerUUID = player.getUUID();
        setChanged();
        return true;
    }

    public boolean isPlayerSeated(Player player) {
        return seatedPlayerUUID != null && seatedPlayerUUID.equals(player.getUUID());
    }

    /**
     * Clears the occupant and the active flag together, so the vehicle flag is dropped whenever
     * the driver leaves.
     */
    public void ejectPlayer() {
        seatedPlayerUUID = null;
        vehicleActive = false;
        setChanged();
    }

    public boolean activateVehicle(VehicleStructureData structureData, Player player) {
        // VehicleFactory takes a ServerLevel, so on the client, or before a level is set, this
        // returns false without spawning anything.
        if (level == null || !(level instanceof ServerLevel serverLevel)) return false;
        // Verify the driver sitting is the right player
        if (!isPlayerSeated(player)) return false;

        boolean success = VehicleFactory.createVehicle(serverLevel, structureData, player);
        if (success) {
            vehicleActive = true;
            setChanged();
        }
        return success;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                   DriverSeatBlockEntity entity) {
        // Check if seated player is still valid
        if (entity.seatedPlayerUUID != null && level instanceof ServerLevel serverLevel) {
            Player player = serverLevel.getPlayerByUUID(entity.seatedPlayerUUID);
            // 100 is a squared distance, so the limit is 10 blocks; for example, 8 along x and 7
            // along z gives 64 + 49 = 113, which ejects. A null lookup (player not in this level)
            // also ejects.
            if (player == null || player.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) > 100) {
                entity.ejectPlayer();
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // The key is written only while occupied, which is why loading checks hasUUID first.
        if (seatedPlayerUUID != null) {
            tag.putUUID("seatedPlayer", seatedPlayerUUID);
        }
        tag.putBoolean("vehicleActive", vehicleActive);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.hasUUID("seatedPlayer")) {
            seatedPlayerUUID = tag.getUUID("seatedPlayer");
        }
        vehicleActive = tag.getBoolean("vehicleActive");
    }
}
