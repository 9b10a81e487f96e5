package com.fenravan.iv.world.entity;

import com.fenravan.iv.economy.CountrySellerChatManager;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.level.block.ChairBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Stationary seated trader. Each tick on the server it pins itself to a nearby chair, and when it
 * loads it discards itself if another seller exists within 96 blocks.
 */
public class CountrySellerEntity extends PathfinderMob {
    private static final String DEFAULT_NAME = "Franzesco";
    private static final int VILLAGE_RADIUS = 96;
    /**
     * Measured in wall-clock milliseconds, not ticks, so it does not depend on server tick rate.
     */
    private static final long INTERACTION_COOLDOWN_MS = 1500L;
    
    private String sellerName = DEFAULT_NAME;
    private BlockPos chairPos = null;
    private boolean duplicateCheckDone = false;
    /**
     * Entries are never removed, so the map grows by one per distinct player who interacts.
     */
    private final Map<UUID, Long> interactionCooldowns = new HashMap<>();
    
    public CountrySellerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.setCustomName(Component.literal(sellerName));
        this.setCustomNameVisible(true);
    }
    
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)  // Cannot move - sitting only
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }
    
    @Override
    protected void registerGoals() {
        // No movement goals - only looking around
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }
    
    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }
    
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main-hand call is handled, because the client sends one call per hand and the
        // off-hand call would trigger a second time.
        if (!this.level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            if (player instanceof ServerPlayer serverPlayer) {
                // Check and update cooldown for ALL interactions (prevents double-trigger and spam)
                UUID playerId = serverPlayer.getUUID();
                long now = System.currentTimeMillis();
                Long lastInteraction = interactionCooldowns.get(playerId);
                
                if (lastInteraction != null && now - lastInteraction < INTERACTION_COOLDOWN_MS) {
                    // SUCCESS rather than PASS while cooling down, so the click is consumed and
                    // does not fall through to other interactions.
                    return InteractionResult.SUCCESS;
                }
                
                // Update cooldown immediately
                interactionCooldowns.put(playerId, now);
                
                // Open dialogue directly
                CountrySellerChatManager.getInstance().showOffers(serverPlayer, this);
            }
            // Clients get PASS from the outer branch. This branch runs only on the server, where
            // sidedSuccess yields a consume result.
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return InteractionResult.PASS;
    }
    
    public String getSellerName() {
        return sellerName;
    }
    
    public void setSellerName(String name) {
        this.sellerName = name;
        this.setCustomName(Component.literal(name));
    }
    
    public void setChairPos(BlockPos pos) {
        this.chairPos = pos;
    }
    
    public BlockPos getChairPos() {
        return chairPos;
    }
    
    /**
     * Send a message to the player as if the seller is speaking.
     * The message shows in chat with the seller's name prefix.
     */
    public void sendMessageToPlayer(ServerPlayer player, String message) {
        if (message == null || message.isEmpty()) return;
        
        // Send chat message with seller name prefix (yellow)
        player.sendSystemMessage(Component.literal("§e[" + sellerName + "] §f" + message));

    }
    
    /**
     * Send a translated message to the player as if the seller is speaking.
     * Uses translation keys for localization.
     */
    public void sendTranslatedMessage(ServerPlayer player, String translationKey, Object... args) {
        // Get the translated text
        Component translated = Component.translatable(translationKey, args);
        // Translated on the server with getString, so the chat line uses the server's language,
        // not each player's.
        String text = translated.getString();
        
        // Send chat message with seller name prefix
        player.sendSystemMessage(Component.literal("§e[" + sellerName + "] §f" + text));

    }
    
    /**
     * Have the seller speak the message using TTS (text-to-speech).
     * Uses the seller's custom name as the voice identifier.
     */
    public void speakWithTTS(ServerPlayer player, String text) {
        if (text == null || text.isEmpty()) return;
        
        // Use the seller's custom name as the voice identifier
        CitizenSpeechSystem.speakToPlayer(this, sellerName, text, player);

    }
    
    /**
     * Have the seller speak a translated message using TTS.
     * Uses translation keys for localization and TTS for voice.
     */
    public void speakWithTTS(ServerPlayer player, String translationKey, String ttsText, Object... args) {
        // Get the translated text for display
        Component translated = Component.translatable(translationKey, args);
        // The chat line uses the server-side translation, while TTS speaks the separate ttsText;
        // the two can differ.
        String displayText = translated.getString();
        
        // Send chat message with seller name prefix
        player.sendSystemMessage(Component.literal("§e[" + sellerName + "] §f" + displayText));
        
        // Speak the TTS text
        if (ttsText != null && !ttsText.isEmpty()) {
            CitizenSpeechSystem.speakToPlayer(this, sellerName, ttsText, player);
        }
    }
    
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("SellerName", sellerName);
        // Chair coordinates are written only when set. Reading checks just ChairX, so all three
        // must be present together.
        if (chairPos != null) {
            tag.putInt("ChairX", chairPos.getX());
            tag.putInt("ChairY", chairPos.getY());
            tag.putInt("ChairZ", chairPos.getZ());
        }
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("SellerName")) {
            sellerName = tag.getString("SellerName");
            this.setCustomName(Component.literal(sellerName));
        }
        if (tag.contains("ChairX")) {
            chairPos = new BlockPos(tag.getInt("ChairX"), tag.getInt("ChairY"), tag.getInt("ChairZ"));
        }
    }
    
    /**
     * Scans a 7x5x7 box in x, y, z order and returns the first chair found, or null if none.
     */
    private BlockPos findNearbyChair() {
        BlockPos entityPos = this.blockPosition();
        // Search for CHAIR blocks within 3 blocks horizontally and 2 vertically
        for (int x = -3; x <= 3; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -3; z <= 3; z++) {
                    BlockPos checkPos = entityPos.offset(x, y, z);
                    if (level().getBlockState(checkPos).getBlock() == ModBlocks.CHAIR.get()) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        if (!level().isClientSide) {
            // Check for duplicates once on first tick to handle entities loaded from chunk save
            if (!duplicateCheckDone) {
                duplicateCheckDone = true;
                if (hasDuplicateInVillageArea()) {
                    discard(); // Remove duplicate entity loaded from storage
                    return;
                }
            }
            
            // Find chair if not set or chair was removed
            if (chairPos == null || (tickCount % 40 == 0 && level().getBlockState(chairPos).getBlock() != ModBlocks.CHAIR.get())) {
                chairPos = findNearbyChair();
                if (chairPos == null) {
                    // Use current position as fallback to keep seller in place
                    chairPos = blockPosition();
                }
            }
            
            // Force sitting pose
            if (this.getPose() != Pose.SITTING) {
                this.setPose(Pose.SITTING);
            }
            
            // Force exact chair position every tick (prevent any movement)
            double targetX = chairPos.getX() + 0.5;
            // A 0.4 offset seats the seller on the chair; the 0.01 tolerance skips redundant
            // setPos calls.
            double targetY = chairPos.getY() + 0.4;
            double targetZ = chairPos.getZ() + 0.5;
            
            if (Math.abs(this.getX() - targetX) > 0.01 || 
                Math.abs(this.getY() - targetY) > 0.01 || 
                Math.abs(this.getZ() - targetZ) > 0.01) {
                this.setPos(targetX, targetY, targetZ);
            }
            
            // Sync rotation with chair facing direction
            BlockState chairState = level().getBlockState(chairPos);
            // Yaw is copied only from a real ChairBlock. The fallback position keeps whatever
            // rotation the look goals set.
            if (chairState.getBlock() instanceof ChairBlock && chairState.hasProperty(ChairBlock.FACING)) {
                Direction facing = chairState.getValue(ChairBlock.FACING);
                float yaw = facing.toYRot();
                this.setYRot(yaw);
                this.setYHeadRot(yaw);
                this.setYBodyRot(yaw);
            }
            
            // Force velocity to zero (cannot move)
            this.setDeltaMovement(0, 0, 0);
            
            // Disable gravity
            this.setNoGravity(true);
        }
    }
    
    private boolean hasDuplicateInVillageArea() {
        List<CountrySellerEntity> nearbySellers = level().getEntitiesOfClass(
            CountrySellerEntity.class,
            new AABB(blockPosition()).inflate(VILLAGE_RADIUS),
            seller -> seller != this && seller.isAlive()
        );
        // Any other live seller inside the 96-block inflated box counts, including one that also
        // just loaded.
        return !nearbySellers.isEmpty();
    }
    
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Always allow damage from players
        if (source.getEntity() instanceof Player) {
            return super.hurt(source, amount);
        }
        
        // Block fall, starvation and drowning damage
        if (source.is(DamageTypes.FALL) || 
            source.is(DamageTypes.STARVE) ||
            source.is(DamageTypes.DROWN)) {
            return false;
        }
        
        // Allow all other damage
        return super.hurt(source, amount);
    }
    
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Vulnerable to player damage
        if (source.getEntity() instanceof Player) {
            return false;
        }
        
        // Invulnerable to fall, starvation and drowning
        if (source.is(DamageTypes.FALL) || 
            source.is(DamageTypes.STARVE) ||
            source.is(DamageTypes.DROWN)) {
            return true;
        }
        
        return super.isInvulnerableTo(source);
    }
    
    @Override
    public boolean isPushable() {
        return false; // Cannot be pushed by players or mobs
    }
    
    @Override
    public void push(double x, double y, double z) {
        // Can't be pushed
    }
    
    @Override
    protected void doPush(Entity entity) {
        // No collision push
    }
    
    @Override
    public boolean canBeLeashed() {
        return false; // Cannot be leashed
    }
}
