/*
 * Manages a block that marks its position as a crossworld portal anchor in
 * CrossworldPortalRegistry. A survival player who places it, passes CrossworldModeManager's online
 * check and stands in a registered city gets the anchor registered and synced through
 * CrossworldBackendSync; failing those checks removes the block again. When crossworld is only not
 * enabled, the block stays unregistered, and a later right-click opens either the activation
 * screen or, after registering, the portal screen. Replacing the block with a different block on
 * the server unregisters its position.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.globalmarket.crossworld.CrossworldBackendSync;
import com.fenravan.iv.globalmarket.crossworld.CrossworldModeManager;
import com.fenravan.iv.globalmarket.crossworld.CrossworldPortalRegistry;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldActivationS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldPortalS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Crossworld Portal Anchor - Markiert einen Block in einer registrierten Stadt als Portal-Anker.
 * Nur im Survival-Modus und bei aktivem Crossworld-Status nutzbar.
 */
public class CrossworldPortalAnchorBlock extends Block {

    public CrossworldPortalAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel serverLevel) {
            ServerPlayer player = placer instanceof ServerPlayer sp ? sp : null;
            // If there is no server player as placer, or the player is in creative, spectator or
            // instant-build mode, the position is unregistered and the block is destroyed without
            // drops. Only an actual player is told why.
            if (player == null || player.isCreative() || player.isSpectator() || player.getAbilities().instabuild) {
                if (player != null) {
                    player.sendSystemMessage(Component.literal("Crossworld-Portalanker koennen nicht in Creative/Spectator registriert werden.")
                            .withStyle(ChatFormatting.RED));
                }
                CrossworldPortalRegistry.get(serverLevel).unregister(pos);
                serverLevel.destroyBlock(pos, false);
                return;
            }

            // The checks run in this order, so a player whose online status is inactive sees the
            // status message rather than the city message.
            CrossworldModeManager.Status status = CrossworldModeManager.status(player);
            if (!status.onlineActive()) {
                player.sendSystemMessage(Component.literal(status.message()).withStyle(ChatFormatting.RED));
                CrossworldPortalRegistry.get(serverLevel).unregister(pos);
                serverLevel.destroyBlock(pos, false);
                return;
            }
            if (!CrossworldPortalRegistry.isInOwnedCity(serverLevel, pos)) {
                player.sendSystemMessage(Component.literal("Crossworld-Portalanker muss in einer registrierten Stadt stehen.")
                        .withStyle(ChatFormatting.RED));
                CrossworldPortalRegistry.get(serverLevel).unregister(pos);
                serverLevel.destroyBlock(pos, false);
                return;
            }
            // Here the block is kept, but nothing is registered. The message is yellow when
            // status.canEnable() is true and red otherwise, and a later right-click can finish the
            // registration.
            if (!status.crossworldEnabled()) {
                player.sendSystemMessage(Component.literal(status.message())
                        .withStyle(status.canEnable() ? ChatFormatting.YELLOW : ChatFormatting.RED));
                return;
            }

            CrossworldPortalRegistry.PortalAnchor anchor =
                    CrossworldPortalRegistry.get(serverLevel).register(serverLevel, pos, player.getUUID());
            // A null anchor ends placement silently, leaving the block in place with no registry
            // entry and no sync.
            if (anchor != null) {
                player.sendSystemMessage(Component.literal("Crossworld-Portal fuer Stadt registriert: " + anchor.cityName())
                        .withStyle(ChatFormatting.GREEN));
                CrossworldBackendSync.syncPortalAnchor(serverLevel, anchor, true, true);
            }
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The position is unregistered only when the block type changes on the server, so a state
        // change of the same block keeps the anchor.
        if (state.getBlock() != newState.getBlock() && level instanceof ServerLevel serverLevel) {
            CrossworldPortalRegistry.get(serverLevel).unregister(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CrossworldModeManager.Status status = CrossworldModeManager.status(serverPlayer);
            // The status is fetched before this check but used only after it; creative-like
            // players get a message and no screen.
            if (serverPlayer.isCreative() || serverPlayer.isSpectator() || serverPlayer.getAbilities().instabuild) {
                serverPlayer.sendSystemMessage(Component.literal("Crossworld ist in Creative/Spectator gesperrt.")
                        .withStyle(ChatFormatting.RED));
                return InteractionResult.SUCCESS;
            }
            // If either flag is false, the activation screen receives all three status flags plus
            // the message, and the message is also put in chat.
            if (!status.onlineActive() || !status.crossworldEnabled()) {
                PacketDistributor.sendToPlayer(serverPlayer,
                        new OpenCrossworldActivationS2C(pos, status.onlineActive(), status.crossworldEnabled(), status.canEnable(), status.message()));
                serverPlayer.sendSystemMessage(Component.literal(status.message()));
                return InteractionResult.SUCCESS;
            }
            // Registration repeats on every qualifying use. A null result is reported to the
            // player as a portal outside a registered city.
            CrossworldPortalRegistry.PortalAnchor anchor =
                    CrossworldPortalRegistry.get(serverPlayer.serverLevel()).register(serverPlayer.serverLevel(), pos, serverPlayer.getUUID());
            if (anchor == null) {
                serverPlayer.sendSystemMessage(Component.literal("Dieses Portal steht nicht in einer registrierten Stadt. Crossworld-Handel ist hier nicht aktiv.")
                        .withStyle(ChatFormatting.RED));
                return InteractionResult.SUCCESS;
            }
            // The anchor is synced first, then the player's data, and only then is the portal
            // screen opened.
            CrossworldBackendSync.syncPortalAnchor(serverPlayer.serverLevel(), anchor, true, false);
            CrossworldBackendSync.syncFromTrustedServer(serverPlayer, true, false);
            PacketDistributor.sendToPlayer(serverPlayer,
                    new OpenCrossworldPortalS2C(pos, "Crossworld-Portal bereit."));
            return InteractionResult.SUCCESS;
        }
        // A player that is not a ServerPlayer on the server side is not handled and simply gets
        // SUCCESS.
        return InteractionResult.SUCCESS;
    }
}
