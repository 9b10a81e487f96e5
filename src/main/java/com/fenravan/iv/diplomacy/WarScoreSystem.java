package com.fenravan.iv.diplomacy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * War Score System
 * Tracks military achievements in wars to determine victory and peace treaty costs
 */
public class WarScoreSystem {
    // War ID -> War Score
    private final Map<String, WarScore> warScores = new HashMap<>();

    // Constants for war score points
    private static final int DECISIVE_VICTORY_THRESHOLD = 1000;
    /**
     * Bands on the absolute score gap: under 200 is a stalemate, 200–499 a minor victory, 500–999
     * a victory and 1000 or more decisive.
     */
    private static final int VICTORY_THRESHOLD = 500;
    private static final int MINOR_VICTORY_THRESHOLD = 200;

    // Constants for actions
    private static final int SIEGE_VICTORY_SCORE = 100;
    private static final int RAID_SUCCESS_SCORE = 50;
    private static final int BATTLE_VICTORY_SCORE = 75;
    private static final int TERRITORY_CAPTURE_SCORE = 150;

    /**
     * Get or create the war score between two players
     */
    public WarScore getOrCreateWarScore(UUID player1, UUID player2) {
        // The id is order-independent, so (A,B) and (B,A) share one record; player1/player2 inside
        // it keep the order from the first creation.
        String warId = createWarId(player1, player2);
        return warScores.computeIfAbsent(warId, k -> new WarScore(player1, player2));
    }

    /**
     * Add war score for a siege victory
     */
    public void addSiegeVictory(UUID winner, UUID loser) {
        WarScore score = getOrCreateWarScore(winner, loser);
        score.addScore(winner, SIEGE_VICTORY_SCORE);
    }

    /**
     * Add war score for a raid success
     */
    public void addRaidSuccess(UUID raider, UUID target) {
        WarScore score = getOrCreateWarScore(raider, target);
        score.addScore(raider, RAID_SUCCESS_SCORE);
    }

    /**
     * Add war score for a battle victory
     */
    public void addBattleVictory(UUID winner, UUID loser, int troopsKilled) {
        WarScore score = getOrCreateWarScore(winner, loser);
        // Add base score plus bonus based on troops killed
        int bonusScore = Math.min(100, troopsKilled / 10);
        score.addScore(winner, BATTLE_VICTORY_SCORE + bonusScore);
    }

    /**
     * Add war score for territory captured
     */
    public void addTerritoryCapture(UUID capturer, UUID owner) {
        WarScore score = getOrCreateWarScore(capturer, owner);
        score.addScore(capturer, TERRITORY_CAPTURE_SCORE);
    }

    /**
     * Get the war score between two players
     */
    public WarScore getWarScore(UUID player1, UUID player2) {
        String warId = createWarId(player1, player2);
        return warScores.get(warId);
    }

    /**
     * Determine the outcome of the war based on the score difference
     */
    public WarOutcome determineOutcome(UUID player1, UUID player2) {
        WarScore score = getWarScore(player1, player2);
        if (score == null) {
            return WarOutcome.STALEMATE;
        }

        // Positive means the stored player1 leads. That is the first-created order, not the order
        // of the arguments here, so P1/P2 may refer to the second argument.
        int scoreDiff = score.getScoreDifference();

        if (Math.abs(scoreDiff) < MINOR_VICTORY_THRESHOLD) {
            return WarOutcome.STALEMATE;
        } else if (Math.abs(scoreDiff) < VICTORY_THRESHOLD) {
            return scoreDiff > 0 ? WarOutcome.MINOR_VICTORY_P1 : WarOutcome.MINOR_VICTORY_P2;
        } else if (Math.abs(scoreDiff) < DECISIVE_VICTORY_THRESHOLD) {
            return scoreDiff > 0 ? WarOutcome.VICTORY_P1 : WarOutcome.VICTORY_P2;
        } else {
            return scoreDiff > 0 ? WarOutcome.DECISIVE_VICTORY_P1 : WarOutcome.DECISIVE_VICTORY_P2;
        }
    }

    /**
     * Calculate the cost of a peace treaty based on war score
     * The cost grows with the score difference
     */
    public long calculatePeaceTreatyCost(UUID loser, UUID winner) {
        WarScore score = getWarScore(loser, winner);
        if (score == null) {
            return 1000L; // Default minimum cost
        }

        // The cost uses the absolute gap, so it is the same whichever side leads. For example a
        // gap of 300 gives 1000 + 3000 = 4000.
        int scoreDiff = Math.abs(score.getScoreDifference());
        // Base cost of 1000 plus 10 per score point difference
        return 1000L + (scoreDiff * 10L);
    }

