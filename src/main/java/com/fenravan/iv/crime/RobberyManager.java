/*
 * Tracks bank robberies in memory and turns a robbery into a police response, an arrest warrant
 * and a city court case. A lazily created singleton keeps one RobberyEvent per banker. When police
 * are alerted, officers whose station reports the bank's city id are given the robber as target,
 * and the warrant and court case are issued whenever the bank has a city. If no officer matched,
 * every on-duty officer in a 150-block box is targeted instead. Court filing is skipped if the
 * robber already has an open case or no court block entity is found near the bank.
 */
package com.fenravan.iv.crime;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.citycourt.CityLawParagraph;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobberyManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RobberyManager.class);

    /**
     * Held only in memory; robbery state is not saved and starts empty in each new instance.
     */
    private static RobberyManager INSTANCE;

    private final Map<UUID, RobberyEvent> activeRobberies = new HashMap<>();

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized RobberyManager getInstance() {
        if (INSTANCE == null) INSTANCE = new RobberyManager();
        return INSTANCE;
    }

    public void reportRobbery(BankerEntity banker, ServerPlayer robber) {
        RobberyEvent event = new RobberyEvent(banker, robber);
        // Keyed by banker UUID: a second report for the same banker replaces the earlier event,
        // even with a different robber.
        activeRobberies.put(banker.getUUID(), event);
    }

    /** Marks every active robbery committed by this player as chat-triggered. */
    public void onPlayerDemandMoney(ServerPlayer player) {
        // Scans all events because the map is keyed by banker, not robber; a player robbing two
        // bankers has both flagged.
        for (RobberyEvent event : activeRobberies.values()) {
            if (event.robberId.equals(player.getUUID())) {
                event.chatTriggered = true;
            }
        }
    }

    /** City-bound police response. On-duty officers whose station belongs to the
     *  bank's city respond; otherwise all on-duty officers nearby are alerted. */
    public void alertPoliceForBank(BankerEntity banker, BankBlockEntity bank, ServerPlayer robber) {
        if (!(banker.level() instanceof ServerLevel serverLevel)) return;
        // A null bank or a bank without a city skips the city-matched search, the warrant and the
        // court case, leaving only the fallback alert.
        UUID bankCityId = bank != null ? bank.getCityId() : null;
        int alerted = 0;
        if (bankCityId != null) {
            double searchR = 200.0;
            // The AABB of one block inflated by 200 on every side is a box about 401 blocks wide,
            // not a sphere.
            AABB searchArea = new AABB(banker.blockPosition()).inflate(searchR);
            for (PoliceOfficerEntity officer : serverLevel.getEntitiesOfClass(PoliceOfficerEntity.class, searchArea)) {
                // Only on-duty officers respond to alerts.
                if (!officer.isOnDuty()) continue;
                BlockPos stationPos = officer.getStationPos();
                if (stationPos == null) continue;
                UUID officerCityId = null;
                BlockEntity sbe = serverLevel.getBlockEntity(stationPos);
                if (sbe != null) {
                    // The station's city id is looked up reflectively; stations without it stay unmatched.
                    try {
                        // Any missing method, failed call or non-UUID result leaves officerCityId
                        // null, and null never equals the bank's city id.
                        Method m = sbe.getClass().getMethod("getCityId");
                        Object res = m.invoke(sbe);
                        if (res instanceof UUID) officerCityId = (UUID) res;
                    } catch (Throwable ignored) {}
                }
                if (bankCityId.equals(officerCityId)) {
                    officer.setTargetCriminal(robber.getUUID());
                    alerted++;
                    LOGGER.info("[Robbery] Local officer {} alerted (city={})", officer.getOfficerName(), bankCityId);
                }
            }
            // The warrant and court case are issued for every robbery at a bank with a city, even
            // if no officer matched.
            UUID cityOwner = CityJurisdiction.resolveCityOwnerAt(banker.blockPosition());
            CrimeManager.get(serverLevel).issueArrestWarrantByUUID(robber.getUUID(),
                    robber.getName().getString(), "Bank robbery", cityOwner);
            fileRobberyCase(serverLevel, banker.blockPosition(), robber, cityOwner);
        }
        // Fallback: if no officer matched by city, alert all officers in a larger radius
        if (alerted == 0) {
            // Reached both when the bank has no city and when no station matched; this pass
            // ignores stations and cities and checks only duty status.
            AABB area = new AABB(banker.blockPosition()).inflate(150.0);
            for (PoliceOfficerEntity officer : serverLevel.getEntitiesOfClass(PoliceOfficerEntity.class, area)) {
                if (officer.isOnDuty()) {
                    officer.setTargetCriminal(robber.getUUID());
                    alerted++;
                }
            }
        }
        LOGGER.info("[Robbery] {} officer(s) alerted for robbery at {}", alerted, banker.blockPosition());
    }

    // Files a city court case for the robbery at the nearest city court, if any.
    private void fileRobberyCase(ServerLevel level, BlockPos bankPos,
            ServerPlayer robber, UUID cityOwner) {
        // Without a resolved city owner there is nobody to file for, so no case is created.
        if (cityOwner == null) return;
        CityCourtManager courtManager = CityCourtManager.get(level);
        // Only file a fresh case if the robber has no open CityCourtCase yet.
        for (CityCourtCase existing : courtManager.getCasesForDefendant(robber.getUUID())) {
            // A closed case does not block a new filing, but any case with another status does, so
            // repeat robberies by the same player are not filed again.
            if (existing.getStatus() == CityCourtCase.CaseStatus.CLOSED) continue;
            return;
        }
        // Without a court position no case is filed, though the warrant issued by the caller still
        // stands.
        BlockPos courtPos = findCityCourt(level, bankPos);
        if (courtPos == null) {
            LOGGER.info("[Robbery] No city court near {} - warrant issued, but no trial can be scheduled", bankPos);
            return;
        }
        CityCourtCase courtCase = courtManager.fileCaseAgainstPlayer(level, robber.getUUID(),
                robber.getGameProfile().getName(),
                CityCourtCase.CrimeType.LOOTING, bankPos.toShortString(), courtPos);
        // The owner is set on the case after filing, so the lawbook lookup below and later
        // consumers see the bank's city owner.
        courtCase.setCityOwnerUUID(cityOwner);
        courtCase.setCrimeDescription("Bankueberfall @ " + bankPos.toShortString());
        // Best-effort paragraph reference: if the owner's lawbook has a player-
        // scoped paragraph whose title mentions "bank", pin the case to it.
        CityLawBook book = CityLawBookManager.get(level).getBook(cityOwner);
        // Only an existing, enabled book is searched; the first player-scoped paragraph whose
        // lower-cased title contains "bank" wins, and a null title counts as empty.
        if (book != null && book.isEnabled()) {
            for (CityLawParagraph paragraph : book.getParagraphs()) {
                if (!paragraph.getScope().appliesToPlayer()) continue;
                String title = paragraph.getTitle() == null ? "" : paragraph.getTitle().toLowerCase(Locale.ROOT);
                if (title.contains("bank")) {
                    courtCase.setParagraphRef(paragraph.getParagraphId(), paragraph.getFormattedLabel());
                    break;
                }
            }
        }
        // Marks the court data as changed so the new case and its fields are saved.
        courtManager.setDirty();
        LOGGER.info("[Robbery] Filed city court case {} against {}",
                courtCase.getCaseId(), robber.getGameProfile().getName());
    }

    private static BlockPos findCityCourt(ServerLevel level, BlockPos origin) {
        // Scans a 193 by 49 by 193 box (about 1.8 million positions) and returns the first court
        // block entity in the scan's iteration order, which need not be the closest.
        for (BlockPos check : BlockPos.betweenClosed(
                origin.offset(-96, -24, -96), origin.offset(96, 24, 96))) {
            // Unloaded positions are skipped so the scan never forces chunks to load.
            if (!level.isLoaded(check)) continue;
            if (level.getBlockEntity(check) instanceof CityCourtBlockEntity) {
                // The scan reuses one mutable position, so an immutable copy is returned.
                return check.immutable();
            }
        }
        return null;
    }

    public RobberyEvent getRobbery(UUID bankerId) {
        return activeRobberies.get(bankerId);
    }

    public void endRobbery(UUID bankerId) {
        // Removing an unknown banker id does nothing.
        activeRobberies.remove(bankerId);
    }

    public static class RobberyEvent {
        public final UUID bankerId;
        public final UUID robberId;
        public final long startTime;
        /**
         * These flags start false and are only changed by code outside this class.
         */
        public boolean chatTriggered = false;
        public boolean goingToVault = false;
        public boolean returningFromVault = false;

        public RobberyEvent(BankerEntity banker, ServerPlayer robber) {
            this.bankerId = banker.getUUID();
            this.robberId = robber.getUUID();
            // Start time is the level's game-time tick at creation, returned by getStartTick.
            this.startTime = banker.level().getGameTime();
        }

        public long getStartTick() {
            return startTime;
        }
    }
}
