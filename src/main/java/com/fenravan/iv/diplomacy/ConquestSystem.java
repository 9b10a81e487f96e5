/*
 * Tracks conquest operations between warring cities in one static concurrent map keyed by a random
 * id, and applies each outcome to stored city data. startConquest registers a Conquest only when
 * the war manager reports war and soldiers are given. Callers then set phases with
 * updateConquestProgress and end the conquest with completeConquest, failConquest or
 * cancelConquest. Completion runs ownership transfer, garrison stationing and reputation updates
 * in that order, and each step wraps its errors in DiplomacyException. Both outcomes that change
 * reputation also send two city events to the reputation market bridge, and reset drops all
 * tracked conquests.
 */
package com.fenravan.iv.diplomacy;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.exception.DiplomacyException;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * City Conquest System for Diplomacy Mode.
 * 
 * This system manages the invasion and conquest of enemy cities.
 * 
 * Key features:
 * - Automatic and manual conquest modes
 * - City capture mechanics
 * - Treasure transfer and garrison stationing
 * - Reputation effects
 */
public class ConquestSystem {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(ConquestSystem.class);
  
  // Active conquests being tracked
  private static final Map<UUID, Conquest> activeConquests = new ConcurrentHashMap<>();
  
  /**
   * Conquest mode enumeration.
   */
  public enum ConquestMode {
    /**
     * Nothing in this class branches on the mode; it is only reported through isAutomatic,
     * isManual, the start log and the market metadata.
     */
    AUTOMATIC, // AI controls soldiers automatically
    MANUAL     // Player controls soldiers directly
  }
  
  /**
   * Conquest phase enumeration.
   */
  public enum ConquestPhase {
    /**
     * Within this class only PREPARING (constructor), COMPLETED and FAILED are ever set; all other
     * phases come from callers through updateConquestProgress.
     */
    PREPARING,     // Soldiers gathering at departure
    MARCHING,      // Soldiers moving to target
    ATTACKING,     // Battle ongoing
    SIEGING,       // City under siege
    CAPTURING,     // City being captured
    STATIONING,    // Soldiers being stationed
    COMPLETED,     // Conquest complete
    FAILED         // Conquest failed
  }
  
  /**
   * Represents an active conquest operation.
   */
  public static class Conquest {
    public final UUID conquestId;
    public final UUID attackerCityId;
    public final UUID defenderCityId;
    public final BlockPos attackerTownHall;
    public final BlockPos defenderTownHall;
    public final ConquestMode mode;
    /**
     * Holds a private copy made in the constructor, so later changes to the caller's list do not
     * alter who was sent; getCasualties relies on its size.
     */
    public final java.util.List<UUID> assignedSoldiers;
    public final long startTime;
    
    /**
     * Mutable and unchecked: setPhase accepts any phase in any order, including going back from
     * COMPLETED or FAILED.
     */
    private ConquestPhase phase;
    /**
     * Empty until completeConquest supplies the survivors; stationing, reputation gain and the
     * market metadata all read its size.
     */
    private java.util.List<UUID> survivingSoldiers;
    private int enemiesKilled;
    private int blocksDestroyed;
    /**
     * Both flags are set only by completeConquest, and only after their step returns normally. A
     * repeated completeConquest call therefore skips steps that already finished.
     */
    private boolean ownershipTransferred;
    private boolean soldiersStationed;
    
    public Conquest(UUID conquestId, UUID attackerCityId, UUID defenderCityId,
                   BlockPos attackerTownHall, BlockPos defenderTownHall,
                   ConquestMode mode, java.util.List<UUID> assignedSoldiers, long startTime) {
      // A new conquest starts in PREPARING with zero counters, an empty survivor list and both
      // completion flags false.
      this.phase = ConquestPhase.PREPARING;
      this.survivingSoldiers = new ArrayList<>();
      this.enemiesKilled = 0;
      this.blocksDestroyed = 0;
      this.conquestId = conquestId;
      this.attackerCityId = attackerCityId;
      this.defenderCityId = defenderCityId;
      this.attackerTownHall = attackerTownHall;
      this.defenderTownHall = defenderTownHall;
      this.mode = mode;
      this.assignedSoldiers = new ArrayList<>(assignedSoldiers);
      this.startTime = startTime;
    }

