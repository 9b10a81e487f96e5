/*
 * Tracks which city owns the chunk this block sits in and which prisoner is booked for execution
 * here on which in-game date, then carries out that booking. On the server, tick re-registers the
 * site with ExecutionSiteRegistry every 600 game ticks. While a prisoner is booked, it also
 * compares the in-game date every 100 ticks and delivers the prisoner if they are online.
 * scheduleExecution sets the booking, and teleportAndRestrain pins the prisoner and marks the
 * sentence as awaiting execution in CourtManager. executePlayer kills that prisoner and calls
 * clearExecution, which resets every booking field; all of them are saved to NBT and sent to
 * clients.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.ExecutionSiteRegistry;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.level.block.ExecutionSiteBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for all execution site block entities.
 * Handles common functionality like city ownership, player interaction,
 * execution scheduling and periodic auto-registration.
 */
public abstract class AbstractExecutionSiteBlockEntity extends BlockEntity implements ExecutionSiteBlockEntity {
    
    /**
     * Chunk owner as last seen by registerExecutionOwner; null while the chunk has no owner.
     */
    private UUID cityOwnerId;
    /**
     * Null when nothing is booked; executePlayer acts only on a player whose UUID equals this.
     */
    private UUID prisonerId;
    private String prisonerName = "";
    private int executionYear;
    /**
     * One-based month, compared against the Month ordinal plus one; zero after clearExecution.
     */
    private int executionMonth;
    private int executionDay;
    private boolean executionScheduled;
    /**
     * Set once the prisoner is teleported, so later checks on the same day skip them; it is saved,
     * so a reload keeps it.
     */
    private boolean prisonerDelivered;
    
