/*
 * Charges each player's daily wages for their citizens and soldiers out of the
 * OnlineSafeCurrencyV39 balance, plus a wage tax when a city owner is found. processDailyCosts
 * reads the owner's worker cost and worker count from CitizenNameRegistry and counts soldiers
 * through SoldierRegistry, which are charged at a flat rate. It then uses the nearest town hall's
 * tax rate and the owner of the player's current chunk to decide the tax. Wages are removed first,
 * and the tax follows as its own transfer to the city owner. The other static methods give per-job
 * rates, registry-based totals and breakdowns, and translated display strings keyed by the same
 * job names.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v33.ServerEconomyTransactionV33;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 💰 JOB COST SYSTEM
 *
 * Verwaltet die täglichen Lohnkosten der Bürger basierend auf ihrem Beruf.
 * Jeden Tag werden Kosten von der Spielerwährung abgezogen.
 */
public class JobCostSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobCostSystem.class);

    // ========== TAGESLÖHNE PRO BERUF ==========

    // Produktions-Jobs
    public static final long LUMBERJACK_DAILY_COST = 30;      // Holzfäller
    /**
     * Rates are whole currency units per day; getJobDailyCost maps lowercase job names and aliases
     * onto these constants.
     */
    public static final long FARMER_DAILY_COST = 30;          // Farmer
    public static final long MINER_DAILY_COST = 30;           // Miner
    public static final long RANCHER_DAILY_COST = 30;         // Rancher

    // Organisations-Jobs
    public static final long TRANSPORTER_DAILY_COST = 25;     // Transporter
    public static final long AUTOSORTER_DAILY_COST = 25;      // Autosorter
    public static final long POSTMAN_DAILY_COST = 25;         // Postbote

    // Bau-Jobs
    public static final long BUILDER_DAILY_COST = 35;         // Bauarbeiter
    public static final long CRAFTSMAN_DAILY_COST = 40;       // Handwerker
    public static final long MERCHANT_DAILY_COST = 40;        // Händler
    public static final long TAILOR_DAILY_COST = 35;          // Schneider
    public static final long CHEF_DAILY_COST = 35;            // Koch

    // Geh-Jobs
    public static final long WAITER_DAILY_COST = 25;          // Kellner

    // Verteidigungs-Jobs
    public static final long POLICE_DAILY_COST = 50;          // Polizist
    public static final long FIREFIGHTER_DAILY_COST = 45;     // Feuerwehrmann

    // Gesundheits-Jobs
    public static final long DOCTOR_DAILY_COST = 55;          // Arzt
    public static final long NURSE_DAILY_COST = 40;           // Krankenpfleger
    public static final long PARAMEDIC_DAILY_COST = 40;       // Rettungssanitäter
    public static final long PHARMACIST_DAILY_COST = 45;      // Apotheker

    // Rechts-Jobs
    public static final long JUDGE_DAILY_COST = 60;           // Richter
    public static final long LAWYER_DAILY_COST = 50;          // Anwalt
    public static final long PROSECUTOR_DAILY_COST = 50;      // Staatsanwalt
    public static final long JURY_DAILY_COST = 20;            // Schöffe

    // Finanz-Jobs
    public static final long BANKER_DAILY_COST = 50;          // Bankangestellter

    // Wissens-Jobs
    public static final long SCHOLAR_DAILY_COST = 40;         // Gelehrter

    // Infrastruktur-Jobs
    public static final long WATER_PURIFIER_DAILY_COST = 30;  // Wasserwerk

    // Kriegs-Jobs
    public static final long SOLDIER_DAILY_COST = 60;         // Soldat
    public static final long PIRATE_DAILY_COST = 55;          // Pirat

    // Transport-Jobs
    public static final long PILOT_DAILY_COST = 65;           // Pilot
    public static final long TICKET_SELLER_DAILY_COST = 20;   // Ticketverkäufer

    // Basis-Jobs
    public static final long CITIZEN_DAILY_COST = 10;         // Bürger (unemployed)

    // Tracking für letzte Lohnzahlung
    private static final Map<UUID, Long> lastPaymentDay = new HashMap<>();

    /**
     * Verarbeitet die täglichen Lohnkosten für einen Spieler.
     * Zieht Geld ab und meldet, wenn die Bezahlung fehlschlägt.
     */
    public static boolean processDailyCosts(ServerLevel level, ServerPlayer player) {
        // Returns true when there is nothing to pay or the wage removal succeeds, and false when
        // the balance check or the removal fails; a failed tax transfer does not change the
        // result.
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        UUID playerUUID = player.getUUID();

        // Worker wages come as one precomputed total from the registry, while soldiers are counted
        // in this level and charged the flat soldier rate: 3 soldiers add 3 × 60 = 180 to the
        // worker total, and the int count is promoted to long by the multiplication.
        long totalCost = registry.calculateDailyCostForOwner(playerUUID);
        int workerCount = registry.getWorkerCountForOwner(playerUUID);
        int soldierCount = SoldierRegistry.getInstance()
                .getSoldiersByOwner(level, playerUUID).size();
        long soldierCost = soldierCount * SOLDIER_DAILY_COST;
        long totalWithSoldiers = totalCost + soldierCost;

        // A zero or negative total skips the tax lookup, every balance call and every message.
        if (totalWithSoldiers <= 0) {
            return true; // Keine Kosten, alles OK
        }

        // SYNCHRONE Prüfung der Stadt-Steuer
        double taxRate = getPlayerCityTaxRate(level, player);
        // The rate comes from the nearest town hall within 256 blocks, but the receiver comes from
        // the chunk the player stands in; the two lookups are made independently of each other.
        long cityTax = 0;
        UUID cityOwnerUuid = getPlayerCityOwner(level, player);
        // Tax applies only when the chunk has an owner other than the payer, so a player standing
        // in their own claim pays no wage tax.
        boolean cityTaxRoutedToOwner = cityOwnerUuid != null && !cityOwnerUuid.equals(playerUUID);

        if (taxRate > 0.0 && cityTaxRoutedToOwner) {
            // The tax is a percentage of the wage total, truncated toward zero: wages of 200 at a
            // rate of 12.5 give 200 × 12.5 / 100 = 25. The min caps the tax at the wages, which
            // only matters for rates above 100.
            cityTax = (long) (totalWithSoldiers * taxRate / 100.0);
            cityTax = Math.min(cityTax, totalWithSoldiers);
        }

        long wagesOnly = totalWithSoldiers;
        long totalWithTax = wagesOnly + cityTax;

        // When the online economy is on but the server transaction backend is not ready, the tax
        // is dropped for this payment instead of being attempted, and the totals fall back to the
        // wages alone.
        if (cityTax > 0 && !canAttemptBackendTaxTransfer(level)) {
            LOGGER.warn("Skipping online wage tax for player {} -> owner {}: no verified server economy key is configured",
                player.getName().getString(), cityOwnerUuid);
            cityTax = 0;
            totalWithTax = wagesOnly;
        }

        // Prüfe ob Spieler sich das leisten kann (Wages + Tax)
        boolean cabChecked = OnlineSafeCurrencyV39.hasBalance(player, totalWithTax);
        // The balance check covers wages plus tax, but only the wages are removed here, and the &&
        // skips the removal when the check fails. The tax is moved separately below so that it
        // reaches the city owner.
        boolean success = cabChecked && OnlineSafeCurrencyV39.removeBalance(player, wagesOnly, "DAILY_WAGES");

        if (success) {
            LOGGER.info("Player {} paid {} V wages + {} V tax for {} workers and {} soldiers",
                player.getName().getString(), wagesOnly, cityTax, workerCount, soldierCount);
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.wages.paid", wagesOnly, workerCount, soldierCount)
                .withStyle(ChatFormatting.GOLD));

            if (cityTax > 0 && cityOwnerUuid != null) {
                // The tax is a direct payer-to-owner transfer. If it fails, the wages stay paid,
                // the player is told the tax was not booked, and success stays true.
                boolean cityTaxCabOk = OnlineSafeCurrencyV39.transferBalance(player, cityOwnerUuid, cityTax, "DAILY_WAGE_TAX");
                if (cityTaxCabOk) {
                    player.sendSystemMessage(Component.literal("§6[Steuer] Lohnsteuer: §c-" + OnlineSafeCurrencyV39.format(cityTax) + " §6(" + String.format("%.0f", taxRate) + "%)"));
                    // The owner is messaged only if they are online on this server at that moment.
                    ServerPlayer cityOwnerPlayer = level.getServer().getPlayerList().getPlayer(cityOwnerUuid);
                    if (cityOwnerPlayer != null) {
                        cityOwnerPlayer.sendSystemMessage(Component.literal("§6[Steuereinnahmen] Lohnsteuer von " + player.getName().getString() + ": §a+" + OnlineSafeCurrencyV39.format(cityTax)));
                    }
                } else {
                    LOGGER.warn("Daily wage tax transfer failed: payer={} owner={} amount={}", playerUUID, cityOwnerUuid, cityTax);
                    player.sendSystemMessage(Component.literal("§e[Steuer] Lohnsteuer konnte vom Backend nicht gebucht werden und wurde nicht abgezogen."));
                }
                // Cleared once the transfer has been attempted, whether it succeeded or not.
                cityTax = 0;
            }

            if (cityTax > 0 && cityOwnerUuid != null && !cityOwnerUuid.equals(playerUUID)) {
                OnlineSafeCurrencyV39.addBalance(cityOwnerUuid, cityTax);
                player.sendSystemMessage(Component.literal("§6[Steuer] Lohnsteuer: §c-" + OnlineSafeCurrencyV39.format(cityTax) + " §6(" + String.format("%.0f", taxRate) + "%)"));
                ServerPlayer cityOwnerPlayer = level.getServer().getPlayerList().getPlayer(cityOwnerUuid);
                if (cityOwnerPlayer != null) {
                    cityOwnerPlayer.sendSystemMessage(Component.literal("§6[Steuereinnahmen] Lohnsteuer von " + player.getName().getString() + ": §a+" + OnlineSafeCurrencyV39.format(cityTax)));
                }
            }
        } else {
            // This branch only logs and sends messages. No further balance calls are made here,
            // and this method changes no worker or soldier state itself.
            LOGGER.warn("Player {} cannot afford daily costs of {} V (wages {} + tax {})",
                player.getName().getString(), totalWithTax, wagesOnly, cityTax);

            // Bezahlung fehlgeschlagen
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.wages.cannot_afford", totalWithTax)
                .withStyle(ChatFormatting.RED));
            // The stopped-workers message is sent only when at least one worker or soldier exists;
            // otherwise the player gets the no-wages text.
            if (workerCount > 0 || soldierCount > 0) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.wages.workers_stopped", workerCount, soldierCount)
                    .withStyle(ChatFormatting.RED));

                LOGGER.warn("Player {} wage default: {} workers and {} soldiers disabled",
                    player.getName().getString(), workerCount, soldierCount);
            } else {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.wages.no_wages")
                    .withStyle(ChatFormatting.RED));
            }
        }

        return success;
    }

    /**
     * Returns true whenever the online economy is off, so the tax is then always attempted. With
     * the online economy on, the result depends on whether ServerEconomyTransactionV33 reports it
     * is ready.
     */
    private static boolean canAttemptBackendTaxTransfer(ServerLevel level) {
        if (!OnlineModeManager.isOnlineEconomyEnabled(level)) {
            return true;
        }
        return ServerEconomyTransactionV33.ready();
    }

    /**
     * Holt den Steuersatz des nächstgelegenen Rathauses im Umkreis von 256 Blöcken.
     */
    private static double getPlayerCityTaxRate(ServerLevel level, ServerPlayer player) {
        // Scans every registered town hall in this level and keeps the closest by squared
        // distance. Starting at 256² = 65536 means a hall must be strictly closer than 256 blocks:
        // one at 200 blocks (40000) qualifies, one at exactly 256 does not. With no hall in range
        // the rate is 0, which disables the tax.
        CityReputationSystem reputation = CityReputationSystem.get(level);
        TownHallRegistry townHallRegistry = TownHallRegistry.get(level);

        BlockPos playerPos = player.blockPosition();
        BlockPos nearestTownHall = null;
        double nearestDist = 256 * 256;

        for (BlockPos townHall : townHallRegistry.getAllTownHalls()) {
            double dist = townHall.distSqr(playerPos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearestTownHall = townHall;
            }
        }

        if (nearestTownHall != null) {
            return reputation.getTaxRate(nearestTownHall);
        }
        return 0.0;
    }

    /**
     * Findet den Besitzer der Stadt in der der Spieler gerade ist (via ChunkOwnership).
     */
    private static UUID getPlayerCityOwner(ServerLevel level, ServerPlayer player) {
        // Only the chunk of the player's current block position counts, so stepping across a claim
        // border changes who receives the tax.
        ChunkPos cp = new ChunkPos(player.blockPosition());
        return ChunkOwnership.getChunkOwner(cp);
    }

    /**
     * Berechnet die Lohnkosten für einen spezifischen Bürger.
     */
    public static long getDailyCostForCitizen(CitizenEntity citizen) {
        // A null job string would throw a NullPointerException in toLowerCase inside
        // getJobDailyCost.
        String profession = citizen.getCitizenJob();
        return getJobDailyCost(profession);
    }

    /**
     * Berechnet die Gesamtlohnkosten für alle Bürger eines Spielers.
     */
    public static long calculateTotalDailyCosts(ServerLevel level, ServerPlayer player) {
        // Returns the registry's worker total for this owner only; unlike processDailyCosts it
        // adds neither soldiers nor tax.
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        return registry.calculateDailyCostForOwner(player.getUUID());
    }

    /**
     * Berechnet die Kostenaufschlüsselung nach Berufen.
     */
    public static Map<String, Long> getDailyCostBreakdown(ServerLevel level, ServerPlayer player) {
        // Entries are exactly what the registry returns for this owner; soldiers counted through
        // SoldierRegistry are not added here.
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        return registry.getDailyCostBreakdownForOwner(player.getUUID());
    }

    /**
     * Prüft ob eine Entity zu diesem Spieler gehört.
     */
    private static boolean isOwnedByPlayer(Entity entity, ServerPlayer player) {
        // Only citizens and soldiers can match. Any other entity type, or one with no owner UUID,
        // returns false.
        if (entity instanceof CitizenEntity citizen) {
            UUID ownerUuid = citizen.getOwnerUUID();
            return ownerUuid != null && ownerUuid.equals(player.getUUID());
        }
        if (entity instanceof BaseSoldierEntity soldier) {
            UUID ownerUuid = soldier.getOwnerUUID();
            return ownerUuid != null && ownerUuid.equals(player.getUUID());
        }
        return false;
    }

    /**
     * Gibt die Lohnkosten für einen bestimmten Beruf zurück.
     */
    public static long getJobDailyCost(String job) {
        // Matching ignores case and accepts a few aliases (the German names, policeofficer). Any
        // unknown string falls back to the citizen rate of 10 instead of failing: "Pilot" gives
        // 65, "knight" gives 10.
        return switch (job.toLowerCase()) {
            // Produktion
            case "lumberjack" -> LUMBERJACK_DAILY_COST;
            case "farmer" -> FARMER_DAILY_COST;
            case "miner" -> MINER_DAILY_COST;
            case "rancher" -> RANCHER_DAILY_COST;

            // Logistik
            case "transporter" -> TRANSPORTER_DAILY_COST;
            case "autosorter" -> AUTOSORTER_DAILY_COST;
            case "postman" -> POSTMAN_DAILY_COST;

            // Handwerk
            case "builder" -> BUILDER_DAILY_COST;
            case "craftsman", "handwerker" -> CRAFTSMAN_DAILY_COST;
            case "merchant", "händler" -> MERCHANT_DAILY_COST;
            case "tailor" -> TAILOR_DAILY_COST;
            case "chef" -> CHEF_DAILY_COST;

            // Gehjobs
            case "waiter" -> WAITER_DAILY_COST;

            // Verteidigung
            case "police", "policeofficer" -> POLICE_DAILY_COST;
            case "firefighter" -> FIREFIGHTER_DAILY_COST;

            // Medizin
            case "doctor" -> DOCTOR_DAILY_COST;
            case "nurse" -> NURSE_DAILY_COST;
            case "paramedic" -> PARAMEDIC_DAILY_COST;
            case "pharmacist" -> PHARMACIST_DAILY_COST;

            // Recht
            case "judge" -> JUDGE_DAILY_COST;
            case "lawyer" -> LAWYER_DAILY_COST;
            case "prosecutor" -> PROSECUTOR_DAILY_COST;
            case "jury" -> JURY_DAILY_COST;

            // Finanz
            case "banker" -> BANKER_DAILY_COST;

            // Wissenschaft
            case "scholar" -> SCHOLAR_DAILY_COST;

            // Infrastruktur
            case "waterpurifier" -> WATER_PURIFIER_DAILY_COST;

            // Krieg
            case "soldier" -> SOLDIER_DAILY_COST;
            case "pirate" -> PIRATE_DAILY_COST;

            // Transport
            case "pilot" -> PILOT_DAILY_COST;
            case "ticketseller" -> TICKET_SELLER_DAILY_COST;

            // Basis
            case "citizen" -> CITIZEN_DAILY_COST;

            default -> CITIZEN_DAILY_COST; // Fallback für unbekannte Jobs
        };
    }

    /**
     * Gibt eine formatierte Kostenanzeige zurück.
     */
    public static String getDailyCostDisplay(long cost) {
        // Resolves the per-day translation with the cost as its argument into a plain String.
        return Component.translatable("message.intelligentvillagers.wages.per_day", cost).getString();
    }

    /**
     * Gibt den Anzeigenamen für einen Beruf zurück.
     */
    public static String getJobDisplayName(String profession) {
        // Uses the same lowercase names and aliases as getJobDailyCost, with an unknown job giving
        // a null key.
        String key = switch (profession.toLowerCase()) {
            case "lumberjack" -> "job.intelligentvillagers.lumberjack";
            case "farmer" -> "job.intelligentvillagers.farmer";
            case "miner" -> "job.intelligentvillagers.miner";
            case "transporter" -> "job.intelligentvillagers.transporter";
            case "autosorter" -> "job.intelligentvillagers.autosorter";
            case "craftsman", "handwerker" -> "job.intelligentvillagers.craftsman";
            case "merchant", "händler" -> "job.intelligentvillagers.merchant";
            case "builder" -> "job.intelligentvillagers.builder";
            case "rancher" -> "job.intelligentvillagers.rancher";
            case "soldier" -> "job.intelligentvillagers.soldier";
            case "police", "policeofficer" -> "job.intelligentvillagers.police";
            case "firefighter" -> "job.intelligentvillagers.firefighter";
            case "doctor" -> "job.intelligentvillagers.doctor";
            case "nurse" -> "job.intelligentvillagers.nurse";
            case "paramedic" -> "job.intelligentvillagers.paramedic";
            case "pharmacist" -> "job.intelligentvillagers.pharmacist";
            case "judge" -> "job.intelligentvillagers.judge";
            case "lawyer" -> "job.intelligentvillagers.lawyer";
            case "prosecutor" -> "job.intelligentvillagers.prosecutor";
            case "jury" -> "job.intelligentvillagers.jury";
            case "banker" -> "job.intelligentvillagers.banker";
            case "scholar" -> "job.intelligentvillagers.scholar";
            case "chef" -> "job.intelligentvillagers.chef";
            case "waiter" -> "job.intelligentvillagers.waiter";
            case "tailor" -> "job.intelligentvillagers.tailor";
            case "postman" -> "job.intelligentvillagers.postman";
            case "pirate" -> "job.intelligentvillagers.pirate";
            case "pilot" -> "job.intelligentvillagers.pilot";
            case "waterpurifier" -> "job.intelligentvillagers.waterpurifier";
            case "ticketseller" -> "job.intelligentvillagers.ticketseller";
            case "citizen" -> "job.intelligentvillagers.citizen";
            default -> null;
        };
        // Unknown jobs are shown as the raw input, keeping its original case.
        return key != null ? Component.translatable(key).getString() : profession;
    }
}