    public UUID getConquestId() { return conquestId; }
    public UUID getAttackerCityId() { return attackerCityId; }
    public UUID getDefenderCityId() { return defenderCityId; }
    public BlockPos getAttackerTownHall() { return attackerTownHall; }
    public BlockPos getDefenderTownHall() { return defenderTownHall; }
    public ConquestMode getMode() { return mode; }
    /**
     * Returns a fresh copy, so callers can edit the result without touching the conquest.
     */
    public java.util.List<UUID> getAssignedSoldiers() { return new ArrayList<>(assignedSoldiers); }
    public long getStartTime() { return startTime; }
    public ConquestPhase getPhase() { return phase; }
    public java.util.List<UUID> getSurvivingSoldiers() { return new ArrayList<>(survivingSoldiers); }
    public int getEnemiesKilled() { return enemiesKilled; }
    public int getBlocksDestroyed() { return blocksDestroyed; }

    public void setPhase(ConquestPhase phase) { this.phase = phase; }
    public void setSurvivingSoldiers(java.util.List<UUID> soldiers) { 
      this.survivingSoldiers = new ArrayList<>(soldiers);
    }
    /**
     * These counters are only changed by callers; nothing in this class increments or reads them
     * besides the getters.
     */
    public void incrementEnemiesKilled() { this.enemiesKilled++; }
    public void incrementBlocksDestroyed() { this.blocksDestroyed++; }
    
    /**
     * Wall-clock milliseconds since startTime, which startConquest takes from
     * System.currentTimeMillis; the result keeps growing after the conquest ends.
     */
    public long getDuration() {
      return System.currentTimeMillis() - startTime;
    }

    /**
     * Before completion the survivor list is empty, so this returns the full assigned count; for
     * example, 12 assigned and 9 surviving gives 3.
     */
    public int getCasualties() {
      return assignedSoldiers.size() - survivingSoldiers.size();
    }

    public boolean isAutomatic() { return mode == ConquestMode.AUTOMATIC; }
    public boolean isManual() { return mode == ConquestMode.MANUAL; }
  }
  
  /**
   * Start a conquest operation.
   * 
   * @param level Server level
   * @param attackerCityId Attacking city
   * @param defenderCityId Defending city
   * @param attackerTownHall Attacker's town hall position
   * @param defenderTownHall Defender's town hall position
   * @param mode Conquest mode (AUTOMATIC or MANUAL)
   * @param soldierIds List of soldier IDs to participate
   * @return Conquest ID if successful, null otherwise
   */
  @Nullable
  public static UUID startConquest(ServerLevel level, UUID attackerCityId, UUID defenderCityId,
                                   BlockPos attackerTownHall, BlockPos defenderTownHall,
                                   ConquestMode mode, java.util.List<UUID> soldierIds) {
    
    // Check if at war
    if (!DiplomacyManager.getWarManager().isAtWar(attackerCityId, defenderCityId)) {
      // The war check runs first, so no conquest is recorded between cities that are not at war;
      // the method returns null instead of throwing.
      LOGGER.warn("Cannot start conquest - not at war");
      return null;
    }
    
    // An empty soldier list is rejected with null; a null list would throw NullPointerException
    // here instead.
    if (soldierIds.isEmpty()) {
      LOGGER.warn("Cannot start conquest - no soldiers assigned");
      return null;
    }
    
    // The random id is both the map key and the handle the caller must keep for every later call.
    UUID conquestId = UUID.randomUUID();
    
    Conquest conquest = new Conquest(
      conquestId, attackerCityId, defenderCityId,
      attackerTownHall, defenderTownHall, mode, soldierIds,
      System.currentTimeMillis()
    );
    
    activeConquests.put(conquestId, conquest);
    
    LOGGER.info("Started {} conquest {} from city {} to city {} with {} soldiers",
      mode, conquestId, attackerCityId, defenderCityId, soldierIds.size());
    
    return conquestId;
  }
  
