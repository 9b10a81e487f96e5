/*
 * Lists the animations the villager renderers can play, each with a string id and a length in
 * ticks. The id prefix (idle_, work_, combat_, guard_, npc_) is what the classification methods
 * test, and the full id is what SimpleVillagerAnimator switches on, so renaming an id affects
 * both. getJobAnimations maps each VillagerProfession to a newly built ordered array that
 * VillagerAnimationController cycles through. getRandomIdleVariation supplies the idle animations
 * that the controller falls back to.
 */
package com.fenravan.iv.client.render.villager;

public enum VillagerAnimationType {
    
    // ========== IDLE & PASSIVE ANIMATIONS (Variations) ==========
    IDLE_DEFAULT("idle_default", 60),
    IDLE_BORED("idle_bored", 80),
    IDLE_THINKING("idle_thinking", 100),
    IDLE_LOOKING_AROUND("idle_looking_around", 90),
    IDLE_FIDGETING("idle_fidgeting", 70),
    
    /**
     * WALKING and RUNNING match none of the prefix checks and have no arm motion.
     */
    WALKING("walking", 0),
    RUNNING("running", 0),
    
    // ========== WORKING ANIMATIONS - PER JOB ==========
    // Lumberjack: Axe swinging (45 tick loop)
    WORKING_LUMBERJACK_AXE_SWING("work_lumberjack_axe", 45),
    /**
     * This has a work_ id, so isWorkAnimation is true for it despite the name.
     */
    WORKING_LUMBERJACK_IDLE("work_lumberjack_idle", 30),
    
    // Farmer: Hoe motion, planting, harvesting (50 tick loop)
    WORKING_FARMER_HOE("work_farmer_hoe", 50),
    WORKING_FARMER_PLANT("work_farmer_plant", 40),
    WORKING_FARMER_HARVEST("work_farmer_harvest", 55),
    
    // Miner: Pickaxe swings, digging (50 tick loop)
    WORKING_MINER_PICKAXE("work_miner_pick", 50),
    WORKING_MINER_DIG("work_miner_dig", 40),
    
    // Rancher: Feeding animals, petting (45 tick loop)
    WORKING_RANCHER_FEED("work_rancher_feed", 45),
    WORKING_RANCHER_PET("work_rancher_pet", 35),
    
    // Builder: Placing blocks (40 tick loop)
    WORKING_BUILDER_PLACE_BLOCK("work_builder_place", 40),
    WORKING_BUILDER_MEASURE("work_builder_measure", 50),
    
    // Autosorter: Item sorting, chest organizing (35 tick loop)
    WORKING_AUTOSORTER_SORT("work_autosorter_sort", 35),
    WORKING_AUTOSORTER_ORGANIZE("work_autosorter_org", 45),
    
    // Transporter: Carrying items (variable)
    WORKING_TRANSPORTER_CARRY("work_transporter_carry", 0),
    /**
     * CARRY just above has duration 0, so once the controller reaches it in the transporter
     * sequence, it stays there until another animation is queued.
     */
    WORKING_TRANSPORTER_LOAD("work_transporter_load", 40),
    WORKING_TRANSPORTER_PLACE("work_transporter_place", 35),
    
    // ========== COMBAT ANIMATIONS (Military Classes) ==========
    // Melee Soldier
    COMBAT_MELEE_IDLE("combat_melee_idle", 60),
    /**
     * Among combat types, only COMBAT_MELEE_SWING, COMBAT_ARCHER_AIM and COMBAT_CROSSBOW_AIM have
     * an arm motion in SimpleVillagerAnimator; the rest rotate by 0.
     */
    COMBAT_MELEE_SWING("combat_melee_swing", 40),
    COMBAT_MELEE_THRUST("combat_melee_thrust", 35),
    
    // Archer
    COMBAT_ARCHER_AIM("combat_archer_aim", 50),
    COMBAT_ARCHER_SHOOT("combat_archer_shoot", 35),
    COMBAT_ARCHER_RELOAD("combat_archer_reload", 40),
    
    // Crossbow
    COMBAT_CROSSBOW_AIM("combat_crossbow_aim", 45),
    COMBAT_CROSSBOW_SHOOT("combat_crossbow_shoot", 30),
    COMBAT_CROSSBOW_RELOAD("combat_crossbow_reload", 50),
    
    // Guard
    GUARD_STANCE("guard_stance", 0),
    /**
     * isCombatAnimation also accepts these guard_ ids, although no profession's sequence includes
     * them.
     */
    GUARD_LOOKOUT("guard_lookout", 40),
    GUARD_PATROL("guard_patrol", 0),
    
    // ========== NPC-SPECIFIC ANIMATIONS ==========
    // Citizen: Social interactions
    CITIZEN_GREETING("npc_citizen_greeting", 30),
    /**
     * npc_ ids match none of the three prefix checks below.
     */
    CITIZEN_TRADING("npc_citizen_trading", 45),
    CITIZEN_RELAXING("npc_citizen_relax", 80),
    
