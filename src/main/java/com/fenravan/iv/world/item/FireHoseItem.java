/*
 * Turns the held hose into a continuous spray. Using it starts a hold of up to 200 ticks, and the
 * game calls onUseTick on every tick of that hold. On the client each tick only draws water
 * particles in front of the player's eyes. On the server every third tick sweeps a corridor of
 * block cubes along the look direction, removing fire and soul fire and playing sounds. The item
 * loses durability when one sweep puts out more than three fires. Apart from the stack's
 * durability, nothing is kept between ticks.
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
 * Fire Hose - Fire Department item to extinguish fires.
 */
public class FireHoseItem extends Item {
    
    /**
     * getUseDuration returns this value; at 20 ticks per second it caps one hold at 10 seconds,
     * after which the player must use the item again.
     */
    private static final int MAX_USE_DURATION = 200; // 10 seconds continuous spray
    /**
     * Number of one-block steps the server sweep takes along the look vector; the client particles
     * reach only a third of this distance.
     */
    private static final int RANGE = 15; // Meters - range of the hose
    /**
     * Half-size of the cube checked around each sweep point; 2 gives a 5 by 5 by 5 cube, which is
     * 125 blocks per step.
     */
    private static final int SPRAY_WIDTH = 2; // Half-width of the spray area in blocks
    
    public FireHoseItem(Properties properties) {
        // Allows one hose per slot with 500 durability, which only drops through the fire-count
        // check in extinguishFiresWithWater.
        super(properties.stacksTo(1).durability(500));
    }
    
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack item = player.getItemInHand(hand);
        
