package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

public class TutorialScreen extends Screen {

    private static class Chapter {
        final String name;
        final String icon;
        final List<SubChapter> subChapters = new ArrayList<>();
        boolean isExpanded = false;

        Chapter(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }

        void addSubChapter(SubChapter sub) {
            subChapters.add(sub);
        }
    }

    private static class SubChapter {
        final String name;
        final List<ContentLine> content;
        boolean isRecipePage = false;      // 是否为配方页面
        String recipeCategoryKey = null;   // 配方分类键名（用于查找配方）

        SubChapter(String name, List<ContentLine> content) {
            this.name = name;
            this.content = content;
        }
        
        SubChapter(String name, List<ContentLine> content, boolean isRecipePage, String recipeCategoryKey) {
            this.name = name;
            this.content = content;
            this.isRecipePage = isRecipePage;
            this.recipeCategoryKey = recipeCategoryKey;
        }
    }

    private final List<Chapter> chapters = new ArrayList<>();
    private Chapter selectedChapter = null;
    private SubChapter selectedSubChapter = null;

    private void initializeChapters() {
        // 快速上手
        Chapter quickStart = new Chapter(t("tutorial.intelligentvillagers.chapter.quick_start"), "star");
        quickStart.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.quick_start_day1"), getQuickStartDay1Content()));
        quickStart.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.quick_start_city"), getQuickStartCityContent()));
        quickStart.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.quick_start_economy"), getQuickStartEconomyContent()));
        quickStart.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.quick_start_military"), getQuickStartMilitaryContent()));
        quickStart.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.quick_start_tips"), getQuickStartTipsContent()));
        chapters.add(quickStart);

        // 基础入门
        Chapter basics = new Chapter(t("tutorial.intelligentvillagers.chapter.basics"), "book");
        basics.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.intro"), getIntroContent()));
        basics.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.albert"), getAlbertContent()));
        basics.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.blocks"), getBlocksContent()));
        basics.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.items"), getItemsContent()));
        basics.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.hotkeys"), getHotkeysContent()));
        basics.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.commands"), getCommandsContent()));
        basics.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.minimap"), getMinimapContent()));
        chapters.add(basics);

        // 建城建设
        Chapter cityBuilding = new Chapter(t("tutorial.intelligentvillagers.chapter.city_founding"), "city");
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.country_seller"), getCountrySellerContent()));  // 国家出售机
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.rental_citizen"), getRentalCitizenContent()));  // 租借市民系统
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.town_hall"), getTownHallContent()));
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.first_buildings"), getFirstBuildingsContent()));
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.chunk_ownership"), getChunkOwnershipContent()));
        chapters.add(cityBuilding);

        // 工人与职业
        Chapter workers = new Chapter(t("tutorial.intelligentvillagers.chapter.workers_jobs"), "worker");
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.recruit"), getRecruitContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.farmer"), getFarmerContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.lumberjack"), getLumberjackContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.miner"), getMinerContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.builder"), getBuilderContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.rancher"), getRancherContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.transporter"), getTransporterContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.tailor"), getTailorContent()));  // 裁缝村民
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.citizen_needs"), getCitizenNeedsContent()));  // 市民自发需求
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.citizen_personality"), getCitizenPersonalityContent()));  // 市民性格系统
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.special_npc"), getSpecialNPCContent()));
        workers.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.emergency_worker"), getEmergencyWorkerContent()));
        chapters.add(workers);

        // 生产与贸易
        Chapter production = new Chapter(t("tutorial.intelligentvillagers.chapter.production_trade"), "gear");
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.warehouse"), getWarehouseContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.marketplace"), getMarketplaceContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.sawmill"), getSawmillContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.water"), getWaterContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.oil"), getOilContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.trade_routes"), getTradeRoutesContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.food_chain"), getFoodChainContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.grinding"), getGrindingContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.pizza_system"), getPizzaSystemContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.fridge"), getFridgeContent()));
        // 生产机器
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.loom"), getLoomContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.trough"), getTroughContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.sifter"), getSifterContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.mixer"), getMixerContent()));
        production.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.leather_workbench"), getLeatherWorkbenchContent()));
        chapters.add(production);

        // 经济与金融
        Chapter economy = new Chapter(t("tutorial.intelligentvillagers.chapter.economy_finance"), "coin");
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.currency"), getCurrencyContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.stock_market"), getStockMarketContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.bank"), getBankContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.reputation"), getReputationContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.crypto"), getCryptoContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.dynamic_pricing"), getDynamicPricingContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.job_board"), getJobBoardContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.worker_salary"), getWorkerSalaryContent()));
        economy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.recurring_payment"), getRecurringPaymentContent()));
        chapters.add(economy);

        // 军事与防御
        Chapter military = new Chapter(t("tutorial.intelligentvillagers.chapter.military_defense"), "sword");
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.barracks"), getBarracksContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.hero"), getHeroContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.hero_spec"), getHeroSpecContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.hero_equipment"), getHeroEquipmentContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.formations"), getFormationsContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.defense_ministry"), getDefenseMinistryContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.stationary_weapons"), getStationaryWeaponsContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.player_weapons"), getPlayerWeaponsContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.hero_mansion"), getHeroMansionContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.military_terminal"), getMilitaryTerminalContent()));
        military.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.weapons_armory"), getWeaponsArmoryContent()));
        chapters.add(military);

        // 攻城武器
        Chapter siege = new Chapter(t("tutorial.intelligentvillagers.chapter.siege_weapons"), "siege");
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.siege_overview"), getSiegeOverviewContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.catapult"), getCatapultContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.battering_ram"), getBatteringRamContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.stone_golem"), getStoneGolemContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.c4"), getC4Content()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.siege_tactics"), getSiegeTacticsContent()));
        chapters.add(siege);

        // 现代战争武器
        Chapter modernWar = new Chapter(t("tutorial.intelligentvillagers.chapter.modern_warfare"), "jet");
        modernWar.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.tank"), getTankContent()));
        modernWar.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.breeze_interceptor"), getF22Content()));  // 微风截击机
        modernWar.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.phantom_broodcarrier"), getB52Content()));  // 幻翼育群机
        modernWar.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.moth_dragon"), getB2Content()));  // 蛾龙
        modernWar.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.ghast"), getGhastContent()));  // 恶魂
        modernWar.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.star_dome"), getIronDomeContent()));  // 星斗穹顶
        modernWar.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.damage_system"), getDamageSystemContent()));
        chapters.add(modernWar);

        // 载具与交通
        Chapter vehicles = new Chapter(t("tutorial.intelligentvillagers.chapter.vehicles_transport"), "cart");
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.cart"), getCartContent()));
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.vehicle_build"), getVehicleBuildContent()));  // 载具改装
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.land_vehicles"), getLandVehiclesContent()));
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.water_vehicles"), getWaterVehiclesContent()));
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.air_vehicles"), getAirVehiclesContent()));
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.emergency_vehicles"), getEmergencyVehiclesContent()));
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.train"), getTrainContent()));
        vehicles.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.airport"), getAirportContent()));
        chapters.add(vehicles);

        // 外交与战争
        Chapter diplomacy = new Chapter(t("tutorial.intelligentvillagers.chapter.diplomacy_war"), "flag");
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.alliance"), getAllianceContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.alliance_ranks"), getAllianceRanksContent()));  // 联盟等级系统
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.trading"), getTradingContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.message_system"), getMessageSystemContent()));  // 消息系统
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.soldier_request"), getSoldierRequestContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.war"), getWarContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.war_score"), getWarScoreContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.siege_war"), getSiegeWarContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.raid_system"), getRaidSystemContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.spy"), getSpyContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.refugee"), getRefugeeContent()));  // 难民收容系统
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.occupation"), getOccupationContent()));
        diplomacy.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.military_camp"), getMilitaryCampContent()));
        chapters.add(diplomacy);

        // 公共服务
        Chapter publicServices = new Chapter(t("tutorial.intelligentvillagers.chapter.public_services"), "shield");
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.police"), getPoliceContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.prison"), getPrisonContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.handcuffs"), getHandcuffsContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.wanted_board"), getWantedBoardContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.fire_department"), getFireDepartmentContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.fire_registry"), getFireRegistryContent()));  // 消防属地登记簿说明
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.disease"), getDiseaseContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.medical"), getMedicalContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.court"), getCourtContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.restaurant"), getRestaurantContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.cinema"), getCinemaContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.pharmacy"), getPharmacyContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.hero_hall"), getHeroHallContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.collection_box"), getCollectionBoxContent()));
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.tax_office"), getTaxOfficeContent()));  // 财政局说明
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.hackblock"), getHackblockContent()));  // 黑客方块说明
        publicServices.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.gladiator_gate"), getGladiatorGateContent()));  // 角斗士之门说明
        chapters.add(publicServices);

        // 建筑与装饰
        Chapter architecture = new Chapter(t("tutorial.intelligentvillagers.chapter.architecture_decoration"), "arch");
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.fachwerk"), getFachwerkContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.architecture_tool"), getArchitectureToolContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.kitchen_bath"), getKitchenBathContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.roofs"), getRoofsContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.security"), getSecurityContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.drawbridge"), getDrawbridgeContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.camera_system"), getCameraSystemContent()));  // 摄像头系统说明
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.spotlight"), getSpotlightContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.disco_radio"), getDiscoRadioContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.clock_tower"), getClockTowerContent()));  // 时钟塔说明
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.portrait"), getPortraitContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.decoration_furniture"), getDecorationFurnitureContent()));
        architecture.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.airport_arch"), getAirportArchContent()));
        chapters.add(architecture);

        // 高级功能
        Chapter advanced = new Chapter(t("tutorial.intelligentvillagers.chapter.advanced"), "star");
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.research"), getResearchContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.research_tree"), getResearchTreeContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.university"), getUniversityContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.building_upgrades"), getBuildingUpgradesContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.electrical_network"), getElectricalNetworkContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.kinetic_energy"), getKineticEnergyContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.solar_energy"), getSolarEnergyContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.conveyor_belt"), getConveyorBeltContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.stock_market_detail"), getStockMarketDetailContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.population_growth"), getPopulationGrowthContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.city_reputation"), getCityReputationContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.ai"), getAIContent()));
        advanced.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.blueprint"), getBlueprintContent()));
        chapters.add(advanced);

        // 多人模式
        Chapter multiplayer = new Chapter(t("tutorial.intelligentvillagers.chapter.multiplayer_server"), "flag");
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.multiplayer_start"), getMultiplayerStartContent()));
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.join_city"), getJoinCityContent()));
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.chunk_lease_detail"), getChunkLeaseDetailContent()));
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.join_alliance"), getJoinAllianceContent()));
        chapters.add(multiplayer);

        // 服主专用（OP管理）
        Chapter serverAdmin = new Chapter(t("tutorial.intelligentvillagers.chapter.server_admin"), "admin");
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.safe_zone"), getSafeZoneContent()));
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.admin_commands"), getAdminCommandsContent()));
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.server_config"), getServerConfigContent()));
        // 服务器配置子页面
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.server_economy_config"), getServerEconomyConfigContent()));
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.server_military_config"), getServerMilitaryConfigContent()));
        chapters.add(serverAdmin);

        // 玩家设置
        Chapter playerSettings = new Chapter(t("tutorial.intelligentvillagers.chapter.player_settings"), "gear");
        playerSettings.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.player_voice_settings"), getPlayerVoiceSettingsContent()));
        playerSettings.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.player_ollama_settings"), getPlayerOllamaSettingsContent()));
        playerSettings.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.player_minimap_settings"), getPlayerMinimapSettingsContent()));
        chapters.add(playerSettings);

        // 默认选中第一个
        if (!chapters.isEmpty()) {
            selectedChapter = chapters.get(0);
            selectedChapter.isExpanded = true;
            if (!selectedChapter.subChapters.isEmpty()) {
                selectedSubChapter = selectedChapter.subChapters.get(0);
            }
        }
    }
}
