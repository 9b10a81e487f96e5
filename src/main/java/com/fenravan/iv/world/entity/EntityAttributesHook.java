/*
 * Registers the default attribute set for each of the mod's entity types when NeoForge fires
 * EntityAttributeCreationEvent. Each entry resolves the registered type from ModEntities, asks
 * that entity's class for its static attribute builder, builds it, and hands the pair to the
 * event. Some groups reuse one builder source: the three soldier kinds take BaseSoldierEntity's
 * attributes, and the three hero kinds take HeroEntity's. No state is kept between calls.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.court.JudgeEntity;
import com.fenravan.iv.world.entity.court.JuryEntity;
import com.fenravan.iv.world.entity.court.LawyerEntity;
import com.fenravan.iv.world.entity.court.ProsecutorEntity;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.medical.DoctorEntity;
import com.fenravan.iv.world.entity.medical.NurseEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.medical.PharmacistEntity;
import com.fenravan.iv.world.entity.monster.HellWardenEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.entity.vehicle.HorseCarriageEntity;
import com.fenravan.iv.world.entity.vehicle.TradeHelicopterEntity;
import com.fenravan.iv.world.entity.vehicle.TransportTruckEntity;

import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * Mod bus — register all entity attributes.
 */
public final class EntityAttributesHook {

    /**
     * The class holds only a static handler, so instances are blocked.
     */
    private EntityAttributesHook() {}

    /**
     * Takes the event and makes one put per entity type. Because each put calls .get() on a
     * ModEntities entry, this has to run after those types are registered. Any new entity type
     * that needs attributes must get its own line here, since nothing else in this class adds
     * entries.
     */
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // Workers
        event.put(ModEntities.LUMBERJACK.get(),             LumberjackEntity.createAttributes().build());
        // Each line pairs one registered type with the supplier built from that class's
        // createAttributes(). The builder is finished with build() before it goes into the event.
        event.put(ModEntities.MINER.get(),                  MinerEntity.createAttributes().build());
        event.put(ModEntities.FARMER.get(),                 FarmerEntity.createAttributes().build());
        event.put(ModEntities.RANCHER.get(),                RancherEntity.createAttributes().build());
        event.put(ModEntities.TRANSPORTER.get(),            TransporterEntity.createAttributes().build());
        event.put(ModEntities.BUILDER.get(),                BuilderEntity.createAttributes().build());
        event.put(ModEntities.AUTOSORTER.get(),             AutoSorterEntity.createAttributes().build());
        event.put(ModEntities.TAILOR.get(),                 TailorEntity.createAttributes().build());
        event.put(ModEntities.CITIZEN.get(),                CitizenEntity.createAttributes().build());

        // Specialists
        event.put(ModEntities.PIRATE.get(),                 PirateEntity.createAttributes().build());
        // Specialist types follow the same pattern; each class supplies its own builder.
        event.put(ModEntities.COUNTRY_SELLER.get(),         CountrySellerEntity.createAttributes().build());
        event.put(ModEntities.ARTIST.get(),                 ArtistEntity.createAttributes().build());
        event.put(ModEntities.RENTAL_CITIZEN.get(),         RentalCitizenEntity.createAttributes().build());

        // Military — all soldier types share the base soldier attributes
        event.put(ModEntities.SOLDIER_MELEE.get(),          BaseSoldierEntity.baseAttr().build());
        // baseAttr() is called again for every soldier type, so melee, archer and crossbow
        // soldiers get identical values. Editing baseAttr changes all three at once.
        event.put(ModEntities.SOLDIER_ARCHER.get(),         BaseSoldierEntity.baseAttr().build());
        event.put(ModEntities.SOLDIER_CROSSBOW.get(),       BaseSoldierEntity.baseAttr().build());

        // Heroes
        event.put(ModEntities.COMBAT_HERO.get(),            HeroEntity.createHeroAttributes().build());
        // Support and quest heroes use the same createHeroAttributes() builder as combat heroes,
        // so all hero kinds start with equal attributes.
        event.put(ModEntities.SUPPORT_HERO.get(),           HeroEntity.createHeroAttributes().build());
        event.put(ModEntities.QUEST_HERO.get(),             HeroEntity.createHeroAttributes().build());