    protected AbstractExecutionSiteBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    /**
     * Both checks can fall on one tick: at game time 1200 both modulo tests hit, and registration
     * runs before the prisoner check.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, AbstractExecutionSiteBlockEntity execSite) {
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        long gameTime = level.getGameTime();
        boolean registrationTick = gameTime % 600L == 0L;
        boolean scheduleTick = execSite.executionScheduled && execSite.prisonerId != null && gameTime % 100L == 0L;
        // On most ticks neither interval matches, so nothing is looked up.
        if (!registrationTick && !scheduleTick) {
            return;
        }

        if (registrationTick) {
            execSite.registerExecutionOwner(serverLevel);
        }
        if (scheduleTick) {
            execSite.checkAndTeleportPrisoner(serverLevel);
        }
    }
    
    @Override
    public void onLoad() {
        super.onLoad();
        // Registers at load so the site is in the registry before the first 600-tick boundary.
        if (this.level instanceof ServerLevel serverLevel) {
            registerExecutionOwner(serverLevel);
        }
    }

    @Override
    public void registerExecutionOwner(ServerLevel level) {
        // The owner is looked up for the chunk containing this block, not for the block position
        // itself.
        UUID owner = ChunkOwnership.getChunkOwner(new ChunkPos(this.worldPosition));
        if (owner == null) {
            // Unregisters only when an owner was recorded before, so ownerless sites are not
            // unregistered again every 600 ticks.
            if (this.cityOwnerId != null) {
                ExecutionSiteRegistry.get(level).unregister(this.worldPosition);
                this.cityOwnerId = null;
                this.setChanged();
            }
            return;
        }

        // Marks the entity dirty only on a real owner change, not on every periodic call.
        if (!owner.equals(this.cityOwnerId)) {
            this.cityOwnerId = owner;
            this.setChanged();
        }

        // register is called even when the owner is unchanged, so the registry entry is renewed on
        // each call.
        ExecutionSiteRegistry.get(level).register(owner, getExecutionMethod(), this.worldPosition);
    }
    
    @Override
    public void onPlayerInteract(ServerPlayer player) {
        if (this.level == null || this.level.isClientSide || !(this.level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Refreshes ownership first, so the message shows the current chunk owner.
        registerExecutionOwner(serverLevel);
        
        StringBuilder message = new StringBuilder();
        message.append("=== ").append(getDisplayName()).append(" ===\n");
        
        if (cityOwnerId != null) {
            message.append("Stadt-Owner: ").append(cityOwnerId).append("\n");
        } else {
            message.append("Nicht in einer registrierten Stadt gebaut\n");
        }
        
        if (executionScheduled && prisonerId != null) {
            message.append("Gefangener: ").append(prisonerName).append("\n");
            message.append("Hinrichtungsdatum: ").append(executionDay).append(". ");
            // Clamps the month into the array bounds: a cleared month of 0 gives index 0, and a
            // value above the month count gives the last month.
            int monthIndex = Math.max(0, Math.min(TimeSystem.Month.values().length - 1, executionMonth - 1));
            message.append(TimeSystem.Month.values()[monthIndex].germanName).append(" ");
            message.append(executionYear).append("\n");
        } else {
            message.append("Kein Gefangener eingeplant\n");
        }
        
        player.sendSystemMessage(Component.literal(message.toString()));
    }
    
    @Override
    public void scheduleExecution(UUID prisonerId, String prisonerName, int year, int month, int day) {
        this.prisonerId = prisonerId;
        // A null name becomes an empty string, so saving and the chat messages never see null.
        this.prisonerName = prisonerName != null ? prisonerName : "";
        this.executionYear = year;
        this.executionMonth = month;
        this.executionDay = day;
        this.executionScheduled = true;
        // Clears the delivered flag, so a new booking can teleport its prisoner even after an
        // earlier delivery.
        this.prisonerDelivered = false;
        this.setChanged();

        if (this.level instanceof ServerLevel serverLevel) {
            registerExecutionOwner(serverLevel);
            // setOccupiedState returns true only after a setBlock with flag 3, which already
            // notifies clients. Otherwise an explicit block update pushes the new booking through
            // getUpdatePacket.
            if (!setOccupiedState(true)) {
                this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
            }
        }
    }
    
    private void checkAndTeleportPrisoner(ServerLevel serverLevel) {
        // Once delivered, the date is not checked again until a new booking or clearExecution.
        if (prisonerDelivered) {
            return;
        }

        // Builds a fresh TimeSystem on each check and reads the current in-game date from the
        // level.
        TimeSystem timeSystem = new TimeSystem();
        timeSystem.updateFromLevel(serverLevel);
        TimeSystem.GameTime currentTime = timeSystem.getCurrentTime();

        // Year, month and day must all match exactly. For example, a booking for day 3, month 2
        // fires only while the in-game date is day 3 of the second Month constant.
        if (currentTime.year != executionYear
                || (currentTime.month.ordinal() + 1) != executionMonth
                || currentTime.day != executionDay) {
            return;
        }

        ServerPlayer prisoner = serverLevel.getServer().getPlayerList().getPlayer(prisonerId);
        // An offline prisoner leaves the flag unset, so the next 100-tick check on the same day
        // tries again.
        if (prisoner != null) {
            teleportAndRestrain(prisoner);
            prisonerDelivered = true;
            this.setChanged();
            // Sends the delivered flag to clients.
            serverLevel.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }
    
    /**
     * Teleports and restrains the prisoner. Override for custom positioning.
     */
    protected void teleportAndRestrain(ServerPlayer prisoner) {
        // Returns early when the entity has no level.
        if (this.level == null) {
            return;
        }

        // The default offsets place the prisoner at the horizontal centre of the block, one block
        // up, facing the block's FACING direction.
        BlockPos pos = this.worldPosition;

        // Teleportiere Spieler zur Mitte des Blocks
        prisoner.teleportTo(
            (ServerLevel) this.level,
            pos.getX() + getPrisonerOffsetX(), 
            pos.getY() + getPrisonerOffsetY(), 
            pos.getZ() + getPrisonerOffsetZ(),
            getFacing().toYRot(),
            getPrisonerPitch()
        );

        // Effekte zum Festhalten
        prisoner.addEffect(new MobEffectInstance(
            MobEffects.MOVEMENT_SLOWDOWN,
            Integer.MAX_VALUE,
            127,
            false,
            false
        ));
        // Amplifier 127 with Integer.MAX_VALUE duration, not ambient and not visible; it lasts
        // until executePlayer removes it.
        prisoner.addEffect(new MobEffectInstance(
            MobEffects.WEAKNESS,
            Integer.MAX_VALUE,
            127,
            false,
            false
        ));
        // No jump strength until executePlayer restores it, so the prisoner cannot jump.
        prisoner.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(0.0);
        // Blindness lasts only 100 ticks, unlike the two restraint effects.
        prisoner.addEffect(new MobEffectInstance(
            MobEffects.BLINDNESS,
            100,
            0,
            false,
            false
        ));

        // Setze Blickrichtung
        prisoner.setXRot(getPrisonerPitch());
        // Rotation is applied again after the teleport, using the same facing and pitch.
        prisoner.setYRot(getFacing().toYRot());

        prisoner.sendSystemMessage(Component.literal("Das Urteil wird jetzt vollstreckt."));
        // The court is told the sentence now awaits execution by this site's method.
        CourtManager.get((ServerLevel) this.level).markSentenceAwaitingExecution(this.prisonerId, getExecutionMethod());
    }
    
