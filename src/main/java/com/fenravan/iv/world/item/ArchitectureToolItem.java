/*
 * Turns a right-click on a block into a placement request sent to the server. All work happens on
 * the client: in VOX_BUILD mode it sends the selected voxel set and material, and otherwise it
 * sends the selected prefab structure and material once ArchitectureToolState reports ready.
 * Blocks and materials travel as registry ID strings. On the server, and for clicks in air, the
 * item passes and does nothing.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.net.c2s.PlaceArchitectureC2S;
import com.fenravan.iv.net.c2s.PlaceVoxBuildC2S;
import com.fenravan.iv.world.architecture.ArchitectureToolConfig;
import com.fenravan.iv.world.architecture.ArchitectureToolState;
import com.fenravan.iv.world.architecture.PlacementMode;
import com.fenravan.iv.world.architecture.VoxelGridCalculator;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Architecture Tool item.
 * Client: sends the selected structure or VOX build with material to the server
 *         when used on a block.
 */
public class ArchitectureToolItem extends Item {

    public ArchitectureToolItem(Item.Properties properties) {
        super(properties);
    }

    // ===== Event Handlers =====

    /**
     * Handle right-click on a block.
     * Sends client-selected structure/material to server via packet.
     */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();

        // A UseOnContext can carry no player; nothing is sent in that case.
        if (player == null) return InteractionResult.PASS;

        // The selection is read only on the client, so the server side of useOn never touches
        // ArchitectureToolState.
        if (level.isClientSide) {
            PlacementMode mode = ArchitectureToolState.getPlacementMode();
            if (mode == PlacementMode.VOX_BUILD) {
                Set<VoxelGridCalculator.VoxelCoord> voxels = ArchitectureToolState.getVoxBuildVoxels();
                Block material = ArchitectureToolState.getSelectedMaterial();
                // An empty voxel set or missing material passes silently, without the prompt the
                // prefab path shows.
                if (!voxels.isEmpty() && material != null) {
                    sendVoxBuildPacket(player, ctx.getClickedPos(), ctx.getClickedFace(), voxels, material);
                    return InteractionResult.SUCCESS;
                }
                return InteractionResult.PASS;
            }

            if (!ArchitectureToolState.isReady()) {
                // The true flag shows the prompt above the hotbar rather than in chat.
                player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.architecture.press_g")
                        .withStyle(ChatFormatting.YELLOW),
                    true
                );
                return InteractionResult.PASS;
            }

            sendPlacementPacket(
                player,
                ctx.getClickedPos(),
                ctx.getClickedFace()
            );
            // SUCCESS is returned even when sendPlacementPacket sends nothing because the
            // structure or material is null.
            return InteractionResult.SUCCESS;
        }

        // On the server useOn only passes.
        return InteractionResult.PASS;
    }

    /**
     * Handle right-click in air (not on a block).
     * No-op on both sides; placement only happens when using on a block.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Passing with the held stack lets other handling of the click proceed.
        ItemStack stack = player.getItemInHand(hand);

        // Placement only happens when right-clicking on blocks (handled by useOn)
        return InteractionResultHolder.pass(stack);
    }

    // ===== Menu & Packet Helpers =====

    @SuppressWarnings("removal")
    private static void openArchitectureMenu(Player player, ItemStack stack) {
        if (player == null) return;

        // Client-side menu opening
        if (player.level().isClientSide) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ArchitectureToolItemClient.openMenu(stack);
            }
        }
    }

    /**
     * Send placement packet to server with client-selected values.
     */
    private static void sendPlacementPacket(Player player, BlockPos clickedPos, Direction direction) {
        ArchitectureToolConfig.PrefabStructure struct = ArchitectureToolState.getSelectedStructure();
        Block material = ArchitectureToolState.getSelectedMaterial();

        // Both a structure and a material must be selected; otherwise the method returns with
        // nothing sent.
        if (struct == null || material == null) return;

        // Convert to string IDs for packet transmission
        String structureId = struct.id;
        // The block's registry key becomes a namespaced string such as minecraft:stone.
        String materialId = BuiltInRegistries.BLOCK.getKey(material).toString();

        PlaceArchitectureC2S packet = new PlaceArchitectureC2S(
            structureId, materialId, clickedPos, direction
        );
        // The packet carries the clicked position and face along with the two IDs.
        PacketDistributor.sendToServer(packet);
    }

    /**
     * Send VOX build packet to server.
     */
    private static void sendVoxBuildPacket(Player player, BlockPos clickedPos, Direction direction,
                                            Set<VoxelGridCalculator.VoxelCoord> voxels, Block material) {
        String materialId = BuiltInRegistries.BLOCK.getKey(material).toString();

        PlaceVoxBuildC2S packet = new PlaceVoxBuildC2S(voxels, materialId, clickedPos, direction);
        // Sends the full voxel set together with the material ID, clicked position and face.
        PacketDistributor.sendToServer(packet);
    }
}
