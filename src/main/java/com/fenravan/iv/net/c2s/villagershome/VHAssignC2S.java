package com.fenravan.iv.net.c2s.villagershome;

import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pos is the home block and citizenId the citizen to link. playerPos is used to pick the closest
 * free bed.
 */
public record VHAssignC2S(BlockPos pos, UUID citizenId, BlockPos playerPos) implements CustomPacketPayload {
    public static final Type<VHAssignC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers","villagershome_assign"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VHAssignC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override public VHAssignC2S decode(RegistryFriendlyByteBuf buf) {
            return new VHAssignC2S(buf.readBlockPos(), buf.readUUID(), buf.readBlockPos());
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, VHAssignC2S v) {
            // Write order must match decode: home pos, citizen UUID, player pos.
            buf.writeBlockPos(v.pos()); buf.writeUUID(v.citizenId()); buf.writeBlockPos(v.playerPos());
        }
    };
    @Override public Type<VHAssignC2S> type() { return TYPE; }

    public static void handle(VHAssignC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // The player must be within 4.0 blocks of the home block, or the request is ignored.
            if (!sp.canInteractWithBlock(msg.pos(), 4.0)) return;
            var be = sp.level().getBlockEntity(msg.pos());
            if (!(be instanceof com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity vh)) return;
            ServerLevel level = sp.serverLevel();
            // Only a citizen currently loaded in this level can be found by UUID.
            Entity e = level.getEntity(msg.citizenId());
            if (!(e instanceof CitizenEntity c)) return;

            // Use two-step bed assignment with proper position tracking by player location
            vh.scanAndRegisterBeds(); // Scan and register all beds in range
            // The scan runs first so this lookup sees the current beds. The lookup happens before
            // assignFreeBed, so it reflects beds that were free before this assignment.
            BlockPos targetBed = vh.findAvailableBedClosestTo(msg.playerPos());
            if (vh.assignFreeBed(c.getUUID())) {
                // Manually set the assigned bed to the closest available one
                if (targetBed != null) {
                    // Replaces whatever bed assignFreeBed recorded with the closest one.
                    // setChanged marks the block entity for saving.
                    vh.assignedBeds.put(c.getUUID(), targetBed);
                    vh.setChanged();
                } else if (!vh.assignedBeds.containsKey(c.getUUID())) {
                    // If no closest bed found but assignment succeeded, use findAvailableBed as fallback
                    BlockPos fallbackBed = vh.findAvailableBed();
                    // If assignFreeBed returns false, no bed is recorded here. Repositioning still
                    // runs and falls back to the search chain below.
                    if (fallbackBed != null) {
                        vh.assignedBeds.put(c.getUUID(), fallbackBed);
                        vh.setChanged();
                    }
                }
            }

            // Spawn und setze Villager intern auf Bett-Position
            repositionCitizenOnBed(c, vh, level);

            com.fenravan.iv.util.MessageUtil.sendActionSuccess(sp, "Villager verknüpft - schläft im Bett!");
        });
    }

    /**
     * Setzt den Villager auf sein Bett und speichert Bett- und Home-Position in den Persistent Data.
     */
    private static void repositionCitizenOnBed(CitizenEntity citizen, VillagersHomeBlockEntity home, ServerLevel level) {
        // Bed resolution order: the assigned bed, then the first scanned bed no citizen holds,
        // then any bed head near the home, and last the block above the home. bedPos is never null
        // after this chain.
        Logger logger = LoggerFactory.getLogger(VHAssignC2S.class);
        BlockPos bedPos = null;

        // ✅ WICHTIG: Nutze das bereits zugewiesene Bett!
        // Im Handler wurde das Bett anhand der Spieler-Position zugewiesen
        bedPos = home.getAssignedBed(citizen.getUUID());
        if (bedPos != null) {
            logger.info("✅ ASSIGNED BED FOUND: {} at {}", citizen.getName().getString(), bedPos);
        } else {
            // Fallback only if no bed was assigned
            List<BlockPos> bedPositions = home.getBedPositions();
            if (!bedPositions.isEmpty()) {
                // Suche ein FREIES Bett das noch nicht zugewiesen ist
                for (BlockPos pos : bedPositions) {
                    if (home.getAssignedBed(citizen.getUUID()) == null) {
                        // Prüfe ob dieses Bett bereits zugewiesen ist
                        boolean bedAlreadyTaken = false;
                        // A bed counts as taken if any entry in assignedBeds holds that position.
                        for (BlockPos assignedBed : home.assignedBeds.values()) {
                            if (assignedBed.equals(pos)) {
                                bedAlreadyTaken = true;
                                break;
                            }
                        }

                        if (!bedAlreadyTaken) {
                            bedPos = pos;
                            logger.info("✅ FREE BED FOUND: {} at {}", citizen.getName().getString(), bedPos);
                            break;
                        }
                    }
                }
            }

            // Falls nach allen Versuchen noch kein Bett gefunden, drucke Warnung
            if (bedPos == null) {
                logger.warn("⚠️ NO FREE BEDS FOUND IN SCAN! Trying fallback for {}", citizen.getName().getString());
                // Fallback: Find any bed within radius
                bedPos = findBedSpawnLocationFallback(level, home);
                if (bedPos == null) {
                    // Last resort: Spawn über Home
                    bedPos = home.getBlockPos().above();
                    logger.error("❌ NO BED POSITIONS FOUND! Spawning above home at {}", bedPos);
                }
            }
        }

        // Teleportiere Villager zur gefundenen Position
        double spawnX = bedPos.getX() + 0.5;
        // Centres the citizen on the block (x and z +0.5) and lifts it 0.1 above the block base.
        double spawnY = bedPos.getY() + 0.1;
        double spawnZ = bedPos.getZ() + 0.5;

        // Yaw and pitch are reset to 0.
        citizen.moveTo(spawnX, spawnY, spawnZ, 0.0F, 0.0F);

        logger.info("📍 CITIZEN REPOSITIONED: {} -> {}", citizen.getUUID(), bedPos);

        // ✅ WICHTIG: Bett-Position in Persistent Data speichern
        citizen.getPersistentData().putLong("iv_assigned_bed", bedPos.asLong());
        // Both are stored as packed BlockPos longs via asLong, and must be read back with
        // BlockPos.of.
        citizen.getPersistentData().putLong("iv_home_anchor", home.getBlockPos().asLong());

        // The pose reflects only the time of assignment.
        boolean isNight = isNight(level);
        if (isNight) {
            citizen.setIsSleepingIV(true);
            citizen.setPose(net.minecraft.world.entity.Pose.SLEEPING);
            logger.debug("😴 SLEEPING POSE SET for {}", citizen.getName().getString());
        } else {
            citizen.setIsSleepingIV(false);
            citizen.setPose(net.minecraft.world.entity.Pose.STANDING);
            logger.debug("🚶 STANDING POSE SET for {}", citizen.getName().getString());
        }
    }

    /**
     * Sucht irgendein Bett (Kopfteil) im Umkreis des Homes.
     * Nur verwendet als Fallback wenn kein Bett zugewiesen wurde.
     */
    private static BlockPos findBedSpawnLocationFallback(ServerLevel level, VillagersHomeBlockEntity home) {
        Logger logger = LoggerFactory.getLogger(VHAssignC2S.class);
        BlockPos homePos = home.getBlockPos();

        // Suche nach IRGENDEINEM BedBlock in der Nähe
        for (int dy = -1; dy <= 5; dy++) {
            for (int dx = -7; dx <= 7; dx++) {
                for (int dz = -7; dz <= 7; dz++) {
                    BlockPos checkPos = homePos.offset(dx, dy, dz);
                    BlockState blockState = level.getBlockState(checkPos);

                    // Prüfe ob dies ein Bett-Block ist
                    if (blockState.getBlock() instanceof BedBlock && blockState.hasProperty(BedBlock.PART)) {
                        BedPart bedPart = blockState.getValue(BedBlock.PART);
                        // Nutze Head-Position
                        if (bedPart == BedPart.HEAD) {
                            logger.info("🔍 FALLBACK: Found bed at {}", checkPos);
                            return checkPos;
                        }
                    }
                }
            }
        }

        logger.warn("🔍 FALLBACK: No beds found in radius search");
        return null; // Kein Bett gefunden - rufender Code sollte mit dem Home-Above als Ausweichlösung agieren
    }

    /**
     * Prüft ob es Nacht ist (simplified Version)
     */
    private static boolean isNight(ServerLevel level) {
        // Day time is taken modulo 24000 ticks, and night runs from 13000 to 22999. Example: a day
        // time of 37000 gives 13000, which is night.
        long dayTime = level.getDayTime() % 24000L;
        return dayTime >= 13000L && dayTime < 23000L;
    }
}