  /**
   * Get conquest by ID.
   */
  @Nullable
  public static Conquest getConquest(UUID conquestId) {
    return activeConquests.get(conquestId);
  }
  
  /**
   * Update conquest progress.
   */
  public static void updateConquestProgress(UUID conquestId, ConquestPhase phase) {
    // An unknown id is ignored silently, and the new phase is stored without checking the current
    // one.
    Conquest conquest = activeConquests.get(conquestId);
    if (conquest != null) {
      conquest.setPhase(phase);
      LOGGER.debug("Conquest {} phase: {}", conquestId, phase);
    }
  }
  
  /**
   * Complete a conquest (successful capture).
   */
  public static void completeConquest(ServerLevel level, UUID conquestId, java.util.List<UUID> survivingSoldiers) {
    // Unlike failConquest, this looks the entry up without removing it, so a failed completion
    // leaves it in the map for another attempt.
    Conquest conquest = activeConquests.get(conquestId);
    if (conquest == null) {
      LOGGER.warn("Cannot complete conquest {} - not found", conquestId);
      return;
    }
    
    // The phase becomes COMPLETED before any side effect runs; the catch below turns it into
    // FAILED if a step throws.
    conquest.setPhase(ConquestPhase.COMPLETED);
    // Survivors must be stored before stationing and the reputation update, because both read this
    // list's size.
    conquest.setSurvivingSoldiers(survivingSoldiers);
    
    LOGGER.info("Conquest {} completed successfully. {} soldiers survived", 
      conquestId, survivingSoldiers.size());
    
    try {
      // Transfer city ownership to attacker
      if (!conquest.ownershipTransferred) {
        // If either city is missing, the transfer logs and returns without throwing, so the flag
        // below is still set and the step is not tried again.
        transferCityOwnership(level, conquest);
        conquest.ownershipTransferred = true;
      }
      
      // Station surviving soldiers
      if (!conquest.soldiersStationed) {
        // Runs only after ownership has been transferred or skipped on an earlier attempt; a retry
        // reaches here without repeating the transfer.
        stationSoldiers(level, conquest);
        conquest.soldiersStationed = true;
      }
      
      // Update reputations
      updateReputationAfterConquest(level, conquest, true);
    
    // Remove from active conquests only after successful completion of all operations
    activeConquests.remove(conquestId);
    } catch (DiplomacyException e) {
      // Every step wraps its errors in DiplomacyException, so this catch covers them all. The
      // entry stays in the map marked FAILED, and the exception is rethrown to the caller.
      conquest.setPhase(ConquestPhase.FAILED);
      LOGGER.error("Conquest {} completion failed, keeping active for retry: {}", conquestId, e.getMessage());
      throw e;
    }
  }
  
  /**
   * Fail a conquest (attacker retreats or is defeated).
   */
  public static void failConquest(ServerLevel level, UUID conquestId, String reason) {
    // The entry is removed before the reputation update, so it is gone even if that update throws.
    Conquest conquest = activeConquests.remove(conquestId);
    if (conquest == null) {
      LOGGER.warn("Cannot fail conquest {} - not found", conquestId);
      return;
    }
    
    conquest.setPhase(ConquestPhase.FAILED);
    LOGGER.info("Conquest {} failed: {}", conquestId, reason);
    
    // Update reputations (attacker loses face)
    updateReputationAfterConquest(level, conquest, false);
  }
  
  /**
   * Cancel a conquest (before it starts or during).
   */
  public static void cancelConquest(UUID conquestId) {
    // Removes the conquest without any reputation or city changes; an unknown id does nothing.
    Conquest conquest = activeConquests.remove(conquestId);
    if (conquest != null) {
      LOGGER.info("Conquest {} cancelled", conquestId);
    }
  }
  
  /**
   * Get all active conquests.
   */
  public static java.util.Collection<Conquest> getAllConquests() {
    // Returns the map's live values view, which reflects later additions and removals and iterates
    // without ConcurrentModificationException.
    return activeConquests.values();
  }
  
