/*
 * Lets a player hold use to spray foam. While the item is in use, the client draws cloud particles
 * every tick, and every fifth tick the server removes fire and soul fire around points along the
 * player's look direction. use starts the hold, onUseTick splits the client and server work, and
 * getUseDuration caps one hold at 100 ticks. A server pass that puts out at least one fire costs
 * one durability point and plays the extinguish sound, while every pass plays a quieter spray
 * sound.
 */
package com.fenravan.iv.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Feuerlöscher.
 * Rechtsklick + Halten = Sprüht Löschschaum in den Feuerbereich von 5m.
 */
public class FireExtinguisherItem extends Item {

    private static final int MAX_USE_DURATION = 100; // 5 Sekunden zum Löschen
    private static final int RANGE = 5; // Löschbereich 5 Blöcke
    private static final int COOLDOWN_TICKS = 10; // Cooldown zwischen Löschvorgängen
    
    public FireExtinguisherItem(Properties properties) {
        // One per stack with 100 durability, so a new extinguisher lasts for up to 100 passes that
        // put something out.
        super(properties.stacksTo(1).durability(100));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        
        // Starting use makes the game call onUseTick each tick until the player releases or the
        // use duration runs out; consume reports the click as handled.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {
        // Only players spray; other living entities using the item do nothing.
        if (!(entity instanceof Player player)) return;

        if (level.isClientSide) {
            // Client: Spawn Partikel-Effekte (Schaum)
            spawnSprayParticles(level, player);
            return;
        }

        // Server: Lösche Brände in Reichweite
        if (remainingTicks % 5 == 0) {  // Alle 5 Ticks
            extinguishFiresInFront(level, player, stack);
        }
    }

    /**
     * Spawnt Partikeleffekte wie Schaum.
     */
    private void spawnSprayParticles(Level level, Player player) {
        Vec3 look = player.getLookAngle();
        Vec3 pos = player.getEyePosition();
        
        for (int i = 0; i < 10; i++) {
            double spread = 0.3;
            // Particles start 1.5 blocks ahead of the eyes, jittered by up to 0.15 on each axis
            // and lowered 0.3 on y; their velocity is 0.3 times the look vector, so they drift
            // along the aim.
            double px = pos.x + look.x * 1.5 + (level.random.nextDouble() - 0.5) * spread;
            double py = pos.y + look.y * 1.5 + (level.random.nextDouble() - 0.5) * spread - 0.3;
            double pz = pos.z + look.z * 1.5 + (level.random.nextDouble() - 0.5) * spread;
            
            level.addParticle(
                ParticleTypes.CLOUD,
                px, py, pz,
                look.x * 0.3, look.y * 0.3, look.z * 0.3
            );
        }
    }

    /**
     * Löscht Flammen-Blöcke in der Sichtlinie.
     */
    private void extinguishFiresInFront(Level level, Player player, ItemStack stack) {
        Vec3 look = player.getLookAngle();
        Vec3 start = player.getEyePosition();
        
        boolean extinguishedAny = false;
        
        // Prüfe Blöcke entlang der Linie
        for (int dist = 1; dist <= RANGE; dist++) {
            // Samples points 1 to 5 blocks along the look vector; Math.floor keeps negative
            // coordinates rounding down to the right block.
            Vec3 checkPos = start.add(look.scale(dist));
            BlockPos blockPos = new BlockPos(
                (int)Math.floor(checkPos.x),
                (int)Math.floor(checkPos.y),
                (int)Math.floor(checkPos.z)
            );
            
            // Prüfe kleine Bereich um die Position
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos checkBlockPos = blockPos.offset(dx, dy, dz);
                        BlockState state = level.getBlockState(checkBlockPos);
                        
                        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                            // Entferne Brand
                            level.removeBlock(checkBlockPos, false);
                            extinguishedAny = true;
                            
                            // ✅ Spawne Rauch-Partikel an der Brandposition (Brand-Löschung!)
                            if (level instanceof ServerLevel serverLevel) {
                                serverLevel.sendParticles(
                                    ParticleTypes.SMOKE,
                                    checkBlockPos.getX() + 0.5, checkBlockPos.getY() + 0.5, checkBlockPos.getZ() + 0.5,
                                    10,
                                    0.3, 0.3, 0.3,
                                    0.02
                                );
                            }
                        }
                    }
                }
            }
        }

        if (extinguishedAny) {
            // A null player in playSound means every nearby player, the user included, hears it.
            level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS,
                0.5F,
                1.0F
            );
            
            // Haltbarkeit verringern
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        }
        
        // Sound bei jedem Spray
        level.playSound(
            null,
            player.blockPosition(),
            SoundEvents.GENERIC_EXTINGUISH_FIRE,
            SoundSource.PLAYERS,
            0.3F,
            1.2F
        );
    }

    // ──────────────── Item Properties ────────────────

    @Override
    public int getUseDuration(ItemStack itemStack, LivingEntity livingEntity) {
        // One hold lasts at most 100 ticks.
        return MAX_USE_DURATION;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack itemStack) {
        return UseAnim.BOW; // Bogenhalteanimation beim Nutzen
    }
}