        // UX / Logistics
        event.put(ModEntities.POSTMAN.get(),                PostmanEntity.createAttributes().build());
        // Vehicle types are registered through this same event. Their classes therefore expose
        // createAttributes() just as the mob classes do.
        event.put(ModEntities.HORSE_CARRIAGE.get(),         HorseCarriageEntity.createAttributes().build());
        event.put(ModEntities.TRANSPORT_TRUCK.get(),        TransportTruckEntity.createAttributes().build());
        event.put(ModEntities.TRADE_HELICOPTER.get(),       TradeHelicopterEntity.createAttributes().build());
        // The water purifier is grouped with logistics, but it is registered the same way as the
        // others.
        event.put(ModEntities.WATER_PURIFIER.get(),         WaterPurifierEntity.createAttributes().build());

        // Colonisation
        event.put(ModEntities.SPY.get(),                    SpyEntity.createAttributes().build());
        // Refugees get their own attribute builder, separate from CitizenEntity's.
        event.put(ModEntities.REFUGEE.get(),                RefugeeEntity.createAttributes().build());

        // Knowledge & Science
        event.put(ModEntities.SCHOLAR.get(),                ScholarEntity.createAttributes().build());
        event.put(ModEntities.WANDERING_PROFESSOR.get(),    WanderingProfessorEntity.createAttributes().build());

        // Court & Law
        event.put(ModEntities.JUDGE.get(),                  JudgeEntity.createAttributes().build());
        // Every court role has its own class and builder, so their values can differ.
        event.put(ModEntities.LAWYER.get(),                 LawyerEntity.createAttributes().build());
        event.put(ModEntities.JURY.get(),                   JuryEntity.createAttributes().build());
        event.put(ModEntities.PROSECUTOR.get(),             ProsecutorEntity.createAttributes().build());

        // Emergency & Services
        event.put(ModEntities.POLICE_OFFICER.get(),         PoliceOfficerEntity.createAttributes().build());
        // The police officer, firefighter and banker classes come from this package, while the
        // medical roles come from the medical subpackage.
        event.put(ModEntities.FIREFIGHTER.get(),            FirefighterEntity.createAttributes().build());
        event.put(ModEntities.NURSE.get(),                  NurseEntity.createAttributes().build());
        event.put(ModEntities.DOCTOR.get(),                 DoctorEntity.createAttributes().build());
        event.put(ModEntities.PHARMACIST.get(),             PharmacistEntity.createAttributes().build());
        event.put(ModEntities.PARAMEDIC.get(),              ParamedicEntity.createAttributes().build());
        event.put(ModEntities.BANKER.get(),                 BankerEntity.createAttributes().build());

        // Restaurant
        event.put(ModEntities.CHEF.get(),                   ChefEntity.createAttributes().build());
        // The waiter gets its attributes from the restaurant subpackage, like the chef.
        event.put(ModEntities.WAITER.get(),                 WaiterEntity.createAttributes().build());

        // Pilot & Albert
        event.put(ModEntities.PILOT.get(),                  PilotEntity.createAttributes().build());
        // AlbertEntity supplies its own builder and shares nothing with PilotEntity.
        event.put(ModEntities.ALBERT.get(),                 AlbertEntity.createAttributes().build());

        // Siege engines
        event.put(ModEntities.CATAPULT.get(),               CatapultEntity.createAttributes().build());
        // Both siege engines are given attributes here through the same event, just like living
        // mobs.
        event.put(ModEntities.BATTERING_RAM.get(),          BatteringRamEntity.createAttributes().build());

        // Stone Golem
        event.put(ModEntities.STONE_GOLEM.get(),            StoneGolemEntity.createAttributes().build());

        // Hell Warden
        event.put(ModEntities.HELL_WARDEN.get(),            HellWardenEntity.createAttributes().build());
    }
}