  /**
   * Get conquests launched by a specific city.
   */
  public static java.util.List<Conquest> getConquestsByAttacker(UUID attackerCityId) {
    // Stream.toList gives an unmodifiable snapshot of the matching conquests taken at call time,
    // in map iteration order.
    return activeConquests.values().stream()
      .filter(c -> c.attackerCityId.equals(attackerCityId))
      .toList();
  }
  
  /**
   * Transfer city ownership after successful conquest.
   * 
   * This method:
   * - Marks city as conquered
   * - Changes city ownership to attacker
   * - Transfers treasure to the attacker
   */
  private static void transferCityOwnership(ServerLevel level, Conquest conquest) {
    LOGGER.info("Transferring ownership of city {} to attacker city {}", 
      conquest.defenderCityId, conquest.attackerCityId);
    
    try {
      // Get city data manager
      CityDataManager cityDataManager = CityDataManager.getInstance(level);
      
      // Get cities
      com.fenravan.iv.city.City defenderCity = cityDataManager.getCity(conquest.defenderCityId);
      // Both cities are loaded fresh from the level's CityDataManager instead of being cached on
      // the Conquest.
      com.fenravan.iv.city.City attackerCity = cityDataManager.getCity(conquest.attackerCityId);
      
      // A missing city ends the step quietly and changes neither city's gold nor any conquest
      // markers.
      if (defenderCity == null || attackerCity == null) {
        LOGGER.warn("[ConquestSystem] Cities not found: Defender={}, Attacker={}", 
          conquest.defenderCityId, conquest.attackerCityId);
        return;
      }
      
      // Store owners for logging
      UUID oldOwnerId = defenderCity.getOwnerId();
      // The defender city passes to the owner of the attacking city, not to the attacking city id
      // itself; the conqueror city id is recorded separately below.
      UUID newOwnerId = attackerCity.getOwnerId();
      
      // Mark defender city as conquered
      defenderCity.setConquered(true);
      // The conquered flag, conqueror id and timestamp are set before the ownership change, so a
      // failure in the transfer call still leaves them on the city.
      defenderCity.setConquererCityId(conquest.attackerCityId);
      defenderCity.setLastConquestTime(System.currentTimeMillis());
      
      // Change ownership to attacker city
      cityDataManager.transferCityOwnership(
        conquest.defenderCityId, 
        newOwnerId
      );
      
      // Transfer some economic assets (loot)
      long treasureTransfer = Math.min(defenderCity.getGold(), Math.max(100L, defenderCity.getGold() / 2L));
      // Gold is added to the attacker before it is removed from the defender, so an exception
      // between the two calls leaves the added amount in place.
      attackerCity.addGold(treasureTransfer);
      defenderCity.removeGold(treasureTransfer);
      
      // Buildings pass to the attacker together with the city
      int buildingCount = defenderCity.getBuildingPositions().size();
      // Buildings are not moved one by one; their count is only logged, and they stay with the
      // city whose ownership changed above.
      LOGGER.info("[ConquestSystem] Transferring {} buildings from defender to attacker", buildingCount);
      
      // Update dirty flags to trigger save
      defenderCity.markDirty();
      // Both cities are marked dirty so the changed ownership and gold are included in the next
      // save.
      attackerCity.markDirty();
      
      // Log conquest completion
      LOGGER.warn("[ConquestSystem] ⚔️  CONQUEST COMPLETE:");
      LOGGER.warn("[ConquestSystem]   - City: {} (ID: {})", 
        defenderCity.getCityName(), conquest.defenderCityId);
      LOGGER.warn("[ConquestSystem]   - Old Owner: {} → New Owner: {}", 
        oldOwnerId, newOwnerId);
      LOGGER.warn("[ConquestSystem]   - Treasure transferred: {} gold", treasureTransfer);
      LOGGER.warn("[ConquestSystem]   - Buildings transferred: {}", buildingCount);
      LOGGER.warn("[ConquestSystem]   - Conquered by: {}", conquest.attackerCityId);
      LOGGER.info("[ConquestSystem] Conquest completed at {}", new Date(System.currentTimeMillis()));
      
    } catch (NullPointerException e) {
      // NullPointerException gets its own message, but both catch blocks wrap the error in
      // DiplomacyException tagged CONQUEST_START with the defender id, which completeConquest
      // catches.
      LOGGER.error("🔴 Null pointer transferring city ownership (defender: {}): {}", 
        conquest.defenderCityId, e.getMessage());
      throw new DiplomacyException(
        DiplomacyException.DiplomacyOperation.CONQUEST_START,
        conquest.defenderCityId.toString(),
        "Null reference in city ownership transfer",
        e
      );
    } catch (Exception e) {
      LOGGER.error("🔴 Error transferring city ownership (defender: {}): {}", 
        conquest.defenderCityId, e.getMessage(), e);
      throw new DiplomacyException(
        DiplomacyException.DiplomacyOperation.CONQUEST_START,
        conquest.defenderCityId.toString(),
        "City ownership transfer failed",
        e
      );
    }
  }
  