    // Pirate
    PIRATE_THREATENING("npc_pirate_threat", 50),
    PIRATE_LAUGHING("npc_pirate_laugh", 40),
    PIRATE_INTIMIDATE("npc_pirate_intimidate", 60),
    
    // Merchant: Trading gestures
    MERCHANT_SELLING("npc_merchant_sell", 50),
    MERCHANT_HAGGLING("npc_merchant_haggle", 60),
    MERCHANT_DISPLAYING("npc_merchant_display", 35),
    
    // ========== SPECIAL ANIMATIONS ==========
    SITTING("sitting", 0),
    SITTING_IDLE("sitting_idle", 80),
    /**
     * STUNNED and DYING have zero length, so the controller holds them until something else is
     * queued.
     */
    STUNNED("stunned", 0),
    CELEBRATING("celebrating", 50),
    DYING("dying", 0);

    /**
     * SimpleVillagerAnimator matches this exactly, while the is* methods test only its prefix.
     */
    private final String id;
    /**
     * A value of zero or less means no loop: SimpleVillagerAnimator reports progress 0.5, and the
     * controller never ends it on its own.
     */
    private final int duration; // Duration in ticks for the animation

    VillagerAnimationType(String id, int duration) {
        this.id = id;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isWorkAnimation() {
        return id.startsWith("work_");
    }

    public boolean isCombatAnimation() {
        return id.startsWith("combat_") || id.startsWith("guard_");
    }

    /**
     * Only the five IDLE_ constants match; SITTING_IDLE begins with sitting_ and does not.
     */
    public boolean isIdleVariation() {
        return id.startsWith("idle_");
    }

    /**
     * Get a random idle variation
     */
    public static VillagerAnimationType getRandomIdleVariation() {
        // Holds the same five types that isIdleVariation accepts.
        VillagerAnimationType[] idleVariations = {
            IDLE_DEFAULT, IDLE_BORED, IDLE_THINKING, IDLE_LOOKING_AROUND, IDLE_FIDGETING
        };
        // Math.random() lies in [0, 1), so the index runs from 0 to 4; for example, 0.73 * 5 =
        // 3.65 truncates to 3, which is IDLE_LOOKING_AROUND.
        return idleVariations[(int) (Math.random() * idleVariations.length)];
    }

    /**
     * Get animation sequence for a specific profession
     */
    public static VillagerAnimationType[] getJobAnimations(VillagerProfession profession) {
        // The switch expression names every VillagerProfession constant and has no default, so the
        // compiler demands a case for any profession added later. Each array holds two or three
        // entries and is new on every call, so a caller can change its copy without affecting
        // others.
        return switch (profession) {
            case LUMBERJACK -> new VillagerAnimationType[]{
                WORKING_LUMBERJACK_AXE_SWING, WORKING_LUMBERJACK_IDLE
            };
            case FARMER -> new VillagerAnimationType[]{
                WORKING_FARMER_HOE, WORKING_FARMER_PLANT, WORKING_FARMER_HARVEST
            };
            case MINER -> new VillagerAnimationType[]{
                WORKING_MINER_PICKAXE, WORKING_MINER_DIG
            };
            case RANCHER -> new VillagerAnimationType[]{
                WORKING_RANCHER_FEED, WORKING_RANCHER_PET
            };
            case BUILDER -> new VillagerAnimationType[]{
                WORKING_BUILDER_PLACE_BLOCK, WORKING_BUILDER_MEASURE
            };
            case AUTOSORTER -> new VillagerAnimationType[]{
                WORKING_AUTOSORTER_SORT, WORKING_AUTOSORTER_ORGANIZE
            };
            case TRANSPORTER -> new VillagerAnimationType[]{
                WORKING_TRANSPORTER_CARRY, WORKING_TRANSPORTER_LOAD, WORKING_TRANSPORTER_PLACE
            };
            case SOLDIER_MELEE -> new VillagerAnimationType[]{
                COMBAT_MELEE_IDLE, COMBAT_MELEE_SWING, COMBAT_MELEE_THRUST
            };
            case SOLDIER_ARCHER -> new VillagerAnimationType[]{
                COMBAT_ARCHER_AIM, COMBAT_ARCHER_SHOOT, COMBAT_ARCHER_RELOAD
            };
            case SOLDIER_CROSSBOW -> new VillagerAnimationType[]{
                COMBAT_CROSSBOW_AIM, COMBAT_CROSSBOW_SHOOT, COMBAT_CROSSBOW_RELOAD
            };
            case CITIZEN -> new VillagerAnimationType[]{
                CITIZEN_GREETING, CITIZEN_TRADING, CITIZEN_RELAXING
            };
            case PIRATE -> new VillagerAnimationType[]{
                PIRATE_THREATENING, PIRATE_LAUGHING, PIRATE_INTIMIDATE
            };
            case MERCHANT -> new VillagerAnimationType[]{
                MERCHANT_SELLING, MERCHANT_HAGGLING, MERCHANT_DISPLAYING
            };
        };
    }
}
