/*
 * Handles a court block whose right-click, on the server, takes one of three routes. A sneaking
 * player for whom CityJurisdiction.canEditLawBook holds gets the law book. A non-sneaking player
 * gets the hearing running at this block's venue. Everyone else falls through to openScreen, which
 * reads the CourtBlockEntity at the position, the court and city-court managers and the worker
 * registry, and packs hireable citizens, case rows and staff rows into one OpenCourtScreenS2C
 * packet. getTicker sends ticking to the static serverTick of whichever of two block-entity types
 * is present, and onRemove searches nearby loaded blocks for a town hall that should drop this
 * position.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtHearing;
import com.fenravan.iv.court.hearing.CourtHearingService;
import com.fenravan.iv.court.hearing.CourtHearingStore;
import com.fenravan.iv.logic.CityHiringService;
import com.fenravan.iv.net.c2s.court.OpenCityLawBookC2S;
import com.fenravan.iv.net.s2c.court.OpenCourtScreenS2C;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.court.JudgeEntity;
import com.fenravan.iv.world.entity.court.JuryEntity;
import com.fenravan.iv.world.entity.court.LawyerEntity;
import com.fenravan.iv.world.entity.court.ProsecutorEntity;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;
import com.fenravan.iv.world.level.block.entity.CourtBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Gerichtsblock - öffnet Gesetzbuch, laufende Verhandlung oder den Gerichts-Screen.
 */
public class CourtBlock extends Block implements EntityBlock {

    // 4 Ecken-Säulen + Platte oben
    private static final VoxelShape SHAPE = Shapes.or(
        Block.box(0, 12.0, 0, 16, 14, 16),  // Platte (Deko)
        // 4 Ecken-Säulen als Kollision
        Block.box(1, 0, 1, 3, 12, 3),       // NW
        Block.box(13, 0, 1, 15, 12, 3),     // NE
        Block.box(1, 0, 13, 3, 12, 15),     // SW
        Block.box(13, 0, 13, 15, 12, 15)    // SE
    );