  /**
   * Station surviving soldiers in captured city (garrison).
   */
  private static void stationSoldiers(ServerLevel level, Conquest conquest) {
    LOGGER.info("Stationing {} soldiers in conquered city {}", 
      conquest.survivingSoldiers.size(), conquest.defenderCityId);
    
    try {
      // Get city data manager
      CityDataManager cityDataManager = CityDataManager.getInstance(level);
      
      // Get cities
      com.fenravan.iv.city.City defenderCity = cityDataManager.getCity(conquest.defenderCityId);
      // The attacker city is needed because soldiers over capacity are credited back to it.
      com.fenravan.iv.city.City attackerCity = cityDataManager.getCity(conquest.attackerCityId);
      
      // A missing city ends stationing without a garrison, and completeConquest still marks this
      // step as done.
      if (defenderCity == null || attackerCity == null) {
        LOGGER.warn("[ConquestSystem] Cities not found for soldier stationing");
        return;
      }
      
      // Calculate maximum soldiers that can be stationed based on city buildings
      // Use actual building type checking
      int barracksCount = (int) defenderCity.getBuildingPositions().stream()
        .filter(pos -> "barracks".equals(defenderCity.getBuildingType(pos)))
        .count();
      
      // Capacity is ten per barracks with a floor of 20, so zero to two barracks give 20 and five
      // barracks give 50; a building counts only when its type equals "barracks" exactly.
      int maxCapacity = Math.max(20, barracksCount * 10); // At least 20 garrison slots per city
      
      // Split surviving soldiers between garrison and those returning home
      int toStation = Math.min(conquest.survivingSoldiers.size(), maxCapacity);
      // For example, 35 survivors with 3 barracks gives capacity 30, so 30 are stationed and 5
      // remain.
      int remaining = conquest.survivingSoldiers.size() - toStation;
      
      // Record the garrison size
      defenderCity.setStationedSoldiers(toStation);
      
      // Excess soldiers return to attacker city
      if (remaining > 0) {
        // Only a count is returned to the attacker city; the survivor ids themselves are not
        // recorded on either city.
        attackerCity.addSoldiers(remaining);
        LOGGER.info("[ConquestSystem] {} soldiers returned to attacker city (capacity exceeded)", remaining);
      }
      
      // Update dirty flags
      defenderCity.markDirty();
      attackerCity.markDirty();
      
      // Log garrison establishment
      LOGGER.warn("[ConquestSystem] 🏰 GARRISON ESTABLISHED:");
      LOGGER.warn("[ConquestSystem] - City: {}", defenderCity.getCityName());
      LOGGER.warn("[ConquestSystem]   - Barracks found: {}", barracksCount);
      LOGGER.warn("[ConquestSystem]   - Max garrison capacity: {}", maxCapacity);
      LOGGER.warn("[ConquestSystem]   - Soldiers stationed: {} ({} returned to attacker)", 
        toStation, remaining);
      LOGGER.warn("[ConquestSystem]   - Garrison strength: {} soldiers", toStation);
      LOGGER.info("[ConquestSystem] Garrison established - Conquered city now defended by attacker's forces");
      
    } catch (NullPointerException e) {
      LOGGER.error("🔴 Null pointer stationing soldiers (defender: {}): {}", 
        conquest.defenderCityId, e.getMessage());
      throw new DiplomacyException(
        DiplomacyException.DiplomacyOperation.CONQUEST_START,
        conquest.defenderCityId.toString(),
        "Null reference in soldier stationing",
        e
      );
    } catch (Exception e) {
      LOGGER.error("🔴 Error stationing soldiers (defender: {}): {}", 
        conquest.defenderCityId, e.getMessage(), e);
      throw new DiplomacyException(
        DiplomacyException.DiplomacyOperation.CONQUEST_START,
        conquest.defenderCityId.toString(),
        "Soldier stationing failed",
        e
      );
    }
  }
  
