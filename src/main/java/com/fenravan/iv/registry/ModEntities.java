/*
 * Registers the mod's entity types with the game by adding one entry per type to a single NeoForge
 * DeferredRegister bound to the entity-type registry under the namespace intelligentvillagers.
 * Each holder field passes a path and a supplier to ENTITIES.register. The supplier builds an
 * EntityType from the entity class's constructor, a MobCategory and a bounding box, and some
 * entries also set a client tracking range, an update interval or noSave. The suppliers run only
 * when the register fires during registry setup, so the holders stay unbound until then and their
 * get() works only afterwards. ENTITIES is the one piece of shared state that every holder depends
 * on.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.world.entity.AlbertEntity;
import com.fenravan.iv.world.entity.ArtistEntity;
import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.BreezeChargeEntity;
import com.fenravan.iv.world.entity.BreezeSpearEntity;
import com.fenravan.iv.world.entity.BridgeAssemblyBoltEntity;
import com.fenravan.iv.world.entity.BroodPodEntity;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.entity.BulletEntity;
import com.fenravan.iv.world.entity.CatapultBoulderEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.ClusterBombEntity;
import com.fenravan.iv.world.entity.ClusterSubmunitionEntity;
import com.fenravan.iv.world.entity.CountrySellerEntity;
import com.fenravan.iv.world.entity.ElectrifiedFieldEntity;
import com.fenravan.iv.world.entity.EmberBloomEntity;
import com.fenravan.iv.world.entity.EnderChargeEntity;
import com.fenravan.iv.world.entity.FarmerEntity;
import com.fenravan.iv.world.entity.FirefighterEntity;
import com.fenravan.iv.world.entity.GhastFireballEntity;
import com.fenravan.iv.world.entity.InterceptorEntity;
import com.fenravan.iv.world.entity.LaserBeamEntity;
import com.fenravan.iv.world.entity.LightningSalvoEntity;
import com.fenravan.iv.world.entity.LumberjackEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.MiningTrainEntity;
import com.fenravan.iv.world.entity.ModChestMinecartEntity;
import com.fenravan.iv.world.entity.MortarGrenadeEntity;
import com.fenravan.iv.world.entity.PilotEntity;
import com.fenravan.iv.world.entity.PirateEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.entity.PoopEntity;
import com.fenravan.iv.world.entity.PostmanEntity;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.entity.RefugeeEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.ScholarEntity;
import com.fenravan.iv.world.entity.SculkBatteryEntity;
import com.fenravan.iv.world.entity.SculkLanceEntity;
import com.fenravan.iv.world.entity.SeatEntity;
import com.fenravan.iv.world.entity.SoldierArcherEntity;
import com.fenravan.iv.world.entity.SoldierCrossbowEntity;
import com.fenravan.iv.world.entity.SoldierMeleeEntity;
import com.fenravan.iv.world.entity.SpyEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.entity.StarShotEntity;
import com.fenravan.iv.world.entity.StoneGolemEntity;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.TentEntity;
import com.fenravan.iv.world.entity.ThrownBlockEntity;
import com.fenravan.iv.world.entity.TrainWagonEntity;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.entity.VehicleDebrisEntity;
import com.fenravan.iv.world.entity.VenomCapsuleEntity;
import com.fenravan.iv.world.entity.WanderingProfessorEntity;
import com.fenravan.iv.world.entity.WaspStingEntity;
import com.fenravan.iv.world.entity.WaterPurifierEntity;
import com.fenravan.iv.world.entity.WeaponOperatorEntity;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.entity.court.JudgeEntity;
import com.fenravan.iv.world.entity.court.JuryEntity;
import com.fenravan.iv.world.entity.court.LawyerEntity;
import com.fenravan.iv.world.entity.court.ProsecutorEntity;
import com.fenravan.iv.world.entity.hero.CombatHeroEntity;
import com.fenravan.iv.world.entity.hero.QuestHeroEntity;
import com.fenravan.iv.world.entity.hero.SupportHeroEntity;
import com.fenravan.iv.world.entity.leveling.PulledLevelingRollerEntity;
import com.fenravan.iv.world.entity.medical.DoctorEntity;
import com.fenravan.iv.world.entity.medical.NurseEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.medical.PharmacistEntity;
import com.fenravan.iv.world.entity.medical.StretcherEntity;
import com.fenravan.iv.world.entity.monster.HellWardenEntity;
import com.fenravan.iv.world.entity.projectile.FissureDebrisEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.entity.vehicle.AirVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.EnderPearlCannonEntity;
import com.fenravan.iv.world.entity.vehicle.FireTruckEntity;
import com.fenravan.iv.world.entity.vehicle.GhastLauncherEntity;
import com.fenravan.iv.world.entity.vehicle.HorseCarriageEntity;
import com.fenravan.iv.world.entity.vehicle.LandVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.entity.vehicle.PoliceCarEntity;
import com.fenravan.iv.world.entity.vehicle.SubmarineVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.TankEntity;
import com.fenravan.iv.world.entity.vehicle.TradeHelicopterEntity;
import com.fenravan.iv.world.entity.vehicle.TransportTruckEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.entity.vehicle.WaspHunterEntity;
import com.fenravan.iv.world.entity.vehicle.WaterVehicleEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Centralized registry for all custom entity types.
 */
