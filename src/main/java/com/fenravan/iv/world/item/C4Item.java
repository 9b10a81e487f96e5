/*
 * Item that registers a remotely triggered charge when used against a block face, plus a static
 * entry point that later blows such a position up. useOn checks research first. Then, on the
 * server, it finds a carried detonator frequency, hands the position to C4PlacementManager and
 * consumes one item outside creative mode. triggerRemoteExplosion looks up the chunk owner through
 * ChunkOwnership and routes blasts in another owner's chunk through CityWarsSystem before
 * exploding. It then creates a fire-starting, TNT-style explosion and alerts nearby players.
 * placeC4 does not set any block in the world itself.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.war.C4PlacementManager;
import com.fenravan.iv.world.level.block.entity.ResearchCheckHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C4 Explosive Item
 * Place on blocks, detonate remotely with detonator. Destroys blocks and may spawn fire.
 */
public class C4Item extends Item {

    private static final Logger LOGGER = LoggerFactory.getLogger(C4Item.class);

    // Explosion settings

    public static final float EXPLOSION_POWER = 5.0F; // Großes Zerstörungspotenzial

    // NBT Keys

    public static final String FREQUENCY_TAG = "C4Frequency";

    public C4Item(Properties properties) {
        super(properties.stacksTo(16)); // Max 16 pro Stack
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        // The charge goes into the block next to the clicked face, not into the clicked block;
        // e.g. clicking the top face of (0,64,0) gives (0,65,0).
        BlockPos placePos = clickedPos.relative(context.getClickedFace());
        Player player = context.getPlayer();

        // A use without a player has no research or detonator to check, so it fails.
        if (player == null) return InteractionResult.FAIL;

        // Check if C4 is unlocked (MUST HAVE RESEARCH!)
        if (!ResearchCheckHelper.isWeaponUnlocked(player, "c4_explosive")) {
            // The research check runs on both sides so both fail together, but the message is only
            // sent from the server side.
            if (!level.isClientSide) {
                player.displayClientMessage(
                    Component.translatable("item.intelligentvillagers.c4.requires_research")
                        .withStyle(net.minecraft.ChatFormatting.RED),
                    true
                );
            }
            return InteractionResult.FAIL;
        }

        // Placement, consumption and messages happen only on the server; the client falls through
        // to the sidedSuccess return below.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            // Check if player has detonator

            int frequency = getDetonatorFrequency(player);
            // getDetonatorFrequency returns 0 when no detonator has a positive frequency, so any
            // value not above 0 means no usable detonator.
            if (frequency <= 0) {
                player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.c4.need_detonator")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW),
                    true
                );
                return InteractionResult.FAIL;
            }

            // Place C4

            placeC4(serverLevel, placePos, (ServerPlayer) player, frequency);

            // Consume item

            if (!player.getAbilities().instabuild) {
                // The shrink runs after placeC4, so exactly one item is spent per registered
                // charge; creative players keep the stack.
                context.getItemInHand().shrink(1);
            }

