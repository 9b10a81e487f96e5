/*
 * Implements the fire department block: the player who places it is stored as owner on its
 * FireDepartmentBlockEntity, and the server ticks that block entity. An empty-hand click on the
 * server builds and sends the hiring screen. openScreen gathers hireable citizens from
 * CityHiringService and resolves current staff from the station's firefighter IDs through
 * WorkerRegistry. It sends these, with the station's truck and level figures, in one
 * OpenFirefighterHireScreenS2C packet to the clicking player.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.logic.CityHiringService;
import com.fenravan.iv.net.s2c.firefighter.OpenFirefighterHireScreenS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.FirefighterEntity;
import com.fenravan.iv.world.level.block.entity.FireDepartmentBlockEntity;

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
 * Fire department building block. Using it opens the hiring screen for firefighters and fire
 * trucks.
 */
public class FireDepartmentBlock extends Block implements EntityBlock {

    public FireDepartmentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FireDepartmentBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof FireDepartmentBlockEntity e) FireDepartmentBlockEntity.serverTick(lvl, pos, st, e);
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The parent's placement logic runs first. An owner is set only when a Player places the
        // block and its block entity is already present, so placement by anything else sets no
        // owner.
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placing player owns the building and may hire its staff.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof FireDepartmentBlockEntity station) {
            station.setOwnerUUID(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server builds the screen data; the client just reports success.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            openScreen(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Öffnet den Feuerwehr-Screen für den Spieler.
     */
    private void openScreen(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Stops without sending anything if the block entity at pos is missing or of another type.
        if (!(level.getBlockEntity(pos) instanceof FireDepartmentBlockEntity station)) return;

        // Bürger, die eingestellt werden können; die Einstellungsdaten kennen keine Stufe
        List<OpenFirefighterHireScreenS2C.CitizenData> citizens = new ArrayList<>();
        for (CityHiringService.ScreenCitizenData sc
                : CityHiringService.getInstance().getAvailableCitizensForScreen(level, player, pos)) {
            citizens.add(new OpenFirefighterHireScreenS2C.CitizenData(sc.uuid(), sc.name(), 1));
        }

        // Aktuelle Mitarbeiter; nicht geladene zeigen "Unknown" und gelten als nicht im Dienst
        List<OpenFirefighterHireScreenS2C.WorkerData> staff = new ArrayList<>();
        for (UUID id : station.getFirefighterIds()) {
            // A worker that is not loaded, or is registered but is not a FirefighterEntity,
            // resolves to null.
            FirefighterEntity w = WorkerRegistry.getInstance().getWorker(level, id) instanceof FirefighterEntity e ? e : null;
            // The UUID's string form identifies the worker in the packet; the last field is true
            // only when the firefighter was resolved.
            staff.add(new OpenFirefighterHireScreenS2C.WorkerData(id.toString(), w != null ? w.getName().getString() : "Unknown",
                    w != null ? w.getFiresExtinguished() : 0, w != null));
        }
        // Sends one packet to this player alone, carrying the truck count, truck limit, station
        // level and truck cost as read from the block entity at this moment.
        PacketDistributor.sendToPlayer(player, new OpenFirefighterHireScreenS2C(pos, citizens, staff, station.getFireTruckCount(), station.getMaxFireTrucks(),
                station.getStationLevel(), station.getFireTruckCost()));
    }
}
