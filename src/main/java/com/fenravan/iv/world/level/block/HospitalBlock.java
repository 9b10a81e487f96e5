/*
 * Declares the hospital block, whose hospital block entity ticks only on the server. When used,
 * the block gathers a hiring snapshot and sends it to the using player as one packet. The snapshot
 * joins three sources: citizens offered by the city hiring service, nurse ids stored on the
 * hospital entity and resolved through the worker registry, and the hospital's level and ambulance
 * figures. A use changes no state; the packet only carries data to the client screen.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.logic.CityHiringService;
import com.fenravan.iv.net.s2c.hospital.OpenHospitalHireScreenS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.medical.NurseEntity;
import com.fenravan.iv.world.level.block.entity.HospitalBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Hospital building block. Using it opens the hiring screen for nurses and ambulances.
 */
public class HospitalBlock extends Block implements EntityBlock {

    public HospitalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HospitalBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // With no client ticker, serverTick only ever runs on server levels.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof HospitalBlockEntity e) HospitalBlockEntity.serverTick(lvl, pos, st, e);
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Runs only on the server and only for a ServerPlayer, since the packet is sent to that
        // player.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            openScreen(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Öffnet den Krankenhaus-Screen für den Spieler.
     */
    private void openScreen(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // If the entity at pos is missing or of another type, no packet is sent, yet the use still
        // reports success.
        if (!(level.getBlockEntity(pos) instanceof HospitalBlockEntity hospital)) return;

        // Bürger, die eingestellt werden können; die Einstellungsdaten kennen keine Stufe
        List<OpenHospitalHireScreenS2C.CitizenData> citizens = new ArrayList<>();
        for (CityHiringService.ScreenCitizenData sc
                : CityHiringService.getInstance().getAvailableCitizensForScreen(level, player, pos)) {
            // The constant 1 fills the packet's level slot for every citizen, whoever it is.
            citizens.add(new OpenHospitalHireScreenS2C.CitizenData(sc.uuid(), sc.name(), 1));
        }

        // Aktuelle Mitarbeiter; nicht geladene zeigen "Unknown" und gelten als nicht im Dienst
        List<OpenHospitalHireScreenS2C.WorkerData> staff = new ArrayList<>();
        for (UUID id : hospital.getNurseIds()) {
            // The registry lookup gives null both for an unknown id and for a worker that is not a
            // NurseEntity, and either case falls back to the default values below.
            NurseEntity w = WorkerRegistry.getInstance().getWorker(level, id) instanceof NurseEntity e ? e : null;
            // Example: with ids A and B, where only A is loaded and has treated 3 patients, the
            // entries are (A, A's name, 3, true) and (B, "Unknown", 0, false).
            staff.add(new OpenHospitalHireScreenS2C.WorkerData(id.toString(), w != null ? w.getName().getString() : "Unknown",
                    w != null ? w.getPatientsTreated() : 0, w != null));
        }
        // The level and the ambulance count, maximum and cost are read once here, so the packet is
        // a snapshot taken at the moment of use.
        PacketDistributor.sendToPlayer(player, new OpenHospitalHireScreenS2C(pos, citizens, staff, hospital.getHospitalLevel(), hospital.getAmbulanceCount(),
                hospital.getMaxAmbulances(), hospital.getAmbulanceCost()));
    }
}
