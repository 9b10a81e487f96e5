package com.fenravan.iv.world.level.block.entity.cinema;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.item.CinemaTicketItem;
import com.fenravan.iv.world.level.block.cinema.CinemaCurtainBlock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block Entity for Cinema Curtain.
 * Handles curtain opening/closing animation and ticket consumption.
 * 
 * Features:
 * - Opens for players with valid tickets
 * - Animated opening/closing
 * - Auto-close after 5 seconds of no access
 * - Consumes ticket when player passes through
 */
public class CinemaCurtainBlockEntity extends BlockEntity {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CinemaCurtainBlockEntity.class);
    
    // NBT Keys
    private static final String TAG_IS_OPEN = "IsOpen";
    private static final String TAG_ANIMATION_PROGRESS = "AnimationProgress";
    
    // State
    private boolean isOpen = false;
    private float animationProgress = 0.0f;  // 0.0 = closed, 1.0 = fully open
    private float prevAnimationProgress = 0.0f;
    
    // Animation speed (progress per tick)
    private static final float ANIMATION_SPEED = 0.05f;  // 20 ticks = 1 second
    
    // Auto-close timer (in ticks)
    private int autoCloseTimer = 0;
    private static final int AUTO_CLOSE_TICKS = 100;  // 5 seconds at 20 TPS
    
    // Track players who have passed through (to avoid double-consuming tickets)
    private final Set<UUID> playersPassingThrough = new HashSet<>();
    
    // Track players who have recently had their ticket consumed (to prevent immediate reuse)
    private final Map<UUID, Long> ticketConsumedFor = new HashMap<>();
    private static final long TICKET_COOLDOWN_MS = 10000L;  // 10 seconds cooldown after ticket use
    
    public CinemaCurtainBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CINEMA_CURTAIN.get(), pos, state);
    }
    
    /**
     * Server-side tick method.
     */
    public void serverTick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide()) return;
        
        // Update previous animation progress
        prevAnimationProgress = animationProgress;
        
        // Animate opening/closing
        if (isOpen && animationProgress < 1.0f) {
            // Each open or close step adds or removes 0.05, so a full swing from 0.0 to 1.0 takes
            // 20 ticks; the clamp keeps the float from overshooting after rounding.
            animationProgress = Math.min(1.0f, animationProgress + ANIMATION_SPEED);
            syncToClient();
        } else if (!isOpen && animationProgress > 0.0f) {
            animationProgress = Math.max(0.0f, animationProgress - ANIMATION_SPEED);
            syncToClient();
        }
        
        // Auto-close timer
        if (isOpen && autoCloseTimer > 0) {
            // The timer only counts down while it is above zero, so a curtain opened with the
            // timer at 0 stays open until close() is called.
            autoCloseTimer--;
            if (autoCloseTimer <= 0) {
                close();
            }
        }
        
        // Check for nearby players with tickets (only check every 5 ticks for performance)
        if (level.getGameTime() % 5 == 0) {
            // Ticket holders are scanned only when game time is a multiple of 5, so a player may
            // wait up to 4 ticks before the curtain reacts.
            checkNearbyPlayers((ServerLevel) level, pos, state);
        }
        
        // Check for players passing through the curtain
        checkPlayersPassingThrough((ServerLevel) level, pos, state);
    }
    
    /**
     * Check for nearby players with valid tickets.
     * Uses AABB collision for robust detection of players near the curtain.
     */
    private void checkNearbyPlayers(ServerLevel level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(CinemaCurtainBlock.FACING);
        BlockPos frontPos = pos.relative(facing);
        
        // Create a detection area around the curtain's front side
        AABB detectionBox = new AABB(frontPos)
            .inflate(0.5, 1.5, 0.5);  // Expand to cover player interaction area
        
        // Find players in detection area
        List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(ServerPlayer.class, detectionBox);
        
        for (ServerPlayer player : nearbyPlayers) {
            // Check both main hand and off hand
            ItemStack mainHand = player.getMainHandItem();
            ItemStack offHand = player.getOffhandItem();
            
            ItemStack ticketStack = null;
            if (mainHand.is(ModItems.CINEMA_TICKET.get()) && CinemaTicketItem.isValidTicket(mainHand)) {
                ticketStack = mainHand;
            } else if (offHand.is(ModItems.CINEMA_TICKET.get()) && CinemaTicketItem.isValidTicket(offHand)) {
                ticketStack = offHand;
            }
            
            // Only the first ticket holder found while the curtain is closed opens it; later
            // holders in the same scan see isOpen already true and are skipped.
            if (ticketStack != null && !isOpen) {
                // Open the curtain for this player
                openForPlayer(player, ticketStack);
            }
        }
    }
    
    /**
     * Check for players passing through the curtain area.
     * Uses an expanded AABB area to detect players more reliably.
     * When a player enters the curtain area, their ticket is consumed.
     */
    private void checkPlayersPassingThrough(ServerLevel level, BlockPos pos, BlockState state) {
        // Tickets are taken only once the curtain is at least 80% open, which is 16 ticks after
        // opening starts from fully closed.
        if (!isOpen || animationProgress < 0.8f) return;  // Only consume when mostly open
        
        Direction facing = state.getValue(CinemaCurtainBlock.FACING);
        Direction right = facing.getClockWise();
        
        // Create a passage area that covers the full curtain width and height
        // The passage area is slightly larger than the curtain to ensure detection
        BlockPos corner1 = pos.relative(right, -1);  // Left edge
        // The box spans one block to each side of the curtain, three blocks up and one block
        // behind it, so it covers a 3-wide, 3-high passage two blocks deep.
        BlockPos corner2 = pos.relative(right, 1).above(2).relative(facing.getOpposite());  // Right top edge
        
        AABB curtainArea = new AABB(
            corner1.getX(), corner1.getY(), corner1.getZ(),
            corner2.getX() + 1, corner2.getY() + 1, corner2.getZ() + 1
        ).inflate(0.3);  // Small expansion for easier detection
        
        List<ServerPlayer> playersInCurtain = level.getEntitiesOfClass(ServerPlayer.class, curtainArea);
        
        for (ServerPlayer player : playersInCurtain) {
            UUID playerId = player.getUUID();
            
            // Check if this player's ticket was recently consumed (cooldown)
            Long lastConsumed = ticketConsumedFor.get(playerId);
            // This cooldown uses wall-clock milliseconds, so it keeps running while the server is
            // paused or lagging, unlike the tick-based timers.
            if (lastConsumed != null && System.currentTimeMillis() - lastConsumed < TICKET_COOLDOWN_MS) {
                continue;  // Skip if on cooldown
            }
            
            // Check if this player hasn't been processed yet
            if (!playersPassingThrough.contains(playerId)) {
                // A UUID stays in this set until the player leaves the area or goes offline, so
                // standing in the passage costs one ticket, not one per tick.
                playersPassingThrough.add(playerId);
                
                // Consume ticket from any slot in inventory
                consumeTicketFromPlayer(player);
            }
        }
        
        // Remove players who have left the curtain area
        playersPassingThrough.removeIf(uuid -> {
            // Removal uses the same box the detection used this tick, so a player is forgotten as
            // soon as they step outside it.
            Player p = level.getPlayerByUUID(uuid);
            return p == null || !curtainArea.contains(p.position());
        });
    }
    
    /**
     * Consume one ticket from the player's inventory.
     * Searches all inventory slots for a valid cinema ticket.
     * Sets a cooldown to prevent the same ticket from being consumed immediately.
     */
    private void consumeTicketFromPlayer(ServerPlayer player) {
        // Search all inventory slots for a valid ticket
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.CINEMA_TICKET.get()) && CinemaTicketItem.isValidTicket(stack)) {
                // Only one item from the first valid ticket stack is taken; if no slot holds a
                // valid ticket, no cooldown is set and no message is sent.
                stack.shrink(1);
                
                // Set cooldown to prevent immediate reuse
                ticketConsumedFor.put(player.getUUID(), System.currentTimeMillis());
                
                // Send feedback message
                player.sendSystemMessage(
                    Component.translatable("message.intelligentvillagers.cinema.ticket_redeemed")
                        .withStyle(ChatFormatting.GREEN)
                );
                
                // Play sound feedback
                if (this.level != null) {
                    this.level.playSound(null, worldPosition, 
                        net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.2f);
                }
                
                LOGGER.info("Player {} used cinema ticket at {}", 
                    player.getName().getString(), this.worldPosition);
                return;
            }
        }
    }
    
    /**
     * Open the curtain for a player.
     */
    public void openForPlayer(ServerPlayer player, ItemStack ticketStack) {
        // Opening an already-open curtain only refreshes the auto-close timer, so repeated
        // openings play no sound and send no message.
        if (isOpen) {
            // Already open, just reset timer
            autoCloseTimer = AUTO_CLOSE_TICKS;
            return;
        }
        
        isOpen = true;
        autoCloseTimer = AUTO_CLOSE_TICKS;
        setChanged();
        syncToClient();
        
        // Play opening sound (if level available)
        if (level != null) {
            level.playSound(null, worldPosition, 
                net.minecraft.sounds.SoundEvents.WOOL_BREAK, 
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.8f);
        }
        
        // Send message to player
        player.sendSystemMessage(
            Component.translatable("message.intelligentvillagers.cinema.curtain_opening")
                .withStyle(ChatFormatting.YELLOW)
        );
        
        LOGGER.debug("Curtain at {} opened for player {}", worldPosition, player.getName().getString());
    }
    
    /**
     * Open the curtain (no player reference).
     */
    public void open() {
        if (isOpen) return;
        
        isOpen = true;
        autoCloseTimer = AUTO_CLOSE_TICKS;
        setChanged();
        syncToClient();
        
        if (level != null) {
            level.playSound(null, worldPosition, 
                net.minecraft.sounds.SoundEvents.WOOL_BREAK, 
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.8f);
        }
    }
    
    /**
     * Close the curtain.
     */
    public void close() {
        if (!isOpen) return;
        
        isOpen = false;
        // Clearing the timer keeps the countdown in serverTick from calling close() again.
        autoCloseTimer = 0;
        setChanged();
        syncToClient();
        
        if (level != null) {
            level.playSound(null, worldPosition, 
                net.minecraft.sounds.SoundEvents.WOOL_PLACE, 
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.9f);
        }
        
        LOGGER.debug("Curtain at {} closed", worldPosition);
    }
    
    /**
     * Check if the curtain is open.
     */
    public boolean isOpen() {
        return isOpen;
    }
    
    /**
     * Get the current animation progress (for rendering).
     */
    public float getAnimationProgress() {
        return animationProgress;
    }
    
    /**
     * Get the animation progress with partial tick interpolation.
     */
    public float getAnimationProgress(float partialTick) {
        // partialTick runs from 0 to 1 between ticks; with prev 0.40, current 0.45 and partialTick
        // 0.5 this gives 0.425.
        return prevAnimationProgress + 
            (animationProgress - prevAnimationProgress) * partialTick;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(TAG_IS_OPEN, isOpen);
        // The auto-close timer and the passage and cooldown sets are not saved; after a reload
        // an open curtain restarts its auto-close timer.
        tag.putFloat(TAG_ANIMATION_PROGRESS, animationProgress);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        isOpen = tag.getBoolean(TAG_IS_OPEN);
        autoCloseTimer = isOpen ? AUTO_CLOSE_TICKS : 0;
        animationProgress = tag.getFloat(TAG_ANIMATION_PROGRESS);
        // Setting prev equal to the loaded value stops the renderer from interpolating from 0 on
        // the first frame after loading.
        prevAnimationProgress = animationProgress;
    }
    
    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The client only needs the open flag and animation progress to draw the curtain.
        tag.putBoolean(TAG_IS_OPEN, isOpen);
        tag.putFloat(TAG_ANIMATION_PROGRESS, animationProgress);
        return tag;
    }
    
    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            // Flag 3 both notifies neighbours and sends the change to clients, which then request
            // the update packet built below.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