    public CourtBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Each placed block is given a CityCourtBlockEntity, which is the type matched by the
     * CITY_COURT branch of getTicker.
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CityCourtBlockEntity(pos, state);
    }

    /**
     * Returns null for any other block-entity type, so such an entity is not ticked at all.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type == ModBlockEntities.CITY_COURT.get()) {
            return (lvl, pos, st, be) -> {
                // This branch calls serverTick only when the level is a ServerLevel, so it does
                // nothing on the client.
                if (lvl instanceof ServerLevel serverLevel && be instanceof CityCourtBlockEntity cityCourtBe) {
                    CityCourtBlockEntity.serverTick(serverLevel, pos, st, cityCourtBe);
                }
            };
        }
        if (type == ModBlockEntities.COURT.get()) {
            return (lvl, pos, st, be) -> {
                // Unlike the branch above, this one passes the level through without a side check,
                // so serverTick also receives client levels.
                if (be instanceof CourtBlockEntity courtBe) {
                    CourtBlockEntity.serverTick(lvl, pos, st, courtBe);
                }
            };
        }
        return null;
    }

    /**
     * The same shape serves as the outline and, because getCollisionShape is not overridden, as
     * the collision shape too. It is a slab from y 12 to 14 (in sixteenths of a block) over four
     * 2x2 corner posts that reach y 12.
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // A sneaking player without law-book rights is not stopped here. The branch below
            // excludes sneaking players, so such a player goes straight to openScreen.
            if (serverPlayer.isShiftKeyDown() && CityJurisdiction.canEditLawBook(serverPlayer.getUUID())) {
                OpenCityLawBookC2S.sendBookToPlayer(serverPlayer);
                return InteractionResult.sidedSuccess(false);
            }
            if (!serverPlayer.isShiftKeyDown()) {
                // The hearing is looked up by the venue that CourtAccess derives from this
                // position, not by the raw block position. A null result means no hearing is
                // running there, and the player falls through to the court screen.
                CourtHearing hearing = CourtHearingStore.get(serverPlayer.serverLevel())
                        .at(CourtAccess.venue(serverPlayer.serverLevel(), pos));
                if (hearing != null) {
                    CourtHearingService.send(serverPlayer, hearing, true);
                    return InteractionResult.sidedSuccess(false);
                }
            }
            openScreen(serverPlayer, pos);
        }
        // Reached after openScreen on the server, and directly on the client, where
        // sidedSuccess(true) makes the hand swing.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Öffnet den CourtScreen für den Spieler.
     */
    private void openScreen(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockEntity blockEntity = level.getBlockEntity(pos);

        // Nothing is sent when the block entity at pos is not a CourtBlockEntity, so the click
        // then has no visible effect.
        if (blockEntity instanceof CourtBlockEntity courtBE) {
            // Bürger für Rekrutierung holen
            List<CityHiringService.ScreenCitizenData> screenCitizens =
                CityHiringService.getInstance().getAvailableCitizensForScreen(level, player, pos);

            // Konvertiere zu CitizenData für die Screen-Datenpackung
            List<OpenCourtScreenS2C.CitizenData> availableCitizens = new ArrayList<>();
            for (CityHiringService.ScreenCitizenData sc : screenCitizens) {
                // Each citizen is shown with a fixed level of 1; only the UUID and name come from
                // the hiring service.
                availableCitizens.add(new OpenCourtScreenS2C.CitizenData(
                    sc.uuid(),
                    sc.name(),
                    1  // Default level
                ));
            }

            // Holt beide: CourtCases und CityCourtCases
            List<OpenCourtScreenS2C.CaseData> activeCases = new ArrayList<>();

            // === COURT-FÄLLE (neueste zuerst, max. 32) ===
            CourtManager courtManager = CourtManager.get(level);
            List<CourtCase> courtCases = courtManager.getActiveCases();
            // Alliance cases are skipped. A case is listed if CourtAccess ties it to this court,
            // or if it has no venue and the player is involved in it. Matches are sorted by filing
            // time, newest first, and cut to 32, so with 40 matches the 8 oldest are dropped.
            for (CourtCase c : courtCases.stream()
                    .filter(c -> !c.isAllianceCase() && (CourtAccess.belongs(level, pos, c)
                            || c.getVenue() == null && CourtAccess.involved(player, c)))
                    .sorted(Comparator.comparingLong(CourtCase::getFiledTime).reversed())
                    .limit(32)
                    .toList()) {
                activeCases.add(new OpenCourtScreenS2C.CaseData(
                    c.getCaseId().toString(),
                    c.getPlaintiffName(),
                    c.getDefendantName(),
                    c.getCaseType().name(),
                    c.getStatus().name(),
                    c.getFiledTime()
                ));
            }

            // === CITY-COURT-FÄLLE (offene Urteile, max. 32) ===
            CityCourtManager cityCourtManager = CityCourtManager.get(level);
            List<CityCourtCase> cityCases = cityCourtManager.getCasesForCourt(level, pos);
            // Only cases still awaiting a verdict are listed, in the order getCasesForCourt
            // returns them, up to 32. Together with the block above, the packet carries at most 64
            // case rows.
            for (CityCourtCase c : cityCases.stream()
                    .filter(x -> x.getVerdict() == CityCourtCase.Verdict.PENDING)
                    .limit(32)
                    .toList()) {
                // City cases have no plaintiff name, so a fixed label takes its place. The type
                // column falls back to the free-text description when no crime type is set.
                activeCases.add(new OpenCourtScreenS2C.CaseData(
                    c.getCaseId().toString(),
                    "Stadt",
                    c.getDefendantName(),
                    c.getCrimeType() != null ? c.getCrimeType().name() : c.getCrimeDescription(),
                    c.getStatus().name(),
                    c.getFiledTime()
                ));
            }

            // Aktuelle Mitarbeiter (Richter, Anwälte, Staatsanwälte, Geschworene)
            List<OpenCourtScreenS2C.WorkerData> currentStaff = new ArrayList<>();

            // Each of the four staff loops resolves IDs through the worker registry. An ID whose
            // worker is not found, or is not the expected entity class, still gets a row named
            // Unknown with a count of 0 and not busy, so every stored ID appears on the roster.
            for (UUID judgeId : courtBE.getJudgeIds()) {
                BaseWorkerEntity entity = WorkerRegistry.getInstance().getWorker(level, judgeId);
                if (entity instanceof JudgeEntity) {
                    JudgeEntity j = (JudgeEntity) entity;
                    // For judges the count is cases judged, and the busy flag shows whether a
                    // session is running.
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        judgeId.toString(),
                        j.getJudgeName(),
                        "Judge",
                        j.getCasesJudged(),
                        j.isInSession()
                    ));
                } else {
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        judgeId.toString(),
                        "Unknown",
                        "Judge",
                        0,
                        false
                    ));
                }
            }
            for (UUID lawyerId : courtBE.getLawyerIds()) {
                BaseWorkerEntity entity = WorkerRegistry.getInstance().getWorker(level, lawyerId);
                if (entity instanceof LawyerEntity) {
                    LawyerEntity l = (LawyerEntity) entity;
                    // Lawyers report cases won and count as busy in any role other than AVAILABLE.
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        lawyerId.toString(),
                        l.getLawyerName(),
                        "Lawyer",
                        l.getCasesWon(),
                        l.getRole() != LawyerEntity.LawyerRole.AVAILABLE
                    ));
                } else {
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        lawyerId.toString(),
                        "Unknown",
                        "Lawyer",
                        0,
                        false
                    ));
                }
            }
            for (UUID prosId : courtBE.getProsecutorIds()) {
                BaseWorkerEntity entity = WorkerRegistry.getInstance().getWorker(level, prosId);
                if (entity instanceof ProsecutorEntity) {
                    ProsecutorEntity p = (ProsecutorEntity) entity;
                    // Prosecutors report convictions and count as busy while in a case.
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        prosId.toString(),
                        p.getProsecutorName(),
                        "Prosecutor",
                        p.getConvictions(),
                        p.isInCase()
                    ));
                } else {
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        prosId.toString(),
                        "Unknown",
                        "Prosecutor",
                        0,
                        false
                    ));
                }
            }
            for (UUID juryId : courtBE.getJuryMemberIds()) {
                BaseWorkerEntity entity = WorkerRegistry.getInstance().getWorker(level, juryId);
                if (entity instanceof JuryEntity) {
                    JuryEntity j = (JuryEntity) entity;
                    // Jurors report cases served and count as busy in any state other than IDLE.
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        juryId.toString(),
                        j.getJurorName(),
                        "Jury",
                        j.getCasesServed(),
                        j.getState() != JuryEntity.JuryState.IDLE
                    ));
                } else {
                    currentStaff.add(new OpenCourtScreenS2C.WorkerData(
                        juryId.toString(),
                        "Unknown",
                        "Jury",
                        0,
                        false
                    ));
                }
            }

            // Senden!
            PacketDistributor.sendToPlayer(player, new OpenCourtScreenS2C(
                pos,
                availableCitizens,
                activeCases,
                currentStaff,
                courtBE.getCourtLevel()
            ));
        }
    }

    /**
     * Holt den Spieler-Namen anhand der UUID.
     */
    private String getPlayerName(ServerLevel level, UUID uuid) {
        // Only players currently in the server's player list are found; for any other UUID the
        // result is Unknown.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
        return player != null ? player.getName().getString() : "Unknown";
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Rathaus-Registrierung aufheben
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            // Runs only on the server, and only when the block is replaced by a different block.
            // The box spans 257 x 41 x 257 = 2,708,009 positions around pos, and unloaded ones are
            // skipped. The loop stops at the first town hall in iteration order, starting from the
            // minimum corner, so only that town hall is told to unregister this position.
            for (BlockPos townHallPos : BlockPos.betweenClosed(
                pos.offset(-128, -20, -128),
                pos.offset(128, 20, 128)
            )) {
                if (level.isLoaded(townHallPos) && level.getBlockEntity(townHallPos) instanceof TownHallBlockEntity townHall) {
                    townHall.unregisterBuilding(pos);
                    break;
                }
            }
        }
        // Runs in every case; in vanilla this removes the block's own block entity when the block
        // changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
