/*
 * Defines the commands a citizen can be given: the abstract base stores an action category and an
 * optional free-text description, and each nested static subclass fixes its category in its
 * constructor and carries that command's parameters. Code that receives a CitizenAction can switch
 * on getType() and cast to the matching subclass to read its parameters. The parameter fields are
 * final and set once. BrewPotion, BuildRedstone and PlanHouse also own a growable list, which
 * starts empty and is filled through an add method after construction.
 */
package com.fenravan.iv.citizen.action;

import net.minecraft.core.BlockPos;

/**
 * Citizen Action System
 * 
 * Defines all possible actions that citizens can perform in game
 * 
 */
public abstract class CitizenAction {
    /**
     * Final and supplied only by a subclass constructor, so each subclass always reports the same
     * category.
     */
    protected final ActionType type;
    /**
     * No constructor assigns this, so it stays null until setDescription is called, and readers
     * must allow for that.
     */
    protected String description;
    
    /**
     * Callers build actions through the nested subclasses, because the class is abstract and only
     * they pass the category in.
     */
    public CitizenAction(ActionType type) {
        this.type = type;
    }
    
    public ActionType getType() { return type; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    /**
     * Categories are grouped by comment only; the groups have no effect on the enum. UNKNOWN has
     * no nested class in this file and can serve as a catch-all category.
     */
    public enum ActionType {
        // Movement
        MOVE_TO, FOLLOW_PLAYER, GO_HOME,
        
        // Resources
        GATHER_RESOURCE, BUILD_STRUCTURE, CRAFT_ITEM,
        BREW_POTION,
        
        // Interaction
        PLACE_BLOCK, BREAK_BLOCK, USE_ITEM, GIVE_ITEM,
        TAKE_ITEM,
        
        // Activities
        EXPLORE_AREA, GUARD_POSITION, FARM, RANCH, FISH,
        TRADE,
        
        // Social
        SLEEP, EAT, DRINK, CHAT,
        
        // Learning
        LEARN_RECIPE, RESEARCH_MOD,
        
        // Advanced
        BUILD_REDSTONE, PLAN_HOUSE,
        
        // Design and building
        GENERATE_DESIGN, PLAN_BUILD, CHECK_RESOURCES,
        SEARCH_CHESTS, CONFIRM_BUILD, BUILD_BLUEPRINT,
        
        // Special
        UNKNOWN
    }
    
    /**
     * Holds a destination block and a speed value, taken as given with no range check.
     */
    public static class MoveTo extends CitizenAction {
        private final BlockPos target;
        private final double speed;
        
        public MoveTo(BlockPos target, double speed) {
            super(ActionType.MOVE_TO);
            this.target = target;
            this.speed = speed;
        }
        
        public BlockPos getTarget() { return target; }
        public double getSpeed() { return speed; }
    }
    
    public static class FollowPlayer extends CitizenAction {
        private final String playerName;
        private final double distance;
        
        /**
         * Targets a player by name rather than by entity reference. The distance is stored
         * unchecked, so zero or negative values pass through unchanged.
         */
        public FollowPlayer(String playerName, double distance) {
            super(ActionType.FOLLOW_PLAYER);
            this.playerName = playerName;
            this.distance = distance;
        }
        
        public String getPlayerName() { return playerName; }
        public double getDistance() { return distance; }
    }
    
    /**
     * Combines what to collect and how much with where to look: a centre block and a radius in
     * blocks around it.
     */
    public static class GatherResource extends CitizenAction {
        private final ResourceType resourceType;
        private final int amount;
        private final BlockPos searchCenter;
        private final int searchRadius;
        
        /**
         * This enum is local to gathering and separate from ActionType and from the structure
         * enums below.
         */
        public enum ResourceType {
            WOOD, STONE, IRON, GOLD, DIAMOND, COAL, FOOD, 
            WHEAT, CARROTS, POTATOES, WOOL, LEATHER
        }
        
        /**
         * Nothing checks amount or searchRadius, so zero or negative values are stored unchanged.
         */
        public GatherResource(ResourceType resourceType, int amount, BlockPos searchCenter, int searchRadius) {
            super(ActionType.GATHER_RESOURCE);
            this.resourceType = resourceType;
            this.amount = amount;
            this.searchCenter = searchCenter;
            this.searchRadius = searchRadius;
        }
        
        public ResourceType getResourceType() { return resourceType; }
        public int getAmount() { return amount; }
        public BlockPos getSearchCenter() { return searchCenter; }
        public int getSearchRadius() { return searchRadius; }
    }
    
    /**
     * Carries both a structure category and a blueprint name. For CUSTOM the name is the only
     * detail that tells structures apart.
     */
    public static class BuildStructure extends CitizenAction {
        private final StructureType structureType;
        private final BlockPos location;
        private final String blueprintName;
        
        /**
         * FARM here is a structure kind, distinct from the FARM action type and the FARM redstone
         * type.
         */
        public enum StructureType {
            HOUSE, BARN, TOWER, WALL, BRIDGE, FARM, MINE, CUSTOM
        }
        
        public BuildStructure(StructureType structureType, BlockPos location, String blueprintName) {
            super(ActionType.BUILD_STRUCTURE);
            this.structureType = structureType;
            this.location = location;
            this.blueprintName = blueprintName;
        }
        
        public StructureType getStructureType() { return structureType; }
        public BlockPos getLocation() { return location; }
        public String getBlueprintName() { return blueprintName; }
    }

    // ===== Additional structured actions =====

    public static class CraftItem extends CitizenAction {
        /**
         * The item is named by its namespaced registry id, not by an item instance.
         */
        private final net.minecraft.resources.ResourceLocation itemId;
        private final int amount;
        private final boolean needsCraftingTable;

        /**
         * The needsCraftingTable flag is passed in by the caller; this class does not work it out
         * from the item.
         */
        public CraftItem(net.minecraft.resources.ResourceLocation itemId, int amount, boolean needsCraftingTable) {
            super(ActionType.CRAFT_ITEM);
            this.itemId = itemId;
            this.amount = amount;
            this.needsCraftingTable = needsCraftingTable;
        }

        public net.minecraft.resources.ResourceLocation getItemId() { return itemId; }
        public int getAmount() { return amount; }
        public boolean needsCraftingTable() { return needsCraftingTable; }
    }

    /**
     * Only the potion name and count are set at construction; ingredients are added afterwards.
     */
    public static class BrewPotion extends CitizenAction {
        private final String potionType;
        private final int amount;
        private final java.util.List<net.minecraft.resources.ResourceLocation> ingredients;

        public BrewPotion(String potionType, int amount) {
            super(ActionType.BREW_POTION);
            this.potionType = potionType;
            this.amount = amount;
            this.ingredients = new java.util.ArrayList<>();
        }

        public String getPotionType() { return potionType; }
        public int getAmount() { return amount; }
        /**
         * Returns the internal list itself, so changes a caller makes to it also change this
         * action.
         */
        public java.util.List<net.minecraft.resources.ResourceLocation> getIngredients() { return ingredients; }
        /**
         * Appends without checking for duplicates, so adding the same ingredient twice lists it
         * twice.
         */
        public void addIngredient(net.minecraft.resources.ResourceLocation ingredient) { this.ingredients.add(ingredient); }
    }

    /**
     * Pairs a single target position with the registry id of the block to place there.
     */
    public static class PlaceBlock extends CitizenAction {
        private final BlockPos position;
        private final net.minecraft.resources.ResourceLocation blockId;

        public PlaceBlock(BlockPos position, net.minecraft.resources.ResourceLocation blockId) {
            super(ActionType.PLACE_BLOCK);
            this.position = position;
            this.blockId = blockId;
        }

        public BlockPos getPosition() { return position; }
        public net.minecraft.resources.ResourceLocation getBlockId() { return blockId; }
    }
    
    // ===== ADVANCED ACTIONS =====
    
    /**
     * Build redstone circuits (doors, lamps, farms)
     */
    public static class BuildRedstone extends CitizenAction {
        private final RedstoneType redstoneType;
        private final BlockPos location;
        /**
         * Filled only through addComponent, in call order. The location field is a separate anchor
         * position.
         */
        private final java.util.List<BlockPos> componentPositions;
        
        public enum RedstoneType {
            DOOR, LAMP, PISTON_DOOR, FARM, TRAP, CLOCK, CUSTOM
        }
        
        public BuildRedstone(RedstoneType redstoneType, BlockPos location) {
            super(ActionType.BUILD_REDSTONE);
            this.redstoneType = redstoneType;
            this.location = location;
            this.componentPositions = new java.util.ArrayList<>();
        }
        
        public RedstoneType getRedstoneType() { return redstoneType; }
        public BlockPos getLocation() { return location; }
        /**
         * Like BrewPotion's ingredients, this exposes the live list rather than a copy.
         */
        public java.util.List<BlockPos> getComponentPositions() { return componentPositions; }
        public void addComponent(BlockPos pos) { this.componentPositions.add(pos); }
    }
    
    /**
     * Plan and initiate house building
     */
    public static class PlanHouse extends CitizenAction {
        /**
         * Width, height and depth are stored as given; no minimum, maximum or sign check is
         * applied.
         */
        private final int width;
        private final int height;
        private final int depth;
        private final String style;
        private final java.util.List<String> features;
        
        public PlanHouse(int width, int height, int depth, String style) {
            super(ActionType.PLAN_HOUSE);
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.style = style;
            this.features = new java.util.ArrayList<>();
        }
        
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getDepth() { return depth; }
        public String getStyle() { return style; }
        /**
         * Returns the backing list, so a caller can also add or remove features directly.
         */
        public java.util.List<String> getFeatures() { return features; }
        public void addFeature(String feature) { this.features.add(feature); }
    }
    
    // ===== DESIGN AND BUILDING ACTIONS =====
    
    /**
     * Plan a building from an Ollama response
     */
    public static class PlanBuild extends CitizenAction {
        /**
         * Holds the unparsed response text; this class does no parsing or validation of it.
         */
        private final String ollamaResponse;
        private final net.minecraft.core.BlockPos buildLocation;
        private final String designName;
        private final String designStyle;
        
        public PlanBuild(String ollamaResponse, net.minecraft.core.BlockPos buildLocation, 
                        String designName, String designStyle) {
            super(ActionType.PLAN_BUILD);
            this.ollamaResponse = ollamaResponse;
            this.buildLocation = buildLocation;
            this.designName = designName;
            this.designStyle = designStyle;
        }
        
        public String getOllamaResponse() { return ollamaResponse; }
        public net.minecraft.core.BlockPos getBuildLocation() { return buildLocation; }
        public String getDesignName() { return designName; }
        public String getDesignStyle() { return designStyle; }
    }
    
    /**
     * Check available resources, optionally searching chests within a chunk radius
     */
    public static class CheckResources extends CitizenAction {
        /**
         * The radius is kept even when searchChests is false, so readers should check the flag
         * before using it.
         */
        private final int chunkRadiusForChests;
        private final boolean searchChests;
        
        public CheckResources(int chunkRadiusForChests, boolean searchChests) {
            super(ActionType.CHECK_RESOURCES);
            this.chunkRadiusForChests = chunkRadiusForChests;
            this.searchChests = searchChests;
        }
        
        public int getChunkRadiusForChests() { return chunkRadiusForChests; }
        public boolean shouldSearchChests() { return searchChests; }
    }
    
    /**
     * Search for chests within specified chunk radius
     */
    public static class SearchChests extends CitizenAction {
        /**
         * The radius counts chunks, not blocks, unlike GatherResource's block radius.
         */
        private final int chunkRadius;
        
        public SearchChests(int chunkRadius) {
            super(ActionType.SEARCH_CHESTS);
            this.chunkRadius = chunkRadius;
        }
        
        public int getChunkRadius() { return chunkRadius; }
    }
    
    /**
     * Generate a design for a purpose at a build location
     */
    public static class GenerateDesign extends CitizenAction {
        private final net.minecraft.core.BlockPos buildLocation;
        private final String purpose;
        private final String resourceContext;   // What resources are available
        /**
         * Can be the same name later passed to BuildBlueprint, but nothing here links the two.
         */
        private final String designName;
        
        public GenerateDesign(net.minecraft.core.BlockPos buildLocation, String purpose, 
                            String resourceContext, String designName) {
            super(ActionType.GENERATE_DESIGN);
            this.buildLocation = buildLocation;
            this.purpose = purpose;
            this.resourceContext = resourceContext;
            this.designName = designName;
        }
        
        public net.minecraft.core.BlockPos getBuildLocation() { return buildLocation; }
        public String getPurpose() { return purpose; }
        public String getResourceContext() { return resourceContext; }
        public String getDesignName() { return designName; }
    }
    
    /**
     * Build a named blueprint at a location
     */
    public static class BuildBlueprint extends CitizenAction {
        private final String blueprintName;
        private final net.minecraft.core.BlockPos buildLocation;
        /**
         * Two independent flags that the builder can read to decide whether to place redstone
         * parts and fluids.
         */
        private final boolean includeRedstone;
        private final boolean includeFluids;
        
        public BuildBlueprint(String blueprintName, net.minecraft.core.BlockPos buildLocation, 
                            boolean includeRedstone, boolean includeFluids) {
            super(ActionType.BUILD_BLUEPRINT);
            this.blueprintName = blueprintName;
            this.buildLocation = buildLocation;
            this.includeRedstone = includeRedstone;
            this.includeFluids = includeFluids;
        }
        
        public String getBlueprintName() { return blueprintName; }
        public net.minecraft.core.BlockPos getBuildLocation() { return buildLocation; }
        /**
         * Accessors are named after the flags without a get or is prefix.
         */
        public boolean includeRedstone() { return includeRedstone; }
        public boolean includeFluids() { return includeFluids; }
    }
}
