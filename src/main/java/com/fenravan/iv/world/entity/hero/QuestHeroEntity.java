/*
 * Implements a hero that gives each player one quest at a time and pays it out on a later
 * right-click. Quests are kept in an in-memory map keyed by player UUID. A click with no entry
 * creates a quest, a click on a completed entry pays the reward and removes it, and any other
 * click reports progress. Each behaviour tick advances a day counter that empties the map when it
 * runs out, then scans all entries to mark finished ones. Payment parses the reward text into a
 * currency amount and hero points, which go to a town hall found by city ownership or, failing
 * that, by distance.
 */
package com.fenravan.iv.world.entity.hero;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.LoggerFactory;

/**
 * QUEST Hero - Gives missions and rewards
 * Special ability: Provides quests for currency and hero points
 */
public class QuestHeroEntity extends HeroEntity {
    
    /**
     * Shared by all quest heroes for picking names and quest types. The completion roll uses the
     * entity's own random instead.
     */
    private static final Random RANDOM = new Random();
    /**
     * Holds at most one quest per player UUID for this hero. Entries are created in showQuestMenu,
     * removed when claimed and all dropped by refreshQuests.
     */
    private final Map<UUID, ActiveQuest> activeQuests = new HashMap<>();
    /**
     * Counts calls to tickHeroBehavior and is reset to 0 each time it reaches the interval.
     */
    private int questRefreshTimer = 0;
    private static final int QUEST_REFRESH_INTERVAL = 24000; // 1 Minecraft day
    
    // Hero names for Quest heroes
    private static final String[] QUEST_HERO_NAMES = {
        "Wolfram der Geschichtenerzähler", "Hildegard die Abenteurerin", "Gottfried der Questgeber",
        "Mechthild die Lehrerin", "Walther der Weise", "Irmgard die Mentorin",
        "Hartmann der Reisende", "Gisela die Orakel"
    };
    
    public QuestHeroEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
    
    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Lower numbers win in the goal selector, so these idle goals give way to any goal
        // registered with a smaller priority.
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.5D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    public HeroType getHeroType() {
        return HeroType.QUEST;
    }

    @Override
    protected String generateHeroName() {
        // Pick a random name from the quest hero name pool
        return QUEST_HERO_NAMES[RANDOM.nextInt(QUEST_HERO_NAMES.length)];
    }