    @Override
    public void executePlayer(ServerPlayer executioner, ServerPlayer prisoner) {
        // Ignores calls on the client, with no booking, or for any player other than the booked
        // prisoner.
        if (this.level == null || this.level.isClientSide || this.prisonerId == null
                || !this.prisonerId.equals(prisoner.getUUID())) {
            return;
        }
        
        // Entferne alle Festhalte-Effekte
        prisoner.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        prisoner.removeEffect(MobEffects.WEAKNESS);
        prisoner.removeEffect(MobEffects.JUMP);
        prisoner.removeEffect(MobEffects.BLINDNESS);
        // Restores the attribute's default jump strength, undoing the zero set in
        // teleportAndRestrain.
        prisoner.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(Attributes.JUMP_STRENGTH.value().getDefaultValue());
        
        // Vollstrecke die Hinrichtung
        prisoner.hurt(this.level.damageSources().playerAttack(executioner), Float.MAX_VALUE);
        // The court records the executed death sentence before the booking is cleared below.
        CourtManager.get((ServerLevel) this.level).executeDeathSentence(this.prisonerId, getExecutionMethod());
        
        // Server-Nachricht
        this.level.getServer().getPlayerList().broadcastSystemMessage(
            Component.literal(prisonerName + " wurde durch " + executioner.getName().getString() + 
                             " am " + getDisplayName() + " vollstreckt."),
            false
        );
        
        // Reset der Hinrichtung
        clearExecution();
    }
    
    /**
     * Returns every booking field to the state of a fresh entity, so canScheduleExecution allows a
     * new booking.
     */
    public void clearExecution() {
        prisonerId = null;
        prisonerName = "";
        executionYear = 0;
        executionMonth = 0;
        executionDay = 0;
        executionScheduled = false;
        prisonerDelivered = false;
        this.setChanged();

        // Same client-sync pattern as scheduleExecution: an explicit update only when the block
        // state did not change.
        if (this.level != null && !setOccupiedState(false)) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * Returns whether setBlock was called; callers rely on false to send their own update.
     */
    private boolean setOccupiedState(boolean occupied) {
        BlockState state = this.getBlockState();
        if (this.level == null || !state.hasProperty(ExecutionSiteBlock.OCCUPIED)) {
            return false;
        }

        // Returns false when the property already has the wanted value, or earlier when the block
        // has no OCCUPIED property.
        if (state.getValue(ExecutionSiteBlock.OCCUPIED) == occupied) {
            return false;
        }

        this.level.setBlock(this.worldPosition, state.setValue(ExecutionSiteBlock.OCCUPIED, occupied), 3);
        return true;
    }

    @Override
    public boolean canScheduleExecution() {
        // A delivered but not yet executed booking still blocks new scheduling.
        return !executionScheduled;
    }
    
    // Getter methods
    @Override
    public UUID getCityOwnerId() { return cityOwnerId; }
    
    @Override
    public UUID getPrisonerId() { return prisonerId; }
    
    @Override
    public String getPrisonerName() { return prisonerName; }
    
    @Override
    public boolean isExecutionScheduled() { return executionScheduled; }
    
    public int getExecutionYear() { return executionYear; }
    
    public int getExecutionMonth() { return executionMonth; }
    
    public int getExecutionDay() { return executionDay; }
    
    // NBT serialization
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // UUIDs are written only when set; loadAdditional maps an absent key back to null.
        if (cityOwnerId != null) {
            tag.putUUID("CityOwnerId", cityOwnerId);
        }
        
        if (prisonerId != null) {
            tag.putUUID("PrisonerId", prisonerId);
        }
        
        tag.putString("PrisonerName", prisonerName);
        tag.putInt("ExecutionYear", executionYear);
        tag.putInt("ExecutionMonth", executionMonth);
        tag.putInt("ExecutionDay", executionDay);
        tag.putBoolean("ExecutionScheduled", executionScheduled);
        tag.putBoolean("PrisonerDelivered", prisonerDelivered);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        cityOwnerId = tag.contains("CityOwnerId") ? tag.getUUID("CityOwnerId") : null;
        prisonerId = tag.contains("PrisonerId") ? tag.getUUID("PrisonerId") : null;
        // Missing keys load as an empty string, zero or false, which matches the cleared state.
        prisonerName = tag.getString("PrisonerName");
        executionYear = tag.getInt("ExecutionYear");
        executionMonth = tag.getInt("ExecutionMonth");
        executionDay = tag.getInt("ExecutionDay");
        executionScheduled = tag.getBoolean("ExecutionScheduled");
        prisonerDelivered = tag.getBoolean("PrisonerDelivered");
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Adds the full booking to the update tag, so clients receive the prisoner and date.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }
    
    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    // Helper-Methods, von Subklassen überschreibbar
    protected Direction getFacing() {
        // Use block state to get facing
        BlockState state = getBlockState();
        // Falls back to NORTH when the block state has no FACING property.
        return state.hasProperty(ExecutionSiteBlock.FACING)
            ? state.getValue(ExecutionSiteBlock.FACING)
            : Direction.NORTH;
    }

    /**
     * These defaults give the block-centre position; subclasses override them for other
     * placements.
     */
    protected double getPrisonerOffsetX() { return 0.5; }
    protected double getPrisonerOffsetY() { return 1.0; }
    protected double getPrisonerOffsetZ() { return 0.5; }
    protected float getPrisonerPitch() { return 0.0f; }
    
    /**
     * Used as the title of the interaction message and in the execution broadcast.
     */
    protected abstract String getDisplayName();
}
