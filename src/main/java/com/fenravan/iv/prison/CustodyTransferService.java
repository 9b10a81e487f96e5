/*
 * Moves a sentenced defendant, either a player or a mob, from a court or current detention into a
 * reserved prison cell, and shows each stage to nearby players as a hearing-style scene. enqueue,
 * requestExisting and announceRelease add jobs to CustodyTransferStore. The level tick handler
 * advances each job once every 20 game ticks through announcement, waiting, handover, transfer,
 * intake, entry and secured, then sends every player a packet for the scene picked by selected. A
 * cell is reserved in PrisonCellManager once the actor waits at the source. The admission becomes
 * binding only in commit, which moves the actor, commits the reservation, records the intake and
 * clears warrants.
 */
package com.fenravan.iv.prison;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtVenue;
import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.net.s2c.court.CourtHearingS2C;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Queues and drives custody transfer scenes: announcement, handover, transfer,
 * intake, cell entry, secured confinement and release.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class CustodyTransferService {
    /**
     * Static-only holder, so it is never instantiated.
     */
    private CustodyTransferService() {}

    /**
     * Checks the request against whichever court record owns caseId and then queues, updates or
     * accepts a job. It returns true when a job already exists for the same actor and dimension,
     * when an admission for the actor is recorded, when the actor is already held in a city prison
     * for the case, or when the store accepts a new job. The caller's ticks value is replaced by
     * case data whenever a court case exists.
     */
    public static boolean enqueue(ServerLevel level, UUID caseId, UUID actor,
                                  boolean player, String actorName,
                                  BlockPos source, BlockPos preferred,
                                  UUID owner, UUID alliance, long ticks,
                                  String reason, int delay) {
        // A job with neither a city owner nor an alliance has no jurisdiction that fits() could
        // match, so it is rejected along with missing ids and non-positive terms.
        if (level == null || caseId == null || actor == null || source == null
                || ticks <= 0L || (owner == null && alliance == null)) {
            return false;
        }

        // Both courts are looked up by the same id, and a city case takes precedence when both
        // exist.
        CityCourtCase city = CityCourtManager.get(level).getCase(caseId);
        CourtCase civil = CourtManager.get(level).getCase(caseId);
        if (city != null) {
            // A city case must name this defendant with the same player flag and sit in this
            // dimension. Its verdict must be a confirmed guilty one with a positive term, and the
            // requested owner must be the city owner with no alliance.
            if (!actor.equals(city.getDefendantUUID())
                    || player != city.isPlayerDefendant()
                    || !level.dimension().location().toString()
                            .equals(city.getCourtDimension())
                    || city.isAwaitingOwnerConfirmation()
                    || city.getVerdict() != CityCourtCase.Verdict.GUILTY
                    || city.getSentenceTicks() <= 0 || city.getCityOwnerUUID() == null
                    || !Objects.equals(owner, city.getCityOwnerUUID())
                    || alliance != null) {
                return false;
            }
            // The city case's sentence length overrides whatever the caller passed.
            ticks = city.getSentenceTicks();
        } else if (civil != null) {
            CourtVenue venue = civil.getVenue();
            // Civil cases are accepted only for players whose venue lies in this dimension.
            if (!player || !actor.equals(civil.getDefendantId())
                    || !civil.hasSentence() || venue == null
                    || !venue.dimension().equals(
                            level.dimension().location().toString())) {
                return false;
            }
            Sentence sentence = civil.getSentence();
            // A sentence that is pardoned, served or executed, or that has no positive prison
            // term, cannot be enforced.
            if (!sentence.hasPrisonSentence() || sentence.getPrisonDays() <= 0
                    || sentence.getStatus() == Sentence.SentenceStatus.PARDONED
                    || sentence.getStatus() == Sentence.SentenceStatus.SERVED
                    || sentence.getStatus() == Sentence.SentenceStatus.EXECUTED) {
                return false;
            }
            // Alliance cases require the caller's alliance to match, and the owner is dropped so
            // the job is judged by alliance alone.
            if (civil.isAllianceCase()) {
                if (!Objects.equals(alliance, civil.getAllianceId())
                        || alliance == null) {
                    return false;
                }
                owner = null;
            } else {
                // For city civil cases the owner is read from the court venue, which must be
                // loaded so CourtAccess can resolve it.
                BlockPos court = BlockPos.of(venue.position());
                if (!PrisonGeometry.loaded(level, court) || alliance != null
                        || !Objects.equals(owner,
                                CourtAccess.cityOwner(level, court))) {
                    return false;
                }
            }
            // A term that has already started uses its remaining ticks; otherwise days are
            // converted at 24000 ticks each, so 3 days gives 72000.
            ticks = sentence.getPrisonEndTime() > 0
                    ? sentence.getRemainingPrisonTicks(level.getGameTime())
                    : sentence.getPrisonDays() * 24_000L;
            // A started term that has already elapsed yields zero or less and is refused.
            if (ticks <= 0) return false;
        } else if (player || !CrimeManager.get(level).hasArrestWarrant(actor)) {
            return false;
        }
        CustodyTransferStore store = CustodyTransferStore.get(level);
        CustodyTransferStore.Job current = store.get(caseId);
        // A second request for the same case is honoured only for the same actor in the same
        // dimension.
        if (current != null) {
            if (!current.actor.equals(actor) || !current.dimension.equals(
                    level.dimension().location().toString())) return false;
            if (!current.committed && preferred != null) {
                // Update the preferred prison of a pending job and restart the
                // announcement if the actor is back at the new source.
                current.preferred = preferred.immutable();
                Entity currentActor = actor(level, current);
                if (current.stage.ordinal()
                        <= CustodyRules.Stage.WAITING.ordinal()
                        && presentAt(currentActor, source, 16)) {
                    current.source = source.immutable();
                    current.enter(CustodyRules.Stage.ANNOUNCEMENT);
                    // A restart clamps the delay to 100..6000 ticks, so a delay of 40 becomes 100,
                    // which is five tick passes of 20.
                    current.remaining = Math.max(100, Math.min(6000, delay));
                }
            }
            // True is returned even when nothing changed, for example for a committed job or when
            // no preferred prison was given.
            store.setDirty();
            return true;
        }
        // After commit the admission record answers repeat requests, so a finished case is not
        // queued again.
        CustodyTransferStore.Admission done = store.admission(caseId);
        if (done != null) return done.actor().equals(actor);
        // Already detained in a city prison for this case.
        PlayerPrisonHandler.PrisonData data = PlayerPrisonHandler.getPrisonData(actor);
        if (data != null && !data.releasePending && caseId.equals(data.caseId)
                && data.type == PlayerPrisonHandler.DetentionType.CITY_PRISON) {
            return true;
        }
        CustodyTransferStore.Job job = new CustodyTransferStore.Job(caseId, actor, player, level.dimension().location().toString(), actorName, source, preferred, owner, alliance, ticks, reason);
        // Unlike a restart, a new job may start with no delay; values above 6000 ticks are cut to
        // 6000.
        job.remaining = Math.max(0, Math.min(6000, delay));
        return store.add(job);
    }

    /**
     * Queues a transfer for an existing case, using the player's current
     * detention facility as source when one is known.
     */
    public static boolean requestExisting(ServerLevel level, UUID actor,
                                          UUID caseId, long endTime,
                                          BlockPos preferred) {
        // actor is used unchecked by actor.toString() below, so it must be non-null.
        if (caseId == null) return false;
        CityCourtCase city = CityCourtManager.get(level).getCase(caseId);
        CourtCase civil = CourtManager.get(level).getCase(caseId);
        BlockPos source = null;
        UUID owner = null;
        UUID alliance = null;
        // These defaults remain only when neither court yields a usable case. In that case enqueue
        // refuses a player anyway, because owner and alliance stay null and no case matches.
        String name = actor.toString();
        String sentence = "Haftaufnahme";
        if (city != null) {
            if (!actor.equals(city.getDefendantUUID())
                    || city.isAwaitingOwnerConfirmation()
                    || city.getVerdict() != CityCourtCase.Verdict.GUILTY
                    || city.getSentenceTicks() <= 0) return false;
            if (!level.dimension().location().toString().equals(city.getCourtDimension()))
                return false;
            // A city case starts the scene at its court block and takes the city owner as
            // jurisdiction.
            source = BlockPos.of(city.getCourtPos());
            owner = city.getCityOwnerUUID();
            name = city.getDefendantName();
            sentence = city.getCrimeDescription();
        } else if (civil != null && civil.hasSentence()
                && civil.getSentence().hasPrisonSentence()) {
            // A civil case whose sentence is already complete is not transferred.
            if (!actor.equals(civil.getDefendantId()) || civil.isSentenceComplete())
                return false;
            var venue = civil.getVenue();
            if (venue == null || !venue.dimension().equals(
                    level.dimension().location().toString())) return false;
            source = BlockPos.of(venue.position());
            alliance = civil.isAllianceCase() ? civil.getAllianceId() : null;
            name = civil.getDefendantName();
            sentence = civil.getSentence().getFormattedDescription();
            // The owner is resolved only when the venue chunk is loaded; otherwise it stays null
            // and enqueue rejects the request.
            if (alliance == null && PrisonGeometry.loaded(level, source)) {
                owner = CourtAccess.cityOwner(level, source);
            }
        }
        // A live detention in this dimension overrides the court position, so the announcement
        // plays where the player is currently held.
        PlayerPrisonHandler.PrisonData data = PlayerPrisonHandler.getPrisonData(actor);
        if (data != null && !data.releasePending && data.isInDimension(level)
                && data.facilityPos != null) source = data.facilityPos;
        if (source == null) return false;
        // The tick count is clamped to at least 1 only to pass enqueue's positive check, since
        // enqueue replaces it from the case. The delay of 300 ticks means 15 tick passes.
        return enqueue(level, caseId, actor, true, name, source, preferred, owner, alliance, Math.max(1, endTime - level.getGameTime()), sentence, 300);
    }

    /**
     * True while the actor has a job that is neither a release notice nor committed; this includes
     * jobs still in announcement or waiting.
     */
    public static boolean pending(ServerLevel level, UUID actor) {
        return CustodyTransferStore.get(level).all().stream()
                .anyMatch(j -> j.actor.equals(actor)
                        && j.stage != CustodyRules.Stage.RELEASE
                        && !j.committed);
    }

    /**
     * Whether the player is in the audience of an active custody scene.
     */
    public static boolean sceneOwns(ServerPlayer player) {
        // Jobs in announcement or waiting are not scenes here, because selected skips them.
        return selected(player) != null;
    }

    /**
     * Among the visible scenes, picks the one whose venue is nearest to the player by squared
     * distance. The player's own scene is shifted by -100000, so an own scene at 400 becomes
     * -99600 and beats another scene at 9. Equal distances go to the lower caseId, so the choice
     * does not depend on the store's iteration order.
     */
    private static CustodyTransferStore.Job selected(ServerPlayer player) {
        CustodyTransferStore.Job best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CustodyTransferStore.Job job : CustodyTransferStore
                .get(player.serverLevel()).all()) {
            if (job.stage == CustodyRules.Stage.ANNOUNCEMENT
                    || job.stage == CustodyRules.Stage.WAITING) continue;
            if (!audience(player, job)) continue;
            double distance = player.distanceToSqr(
                    job.venue().getX() + .5,
                    job.venue().getY() + .5,
                    job.venue().getZ() + .5);
            // A prisoner's own scene takes priority over closer scenes of others.
            if (player.getUUID().equals(job.actor)) distance -= 100_000;
            if (distance < bestDistance || (distance == bestDistance
                    && (best != null && job.caseId.compareTo(best.caseId) < 0))) {
                best = job; bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Passes the player's offset from the centre of the venue block and both dimension names to
     * HearingRules, which decides membership.
     */
    private static boolean audience(ServerPlayer player,
                                    CustodyTransferStore.Job job) {
        BlockPos venue = job.venue();
        return HearingRules.inAudience(job.dimension,
                player.serverLevel().dimension().location().toString(),
                player.getX() - venue.getX() - .5,
                player.getY() - venue.getY() - .5,
                player.getZ() - venue.getZ() - .5);
    }

    /**
     * Players are found through the server player list in any dimension and mobs by id in this
     * level. Anyone dead or in another level comes back null, and tick treats that as absent.
     */
    private static Entity actor(ServerLevel level,
                                CustodyTransferStore.Job job) {
        Entity e = job.player
                ? level.getServer().getPlayerList().getPlayer(job.actor)
                : level.getEntity(job.actor);
        return e != null && e.isAlive() && e.level() == level ? e : null;
    }

    /**
     * A prison counts as an alliance facility only when its kind string equals "alliance_prison".
     * The jurisdiction comparison with the job's alliance and owner is delegated to CustodyRules.
     */
    private static boolean fits(PrisonBlockEntity prison,
                                CustodyTransferStore.Job job) {
        return CustodyRules.sameJurisdiction(
                "alliance_prison".equals(prison.getFacilityKind()),
                prison.getFacilityAlliance(), prison.getOwnerUUID(),
                job.alliance, job.owner);
    }

    /**
     * Null when no destination is set, when its chunk is unloaded, or when the block there is no
     * longer a prison of matching jurisdiction.
     */
    private static PrisonBlockEntity destination(ServerLevel level,
                                                 CustodyTransferStore.Job job) {
        if (job.destination == null || !PrisonGeometry.loaded(level, job.destination))
            return null;
        return level.getBlockEntity(job.destination) instanceof PrisonBlockEntity p
                && fits(p, job) ? p : null;
    }

    /**
     * Collects candidate prisons, sorts them, and reserves the first free cell in the first prison
     * whose survey is complete and whose intake point is safe. prisonId, cell and destination are
     * written to the job only on success, so a false result leaves the job without a reservation.
     */
    private static boolean reserve(ServerLevel level,
                                   CustodyTransferStore.Job job) {
        // Only already loaded chunks around the source are searched.
        List<PrisonBlockEntity> prisons = new ArrayList<>();
        // The preferred prison is considered even when it lies outside the scanned chunk area.
        if (job.preferred != null && PrisonGeometry.loaded(level, job.preferred)
                && level.getBlockEntity(job.preferred) instanceof PrisonBlockEntity p
                && fits(p, job)) {
            prisons.add(p);
        }
        // A shift by 4 turns block coordinates into chunk coordinates, so x = -20 gives chunk -2.
        // The loops cover 17 by 17 chunks around the source.
        int cx = job.source.getX() >> 4, cz = job.source.getZ() >> 4;
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            // getChunkNow returns null for chunks that are not loaded, so the scan never loads
            // terrain.
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx + x, cz + z);
            if (chunk == null) continue;
            for (var entry : chunk.getBlockEntities().values()) {
                // The contains check keeps the preferred prison from being listed twice.
                if (entry instanceof PrisonBlockEntity p && fits(p, job)
                        && !prisons.contains(p)) prisons.add(p);
            }
        }
        // The preferred prison gets -1, which sorts ahead of every squared distance because those
        // are never negative.
        prisons.sort(Comparator.comparingDouble(prison -> {
            boolean preferred = Objects.equals(job.preferred, prison.getBlockPos());
            return preferred ? -1.0 : prison.getBlockPos().distSqr(job.source);
        }));

        PrisonCellManager manager = PrisonCellManager.get(level);
        for (PrisonBlockEntity prison : prisons) {
            PrisonCellManager.PrisonData data = PrisonFacilityService.survey(level, prison, false);
            if (!data.surveyComplete || data.intakePos == null || !PrisonGeometry.safe(level, data.intakePos))
                continue;
            PrisonCellManager.CellData cell = manager.findFreeCell(data.prisonId);
            // If no cell is free or the manager refuses the reservation, the next prison in
            // distance order is tried.
            if (cell == null || !manager.reserve(data.prisonId, cell.cellNumber,
                    job.actor, job.name, job.caseId, level)) continue;
            job.prisonId = data.prisonId; job.cell = cell.cellNumber;
            job.destination = prison.getBlockPos().immutable(); return true;
        }
        return false;
    }

    /**
     * Returns the reserved cell only while it still belongs to this actor and this case. Any other
     * occupant or reservation yields null, and callers read that as a lost reservation.
     */
    private static PrisonCellManager.CellData cell(ServerLevel level,
                                                   CustodyTransferStore.Job job) {
        PrisonCellManager.PrisonData data = job.prisonId == null ? null : PrisonCellManager.get(level).getPrison(job.prisonId);
        PrisonCellManager.CellData cell = data == null ? null : data.cells.get(job.cell);
        return cell != null && job.actor.equals(cell.occupantId)
                && job.caseId.equals(cell.reservationCase) ? cell : null;
    }

    /**
     * A cell is usable only when the reservation holds and the destination is loaded and in
     * jurisdiction. The facility must also not be under construction, and the door geometry must
     * still give a stand point equal to the stored cell position.
     */
    private static boolean safeCell(ServerLevel level, CustodyTransferStore.Job job) {
        PrisonCellManager.CellData cell = cell(level, job);
        if (cell == null || destination(level, job) == null
                || PrisonFacilityService.isUnderConstruction(level, job.destination)) return false;
        CellGeometry.Result layout = PrisonGeometry.inspect(level, cell.doorPos);
        return layout.valid() && cell.cellPos.equals(PrisonGeometry.block(layout.stand()));
    }

    /**
     * Compares squared distances, so a radius of 32 allows a squared distance of up to 1024.
     */
    private static boolean presentAt(Entity entity, BlockPos pos, int radius) {
        return entity != null && entity.blockPosition().distSqr(pos) <= radius * radius;
    }

    /**
     * Dismounts the entity, stops mob pathing and teleports to the block centre; players use the
     * level-aware teleport. Velocity and fall distance are zeroed afterwards so that no momentum
     * or fall damage carries over.
     */
    private static void move(Entity entity, ServerLevel level, BlockPos pos) {
        entity.stopRiding();
        if (entity instanceof Mob mob) mob.getNavigation().stop();
        if (entity instanceof ServerPlayer player) player.teleportTo(level, pos.getX() + .5, pos.getY(), pos.getZ() + .5, player.getYRot(), player.getXRot());
        else entity.teleportTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        entity.setDeltaMovement(0, 0, 0); entity.fallDistance = 0;
    }

    /**
     * Changes the stage and appends a spoken line whose speaker label depends on whether the stage
     * is INTAKE. The store is then marked dirty so the new line is saved.
     */
    private static void enter(ServerLevel level, CustodyTransferStore.Job job,
                              CustodyRules.Stage stage, String text) {
        job.enter(stage);
        job.say(level.getGameTime(), job.venue(), stage == CustodyRules.Stage.INTAKE ? "Aufnahmebeamter" : "Justizwache", text);
        CustodyTransferStore.get(level).setDirty();
    }

    /**
     * Turns the reservation into a binding admission; the committed flag makes repeat calls return
     * true at once. A false result leaves the job uncommitted, and while the job stays in INTAKE
     * the tick calls commit again on each later pass.
     */
    private static boolean commit(ServerLevel level, CustodyTransferStore.Job job, Entity entity) {
        if (job.committed) return true;
        PrisonCellManager manager = PrisonCellManager.get(level);
        PrisonCellManager.CellData cell = cell(level, job);
        PrisonBlockEntity destination = destination(level, job);
        if (cell == null || destination == null || !safeCell(level, job)) return false;
        PrisonCellManager.PrisonData oldPrison = manager.getPrisonForPrisoner(job.actor);
        CourtCase commitCase = CourtManager.get(level).getCase(job.caseId);
        // The end time is the stored job end, or else now plus the job's ticks. A civil sentence
        // that has already started replaces it with its own end.
        long cellEndTime = job.endTime > 0 ? job.endTime
                : CustodyRules.endTime(level.getGameTime(), job.ticks);
        if (commitCase != null && commitCase.hasSentence()) {
            var sentence = commitCase.getSentence();
            if (sentence.getStatus() == Sentence.SentenceStatus.PARDONED
                    || sentence.getStatus() == Sentence.SentenceStatus.SERVED
                    || sentence.getStatus() == Sentence.SentenceStatus.EXECUTED) {
                return false;
            }
            if (sentence.getPrisonEndTime() > 0) {
                cellEndTime = sentence.getPrisonEndTime();
            }
            // An end time that is already in the past means nothing remains to serve.
            if (cellEndTime <= level.getGameTime()) return false;
        }
        // The end time is stored before any later step can fail, so a retry reuses the same end.
        job.endTime = cellEndTime;
        CustodyTransferStore.get(level).setDirty();
        // The actor is moved into the cell before the manager commits the reservation.
        move(entity, level, cell.cellPos);
        if (!manager.commitReservation(job.prisonId, job.cell, job.actor, job.caseId, cellEndTime, level)) return false;
        // If the prisoner was registered in a different prison, that prison forgets its intake,
        // but only when its block is loaded.
        if (oldPrison != null && !oldPrison.prisonId.equals(job.prisonId)) {
            ServerLevel oldLevel = level.getServer().getLevel(oldPrison.dimension);
            if (oldLevel != null && PrisonGeometry.loaded(oldLevel, oldPrison.prisonPos)
                    && oldLevel.getBlockEntity(oldPrison.prisonPos) instanceof PrisonBlockEntity previous) {
                previous.forgetIntake(job.actor);
            }
        }
        if (!destination.recordIntake(job.actor, entity.getId(), job.caseId,
                cellEndTime, job.cell, job.reason)) return false;
        // Players get their detention recorded and their handcuffs released. Mobs are flagged with
        // "iv_in_prison" in their persistent data and are released from the arrest manager.
        if (entity instanceof ServerPlayer player) {
            PlayerPrisonHandler.completeIntake(player, job.caseId, destination.getBlockPos(), cell.cellPos, cellEndTime);
            HandcuffedPlayerManager.get(level).releasePlayer(player);
        } else {
            entity.getPersistentData().putBoolean("iv_in_prison", true);
            MobArrestManager.get(level).release(job.actor);
        }

        // The civil sentence starts now with the same end as the cell, and its arrest-warrant flag
        // is cleared.
        if (commitCase != null && commitCase.hasSentence()) {
            commitCase.getSentence().startPrisonSentenceWithEnd(
                    level.getGameTime(), cellEndTime);
            commitCase.setHasArrestWarrant(false);
            CourtManager.get(level).setDirty();
        }
        CrimeManager crimes = CrimeManager.get(level);
        // A player's warrant is cleared only when the job's owner issued it, while a mob's arrest
        // warrant is always cleared.
        if (job.player) {
            var w = crimes.getPlayerWarrant(job.actor);
            if (w != null && Objects.equals(w.issuerUuid(), job.owner)) crimes.clearWarrantByUUID(job.actor);
        } else {
            crimes.clearArrestWarrant(job.actor);
        }
        // The admission is recorded after committed is set, and enqueue later uses that record to
        // accept repeat requests for the case.
        job.committed = true;
        CustodyTransferStore.get(level).recordAdmission(job.caseId, job.actor, cellEndTime);
        CustodyTransferStore.get(level).setDirty();
        return true;
    }

    /**
     * A civil case with a sentence is cancelled when the sentence is pardoned, executed or served,
     * or when a started term is complete. Any other case falls through to the city check, which
     * cancels when owner confirmation is pending, the verdict is not guilty or the term is not
     * positive.
     */
    private static boolean cancelled(ServerLevel level, CustodyTransferStore.Job job) {
        CourtCase court = CourtManager.get(level).getCase(job.caseId);
        if (court != null && court.hasSentence()) {
            var sentence = court.getSentence();
            return sentence.getStatus() == Sentence.SentenceStatus.PARDONED
                    || sentence.getStatus() == Sentence.SentenceStatus.EXECUTED
                    || sentence.getStatus() == Sentence.SentenceStatus.SERVED
                    || (sentence.getPrisonEndTime() > 0
                    && sentence.isPrisonSentenceComplete(level.getGameTime()));
        }
        CityCourtCase city = CityCourtManager.get(level).getCase(job.caseId);
        return city != null && (city.isAwaitingOwnerConfirmation()
                || city.getVerdict() != CityCourtCase.Verdict.GUILTY
                || city.getSentenceTicks() <= 0);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Work runs only on server levels and only when game time is a multiple of 20, so each
        // countdown step below subtracts 20.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 0) return;
        PlayerPrisonHandler.checkAndReleasePlayers(level);
        CustodyTransferStore store = CustodyTransferStore.get(level);
        PrisonCellManager manager = PrisonCellManager.get(level);
        // Only the first non-release job met for each actor is processed in a pass. Which job that
        // is follows the store's iteration order.
        Set<UUID> ready = new HashSet<>();
        for (CustodyTransferStore.Job job : store.all()) {
            if (!job.dimension.equals(level.dimension().location().toString())) continue;
            // Release notices only count down and are removed, and they are handled before the
            // ready set so they never block the actor's real job.
            if (job.stage == CustodyRules.Stage.RELEASE) {
                job.remaining -= 20;
                if (job.remaining <= 0) store.remove(job.caseId);
                continue;
            }
            if (!ready.add(job.actor)) continue;
            // Cancellation applies only before commit and frees the reserved cell; a committed job
            // runs to its end.
            if (!job.committed && cancelled(level, job)) {
                manager.cancelReservation(job.caseId, level);
                store.remove(job.caseId);
                continue;
            }
            Entity entity = actor(level, job);
            // An absent actor pauses every job except committed ones in ENTRY or SECURED. For
            // those, the timer still runs, the door is closed at the end of ENTRY and a SECURED
            // job is removed.
            if (entity == null) {
                if (job.committed && (job.stage == CustodyRules.Stage.ENTRY || job.stage == CustodyRules.Stage.SECURED)) {
                    job.remaining -= 20; store.setDirty();
                    if (job.remaining <= 0) {
                        if (job.stage == CustodyRules.Stage.SECURED) {
                            store.remove(job.caseId);
                        } else {
                            PrisonCellManager.CellData cell = cell(level, job);
                            if (cell != null && PrisonFacilityService.setDoor(level, cell.doorPos, false, true)) {
                                enter(level, job, CustodyRules.Stage.SECURED, "Die Zelle ist geschlossen. Die bestätigte Aufnahme bleibt auch bei Abwesenheit gespeichert.");
                            }
                        }
                    }
                }
                continue;
            }
            PrisonCellManager.CellData prepared = manager.getCellForPrisoner(job.actor);
            // A mob whose cell is held for another case waits until that case is done.
            if (!job.player && !job.committed && prepared != null
                    && !job.caseId.equals(prepared.reservationCase)) {
                continue;
            }

            // Wait while the actor is still detained in a city prison for a different case.
            PlayerPrisonHandler.PrisonData detention =
                    PlayerPrisonHandler.getPrisonData(job.actor);
            if (!job.committed && detention != null && !detention.releasePending
                    && detention.type == PlayerPrisonHandler.DetentionType.CITY_PRISON
                    && !job.caseId.equals(detention.caseId)) {
                continue;
            }

            // The announcement counts down only while the actor is within 32 blocks of the source,
            // and then moves to WAITING.
            if (job.stage == CustodyRules.Stage.ANNOUNCEMENT) {
                if (!presentAt(entity, job.source, 32)) {
                    continue;
                }
                job.remaining -= 20;
                if (job.remaining <= 0) job.enter(CustodyRules.Stage.WAITING);
                store.setDirty();
                continue;
            }

            if (job.stage == CustodyRules.Stage.WAITING) {
                if (!presentAt(entity, job.source, 32)) continue;
                if (job.remaining > 0) { job.remaining -= 20; continue; }
                // Reservation is attempted only once the waiting delay has run out. On failure the
                // job retries after 200 ticks, and a player sees the notice only on passes where
                // game time is a multiple of 600.
                if (reserve(level, job)) {
                    enter(level, job, CustodyRules.Stage.HANDOVER, "Die Entscheidung ist verkündet. " + job.name + " wird an die Justizwache übergeben. Zelle " + job.cell + " ist geprüft und reserviert.");
                } else {
                    job.remaining = 200;
                    if (entity instanceof ServerPlayer player && level.getGameTime() % 600 == 0) {
                        player.displayClientMessage(Component.literal("Aufnahme wartet: keine freie, geprüfte Zelle der zuständigen Stadt oder Allianz."), true);
                    }
                }
                store.setDirty(); continue;
            }

            // Revalidate the reserved cell before continuing an uncommitted scene.
            if (!job.committed && !safeCell(level, job)) {
                // An unloaded destination pauses the job instead of dropping the reservation.
                if (job.destination != null && !PrisonGeometry.loaded(level, job.destination)) {
                    continue;
                }
                // An actor already at the prison becomes the new source, so the presence checks of
                // the next waiting phase pass where they stand.
                if (job.stage.ordinal() >= CustodyRules.Stage.INTAKE.ordinal()
                        && presentAt(entity, job.destination, 32)) {
                    job.source = entity.blockPosition().immutable();
                }
                manager.cancelReservation(job.caseId, level);
                // The job returns to WAITING with no reservation, and reserve runs there again.
                job.prisonId = null; job.cell = -1; job.destination = null; job.enter(CustodyRules.Stage.WAITING); store.setDirty(); continue;
            }
            // Handover and transfer need the actor near the source, and intake needs the actor
            // near the destination; otherwise the timer is frozen.
            if ((job.stage == CustodyRules.Stage.HANDOVER || job.stage == CustodyRules.Stage.TRANSFER) && !presentAt(entity, job.source, 32)) continue;
            if (job.stage == CustodyRules.Stage.INTAKE && !presentAt(entity, job.destination, 32)) continue;

            job.remaining -= 20; store.setDirty(); if (job.remaining > 0) continue;
            switch (job.stage) {
                case HANDOVER -> enter(level, job, CustodyRules.Stage.TRANSFER, "Überführung zum Gefängnis. Der Ortswechsel erfolgt als Szenenübergang; die Aufnahme wird vor Ort bestätigt.");
                // The actor is teleported only when the intake point is safe; otherwise the job
                // stays in TRANSFER and retries on the next pass.
                case TRANSFER -> { PrisonCellManager.PrisonData prison = manager.getPrison(job.prisonId); if (prison != null && PrisonGeometry.safe(level, prison.intakePos)) { move(entity, level, prison.intakePos); enter(level, job, CustodyRules.Stage.INTAKE, "Aufnahme: Identität und Urteil werden abgeglichen. " + job.name + ", Ihnen ist Zelle " + job.cell + " zugewiesen. " + job.reason); } }
                case INTAKE -> {
                    PrisonCellManager.CellData cell = cell(level, job);
                    // The door is opened first, and ENTRY is reached only when commit also
                    // succeeds.
                    if (cell != null && PrisonFacilityService.setDoor(level, cell.doorPos, true, true) && commit(level, job, entity)) {
                        enter(level, job, CustodyRules.Stage.ENTRY, "Bitte treten Sie in Zelle " + job.cell + ". Bett und Sanitärbereich sind frei zugänglich. Die Haftzeit läuft ab der bestätigten Aufnahme.");
                    }
                }
                case ENTRY -> {
                    PrisonCellManager.CellData cell = cell(level, job);
                    // The stage changes only once the door has closed; otherwise ENTRY is retried
                    // on the next pass.
                    if (cell != null && PrisonFacilityService.setDoor(level, cell.doorPos, false, true)) enter(level, job, CustodyRules.Stage.SECURED, "Zelle " + job.cell + " ist geschlossen. Die Aufnahme ist dokumentiert; die Entlassung richtet sich nach der gespeicherten Restzeit.");
                }
                case SECURED -> store.remove(job.caseId);
                default -> {}
            }
        }
        // After the job updates, every player in the level is sent the scene selected for them on
        // each pass.
        for (ServerPlayer player : level.players()) {
            CustodyTransferStore.Job job = selected(player);
            if (job != null) send(player, job);
        }
    }

    /**
     * Maps the job stage to a hearing phase; any stage without its own case falls to VERDICT. The
     * actor is shown as DEFENDANT and everyone else as SPECTATOR, negative timers are sent as 0,
     * and the lines are sent as a copy.
     */
    private static void send(ServerPlayer player,
                             CustodyTransferStore.Job job) {
        PacketDistributor.sendToPlayer(player,
                new CourtHearingS2C(job.sceneId, job.venue(), job.dimension,
                        "Justizvollzug · " + job.name, HearingRules.Kind.CUSTODY.ordinal(),
                        (switch (job.stage) {
                            case HANDOVER -> HearingRules.Phase.HANDOVER;
                            case TRANSFER -> HearingRules.Phase.TRANSFER;
                            case INTAKE -> HearingRules.Phase.INTAKE;
                            case ENTRY -> HearingRules.Phase.ENTRY;
                            case SECURED -> HearingRules.Phase.SECURED;
                            case RELEASE -> HearingRules.Phase.RELEASE;
                            default -> HearingRules.Phase.VERDICT;
                        }).ordinal(), player.getUUID().equals(job.actor)
                        ? HearingRules.Role.DEFENDANT.ordinal()
                        : HearingRules.Role.SPECTATOR.ordinal(),
                        Math.max(0, job.remaining), job.revision,
                        job.sequence, false, false, false, 0,
                        List.copyOf(job.lines)));
    }

    /**
     * Adds a release notice under a fresh random case id, so it cannot collide with a real case
     * job. It bypasses enqueue's checks, has no jurisdiction, and starts directly in RELEASE,
     * where tick removes it once its timer runs out.
     */
    public static void announceRelease(ServerLevel level, UUID actor,
                                       boolean player, String name,
                                       BlockPos anchor) {
        java.util.UUID caseId = java.util.UUID.randomUUID();
        CustodyTransferStore.Job job =
                new CustodyTransferStore.Job(caseId, actor, player,
                        level.dimension().location().toString(), name,
                        anchor, null, null, null, 1, "");
        job.enter(CustodyRules.Stage.RELEASE);
        job.say(level.getGameTime(), anchor, "Justizwache",
                name + ", Ihre Haft ist beendet. Die Zelle wird freigegeben; Sie verlassen den gesicherten Bereich.");
        CustodyTransferStore.get(level).add(job);
    }
}
