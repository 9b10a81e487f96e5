/*
 * Defines a painter mob that never despawns, cannot be pushed or leashed, and ignores fall,
 * starvation and drowning damage. On the server, the first player to click it becomes its owner,
 * and each owner click opens a dialog through ArtistChatManager. The painting flag, an animation
 * counter and the owner are synced to the client. The name, owner and a single job are kept in
 * fields and written to NBT. A job is either a fresh prompt or a library image id with an optional
 * hash. Setting or clearing a job always stops painting, and loading also resets it.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.citizen.artist.ArtistChatManager;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.goal.ArtistPaintOnEaselGoal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * ArtistEntity — persoenlicher Kuenstler, der an einer Staffelei malt.
 * Bindet sich beim ersten Klick an den Spieler und fuehrt einen Mal-Auftrag.
 */
public class ArtistEntity extends PathfinderMob implements WorkToolAnimator {

    private static final String DEFAULT_NAME = "Luca";
    /**
     * Per-player click throttle: if the last accepted click was at 0 ms, a click at 1000 ms is
     * swallowed and one at 1500 ms goes through.
     */
    private static final long INTERACTION_COOLDOWN_MS = 1500L;

    /**
     * Drives isWorkingTool and therefore whether the tool kind is BRUSH or NONE.
     */
    private static final EntityDataAccessor<Boolean> DATA_PAINTING =
        SynchedEntityData.defineId(ArtistEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Raised by one each time painting switches from false to true, so every painting session gets
     * a new number.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_ANIMATION_SEQUENCE =
        SynchedEntityData.defineId(ArtistEntity.class, EntityDataSerializers.INT);
    /** The owner is synced too: the client checks it before it paints for this artist. */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER =
        SynchedEntityData.defineId(ArtistEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    private String artistName = DEFAULT_NAME;
    /**
     * Stays null until the first server-side interaction and is mirrored into DATA_OWNER.
     */
    private UUID ownerUuid = null;
    /**
     * Maps a player UUID to the wall-clock millisecond time of that player's last accepted click.
     */
    private final Map<UUID, Long> interactionCooldowns = new HashMap<>();
    // current job assignment
    private String jobSource = "NONE";      // "NONE" | "GENERATE_FRESH" | "FROM_LIBRARY"
    private String jobPrompt = "";          // when GENERATE_FRESH
    private String jobImageId = "";         // when FROM_LIBRARY
    private String jobImageHash = "";       // "" for GENERATE_FRESH

    public ArtistEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The name is set as soon as the entity is built; readAdditionalSaveData applies it again
        // after loading.
        this.setCustomName(Component.literal(this.artistName));
        this.setCustomNameVisible(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PAINTING, false);
        builder.define(DATA_WORK_ANIMATION_SEQUENCE, 0);
        // Defaults are: not painting, sequence 0 and no owner.
        builder.define(DATA_OWNER, java.util.Optional.empty());
    }

    @Override
    public boolean isWorkingTool() {
        return this.entityData.get(DATA_PAINTING);
    }

    @Override
    public int getWorkAnimationSequence() {
        return this.entityData.get(DATA_WORK_ANIMATION_SEQUENCE);
    }

    @Override
    public WorkToolAnimator.ToolKind getToolKind() {
        return this.isWorkingTool() ? WorkToolAnimator.ToolKind.BRUSH : WorkToolAnimator.ToolKind.NONE;
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.25D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.5D);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence, so easel painting outranks looking at players, looking
        // around and strolling at 0.4 speed.
        this.goalSelector.addGoal(0, new ArtistPaintOnEaselGoal(this));
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.4D));
    }

    // Despawn-Schutz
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
        // The logic runs only on the server for the main hand, so the off-hand pass of the same
        // click falls through to the final return.
        if (!this.level().isClientSide() && hand == InteractionHand.MAIN_HAND) {
            if (player instanceof ServerPlayer serverPlayer) {
                UUID playerId = serverPlayer.getUUID();
                long now = System.currentTimeMillis();
                Long lastInteraction = this.interactionCooldowns.get(playerId);
                // A throttled click still returns SUCCESS, so the click is consumed but does
                // nothing.
                if (lastInteraction != null && now - lastInteraction < INTERACTION_COOLDOWN_MS) {
                    return InteractionResult.SUCCESS;
                }
                // The time is stored before the owner check, so refused non-owners are throttled
                // as well.
                this.interactionCooldowns.put(playerId, now);

                // owner-binding: first interaction binds the artist to this player
                if (this.ownerUuid == null) {
                    this.ownerUuid = playerId;
                    // The owner is written to synced data too, so isOwnedBy can answer on the
                    // client.
                    this.entityData.set(DATA_OWNER, java.util.Optional.of(playerId));
                    serverPlayer.sendSystemMessage(Component.literal(
                        "§e[" + this.artistName + "] §7Ich bin von nun an dein persönlicher Künstler."));
                } else if (!this.ownerUuid.equals(playerId)) {
                    // Non-owners get a refusal message and never reach the dialog.
                    serverPlayer.sendSystemMessage(Component.literal(
                        "§c[" + this.artistName + "] §7Ich arbeite bereits für jemand anderen."));
                    return InteractionResult.SUCCESS;
                }

                // open dialog mode
                com.fenravan.iv.citizen.artist.ArtistChatManager.getInstance().beginDialog(
                    serverPlayer, this);
                return InteractionResult.SUCCESS;
            }
            // A server-side main-hand click from a player that is not a ServerPlayer passes.
            return InteractionResult.PASS;
        }
        // For off-hand clicks and on the client, this yields SUCCESS client-side and CONSUME
        // server-side.
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    // === Artist-Name ===
    public String getArtistName() { return this.artistName; }

    public void setArtistName(String name) {
        // Changes the visible name too; the new name is saved under ArtistName.
        this.artistName = name;
        this.setCustomName(Component.literal(name));
    }

    // === Owner ===
    public java.util.UUID getOwnerUuid() { return this.ownerUuid; }

    public boolean isOwnedBy(Player player) {
        // Reads the synced owner rather than ownerUuid, so it works on both sides; with no owner
        // it is false.
        return this.entityData.get(DATA_OWNER).filter(player.getUUID()::equals).isPresent();
    }

    // === Job-Accessors ===
    public String getJobSource() { return this.jobSource; }
    public String getJobPrompt() { return this.jobPrompt; }
    public String getJobImageId() { return this.jobImageId; }
    public String getJobImageHash() { return this.jobImageHash; }

    public void setJobGenerate(String prompt) {
        this.jobSource = "GENERATE_FRESH";
        // Replaces any previous job; a null prompt is stored as an empty string, and painting
        // stops.
        this.jobPrompt = prompt == null ? "" : prompt;
        this.jobImageId = "";
        this.jobImageHash = "";
        this.setPainting(false);
    }

    public void setJobFromLibrary(String imageId) {
        this.jobSource = "FROM_LIBRARY";
        this.jobPrompt = "";
        this.jobImageId = imageId == null ? "" : imageId;
        // Because the hash is wiped here, setJobImageHash must be called after this method, not
        // before.
        this.jobImageHash = ""; // hash stays empty; use setJobImageHash to also pin hash
        this.setPainting(false);
    }

    /** Pin the image hash alongside the imageId for FROM_LIBRARY jobs. */
    public void setJobImageHash(String hash) {
        // Only the hash changes; the source and image id are left as they are.
        this.jobImageHash = hash == null ? "" : hash;
    }

    public void setPainting(boolean painting) {
        boolean wasPainting = this.entityData.get(DATA_PAINTING);
        this.entityData.set(DATA_PAINTING, painting);
        // The counter rises only on a false-to-true edge: going from false to true moves 3 to 4,
        // while true to true keeps 3.
        if (painting && !wasPainting) {
            this.entityData.set(
                DATA_WORK_ANIMATION_SEQUENCE,
                this.entityData.get(DATA_WORK_ANIMATION_SEQUENCE) + 1
            );
        }
    }

    public void clearJob() {
        // Returns to the state a new entity has, so hasJob is false afterwards.
        this.jobSource = "NONE";
        this.jobPrompt = "";
        this.jobImageId = "";
        this.jobImageHash = "";
        this.setPainting(false);
    }

    public boolean hasJob() {
        // Any source other than "NONE" counts as a job, including a string loaded from NBT.
        return !"NONE".equals(this.jobSource);
    }

    // === Chat + TTS (via CitizenSpeechSystem) ===
    public void sendChat(ServerPlayer player, String text) {
        // Null or empty text sends nothing; the name appears in yellow and the text in white.
        if (text == null || text.isEmpty()) return;
        player.sendSystemMessage(Component.literal(
            "§e[" + this.artistName + "] §f" + text));
    }

    public void speakTTS(ServerPlayer player, String text) {
        if (text == null || text.isEmpty()) return;
        // Any Throwable from speech output is swallowed, so a speech failure never reaches the
        // caller.
        try {
            com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(this, this.artistName, text, player);
        } catch (Throwable ignored) {}
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ArtistName", this.artistName);
        // The owner key is written only once an owner exists, so an unowned artist loads as
        // unowned.
        if (this.ownerUuid != null) {
            tag.putUUID("OwnerUuid", this.ownerUuid);
        }
        // persist job assignment so it survives chunk reload
        tag.putString("JobSource", this.jobSource);
        // All four job fields are always written, empty strings included.
        tag.putString("JobPrompt", this.jobPrompt);
        tag.putString("JobImageId", this.jobImageId);
        tag.putString("JobImageHash", this.jobImageHash);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ArtistName")) this.artistName = tag.getString("ArtistName");
        // One expression sets both the field and the synced owner.
        if (tag.hasUUID("OwnerUuid")) this.entityData.set(DATA_OWNER, java.util.Optional.of(this.ownerUuid = tag.getUUID("OwnerUuid")));
        if (tag.contains("JobSource")) this.jobSource = tag.getString("JobSource");
        if (tag.contains("JobPrompt")) this.jobPrompt = tag.getString("JobPrompt");
        if (tag.contains("JobImageId")) this.jobImageId = tag.getString("JobImageId");
        if (tag.contains("JobImageHash")) this.jobImageHash = tag.getString("JobImageHash");
        // Mal-Zustand nach dem Laden immer zuruecksetzen
        this.entityData.set(DATA_PAINTING, false);
        // Reapplies the loaded name, since the constructor set the default one.
        this.setCustomName(Component.literal(this.artistName));
    }


    // Physik — Artist darf nicht weggeschubst werden
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Fall, starvation and drowning damage are rejected before the normal damage path runs.
        if (source.is(net.minecraft.world.damagesource.DamageTypes.FALL)
            || source.is(net.minecraft.world.damagesource.DamageTypes.STARVE)
            || source.is(net.minecraft.world.damagesource.DamageTypes.DROWN)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Damage with a player as its source skips the type checks below and is not made
        // invulnerable here.
        if (source.getEntity() instanceof Player) return false;
        if (source.is(net.minecraft.world.damagesource.DamageTypes.FALL)
            || source.is(net.minecraft.world.damagesource.DamageTypes.STARVE)
            || source.is(net.minecraft.world.damagesource.DamageTypes.DROWN)) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    /**
     * Pushing by other entities and external push velocity are both ignored.
     */
    @Override public boolean isPushable() { return false; }
    @Override public void push(double x, double y, double z) {}
    @Override protected void doPush(net.minecraft.world.entity.Entity entityIn) {}
    /**
     * A leash can never be attached.
     */
    @Override public boolean canBeLeashed() { return false; }
}