    /**
     * Reset war score between two players
     */
    public void resetWarScore(UUID player1, UUID player2) {
        String warId = createWarId(player1, player2);
        warScores.remove(warId);
    }

    /**
     * Get all war scores
     */
    public Collection<WarScore> getAllWarScores() {
        // Live view of the map's values; removals through it affect the stored scores.
        return warScores.values();
    }

    /**
     * Create a unique war ID from two player UUIDs
     */
    private String createWarId(UUID player1, UUID player2) {
        // Ensure consistent ordering
        if (player1.compareTo(player2) < 0) {
            return player1.toString() + "_" + player2.toString();
        } else {
            return player2.toString() + "_" + player1.toString();
        }
    }

    /**
     * Outcome of a war based on score
     */
    public enum WarOutcome {
        DECISIVE_VICTORY_P1,
        VICTORY_P1,
        MINOR_VICTORY_P1,
        STALEMATE,
        MINOR_VICTORY_P2,
        VICTORY_P2,
        DECISIVE_VICTORY_P2
    }

    /**
     * Represents a war score between two players
     */
    public static class WarScore {
        private final UUID player1;
        private final UUID player2;
        private int player1Score;
        private int player2Score;
        private final long startTime;

        public WarScore(UUID player1, UUID player2) {
            this.player1 = player1;
            this.player2 = player2;
            this.player1Score = 0;
            this.player2Score = 0;
            this.startTime = System.currentTimeMillis();
        }

        private WarScore(UUID player1, UUID player2, int player1Score, int player2Score, long startTime) {
            this.player1 = player1;
            this.player2 = player2;
            this.player1Score = player1Score;
            this.player2Score = player2Score;
            this.startTime = startTime;
        }

        /**
         * Points for a player who is neither side of this war are silently ignored.
         */
        public void addScore(UUID player, int score) {
            if (player.equals(player1)) {
                // Plain int addition with no cap; very large totals would wrap.
                player1Score += score;
            } else if (player.equals(player2)) {
                player2Score += score;
            }
        }

        public int getScore(UUID player) {
            if (player.equals(player1)) {
                return player1Score;
            } else if (player.equals(player2)) {
                return player2Score;
            }
            return 0;
        }

        public int getScoreDifference() {
            return player1Score - player2Score;
        }

        public UUID getPlayer1() {
            return player1;
        }

        public UUID getPlayer2() {
            return player2;
        }

        public int getPlayer1Score() {
            return player1Score;
        }

        public int getPlayer2Score() {
            return player2Score;
        }

        public long getStartTime() {
            return startTime;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player1", player1);
            tag.putUUID("Player2", player2);
            tag.putInt("Player1Score", player1Score);
            tag.putInt("Player2Score", player2Score);
            tag.putLong("StartTime", startTime);
            return tag;
        }

        public static WarScore load(CompoundTag tag) {
            return new WarScore(
                    tag.getUUID("Player1"),
                    tag.getUUID("Player2"),
                    tag.getInt("Player1Score"),
                    tag.getInt("Player2Score"),
                    tag.getLong("StartTime"));
        }
    }

    /**
     * Save the war score system to NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();

        ListTag scoresList = new ListTag();
        for (WarScore score : warScores.values()) {
            scoresList.add(score.save());
        }

        tag.put("WarScores", scoresList);
        return tag;
    }

    /**
     * Load the war score system from NBT
     */
    public void load(CompoundTag tag) {
        warScores.clear();

        if (tag.contains("WarScores")) {
            ListTag scoresList = tag.getList("WarScores", Tag.TAG_COMPOUND);
            for (int i = 0; i < scoresList.size(); i++) {
                CompoundTag scoreTag = scoresList.getCompound(i);
                WarScore score = WarScore.load(scoreTag);
                // The key is rebuilt from the stored players, so it matches what
                // getOrCreateWarScore computes.
                String warId = createWarId(score.getPlayer1(), score.getPlayer2());
                warScores.put(warId, score);
            }
        }
    }

    /**
     * Reset all war scores
     */
    public void reset() {
        warScores.clear();
    }
}