    @Override
    protected void tickHeroBehavior() {
        // Quests are wiped on every 24000th behaviour tick, so a quest handed out just before the
        // wipe is lost along with all the others, completed or not.
        questRefreshTimer++;
        if (questRefreshTimer >= QUEST_REFRESH_INTERVAL) {
            questRefreshTimer = 0;
            refreshQuests();
        }

        // Check quest completions
        checkQuestCompletion();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the server side with a ServerPlayer opens the menu. The client and any other player
        // type get PASS.
        if (!this.level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            showQuestMenu(serverPlayer);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Quest menu for players
     */
    private void showQuestMenu(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        ActiveQuest quest = activeQuests.get(playerUUID);
        
        // On the first click, the new quest is stored before the message is sent, so later clicks
        // find it.
        if (quest == null) {
            // Generate new quest for player
            quest = generateQuest(player);
            activeQuests.put(playerUUID, quest);
            player.sendSystemMessage(Component.literal(
                "§6[" + getHeroName() + "] §eIch habe eine Quest für dich!\n" +
                "§7" + quest.description + "\n" +
                "§aZiel: §f" + quest.objective + "\n" +
                "§6Belohnung: §e" + quest.reward
            ));
        } else if (quest.isCompleted) {
            // Claim reward
            giveReward(player, quest);
            // Removing the entry after payment lets the next click create a new quest.
            activeQuests.remove(playerUUID);
            player.sendSystemMessage(Component.literal(
                "§6[" + getHeroName() + "] §aGut gemacht! Hier ist deine Belohnung!"
            ));
        } else {
            // Show progress
            player.sendSystemMessage(Component.literal(
                "§6[" + getHeroName() + "] §eAktuelle Quest:\n" +
                "§7" + quest.description + "\n" +
                "§aFortschritt: §f" + quest.progress + "/" + quest.goal
            ));
        }
    }

    /**
     * Generate random quest for player
     */
    private ActiveQuest generateQuest(ServerPlayer player) {
        // Each of the four quest types is equally likely.
        QuestType type = QuestType.values()[RANDOM.nextInt(QuestType.values().length)];
        
        return switch (type) {
            // Arguments are title, description, objective, goal and reward text. The reward text
            // must keep the form "<amount> V + <points> Hero Points", because giveReward reads
            // words 0 and 3.
            case GATHER_RESOURCES -> new ActiveQuest(
                "Sammle Ressourcen",
                "Sammle 64 Holzstämme",
                "64 Holzstämme",
                64,
                "5000 V + 10 Hero Points"
            );
            case KILL_MONSTERS -> new ActiveQuest(
                "Jage Monster",
                "Töte 20 Monster",
                "20 Monster",
                20,
                "8000 V + 15 Hero Points"
            );
            case BUILD_STRUCTURE -> new ActiveQuest(
                "Baue ein Gebäude",
                "Baue ein Haus mit mindestens 50 Blöcken",
                "50 Blöcke platzieren",
                50,
                "10000 V + 20 Hero Points"
            );
            case TRADE -> new ActiveQuest(
                "Handel treiben",
                "Verkaufe Waren im Wert von 10000 V",
                "10000 V Handelswert",
                10000,
                "15000 V + 25 Hero Points"
            );
        };
    }

    /**
     * Check quest completions
     */
    private void checkQuestCompletion() {
        // Entries are only changed here, never removed, so each quest object carries its own
        // completed flag.
        Iterator<ActiveQuest> iterator = activeQuests.values().iterator();
        
        while (iterator.hasNext()) {
            ActiveQuest quest = iterator.next();
            boolean questComplete = false;
            
            // Check if quest goal has been met
            if (quest.progress >= quest.goal) {
                questComplete = true;
            } else {
                // Objectives containing these words count as done at a fraction of the goal. For a
                // goal of 50, the 0.8 factor needs 40 and the halving branch needs 25, the latter
                // using integer division.
                if (quest.objective.contains("war")) {
                    questComplete = quest.progress >= quest.goal * 0.8;
                } else if (quest.objective.contains("reputation")) {
                    questComplete = quest.progress >= quest.goal / 2;
                } else if (quest.objective.contains("job")) {
                    questComplete = quest.progress >= quest.goal * 0.8;
                } else {
                    // Fallback: Slow background progression
                    if (this.random.nextDouble() < 0.001) { // 0.1% chance per tick
                        // Each tick has a 0.001 chance of adding 5. A 64-log quest needs 13 hits
                        // (65 >= 64), about 13000 ticks on average.
                        quest.progress += 5;
                        questComplete = quest.progress >= quest.goal;
                    }
                }
            }
            
            // A finished quest is marked completed, so the player's next click claims the reward.
            if (questComplete && !quest.isCompleted) {
                // Mark completed quest
                quest.isCompleted = true;
                // The isCompleted check limits this log to once per quest, even though completed
                // entries stay in the map and are scanned again each tick.
                LoggerFactory.getLogger(QuestHeroEntity.class).info(
                    "Quest completed: {} (Objective: {})", quest.title, quest.objective
                );
            }
        }
    }

    /**
     * Give quest reward to player
     */
    private void giveReward(ServerPlayer player, ActiveQuest quest) {
        // Give currency
        String[] rewardParts = quest.reward.split(" ");
        // For "5000 V + 10 Hero Points", splitting on spaces gives 5000 at index 0 and 10 at index
        // 3. The currency is added straight to the player's balance.
        OnlineSafeCurrencyV39.addBalance(player, Long.parseLong(rewardParts[0]));
        
        // Give hero points to player's city
        var reputation = CityReputationSystem.get((ServerLevel) this.level());
        // Hero points are credited only if a town hall position is found. The currency and
        // experience are granted either way.
        BlockPos townHallPos = findPlayerTownHall(player);
        if (townHallPos != null) {
            reputation.addHeroPoints(townHallPos, Long.parseLong(rewardParts[3]));
        }
        
        // Add experience
        addExperience(100L);
    }
    
    /**
     * Find player's town hall position for reward distribution
     * Uses CityDataManager to query city ownership
     *
     * @param player The player to find town hall for
     * @return Position of player's town hall, or null if not found
     */
    private BlockPos findPlayerTownHall(ServerPlayer player) {
        // The cast holds because this method is reached only through the server branch of
        // mobInteract.
        ServerLevel serverLevel = (ServerLevel) this.level();
        
        // PRIMARY: Query CityDataManager for player ownership
        try {
            CityDataManager cityManager = 
                CityDataManager.getInstance(serverLevel);
            
            UUID playerUUID = player.getUUID();
            
            // Check all cities for owner match
            for (City city : cityManager.getAllCities()) {
                // The player's UUID is the receiver, so a city with a null owner id does not
                // match. Cities are scanned in the manager's order, and the first owned city with
                // a non-null town hall wins.
                if (playerUUID.equals(city.getOwnerId())) {
                    BlockPos townHallPos = city.getTownHallPos();
                    if (townHallPos != null) {
                        LoggerFactory.getLogger(QuestHeroEntity.class).debug(
                            "[QuestHero] Found player's TownHall at {} for city {}", 
                            townHallPos, city.getCityId()
                        );
                        return townHallPos;
                    }
                }
            }
            
            // No owned city found
            LoggerFactory.getLogger(QuestHeroEntity.class).debug(
                "[QuestHero] No owned city found for player {}, using fallback search",
                player.getName().getString()
            );
        } catch (Exception e) {
            // Any exception from the ownership lookup is logged, and the code moves on to the
            // distance search instead of failing the reward.
            LoggerFactory.getLogger(QuestHeroEntity.class).warn(
                "[QuestHero] Error querying CityDataManager: {}, using fallback",
                e.getMessage()
            );
        }
        
        // FALLBACK: Find nearest town hall
        BlockPos nearest = null;
        // Squared distances keep the same order without a square root. The search returns null
        // when the registry has no town halls.
        double nearestDist = Double.MAX_VALUE;
        
        TownHallRegistry registry = 
            TownHallRegistry.get(serverLevel);
        
        for (BlockPos pos : registry.getAllTownHalls()) {
            double dist = pos.distSqr(player.blockPosition());
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = pos;
            }
        }
        
        // The result may be a town hall of a city the player does not own, since the fallback
        // considers only distance.
        return nearest;
    }

    /**
     * Refresh quest pool
     */
    private void refreshQuests() {
        // Clearing also discards completed but unclaimed quests, so their rewards can no longer be
        // collected.
        activeQuests.clear(); // Reset all quests for fresh ones
    }

    @Override
    public String getAbilityDescription() {
        return "§6Spezialfähigkeit: §eQuest-Geber\n" +
               "§7Gibt tägliche Quests mit wertvollen Belohnungen\n" +
               "§7Belohnungen: V, Hero Points, Items\n" +
               "§7Rechtsklick um Quests anzunehmen";
    }

    @Override
    public long getRecruitmentCost() {
        return 60000L; // 60k
    }

    @Override
    public long getHeroPointCost() {
        return 300L; // 300 points
    }

    // ========== INNER CLASSES ==========
    
    private enum QuestType {
        GATHER_RESOURCES,
        KILL_MONSTERS,
        BUILD_STRUCTURE,
        TRADE
    }
    
    /**
     * Mutable holder: progress and isCompleted change in checkQuestCompletion, while giveReward
     * reads the reward text by word position.
     */
    private static class ActiveQuest {
        String title;
        String description;
        String objective;
        int goal;
        int progress = 0;
        String reward;
        boolean isCompleted = false;

        ActiveQuest(String title, String description, String objective, int goal, String reward) {
            this.title = title;
            this.description = description;
            this.objective = objective;
            this.goal = goal;
            this.reward = reward;
        }
    }
}
