/*
 * Places an architecture structure block for a prefab structure chosen by the client. validate
 * rejects empty or unknown structure ids. execute looks the structure up again and computes the
 * block next to the clicked face. It requires that block to be inside the world and in a chunk the
 * player owns, and charges non-creative players one item of the chosen material. It then turns the
 * structure id into an ArchitectureStructureType, places the block, stores the type and material
 * texture in its block entity, and syncs it to clients. The private helpers resolve a material
 * name to a texture path, to an inventory item to remove, and to a readable name for error
 * messages.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.PlaceArchitectureC2S;
import com.fenravan.iv.world.architecture.ArchitectureToolConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceArchitectureC2SHandler extends PacketHandlerBase<PlaceArchitectureC2S> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlaceArchitectureC2SHandler.class);

    @Override
    protected String getHandlerName() {
        return "PlaceArchitectureC2S";
    }

    @Override
    protected boolean validate(PlaceArchitectureC2S msg) {
        // A null or empty id stops the packet before execute with a chat message.
        if (msg.structureId() == null || msg.structureId().isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("§cInvalid structure ID"), false);
            return false;
        }
        // Ids the config does not know are rejected here, so execute normally receives only known
        // structures.
        ArchitectureToolConfig.PrefabStructure structure = ArchitectureToolConfig.getStructure(msg.structureId());
        if (structure == null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("§cStructure not found: " + msg.structureId()), false);
            return false;
        }
        return true;
    }

    @Override
    protected void execute(PlaceArchitectureC2S msg) throws Exception {
        // Load structure configuration from registry
        ArchitectureToolConfig.PrefabStructure structure = ArchitectureToolConfig.getStructure(msg.structureId());
        // Looked up again because validate's result is not kept; a null here returns without a
        // message.
        if (structure == null) return;

        // Placement is beside the clicked face, not on the clicked block; clicking the top face of
        // the block at (10, 64, 10) places at (10, 65, 10).
        BlockPos placePos = msg.position().relative(msg.face());
        
        // Rejects positions outside the level's height limits and world border before any
        // ownership or material check.
        if (!level.isInWorldBounds(placePos)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("§cStructure position is outside world bounds"), true);
            return;
        }

        // Ownership is checked for the chunk holding the new block, so clicking the edge of an
        // owned chunk with a face pointing into an unowned chunk is refused.
        ChunkPos pos = new ChunkPos(placePos);
        if (!com.fenravan.iv.economy.ChunkOwnership.isChunkOwnedBy(pos, player.getUUID())) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("msg.iv.placer.not_on_owned_chunk"),
                true
            );
            return;
        }

        // Materialkosten prüfen — Kreativ-Spieler sind ausgenommen
        boolean isCreative = player.isCreative();

        // Creative players skip the cost. consumeMaterial returns false for a null or empty
        // material name, so a survival player sending none is told they need "Unknown".
        if (!isCreative && !consumeMaterial(player, msg.materialName(), 1)) {
            String displayName = getDisplayName(msg.materialName());
            player.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cDu brauchst: §e" + displayName),
                true
            );
            return;
        }

        // Platziere ArchitectureStructureBlock
        try {
            // The id is upper-cased with hyphens turned into underscores, so "small-house" becomes
            // SMALL_HOUSE; an id with no matching constant throws IllegalArgumentException, caught
            // below.
            var structureType = com.fenravan.iv.world.level.block.ArchitectureStructureType.valueOf(
                structure.id.toUpperCase().replace("-", "_")
            );

            net.minecraft.world.level.block.state.BlockState state =
                com.fenravan.iv.registry.ModBlocks.ARCHITECTURE_STRUCTURE.get()
                    .defaultBlockState()
                    .setValue(
                        com.fenravan.iv.world.level.block.ArchitectureStructureBlock.STRUCTURE_TYPE,
                        structureType
                    );

            // Flag 3 combines a neighbour block update with sending the change to clients.
            level.setBlock(placePos, state, 3);

            // Setze Textur im Block Entity
            var blockEntity = level.getBlockEntity(placePos);
            // Type and texture are written only if the placed block produced the expected block
            // entity; the texture is set only when a material name was given.
            if (blockEntity instanceof com.fenravan.iv.world.level.block.entity.ArchitectureStructureBlockEntity be) {
                be.setStructureType(structureType);
                // Setze Material-Textur basierend auf materialName
                if (msg.materialName() != null && !msg.materialName().isEmpty()) {
                    net.minecraft.resources.ResourceLocation textureLoc = materialNameToTexture(msg.materialName());
                    be.setMaterialTexture(textureLoc);
                }
                // setChanged marks the block entity for saving, and sendBlockUpdated pushes its
                // new data to clients so the texture shows without a reload.
                be.setChanged();
                
                level.sendBlockUpdated(placePos, state, state, 3);
            }

            
            player.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§aStructure placed!"), 
                false
            );

            LOGGER.info("Player {} placed structure {} with material {} at {}", 
                player.getName().getString(), 
                structure.id, 
                msg.materialName(),
                placePos
            );

        } catch (IllegalArgumentException e) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cStructure type not supported"), 
                false
            );
            LOGGER.error("Unknown structure type: {}", structure.id);
        }
    }

    /**
     * Gibt die Textur-ResourceLocation für einen Material-Namen zurück
     */
    private net.minecraft.resources.ResourceLocation materialNameToTexture(String materialName) {
        // Matching is case-insensitive, and short names such as "oak" map to the planks texture. A
        // few names map to a differently named texture: "quartz" uses the quartz block side and
        // "purpur" uses purpur_block.
        return switch (materialName.toLowerCase()) {
            // Holz-Typen
            case "oak_planks", "oak" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/oak_planks");
            case "spruce_planks", "spruce" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/spruce_planks");
            case "birch_planks", "birch" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/birch_planks");
            case "jungle_planks", "jungle" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/jungle_planks");
            case "acacia_planks", "acacia" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/acacia_planks");
            case "dark_oak_planks", "dark_oak" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
            case "mangrove_planks", "mangrove" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/mangrove_planks");
            case "cherry_planks", "cherry" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/cherry_planks");
            case "bamboo_planks", "bamboo" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/bamboo_planks");
            case "crimson_planks", "crimson" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/crimson_planks");
            case "warped_planks", "warped" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/warped_planks");

            // Stein-Typen
            case "stone" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/stone");
            case "stone_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/stone_bricks");
            case "cobblestone" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/cobblestone");
            case "bricks", "brick" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/bricks");
            case "sandstone" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/sandstone");
            case "red_sandstone" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/red_sandstone");
            case "quartz", "quartz_block" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/quartz_block_side");
            case "deepslate" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/deepslate");
            case "deepslate_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/deepslate_bricks");
            case "polished_deepslate" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/polished_deepslate");

            // Metalle
            case "iron_block", "iron" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/iron_block");
            case "gold_block", "gold" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/gold_block");
            case "diamond_block", "diamond" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/diamond_block");
            case "netherite_block", "netherite" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/netherite_block");
            case "prismarine" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/prismarine");
            case "prismarine_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/prismarine_bricks");
            case "dark_prismarine" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/dark_prismarine");

            // Exotische
            case "end_stone" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/end_stone");
            case "end_stone_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/end_stone_bricks");
            case "purpur" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/purpur_block");
            case "nether_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/nether_bricks");
            case "red_nether_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/red_nether_bricks");
            case "blackstone" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/blackstone");
            case "polished_blackstone" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/polished_blackstone");
            case "polished_blackstone_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/polished_blackstone_bricks");

            // Kupfer
            case "copper_block", "copper" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/copper_block");
            case "cut_copper" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/cut_copper");
            case "mud_bricks" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/mud_bricks");
            case "packed_mud" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/packed_mud");

            // Unlisted names are used as given, not lower-cased. A namespaced name "modid:marble"
            // becomes modid:block/marble; a plain name "granite" becomes block/granite in the
            // default namespace.
            default -> {
                // Versuche, als Ressourcen-ID zu parsen
                if (materialName.contains(":")) {
                    net.minecraft.resources.ResourceLocation blockId = net.minecraft.resources.ResourceLocation.parse(materialName);
                    yield net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(blockId.getNamespace(), "block/" + blockId.getPath());
                }
                // Fallback: Standard-Pfad
                yield net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/" + materialName);
            }
        };
    }

    /**
     * Prüft ob der Spieler genug Material dabei hat und zieht es ab.
     * Gibt false zurück wenn nicht genug Material vorhanden.
     */
    private boolean consumeMaterial(ServerPlayer player, String materialName, int amount) {
        // Null or empty names cost nothing and fail, so the caller treats them as missing
        // material.
        if (materialName == null || materialName.isEmpty()) return false;

        // Blockname → Item auflösen
        net.minecraft.resources.ResourceLocation materialId;
        // Names with a colon are parsed as full ids; others go to the default namespace, matching
        // how getDisplayName resolves them.
        if (materialName.contains(":")) {
            materialId = net.minecraft.resources.ResourceLocation.parse(materialName);
        } else {
            materialId = net.minecraft.resources.ResourceLocation.withDefaultNamespace(materialName);
        }

        net.minecraft.world.item.Item targetItem =
            net.minecraft.core.registries.BuiltInRegistries.ITEM.get(materialId);

        // The item registry resolves unknown ids to air, so an unknown material name counts as not
        // carried.
        if (targetItem == net.minecraft.world.item.Items.AIR) return false;

        // Zähle vorhandenes Material
        int found = 0;
        // The first pass only counts, so nothing is removed when the player has too little. It
        // stops as soon as the amount is reached and scans every slot the inventory reports,
        // including armour and offhand.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == targetItem) {
                found += stack.getCount();
                if (found >= amount) break;
            }
        }

        if (found < amount) return false;

        // Ziehe das Material ab
        int remaining = amount;
        // The second pass takes from stacks in slot order. For example, with an amount of 3 and
        // matching stacks of 1 and 5, it takes 1 from the first stack and 2 from the second.
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == targetItem) {
                int canTake = Math.min(stack.getCount(), remaining);
                stack.shrink(canTake);
                remaining -= canTake;
            }
        }

        return true;
    }

    /**
     * Gibt für einen Material-Namen den lesbaren Item-Namen zurück.
     */
    private String getDisplayName(String materialName) {
        // Uses the same name resolution as consumeMaterial, so the message names the item that was
        // actually looked for.
        if (materialName == null || materialName.isEmpty()) return "Unknown";
        net.minecraft.resources.ResourceLocation materialId =
            materialName.contains(":")
                ? net.minecraft.resources.ResourceLocation.parse(materialName)
                : net.minecraft.resources.ResourceLocation.withDefaultNamespace(materialName);
        net.minecraft.world.item.Item item =
            net.minecraft.core.registries.BuiltInRegistries.ITEM.get(materialId);
        if (item != net.minecraft.world.item.Items.AIR) {
            return item.getDescription().getString();
        }
        // Fallback: capitalize path
        String path = materialId.getPath();
        // For names the registry does not know, underscores become spaces and only the first
        // letter is capitalised, so "cobbled_marble" shows as "Cobbled marble".
        return path.replace("_", " ").substring(0, 1).toUpperCase()
            + path.replace("_", " ").substring(1);
    }
}
