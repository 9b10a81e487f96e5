/*
 * Keeps one execution block: binds it to an alliance, records which player owns its chunk as an
 * execution site, and holds a single scheduled execution made of a prisoner UUID, a name and an
 * in-game date. The tick re-registers the alliance and the execution site every 600 game ticks.
 * While a schedule exists, it also checks the date every 100 ticks and, on the matching day,
 * teleports the online prisoner onto the block and restrains them, once only. executePlayer then
 * kills that prisoner, reports to CourtManager and resets the schedule through clearExecution,
 * which also switches the OCCUPIED block property off. All fields are saved to NBT and sent whole
 * to clients in the update tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.ExecutionSiteRegistry;
import com.fenravan.iv.court.HackblockRegistry;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.HackblockBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as an ExecutionSiteBlockEntity with the HACKBLOCK method; tick, player interaction and
 * scheduling all read and write the same fields below.
 */
public class HackblockBlockEntity extends BlockEntity implements ExecutionSiteBlockEntity {
    
    /**
     * Null until a player whose alliance lookup succeeds interacts with the block; while it is
     * null the periodic tick registers nothing in HackblockRegistry.
     */
    private UUID allianceId;
    /**
     * Cached owner of this block's chunk, kept by registerExecutionOwner; null means the block is
     * not currently registered as an execution site.
     */
    private UUID cityOwnerId;
    private String allianceName = "";
    
    /**
     * Together with the date fields this is the one pending execution; executionMonth is 1-based,
     * since it is compared with the month ordinal plus one.
     */
    private UUID prisonerId;
    private String prisonerName = "";
    private int executionYear;
    private int executionMonth;
    private int executionDay;
    /**
     * Set by scheduleExecution and cleared by clearExecution; canScheduleExecution is simply its
     * negation.
     */
    private boolean executionScheduled = false;
    /**
     * Stops the teleport from repeating on every 100-tick check during the execution day.
     */
    private boolean prisonerDelivered = false;
    
