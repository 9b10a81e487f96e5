/*
 * Builds the Country Seller house as a structure template when the server is about to start. The
 * blueprint's blocks are shifted so the smallest corner becomes the origin. They are written, with
 * a jigsaw entrance and a seller entity, into a compressed NBT file in the world's generated
 * structures folder. The same tag is loaded into the server's template manager under
 * intelligentvillagers:country_seller_house. `structureGenerated` records a completed run, so
 * `ensureStructureGenerated` repeats the work only if no run has succeeded yet. The startup
 * handler regenerates regardless of that flag.
 */
package com.fenravan.iv.world.structure;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.CountrySellerHouseBlueprint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers")
public class CountrySellerNBTGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(CountrySellerNBTGenerator.class);
    private static final String STRUCTURE_NAME = "country_seller_house";
    /**
     * Becomes true only after the file is written and the template loaded; an IOException leaves
     * it false.
     */
    private static boolean structureGenerated = false;

    /**
     * Highest priority makes this run ahead of lower-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();

        // Generate and save the NBT file
        generateAndSaveStructure(server);
    }

    // Generates the structure if it has not been generated yet
    public static void ensureStructureGenerated(MinecraftServer server) {
        if (!structureGenerated) {
            generateAndSaveStructure(server);
        }
    }

    private static void generateAndSaveStructure(MinecraftServer server) {
        try {
            StructureTemplateManager templateManager = server.getStructureManager();
            ResourceLocation structureId = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", STRUCTURE_NAME);

            LOGGER.info("Generating Country Seller house NBT structure for village integration...");

            // Generate blueprint
            BlockPos anchor = BlockPos.ZERO;
            // Built at BlockPos.ZERO, so entry positions are the blueprint's own coordinates.
            BuildBlueprint blueprint = CountrySellerHouseBlueprint.createCountrySellerHouse(anchor);

            // Calculate bounds
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

            for (BuildBlockEntry entry : blueprint.getBlocks().values()) {
                BlockPos pos = entry.getPosition();
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }

            Vec3i size = new Vec3i(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
            LOGGER.info("Structure bounds: min({},{},{}) max({},{},{}) size: {}x{}x{}",
                minX, minY, minZ, maxX, maxY, maxZ, size.getX(), size.getY(), size.getZ());

            // Create block info list
            List<StructureTemplate.StructureBlockInfo> blockInfoList = new ArrayList<>();
            BlockPos jigsawRelativePos = null;

            for (BuildBlockEntry entry : blueprint.getBlocks().values()) {
                BlockPos pos = entry.getPosition();
                // Subtracting the minimum puts every coordinate in the range 0 to size minus 1,
                // matching the size written to the file.
                BlockPos relativePos = new BlockPos(pos.getX() - minX, pos.getY() - minY, pos.getZ() - minZ);
                BlockState state = entry.getBlockState();

                CompoundTag blockNbt = null;
                // Jigsaw blocks get the block-entity data that village generation uses to attach
                // the house. It is named building_entrance and targets street connectors. It turns
                // into cobblestone once placed, and the empty pool makes it spawn no further
                // pieces.
                if (state.getBlock() == Blocks.JIGSAW) {
                    jigsawRelativePos = relativePos;
                    blockNbt = new CompoundTag();
                    blockNbt.putString("pool", "minecraft:empty");
                    blockNbt.putString("name", "minecraft:building_entrance");
                    blockNbt.putString("target", "minecraft:street");
                    blockNbt.putString("final_state", "minecraft:cobblestone");
                    blockNbt.putString("joint", "rollable");

                    LOGGER.info("Jigsaw block at relative position: {}", relativePos);
                }

                // Non-jigsaw blocks carry null NBT, which `createStructureNBT` leaves out of the
                // output.
                blockInfoList.add(new StructureTemplate.StructureBlockInfo(relativePos, state, blockNbt));
            }

            // Calculate chair position (relative to structure)
            int chairY = 11 - minY;
            int chairZ = 6 - minZ;
            BlockPos chairRelativePos = new BlockPos(5, chairY, chairZ);

            LOGGER.info("Chair position: relative({}, {}, {})", 5, chairY, chairZ);

            // Create NBT structure
            CompoundTag nbt = createStructureNBT(size, blockInfoList, chairRelativePos);

            // Save to file
            Path structuresPath = server.getWorldPath(LevelResource.ROOT)
                .resolve("generated")
                .resolve("intelligentvillagers")
                .resolve("structures");

            // createDirectories does nothing if the folders already exist. The
            // generated/<namespace>/structures layout under the world folder is where the template
            // manager looks for saved templates.
            Files.createDirectories(structuresPath);
            Path nbtFile = structuresPath.resolve("country_seller_house.nbt");

            // Overwrites any file left from a previous start.
            NbtIo.writeCompressed(nbt, nbtFile);
            LOGGER.info("Saved Country Seller house structure to {}", nbtFile);

            // Load it into the template manager
            StructureTemplate template = templateManager.getOrCreate(structureId);
            // Loading the same tag into the manager's template makes the structure usable at once,
            // without reading the file back.
            template.load(server.registryAccess().lookupOrThrow(Registries.BLOCK), nbt);

            structureGenerated = true;
            LOGGER.info("Country Seller house structure loaded into template manager successfully");

        } catch (IOException e) {
            LOGGER.error("Failed to generate Country Seller house structure", e);
        }
    }

    /**
     * Writes the structure file layout: size, a palette of distinct block states, blocks that
     * refer to palette indices, and one entity entry for the seller.
     */
    private static CompoundTag createStructureNBT(Vec3i size, List<StructureTemplate.StructureBlockInfo> blocks, BlockPos chairPos) {
        CompoundTag root = new CompoundTag();

        // Data version
        root.putInt("DataVersion", 3953);

        // Size
        ListTag sizeList = new ListTag();
        // Size is stored as three integers in X, Y, Z order.
        sizeList.add(IntTag.valueOf(size.getX()));
        sizeList.add(IntTag.valueOf(size.getY()));
        sizeList.add(IntTag.valueOf(size.getZ()));
        root.put("size", sizeList);

        // Palette
        ListTag palette = new ListTag();
        ListTag blocksList = new ListTag();
        // Keyed by the state's string form, which includes the block and its property values, so
        // identical states share one palette index. Indices follow first appearance: the first
        // state seen gets 0 and the next new one gets 1.
        Map<String, Integer> paletteMap = new HashMap<>();

        for (StructureTemplate.StructureBlockInfo info : blocks) {
            String stateString = info.state().toString();

            if (!paletteMap.containsKey(stateString)) {
                int index = paletteMap.size();
                paletteMap.put(stateString, index);

                CompoundTag paletteEntry = new CompoundTag();
                paletteEntry.putString("Name", BuiltInRegistries.BLOCK.getKey(info.state().getBlock()).toString());

                Map<Property<?>, Comparable<?>> properties = info.state().getValues();
                if (!properties.isEmpty()) {
                    CompoundTag propsTag = new CompoundTag();
                    for (Map.Entry<Property<?>, Comparable<?>> entry : properties.entrySet()) {
                        // Values that are StringRepresentable use their serialized name; others
                        // use toString, giving text such as true or 3.
                        propsTag.putString(entry.getKey().getName(),
                            StringRepresentable.class.isAssignableFrom(entry.getValue().getClass()) ?
                                ((StringRepresentable) entry.getValue()).getSerializedName() :
                                entry.getValue().toString());
                    }
                    paletteEntry.put("Properties", propsTag);
                }

                palette.add(paletteEntry);
            }

            CompoundTag blockTag = new CompoundTag();
            // The index comes from the map, so repeated states reuse the entry added the first
            // time.
            blockTag.putInt("state", paletteMap.get(stateString));

            ListTag posTag = new ListTag();
            posTag.add(IntTag.valueOf(info.pos().getX()));
            posTag.add(IntTag.valueOf(info.pos().getY()));
            posTag.add(IntTag.valueOf(info.pos().getZ()));
            blockTag.put("pos", posTag);

            // Only jigsaw entries carry NBT in this builder.
            if (info.nbt() != null) {
                blockTag.put("nbt", info.nbt());
            }

            blocksList.add(blockTag);
        }

        root.put("palette", palette);
        root.put("blocks", blocksList);

        // Entities
        ListTag entities = new ListTag();
        // blockPos holds the chair's integer block and pos the exact spawn point: centred in X and
        // Z, and 0.375 above the block's base.
        CompoundTag entityEntry = new CompoundTag();

        ListTag blockPosTag = new ListTag();
        blockPosTag.add(IntTag.valueOf(chairPos.getX()));
        blockPosTag.add(IntTag.valueOf(chairPos.getY()));
        blockPosTag.add(IntTag.valueOf(chairPos.getZ()));
        entityEntry.put("blockPos", blockPosTag);

        ListTag posTag = new ListTag();
        posTag.add(DoubleTag.valueOf(chairPos.getX() + 0.5));
        posTag.add(DoubleTag.valueOf(chairPos.getY() + 0.375));
        posTag.add(DoubleTag.valueOf(chairPos.getZ() + 0.5));
        entityEntry.put("pos", posTag);

        CompoundTag entityNbt = new CompoundTag();
        // The entity tag holds only its id and no other data.
        entityNbt.putString("id", "intelligentvillagers:country_seller");
        entityEntry.put("nbt", entityNbt);

        entities.add(entityEntry);
        root.put("entities", entities);

        return root;
    }
}