public final class ModEntities {

    /**
     * Blocks instantiation, since every member is static and the class only carries constants.
     */
    private ModEntities() {}

    /**
     * Shared register behind every holder below, keyed to the entity-type registry and to the same
     * namespace each ResourceLocation in this class repeats. It must stay declared above the
     * holders, because each holder's initializer names it and Java rejects that forward reference
     * at compile time. The suppliers run only after this register is attached to the mod event bus
     * and the entity-type registration event fires. Passing the same path to register twice makes
     * it throw IllegalArgumentException.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "intelligentvillagers");

    /**
     * Template for the humanoid workers: CREATURE category and a 0.6 by 1.95 block box, which
     * reaches 0.3 blocks from the centre on X and Z and matches the vanilla villager. Neither
     * tracking range nor update interval is set, so the builder defaults of 5 chunks and 3 ticks
     * apply. LumberjackEntity::new acts as the EntityType.EntityFactory, so the class needs a
     * constructor taking the EntityType and the Level. The string given to build repeats the
     * registry path, so renaming the entry means changing both strings together.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LumberjackEntity>> LUMBERJACK = ENTITIES.register("lumberjack",
            () -> EntityType.Builder.of(LumberjackEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack").toString()));

    /**
     * Same settings as the lumberjack entry. The path miner is both the registration key and the
     * id passed to build, so intelligentvillagers:miner is the name that commands and saved entity
     * data refer to.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MinerEntity>> MINER = ENTITIES.register("miner",
            () -> EntityType.Builder.of(MinerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner").toString()));

    /**
     * CREATURE is the category vanilla uses for passive animals, so the natural spawner groups
     * this type with them in its per-category counts.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FarmerEntity>> FARMER = ENTITIES.register("farmer",
            () -> EntityType.Builder.of(FarmerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farmer").toString()));

    /**
     * Static field initializers run top to bottom when the class loads, so holders are added to
     * the register in the order they are written here, and this one follows farmer.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RancherEntity>> RANCHER = ENTITIES.register("rancher",
            () -> EntityType.Builder.of(RancherEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher").toString()));

    /**
     * Without an explicit range or interval, clients within 5 chunks (5 × 16 = 80 blocks) receive
     * movement updates every 3 ticks, which is 0.15 seconds at 20 ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TransporterEntity>> TRANSPORTER = ENTITIES.register("transporter",
            () -> EntityType.Builder.of(TransporterEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter").toString()));

    /**
     * Humanoid 0.6 by 1.95 box. Like every entry that does not call noSave, instances are written
     * out with their chunk and come back on reload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BuilderEntity>> BUILDER = ENTITIES.register("builder",
            () -> EntityType.Builder.of(BuilderEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder").toString()));

    /**
     * The path autosorter has no underscore, unlike the split in the class name AutoSorterEntity,
     * so lookups and commands by id must spell it exactly this way.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AutoSorterEntity>> AUTOSORTER = ENTITIES.register("autosorter",
            () -> EntityType.Builder.of(AutoSorterEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "autosorter").toString()));

    /**
     * The holder's second type argument is EntityType<CitizenEntity>, so CITIZEN.get() returns the
     * typed EntityType without a cast. The call only succeeds once the entity-type registry has
     * been filled.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CitizenEntity>> CITIZEN = ENTITIES.register("citizen",
            () -> EntityType.Builder.of(CitizenEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "citizen").toString()));

    /**
     * Registered under CREATURE like the workers, not MONSTER. The category is all this
     * registration decides about spawn grouping; any behaviour lives in the entity class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PirateEntity>> PIRATE = ENTITIES.register("pirate",
            () -> EntityType.Builder.of(PirateEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "pirate").toString()));

    /**
     * The path country_seller is the field name in lower case, the pattern followed by every entry
     * except carpet_bomb.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CountrySellerEntity>> COUNTRY_SELLER = ENTITIES.register("country_seller",
            () -> EntityType.Builder.of(CountrySellerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "country_seller").toString()));

    /**
     * Humanoid defaults: 0.6 by 1.95 box, 80-block tracking and a 3-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArtistEntity>> ARTIST = ENTITIES.register("artist",
            () -> EntityType.Builder.of(ArtistEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "artist").toString()));

    /**
     * The three soldier entries use identical builder settings and differ only in their entity
     * class. A soldier's box does not depend on its weapon, so every variant collides and is hit
     * in the same 0.6 by 1.95 space.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoldierArcherEntity>> SOLDIER_ARCHER = ENTITIES.register("soldier_archer",
            () -> EntityType.Builder.of(SoldierArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_archer").toString()));

    /**
     * Same box and tracking defaults as the archer; only the factory differs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoldierCrossbowEntity>> SOLDIER_CROSSBOW = ENTITIES.register("soldier_crossbow",
            () -> EntityType.Builder.of(SoldierCrossbowEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_crossbow").toString()));

    /**
     * Same box and tracking defaults as the other soldier entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoldierMeleeEntity>> SOLDIER_MELEE = ENTITIES.register("soldier_melee",
            () -> EntityType.Builder.of(SoldierMeleeEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_melee").toString()));

    /**
     * Registered separately from citizen, so rental_citizen is a distinct id with its own
     * EntityType even though it shares the humanoid dimensions.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RentalCitizenEntity>> RENTAL_CITIZEN = ENTITIES.register("rental_citizen",
            () -> EntityType.Builder.of(RentalCitizenEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rental_citizen").toString()));

    /**
     * The three hero types share the worker box and defaults. Any difference in size or reach
     * would have to be set here, because the builder fixes the dimensions for the type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CombatHeroEntity>> COMBAT_HERO = ENTITIES.register("combat_hero",
            () -> EntityType.Builder.of(CombatHeroEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "combat_hero").toString()));

    /**
     * Same settings as the combat hero entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SupportHeroEntity>> SUPPORT_HERO = ENTITIES.register("support_hero",
            () -> EntityType.Builder.of(SupportHeroEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "support_hero").toString()));

    /**
     * Same settings as the other two hero entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<QuestHeroEntity>> QUEST_HERO = ENTITIES.register("quest_hero",
            () -> EntityType.Builder.of(QuestHeroEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "quest_hero").toString()));

    /**
     * Humanoid defaults. Movement reaches tracking clients every 3 ticks within 80 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PostmanEntity>> POSTMAN = ENTITIES.register("postman",
            () -> EntityType.Builder.of(PostmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "postman").toString()));

    /**
     * The carriage box is 2.6 by 2.4, so its footprint reaches 1.3 blocks from the centre on both
     * X and Z. clientTrackingRange 12 gives 12 × 16 = 192 blocks before the server's view-distance
     * cap. updateInterval 2 sends movement 10 times a second instead of the default 6.67.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HorseCarriageEntity>> HORSE_CARRIAGE = ENTITIES.register("horse_carriage",
            () -> EntityType.Builder.of(HorseCarriageEntity::new, MobCategory.CREATURE)
                    .sized(2.6f, 2.4f)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "horse_carriage").toString()));

    /**
     * 3.2 by 2.8 box. A range of 16 chunks is 256 blocks nominal, but tracking is limited by the
     * server view distance, so with a view distance of 10 the truck is tracked to 160 blocks.
     * Interval 2 means an update every other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TransportTruckEntity>> TRANSPORT_TRUCK = ENTITIES.register("transport_truck",
            () -> EntityType.Builder.of(TransportTruckEntity::new, MobCategory.CREATURE)
                    .sized(3.2f, 2.8f)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transport_truck").toString()));

    /**
     * Range 32 is 512 blocks nominal, which is more than any usual view distance, so in practice
     * the helicopter is tracked as far as the player's loaded chunks reach. Interval 1 sends its
     * movement every tick. The 4.6 by 3.2 box reaches 2.3 blocks each side.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TradeHelicopterEntity>> TRADE_HELICOPTER = ENTITIES.register("trade_helicopter",
            () -> EntityType.Builder.of(TradeHelicopterEntity::new, MobCategory.CREATURE)
                    .sized(4.6f, 3.2f)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "trade_helicopter").toString()));

    /**
     * MISC is a category the natural spawner skips, so this type never takes part in spawn counts.
     * The explicit <LandVehicleEntity> type argument pins the builder's generic type to the same
     * result inference would give. 2 by 2 box, 10 chunks (160 blocks), default 3-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LandVehicleEntity>> LAND_VEHICLE = ENTITIES.register("land_vehicle",
            () -> EntityType.Builder.<LandVehicleEntity>of(LandVehicleEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "land_vehicle").toString()));

    /**
     * Identical to the land vehicle entry apart from class and path.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaterVehicleEntity>> WATER_VEHICLE = ENTITIES.register("water_vehicle",
            () -> EntityType.Builder.<WaterVehicleEntity>of(WaterVehicleEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "water_vehicle").toString()));

    /**
     * Identical settings to the land and water vehicle entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AirVehicleEntity>> AIR_VEHICLE = ENTITIES.register("air_vehicle",
            () -> EntityType.Builder.<AirVehicleEntity>of(AirVehicleEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "air_vehicle").toString()));

    /**
     * Same 2 by 2 box, 160-block range and default interval as the other generic vehicle types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineVehicleEntity>> SUBMARINE_VEHICLE = ENTITIES.register("submarine_vehicle",
            () -> EntityType.Builder.<SubmarineVehicleEntity>of(SubmarineVehicleEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "submarine_vehicle").toString()));

    /**
     * Small 0.5 by 0.5 box with a range of 128 chunks. That is 2048 blocks nominal, but the
     * view-distance cap means clients effectively track it as far as the server shows any entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleMountingEntity>> VEHICLE_MOUNTING = ENTITIES.register("vehicle_mounting",
            () -> EntityType.Builder.<VehicleMountingEntity>of(VehicleMountingEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(128)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vehicle_mounting").toString()));

    /**
     * A width and height of 0.0 give a box with no extent, so the entity occupies no space for
     * collision or for hit tests against its box. Range 10 is 160 blocks, and the interval stays
     * at the 3-tick default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeatEntity>> SEAT = ENTITIES.register("seat",
            () -> EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.0f, 0.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "seat").toString()));

    /**
     * Uses Builder.of without a type argument, which Java infers from the holder's declared type.
     * 5.6 by 4.28 box, 2.8 blocks each side, 256-block nominal range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrillVehicleEntity>> DRILL_VEHICLE = ENTITIES.register("drill_vehicle",
            () -> EntityType.Builder.of(DrillVehicleEntity::new, MobCategory.MISC)
                    .sized(5.6f, 4.28f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "drill_vehicle").toString()));

    /**
     * 4.6 by 2.9 box (2.3 blocks each side), 16 chunks and updates every tick, like the drill
     * vehicle.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BulldozerEntity>> BULLDOZER = ENTITIES.register("bulldozer",
            () -> EntityType.Builder.<BulldozerEntity>of(BulldozerEntity::new, MobCategory.MISC)
                    .sized(4.6f, 2.9f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bulldozer").toString()));

    /**
     * 1.9 by 0.96 box reaching 0.95 blocks from the centre and under one block tall. Per-tick
     * updates within 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PulledLevelingRollerEntity>> PULLED_LEVELING_ROLLER = ENTITIES.register("pulled_leveling_roller",
            () -> EntityType.Builder.of(PulledLevelingRollerEntity::new, MobCategory.MISC)
                    .sized(1.9f, 0.96f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "pulled_leveling_roller").toString()));

    /**
     * 6.5 by 5.8 box, 3.25 blocks each side. The interval of 3 equals the builder default, so this
     * line changes nothing compared with leaving it out.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TankEntity>> TANK = ENTITIES.register("tank",
            () -> EntityType.Builder.<TankEntity>of(TankEntity::new, MobCategory.MISC)
                    .sized(6.5f, 5.8f)
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tank").toString()));

    /**
     * EntityType boxes are square in plan, so width 7.5 gives a 7.5 by 7.5 footprint, reaching
     * 3.75 blocks each side of the centre, with a height of 3.2. Range 160 blocks, interval 3
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnderPearlCannonEntity>> ENDER_PEARL_CANNON = ENTITIES.register("ender_pearl_cannon",
            () -> EntityType.Builder.<EnderPearlCannonEntity>of(EnderPearlCannonEntity::new, MobCategory.MISC)
                    .sized(7.5f, 3.2f)
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ender_pearl_cannon").toString()));

    /**
     * 5.5 by 3.0 box, 160-block range. No interval is set, so movement goes out at the 3-tick
     * default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FireTruckEntity>> FIRE_TRUCK = ENTITIES.register("fire_truck",
            () -> EntityType.Builder.<FireTruckEntity>of(FireTruckEntity::new, MobCategory.MISC)
                    .sized(5.5f, 3.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "fire_truck").toString()));

    /**
     * 4.0 by 1.5 box reaching 2 blocks from the centre, tracked to 160 blocks at the default
     * interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PoliceCarEntity>> POLICE_CAR = ENTITIES.register("police_car",
            () -> EntityType.Builder.<PoliceCarEntity>of(PoliceCarEntity::new, MobCategory.MISC)
                    .sized(4.0f, 1.5f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "police_car").toString()));

    /**
     * Unlike the other humanoids, the pilot sets range 16, so it stays tracked to 256 blocks
     * (view-distance permitting) instead of the 80-block default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PilotEntity>> PILOT = ENTITIES.register("pilot",
            () -> EntityType.Builder.of(PilotEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "pilot").toString()));

    /**
     * Humanoid defaults with no tracking override.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpyEntity>> SPY = ENTITIES.register("spy",
            () -> EntityType.Builder.of(SpyEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "spy").toString()));

    /**
     * 2.0 by 2.5 box tracked to 160 blocks at the default 3-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CatapultEntity>> CATAPULT = ENTITIES.register("catapult",
            () -> EntityType.Builder.<CatapultEntity>of(CatapultEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.5f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "catapult").toString()));

    /**
     * 1.5 by 2.0 box reaching 0.75 blocks from the centre, same range and interval as the
     * catapult.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BatteringRamEntity>> BATTERING_RAM = ENTITIES.register("battering_ram",
            () -> EntityType.Builder.<BatteringRamEntity>of(BatteringRamEntity::new, MobCategory.MISC)
                    .sized(1.5f, 2.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "battering_ram").toString()));

    /**
     * 1 by 1 box with per-tick updates within 256 blocks nominal, so clients receive the boulder's
     * position every tick while in range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CatapultBoulderEntity>> CATAPULT_BOULDER = ENTITIES.register("catapult_boulder",
            () -> EntityType.Builder.<CatapultBoulderEntity>of(CatapultBoulderEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "catapult_boulder").toString()));

    /**
     * Humanoid defaults. Registered under its own id, separate from citizen and rental_citizen.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RefugeeEntity>> REFUGEE = ENTITIES.register("refugee",
            () -> EntityType.Builder.of(RefugeeEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "refugee").toString()));

    /**
     * MISC type with a 3.0 by 2.5 box, 1.5 blocks each side, tracked to 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TentEntity>> TENT = ENTITIES.register("tent",
            () -> EntityType.Builder.<TentEntity>of(TentEntity::new, MobCategory.MISC)
                    .sized(3.0f, 2.5f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tent").toString()));

    /**
     * CREATURE type with a 2.5 by 6.5 box, taller than any other type here, tracked to 256 blocks
     * nominal at the default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StoneGolemEntity>> STONE_GOLEM = ENTITIES.register("stone_golem",
            () -> EntityType.Builder.<StoneGolemEntity>of(StoneGolemEntity::new, MobCategory.CREATURE)
                    .sized(2.5f, 6.5f)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "stone_golem").toString()));

    /**
     * updateInterval 10 is the slowest here: movement reaches clients every half second, 2 times
     * per second at 20 ticks. Range 8 is 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownBlockEntity>> THROWN_BLOCK = ENTITIES.register("thrown_block",
            () -> EntityType.Builder.<ThrownBlockEntity>of(ThrownBlockEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.8f)
                    .clientTrackingRange(8)
                    .updateInterval(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "thrown_block").toString()));

    /**
     * noSave keeps the type out of chunk saves, so a bolt that exists when its chunk unloads or
     * the server stops is not restored. 0.35 box, 128 blocks, update every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BridgeAssemblyBoltEntity>> BRIDGE_ASSEMBLY_BOLT = ENTITIES.register("bridge_assembly_bolt",
            () -> EntityType.Builder.<BridgeAssemblyBoltEntity>of(BridgeAssemblyBoltEntity::new, MobCategory.MISC)
                    .sized(0.35f, 0.35f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bridge_assembly_bolt").toString()));

    /**
     * Interval 5 sends movement 4 times a second, within 128 blocks. 0.5 by 0.5 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BallistaBoltEntity>> BALLISTA_BOLT = ENTITIES.register("ballista_bolt",
            () -> EntityType.Builder.<BallistaBoltEntity>of(BallistaBoltEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(8)
                    .updateInterval(5)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ballista_bolt").toString()));

    /**
     * 0.4 box with per-tick updates and 256 blocks nominal range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LightningSalvoEntity>> LIGHTNING_SALVO = ENTITIES.register("lightning_salvo",
            () -> EntityType.Builder.<LightningSalvoEntity>of(LightningSalvoEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lightning_salvo").toString()));

    /**
     * A box wider than it is tall: 0.5 across and 0.2 high. 160-block range, interval 2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StarShotEntity>> STAR_SHOT = ENTITIES.register("star_shot",
            () -> EntityType.Builder.<StarShotEntity>of(StarShotEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.2f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "star_shot").toString()));

    /**
     * 0.6 box, range 12 (192 blocks), interval 2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnderChargeEntity>> ENDER_CHARGE = ENTITIES.register("ender_charge",
            () -> EntityType.Builder.<EnderChargeEntity>of(EnderChargeEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.6f)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ender_charge").toString()));

    /**
     * 0.5 box with range 12 and interval 4, so movement goes out 5 times a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ElectrifiedFieldEntity>> ELECTRIFIED_FIELD = ENTITIES.register("electrified_field",
            () -> EntityType.Builder.<ElectrifiedFieldEntity>of(ElectrifiedFieldEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(12)
                    .updateInterval(4)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "electrified_field").toString()));

    /**
     * The smallest box here at 0.1, and the shortest range at 4 chunks, which is 64 blocks.
     * Interval 1 gives an update every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BulletEntity>> BULLET = ENTITIES.register("bullet",
            () -> EntityType.Builder.<BulletEntity>of(BulletEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(4)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bullet").toString()));

    /**
     * 0.2 box, 160 blocks, movement every other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MortarGrenadeEntity>> MORTAR_GRENADE = ENTITIES.register("mortar_grenade",
            () -> EntityType.Builder.<MortarGrenadeEntity>of(MortarGrenadeEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mortar_grenade").toString()));

    /**
     * Width 16 makes a 16 by 16 footprint reaching 8 blocks from the centre, a full chunk across.
     * 5 tall, 256-block nominal range, 3-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GhastLauncherEntity>> GHAST_LAUNCHER = ENTITIES.register("ghast_launcher",
            () -> EntityType.Builder.<GhastLauncherEntity>of(GhastLauncherEntity::new, MobCategory.MISC)
                    .sized(16.0f, 5.0f)
                    .clientTrackingRange(16)
                    .updateInterval(3)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ghast_launcher").toString()));

    /**
     * Range 256 chunks is 4096 blocks nominal, so the view-distance cap alone bounds how far
     * clients see the fireball. 1 by 1 box with per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GhastFireballEntity>> GHAST_FIREBALL = ENTITIES.register("ghast_fireball",
            () -> EntityType.Builder.<GhastFireballEntity>of(GhastFireballEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ghast_fireball").toString()));

    /**
     * The field and the path carpet_bomb are paired with BroodPodEntity as the factory class, so
     * saved data and commands use the id carpet_bomb for that class, and code needing its
     * EntityType goes through CARPET_BOMB. 0.5 box, 2048 blocks nominal, per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BroodPodEntity>> CARPET_BOMB = ENTITIES.register("carpet_bomb",
            () -> EntityType.Builder.<BroodPodEntity>of(BroodPodEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "carpet_bomb").toString()));

    /**
     * Width 56 gives a footprint reaching 28 blocks from the centre, 3.5 chunks across, with a
     * height of 12.4. Range 256 leaves only the view-distance cap in effect. Interval 2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhantomBroodcarrierEntity>> PHANTOM_BROODCARRIER = ENTITIES.register("phantom_broodcarrier",
            () -> EntityType.Builder.<PhantomBroodcarrierEntity>of(PhantomBroodcarrierEntity::new, MobCategory.MISC)
                    .sized(56.0f, 12.4f)
                    .clientTrackingRange(256)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "phantom_broodcarrier").toString()));

    /**
     * 52.4 by 5.18 box reaching 26.2 blocks each side, with the same range and interval as the
     * broodcarrier.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MothDragonEntity>> MOTH_DRAGON = ENTITIES.register("moth_dragon",
            () -> EntityType.Builder.<MothDragonEntity>of(MothDragonEntity::new, MobCategory.MISC)
                    .sized(52.4f, 5.18f)
                    .clientTrackingRange(256)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "moth_dragon").toString()));

    /**
     * 12 by 3.5 box, 6 blocks each side, 256-block nominal range and a 3-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaspHunterEntity>> WASP_HUNTER = ENTITIES.register("wasp_hunter",
            () -> EntityType.Builder.<WaspHunterEntity>of(WaspHunterEntity::new, MobCategory.MISC)
                    .sized(12.0f, 3.5f)
                    .clientTrackingRange(16)
                    .updateInterval(3)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "wasp_hunter").toString()));

    /**
     * 0.3 box, per-tick updates, and a 256-chunk range so only view distance limits tracking.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VenomCapsuleEntity>> VENOM_CAPSULE = ENTITIES.register("venom_capsule",
            () -> EntityType.Builder.<VenomCapsuleEntity>of(VenomCapsuleEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "venom_capsule").toString()));

    /**
     * 0.2 box, 128 chunks nominal, per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaspStingEntity>> WASP_STING = ENTITIES.register("wasp_sting",
            () -> EntityType.Builder.<WaspStingEntity>of(WaspStingEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "wasp_sting").toString()));

    /**
     * 0.5 box, 128 chunks, updated every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EmberBloomEntity>> EMBER_BLOOM = ENTITIES.register("ember_bloom",
            () -> EntityType.Builder.<EmberBloomEntity>of(EmberBloomEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ember_bloom").toString()));

    /**
     * Same box, range and interval as ember_bloom.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ClusterBombEntity>> CLUSTER_BOMB = ENTITIES.register("cluster_bomb",
            () -> EntityType.Builder.<ClusterBombEntity>of(ClusterBombEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cluster_bomb").toString()));

    /**
     * 0.2 box, range 64 (1024 blocks nominal) and movement every other tick, both lower than for
     * cluster_bomb.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ClusterSubmunitionEntity>> CLUSTER_SUBMUNITION = ENTITIES.register("cluster_submunition",
            () -> EntityType.Builder.<ClusterSubmunitionEntity>of(ClusterSubmunitionEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(64)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cluster_submunition").toString()));

    /**
     * 4.0 by 5.15 box reaching 2 blocks each side, 256 blocks nominal at the default 3-tick
     * interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StarDomeEntity>> STAR_DOME = ENTITIES.register("star_dome",
            () -> EntityType.Builder.<StarDomeEntity>of(StarDomeEntity::new, MobCategory.MISC)
                    .sized(4.0f, 5.15f)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "star_dome").toString()));

    /**
     * 0.3 box with the 256-chunk range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InterceptorEntity>> INTERCEPTOR = ENTITIES.register("interceptor",
            () -> EntityType.Builder.<InterceptorEntity>of(InterceptorEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "interceptor").toString()));

    /**
     * 0.1 box, the same small size as bullet but with a 128-chunk range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LaserBeamEntity>> LASER_BEAM = ENTITIES.register("laser_beam",
            () -> EntityType.Builder.<LaserBeamEntity>of(LaserBeamEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "laser_beam").toString()));

    /**
     * 5.0 by 3.2 box, 2.5 blocks each side, 256 blocks nominal at the default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SculkBatteryEntity>> SCULK_BATTERY = ENTITIES.register("sculk_battery",
            () -> EntityType.Builder.<SculkBatteryEntity>of(SculkBatteryEntity::new, MobCategory.MISC)
                    .sized(5.0f, 3.2f)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sculk_battery").toString()));

    /**
     * 0.4 box, 256 chunks, updated every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SculkLanceEntity>> SCULK_LANCE = ENTITIES.register("sculk_lance",
            () -> EntityType.Builder.<SculkLanceEntity>of(SculkLanceEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sculk_lance").toString()));

    /**
     * Marked noSave like the bridge assembly bolt, so instances are not written with their chunk
     * and are gone after an unload or restart. 0.2 box, 128 blocks, interval 3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WeaponOperatorEntity>> WEAPON_OPERATOR = ENTITIES.register("weapon_operator",
            () -> EntityType.Builder.<WeaponOperatorEntity>of(WeaponOperatorEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "weapon_operator").toString()));

    /**
     * 0.5 box within 128 blocks, updated every 3 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleDebrisEntity>> VEHICLE_DEBRIS = ENTITIES.register("vehicle_debris",
            () -> EntityType.Builder.<VehicleDebrisEntity>of(VehicleDebrisEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vehicle_debris").toString()));

    /**
     * The 0.98 by 0.7 box matches the vanilla minecart. Range 8 gives 128 blocks, and the interval
     * stays at the default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ModChestMinecartEntity>> CHEST_MINECART = ENTITIES.register("chest_minecart",
            () -> EntityType.Builder.<ModChestMinecartEntity>of(ModChestMinecartEntity::new, MobCategory.MISC)
                    .sized(0.98f, 0.7f)
                    .clientTrackingRange(8)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "chest_minecart").toString()));

    /**
     * 3.0 by 2.0 box, 1.5 blocks each side, tracked to 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MiningTrainEntity>> MINING_TRAIN = ENTITIES.register("mining_train",
            () -> EntityType.Builder.<MiningTrainEntity>of(MiningTrainEntity::new, MobCategory.MISC)
                    .sized(3.0f, 2.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mining_train").toString()));

    /**
     * 2.5 by 1.5 box, same range as the mining train.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrainWagonEntity>> TRAIN_WAGON = ENTITIES.register("train_wagon",
            () -> EntityType.Builder.<TrainWagonEntity>of(TrainWagonEntity::new, MobCategory.MISC)
                    .sized(2.5f, 1.5f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "train_wagon").toString()));

    /**
     * Registered as a CREATURE with the humanoid 0.6 by 1.95 box and default tracking, the same as
     * the workers.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaterPurifierEntity>> WATER_PURIFIER = ENTITIES.register("water_purifier",
            () -> EntityType.Builder.of(WaterPurifierEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "water_purifier").toString()));

    /**
     * 1.4 by 1.0 box reaching 0.7 blocks from the centre, tracked to 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CartEntity>> CART = ENTITIES.register("cart",
            () -> EntityType.Builder.<CartEntity>of(CartEntity::new, MobCategory.MISC)
                    .sized(1.4f, 1.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cart").toString()));

    /**
     * From here the humanoid entries use the explicit <ScholarEntity>-style type argument; the
     * resulting EntityType is the same as with the inferred form above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ScholarEntity>> SCHOLAR = ENTITIES.register("scholar",
            () -> EntityType.Builder.<ScholarEntity>of(ScholarEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "scholar").toString()));

    /**
     * Humanoid box and defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WanderingProfessorEntity>> WANDERING_PROFESSOR = ENTITIES.register("wandering_professor",
            () -> EntityType.Builder.<WanderingProfessorEntity>of(WanderingProfessorEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "wandering_professor").toString()));

    /**
     * The four court entries share the worker settings and differ only in class and path.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JudgeEntity>> JUDGE = ENTITIES.register("judge",
            () -> EntityType.Builder.<JudgeEntity>of(JudgeEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "judge").toString()));

    /**
     * Same settings as judge.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LawyerEntity>> LAWYER = ENTITIES.register("lawyer",
            () -> EntityType.Builder.<LawyerEntity>of(LawyerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lawyer").toString()));

    /**
     * Same settings as the other court entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JuryEntity>> JURY = ENTITIES.register("jury",
            () -> EntityType.Builder.<JuryEntity>of(JuryEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "jury").toString()));

    /**
     * Same settings as the other court entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProsecutorEntity>> PROSECUTOR = ENTITIES.register("prosecutor",
            () -> EntityType.Builder.<ProsecutorEntity>of(ProsecutorEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "prosecutor").toString()));

    /**
     * Humanoid defaults with no tracking override, unlike the police car at 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PoliceOfficerEntity>> POLICE_OFFICER = ENTITIES.register("police_officer",
            () -> EntityType.Builder.<PoliceOfficerEntity>of(PoliceOfficerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "police_officer").toString()));

    /**
     * Humanoid defaults. The fire truck entry is tracked twice as far, 160 against 80 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FirefighterEntity>> FIREFIGHTER = ENTITIES.register("firefighter",
            () -> EntityType.Builder.<FirefighterEntity>of(FirefighterEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "firefighter").toString()));

    /**
     * The four medical staff entries share the 0.6 by 1.95 box and default tracking.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NurseEntity>> NURSE = ENTITIES.register("nurse",
            () -> EntityType.Builder.<NurseEntity>of(NurseEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "nurse").toString()));

    /**
     * Same settings as nurse.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DoctorEntity>> DOCTOR = ENTITIES.register("doctor",
            () -> EntityType.Builder.<DoctorEntity>of(DoctorEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "doctor").toString()));

    /**
     * Same settings as the other medical staff entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PharmacistEntity>> PHARMACIST = ENTITIES.register("pharmacist",
            () -> EntityType.Builder.<PharmacistEntity>of(PharmacistEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "pharmacist").toString()));

    /**
     * Same settings as the other medical staff entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParamedicEntity>> PARAMEDIC = ENTITIES.register("paramedic",
            () -> EntityType.Builder.<ParamedicEntity>of(ParamedicEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "paramedic").toString()));

    /**
     * Humanoid defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BankerEntity>> BANKER = ENTITIES.register("banker",
            () -> EntityType.Builder.<BankerEntity>of(BankerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "banker").toString()));

    /**
     * Humanoid defaults, registered under the path albert.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AlbertEntity>> ALBERT = ENTITIES.register("albert",
            () -> EntityType.Builder.<AlbertEntity>of(AlbertEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "albert").toString()));

    /**
     * 5.0 by 2.0 box, 2.5 blocks each side. With no range set it is tracked to only 80 blocks,
     * half the range of the police car and fire truck.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AmbulanceVehicleEntity>> AMBULANCE_VEHICLE = ENTITIES.register("ambulance_vehicle",
            () -> EntityType.Builder.<AmbulanceVehicleEntity>of(AmbulanceVehicleEntity::new, MobCategory.MISC)
                    .sized(5.0f, 2.0f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ambulance_vehicle").toString()));

    /**
     * 0.8 by 0.5 box with the default 80-block range and 3-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StretcherEntity>> STRETCHER = ENTITIES.register("stretcher",
            () -> EntityType.Builder.<StretcherEntity>of(StretcherEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.5f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "stretcher").toString()));

    /**
     * Humanoid defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChefEntity>> CHEF = ENTITIES.register("chef",
            () -> EntityType.Builder.<ChefEntity>of(ChefEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "chef").toString()));

    /**
     * Same settings as chef.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaiterEntity>> WAITER = ENTITIES.register("waiter",
            () -> EntityType.Builder.<WaiterEntity>of(WaiterEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "waiter").toString()));

    /**
     * 0.3 box tracked to 128 blocks at the default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PoopEntity>> POOP = ENTITIES.register("poop",
            () -> EntityType.Builder.<PoopEntity>of(PoopEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(8)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "poop").toString()));

    /**
     * Humanoid defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TailorEntity>> TAILOR = ENTITIES.register("tailor",
            () -> EntityType.Builder.<TailorEntity>of(TailorEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tailor").toString()));

    /**
     * The only MONSTER entry, so the natural spawner counts it with hostile mobs. 2.5 by 5.5 box,
     * 1.25 blocks each side, with range 32 (512 blocks nominal) at the default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HellWardenEntity>> HELL_WARDEN = ENTITIES.register("hell_warden",
            () -> EntityType.Builder.<HellWardenEntity>of(HellWardenEntity::new, MobCategory.MONSTER)
                    .sized(2.5f, 5.5f)
                    .clientTrackingRange(32)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hell_warden").toString()));

    /**
     * 1 by 1 box, range 32 and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FissureDebrisEntity>> FISSURE_DEBRIS = ENTITIES.register("fissure_debris",
            () -> EntityType.Builder.<FissureDebrisEntity>of(FissureDebrisEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "fissure_debris").toString()));

    /**
     * 12 by 2.5 box, 6 blocks each side, with the same range and interval as the wasp hunter.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BreezeInterceptorEntity>> BREEZE_INTERCEPTOR = ENTITIES.register("breeze_interceptor",
            () -> EntityType.Builder.<BreezeInterceptorEntity>of(BreezeInterceptorEntity::new, MobCategory.MISC)
                    .sized(12.0f, 2.5f)
                    .clientTrackingRange(16)
                    .updateInterval(3)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "breeze_interceptor").toString()));

    /**
     * 0.5 box, 128 chunks and per-tick updates, like cluster_bomb.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BreezeChargeEntity>> BREEZE_CHARGE = ENTITIES.register("breeze_charge",
            () -> EntityType.Builder.<BreezeChargeEntity>of(BreezeChargeEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "breeze_charge").toString()));

    /**
     * 0.3 box with the 256-chunk range and per-tick updates, like venom_capsule.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BreezeSpearEntity>> BREEZE_SPEAR = ENTITIES.register("breeze_spear",
            () -> EntityType.Builder.<BreezeSpearEntity>of(BreezeSpearEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "breeze_spear").toString()));
}