    public HackblockBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HACKBLOCK.get(), pos, blockState);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // onLoad also runs on the client, so only a server level registers the site.
        if (level instanceof ServerLevel serverLevel) {
            registerExecutionOwner(serverLevel);
        }
    }
    
    public static void tick(Level level, BlockPos pos, BlockState state, HackblockBlockEntity e) {
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        long gameTime = level.getGameTime();
        // At 20 ticks per second, 600 ticks is every 30 seconds. A game time of 1200 is divisible
        // by both 600 and 100, so both branches run on that tick.
        boolean periodicSync = gameTime % 600L == 0L;
        // A schedule without a prisoner id never triggers the date check.
        boolean periodicSchedule = e.executionScheduled && e.prisonerId != null && gameTime % 100L == 0L;

        // Most ticks leave here before touching any registry.
        if (!periodicSync && !periodicSchedule) {
            return;
        }

        if (periodicSync) {
            e.ensureAllianceRegistry(serverLevel);
            e.registerExecutionOwner(serverLevel);
        }

        if (periodicSchedule) {
            e.checkAndTeleportPrisoner(serverLevel);
        }
    }

    /**
     * Re-adds this position under the bound alliance when HackblockRegistry does not list it, so a
     * block bound earlier (for example before a reload) gets back into the registry.
     */
    private void ensureAllianceRegistry(ServerLevel level) {
        if (allianceId == null) {
            return;
        }

        HackblockRegistry registry = HackblockRegistry.get(level);
        if (!registry.isRegistered(allianceId, worldPosition)) {
            registry.register(allianceId, worldPosition);
        }
    }

    @Override
    public void registerExecutionOwner(ServerLevel level) {
        UUID cityOwner = ChunkOwnership.getChunkOwner(new ChunkPos(worldPosition));
        // The chunk has no owner: the site is unregistered and the cache cleared only if it was
        // registered before, so an unowned chunk causes no repeated writes.
        if (cityOwner == null) {
            if (cityOwnerId != null) {
                ExecutionSiteRegistry.get(level).unregister(worldPosition);
                cityOwnerId = null;
                setChanged();
            }
            return;
        }

        // The block is marked dirty only when the owner actually changed.
        if (!cityOwner.equals(cityOwnerId)) {
            cityOwnerId = cityOwner;
            setChanged();
        }

        // Runs on every call, not only on change, so the site is registered again at each sync.
        ExecutionSiteRegistry.get(level).register(cityOwner, getExecutionMethod(), worldPosition);
    }
    
    @Override
    public void onPlayerInteract(ServerPlayer player) {
        if (level == null || level.isClientSide) return;

        if (level instanceof ServerLevel serverLevel) {
            // Refreshes the owner first, so the info text below shows the current value.
            registerExecutionOwner(serverLevel);
        }
        
        // The first interaction by an alliance member binds the block; later interactions only
        // print its status.
        if (allianceId == null) {
            AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
            
            if (alliance != null) {
                allianceId = alliance.getId();
                allianceName = alliance.getName();

                if (level instanceof ServerLevel serverLevel) {
                    HackblockRegistry.get(serverLevel).register(allianceId, worldPosition);
                }

                player.sendSystemMessage(Component.translatable("hackblock.registered", allianceName));
                setChanged();
                // Flag 3 notifies neighbours and clients, so clients receive the new alliance name
                // through getUpdatePacket.
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            } else {
                player.sendSystemMessage(Component.translatable("hackblock.no_alliance"));
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("=== Hackblock (Hinrichtungsblock) ===\n");
            sb.append("Allianz: ").append(allianceName).append("\n");
            sb.append("Stadt-Owner: ").append(cityOwnerId != null ? cityOwnerId : "nicht registriert").append("\n");

            if (executionScheduled && prisonerId != null) {
                sb.append("Gefangener: ").append(prisonerName).append("\n");
                sb.append("Hinrichtungsdatum: ").append(executionDay).append(". ");
                // Clamps the 1-based month into the array range. Month 3 gives index 2; a cleared
                // month of 0 gives index 0, and an out-of-range 13 gives the last month.
                int monthIndex = Math.max(0, Math.min(TimeSystem.Month.values().length - 1, executionMonth - 1));
                sb.append(TimeSystem.Month.values()[monthIndex].germanName).append(" ");
                sb.append(executionYear).append("\n");
            } else {
                sb.append("Kein Gefangener eingeplant\n");
            }

            player.sendSystemMessage(Component.literal(sb.toString()));
        }
    }
    
    @Override
    public void scheduleExecution(UUID prisonerId, String prisonerName, int year, int month, int day) {
        this.prisonerId = prisonerId;
        // A null name is stored as an empty string, because NBT saving writes this field
        // unconditionally.
        this.prisonerName = prisonerName != null ? prisonerName : "";
        this.executionYear = year;
        this.executionMonth = month;
        this.executionDay = day;
        this.executionScheduled = true;
        this.prisonerDelivered = false;
        setChanged();
        if (level != null) {
            if (level instanceof ServerLevel serverLevel) {
                registerExecutionOwner(serverLevel);
            }
            // setOccupiedState returns true only when it called setBlock, which already updates
            // clients; otherwise an explicit update is sent so clients still get the new schedule.
            if (!setOccupiedState(true)) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }
    }
    
    private void checkAndTeleportPrisoner(ServerLevel serverLevel) {
        if (prisonerDelivered) return; // Already delivered
        
        // Creates a fresh TimeSystem on each check and reads the current date from the level.
        TimeSystem timeSystem = new TimeSystem();
        timeSystem.updateFromLevel(serverLevel);
        TimeSystem.GameTime currentTime = timeSystem.getCurrentTime();
        
        // Check if it's execution day
        if (currentTime.year == executionYear && 
            currentTime.month.ordinal() + 1 == executionMonth && 
            currentTime.day == executionDay) {
            
            // An offline prisoner is skipped without marking delivery; later checks retry while
            // the date still matches.
            ServerPlayer prisoner = serverLevel.getServer().getPlayerList().getPlayer(prisonerId);
            if (prisoner != null) {
                teleportAndRestrain(prisoner);
                prisonerDelivered = true;
                setChanged();
                serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }
    }
    
    private void teleportAndRestrain(ServerPlayer prisoner) {
        if (level == null) return;
        
        // Teleport to block position
        BlockPos pos = worldPosition;
        // Centres the prisoner on the block in x and z, 0.9 above its base, keeping their current
        // view angles until they are set below.
        prisoner.teleportTo((ServerLevel) level, pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5,
                prisoner.getYRot(), prisoner.getXRot());
        
        // Apply restraints (Slowness + Weakness + no jump strength + Blindness)
        prisoner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Integer.MAX_VALUE, 127, false, false)); // Cannot move
        prisoner.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Integer.MAX_VALUE, 127, false, false)); // Weak arms
        // No jump strength until executePlayer restores it.
        prisoner.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(0.0); // Cannot jump
        // Unlike the other effects, blindness lasts only 100 ticks.
        prisoner.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, false)); // Can't see

        
        // Look down at neck
        prisoner.setXRot(90.0f); // Look at ground
        prisoner.setYRot(getBlockState().getValue(HackblockBlock.FACING).toYRot());
        
        prisoner.sendSystemMessage(Component.translatable("hackblock.execution_imminent"));
        // Tells the court that this prisoner's sentence is now waiting to be carried out by the
        // HACKBLOCK method.
        CourtManager.get((ServerLevel) level).markSentenceAwaitingExecution(prisonerId, getExecutionMethod());
    }
    
    @Override
    public void executePlayer(ServerPlayer executioner, ServerPlayer prisoner) {
        if (level == null || level.isClientSide) return;
        
        // Only the scheduled prisoner can be executed; any other player is ignored and the
        // schedule stays unchanged.
        if (prisonerId == null || !prisonerId.equals(prisoner.getUUID())) return;
        
        // Remove restraint effects
        prisoner.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        prisoner.removeEffect(MobEffects.WEAKNESS);
        // JUMP is removed as well, although teleportAndRestrain never applies it.
        prisoner.removeEffect(MobEffects.JUMP);
        prisoner.removeEffect(MobEffects.BLINDNESS);
        // Restores the attribute's registered default, undoing the zero set in
        // teleportAndRestrain.
        prisoner.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(Attributes.JUMP_STRENGTH.value().getDefaultValue());
        
        // Execute (kill)
        prisoner.hurt(level.damageSources().playerAttack(executioner), Float.MAX_VALUE);

        CourtManager.get((ServerLevel) level).executeDeathSentence(prisonerId, getExecutionMethod());
        
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("hackblock.execution_complete", prisonerName, executioner.getName().getString()),
                false
        );
        
        // Runs after the broadcast, which still needs prisonerName.
        clearExecution();
    }
    
    /**
     * Returns every scheduling field to its initial value but keeps the alliance binding and the
     * chunk owner.
     */
    public void clearExecution() {
        this.prisonerId = null;
        this.prisonerName = "";
        this.executionYear = 0;
        this.executionMonth = 0;
        this.executionDay = 0;
        this.executionScheduled = false;
        this.prisonerDelivered = false;
        setChanged();
        // The same update pattern as in scheduleExecution.
        if (level != null && !setOccupiedState(false)) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Returns false when the level is null, the block has no OCCUPIED property or the property
     * already has the requested value; callers then send the block update themselves.
     */
    private boolean setOccupiedState(boolean occupied) {
        if (level == null) {
            return false;
        }

        BlockState currentState = getBlockState();
        if (!currentState.hasProperty(HackblockBlock.OCCUPIED)) {
            return false;
        }

        if (currentState.getValue(HackblockBlock.OCCUPIED) == occupied) {
            return false;
        }

        level.setBlock(worldPosition, currentState.setValue(HackblockBlock.OCCUPIED, occupied), 3);
        return true;
    }
    
    // Getters
    public UUID getAllianceId() { return allianceId; }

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

    @Override
    public Sentence.ExecutionMethod getExecutionMethod() {
        return Sentence.ExecutionMethod.HACKBLOCK;
    }

    @Override
    public boolean canScheduleExecution() {
        // A prisoner who has been delivered but not yet executed still blocks a new schedule.
        return !executionScheduled;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // Null UUIDs are left out, because putUUID cannot store null.
        if (allianceId != null) tag.putUUID("AllianceId", allianceId);
        if (cityOwnerId != null) tag.putUUID("CityOwnerId", cityOwnerId);
        tag.putString("AllianceName", allianceName);
        
        if (prisonerId != null) tag.putUUID("PrisonerId", prisonerId);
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
        
        // A missing AllianceId keeps the current value, while a missing CityOwnerId resets the
        // cache to null.
        if (tag.contains("AllianceId")) allianceId = tag.getUUID("AllianceId");
        cityOwnerId = tag.contains("CityOwnerId") ? tag.getUUID("CityOwnerId") : null;
        allianceName = tag.getString("AllianceName");
        
        if (tag.contains("PrisonerId")) prisonerId = tag.getUUID("PrisonerId");
        prisonerName = tag.getString("PrisonerName");
        // Missing int keys read as 0 and missing booleans as false, which match a cleared
        // schedule.
        executionYear = tag.getInt("ExecutionYear");
        executionMonth = tag.getInt("ExecutionMonth");
        executionDay = tag.getInt("ExecutionDay");
        executionScheduled = tag.getBoolean("ExecutionScheduled");
        prisonerDelivered = tag.getBoolean("PrisonerDelivered");
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Uses the full saveAdditional data, so clients get every field, including the prisoner
        // and the date.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }
    
    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