        // Starting use hands control to the game's use loop, which calls onUseTick every tick
        // until the player releases or the duration runs out.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(item);
    }
    
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int count) {
        // Only players are handled, because the eye position, look angle and used hand are all
        // read from a Player.
        if (!(entity instanceof Player player)) return;
        
        // Particles are client-only visuals, so the client returns here and never changes blocks.
        if (level.isClientSide) {
            // Spawn water particle effects
            spawnWaterSprayParticles(level, player);
            return;
        }
        
        // Server side: check for fires and extinguish them
        // Check every 3 ticks for performance
        if (count % 3 == 0) {
            // count is the number of use ticks remaining and counts down, so the sweep of up to
            // 1,875 block reads runs on only one tick in three, whenever count is divisible by 3.
            extinguishFiresWithWater(level, player, stack);
        }
    }
    
    private void spawnWaterSprayParticles(Level level, Player player) {
        // The look angle is a unit vector, so scaling it by a distance gives the point that many
        // blocks ahead of the eyes.
        Vec3 lookDirection = player.getLookAngle();
        Vec3 origin = player.getEyePosition();
        
        // Spawn particles ahead of player
        for (int i = 0; i < 20; i++) {
            // RANGE / 3.0 is 5.0, so each particle lands between 1 and 6 blocks ahead of the eyes.
            double distance = 1 + level.random.nextDouble() * (RANGE / 3.0);
            double spread = 0.5;
            
            // With spread 0.5, the random term shifts each axis by up to 0.25 in either direction
            // around the aim line.
            double x = origin.x + lookDirection.x * distance + (level.random.nextDouble() - 0.5) * spread;
            // The extra -0.3 lowers the spray slightly below eye height.
            double y = origin.y + lookDirection.y * distance + (level.random.nextDouble() - 0.5) * spread - 0.3;
            double z = origin.z + lookDirection.z * distance + (level.random.nextDouble() - 0.5) * spread;
            
            // A velocity of half the look vector makes the splash particles drift forward along
            // the aim.
            level.addParticle(
                ParticleTypes.SPLASH,
                x, y, z,
                lookDirection.x * 0.5,
                lookDirection.y * 0.5,
                lookDirection.z * 0.5
            );
            
            // i values 0, 3, ... 18 add 7 dripping particles per tick alongside the 20 splash
            // particles.
            if (i % 3 == 0) {
                level.addParticle(
                    ParticleTypes.DRIPPING_WATER,
                    x, y, z,
                    0, 0, 0
                );
            }
        }
    }
    
    /**
     * Walks the distances 1 to 15; at each step it checks a 5-block cube centred on the point that
     * far along the look vector. That gives 15 × 125 = 1,875 block reads per call, with
     * neighbouring cubes overlapping.
     */
    private void extinguishFiresWithWater(Level level, Player player, ItemStack stack) {
        Vec3 lookDirection = player.getLookAngle();
        Vec3 origin = player.getEyePosition();
        
        boolean extinguishedAny = false;
        // Counts the fires removed in this one call; the total is compared with 3 below to decide
        // durability loss.
        int firesExtinguished = 0;
        
        // Sweep along the look direction in front of player
        for (int distance = 1; distance <= RANGE; distance++) {
            // Calculate center of the spray at this distance
            Vec3 centerPos = origin.add(lookDirection.scale(distance));
            // Math.floor rather than a plain int cast, so negative coordinates map to the right
            // block: -0.5 becomes -1, where a cast alone would give 0.
            BlockPos centerPos_block = new BlockPos(
                (int) Math.floor(centerPos.x),
                (int) Math.floor(centerPos.y),
                (int) Math.floor(centerPos.z)
            );
            
            // Check blocks in the spray width
            for (int dx = -SPRAY_WIDTH; dx <= SPRAY_WIDTH; dx++) {
                for (int dy = -SPRAY_WIDTH; dy <= SPRAY_WIDTH; dy++) {
                    for (int dz = -SPRAY_WIDTH; dz <= SPRAY_WIDTH; dz++) {
                        BlockPos checkPos = centerPos_block.offset(dx, dy, dz);
                        BlockState state = level.getBlockState(checkPos);
                        
                        // Handle fire blocks - put out completely
                        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                            // The removed fire becomes air, so overlapping cubes later in the same
                            // sweep no longer see it as fire, and each fire block is counted once.
                            level.removeBlock(checkPos, false);
                            extinguishedAny = true;
                            firesExtinguished++;
                            
                            // Smoke particles
                            if (level instanceof ServerLevel serverLevel) {
                                // sendParticles sends the effect from the server to nearby
                                // clients: 15 smoke particles spread 0.4 blocks around the block
                                // centre.
                                serverLevel.sendParticles(
                                    ParticleTypes.SMOKE,
                                    checkPos.getX() + 0.5,
                                    checkPos.getY() + 0.5,
                                    checkPos.getZ() + 0.5,
                                    15,
                                    0.4, 0.4, 0.4,
                                    0.03
                                );
                                
                                // Adds 20 splash particles at the same block centre, with a
                                // slightly smaller spread.
                                serverLevel.sendParticles(
                                    ParticleTypes.SPLASH,
                                    checkPos.getX() + 0.5,
                                    checkPos.getY() + 0.5,
                                    checkPos.getZ() + 0.5,
                                    20,
                                    0.3, 0.3, 0.3,
                                    0.1
                                );
                            }
                        }
                    }
                }
            }
        }
        
        // The extinguish sound plays once per sweep, however many fires went out.
        if (extinguishedAny) {
            level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 0.9f);
            
            // Damage durability when more than 3 fires were put out
            if (firesExtinguished > 3) {
                // For example, 3 fires in one sweep cost nothing, while 4 or more cost exactly 1
                // durability, taken from the hand that is using the item.
                stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
            }
        }
        
        // Continuous water spray sound
        level.playSound(null, player.blockPosition(), SoundEvents.WATER_AMBIENT, SoundSource.PLAYERS, 0.4f, 1.0f);
    }
    
    /**
     * Supplies the 200-tick hold limit that the game's use loop reads.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return MAX_USE_DURATION;
    }
    
    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // The bow animation shows the hose raised and aimed while the player holds use.
        return UseAnim.BOW; // Aiming animation
    }
}
