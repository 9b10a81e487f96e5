// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names, registered under their ids; the game itself is not served here.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers each vanilla block this mod names under its id, built from a few shared property
 * presets, then gives every minecraft-namespace block a fixed set of tags worked out from its id
 * and class. Blocks that have state but no class of their own here go through stateful, which
 * hands their properties to Stateful's state definition through a thread-local, because that
 * definition is built inside the Block constructor. Strengths, light levels, defaults and tags
 * come from these presets and rules, unlike the game, where each block has its own values and tags
 * come from data packs.
 */
public final class Blocks {
    /**
     * Every wooden door here, acacia included, uses BlockSetType.OAK, while the game gives each
     * wood its own block set type.
     */
    public static final Block ACACIA_DOOR = register("acacia_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block ACACIA_FENCE = register("acacia_fence", new FenceBlock(solid().noOcclusion()));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(wood()));
    public static final Block ACACIA_PLANKS = register("acacia_planks", new Block(wood()));
    public static final Block ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(plant()));
    public static final Block ACACIA_SLAB = register("acacia_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block ACACIA_STAIRS = register("acacia_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block ACTIVATOR_RAIL = register("activator_rail", new PoweredRailBlock(plant()));
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable()));
    public static final Block ALLIUM = register("allium", new FlowerBlock(plant()));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block ANDESITE = register("andesite", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block ANVIL = register("anvil", stateful(solid().requiresCorrectToolForDrops(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block AZURE_BLUET = register("azure_bluet", new FlowerBlock(plant()));
    public static final Block BAMBOO = register("bamboo", new Block(solid()));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new SaplingBlock(plant()));
    public static final Block BARREL = register("barrel", new BarrelBlock(solid()));
    public static final Block BARRIER = register("barrier", new Block(unbreakable()));
    public static final Block BEACON = register("beacon", new Block(solid().lightLevel(s -> 15)));
    public static final Block BEDROCK = register("bedrock", new Block(unbreakable()));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(plant()));
    public static final Block BEE_NEST = register("bee_nest", new BeehiveBlock(solid()));
    public static final Block BELL = register("bell", stateful(solid().requiresCorrectToolForDrops(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block BIRCH_DOOR = register("birch_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block BIRCH_FENCE = register("birch_fence", new FenceBlock(solid().noOcclusion()));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(solid().noOcclusion()));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(wood()));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(wood()));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(plant()));
    public static final Block BIRCH_SLAB = register("birch_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block BIRCH_STAIRS = register("birch_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block BLACKSTONE = register("blackstone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block BLACKSTONE_SLAB = register("blackstone_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block BLACK_STAINED_GLASS = register("black_stained_glass", new TransparentBlock(solid().noOcclusion()));
    public static final Block BLACK_WOOL = register("black_wool", new Block(solid()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new AbstractFurnaceBlock(solid().requiresCorrectToolForDrops()));
    public static final Block BLUE_BANNER = register("blue_banner", new Block(plant()));
    public static final Block BLUE_BED = register("blue_bed", new BedBlock(solid().noOcclusion()));
    public static final Block BLUE_CONCRETE = register("blue_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block BLUE_ICE = register("blue_ice", new Block(solid()));
    public static final Block BLUE_ORCHID = register("blue_orchid", new FlowerBlock(plant()));
    public static final Block BLUE_WOOL = register("blue_wool", new Block(solid()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(solid()));
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(solid()));
    public static final Block BRICKS = register("bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block BRICK_SLAB = register("brick_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block BRICK_STAIRS = register("brick_stairs", new StairBlock(null, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block BROWN_BED = register("brown_bed", new BedBlock(solid().noOcclusion()));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(solid()));
    public static final Block CACTUS = register("cactus", new Block(solid()));
    public static final Block CALCITE = register("calcite", new Block(solid().requiresCorrectToolForDrops()));
    /**
     * The campfire emits light 15 in every state, and Stateful makes LIT default to false; in the
     * game it gives light only while lit, LIT defaults to true, and it also has a SIGNAL_FIRE
     * property.
     */
    public static final Block CAMPFIRE = register("campfire", stateful(solid().lightLevel(s -> 15), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT, BlockStateProperties.WATERLOGGED));
    public static final Block CARROTS = register("carrots", new CropBlock(plant()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(solid()));
    public static final Block CAULDRON = register("cauldron", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block CAVE_AIR = register("cave_air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable()));
    public static final Block CAVE_VINES = register("cave_vines", new Block(plant()));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new Block(plant()));
    public static final Block CHAIN = register("chain", new RotatedPillarBlock(wood().requiresCorrectToolForDrops()));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", stateful(unbreakable(), BlockStateProperties.FACING));
    public static final Block CHERRY_DOOR = register("cherry_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block CHERRY_LOG = register("cherry_log", new RotatedPillarBlock(wood()));
    public static final Block CHERRY_PLANKS = register("cherry_planks", new Block(wood()));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(plant()));
    public static final Block CHERRY_SLAB = register("cherry_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block CHERRY_STAIRS = register("cherry_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(solid().noOcclusion()));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block CLAY = register("clay", new Block(solid()));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(solid()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(null, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block COBWEB = register("cobweb", new WebBlock(plant()));
    public static final Block COMMAND_BLOCK = register("command_block", stateful(unbreakable(), BlockStateProperties.FACING));
    public static final Block COMPARATOR = register("comparator", stateful(plant(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
    public static final Block COMPOSTER = register("composter", new Block(solid()));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block CORNFLOWER = register("cornflower", new FlowerBlock(plant()));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(solid()));
    public static final Block CRIMSON_PLANKS = register("crimson_planks", new Block(wood()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops()));
    public static final Block CYAN_BED = register("cyan_bed", new BedBlock(solid().noOcclusion()));
    public static final Block CYAN_STAINED_GLASS = register("cyan_stained_glass", new TransparentBlock(solid().noOcclusion()));
    public static final Block DANDELION = register("dandelion", new FlowerBlock(plant()));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block DARK_OAK_FENCE = register("dark_oak_fence", new FenceBlock(solid().noOcclusion()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(wood()));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(wood()));
    public static final Block DARK_OAK_PRESSURE_PLATE = register("dark_oak_pressure_plate", new PressurePlateBlock(plant()));
    public static final Block DARK_OAK_SAPLING = register("dark_oak_sapling", new SaplingBlock(plant()));
    public static final Block DARK_OAK_SIGN = register("dark_oak_sign", new Block(plant()));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block DARK_OAK_STAIRS = register("dark_oak_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block DARK_OAK_WOOD = register("dark_oak_wood", new RotatedPillarBlock(wood()));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", stateful(solid(), BlockStateProperties.POWER));
    public static final Block DEAD_BUSH = register("dead_bush", new DeadBushBlock(plant().replaceable()));
    public static final Block DEEPSLATE = register("deepslate", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_BRICK_SLAB = register("deepslate_brick_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_BRICK_WALL = register("deepslate_brick_wall", new WallBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block DETECTOR_RAIL = register("detector_rail", new PoweredRailBlock(plant()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block DIORITE = register("diorite", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block DIRT = register("dirt", new Block(solid()));
    public static final Block DIRT_PATH = register("dirt_path", new Block(solid()));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block ENDER_CHEST = register("ender_chest", new Block(solid()));
    public static final Block END_GATEWAY = register("end_gateway", new Block(unbreakable().noCollission().lightLevel(s -> 15)));
    public static final Block END_PORTAL = register("end_portal", new Block(unbreakable().noCollission().lightLevel(s -> 15)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", stateful(unbreakable(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block END_STONE = register("end_stone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(solid().noOcclusion()));
    public static final Block FIRE = register("fire", new FireBlock(plant().replaceable().lightLevel(s -> 15)));
    public static final Block FLOWER_POT = register("flower_pot", new Block(plant()));
    public static final Block IRON_ORE = register("iron_ore", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block COAL_ORE = register("coal_ore", new Block(solid().requiresCorrectToolForDrops()));
    /**
     * No furnace here gives any light, while the game's furnaces emit 13 while lit.
     */
    public static final Block FURNACE = register("furnace", new FurnaceBlock(solid().requiresCorrectToolForDrops()));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block GLASS = register("glass", new TransparentBlock(solid().noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(solid().noOcclusion()));
    public static final Block GLOWSTONE = register("glowstone", new Block(solid().requiresCorrectToolForDrops().lightLevel(s -> 15)));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(plant().replaceable()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block GRANITE = register("granite", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(solid()));
    public static final Block GRAVEL = register("gravel", new FallingBlock(solid()));
    public static final Block GRAY_BED = register("gray_bed", new BedBlock(solid().noOcclusion()));
    public static final Block GRAY_CARPET = register("gray_carpet", new CarpetBlock(solid().noOcclusion()));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block GRAY_STAINED_GLASS = register("gray_stained_glass", new TransparentBlock(solid().noOcclusion()));
    public static final Block GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new StainedGlassPaneBlock(solid().noOcclusion()));
    public static final Block GREEN_BED = register("green_bed", new BedBlock(solid().noOcclusion()));
    public static final Block GREEN_CONCRETE = register("green_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block GREEN_WOOL = register("green_wool", new Block(solid()));
    public static final Block GRINDSTONE = register("grindstone", stateful(solid().requiresCorrectToolForDrops(), BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(wood()));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(solid()));
    /**
     * The hopper here takes all six FACING values and defaults to north; the game's hopper cannot
     * face up, defaults to facing down and also has an ENABLED property.
     */
    public static final Block HOPPER = register("hopper", stateful(solid().requiresCorrectToolForDrops(), BlockStateProperties.FACING));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block JIGSAW = register("jigsaw", new Block(unbreakable()));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(solid()));
    public static final Block JUNGLE_DOOR = register("jungle_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block JUNGLE_FENCE = register("jungle_fence", new FenceBlock(solid().noOcclusion()));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(wood()));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(wood()));
    public static final Block JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(plant()));
    public static final Block JUNGLE_SLAB = register("jungle_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block JUNGLE_STAIRS = register("jungle_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block KELP = register("kelp", new Block(plant()));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(plant()));
    public static final Block LADDER = register("ladder", new LadderBlock(solid().noOcclusion()));
    public static final Block LANTERN = register("lantern", stateful(solid().requiresCorrectToolForDrops().lightLevel(s -> 15), BlockStateProperties.HANGING, BlockStateProperties.WATERLOGGED));
    /**
     * Lava gives no light here, while the game's lava emits 15.
     */
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().noCollission().replaceable().strength(100.0F).mapColor(MapColor.FIRE)));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block LECTERN = register("lectern", stateful(solid(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED, BlockStateProperties.HAS_BOOK));
    public static final Block LEVER = register("lever", new LeverBlock(plant()));
    public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block LIGHT_BLUE_BED = register("light_blue_bed", new BedBlock(solid().noOcclusion()));
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new TransparentBlock(solid().noOcclusion()));
    public static final Block LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", new StainedGlassPaneBlock(solid().noOcclusion()));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new FlowerBlock(plant()));
    public static final Block LIME_BED = register("lime_bed", new BedBlock(solid().noOcclusion()));
    public static final Block LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", new StainedGlassPaneBlock(solid().noOcclusion()));
    public static final Block LIME_TERRACOTTA = register("lime_terracotta", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block MAGENTA_BED = register("magenta_bed", new BedBlock(solid().noOcclusion()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(solid().requiresCorrectToolForDrops().lightLevel(s -> 3)));
    public static final Block MANGROVE_DOOR = register("mangrove_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block MANGROVE_LOG = register("mangrove_log", new RotatedPillarBlock(wood()));
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", new Block(wood()));
    public static final Block MANGROVE_SLAB = register("mangrove_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block MANGROVE_STAIRS = register("mangrove_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block MELON_STEM = register("melon_stem", new StemBlock(plant()));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(solid()));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(solid().noOcclusion()));
    public static final Block MUD = register("mud", new Block(solid()));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(solid()));
    public static final Block MYCELIUM = register("mycelium", new Block(solid()));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block NETHERRACK = register("netherrack", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock(plant()));
    public static final Block NOTE_BLOCK = register("note_block", stateful(solid(), BlockStateProperties.POWERED));
    public static final Block OAK_BUTTON = register("oak_button", new ButtonBlock(plant()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(solid().noOcclusion()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(solid().noOcclusion()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(solid().noOcclusion()));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(wood()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood()));
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(plant()));
    public static final Block OAK_SIGN = register("oak_sign", new Block(plant()));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(solid().noOcclusion()));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock(plant()));
    public static final Block OAK_WOOD = register("oak_wood", new RotatedPillarBlock(wood()));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops()));
    public static final Block ORANGE_BED = register("orange_bed", new BedBlock(solid().noOcclusion()));
    public static final Block ORANGE_CONCRETE = register("orange_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block ORANGE_TULIP = register("orange_tulip", new FlowerBlock(plant()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new FlowerBlock(plant()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(solid()));
    public static final Block PINK_BED = register("pink_bed", new BedBlock(solid().noOcclusion()));
    public static final Block PINK_TULIP = register("pink_tulip", new FlowerBlock(plant()));
    public static final Block PODZOL = register("podzol", new Block(solid()));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block POLISHED_BLACKSTONE_STAIRS = register("polished_blackstone_stairs", new StairBlock(null, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block POLISHED_DEEPSLATE_SLAB = register("polished_deepslate_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block POLISHED_DEEPSLATE_STAIRS = register("polished_deepslate_stairs", new StairBlock(null, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block POLISHED_GRANITE = register("polished_granite", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block POPPY = register("poppy", new FlowerBlock(plant()));
    public static final Block POTATOES = register("potatoes", new CropBlock(plant()));
    public static final Block POTTED_ALLIUM = register("potted_allium", new Block(plant()));
    public static final Block POTTED_BAMBOO = register("potted_bamboo", new Block(plant()));
    public static final Block POTTED_BLUE_ORCHID = register("potted_blue_orchid", new Block(plant()));
    public static final Block POTTED_DANDELION = register("potted_dandelion", new Block(plant()));
    public static final Block POTTED_FERN = register("potted_fern", new Block(plant()));
    public static final Block POTTED_POPPY = register("potted_poppy", new Block(plant()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(plant()));
    public static final Block POWERED_RAIL = register("powered_rail", new PoweredRailBlock(plant()));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock(plant()));
    public static final Block PURPLE_BED = register("purple_bed", new BedBlock(solid().noOcclusion()));
    public static final Block PURPLE_WOOL = register("purple_wool", new Block(solid()));
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(wood().requiresCorrectToolForDrops()));
    public static final Block QUARTZ_SLAB = register("quartz_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block QUARTZ_STAIRS = register("quartz_stairs", new StairBlock(null, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block RAIL = register("rail", new RailBlock(plant()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(solid().requiresCorrectToolForDrops()));
    /**
     * The lamp gives no light in any state here; the game's lamp emits 15 while LIT.
     */
    public static final Block REDSTONE_LAMP = register("redstone_lamp", stateful(solid().requiresCorrectToolForDrops(), BlockStateProperties.LIT));
    /**
     * Light 7 in every state here, while the game's redstone torch gives it only while lit.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", new TorchBlock(plant().lightLevel(s -> 7)));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new WallTorchBlock(plant().lightLevel(s -> 7)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(plant()));
    public static final Block RED_BANNER = register("red_banner", new Block(plant()));
    public static final Block RED_BED = register("red_bed", new BedBlock(solid().noOcclusion()));
    public static final Block RED_CARPET = register("red_carpet", new CarpetBlock(solid().noOcclusion()));
    public static final Block RED_CONCRETE = register("red_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(solid()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block RED_STAINED_GLASS_PANE = register("red_stained_glass_pane", new StainedGlassPaneBlock(solid().noOcclusion()));
    public static final Block RED_TULIP = register("red_tulip", new FlowerBlock(plant()));
    public static final Block RED_WOOL = register("red_wool", new Block(solid()));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", new Block(unbreakable()));
    public static final Block REPEATER = register("repeater", new RepeaterBlock(solid().noOcclusion()));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", stateful(unbreakable(), BlockStateProperties.FACING));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(solid()));
    public static final Block SAND = register("sand", new FallingBlock(solid()));
    public static final Block SANDSTONE = register("sandstone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block SCAFFOLDING = register("scaffolding", new ScaffoldingBlock(solid().noOcclusion()));
    public static final Block SEAGRASS = register("seagrass", new Block(plant().replaceable()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(solid().requiresCorrectToolForDrops().lightLevel(s -> 15)));
    public static final Block SHORT_GRASS = register("short_grass", new TallGrassBlock(plant().replaceable()));
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(solid().noOcclusion()));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(solid()));
    public static final Block SMOKER = register("smoker", new AbstractFurnaceBlock(solid().requiresCorrectToolForDrops()));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(solid().noOcclusion().replaceable()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(solid()));
    /**
     * The soul campfire gives no light here, unlike the game's 10 while lit.
     */
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", stateful(solid(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT, BlockStateProperties.WATERLOGGED));
    /**
     * Soul fire gives no light here, while the game's soul fire emits 10.
     */
    public static final Block SOUL_FIRE = register("soul_fire", new SoulFireBlock(plant().replaceable()));
    public static final Block SOUL_LANTERN = register("soul_lantern", stateful(solid().requiresCorrectToolForDrops().lightLevel(s -> 10), BlockStateProperties.HANGING, BlockStateProperties.WATERLOGGED));
    public static final Block SOUL_SAND = register("soul_sand", new Block(solid()));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(solid()));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(plant().lightLevel(s -> 10)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new WallTorchBlock(plant().lightLevel(s -> 10)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(BlockSetType.OAK, solid().noOcclusion()));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new FenceBlock(solid().noOcclusion()));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(solid().noOcclusion()));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(wood()));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood()));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(plant()));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(solid().noOcclusion()));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new StairBlock(null, solid().noOcclusion()));
    public static final Block SPRUCE_TRAPDOOR = register("spruce_trapdoor", new TrapDoorBlock(solid().noOcclusion()));
    public static final Block STONE = register("stone", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block STONECUTTER = register("stonecutter", stateful(solid().requiresCorrectToolForDrops(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(null, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", new WallBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(plant()));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new PressurePlateBlock(plant()));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block STONE_STAIRS = register("stone_stairs", new StairBlock(null, solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block STRIPPED_ACACIA_LOG = register("stripped_acacia_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_ACACIA_WOOD = register("stripped_acacia_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_BIRCH_LOG = register("stripped_birch_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_BIRCH_WOOD = register("stripped_birch_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_CHERRY_LOG = register("stripped_cherry_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_CHERRY_WOOD = register("stripped_cherry_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_CRIMSON_HYPHAE = register("stripped_crimson_hyphae", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_CRIMSON_STEM = register("stripped_crimson_stem", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_DARK_OAK_WOOD = register("stripped_dark_oak_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_JUNGLE_LOG = register("stripped_jungle_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_JUNGLE_WOOD = register("stripped_jungle_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_MANGROVE_LOG = register("stripped_mangrove_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_MANGROVE_WOOD = register("stripped_mangrove_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_OAK_WOOD = register("stripped_oak_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_SPRUCE_WOOD = register("stripped_spruce_wood", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_WARPED_HYPHAE = register("stripped_warped_hyphae", new RotatedPillarBlock(wood()));
    public static final Block STRIPPED_WARPED_STEM = register("stripped_warped_stem", new RotatedPillarBlock(wood()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(unbreakable()));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(plant()));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new FallingBlock(solid()));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new FallingBlock(solid()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(plant()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plant().replaceable()));
    public static final Block TARGET = register("target", stateful(solid(), BlockStateProperties.POWER));
    public static final Block TERRACOTTA = register("terracotta", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block TINTED_GLASS = register("tinted_glass", new TransparentBlock(solid().noOcclusion()));
    public static final Block TNT = register("tnt", new Block(solid()));
    public static final Block TORCH = register("torch", new TorchBlock(plant().lightLevel(s -> 14)));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock(solid().noOcclusion()));
    public static final Block TUFF = register("tuff", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block TWISTING_VINES = register("twisting_vines", new Block(plant()));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Block(plant()));
    public static final Block VINE = register("vine", new VineBlock(plant().replaceable()));
    public static final Block VOID_AIR = register("void_air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable()));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(plant().lightLevel(s -> 14)));
    public static final Block WARPED_PLANKS = register("warped_planks", new Block(wood()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().noCollission().replaceable().strength(100.0F).mapColor(MapColor.WATER)));
    public static final Block WATER_CAULDRON = register("water_cauldron", new LayeredCauldronBlock(solid().noOcclusion().requiresCorrectToolForDrops()));
    public static final Block WEEPING_VINES = register("weeping_vines", new Block(plant()));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Block(plant()));
    public static final Block WHEAT = register("wheat", new CropBlock(plant()));
    public static final Block WHITE_BANNER = register("white_banner", new Block(plant()));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(solid().noOcclusion()));
    public static final Block WHITE_CARPET = register("white_carpet", new CarpetBlock(solid().noOcclusion()));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block WHITE_TULIP = register("white_tulip", new FlowerBlock(plant()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(solid()));
    public static final Block WITHER_ROSE = register("wither_rose", new FlowerBlock(plant()));
    public static final Block YELLOW_BED = register("yellow_bed", new BedBlock(solid().noOcclusion()));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane", new StainedGlassPaneBlock(solid().noOcclusion()));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", new Block(solid().requiresCorrectToolForDrops()));
    public static final Block YELLOW_WOOL = register("yellow_wool", new Block(solid()));

    static {
        // Tags are bound once, when this class initialises, and only to blocks already registered
        // under the minecraft namespace, so a block registered later gets no tags from here.
        for (Block block : BuiltInRegistries.BLOCK) {
            var key = BuiltInRegistries.BLOCK.getKey(block);
            if (key != null && key.getNamespace().equals("minecraft")) {
                ((Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(block)).bindTags(vanillaTags(key.getPath(), block));
            }
        }
    }

    private Blocks() {}

    /** The vanilla block tags this mod tests, derived from each block's id and kind. */
    private static Set<TagKey<Block>> vanillaTags(String id, Block block) {
        Set<TagKey<Block>> tags = new HashSet<>();
        if (id.matches(".*_(log|wood)|(crimson|warped)_(stem|hyphae)|stripped_.*")) tags.addAll(List.of(BlockTags.LOGS, BlockTags.MINEABLE_WITH_AXE));
        // Only logs and planks get MINEABLE_WITH_AXE here, so wooden slabs, stairs, doors, fences,
        // chests and the crafting table have no axe tag, unlike the game.
        if (id.endsWith("_planks")) tags.addAll(List.of(BlockTags.PLANKS, BlockTags.MINEABLE_WITH_AXE));
        if (id.endsWith("_leaves")) tags.addAll(List.of(BlockTags.LEAVES, BlockTags.MINEABLE_WITH_HOE));
        if (id.endsWith("_sapling")) tags.add(BlockTags.SAPLINGS);
        if (id.matches("dirt|grass_block|podzol|coarse_dirt|mycelium|rooted_dirt|moss_block|mud|muddy_mangrove_roots")) tags.add(BlockTags.DIRT);
        if (id.matches("dirt|grass_block|podzol|coarse_dirt|mycelium|rooted_dirt|mud|gravel|clay|farmland|dirt_path|soul_sand|soul_soil|.*sand|snow.*|powder_snow")) {
            tags.add(BlockTags.MINEABLE_WITH_SHOVEL);
        }
        if (id.endsWith("_wool")) tags.add(BlockTags.WOOL);
        if (id.matches("(deepslate_)?iron_ore")) tags.add(BlockTags.IRON_ORES);
        if (id.matches("(deepslate_)?coal_ore")) tags.add(BlockTags.COAL_ORES);
        if (id.endsWith("_carpet") && !id.startsWith("moss")) tags.add(BlockTags.WOOL_CARPETS);
        if (id.endsWith("terracotta")) tags.add(BlockTags.TERRACOTTA);
        if (id.matches("wheat|carrots|potatoes|beetroots|melon_stem|pumpkin_stem")) tags.add(BlockTags.CROPS);
        if (id.endsWith("_bed")) tags.add(BlockTags.BEDS);
        if (block instanceof FlowerBlock || block instanceof TallFlowerBlock) tags.add(BlockTags.FLOWERS);
        if (id.matches("ladder|vine|scaffolding|(cave|twisting|weeping)_vines(_plant)?")) tags.add(BlockTags.CLIMBABLE);
        if (id.matches("sand|red_sand|suspicious_sand")) tags.add(BlockTags.SAND);
        if (id.matches("snow|snow_block|powder_snow")) tags.add(BlockTags.SNOW);
        if (id.matches("ice|packed_ice|blue_ice")) tags.add(BlockTags.ICE);
        if (id.matches("fire|soul_fire")) tags.add(BlockTags.FIRE);
        if (id.matches("(mossy_|cracked_|chiseled_)?stone_bricks")) tags.add(BlockTags.STONE_BRICKS);
        if (id.matches("(oak|spruce|birch|jungle|acacia|dark_oak|mangrove|cherry)_button")) tags.add(BlockTags.WOODEN_BUTTONS);
        if (id.matches("stone|granite|diorite|andesite|tuff|deepslate")) tags.add(BlockTags.BASE_STONE_OVERWORLD);
        if (id.matches("netherrack|basalt|blackstone")) tags.add(BlockTags.BASE_STONE_NETHER);
        if (id.matches("glass|tinted_glass|.*_stained_glass")) tags.add(BlockTags.IMPERMEABLE);
        // The pickaxe tag follows requiresCorrectToolForDrops alone, so blocks the game lists for
        // the pickaxe without needing one, such as packed ice and blue ice, get no pickaxe tag
        // here.
        if (block.defaultBlockState().requiresCorrectToolForDrops()) tags.add(BlockTags.MINEABLE_WITH_PICKAXE);
        return tags;
    }

    /**
     * Every block built from solid() gets hardness 1.5 and resistance 6, so dirt, wool and glass
     * break as slowly as stone here, unlike the game's per-block values.
     */
    private static BlockBehaviour.Properties solid() { return BlockBehaviour.Properties.of().strength(1.5F, 6.0F); }

    private static BlockBehaviour.Properties wood() { return BlockBehaviour.Properties.of().strength(2.0F, 3.0F); }

    /**
     * plant() makes a block break instantly and have no collision, which here also covers blocks
     * such as the flower pot and powder snow that the game does not treat that way.
     */
    private static BlockBehaviour.Properties plant() { return BlockBehaviour.Properties.of().instabreak().noCollission(); }

    private static BlockBehaviour.Properties unbreakable() { return BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F); }

    private static Block stateful(BlockBehaviour.Properties properties, Property<?>... props) {
        Stateful.PENDING.set(props);
        try {
            return new Stateful(properties);
        } finally {
            Stateful.PENDING.remove();
        }
    }

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, id, block); }

    /** A vanilla block whose own class this mod does not name, with the state properties it has. */
    private static final class Stateful extends Block {
        static final ThreadLocal<Property<?>[]> PENDING = new ThreadLocal<>();

        Stateful(BlockBehaviour.Properties properties) {
            super(properties);
            BlockState state = defaultBlockState();
            for (Property<?> p : state.getProperties()) state = withDefault(state, p);
            registerDefaultState(state);
        }

        private static <T extends Comparable<T>> BlockState withDefault(BlockState state, Property<T> p) {
            // The default becomes false, north, wall or the first integer value listed, whatever
            // the game's own default for that block is, as with the campfire's LIT and the
            // hopper's facing.
            T value = p.getPossibleValues().stream()
                    .filter(v -> Boolean.FALSE.equals(v) || v == Direction.NORTH || v == AttachFace.WALL || v instanceof Integer)
                    .findFirst().orElse(state.getValue(p));
            return state.setValue(p, value);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(PENDING.get()); }
    }
}