  /**
   * Update city reputations after conquest outcome.
   * 
   * Reputation changes:
   * - Attacker success: +reputation for attacker, -reputation for defender
   * - Defender successful defense: +reputation for strength
   * - Attacker failure: -reputation for failed aggression
   */
  private static void updateReputationAfterConquest(ServerLevel level, Conquest conquest, boolean attackerWon) {
    // Both outcomes use the same lookup and error wrapping; a missing city skips all reputation
    // changes and the market signal.
    try {
      // Get city data manager
      CityDataManager cityDataManager = CityDataManager.getInstance(level);
      
      // Get cities
      com.fenravan.iv.city.City attackerCity = cityDataManager.getCity(conquest.attackerCityId);
      // Cities are fetched again here even after the earlier steps, so this method also works when
      // called alone from failConquest.
      com.fenravan.iv.city.City defenderCity = cityDataManager.getCity(conquest.defenderCityId);
      
      // Returning here means no market events are sent either, because the submission happens
      // inside the branches below.
      if (attackerCity == null || defenderCity == null) {
        LOGGER.warn("[ConquestSystem] Cities not found for reputation update");
        return;
      }
      
      // Update attacker reputation based on outcome
      if (attackerWon) {
        // Victorious conquest: gain aggressor reputation
        int reputationGain = Math.max(50, conquest.survivingSoldiers.size() * 5);
        
        // Defender loses reputation
        double defenderLoss = reputationGain * 0.5;
        // The gain is five per survivor with a floor of 50, and the defender loses half of it.
        // Four survivors give 50 and 25.0; twenty survivors give 100 and 50.0.
        attackerCity.addReputation(reputationGain);
        // The defender's loss is applied by passing a negative value to addReputation; there is no
        // separate subtract call.
        defenderCity.addReputation(-defenderLoss);
        
        attackerCity.markDirty();
        defenderCity.markDirty();
        
        LOGGER.warn("[ConquestSystem] ⚔️  VICTORY REPUTATION:");
        LOGGER.warn("[ConquestSystem]   - Attacker city {} gains +{} reputation", 
          conquest.attackerCityId, reputationGain);
        LOGGER.warn("[ConquestSystem]   - Defender city {} loses -{} reputation", 
          conquest.defenderCityId, defenderLoss);
        LOGGER.warn("[ConquestSystem] - Attacker reputation: {} → {}",
          attackerCity.getReputation() - reputationGain, attackerCity.getReputation());
        LOGGER.warn("[ConquestSystem] - Defender reputation: {} → {}",
          defenderCity.getReputation() + defenderLoss, defenderCity.getReputation());

        // The attacker's delta is passed first and the defender's second, matching the parameter
        // order of submitReputationMarketSignal.
        submitReputationMarketSignal(level, conquest, true, reputationGain, -defenderLoss);
        
      } else {
        // Failed conquest: defender gains reputation
        double defenderGain = 100.0;
        
        // Attacker loses reputation
        double attackerLoss = 50.0;
        // A repelled attack uses fixed amounts, plus 100 for the defender and minus 50 for the
        // attacker, regardless of soldiers sent or lost.
        defenderCity.addReputation(defenderGain);
        attackerCity.addReputation(-attackerLoss);
        
        attackerCity.markDirty();
        defenderCity.markDirty();
        
        LOGGER.warn("[ConquestSystem] 🛡️  DEFENSE VICTORY REPUTATION:");
        LOGGER.warn("[ConquestSystem]   - Defender city {} gains +{} reputation (successful defense)", 
          conquest.defenderCityId, defenderGain);
        LOGGER.warn("[ConquestSystem]   - Attacker city {} loses -{} reputation (defeat)", 
          conquest.attackerCityId, attackerLoss);
        LOGGER.warn("[ConquestSystem] - Defender reputation: {} → {}",
          defenderCity.getReputation() - defenderGain, defenderCity.getReputation());
        LOGGER.warn("[ConquestSystem] - Attacker reputation: {} → {}",
          attackerCity.getReputation() + attackerLoss, attackerCity.getReputation());

        // Here the attacker's delta is the negative loss and the defender's delta is the positive
        // gain, keeping attacker first in the argument order.
        submitReputationMarketSignal(level, conquest, false, -attackerLoss, defenderGain);
      }
      
    } catch (NullPointerException e) {
      LOGGER.error("🔴 Null pointer updating reputation (defender: {}): {}", 
        conquest.defenderCityId, e.getMessage());
      throw new DiplomacyException(
        DiplomacyException.DiplomacyOperation.CONQUEST_START,
        conquest.defenderCityId.toString(),
        "Null reference in reputation update",
        e
      );
    } catch (Exception e) {
      LOGGER.error("🔴 Error updating reputation after conquest (defender: {}): {}", 
        conquest.defenderCityId, e.getMessage(), e);
      throw new DiplomacyException(
        DiplomacyException.DiplomacyOperation.CONQUEST_START,
        conquest.defenderCityId.toString(),
        "Reputation update failed",
        e
      );
    }
  }

