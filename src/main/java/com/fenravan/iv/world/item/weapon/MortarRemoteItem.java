/*
 * A remote control item, limited to one per stack, that keeps a list of assigned mortar block
 * positions in its custom data and triggers them. Positions are stored as packed longs in a list
 * tag. The static helpers decode that list into BlockPos values, change it and write the whole
 * list back, and addMortar refuses duplicates. Right-clicking in the air or on a block sends a
 * MortarRemoteFireC2S packet, built with no arguments, from the client side only. The tooltip
 * shows either an assign hint or the number of assigned mortars, and rendering goes through
 * ModItemBEWLR.
 */
package com.fenravan.iv.world.item.weapon;

import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.fenravan.iv.net.c2s.weapon.MortarRemoteFireC2S;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.PacketDistributor;

public class MortarRemoteItem extends Item {
    /**
     * Key of the list tag that holds each assigned mortar as BlockPos.asLong. getAssignedMortars
     * and saveMortars must agree on it.
     */
    private static final String MORTARS_TAG = "AssignedMortars";

    public MortarRemoteItem(Properties properties) {
        // A stack size of one means each assigned list belongs to a single remote.
        super(properties.stacksTo(1));
    }

    /**
     * Registers a client extension whose renderer hands every draw to the shared ModItemBEWLR
     * instance with the MORTAR_REMOTE render type.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return new BlockEntityWithoutLevelRenderer(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels()) {
                    @Override
                    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext,
                                            PoseStack poseStack,
                                            MultiBufferSource buffer,
                                            int packedLight, int packedOverlay) {
                        ModItemBEWLR.getInstance()
                            .renderByType(stack, displayContext, poseStack, buffer, packedLight, packedOverlay, 
                                         ModItemBEWLR.RenderType3D.MORTAR_REMOTE);
                    }
                };
            }
        });
    }

    /**
     * Always returns a new mutable list, which is empty for an empty stack, a non-remote item or
     * missing data. Callers can therefore add to or remove from it and pass it to saveMortars.
     */
    public static List<BlockPos> getAssignedMortars(ItemStack stack) {
        List<BlockPos> mortars = new ArrayList<>();
        if (stack.isEmpty() || !(stack.getItem() instanceof MortarRemoteItem)) {
            return mortars;
        }

        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();

        // The key must hold a list tag. Any other tag type under this name yields no mortars.
        if (!tag.contains(MORTARS_TAG, net.minecraft.nbt.Tag.TAG_LIST)) {
            return mortars;
        }

        // getList returns an empty list unless the stored list holds longs, and the LongTag check
        // skips anything else. For example, the long from BlockPos.asLong of (10, 64, -5) decodes
        // back to that same position.
        ListTag list = tag.getList(MORTARS_TAG, net.minecraft.nbt.Tag.TAG_LONG);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.Tag nbtTag = list.get(i);
            if (nbtTag instanceof LongTag longTag) {
                long value = longTag.getAsLong();
                mortars.add(BlockPos.of(value));
            }
        }

        return mortars;
    }

    public static void addMortar(ItemStack stack, BlockPos pos) {
        if (stack.isEmpty() || !(stack.getItem() instanceof MortarRemoteItem)) return;

        // Reads, appends and rewrites the whole list. Nothing is written when the position is
        // already present.
        List<BlockPos> mortars = getAssignedMortars(stack);

        // Prüfe ob bereits vorhanden
        for (BlockPos existing : mortars) {
            if (existing.equals(pos)) return;
        }

        mortars.add(pos);
        saveMortars(stack, mortars);
    }

    public static void removeMortar(ItemStack stack, BlockPos pos) {
        if (stack.isEmpty() || !(stack.getItem() instanceof MortarRemoteItem)) return;

        List<BlockPos> mortars = getAssignedMortars(stack);
        // Drops every equal entry, then rewrites the list even when nothing matched.
        mortars.removeIf(existing -> existing.equals(pos));
        saveMortars(stack, mortars);
    }

    /**
     * Needs no stack check of its own, because getAssignedMortars returns an empty list for empty
     * or foreign stacks.
     */
    public static boolean hasMortar(ItemStack stack, BlockPos pos) {
        List<BlockPos> mortars = getAssignedMortars(stack);
        for (BlockPos existing : mortars) {
            if (existing.equals(pos)) return true;
        }
        return false;
    }

    /**
     * Replaces only the mortar list key and keeps the other custom data keys. Positions are
     * written in the order given.
     */
    private static void saveMortars(ItemStack stack, List<BlockPos> mortars) {
        CustomData existingData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = existingData.copyTag();
        
        ListTag list = new ListTag();
        for (BlockPos pos : mortars) {
            list.add(LongTag.valueOf(pos.asLong()));
        }
        tag.put(MORTARS_TAG, list);
        
        // copyTag works on a copy, so the list only persists once it is set back onto the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Using the remote on a block fires it just like using it in the air. The clicked block is not
     * used.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        
        // Without a player the use fails and nothing is sent.
        if (player == null) {
            return InteractionResult.FAIL;
        }

        // Feuert alle Mörser (nur auf dem Client, der Server erhält ein Packet)
        if (level.isClientSide) {
            // Sending only from the client means each use produces one packet, and the server half
            // of the call sends nothing.
            this.fireAllMortars();
        }
        // Returns SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Also fires when no mortars are assigned, and returns the held stack unchanged as a success.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // RMB feuert alle Mörser
        if (level.isClientSide) {
            // Uses the same client-only send as useOn.
            this.fireAllMortars();
        }

        return InteractionResultHolder.success(stack);
    }

    /**
     * Feuert alle zugewiesenen Mörser
     */
    private void fireAllMortars() {
        // Sende Packet an Server
        PacketDistributor.sendToServer(new MortarRemoteFireC2S());
    }

    /**
     * Öffnet GUI zum Verwalten zugewiesener Mörser (nur Client)
     */
    public static void openManagementScreen(ItemStack stack) {
        // This check keeps the client-only MortarRemoteItemClient from being loaded on a dedicated
        // server, where the call does nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MortarRemoteItemClient.openManagementScreen(stack);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);

        // Decodes the list once. An empty list shows the assign hint, otherwise the tooltip shows
        // the count plus the fire and manage hints.
        List<BlockPos> mortars = getAssignedMortars(stack);

        if (mortars.isEmpty()) {
            tooltipComponents.add(Component.translatable("tooltip.intelligentvillagers.mortar_remote.none_assigned")
                .withStyle(ChatFormatting.GRAY));
            tooltipComponents.add(Component.translatable("tooltip.intelligentvillagers.mortar_remote.press_to_assign")
                .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // The count is passed as the translation argument, so three assigned positions show 3.
            tooltipComponents.add(Component.translatable("tooltip.intelligentvillagers.mortar_remote.assigned_count", mortars.size())
                .withStyle(ChatFormatting.GREEN));
            tooltipComponents.add(Component.translatable("tooltip.intelligentvillagers.mortar_remote.rmb_fire")
                .withStyle(ChatFormatting.DARK_GRAY));
            tooltipComponents.add(Component.translatable("tooltip.intelligentvillagers.mortar_remote.press_manage")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
