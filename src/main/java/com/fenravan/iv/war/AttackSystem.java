/*
 * Runs timed destruction attacks for each server level and, when one finishes, reports it to daily
 * quests, spawns refugees and sends city reputation market events. startAttack registers an attack
 * in MARCHING. tick, called once per game tick, moves each attack through MARCHING, ATTACKING and
 * RETURNING using counters stored on the Attack itself. When the return march ends, completeAttack
 * removes the attack and runs the follow-up steps, while cancelAttack removes it without them. All
 * state lives in the per-level activeAttacks map, a plain HashMap with no locking.
 */
package com.fenravan.iv.war;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.RefugeeSystem;
import com.fenravan.iv.globalmarket.v55.DailyQuestRuntimeProgressV55;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltet Angriffe (Destruction) mit Truppenbewegung
 */
public class AttackSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttackSystem.class);

    /**
     * Holds one AttackSystem per ServerLevel, created lazily by getInstance; clearInstances drops
     * them all, so attacks in progress are lost and the next lookup starts with an empty map.
     */
    private static final Map<ServerLevel, AttackSystem> INSTANCES = new HashMap<>();

    private final ServerLevel level;

    // AktiveAngriffe
    private final Map<UUID, Attack> activeAttacks = new HashMap<>();

    private AttackSystem(ServerLevel level) {
        this.level = level;
    }

    public static AttackSystem getInstance(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, AttackSystem::new);
    }

    /**
     * Startet einen neuen Angriff
     */
    public UUID startAttack(UUID attackerCityId, UUID defenderCityId, int soldierCount, UUID playerId) {
        // Enforce diplomacy: war must be declared before destruction
        DiplomacyManager.getWarManager().ensureWarDeclared(playerId, defenderCityId);

        // The war check above runs before any id is created, so an attack is registered only if
        // that call returns normally.
        UUID attackId = UUID.randomUUID();
        Attack attack = new Attack(attackId, attackerCityId, defenderCityId, soldierCount, playerId);
        activeAttacks.put(attackId, attack);

        LOGGER.info("Attack {} started: {} -> {} with {} soldiers by player {}",
                attackId, attackerCityId, defenderCityId, soldierCount, playerId);

        // Starte Truppenbewegung
        attack.phase = AttackSystem.AttackPhase.MARCHING;
        // The constructor leaves the phase at PREPARING, which tick ignores, so switching to
        // MARCHING here is what starts the clock; movementProgress counts up to 600 on the way out
        // and back down to 0 on the return.
        attack.movementProgress = 0;

        return attackId;
    }

    /**
     * Pro-Tick Update
     */
    public void tick() {
        // Finished ids are gathered here and removed only after the loop, because removing from
        // the HashMap while iterating its values view would throw ConcurrentModificationException.
        List<UUID> completed = new ArrayList<>();

        for (Attack attack : activeAttacks.values()) {
            // PREPARING and COMPLETE have no case, so attacks in those phases are left untouched.
            switch (attack.phase) {
                case MARCHING:
                    // Fortschritt der Truppenbewegung (Demo: 30 Sekunden marsch)
                    attack.movementProgress++;
                    // The counter is not reset on arrival, so it stays at 600 through ATTACKING
                    // and the return takes another 600 ticks; a full attack lasts 600 + 1200 + 600
                    // = 2400 ticks.
                    if (attack.movementProgress >= 600) { // 30 Sekunden = 600 Ticks
                        attack.phase = AttackSystem.AttackPhase.ATTACKING;
                        attack.attackDurationTicks = 0;
                        LOGGER.info("Attack {}: Soldiers arrived at target, attacking", attack.attackId);
                    }
                    break;

                case ATTACKING:
                    // Fortschritt der Zerstörung (Demo: 60 Sekunden Zerstörung)
                    attack.attackDurationTicks++;
                    // Percent of the 1200-tick destruction phase elapsed, e.g. 600 ticks gives 600
                    // / 1200.0 * 100 = 50, capped at 100.
                    attack.progress = Math.min(100, (int) (attack.attackDurationTicks / 1200.0 * 100));

                    // Simuliere Verluste
                    if (attack.attackDurationTicks % 100 == 0) {
                        // One casualty every 100 ticks gives exactly 12 over the phase, regardless
                        // of soldierCount.
                        attack.casualties++;
                    }

                    // Nach 60 Sekunden Zerstörung: Angriff erfolgreich
                    if (attack.attackDurationTicks >= 1200) { // 60 Sekunden
                        attack.phase = AttackSystem.AttackPhase.RETURNING;
                        LOGGER.info("Attack {}: Destruction complete, soldiers returning", attack.attackId);
                    }
                    break;

                case RETURNING:
                    // Rückmarsch
                    attack.movementProgress--;
                    // The return ends on the tick the counter reaches 0, which is 600 ticks after
                    // ATTACKING ends.
                    if (attack.movementProgress <= 0) {
                        completed.add(attack.attackId);
                    }
                    break;
            }
        }

        // Angriffe abschließen
        for (UUID attackId : completed) {
            completeAttack(attackId);
        }
    }

    /**
     * Schließt einen Angriff ab
     */
    private void completeAttack(UUID attackId) {
        // Removing first turns a repeated completion or a later cancel of the same id into a
        // no-op, and the attack is already gone from getActiveAttacks while the follow-up steps
        // run.
        Attack attack = activeAttacks.remove(attackId);
        if (attack == null) return;

        attack.phase = AttackSystem.AttackPhase.COMPLETE;

        LOGGER.info("Attack {} completed: {} casualties, {} soldiers returning",
                attackId, attack.casualties, attack.soldierCount - attack.casualties);

        // Quest progress is submitted outside the try below, so it still happens when the city
        // lookup or refugee spawning fails, but an exception from it propagates into tick.
        submitAttackQuestProgress(attack);

        // Spawne Flüchtlinge im angreifenden Dorf (Immigration)
        try {
            CityDataManager cityManager = CityDataManager.getInstance(level);
            if (cityManager != null) {
                City defenderCity = cityManager.getCity(attack.defenderCityId);
                City attackerCity = cityManager.getCity(attack.attackerCityId);

                // Refugees and the market signal both need both cities to exist; if either is
                // missing, neither runs and nothing is logged.
                if (defenderCity != null && attackerCity != null) {
                    // Reputation beider Städte für Flüchtlinge und Marktsignal
                    double attackerReputation = attackerCity.getReputation();
                    double defenderReputation = defenderCity.getReputation();

                    List<UUID> refugees = RefugeeSystem.spawnRefugeesAfterAttack(
                        level,
                        attack.attackerCityId,
                        attack.defenderCityId,
                        defenderCity.getTownHallPos(),
                        attackerCity.getTownHallPos(),
                        defenderCity.getTotalPopulation(),
                        attackerReputation,
                        defenderReputation,
                        true // Angriff war erfolgreich
                    );

                    submitAttackMarketSignal(attack, attackerReputation, defenderReputation, refugees.size());
                }
            }
        } catch (Exception e) {
            // Exceptions from the lookup, spawning or market submission are logged by message
            // only, so tick goes on completing the remaining attacks.
            LOGGER.error("Failed to spawn refugees after attack {}: {}", attackId, e.getMessage());
        }
    }

    private void submitAttackQuestProgress(Attack attack) {
        if (attack == null || this.level.getServer() == null) {
            return;
        }
        // Progress is credited only if the attacking player is online; an offline player's attack
        // completes without it.
        ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(attack.playerId);
        if (player == null) {
            return;
        }
        String target = attack.defenderCityId.toString();
        DailyQuestRuntimeProgressV55.submitObjective(player, "ATTACK_CITY", target, 1);
        DailyQuestRuntimeProgressV55.submitObjective(player, "INVADE_WORLD", target, 1);
    }


    private void submitAttackMarketSignal(Attack attack, double attackerReputation, double defenderReputation, int refugeesSpawned) {
        if (attack == null) {
            return;
        }
        // Unlike quest progress, the market events are still sent with a null player when the
        // player is offline or no server is available.
        ServerPlayer player = this.level.getServer() == null ? null : this.level.getServer().getPlayerList().getPlayer(attack.playerId);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("attackId", attack.attackId.toString());
        metadata.addProperty("soldierCount", attack.soldierCount);
        metadata.addProperty("casualties", attack.casualties);
        metadata.addProperty("remainingSoldiers", attack.getRemainingSoldiers());
        metadata.addProperty("attackerReputation", attackerReputation);
        metadata.addProperty("defenderReputation", defenderReputation);
        metadata.addProperty("refugeesSpawned", refugeesSpawned);
        // The same metadata goes into two events with subject and counterpart swapped: the
        // attacker event carries 8.0 and the defender event carries -25.0.
        TownReputationMarketBridgeV62.submitCityEvent(this.level, player, "ATTACK_COMPLETED", attack.attackerCityId, attack.defenderCityId, 8.0D, 7.0D, "Destruction attack completed and refugee pressure recalculated", metadata);
        TownReputationMarketBridgeV62.submitCityEvent(this.level, player, "CITY_ATTACKED", attack.defenderCityId, attack.attackerCityId, -25.0D, 8.0D, "City suffered a destructive attack", metadata);
    }

    /**
     * Bricht einen Angriff ab
     */
    public void cancelAttack(UUID attackId) {
        // Cancelling removes the attack at once, so no quest progress, refugees or market events
        // follow.
        Attack attack = activeAttacks.remove(attackId);
        if (attack != null) {
            LOGGER.info("Attack {} cancelled by player {}", attackId, attack.playerId);
        }
    }

    /**
     * Gibt die Anzahl aktiver Angriffe eines Spieles zurück
     */
    public int getActiveAttackCount(UUID playerId) {
        // Counts attacks in any phase still in the map, so the number only drops after completion
        // or cancellation.
        return (int) activeAttacks.values().stream()
                .filter(a -> a.playerId.equals(playerId))
                .count();
    }

    /**
     * Holt alle aktiven Angriffe
     */
    public java.util.Collection<Attack> getActiveAttacks() {
        // The view is read-only but live: it reflects later additions and removals, and the Attack
        // objects inside stay mutable.
        return java.util.Collections.unmodifiableCollection(activeAttacks.values());
    }

    /**
     * Holt spezifischen Angriff
     */
    public Attack getAttack(UUID attackId) {
        return activeAttacks.get(attackId);
    }

    /**
     * Bereinigt alle Instanzen
     */
    public static void clearInstances() {
        INSTANCES.clear();
    }

    /**
     * Angriffs-Phase
     */
    public enum AttackPhase {
        PREPARING,    // Vorbereitung
        MARCHING,     // Truppen marschieren zum Ziel
        ATTACKING,    // Angriff läuft
        RETURNING,    // Truppen kehren zurück
        COMPLETE      // Abgeschlossen
    }

    /**
     * Angriffs-Datenklasse
     */
    public static class Attack {
        public final UUID attackId;
        public final UUID attackerCityId;
        public final UUID defenderCityId;
        public final int soldierCount;
        public final UUID playerId;
        public final long startTime;

        // Status
        public AttackPhase phase = AttackPhase.PREPARING;
        public int progress = 0; // 0-100%
        public int movementProgress = 0; // Für Truppenbewegung
        public int attackDurationTicks = 0; // Ticks in Angriff-Phase
        public int casualties = 0; // Verluste

        public Attack(UUID attackId, UUID attackerCityId, UUID defenderCityId, int soldierCount, UUID playerId) {
            this.attackId = attackId;
            this.attackerCityId = attackerCityId;
            this.defenderCityId = defenderCityId;
            this.soldierCount = soldierCount;
            this.playerId = playerId;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Gibt verbleibende Soldaten zurück
         */
        public int getRemainingSoldiers() {
            // Clamped at zero, so 10 soldiers with 12 casualties report 0 remaining.
            return Math.max(0, soldierCount - casualties);
        }

        /**
         * Gibt Status als String zurück
         */
        public String getStatusMessage() {
            return switch (phase) {
                case PREPARING -> "Angriff wird vorbereitet...";
                case MARCHING -> "Truppen marschieren zum Ziel...";
                case ATTACKING -> "Angriff laeuft! " + progress + "% Zerstoerung";
                case RETURNING -> "Truppen kehren zurueck...";
                case COMPLETE -> "Angriff abgeschlossen";
            };
        }
    }
}
