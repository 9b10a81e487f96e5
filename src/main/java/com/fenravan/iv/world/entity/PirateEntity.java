/*
 * Defines a pirate worker entity that is named, registered and persisted on the server and opens a
 * citizen menu when right-clicked. On its first server tick it picks a name, either a stored one
 * or one derived from its UUID, and registers itself with the citizen registry. Name, job and
 * follow flag are synced entity data, so clients see them. Build phase, owner, alliance and the
 * inherited inventory live only in server-side fields and NBT, and are written and read back
 * symmetrically by the save and load overrides.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.citizen.blueprint.BuildPlanner;
import com.fenravan.iv.world.inventory.CitizenMenu;

import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PirateEntity extends BaseWorkerEntity implements MenuProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(PirateEntity.class);

    // Entity data accessors
    private static final EntityDataAccessor<String> PIRATE_NAME = SynchedEntityData.defineId(PirateEntity.class,
            EntityDataSerializers.STRING);
    /**
     * The job defaults to "Pirat" and, unlike the name, is never generated; it is only replaced by
     * setPirateJob or by loading.
     */
    private static final EntityDataAccessor<String> PIRATE_JOB = SynchedEntityData.defineId(PirateEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Synced so clients can read the follow state; nothing in this class changes it except the
     * setter and loading.
     */
    private static final EntityDataAccessor<Boolean> IS_FOLLOWING = SynchedEntityData.defineId(PirateEntity.class,
            EntityDataSerializers.BOOLEAN);

    // Owner (player)
    private UUID ownerUUID;

    // Alliance
    private UUID allianceId;

    // Build planner
    private BuildPlanner buildPlanner;
    /**
     * Plain field, not synced data, so only the side that sets it sees the value; it survives
     * reloads through the "IsInBuildPhase" tag.
     */
    private boolean isInBuildPhase = false;

    public PirateEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    // Pirates don't return home at night
    @Override
    public boolean shouldReturnHomeAtNight() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An empty name marks the pirate as not yet named; tick generates a name for it on its
        // first tick.
        builder.define(PIRATE_NAME, "");
        builder.define(PIRATE_JOB, "Pirat");
        builder.define(IS_FOLLOWING, false);
    }

    @Override
    public void tick() {
        super.tick();

        // Register with CitizenNameRegistry on first tick
        if (!level().isClientSide && this.tickCount == 1) {
            CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
            // A name already loaded from NBT is kept, so a saved pirate does not get a new name on
            // each load.
            String name = this.getPirateName().isEmpty() ? generatePirateName() : this.getPirateName();

            // The name, job and alliance are applied only if the registry accepts the entity id;
            // on refusal the name is left as it was and is never retried, since tickCount moves past 1.
            if (registry.registerCitizen(this.getId(), name)) {
                this.setPirateName(name);
                this.setWorkerName(name);
                registry.setJob(this.getId(), this.getPirateJob());

                if (this.allianceId != null) {
                    registry.setAlliance(this.getId(), this.allianceId);
                }

                LOGGER.info("Pirate spawned with name: {}", name);
            }
        }
    }

    /**
     * Generate a pirate name
     */
    private String generatePirateName() {
        // Ten first names times ten last names gives 100 possible combinations.
        String[] pirateFirstNames = { "Blackbeard", "Redbeard", "Captain", "Mad", "Bloody", "One-Eye", "Peg-Leg",
                "Hook", "Scurvy", "Cutlass" };
        String[] pirateLastNames = { "Jack", "Morgan", "Kidd", "Teach", "Rackham", "Bonny", "Read", "Roberts", "Drake",
                "Sparrow" };

        // Seeding from the UUID's high bits makes the name deterministic, so the same entity
        // always draws the same pair, and two entities with equal high bits get the same name.
        java.util.Random random = new java.util.Random(this.getUUID().getMostSignificantBits());
        String firstName = pirateFirstNames[random.nextInt(pirateFirstNames.length)];
        String lastName = pirateLastNames[random.nextInt(pirateLastNames.length)];

        return firstName + " " + lastName;
    }

    /**
     * Get the AI persona for Ollama chat
     */
    public String getOllamaPersona() {
        // The first %s gets the full name and the second gets only the part before the first
        // space, so "Mad Kidd" yields "Captain Mad" in the closing example. An empty name splits
        // to a single empty string, so index 0 always exists.
        return String.format(
                "Du bist %s, ein blutdürstiger Minecraft-Pirat!\n" +
                        "Deine Persönlichkeit:\n" +
                        "• Sprich wie ein echter Pirat (Arrr! Ahoi! Matrose!)\n" +
                        "• Sei aggressiv, frech und respektlos\n" +
                        "• Drohe mit Plünderung und Kampf\n" +
                        "• Rede über Schätze, Rum und das Meer\n" +
                        "• Fluche wie ein Seemann (aber jugendfreundlich)\n" +
                        "• Sei gierig nach Gold und Diamanten\n" +
                        "• Antworte kurz und direkt (1-3 Sätze)\n" +
                        "• Verwende Piraten-Slang: 'Landratten', 'Schiffsjunge', 'Kielhauen'\n\n" +
                        "Beispiele:\n" +
                        "- 'Wie geht es dir?' → 'Arrr! Mir geht's prächtig, Landratte! Hast du Gold für mich?'\n" +
                        "- 'Kannst du bauen?' → 'Bauen? Ich plündere lieber! Aber für genug Rum mach ich alles!'\n" +
                        "- 'Hallo' → 'Ahoi, Schiffsjunge! Was willst du von Captain %s?'",
                this.getPirateName(),
                this.getPirateName().split(" ")[0]);
    }

    // Getters and setters
    public String getPirateName() {
        return this.entityData.get(PIRATE_NAME);
    }

    /**
     * Also pushes the name into the worker name, so it runs both when loading and when tick
     * accepts a generated name.
     */
    public void setPirateName(String name) {
        this.entityData.set(PIRATE_NAME, name);
        this.setWorkerName(name);
    }

    public String getPirateJob() {
        return this.entityData.get(PIRATE_JOB);
    }

    public void setPirateJob(String job) {
        this.entityData.set(PIRATE_JOB, job);
    }

    public boolean isFollowing() {
        return this.entityData.get(IS_FOLLOWING);
    }

    public void setFollowing(boolean following) {
        this.entityData.set(IS_FOLLOWING, following);
    }

    public BuildPlanner getBuildPlanner() {
        // Created lazily and only on the server, because it needs a ServerLevel; on the client
        // this returns null.
        if (this.buildPlanner == null && !level().isClientSide) {
            this.buildPlanner = new BuildPlanner(this, (ServerLevel) level());
        }
        return this.buildPlanner;
    }

    public void setInBuildPhase(boolean inBuildPhase) {
        this.isInBuildPhase = inBuildPhase;
    }

    public boolean isInBuildPhase() {
        return this.isInBuildPhase;
    }

    // Right-click to open menu
    @Override
    public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) {
        // Only the server handles the main-hand click, so the menu is opened once and not again
        // for the off hand; the client and the off hand return PASS.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            player.openMenu(this);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(getPirateName() + " (Pirat)");
    }

    // MenuProvider implementation
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Passes the runtime entity id, not the UUID, so the menu refers to this entity only while
        // it is loaded.
        return new CitizenMenu(containerId, playerInventory, this.getId());
    }

    // Attributes
    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the standard mob attributes and overrides health, speed, damage and armor.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.ARMOR, 2.0D);
    }

    // Goals will be added from BaseWorkerEntity

    @Override
    protected void registerGoals() {
        super.registerGoals(); // Keep all base worker goals
    }

    // NBT serialization
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("PirateName", getPirateName());
        tag.putString("PirateJob", getPirateJob());
        tag.putBoolean("IsFollowing", isFollowing());
        tag.putBoolean("IsInBuildPhase", isInBuildPhase);

        // Owner and alliance are written only when set; on load a missing key leaves the field as
        // it was.
        if (this.ownerUUID != null) {
            tag.putUUID("OwnerUUID", this.ownerUUID);
        }

        if (this.allianceId != null) {
            tag.putUUID("AllianceId", this.allianceId);
        }

        // Save inventory
        ListTag inventoryTag = new ListTag();
        // Only non-empty slots are stored, each tagged with its index, so the list can be shorter
        // than the container.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                // Indices above 127 become negative bytes, for example 200 becomes -56; loading
                // masks them back.
                itemTag.putByte("Slot", (byte) i);
                inventoryTag.add(stack.save(registryAccess(), itemTag));
            }
        }
        tag.put("Inventory", inventoryTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as an empty string, which makes the first tick generate a new name
        // for this entity.
        setPirateName(tag.getString("PirateName"));
        setPirateJob(tag.getString("PirateJob"));
        setFollowing(tag.getBoolean("IsFollowing"));
        this.isInBuildPhase = tag.getBoolean("IsInBuildPhase");

        if (tag.hasUUID("OwnerUUID")) {
            this.ownerUUID = tag.getUUID("OwnerUUID");
        }

        if (tag.hasUUID("AllianceId")) {
            this.allianceId = tag.getUUID("AllianceId");
        }

        // Load inventory
        ListTag inventoryTag = tag.getList("Inventory", 10);
        for (int i = 0; i < inventoryTag.size(); i++) {
            CompoundTag itemTag = inventoryTag.getCompound(i);
            // The & 255 undoes the signed byte cast, for example -56 & 255 = 200, so indices 0 to
            // 255 round-trip.
            int slot = itemTag.getByte("Slot") & 255;
            // Slots outside the current container size are dropped rather than causing an
            // out-of-range write.
            if (slot < inventory.getContainerSize()) {
                // A stack that fails to parse becomes an empty stack instead of aborting the rest
                // of the load.
                inventory.setItem(slot, ItemStack.parse(registryAccess(), itemTag).orElse(ItemStack.EMPTY));
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
    }

}