            return InteractionResult.SUCCESS;
        }

        // Reached on the client, where sidedSuccess(true) yields a success so the hand swings
        // while the server handles the placement.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Get frequency from detonator in player inventory.
     */
    private int getDetonatorFrequency(Player player) {
        // Scans every slot in index order and returns the first detonator whose frequency is
        // positive. Detonators at 0 or below are skipped, so a later one can still match; e.g.
        // slot 3 at frequency 0 and slot 10 at frequency 7 give 7.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof DetonatorItem) {
                int freq = DetonatorItem.getFrequency(stack);
                if (freq > 0) return freq;
            }
        }
        return 0;
    }

    /**
     * Place C4 at the given position.
     */
    private void placeC4(ServerLevel level, BlockPos pos, ServerPlayer player, int frequency) {
        // Play placement sound
        level.playSound(null, pos, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);

        // Register with manager
        C4PlacementManager.registerC4(player, pos, level, frequency);

        C4PlacementManager.getC4Count(player.getUUID(), frequency);
        player.displayClientMessage(
            Component.translatable("message.intelligentvillagers.c4.placed", frequency)
                .withStyle(net.minecraft.ChatFormatting.RED),
            true
        );

        // Add some visual effects
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 1.0F, 2.0F);

        LOGGER.info("C4 placed at {} by {} on frequency {}", pos.toShortString(), player.getName().getString(), frequency);
    }

    /**
     * Trigger remote explosion for a specific C4.
     */
    public static void triggerRemoteExplosion(ServerLevel level, BlockPos pos, ServerPlayer attacker) {
        // A null level or an unloaded position ends the call with no war and no explosion;
        // attacker must be non-null because it is dereferenced below.
        if (level == null || !level.isLoaded(pos)) {
            return;
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // KRIEG ERKLÄREN - Wenn C4 in fremdem Stadt-Gebiet gezündet wird!
        // ═══════════════════════════════════════════════════════════════════════════

        ChunkPos chunkPos = new ChunkPos(pos);
        // A null owner skips the war logic entirely and goes straight to the explosion.
        java.util.UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);

        // Detonating in one's own chunk never declares war; only a different owner triggers it,
        // and that handling runs before the blast.
        if (chunkOwner != null && !chunkOwner.equals(attacker.getUUID())) {
            declareWarOnExplosion(level, attacker, chunkOwner, pos);
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // EXPLOSION!
        // ═══════════════════════════════════════════════════════════════════════════

        // Sound
        level.playSound(null, pos, SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1.0F, 1.0F);

        // Create explosion at the block centre
        net.minecraft.world.phys.Vec3 explosionCenter = new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // There is no direct source entity, but the attacker is set as the causing entity of the
        // damage source. Power 5 with fire enabled and TNT interaction breaks blocks the way TNT
        // does and may leave fire.
        level.explode(
            null, // No source entity
            level.damageSources().explosion(null, attacker), // Damage source with attacker
            null, // No explosion damage calculator
            explosionCenter.x, explosionCenter.y, explosionCenter.z,
            EXPLOSION_POWER,
            true, // Fire explosion
            Level.ExplosionInteraction.TNT
        );

        LOGGER.info("C4 remote explosion at {} triggered by {}", pos, attacker.getName().getString());

        // Alert nearby players
        for (ServerPlayer nearby : level.players()) {
            // closerThan is a strict 3D distance test from the player's block position, so exactly
            // 100 blocks away does not count. These alerts go to chat, not the action bar.
            if (nearby.blockPosition().closerThan(pos, 100)) {
                nearby.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.c4.detonated", pos.toShortString())
                        .withStyle(net.minecraft.ChatFormatting.RED),
                    false
                );
            }
        }
    }

    /**
     * Erklärt automatisch Krieg wenn C4 in fremdem Stadt-Gebiet explodiert.
     */
    private static void declareWarOnExplosion(ServerLevel level, ServerPlayer attacker, java.util.UUID targetOwner, BlockPos pos) {
        // Both branches below record a raid with recordRaidSuccess; only a successful declareWar
        // sends the war messages and sounds the raid horn.
        java.util.UUID attackerId = attacker.getUUID();

        // Get target player name

        ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(targetOwner);
        // The target owner may be offline; then a fixed placeholder name is used and all
        // target-side notifications are skipped.
        String targetName = targetPlayer != null ? targetPlayer.getName().getString() : "Unbekannt";

        // Declare war
        boolean warDeclared = com.fenravan.iv.war.CityWarsSystem.declareWar(attackerId, targetOwner, level);

        // The boolean result of declareWar alone chooses the branch; a false result still counts
        // the attack as a raid.
        if (warDeclared) {
            // War was declared!
            attacker.displayClientMessage(
                Component.translatable("message.intelligentvillagers.c4.war_declared", targetName)
                    .withStyle(net.minecraft.ChatFormatting.RED),
                false
            );
            attacker.displayClientMessage(
                Component.translatable("message.intelligentvillagers.c4.war_means_war")
                    .withStyle(net.minecraft.ChatFormatting.GRAY),
                false
            );

            // Notify target player
            if (targetPlayer != null) {
                targetPlayer.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.c4.territory_attacked", attacker.getName().getString())
                        .withStyle(net.minecraft.ChatFormatting.RED),
                    false
                );
                // The horn is played with no excluded player, so everyone near the target hears
                // it, not only the target.
                targetPlayer.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.c4.defend_city", pos.toShortString())
                        .withStyle(net.minecraft.ChatFormatting.GRAY),
                    false
                );

                // Alert sound for defenders
                level.playSound(null, targetPlayer.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.0F, 1.0F);
            }

            // Record the raid
            com.fenravan.iv.war.CityWarsSystem.recordRaidSuccess(attackerId, targetOwner);

            LOGGER.info("WAR DECLARED: {} attacked {}'s territory with C4 at {}",
                attacker.getName().getString(), targetName, pos);
        } else {
            // No new war declared, but still record the raid

            com.fenravan.iv.war.CityWarsSystem.recordRaidSuccess(attackerId, targetOwner);
            // In this branch only the attacker is told; the territory owner gets no message.
            attacker.displayClientMessage(
                Component.translatable("message.intelligentvillagers.c4.raid_registered", targetName)
                    .withStyle(net.minecraft.ChatFormatting.RED),
                false
            );
        }
    }

    /**
     * PASS with the unchanged stack leaves air clicks to other handlers and consumes nothing;
     * placement happens only through useOn.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Right-click in air does nothing
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
}