  private static void submitReputationMarketSignal(ServerLevel level,
                                                   Conquest conquest,
                                                   boolean attackerWon,
                                                   double attackerDelta,
                                                   double defenderDelta) {
    // One metadata object is built once and attached to both events below.
    JsonObject metadata = new JsonObject();
    metadata.addProperty("conquestId", conquest.conquestId.toString());
    metadata.addProperty("mode", conquest.mode.name());
    // A null survivor list is reported as 0 instead of failing the whole signal.
    metadata.addProperty("survivingSoldiers", conquest.survivingSoldiers == null ? 0 : conquest.survivingSoldiers.size());
    metadata.addProperty("attackerDelta", attackerDelta);
    metadata.addProperty("defenderDelta", defenderDelta);

    // The first event is from the attacker's side: the attacker city comes first, the defender
    // second, with the attacker's delta. Its event type and text depend on attackerWon.
    TownReputationMarketBridgeV62.submitCityEvent(
      level,
      (UUID) null,
      attackerWon ? "DIPLOMACY_CONQUEST_VICTORY" : "DIPLOMACY_CONQUEST_FAILED",
      conquest.attackerCityId,
      conquest.defenderCityId,
      attackerDelta,
      attackerWon ? 9.0D : 6.0D,
      attackerWon ? "Diplomacy conquest changed city ownership" : "Diplomacy conquest was repelled",
      metadata
    );
    // The second event swaps the roles: the defender city comes first with the defender's delta.
    // Its numeric argument after the delta is 9.0 after a victory and 7.0 after a repelled attack.
    TownReputationMarketBridgeV62.submitCityEvent(
      level,
      (UUID) null,
      attackerWon ? "DIPLOMACY_CITY_CONQUERED" : "DIPLOMACY_DEFENSE_VICTORY",
      conquest.defenderCityId,
      conquest.attackerCityId,
      defenderDelta,
      attackerWon ? 9.0D : 7.0D,
      attackerWon ? "Defender city was conquered" : "Defender city repelled a conquest",
      metadata
    );
  }

  /**
   * Reset all conquest state.
   */
  public static void reset() {
    // Drops every tracked conquest without applying outcomes, so no ownership, garrison or
    // reputation changes follow from conquests cleared here.
    activeConquests.clear();
    LOGGER.info("[ConquestSystem] Reset - all active conquests cleared");
  }
}
