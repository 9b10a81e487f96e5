/*
 * Builds and runs a full-screen in-game guide with a sidebar of collapsible chapters and their
 * pages, a content panel that shows either styled text lines or recipe cards, a search box with a
 * result dropdown, a recipe detail popup, and a footer whose buttons ask the server to play or
 * stop a voice clip. The constructor builds every text chapter from translation keys. init reads
 * this mod's crafting recipes from the client level once and appends a generated recipe chapter.
 * Each frame, render draws the layers in a fixed order and records item-name link areas, which the
 * next click tests against.
 */
package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.net.c2s.TutorialVoicePlayC2S;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.network.PacketDistributor;
import java.util.Comparator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import com.fenravan.iv.client.ui.VrrwUiKit;

/**
 * All layout uses fixed pixel positions: a 40 px header, a 200 px sidebar with a search strip from
 * y 40 to 66 and rows from y 76, a content panel from x 210 and y 50, and a 64 px footer. The hit
 * tests in mouseClicked and mouseScrolled repeat these numbers as literals instead of reading them
 * back from the drawing code. A layout change therefore has to be made in both the drawing method
 * and the matching input method, or clicks will land on the wrong rows.
 */
public class TutorialScreen extends Screen {

    // Translation helper - resolves translation keys to localized strings
    private static String t(String key) {
        // Resolves the key with the current client language at call time. A key with no entry
        // comes back as the key text itself, so a missing translation shows as a raw key instead
        // of failing. Callers store the returned string, so the page text built in the constructor
        // keeps the language that was active when this screen was created.
        return Component.translatable(key).getString();
    }

    // Layout dimensions
    private static final int SIDEBAR_WIDTH = 200;
    /**
     * Height of the top strip. renderSidebar and renderRecipePage also use it as the upper cut-off
     * when deciding whether a row or card is worth drawing. The header's accent line is drawn at
     * the literal y 38, just inside this height.
     */
    private static final int HEADER_HEIGHT = 40;
    /**
     * Vertical pitch of chapter rows and page rows in the sidebar; each row is filled two pixels
     * shorter than its pitch, which leaves a visible gap. calculateMaxScroll, renderSidebar and
     * the sidebar branch of mouseClicked all walk the list with these same steps, which keeps the
     * row that is clicked aligned with the row that is drawn.
     */
    private static final int CHAPTER_HEIGHT = 24;
    private static final int SUBCHAPTER_HEIGHT = 20;
    private static final int PADDING = 10;

    // Colors - Professional dark theme
    private static final int COLOR_SIDEBAR_BG = -267446232;
    private static final int COLOR_CONTENT_BG = -402323440;
    private static final int COLOR_HEADER_BG = -15656408;
    private static final int COLOR_CHAPTER_BG = -1877927384;
    private static final int COLOR_CHAPTER_HOVER = -1340594886;
    private static final int COLOR_CHAPTER_SELECTED = -14733495;

    private static final int COLOR_SUBCHAPTER_BG = 1880169000;
    private static final int COLOR_SUBCHAPTER_HOVER = -1877465798;
    private static final int COLOR_SUBCHAPTER_SELECTED = -803262647;

    private static final int COLOR_TEXT_TITLE = -10134;
    private static final int COLOR_TEXT_CHAPTER = -1;
    private static final int COLOR_TEXT_SUBCHAPTER = -4668210;

    private static final int COLOR_TEXT_CONTENT = -2563864;
    private static final int COLOR_TEXT_HIGHLIGHT = -10764053;
    private static final int COLOR_ACCENT = -9443329;
    private static final int COLOR_BORDER = -14273203;
    private static final int COLOR_SECTION_HEADER = -1533126;

    // Search styling
    private static final int COLOR_SEARCH_BG = -267380704;
    private static final int COLOR_SEARCH_BORDER = -12949368;
    private static final int COLOR_SEARCH_RESULT_HOVER = -1875355544;

    // Clean material styling
    private static final int COLOR_RECIPE_GRID_BG = -15063760;
    private static final int COLOR_RECIPE_GRID_BORDER = -12955544;
    private static final int COLOR_RECIPE_SLOT_BG = -14009782;
    private static final int COLOR_RECIPE_SLOT_BORDER = -11900278;
    private static final int COLOR_RECIPE_ARROW = -14249;
    private static final int COLOR_ITEM_LINK = -48060;
    private static final int COLOR_ITEM_LINK_HOVER = -30584;

    // Search dropdown dimensions
    private static final int SEARCH_DROPDOWN_MAX_VISIBLE = 8;
    /**
     * Each result row is 36 px tall: a chapter and page header at +4 and a preview line at +16.
     * For example, 30 results give 8 × 36 = 288 px of visible rows plus the 18 px count strip, a
     * 306 px dropdown.
     */
    private static final int SEARCH_RESULT_HEIGHT = 36;

    // Voice over footer styling
    private static final int VOICE_FOOTER_HEIGHT = 64;
    private static final int VOICE_FOOTER_BG = -267380704;
    private static final int VOICE_FOOTER_ACCENT = -1533126;
    private static final int VOICE_FOOTER_BORDER = -12955544;
    private static final int VOICE_FOOTER_ITEM_BG = -15063760;
    private static final int VOICE_FOOTER_ITEM_BG_HOVER = -14536640;
    private static final int VOICE_CLIP_ALBERT = 0;

    /**
     * Chapter data class - top level navigation
     */
    private static class Chapter {
        final String name;
        final String icon;
        final List<SubChapter> subChapters = new ArrayList<>();
        boolean isExpanded = false;

        Chapter(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }

        /**
         * Pages are kept in insertion order, which is the order they appear under the chapter and
         * the order in which search visits them.
         */
        void addSubChapter(SubChapter sub) {
            subChapters.add(sub);
        }
    }

    /**
     * SubChapter data class
     */
    private static class SubChapter {
        final String name;
        final List<ContentLine> content;
        boolean isRecipePage = false;
        String recipeCategoryKey = null;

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

    /**
     * The screen that onClose restores. If it is null, setScreen(null) closes the guide back to
     * the game.
     */
    private final Screen parentScreen;

    // State
    private final List<Chapter> chapters = new ArrayList<>();
    /**
     * selectedChapter and selectedSubChapter are changed together by sidebar clicks and by
     * navigateToSubChapter. Only selectedSubChapter decides what the content panel shows;
     * selectedChapter only affects which chapter row is highlighted.
     */
    private Chapter selectedChapter = null;
    private SubChapter selectedSubChapter = null;
    /**
     * Scroll offsets are pixel amounts subtracted from the start position of each list. They are
     * clamped to zero and the matching maximum only in mouseScrolled. Any page change resets
     * contentScrollOffset to 0, while sidebarScrollOffset stays where it was.
     */
    private int sidebarScrollOffset = 0;
    private int contentScrollOffset = 0;
    /**
     * maxSidebarScroll comes from calculateMaxScroll. maxContentScroll is seeded there with 500
     * but is overwritten on every frame by renderContentText or renderRecipePage for the page
     * being shown. The wheel clamp therefore uses the size measured in the most recent frame.
     */
    private int maxSidebarScroll = 0;
    private int maxContentScroll = 0;

    // Search state
    private EditBox searchBox;
    private String searchQuery = "";
    /**
     * Rebuilt from empty on every edit of the search text. Entries follow sidebar order, and the
     * list is capped at 30 entries.
     */
    private final List<SearchResult> searchResults = new ArrayList<>();
    /**
     * Becomes true once the trimmed query reaches two characters. It goes false on a result click,
     * a click outside the dropdown, Escape while the box has focus, or a query shorter than two
     * characters. searchDropdownScroll is the index of the first visible result.
     */
    private boolean searchDropdownVisible = false;
    private int searchDropdownScroll = 0;

    // Recipe system
    private final List<ParsedRecipe> allRecipes = new ArrayList<>();
    /**
     * A LinkedHashMap keeps categories in the order they are first met while loadRecipes walks
     * allRecipes. That order becomes the order of the overview list and of the category pages.
     */
    private final Map<String, List<ParsedRecipe>> recipesByCategory = new LinkedHashMap<>();
    /**
     * Keyed by the recipe's own id string, which loadRecipes also stores as resultItemId.
     * navigateToRecipe looks up link targets here.
     */
    private final Map<String, ParsedRecipe> recipesByItemId = new HashMap<>();
    /**
     * Set before the level is checked. If the first init found no level, later init calls (such as
     * after a window resize) return without loading anything.
     */
    private boolean recipesLoaded = false;

    // Interaction state
    private final List<ClickableRegion> currentClickableRegions = new ArrayList<>();
    /**
     * Display names of every parsed recipe result, in their original case; renderLineWithLinks
     * searches page text for each one. nameToItemId maps a lower-cased name back to a recipe id.
     * When two recipes share a display name, the id of the one parsed later is kept.
     */
    private final Set<String> knownItemNames = new HashSet<>();
    private final Map<String, String> nameToItemId = new HashMap<>();
    private int lastMouseX;
    private int lastMouseY;

    // Search result data class
    private static class SearchResult {
        final Chapter chapter;
        final SubChapter subChapter;
        final String previewText;

        SearchResult(Chapter chapter, SubChapter subChapter, String previewText) {
            this.chapter = chapter;
            this.subChapter = subChapter;
            this.previewText = previewText;
        }
    }

    // Parsed recipe data class
    private static class ParsedRecipe {
        String resultItemId;
        String displayName;
        ItemStack resultStack;
        int resultCount;
        String type;
        String[] pattern; // For shaped recipes
        Map<Character, ItemStack> keyMap; // For shaped recipes
        List<ItemStack> ingredients; // For shapeless recipes
        String category;
    }

    // Clickable region data class
    private static class ClickableRegion {
        final int x, y, width, height;
        final String targetItemId;

        ClickableRegion(int x, int y, int width, int height, String targetItemId) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.targetItemId = targetItemId;
        }
    }

    // Current recipe display
    private ParsedRecipe selectedRecipe = null;

    /**
     * The text chapters are built here, in the constructor. The recipe chapter needs a loaded
     * level and the widgets need the screen size, so both are left to init.
     */
    public TutorialScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.tutorial.title"));
        this.parentScreen = parent;
        initializeChapters();
    }

    /**
     * Chapters appear in the sidebar in exactly the order they are added here, and pages in the
     * order they are added to their chapter. buildRecipesChapter later appends the recipe chapter
     * after the last one. Each page's lines are fetched and translated immediately by its content
     * method.
     */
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
        // Several pages in this chapter come from keyedContent, whose length depends on how many
        // numbered keys the language file defines, not on code here.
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
        // When this chapter is expanded, its 5 pages add 5 × 20 = 100 px to the sidebar height
        // that calculateMaxScroll measures.
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.country_seller"), getCountrySellerContent()));  // 国家出售机
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.rental_citizen"), getRentalCitizenContent()));  // 租借市民系统
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.town_hall"), getTownHallContent()));
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.first_buildings"), getFirstBuildingsContent()));
        cityBuilding.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.chunk_ownership"), getChunkOwnershipContent()));
        chapters.add(cityBuilding);

        // 工人与职业
        Chapter workers = new Chapter(t("tutorial.intelligentvillagers.chapter.workers_jobs"), "worker");
        // With 12 pages, this chapter needs 24 + 12 × 20 = 264 px of sidebar when expanded.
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
        // 15 pages. This chapter uses the "gear" tag, as the player settings chapter does, so both
        // show the same marker.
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
        // 9 pages using the "coin" tag. The page order here is the order search results from this
        // chapter appear in.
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
        // 11 pages. Expanded, the chapter spans 24 + 11 × 20 = 244 px.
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
        // 6 pages under the "siege" tag.
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.siege_overview"), getSiegeOverviewContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.catapult"), getCatapultContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.battering_ram"), getBatteringRamContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.stone_golem"), getStoneGolemContent()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.c4"), getC4Content()));
        siege.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.siege_tactics"), getSiegeTacticsContent()));
        chapters.add(siege);

        // 现代战争武器
        Chapter modernWar = new Chapter(t("tutorial.intelligentvillagers.chapter.modern_warfare"), "jet");
        // The title key and the content method of a page are paired only by appearing on the same
        // line. The page title key and the content key can use different names, so renaming one
        // does not move the other.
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
        // 8 pages under the "cart" tag.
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
        // 13 pages. This chapter uses "flag", the same tag as the multiplayer chapter.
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
        // At 17 pages this is the longest chapter; expanded it needs 24 + 17 × 20 = 364 px, which
        // is more than the 340 px of visible sidebar on a 480 px tall screen.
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
        // 13 pages under the "arch" tag.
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
        // 13 pages, sharing the "star" tag with the quick-start chapter.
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
        // 4 pages under "flag".
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.multiplayer_start"), getMultiplayerStartContent()));
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.join_city"), getJoinCityContent()));
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.chunk_lease_detail"), getChunkLeaseDetailContent()));
        multiplayer.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.join_alliance"), getJoinAllianceContent()));
        chapters.add(multiplayer);

        // 服主专用（OP管理）
        Chapter serverAdmin = new Chapter(t("tutorial.intelligentvillagers.chapter.server_admin"), "admin");
        // 5 pages under the "admin" tag.
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.safe_zone"), getSafeZoneContent()));
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.admin_commands"), getAdminCommandsContent()));
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.server_config"), getServerConfigContent()));
        // 服务器配置子页面
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.server_economy_config"), getServerEconomyConfigContent()));
        serverAdmin.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.sub.server_military_config"), getServerMilitaryConfigContent()));
        chapters.add(serverAdmin);

        // 玩家设置
        Chapter playerSettings = new Chapter(t("tutorial.intelligentvillagers.chapter.player_settings"), "gear");
        // 3 pages. This is the last hand-built chapter; only the generated recipe chapter follows
        // it.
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

    /**
     * One styled line of page text. The constructors set the flags: one argument gives plain text;
     * text plus a boolean marks a bullet; text plus an int sets the indent in steps of 10 px; text
     * plus two booleans sets heading and highlight. renderContentText draws bullets with a "  >"
     * marker, ignores indent for them, and adds 4 px of space after headings.
     */
    private static class ContentLine {
        final String text;
        final boolean isHeader;
        final boolean isHighlight;
        final boolean isBullet;
        final int indent;

        ContentLine(String text) { this(text, false, false, false, 0); }
        ContentLine(String text, boolean isBullet) { this(text, false, false, isBullet, 0); }
        ContentLine(String text, int indent) { this(text, false, false, false, indent); }
        ContentLine(String text, boolean isHeader, boolean isHighlight) { this(text, isHeader, isHighlight, false, 0); }
        ContentLine(String text, boolean isHeader, boolean isHighlight, boolean isBullet, int indent) {
            this.text = text;
            this.isHeader = isHeader;
            this.isHighlight = isHighlight;
            this.isBullet = isBullet;
            this.indent = indent;
        }
    }

    /**
     * Which clip the client treats as playing: 0 after a play click, −1 at start and after a stop
     * click. It changes only on footer button clicks and only controls which footer button looks
     * active.
     */
    private int playingVoiceClip = -1;
    private static final int SEARCH_BAR_HEIGHT = 26;

    @Override
    protected void init() {
        // Minecraft calls init again after a resize, having cleared the widgets first, so every
        // widget position here is recomputed from the new width and height. Because of
        // recipesLoaded, the recipe load and the recipe chapter happen only on the first call.
        super.init();
        // The close button is 20 px square, 30 px from the right edge. Its action goes through
        // onClose, so it returns to the parent screen.
        this.addRenderableWidget(new VrrwButton(width - 30, 10, 20, 20, Component.literal("X"),
            b -> this.onClose(), COLOR_ACCENT));
        // The second button's width is width / 7 clamped to 78..108. For example, width 854 gives
        // 122, clamped to 108; width 480 gives 68, raised to 78. It is placed so that it ends 38
        // px before the right edge, leaving an 8 px gap before the close button at width − 30.
        int vrrwBotButtonW = Math.max(78, Math.min(108, width / 7));
        // The lambda reads the selected page when clicked, not when built, so the bot screen
        // receives the title of the page open at that moment, or an empty string if none is
        // selected. This screen is passed as its parent.
        this.addRenderableWidget(new VrrwButton(width - vrrwBotButtonW - 38, 10, vrrwBotButtonW, 20,
            Component.translatable("screen.intelligentvillagers.vrrw_bot.open"),
            b -> Minecraft.getInstance().setScreen(new VRRWBotScreen(this, selectedSubChapter == null ? "" : selectedSubChapter.name)), COLOR_ACCENT));

        // Search box
        int searchBoxWidth = 176;
        // Places the box inside the strip from y 40 to 66 that renderSidebar paints: y 44 plus
        // height 18 ends at 62, above the accent line at 65. The dropdown code reads its position
        // back through getX, getY and getHeight, so moving the box moves the dropdown too.
        int searchBoxX = 12;
        int searchBoxY = 44;
        searchBox = new EditBox(font, searchBoxX, searchBoxY, searchBoxWidth, 18, 
            Component.translatable("tutorial.intelligentvillagers.search"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(true);
        searchBox.setTextColor(-1);
        // The responder fires on every change of the value. This includes setValue("") after a
        // result click, which is how picking a result also empties the result list and hides the
        // dropdown.
        searchBox.setResponder(this::onSearchTextChanged);
        // Registering it as a renderable widget lets Screen route clicks, focus and drawing to it.
        // render draws it once more later so that it stays above the sidebar fill.
        this.addRenderableWidget(searchBox);

        // Load recipes
        loadRecipes();

        // Calculate max scroll
        calculateMaxScroll();
    }

    /**
     * Sums the height the sidebar will draw: 24 px per chapter plus 20 px per page of each
     * expanded chapter. For example, on a 480 px tall screen with 18 chapters (17 built in the
     * constructor plus the recipe chapter) and only the first open with 5 pages, the total is 18 ×
     * 24 + 5 × 20 = 532 px. The visible height is 480 − 64 − 76 = 340 px, so the sidebar may
     * scroll 192 px.
     */
    private void calculateMaxScroll() {
        int totalSidebarHeight = 0;
        for (Chapter chapter : chapters) {
            totalSidebarHeight += CHAPTER_HEIGHT;
            if (chapter.isExpanded) {
                totalSidebarHeight += chapter.subChapters.size() * SUBCHAPTER_HEIGHT;
            }
        }
        // Visible sidebar height between the list start and the voice footer
        int visibleHeight = height - VOICE_FOOTER_HEIGHT - 76;
        maxSidebarScroll = Math.max(0, totalSidebarHeight - visibleHeight);
        // A starting value only; the first frame that draws a page replaces it with that page's
        // measured overflow.
        maxContentScroll = 500;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // super.render draws the backdrop through renderBackground and then the widgets.
        // Everything after it is painted on top in this order: header, sidebar, content, the
        // search box again, dropdown, recipe popup, footer. The footer is painted last across the
        // full width, so it covers the bottom 64 px of both the sidebar and the content panel.
        super.render(graphics, mouseX, mouseY, partialTicks);

        // Draw header
        renderHeader(graphics);

        // Draw sidebar
        renderSidebar(graphics, mouseX, mouseY);

        // Draw content area
        renderContent(graphics, mouseX, mouseY);

        // Draw search box on top
        if (searchBox != null) {
            // Drawn a second time because super.render painted it before renderSidebar filled the
            // search strip over it.
            searchBox.render(graphics, mouseX, mouseY, partialTicks);
        }

        // Draw search dropdown
        renderSearchDropdown(graphics, mouseX, mouseY);

        // Recipe detail popup
        renderRecipeDetailPopup(graphics, mouseX, mouseY);

        // Voice tutorial footer
        renderVoiceTutorialFooter(graphics, mouseX, mouseY);
    }

    /**
     * Draws a single clip row with its play and stop buttons. The geometry must match the literal
     * copy at the top of mouseClicked. For example, width 640 gives itemW = min(360, 530) = 360,
     * with play at x 380 and stop at x 446. Width 400 gives itemW 290, with play at 310 and stop
     * at 376.
     */
    private void renderVoiceTutorialFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        int footerY = height - VOICE_FOOTER_HEIGHT;
        graphics.fill(0, footerY, width, height, VOICE_FOOTER_BG);
        graphics.fill(0, footerY, width, footerY + 1, VOICE_FOOTER_ACCENT);
        graphics.fill(0, footerY + 1, width, footerY + 2, VOICE_FOOTER_BORDER);
        String sectionTitle = t("intelligentvillagers.tutorial.voice.section_title");
        graphics.drawString(font, sectionTitle, 10, footerY + 6, VOICE_FOOTER_ACCENT);
        int itemX = 10;
        int itemY = footerY + 20;
        int itemW = Math.min(360, width - 10 * 2 - 90);
        int itemH = 38;
        // Hover only changes the row's background; the row itself is not clickable, only the two
        // buttons are.
        boolean hover = mouseX >= itemX && mouseX < itemX + itemW && mouseY >= itemY && mouseY < itemY + itemH;
        graphics.fill(itemX, itemY, itemX + itemW, itemY + itemH, hover ? VOICE_FOOTER_ITEM_BG_HOVER : VOICE_FOOTER_ITEM_BG);
        graphics.fill(itemX, itemY, itemX + 2, itemY + itemH, VOICE_FOOTER_ACCENT);
        graphics.drawString(font, t("intelligentvillagers.tutorial.voice.albert_title"), itemX + 8, itemY + 4, -1);
        graphics.drawString(font, t("intelligentvillagers.tutorial.voice.albert_desc"), itemX + 8, itemY + 18, -4668210);
        int btnW = 60;
        int btnGap = 6;
        // Centres the 18 px buttons in the 38 px row: itemY + (38 − 18) / 2 = itemY + 10.
        int btnY = itemY + (itemH - 18) / 2;
        int playX = itemX + itemW + 10;
        int stopX = playX + btnW + btnGap;
        // Play looks active while clip 0 is not marked as playing, and stop looks active while it
        // is, so exactly one of the two buttons is highlighted at a time.
        boolean isPlayingThisClip = playingVoiceClip == 0;
        renderPlayStopButton(graphics, playX, btnY, btnW, 18, mouseX, mouseY,
            t("intelligentvillagers.tutorial.voice.play"), !isPlayingThisClip);
        renderPlayStopButton(graphics, stopX, btnY, btnW, 18, mouseX, mouseY,
            t("intelligentvillagers.tutorial.voice.stop"), isPlayingThisClip);
    }

    /**
     * Draws a button with a fill, one-pixel lines at top and bottom, and a label centred by its
     * measured width and an 8 px text height. Inactive buttons ignore hover and use dimmed text.
     * mouseClicked does not read the active state, so either button still reacts to a click.
     */
    private void renderPlayStopButton(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY,
                                      String label, boolean active) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? (hover ? -1340594886 : -1877927384) : -15063755;
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, COLOR_BORDER);
        g.fill(x, y + h - 1, x + w, y + h, COLOR_BORDER);
        int textW = font.width(label);
        g.drawString(font, label, x + (w - textW) / 2, y + (h - 8) / 2,
            active ? -1 : -4668210);
    }

    /**
     * The title is centred by its measured width at y 15. The accent line at y 38 sits inside the
     * 40 px header with 10 px margins on both sides.
     */
    private void renderHeader(GuiGraphics graphics) {
        // Header background
        graphics.fill(0, 0, width, HEADER_HEIGHT, COLOR_HEADER_BG);
        
        // Header text
        String title = t("tutorial.intelligentvillagers.header");
        int titleWidth = font.width(title);
        graphics.drawString(font, title, (width - titleWidth) / 2, 15, COLOR_TEXT_TITLE);
        
        // Header bottom accent line
        graphics.fill(10, 38, width - 10, 39, COLOR_ACCENT);
    }

    /**
     * Paints the search strip from y 40 to 66, the sidebar body below it, the right border and the
     * accent line, then the rows. Rows are placed from y 76 minus the scroll offset. A row is
     * drawn only if part of it lies below the header and above the screen bottom. The position
     * still advances for skipped rows, so the rows after them keep their places.
     */
    private void renderSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Search bar section background
        graphics.fill(0, HEADER_HEIGHT, SIDEBAR_WIDTH, 66, -15787741);

        // Sidebar background
        graphics.fill(0, 66, SIDEBAR_WIDTH, height, COLOR_SIDEBAR_BG);
        
        // Sidebar border (right)
        graphics.fill(199, HEADER_HEIGHT, SIDEBAR_WIDTH, height, COLOR_BORDER);
        
        // Accent line below the search bar (the search box itself is drawn by the EditBox widget)
        graphics.fill(0, 65, SIDEBAR_WIDTH, 66, COLOR_ACCENT);
        
        // Uses the same start value as the sidebar branch of mouseClicked. For example, with every
        // chapter collapsed and a scroll of 72 px, the first chapter would start at y 4 and is
        // skipped because 4 + 24 does not pass 40. The second chapter starts at 28 and is drawn
        // because it reaches below the header.
        int contentStart = 76 - sidebarScrollOffset;
        int yPos = contentStart;

        for (Chapter chapter : chapters) {
            if (yPos + CHAPTER_HEIGHT > HEADER_HEIGHT && yPos < height) {
                renderChapter(graphics, chapter, 10, yPos, mouseX, mouseY);
            }
            yPos += CHAPTER_HEIGHT;

            // Page rows are only laid out under expanded chapters, which mirrors the height
            // calculateMaxScroll counts.
            if (chapter.isExpanded) {
                for (SubChapter sub : chapter.subChapters) {
                    if (yPos + SUBCHAPTER_HEIGHT > HEADER_HEIGHT && yPos < height) {
                        renderSubChapter(graphics, sub, 25, yPos, mouseX, mouseY);
                    }
                    yPos += SUBCHAPTER_HEIGHT;
                }
            }
        }
    }

    private void renderChapter(GuiGraphics graphics, Chapter chapter, int x, int y, int mouseX, int mouseY) {
        int width = 180;
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + CHAPTER_HEIGHT;
        boolean selected = chapter == selectedChapter;
        boolean isCraftChapter = "craft".equals(chapter.icon);

        if (isCraftChapter) {
            graphics.fill(x + 4, y - 4, x + width - 4, y - 3, -14249);
            int craftBg = selected ? -11900384 : (hovered ? -800433640 : -1070053360);
            graphics.fill(x, y, x + width, y + CHAPTER_HEIGHT - 2, craftBg);
            graphics.fill(x, y, x + 3, y + CHAPTER_HEIGHT - 2, -14249);
            // "v" marks an expanded chapter and ">" a collapsed one. Both indicators and the icon
            // sit at fixed offsets, and the name starts after them.
            String indicator = chapter.isExpanded ? "v" : ">";
            graphics.drawString(font, indicator, x + 6, y + 7, -14249);
            String icon = getIconForChapter(chapter.icon);
            graphics.drawString(font, icon, x + 18, y + 7, -14249);
            graphics.drawString(font, chapter.name, x + 37, y + 7, -14249);
            return;
        }

        // Background with hover/selected state
        int bgColor;
        if (selected) {
            bgColor = COLOR_CHAPTER_SELECTED;
        } else if (hovered) {
            bgColor = COLOR_CHAPTER_HOVER;
        } else {
            bgColor = COLOR_CHAPTER_BG;
        }

        graphics.fill(x, y, x + width, y + CHAPTER_HEIGHT - 2, bgColor);

        // Expand/collapse indicator
        String indicator = chapter.isExpanded ? "v" : ">";
        graphics.drawString(font, indicator, x + 4, y + 7, COLOR_TEXT_CHAPTER);

        // Chapter icon
        String icon = getIconForChapter(chapter.icon);
        graphics.drawString(font, icon, x + 16, y + 7, COLOR_ACCENT);

        // Chapter name
        graphics.drawString(font, chapter.name, x + 35, y + 7, COLOR_TEXT_CHAPTER);
    }

    /**
     * Page rows start at x 25, are 165 px wide and 18 px tall, and the local width again shadows
     * the screen field. The short horizontal tick from x − 10 to x − 2 at mid-height links the row
     * to its chapter. Recipe pages get their own colour set. In both branches selection takes
     * priority over hover.
     */
    private void renderSubChapter(GuiGraphics graphics, SubChapter sub, int x, int y, int mouseX, int mouseY) {
        int width = 165;
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + SUBCHAPTER_HEIGHT;
        boolean selected = sub == selectedSubChapter;

        if (sub.isRecipePage) {
            // Recipe pages get a special craft accent
            int bgColor = selected ? -800429526 : (hovered ? -1874835424 : 1882208280);
            graphics.fill(x, y, x + width, y + SUBCHAPTER_HEIGHT - 2, bgColor);
            graphics.fill(x - 10, y + 10, x - 2, y + 10 + 1, -14249);
            graphics.drawString(font, sub.name, x + 4, y + 5, 
                selected ? -14249 : -3362720);
        } else {
            int bgColor = selected ? COLOR_SUBCHAPTER_SELECTED : (hovered ? COLOR_SUBCHAPTER_HOVER : COLOR_SUBCHAPTER_BG);
            graphics.fill(x, y, x + width, y + SUBCHAPTER_HEIGHT - 2, bgColor);
            graphics.fill(x - 10, y + 10, x - 2, y + 10 + 1, COLOR_BORDER);
            graphics.drawString(font, sub.name, x + 4, y + 5, 
                selected ? COLOR_TEXT_HIGHLIGHT : COLOR_TEXT_SUBCHAPTER);
        }
    }

    /**
     * The panel spans x 210 to width − 10 and y 50 to height − 10. Text is laid out from (220, 60)
     * with a width of width − 240 and a height of height − 80. Recipe cards are chosen only when
     * the page is a recipe page and has a category key; otherwise the page's text lines are drawn.
     */
    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = 210;
        int contentY = 50;
        int contentWidth = width - SIDEBAR_WIDTH - 20;
        int contentHeight = height - HEADER_HEIGHT - 20;

        // Content background
        graphics.fill(contentX, contentY, width - 10, height - 10, COLOR_CONTENT_BG);
        drawBorder(graphics, contentX, contentY, width - 10, height - 10, COLOR_BORDER);

        if (selectedSubChapter != null) {
            // Scissor the content area
            graphics.enableScissor(contentX + 1, contentY + 1, width - 10 - 1, height - 10 - 1);
            
            if (selectedSubChapter.isRecipePage && selectedSubChapter.recipeCategoryKey != null) {
                renderRecipePage(graphics, mouseX, mouseY);
            } else {
                renderContentText(graphics, selectedSubChapter, contentX + 10, contentY + 10, 
                    contentWidth - 20, contentHeight - 20, mouseX, mouseY);
            }
            
            // Must be paired with enableScissor; the search box, dropdown, popup and footer drawn
            // after this point must not be clipped to the panel.
            graphics.disableScissor();
        }
    }

    /**
     * Lays out a page from top to bottom: title at y, underline 12 px lower, first line at y + 20,
     * then 12 px per line, plus 4 px after a heading and 2 px after a line that starts with "===".
     * Every position has the scroll offset subtracted. Lines are drawn only while their top lies
     * between y − 20 and y + height, but lineY advances for every line, so its final value
     * measures the whole page.
     */
    private void renderContentText(GuiGraphics graphics, SubChapter sub, int x, int y, int width, int height, int mouseX, int mouseY) {
        // Links from the previously drawn text are discarded before this page records its own, so
        // stale rectangles from an earlier text page are not clicked.
        currentClickableRegions.clear();
        
        // Title
        graphics.drawString(font, sub.name, x, y - contentScrollOffset, COLOR_TEXT_TITLE);
        
        // Title underline
        graphics.fill(x, y + 12 - contentScrollOffset, x + width, y + 13 - contentScrollOffset, COLOR_ACCENT);
        
        // Content lines
        int lineY = y + 20 - contentScrollOffset;
        int lineHeight = 12;
        
        for (ContentLine line : sub.content) {
            if (lineY > y - 20 && lineY < y + height) {
                int color;
                // Section dividers are recognised by their text, not by a flag. A line that both
                // starts and ends with "===" takes the section colour, which beats the highlight
                // and heading flags. The extra 2 px of spacing below uses only the starts-with
                // test.
                boolean isSectionHeader = line.text.startsWith("===") && line.text.endsWith("===");
                
                if (isSectionHeader) {
                    color = COLOR_SECTION_HEADER;
                } else if (line.isHighlight) {
                    color = COLOR_TEXT_HIGHLIGHT;
                } else if (line.isHeader) {
                    color = COLOR_TEXT_TITLE;
                } else {
                    color = COLOR_TEXT_CONTENT;
                }
                
                // Handle bullet points
                if (line.isBullet) {
                    graphics.drawString(font, "  >", x, lineY, COLOR_ACCENT);
                    renderLineWithLinks(graphics, line.text, x + 20, lineY, color, mouseX, mouseY);
                } else {
                    // Each indent step is 10 px, so indent 1 starts at x + 10. That is left of
                    // bullet text, which starts at x + 20.
                    int indentX = x + (line.indent * 10);
                    renderLineWithLinks(graphics, line.text, indentX, lineY, color, mouseX, mouseY);
                }
            }
            lineY += lineHeight;
            
            // Add extra spacing after headers
            if (line.isHeader) {
                lineY += 4;
            }
            if (line.text.startsWith("===")) {
                lineY += 2;
            }
        }
        
        // The height beyond the visible area plus a 50 px margin. lineY already has the scroll
        // subtracted, so adding the offset back gives a value that does not change as the user
        // scrolls. For example, with y 60, height 400 and 40 plain lines, lineY ends at 80 + 480 =
        // 560 unscrolled, giving 560 − 60 − 400 + 50 = 150 px of scroll.
        maxContentScroll = Math.max(0, lineY - y - height + contentScrollOffset + 50);
    }

    /**
     * Draws a one-pixel frame just inside the rectangle from (x1, y1) to (x2, y2), using four
     * fills.
     */
    private void drawBorder(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        graphics.fill(x1, y1, x1 + 1, y2, color);
        graphics.fill(x2 - 1, y1, x2, y2, color);
    }

    /**
     * Maps a chapter tag to the three-character marker drawn before its name. Any tag not listed
     * gets "[?]".
     */
    private String getIconForChapter(String icon) {
        return switch (icon) {
            case "book" -> "[i]";
            case "city" -> "[H]";
            case "worker" -> "[W]";
            case "gear" -> "[*]";
            case "sword" -> "[+]";
            case "flag" -> "[F]";
            case "cart" -> "[>]";
            case "star" -> "[S]";
            case "siege" -> "[#]";
            case "coin" -> "[$]";
            case "jet" -> "[J]";
            case "shield" -> "[O]";
            case "arch" -> "[A]";
            case "admin" -> "[!]";
            case "craft" -> "[C]";
            default -> "[?]";
        };
    }

    /**
     * Handles a click in a fixed priority order and returns at the first handler that consumes it:
     * footer buttons (only when no popup is open), the recipe popup, the search dropdown, the
     * widgets through super, recipe cards, text links, and finally sidebar rows. This order
     * decides which element wins when two overlap on screen.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (selectedRecipe == null) {
            // Repeats the footer geometry of renderVoiceTutorialFooter using literals. Only a
            // click inside one of the two 60 × 18 buttons is consumed; a click elsewhere in the
            // footer falls through to the handlers below.
            int footerY = height - 64;
            if (mouseY >= footerY) {
                int itemX = 10;
                int itemY = footerY + 20;
                int itemW = Math.min(360, width - 10 * 2 - 90);
                int itemH = 38;
                int btnW = 60;
                int btnGap = 6;
                int btnY = itemY + (itemH - 18) / 2;
                int playX = itemX + itemW + 10;
                int stopX = playX + btnW + btnGap;
                if (mouseY >= btnY && mouseY < btnY + 18) {
                    if (mouseX >= playX && mouseX < playX + btnW) {
                        // Marks clip 0 as playing locally, then sends the server a packet carrying
                        // the clip index and true for play. The local flag is set without waiting
                        // for any reply.
                        playingVoiceClip = 0;
                        PacketDistributor.sendToServer(new TutorialVoicePlayC2S(0, true));
                        return true;
                    }
                    if (mouseX >= stopX && mouseX < stopX + btnW) {
                        // Clears the local flag and sends the same clip index with false, asking
                        // the server to stop it.
                        playingVoiceClip = -1;
                        PacketDistributor.sendToServer(new TutorialVoicePlayC2S(0, false));
                        return true;
                    }
                }
            }
        }

        // Check recipe popup close button (click outside also closes)
        if (selectedRecipe != null) {
            // The same centred 300 × 220 box as renderRecipeDetailPopup. The close area is the
            // top-right 22 × 24 corner around the "[X]" label. The outside test allows for the
            // popup's 3 px border, so a click on the border counts as inside.
            int popW = 300, popH = 220;
            int popX = (width - popW) / 2;
            int popY = (height - popH) / 2;
            // Close button
            if (mouseX >= popX + popW - 22 && mouseX <= popX + popW && mouseY >= popY && mouseY <= popY + 24) {
                selectedRecipe = null;
                return true;
            }
            // Click outside popup = close
            if (mouseX < popX - 3 || mouseX > popX + popW + 3 || mouseY < popY - 3 || mouseY > popY + popH + 3) {
                selectedRecipe = null;
                return true;
            }
            // Any click that neither closes nor leaves the popup is consumed, so nothing
            // underneath reacts while the popup is open.
            return true; // Block clicks while popup is open
        }
        
        // Check clicks on dropdown first
        if (searchDropdownVisible && !searchResults.isEmpty()) {
            // Rows start 16 px below the dropdown top, after the count strip. For example, the box
            // at y 44 with height 18 puts dropY at 66 and the first row at 82. A click at y 120 is
            // row (120 − 82) / 36 = 1; with searchDropdownScroll at 2 it opens result 3.
            int dropX = searchBox.getX();
            int dropY = searchBox.getY() + searchBox.getHeight() + 4;
            int dropWidth = Math.min(width / 2, 400);
            int dropContentY = dropY + 16;
            
            if (mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= dropContentY
                    && mouseY < dropContentY + Math.min(searchResults.size(), SEARCH_DROPDOWN_MAX_VISIBLE) * SEARCH_RESULT_HEIGHT) {
                int relY = (int) mouseY - dropContentY;
                int index = (relY / SEARCH_RESULT_HEIGHT) + searchDropdownScroll;
                if (index >= 0 && index < searchResults.size()) {
                    SearchResult result = searchResults.get(index);
                    navigateToSubChapter(result.chapter, result.subChapter);
                    searchDropdownVisible = false;
                    // Clearing the box runs the responder, which empties the results. Removing
                    // focus returns keyboard input to the screen's own handling.
                    searchBox.setValue("");
                    searchBox.setFocused(false);
                    return true;
                }
            }
            
            // Close if clicking outside
            int totalDropHeight = Math.min(searchResults.size(), SEARCH_DROPDOWN_MAX_VISIBLE) * SEARCH_RESULT_HEIGHT + 18;
            if (mouseY > dropY + totalDropHeight || mouseX < dropX || mouseX > dropX + dropWidth || mouseY < dropY) {
                searchDropdownVisible = false;
            }
        }
        
        // Gives the widgets (the two buttons and the search box) the click before the page
        // content. This is also where the search box gains or loses focus.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Check recipe page clicks (open detail)
        if (selectedSubChapter != null && selectedSubChapter.isRecipePage && selectedSubChapter.recipeCategoryKey != null) {
            // Repeats the grid calculation of renderRecipePage, so both must change together: 270
            // × 95 cards with a 10 px gap, starting 32 px below the scrolled header at (220, 60).
            // For example, width 854 gives a usable width of 624 and (624 + 10) / 280 = 2 cards
            // per row. The third card is at column 0, row 1, so its top is 60 + 32 + 105 = 197
            // when unscrolled.
            List<ParsedRecipe> recipes = recipesByCategory.getOrDefault(selectedSubChapter.recipeCategoryKey, List.of());
            int contentX = 220;
            int contentY = 60;
            int contentWidth = width - SIDEBAR_WIDTH - 30;
            int headerY = contentY - contentScrollOffset;
            int yPos2 = headerY + 32;
            int cardWidth = 270;
            int cardHeight = 95;
            int cardGap = 10;
            int cardsPerRow = Math.max(1, (contentWidth + cardGap) / (cardWidth + cardGap));
            
            for (int i = 0; i < recipes.size(); i++) {
                int col = i % cardsPerRow;
                int row = i / cardsPerRow;
                int cardX = contentX + col * (cardWidth + cardGap);
                int cardY = yPos2 + row * (cardHeight + cardGap);
                
                if (mouseX >= cardX && mouseX < cardX + cardWidth && mouseY >= cardY && mouseY < cardY + cardHeight) {
                    // Opening a card only sets selectedRecipe; the popup appears on the next
                    // frame.
                    selectedRecipe = recipes.get(i);
                    return true;
                }
            }
        }

        // Check link clicks
        for (ClickableRegion region : currentClickableRegions) {
            if (mouseX >= region.x && mouseX < region.x + region.width &&
                mouseY >= region.y && mouseY < region.y + region.height) {
                navigateToRecipe(region.targetItemId);
                return true;
            }
        }

        // Check sidebar clicks
        if (mouseX < 200.0 && mouseY > 66.0) {
            int contentStart = 76 - sidebarScrollOffset;
            int yPos = contentStart;

            for (Chapter chapter : chapters) {
                if (mouseY >= yPos && mouseY < yPos + CHAPTER_HEIGHT) {
                    // The toggle also applies to a chapter that is already selected, so a second
                    // click collapses it and keeps it selected.
                    chapter.isExpanded = !chapter.isExpanded;
                    selectedChapter = chapter;
                    if (!chapter.subChapters.isEmpty()) {
                        selectedSubChapter = chapter.subChapters.get(0);
                    }
                    contentScrollOffset = 0;
                    calculateMaxScroll();
                    return true;
                }
                yPos += CHAPTER_HEIGHT;

                if (chapter.isExpanded) {
                    for (SubChapter sub : chapter.subChapters) {
                        if (mouseY >= yPos && mouseY < yPos + SUBCHAPTER_HEIGHT) {
                            selectedChapter = chapter;
                            selectedSubChapter = sub;
                            contentScrollOffset = 0;
                            return true;
                        }
                        yPos += SUBCHAPTER_HEIGHT;
                    }
                }
            }
        }

        // Returns false for an unhandled click so the caller treats the click as not consumed.
        return false;
    }

    /**
     * 256 is GLFW's Escape key code. The popup takes Escape first. A focused search box then takes
     * every key, and Escape there only unfocuses it and hides the results instead of closing the
     * screen. Any other key goes to super, where Escape closes the screen through onClose.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Close recipe popup on Escape
        if (selectedRecipe != null && keyCode == 256) {
            selectedRecipe = null;
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            if (keyCode == 256) { // ESC
                searchBox.setFocused(false);
                searchDropdownVisible = false;
                return true;
            }
            // Returns the box's own answer, so while it has focus, keys it does not use are not
            // passed on to super.
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go to the box only while it has focus. The resulting edit reaches
     * onSearchTextChanged through the responder set in init.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) {
            return searchBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Over the open dropdown, one wheel step moves the list by one result. The first visible index
     * is clamped so the last window still shows 8 rows; with 30 results it ranges from 0 to 22.
     * The dropdown check relies on searchBox being non-null before it reads the box's position.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (searchDropdownVisible && searchBox != null) {
            int dropX = searchBox.getX();
            int dropY = searchBox.getY() + searchBox.getHeight() + 4;
            int dropWidth = Math.min(width / 2, 400);
            int dropHeight = Math.min(searchResults.size(), SEARCH_DROPDOWN_MAX_VISIBLE) * SEARCH_RESULT_HEIGHT + 18;
            if (mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= dropY && mouseY < dropY + dropHeight) {
                int maxDropScroll = Math.max(0, searchResults.size() - SEARCH_DROPDOWN_MAX_VISIBLE);
                // A negative scrollY moves down the list, any other value moves up one entry; the
                // size of the delta is ignored here.
                searchDropdownScroll = Math.max(0, Math.min(maxDropScroll, searchDropdownScroll + (scrollY < 0 ? 1 : -1)));
                return true;
            }
        }
        // Elsewhere one step moves 20 px, and a positive scrollY moves toward the top. The cast
        // truncates, so a small trackpad delta such as 0.04 gives 0.8 and does not move anything.
        int scroll = (int)(-scrollY * 20);
        // Left of the sidebar edge scrolls the sidebar, otherwise the content pane
        if (mouseX < 200.0) {
            sidebarScrollOffset = Math.max(0, Math.min(maxSidebarScroll, sidebarScrollOffset + scroll));
        } else {
            contentScrollOffset = Math.max(0, Math.min(maxContentScroll, contentScrollOffset + scroll));
        }
        return true;
    }

    /**
     * Returns to the screen that opened the guide instead of simply closing to the game.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parentScreen);
    }

    /**
     * Returning false means that in single player the world keeps running while the guide is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Reads every crafting recipe from the client recipe manager and keeps those in this mod's
     * namespace. Each is parsed and filed by recipe id and display name; then the recipes are
     * categorised, grouped and sorted by display name before the recipe chapter is built. Because
     * the flag is set before the level check, a call with no level leaves all recipe maps empty
     * and adds no recipe chapter, not even the notice page.
     */
    private void loadRecipes() {
        if (recipesLoaded) return;
        recipesLoaded = true;
        allRecipes.clear();
        recipesByCategory.clear();
        recipesByItemId.clear();
        knownItemNames.clear();
        nameToItemId.clear();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        RecipeManager recipeManager = mc.level.getRecipeManager();
        // Asks only for the CRAFTING recipe type, so smelting and other recipe types are not
        // listed.
        List<RecipeHolder<CraftingRecipe>> allCraftingRecipes =
            recipeManager.getAllRecipesFor(RecipeType.CRAFTING);

        for (RecipeHolder<CraftingRecipe> holder : allCraftingRecipes) {
            ResourceLocation id = holder.id();
            // Only the intelligentvillagers namespace is kept. categorizeRecipe relies on that
            // prefix when it strips the namespace from the id.
            if (!id.getNamespace().equals("intelligentvillagers")) continue;
            CraftingRecipe recipe = holder.value();
            ParsedRecipe parsed = parseRecipe(id, recipe);
            if (parsed != null) {
                allRecipes.add(parsed);
                // The display name is kept in the case shown for searching page text, while the
                // lookup key is lower-cased so renderLineWithLinks can resolve the name in any
                // casing it finds.
                recipesByItemId.put(parsed.resultItemId, parsed);
                knownItemNames.add(parsed.displayName);
                nameToItemId.put(parsed.displayName.toLowerCase(), parsed.resultItemId);
            }
        }

        // Categories are assigned in a second pass, after all recipes are parsed, so the grouping
        // order follows allRecipes. Each group is then sorted with String's natural order, which
        // compares char codes and puts upper-case letters before lower-case ones.
        for (ParsedRecipe r : allRecipes) {
            r.category = categorizeRecipe(r.resultItemId);
            recipesByCategory.computeIfAbsent(r.category, k -> new ArrayList<>()).add(r);
        }
        for (List<ParsedRecipe> list : recipesByCategory.values()) {
            list.sort(Comparator.comparing(r -> r.displayName));
        }

        // Built only after sorting, so the category pages follow the LinkedHashMap order and their
        // counts are final.
        buildRecipesChapter();
    }

    /**
     * Returns null when there is no level, when the result stack is empty, or when the recipe is
     * neither a ShapedRecipe nor a ShapelessRecipe, so other crafting types are skipped.
     * displayName is the result's hover name in the current language, which is the text that link
     * matching looks for in page lines.
     */
    private ParsedRecipe parseRecipe(ResourceLocation id, CraftingRecipe recipe) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        ParsedRecipe parsed = new ParsedRecipe();
        parsed.resultStack = recipe.getResultItem(mc.level.registryAccess());
        if (parsed.resultStack.isEmpty()) return null;
        parsed.resultItemId = id.toString();
        parsed.displayName = parsed.resultStack.getHoverName().getString();
        parsed.resultCount = parsed.resultStack.getCount();

        // Builds the letter grid row by row from the flattened ingredient list, where a slot's
        // index is row × width + col. Items get letters in order of first appearance, keyed by the
        // Item's toString of the first accepted stack. For example, a 3 × 2 recipe X X X / X Y X
        // becomes "AAA" and "ABA", with A resolving to X and B to Y.
        if (recipe instanceof ShapedRecipe shaped) {
            parsed.type = "shaped";
            int w = shaped.getWidth();
            int h = shaped.getHeight();
            // Exactly h rows of w characters each. The card and popup read rows from the array
            // length and columns from the length of the first row.
            parsed.pattern = new String[h];
            parsed.keyMap = new HashMap<>();
            parsed.ingredients = new ArrayList<>();
            char nextKey = 'A';
            Map<String, Character> ingredientToKey = new HashMap<>();
            List<Ingredient> ingredients = shaped.getIngredients();
            for (int row = 0; row < h; row++) {
                StringBuilder sb = new StringBuilder();
                for (int col = 0; col < w; col++) {
                    int idx = row * w + col;
                    // The bound check covers an ingredient list shorter than w × h. That slot,
                    // like an empty ingredient or one with no stacks, becomes a space.
                    if (idx < ingredients.size()) {
                        Ingredient ing = ingredients.get(idx);
                        if (!ing.isEmpty()) {
                            ItemStack[] stacks = ing.getItems();
                            if (stacks.length > 0 && !stacks[0].isEmpty()) {
                                // Only the first matching stack is used, so an ingredient that
                                // accepts several items shows one sample. Two ingredients whose
                                // first stack is the same item share one letter.
                                String ingKey = stacks[0].getItem().toString();
                                if (!ingredientToKey.containsKey(ingKey)) {
                                    ingredientToKey.put(ingKey, nextKey);
                                    parsed.keyMap.put(nextKey, stacks[0].copy());
                                    // Letters continue past Z into the following chars if more
                                    // than 26 distinct items appear; a 3 × 3 grid holds at most 9.
                                    nextKey++;
                                }
                                sb.append(ingredientToKey.get(ingKey));
                            } else sb.append(' ');
                        } else sb.append(' ');
                    } else sb.append(' ');
                }
                parsed.pattern[row] = sb.toString();
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            parsed.type = "shapeless";
            parsed.ingredients = new ArrayList<>();
            parsed.keyMap = new HashMap<>();
            // An empty pattern and map mean that every parsed recipe, shaped or shapeless, has
            // non-null pattern, keyMap and ingredients.
            parsed.pattern = new String[0];
            // Keeps one sample copy per ingredient in recipe order. An ingredient whose item list
            // is empty is skipped, so the grid then shows fewer stacks than the recipe has
            // ingredients.
            for (Ingredient ing : shapeless.getIngredients()) {
                ItemStack[] stacks = ing.getItems();
                if (stacks.length > 0) parsed.ingredients.add(stacks[0].copy());
            }
        } else return null;
        return parsed;
    }

    /**
     * Chooses a category by substring tests on the recipe path, in a fixed order where the first
     * matching rule wins. The category names are literal strings that become page titles and map
     * keys. For example, "intelligentvillagers:miner_hut" becomes "miner_hut", misses every
     * earlier rule, and matches "miner_" in the production rule before the workplace rule's "mine"
     * is reached. Ids that match nothing fall into "Sonstiges".
     */
    private String categorizeRecipe(String recipeId) {
        String id = recipeId.replace("intelligentvillagers:", "").toLowerCase();
        if (id.contains("town_hall") || id.contains("diplomacy") || id.contains("tax_office") || id.contains("council") || id.contains("hero_hall") || id.contains("hero_mansion"))
            return "Stadtverwaltung";
        // This rule is checked before the fire and security rules, so an id containing "alarm"
        // lands here even if it also contains "fire_" or "alarm_panel".
        if (id.contains("barracks") || id.contains("c4_") || id.contains("detonator") || id.contains("baton") || id.contains("handcuff") || id.contains("spy") || id.contains("defense") || id.contains("alarm"))
            return "Militaer & Verteidigung";
        if (id.contains("bank") || id.contains("atm") || id.contains("stock_exchange") || id.contains("marketplace") || id.contains("coin") || id.contains("money") || id.contains("cash") || id.contains("deposit") || id.contains("v_currency"))
            return "Wirtschaft & Bank";
        if (id.contains("hospital") || id.contains("antibiotic") || id.contains("antiseptic") || id.contains("bandage") || id.contains("syringe") || id.contains("surgical") || id.contains("defibrillator") || id.contains("anesthesia") || id.contains("blood") || id.contains("cast_material") || id.contains("bag_valve") || id.contains("examination") || id.contains("cough") || id.contains("antiviral") || id.contains("emergency_injection"))
            return "Medizin & Krankenhaus";
        if (id.contains("court") || id.contains("cell_") || id.contains("evidence") || id.contains("gavel") || id.contains("judge") || id.contains("wanted") || id.contains("police") || id.contains("prison"))
            return "Polizei & Justiz";
        // "fire_" also covers ids such as "fire_department", as long as none of the earlier rules
        // matched them.
        if (id.contains("fire_department") || id.contains("fire_") || id.contains("bunker_gear") || id.contains("dispatch"))
            return "Feuerwehr";
        if (id.contains("car_engine") || id.contains("driver_seat") || id.contains("steering") || id.contains("ship_engine") || id.contains("plane_engine") || id.contains("submarine") || id.contains("balloon") || id.contains("horse_cart") || id.contains("train") || id.contains("transport_cart") || id.contains("chest_minecart") || id.contains("hebebuehne"))
            return "Fahrzeuge";
        if (id.contains("airport") || id.contains("runway") || id.contains("taxiway") || id.contains("apron") || id.contains("control_tower") || id.contains("radar") || id.contains("windsock") || id.contains("approach_light") || id.contains("beacon_light") || id.contains("landing") || id.contains("plane_extension"))
            return "Flughafen";
        if (id.contains("cinema") || id.contains("bar_") || id.contains("concession") || id.contains("popcorn") || id.contains("restaurant") || id.contains("dining") || id.contains("candy"))
            return "Restaurant & Kino";
        if (id.contains("kitchen") || id.contains("bathroom") || id.contains("toilet") || id.contains("shower") || id.contains("sink") || id.contains("towel") || id.contains("blinds") || id.contains("coat_rack") || id.contains("stove") || id.contains("toaster") || id.contains("steam_capture"))
            return "Kueche & Bad";
        if (id.contains("roof_") || id.contains("roman_") || id.contains("travertine") || id.contains("hexagonal") || id.contains("throne") || id.contains("parasol") || id.contains("architecture") || id.contains("art_deco") || id.contains("candle") || id.contains("certificate") || id.contains("banner_stand") || id.contains("document") || id.contains("display") || id.contains("colosseum") || id.contains("arena") || id.contains("checkered") || id.contains("drawbridge") || id.contains("chair") || id.contains("portrait") || id.contains("calendar") || id.contains("exit_sign"))
            return "Architektur & Deko";
        if (id.contains("sawmill") || id.contains("windmill") || id.contains("conveyor") || id.contains("solar") || id.contains("kinetic") || id.contains("electrical") || id.contains("grinding") || id.contains("mixer") || id.contains("research") || id.contains("robotic") || id.contains("primitive_unload") || id.contains("miner_"))
            return "Produktion & Energie";
        // The short token "well" matches anywhere in the path, so any id containing those letters
        // that the earlier rules did not claim lands here.
        if (id.contains("well") || id.contains("water_") || id.contains("evaporation"))
            return "Wasser";
        if (id.contains("dough") || id.contains("flour") || id.contains("frozen_") || id.contains("toast") || id.contains("pizza") || id.contains("fridge") || id.contains("food_trough"))
            return "Nahrung";
        if (id.contains("farm") || id.contains("lumberjack") || id.contains("mine") || id.contains("warehouse") || id.contains("rancher") || id.contains("builders_hut") || id.contains("villagers_home") || id.contains("blueprint"))
            return "Arbeitsplaetze";
        if (id.contains("disc_"))
            return "Musik & Medien";
        if (id.contains("camera") || id.contains("security") || id.contains("alarm_panel"))
            return "Sicherheit";
        return "Sonstiges";
    }

    /**
     * With no parsed recipes, the chapter gets a single notice page. Otherwise it gets an overview
     * page listing every category with its count, followed by one recipe page per category, titled
     * with the name and count, for example "Feuerwehr (4)". The recipe pages carry an empty
     * content list, so search can find them only by title.
     */
    private void buildRecipesChapter() {
        Chapter recipesChapter = new Chapter(t("tutorial.intelligentvillagers.chapter.crafting_recipes"), "craft");
        if (allRecipes.isEmpty()) {
            List<ContentLine> emptyContent = new ArrayList<>();
            emptyContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.not_available"), true, false));
            emptyContent.add(new ContentLine(""));
            emptyContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.start_world")));
            recipesChapter.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.recipes.notice"), emptyContent));
        } else {
            List<ContentLine> overviewContent = new ArrayList<>();
            overviewContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.all_recipes"), true, false));
            overviewContent.add(new ContentLine(""));
            // The translation receives the recipe count and the category count as its two format
            // arguments.
            overviewContent.add(new ContentLine(Component.translatable("tutorial.intelligentvillagers.recipes.total", allRecipes.size(), recipesByCategory.size()).getString(), true, false));
            overviewContent.add(new ContentLine(""));
            for (var entry : recipesByCategory.entrySet()) {
                // The category lines use the two-argument constructor with a boolean, so they are
                // drawn as bullets.
                overviewContent.add(new ContentLine(entry.getKey() + " (" + entry.getValue().size() + " " + t("tutorial.intelligentvillagers.recipes.recipes_label") + ")", true));
            }
            overviewContent.add(new ContentLine(""));
            overviewContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.select_category"), false, true));
            recipesChapter.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.recipes.overview"), overviewContent));
            for (var entry : recipesByCategory.entrySet()) {
                List<ContentLine> placeholder = new ArrayList<>();
                SubChapter sub = new SubChapter(entry.getKey() + " (" + entry.getValue().size() + ")", placeholder, true, entry.getKey());
                recipesChapter.addSubChapter(sub);
            }
        }
        // Added last, so it appears at the bottom of the sidebar and after all text pages in
        // search results.
        chapters.add(recipesChapter);
    }

    /**
     * Runs on every edit. Queries shorter than two characters after trimming hide the dropdown. A
     * page matches on a case-insensitive substring in its title or in any line. The preview is the
     * first matching line or, for a title-only match, the first line that is neither empty nor
     * starts with "===". Results are collected in sidebar order and stop at 30.
     */
    private void onSearchTextChanged(String text) {
        searchQuery = text.trim().toLowerCase();
        searchResults.clear();
        searchDropdownScroll = 0;
        if (searchQuery.length() < 2) {
            searchDropdownVisible = false;
            return;
        }
        searchDropdownVisible = true;
        for (Chapter chapter : chapters) {
            for (SubChapter sub : chapter.subChapters) {
                boolean titleMatch = sub.name.toLowerCase().contains(searchQuery);
                boolean contentMatch = false;
                String previewText = "";
                for (ContentLine line : sub.content) {
                    if (line.text.toLowerCase().contains(searchQuery)) {
                        contentMatch = true;
                        // Lines longer than 80 characters keep their first 77 and gain "...", so a
                        // preview never exceeds 80 characters.
                        previewText = line.text.length() > 80 ? line.text.substring(0, 77) + "..." : line.text;
                        break;
                    }
                }
                if (titleMatch || contentMatch) {
                    // Title-only match: preview the first non-empty, non-divider line
                    if (previewText.isEmpty() && !sub.content.isEmpty()) {
                        for (ContentLine line : sub.content) {
                            if (!line.text.isEmpty() && !line.text.startsWith("===")) {
                                previewText = line.text.length() > 80 ? line.text.substring(0, 77) + "..." : line.text;
                                break;
                            }
                        }
                    }
                    searchResults.add(new SearchResult(chapter, sub, previewText));
                }
                // The limit is checked in both loops so that the outer loop also stops once 30
                // results are collected.
                if (searchResults.size() >= 30) return;
            }
            if (searchResults.size() >= 30) return;
        }
    }

    /**
     * Draws a shadow, a frame, the body and a 14 px count strip, then up to 8 rows starting at
     * searchDropdownScroll. The width is min(width / 2, 400), so a 640 px screen gives 320 px, and
     * row text may use up to 308 px. It returns early when the dropdown is hidden or has no
     * results, so it does not touch searchBox otherwise.
     */
    private void renderSearchDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!searchDropdownVisible || searchResults.isEmpty()) return;
        int dropX = searchBox.getX();
        int dropY = searchBox.getY() + searchBox.getHeight() + 4;
        int dropWidth = Math.min(width / 2, 400);
        int visibleCount = Math.min(searchResults.size(), SEARCH_DROPDOWN_MAX_VISIBLE);
        int dropHeight = visibleCount * SEARCH_RESULT_HEIGHT + 18;

        // The shadow is offset 3 px down and to the right, under a 2 px outer frame. The body fill
        // follows, then the title band, whose bottom line sits at dropY + 13.
        graphics.fill(dropX + 3, dropY + 3, dropX + dropWidth + 4, dropY + dropHeight + 4, 0xFF000000);
        graphics.fill(dropX - 2, dropY - 2, dropX + dropWidth + 2, dropY + dropHeight + 2, 0xFF3A6888);
        graphics.fill(dropX - 1, dropY - 1, dropX + dropWidth + 1, dropY + dropHeight + 1, 0xFF0A1018);
        graphics.fill(dropX - 1, dropY - 1, dropX + dropWidth + 1, dropY + 14, 0xFF142230);
        graphics.fill(dropX - 1, dropY + 13, dropX + dropWidth + 1, dropY + 14, 0xFF6FE7FF);

        // The count text is built from a literal, not from a translation key.
        String countText = searchResults.size() + " Ergebnisse gefunden";
        graphics.drawString(font, countText, dropX + 6, dropY + 2, 0xFF5BC0EB);

        int yPos = dropY + 16;
        for (int i = searchDropdownScroll; i < Math.min(searchResults.size(), searchDropdownScroll + SEARCH_DROPDOWN_MAX_VISIBLE); i++) {
            SearchResult result = searchResults.get(i);
            boolean hovered = mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= yPos && mouseY < yPos + SEARCH_RESULT_HEIGHT;
            int rowBg = hovered ? 0xFF1A2838 : 0xFF0D1520;
            graphics.fill(dropX, yPos, dropX + dropWidth, yPos + SEARCH_RESULT_HEIGHT, rowBg);

            String chapterName = result.chapter.name;
            // Chapter names longer than 20 characters keep their first 18 plus "..". For example,
            // a 25-character name keeps characters 0 to 17.
            if (chapterName.length() > 20) chapterName = chapterName.substring(0, 18) + "..";
            String header = chapterName + "  >  " + result.subChapter.name;
            // Removes one character at a time until the text plus ".." fits the row width minus
            // 12. The loop stops at 10 characters even if the text still does not fit. The same
            // loop is applied to the preview below.
            if (font.width(header) > dropWidth - 12) {
                while (font.width(header + "..") > dropWidth - 12 && header.length() > 10) {
                    header = header.substring(0, header.length() - 1);
                }
                header += "..";
            }
            graphics.drawString(font, header, dropX + 6, yPos + 4, 0xFFFFD86A);

            String preview = result.previewText;
            if (font.width(preview) > dropWidth - 12) {
                while (font.width(preview + "..") > dropWidth - 12 && preview.length() > 10) {
                    preview = preview.substring(0, preview.length() - 1);
                }
                preview += "..";
            }
            graphics.drawString(font, preview, dropX + 6, yPos + 16, 0xFF888899);

            // Separators are drawn between visible rows only, not under the last one.
            if (i < Math.min(searchResults.size(), searchDropdownScroll + SEARCH_DROPDOWN_MAX_VISIBLE) - 1) {
                graphics.fill(dropX + 4, yPos + SEARCH_RESULT_HEIGHT - 1, dropX + dropWidth - 4, yPos + SEARCH_RESULT_HEIGHT, 0x30FFFFFF);
            }
            yPos += SEARCH_RESULT_HEIGHT;
        }

        // Arrow markers appear above the dropdown when earlier results are scrolled out of view,
        // and below it when later ones remain. The lower check uses 8, the visible row limit.
        if (searchDropdownScroll > 0) {
            graphics.drawString(font, "^ ^ ^", dropX + dropWidth / 2 - 12, dropY - 10, 0xFF6FE7FF);
        }
        if (searchDropdownScroll + 8 < searchResults.size()) {
            graphics.drawString(font, "v v v", dropX + dropWidth / 2 - 12, dropY + dropHeight + 2, 0xFF6FE7FF);
        }
    }

    // ─── Navigation Helpers ──────────────────────────────────────────────────

    /** Navigate sidebar to a specific sub-chapter */
    private void navigateToSubChapter(Chapter chapter, SubChapter sub) {
        // Collapses every chapter and opens only the target, so after a search or link jump the
        // sidebar shows a single expanded group. The maximum scroll is then recomputed because the
        // list height has changed.
        for (Chapter c : chapters) c.isExpanded = false;
        chapter.isExpanded = true;
        selectedChapter = chapter;
        selectedSubChapter = sub;
        contentScrollOffset = 0;
        calculateMaxScroll();
    }

    /** Navigate to the recipe page that contains a target item */
    private void navigateToRecipe(String targetItemId) {
        // Looks the recipe up by exact id first. If that fails, it takes the first id that
        // contains the target or is contained in it, and HashMap iteration order decides which one
        // wins when several match. It then opens the first recipe page whose category key equals
        // the recipe's category. Unknown ids do nothing.
        ParsedRecipe recipe = recipesByItemId.get(targetItemId);
        if (recipe == null) {
            for (var entry : recipesByItemId.entrySet()) {
                if (entry.getKey().contains(targetItemId) || targetItemId.contains(entry.getKey())) {
                    recipe = entry.getValue();
                    break;
                }
            }
        }
        if (recipe == null) return;

        String category = recipe.category;
        for (Chapter chapter : chapters) {
            for (SubChapter sub : chapter.subChapters) {
                // A category key equals exactly one recipe page title key, since
                // buildRecipesChapter makes one page per map entry.
                if (sub.isRecipePage && category.equals(sub.recipeCategoryKey)) {
                    navigateToSubChapter(chapter, sub);
                    return;
                }
            }
        }
    }

    // ─── Recipe Page Rendering ───────────────────────────────────────────────

    private void renderRecipePage(GuiGraphics g, int mouseX, int mouseY) {
        // Draws the category header at (220, 60) minus the scroll, then a grid of cards 32 px
        // below it. Cards per row is max(1, (width − 230 + 10) / 280), so even a narrow screen
        // shows one column. mouseClicked repeats these numbers for its card hit test.
        int cx = 220;
        int cy = 60;
        int cw = this.width - SIDEBAR_WIDTH - 30;

        String catKey = selectedSubChapter.recipeCategoryKey;
        List<ParsedRecipe> recipes = recipesByCategory.getOrDefault(catKey, List.of());

        int startY = cy - contentScrollOffset;

        // Category header bar
        g.fill(cx, startY - 2, cx + cw, startY + 22, 0xFF1A2A3A);
        g.fill(cx, startY - 2, cx + 3, startY + 22, 0xFFFFC857);
        // The header text is a literal, not a translation key, and it shows the category key
        // exactly as stored.
        String header = "[C] " + catKey + "  -  " + recipes.size() + " Rezepte";
        g.drawString(font, header, cx + 8, startY + 5, 0xFFFFC857);
        g.fill(cx, startY + 22, cx + cw, startY + 23, 0xFFFFC857);
        startY += 32;

        // Render recipe cards in a responsive grid
        int cardWidth = 270;
        int cardHeight = 95;
        int cardGap = 10;
        int colsPerRow = Math.max(1, (cw + cardGap) / (cardWidth + cardGap));

        for (int i = 0; i < recipes.size(); i++) {
            int col = i % colsPerRow;
            int row = i / colsPerRow;
            int x = cx + col * (cardWidth + cardGap);
            int y = startY + row * (cardHeight + cardGap);

            // Skips cards that lie entirely above the header line or below the screen. The content
            // scissor trims cards that are partly visible.
            if (y + cardHeight > HEADER_HEIGHT && y < this.height) {
                renderRecipeCard(g, recipes.get(i), x, y, cardWidth, cardHeight, mouseX, mouseY);
            }
        }

        // Ceiling division gives the number of rows. For example, 7 recipes at 2 per row give 4
        // rows and 32 + 4 × 105 = 452 px of content. With a 480 px screen the view is 400 px, so
        // the page scrolls 452 − 400 + 20 = 72 px.
        int totalRows = (recipes.size() + colsPerRow - 1) / colsPerRow;
        int totalContentHeight = 32 + totalRows * (cardHeight + cardGap);
        int panelViewHeight = this.height - 40 - 40;
        maxContentScroll = Math.max(0, totalContentHeight - panelViewHeight + 20);
    }

    /** Renders a single recipe card with 3×3 grid + → arrow + result */
    private void renderRecipeCard(GuiGraphics g, ParsedRecipe recipe, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Card background
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // A hovered card gets a translucent halo one pixel outside it, a lighter fill and a gold
        // border. The result icon sits at the top-left with the name 24 px to its right, followed
        // by " xN" when the recipe yields more than one item.
        if (hovered) g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0x40FFC857);
        g.fill(x, y, x + w, y + h, hovered ? 0xFF1E2D3D : 0xFF1A2530);
        drawBorder(g, x, y, x + w, y + h, hovered ? 0xFFFFC857 : 0xFF3A5068);

        // Item icon + name label
        if (recipe.resultStack != null) {
            g.renderItem(recipe.resultStack, x + 4, y + 3);
        }
        String displayName = recipe.displayName;
        if (recipe.resultCount > 1) displayName += " x" + recipe.resultCount;
        g.drawString(font, displayName, x + 24, y + 6, 0xFFFFD86A);

        // 3×3 crafting grid
        int gridX = x + 8;
        int gridY = y + 18;
        int slotStep = 18;

        // Every one of the nine slots is drawn. Slots are filled only where the pattern has a
        // letter, so a 2 × 2 recipe occupies the top-left corner and the remaining slots stay
        // empty.
        if ("shaped".equals(recipe.type) && recipe.pattern != null && recipe.pattern.length > 0) {
            int rows = recipe.pattern.length;
            int cols = recipe.pattern[0].length();
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int sx = gridX + col * slotStep;
                    int sy = gridY + row * slotStep;
                    g.fill(sx, sy, sx + slotStep - 1, sy + slotStep - 1, 0xFF2A3A4A);
                    g.fill(sx, sy, sx + slotStep - 1, sy + 1, 0xFF4A6A8A);
                    g.fill(sx, sy, sx + 1, sy + slotStep - 1, 0xFF4A6A8A);

                    if (row < rows && col < cols) {
                        char key = recipe.pattern[row].charAt(col);
                        if (key != ' ' && recipe.keyMap != null && recipe.keyMap.containsKey(key)) {
                            ItemStack stack = recipe.keyMap.get(key);
                            g.renderItem(stack, sx + 1, sy + 1);
                            if (mouseX >= sx && mouseX < sx + slotStep && mouseY >= sy && mouseY < sy + slotStep) {
                                g.renderTooltip(font, stack, mouseX, mouseY);
                            }
                        }
                    }
                }
            }
        } else if ("shapeless".equals(recipe.type) && recipe.ingredients != null) {
            // Shapeless ingredients fill the slots left to right and top to bottom, and at most 9
            // are shown.
            for (int i = 0; i < recipe.ingredients.size() && i < 9; i++) {
                int row = i / 3, col = i % 3;
                int sx = gridX + col * slotStep, sy = gridY + row * slotStep;
                g.fill(sx, sy, sx + slotStep - 1, sy + slotStep - 1, 0xFF2A3A4A);
                g.fill(sx, sy, sx + slotStep - 1, sy + 1, 0xFF4A6A8A);
                g.fill(sx, sy, sx + 1, sy + slotStep - 1, 0xFF4A6A8A);
                g.renderItem(recipe.ingredients.get(i), sx + 1, sy + 1);
                if (mouseX >= sx && mouseX < sx + slotStep && mouseY >= sy && mouseY < sy + slotStep) {
                    g.renderTooltip(font, recipe.ingredients.get(i), mouseX, mouseY);
                }
            }
            // The label sits 58 px below the grid top, just under the 54 px of three slot rows.
            g.drawString(font, t("tutorial.intelligentvillagers.recipes.shapeless_short"), gridX, gridY + 58, 0xFF666688);
        }

        // Arrow →
        int arrowX = gridX + 3 * slotStep + 14;
        int arrowY = gridY + slotStep;
        g.drawString(font, "==>", arrowX, arrowY + 5, 0xFFFFC857);

        // Result slot
        int resX = arrowX + 32;
        int resY = gridY + slotStep;
        // A gold frame 2 px around the 18 px result slot, then the slot fill 1 px inside it.
        g.fill(resX - 2, resY - 2, resX + slotStep + 2, resY + slotStep + 2, 0xFFFFC857);
        g.fill(resX - 1, resY - 1, resX + slotStep + 1, resY + slotStep + 1, 0xFF1A2530);
        g.renderItem(recipe.resultStack, resX, resY);
        if (recipe.resultCount > 1) {
            g.drawString(font, "x" + recipe.resultCount, resX + slotStep + 4, resY + 5, 0xFFD8E0E8);
        }
        // The result tooltip uses the same square as the slot, so hovering the count label beside
        // it shows nothing.
        if (mouseX >= resX && mouseX < resX + slotStep && mouseY >= resY && mouseY < resY + slotStep) {
            g.renderTooltip(font, recipe.resultStack, mouseX, mouseY);
        }
    }

    // ─── Recipe Detail Popup ─────────────────────────────────────────────────

    private void renderRecipeDetailPopup(GuiGraphics g, int mouseX, int mouseY) {
        // Dims the whole screen, then draws a centred 300 × 220 box with a 3 px frame and a 24 px
        // header. The close label and the bounds match the hit tests in mouseClicked. For example,
        // an 854 × 480 screen puts the box at (277, 130).
        if (selectedRecipe == null) return;

        // Dark overlay
        g.fill(0, 0, this.width, this.height, 0xB0000000);

        int pw = 300, ph = 220;
        int px = (this.width - pw) / 2, py = (this.height - ph) / 2;

        // Popup border + background
        g.fill(px - 3, py - 3, px + pw + 3, py + ph + 3, 0xFFFFC857);
        g.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0xFF3A6888);
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFF0C1620);

        // Header
        g.fill(px - 1, py - 1, px + pw + 1, py + 24, 0xFF142838);
        g.fill(px - 1, py + 23, px + pw + 1, py + 24, 0xFFFFC857);

        // Result item icon + name
        if (selectedRecipe.resultStack != null) {
            g.renderItem(selectedRecipe.resultStack, px + 4, py + 3);
        }
        String title = selectedRecipe.displayName;
        if (selectedRecipe.resultCount > 1) title += " x" + selectedRecipe.resultCount;
        // The title shows the result name plus " xN" when more than one item is produced.
        g.drawString(font, title, px + 24, py + 7, 0xFFFFC857);

        // Close button
        g.drawString(font, "[X]", px + pw - 18, py + 7, 0xFFAA4444);

        // Recipe type label
        String typeLabel = "shaped".equals(selectedRecipe.type)
            ? t("tutorial.intelligentvillagers.recipes.shaped") : t("tutorial.intelligentvillagers.recipes.shapeless");
        // Any type other than "shaped" is labelled shapeless.
        g.drawString(font, typeLabel, px + 8, py + 32, 0xFF5BC0EB);

        // 3×3 grid (larger for detail view)
        int detailSlot = 32;
        // A larger grid of 32 px slots begins 20 px in and 48 px down, so it spans 96 px. Items
        // are inset 7 px, which centres a 16 px item in the 30 px slot fill.
        int gridX = px + 20, gridY = py + 48;

        // Uses the same pattern and keyMap reading as renderRecipeCard, so shaped recipes smaller
        // than 3 × 3 fill the top-left slots.
        if ("shaped".equals(selectedRecipe.type) && selectedRecipe.pattern != null && selectedRecipe.pattern.length > 0) {
            int rows = selectedRecipe.pattern.length;
            int cols = selectedRecipe.pattern[0].length();
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int sx = gridX + col * detailSlot, sy = gridY + row * detailSlot;
                    g.fill(sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF2A3A4A);
                    drawBorder(g, sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF4A6A8A);
                    if (row < rows && col < cols) {
                        char key = selectedRecipe.pattern[row].charAt(col);
                        if (key != ' ' && selectedRecipe.keyMap != null && selectedRecipe.keyMap.containsKey(key)) {
                            ItemStack stack = selectedRecipe.keyMap.get(key);
                            g.renderItem(stack, sx + 7, sy + 7);
                            if (mouseX >= sx && mouseX < sx + detailSlot && mouseY >= sy && mouseY < sy + detailSlot) {
                                g.renderTooltip(font, stack, mouseX, mouseY);
                            }
                        }
                    }
                }
            }
        } else if ("shapeless".equals(selectedRecipe.type) && selectedRecipe.ingredients != null) {
            // Shapeless stacks fill the slots in reading order, at most 9, and the label sits 4 px
            // under the grid.
            for (int i = 0; i < selectedRecipe.ingredients.size() && i < 9; i++) {
                int row = i / 3, col = i % 3;
                int sx = gridX + col * detailSlot, sy = gridY + row * detailSlot;
                g.fill(sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF2A3A4A);
                drawBorder(g, sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF4A6A8A);
                g.renderItem(selectedRecipe.ingredients.get(i), sx + 7, sy + 7);
                if (mouseX >= sx && mouseX < sx + detailSlot && mouseY >= sy && mouseY < sy + detailSlot) {
                    g.renderTooltip(font, selectedRecipe.ingredients.get(i), mouseX, mouseY);
                }
            }
            g.drawString(font, t("tutorial.intelligentvillagers.recipes.shapeless_short"), gridX, gridY + 3 * detailSlot + 4, 0xFF666688);
        }

        // Arrow ===>
        int arrowX = gridX + 3 * detailSlot + 16, arrowY = gridY + detailSlot;
        // The arrow sits 16 px past the grid at gridX + 112 and is drawn 10 px into the middle
        // row.
        g.drawString(font, "===>", arrowX, arrowY + 10, 0xFFFFC857);

        // Large result slot
        int resX = arrowX + 40, resY = gridY + detailSlot - 4;
        // A 40 px result slot framed in gold. The item is inset 11 px and the count label is
        // placed 6 px to its right.
        int resSlot = 40;
        g.fill(resX - 3, resY - 3, resX + resSlot + 3, resY + resSlot + 3, 0xFFFFC857);
        g.fill(resX - 2, resY - 2, resX + resSlot + 2, resY + resSlot + 2, 0xFF0C1620);
        g.renderItem(selectedRecipe.resultStack, resX + 11, resY + 11);
        if (selectedRecipe.resultCount > 1) {
            g.drawString(font, "x" + selectedRecipe.resultCount, resX + resSlot + 6, resY + 14, 0xFFD8E0E8);
        }
        if (mouseX >= resX && mouseX < resX + resSlot && mouseY >= resY && mouseY < resY + resSlot) {
            g.renderTooltip(font, selectedRecipe.resultStack, mouseX, mouseY);
        }

        // Ingredients summary at bottom
        int ingY = py + ph - 50;
        g.fill(px, ingY - 4, px + pw, ingY - 3, 0xFF26354D);
        g.drawString(font, t("tutorial.intelligentvillagers.recipes.ingredients"), px + 8, ingY, 0xFFFFD86A);

        int listX = px + 8, listY = ingY + 14;
        // Counts are merged by hover name in first-seen order. A shaped recipe counts its letters
        // in the pattern, so "AAA", "ABA", "AAA" becomes "8x <A>, 1x <B>"; a shapeless recipe
        // counts one per listed stack.
        Map<String, Integer> ingredientCounts = new LinkedHashMap<>();
        if ("shaped".equals(selectedRecipe.type) && selectedRecipe.keyMap != null) {
            for (String row : selectedRecipe.pattern) {
                for (char c : row.toCharArray()) {
                    if (c != ' ' && selectedRecipe.keyMap.containsKey(c)) {
                        String name = selectedRecipe.keyMap.get(c).getHoverName().getString();
                        ingredientCounts.merge(name, 1, Integer::sum);
                    }
                }
            }
        } else if ("shapeless".equals(selectedRecipe.type) && selectedRecipe.ingredients != null) {
            for (ItemStack stack : selectedRecipe.ingredients) {
                String name = stack.getHoverName().getString();
                ingredientCounts.merge(name, 1, Integer::sum);
            }
        }

        StringBuilder ingText = new StringBuilder();
        for (var entry : ingredientCounts.entrySet()) {
            if (!ingText.isEmpty()) ingText.append(", ");
            ingText.append(entry.getValue()).append("x ").append(entry.getKey());
        }
        String ingStr = ingText.toString();
        // The text is cut to the popup width minus 16 using the same trim loop as the dropdown,
        // which stops at 10 characters.
        if (font.width(ingStr) > pw - 16) {
            while (font.width(ingStr + "..") > pw - 16 && ingStr.length() > 10) {
                ingStr = ingStr.substring(0, ingStr.length() - 1);
            }
            ingStr += "..";
        }
        g.drawString(font, ingStr, listX, listY, 0xFFD8E0E8);
    }

    /**
     * Splits one line into plain runs and item-name links. Every known name of at least 3
     * characters is searched case-insensitively at every position; matches are sorted by start,
     * and overlapping ones are dropped in favour of the earliest. Links are drawn in link colours
     * and underlined on hover. A link is recorded as clickable when its lower-cased text resolves
     * through nameToItemId.
     */
    private void renderLineWithLinks(GuiGraphics g, String text, int startX, int y, int baseColor, int mouseX, int mouseY) {
        // With no recipes loaded there is nothing to link, so the line is drawn in a single call.
        if (knownItemNames.isEmpty() || text.isEmpty()) {
            g.drawString(font, text, startX, y, baseColor);
            return;
        }

        String lowerText = text.toLowerCase();
        List<int[]> matches = new ArrayList<>();

        for (String name : knownItemNames) {
            String lowerName = name.toLowerCase();
            if (lowerName.length() < 3) continue;
            int idx = 0;
            // The search resumes after the end of each match, so one name does not match
            // overlapping copies of itself.
            while ((idx = lowerText.indexOf(lowerName, idx)) != -1) {
                matches.add(new int[]{idx, idx + name.length()});
                idx += name.length();
            }
        }

        if (matches.isEmpty()) {
            g.drawString(font, text, startX, y, baseColor);
            return;
        }

        // Keep only non-overlapping matches, earliest first
        matches.sort(Comparator.comparingInt(a -> a[0]));
        List<int[]> filtered = new ArrayList<>();
        int lastEnd = -1;
        for (int[] m : matches) {
            if (m[0] >= lastEnd) { filtered.add(m); lastEnd = m[1]; }
        }

        int x = startX;
        int prevEnd = 0;
        for (int[] match : filtered) {
            // Plain text before a link is drawn first, and x advances by its measured width, so
            // each link starts exactly where its text is drawn.
            if (match[0] > prevEnd) {
                String before = text.substring(prevEnd, match[0]);
                g.drawString(font, before, x, y, baseColor);
                x += font.width(before);
            }
            String matchedText = text.substring(match[0], match[1]);
            int linkWidth = font.width(matchedText);

            // The hover test covers the 10 px text height, while the recorded region is 12 px tall
            // to match the line pitch.
            boolean isHovered = mouseX >= x && mouseX < x + linkWidth && mouseY >= y && mouseY < y + 10;
            int linkColor = isHovered ? 0xFFFF8888 : 0xFFFF4444;
            g.drawString(font, matchedText, x, y, linkColor);
            if (isHovered) g.fill(x, y + 9, x + linkWidth, y + 10, 0xFFFF8888);

            String itemId = nameToItemId.get(matchedText.toLowerCase());
            if (itemId != null) {
                currentClickableRegions.add(new ClickableRegion(x, y, linkWidth, 12, itemId));
            }

            x += linkWidth;
            prevEnd = match[1];
        }

        // Text after the last link is drawn in the base colour.
        if (prevEnd < text.length()) {
            String after = text.substring(prevEnd);
            g.drawString(font, after, x, y, baseColor);
        }
    }

    // ========================================
    // Minimap Content
    // ========================================

    private List<ContentLine> getMinimapContent() {
        // In this list, a content key's number equals its position: spacer lines take the skipped
        // numbers 1, 3, 10 and 12, so key .N sits at index N. The headings .0, .2 and .11 add 4 px
        // each, and the single-boolean lines are bullets.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.0"), true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.4")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.9"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.11"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.13")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.16"), true));

        return lines;
    }

    // ========================================
    // Country Seller Content
    // ========================================

    private List<ContentLine> getCountrySellerContent() {
        // The two-boolean calls with false, false produce the same plain line as the one-argument
        // form; they only spell the flags out. The final line is highlighted, so it is drawn in
        // the highlight colour without a marker.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.2")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.3")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.10"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.12"), false, true));

        return lines;
    }

    // ========================================
    // Rental Citizen Content
    // ========================================

    private List<ContentLine> getRentalCitizenContent() {
        // Two intro lines (.4 and .9) are plain, each followed by a run of bullets. Spacers hold
        // the skipped numbers, so keys stay equal to positions.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.4"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.9"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.12"), true));

        return lines;
    }

    // ========================================
    // Town Hall Content
    // ========================================

    private List<ContentLine> getTownHallContent() {
        // The highlighted line .18 sits inside a run of bullets, so it is drawn flush left without
        // a marker, in the highlight colour, between bullet lines.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.2"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.3"), false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.10"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.13"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.18"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.20"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.28"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.30"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.32"), true));

        return lines;
    }

    // ========================================
    // First Buildings Content
    // ========================================

    private List<ContentLine> getFirstBuildingsContent() {
        // Three headed sections of bullets. The closing tip is highlighted. A spacer line costs 12
        // px, like any other line.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.2"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.22"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.24"), false, true));

        return lines;
    }

    // ========================================
    // Chunk Ownership Content
    // ========================================

    private List<ContentLine> getChunkOwnershipContent() {
        // Two headings in a row (.0 and .2) with a spacer between; each adds its own 4 px gap. The
        // three plain lines .4 to .6 carry no flags.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.4"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.6"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.8"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.10"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.16"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.18"), false, true));

        return lines;
    }

    // ========================================
    // Recruit Content
    // ========================================

    private List<ContentLine> getRecruitContent() {
        // Four sections of bullets under headings. At about 38 entries this page overflows most
        // screens, so renderContentText's measured overflow sets how far it scrolls.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.5"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.7"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.17"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.19"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.30"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.32"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.33"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.34"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.35"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.36"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.37"), true));

        return lines;
    }

    // ========================================
    // Farmer Content
    // ========================================

    private List<ContentLine> getFarmerContent() {
        // Two plain intro lines, a plain lead-in to a bullet run, a headed section, and two
        // highlighted closing lines.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.3"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.17"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.18"), false, true));

        return lines;
    }

    // ========================================
    // Lumberjack Content
    // ========================================

    private List<ContentLine> getLumberjackContent() {
        // A single bullet run after two plain intro lines, closed by one highlighted line.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.3"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.11"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.13"), false, true));

        return lines;
    }

    // ========================================
    // Miner Content
    // ========================================

    private List<ContentLine> getMinerContent() {
        // The bullet .11 is followed by .12 with indent 1. The indented line starts at x + 10,
        // left of the bullet's text at x + 20, so it reads as a continuation sitting left of the
        // bullet text.
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.3"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.12"), 1));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.22"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.24"), false, true));

        return lines;
    }

    // Tutorial page content per topic, as lists of styled text lines.
    private List<ContentLine> getBuilderContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.12")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.20"), true));
        return lines;
    }

    /**
     * A plain lead-in (.4) followed by bullets, then a headed section of two bullets.
     */
    private List<ContentLine> getRancherContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.4")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.9"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.11"), true));
        return lines;
    }
    
    /**
     * Two headed sections each open with a plain lead-in line before their bullets; the third
     * heading goes straight to bullets.
     */
    private List<ContentLine> getTransporterContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.2"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.3"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.6"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.8"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.9"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.10"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.12"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.15"), true));
        return lines;
    }

    /**
     * Headed bullet sections only. Numbering keeps each key equal to its index in the list.
     */
    private List<ContentLine> getTailorContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.12"), true));
        return lines;
    }
    
    /**
     * Four headed bullet sections and two highlighted closing lines; the longest of the worker
     * pages after recruiting.
     */
    private List<ContentLine> getCitizenNeedsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.26"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.28"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.29"), false, true));
        return lines;
    }

    /**
     * Three headed sections of four to five bullets each.
     */
    private List<ContentLine> getCitizenPersonalityContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.20"), true));
        return lines;
    }

    /**
     * A plain lead-in line, four bullets, then a headed run of three bullets.
     */
    private List<ContentLine> getWarehouseContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.4")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.13"), true));
        return lines;
    }

    /**
     * The intro line is highlighted. The last two bullets follow a spacer without a heading of
     * their own.
     */
    private List<ContentLine> getMarketplaceContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.2"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.24"), true));
        return lines;
    }
    
    /**
     * Two headed bullet sections with no plain intro line.
     */
    private List<ContentLine> getSawmillContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.2"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.5"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.7"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.14"), true));
        return lines;
    }
    
    /**
     * Bullets and indent-1 lines alternate. The indented lines start at x + 10 while bullet text
     * starts at x + 20, so the indented lines sit slightly left of the bullets above them.
     */
    private List<ContentLine> getWaterContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.2"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.3"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.7"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.8"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.10"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.16"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.17"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.19"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.25"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.27"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.28"), false, true));
        return lines;
    }
    
    /**
     * Five headed sections after two highlighted intro lines, each holding two to four bullets.
     */
    private List<ContentLine> getOilContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.2"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.3"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.24"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.26"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.28"), true));
        return lines;
    }

    /**
     * .8 is indented by one step inside the first bullet run.
     */
    private List<ContentLine> getTradeRoutesContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.8"), 1));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.13"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.18"), true));
        return lines;
    }

    /**
     * Three headed bullet sections and a single highlighted closing line.
     */
    private List<ContentLine> getCurrencyContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.19"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.21"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.25"), false, true));
        return lines;
    }

    /**
     * The long first bullet run ends with .13, indented by one step, before the next heading.
     */
    private List<ContentLine> getStockMarketContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.13"), 1));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.23"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.26"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.28"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.30"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.32"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.33"), true));
        return lines;
    }

    /**
     * Inside the last section, .25 is highlighted between a heading and bullets, so it is drawn
     * flush left. Earlier, .14 is indented among bullets.
     */
    private List<ContentLine> getBankContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.2"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.6"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.8"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.14"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.22"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.24"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.25"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.30"), true));
        return lines;
    }

    // === REPUTATION PAGE ===
    private List<ContentLine> getReputationContent() {
        // The highlighted line .12 leads a bullet run after its own heading and a spacer.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.2"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.10"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.12"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.25"), false, true));
        return lines;
    }

    // === CRYPTOCURRENCY PAGE ===
    private List<ContentLine> getCryptoContent() {
        // Four headed sections of three to four bullets, closed by a highlighted line.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.9"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.13"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.25"), false, true));
        return lines;
    }

    // === DYNAMIC PRICING PAGE ===
    private List<ContentLine> getDynamicPricingContent() {
        // Two headed bullet sections and a highlighted closing line.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.16"), false, true));
        return lines;
    }

    // === BARRACKS PAGE ===
    private List<ContentLine> getBarracksContent() {
        // Three headed bullet sections after one plain intro line.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.9"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.19"), true));
        return lines;
    }

    // === HEROES PAGE ===
    private List<ContentLine> getHeroContent() {
        // The heading .11 is followed by a spacer and then heading .13, so two heading gaps stack
        // there.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.2")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.3")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.11"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.13"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.16"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.18"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.23"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.26"), true));
        return lines;
    }

    private List<ContentLine> getWorkerSalaryContent() {
        // var infers ArrayList of ContentLine, which is returned as a List like the other pages.
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.17"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.19"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.22"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.23"), false, true));
        // Four highlighted lines in a row, then two bullets after a spacer without a heading.
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.24"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.25"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.28"), true));
        return lines;
    }

    /**
     * Bullets follow the page heading directly, with no intro line.
     */
    private List<ContentLine> getRecurringPaymentContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.3"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.15"), true));
        return lines;
    }

    /**
     * Six headed sections plus an unheaded bullet run, closed by three highlighted lines; at 41
     * entries it needs scrolling on most screens.
     */
    private List<ContentLine> getResearchTreeContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.4"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.6"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.17"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.19"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.25"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.27"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.29"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.30"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.32"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.34"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.35"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.36"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.38"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.39"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.40"), false, true));
        return lines;
    }

    /**
     * Five headed sections of three to five bullets after an unheaded pair.
     */
    private List<ContentLine> getBlueprintContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.3"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.25"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.27"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.30"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.31"), true));
        return lines;
    }

    /**
     * .13 is indented one step inside the second bullet run; the page ends with two unheaded
     * bullets.
     */
    private List<ContentLine> getMultiplayerStartContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.2"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.13"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.24"), true));
        return lines;
    }

    /**
     * Heading .8 is followed by a highlighted line before its bullets.
     */
    private List<ContentLine> getJoinCityContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.6"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.8"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.9"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.13"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.19"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.21"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.25"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.27"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.28"), false, true));
        return lines;
    }

    /**
     * Four headed sections and a closing unheaded pair of bullets.
     */
    private List<ContentLine> getChunkLeaseDetailContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.3"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.10"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.12"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.24"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.26"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.29"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.32"), true));
        return lines;
    }

    // ==================== Content: Soldier Request ====================

    private List<ContentLine> getSoldierRequestContent() {
        // The list is named c here, with the same constructors. .10 to .12 are indented one step
        // between bullets.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.4"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.6"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.10"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.14"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.19"), true));

        return c;
    }

    // ==================== Content: War Score ====================

    private List<ContentLine> getWarScoreContent() {
        // .8 is indented between bullets in the first headed section.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.2"), false, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.3"), false, false));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.5"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.8"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.12"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.16"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.18"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.20"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.21"), true));

        return c;
    }

    // ==================== Content: Raid System ====================

    private List<ContentLine> getRaidSystemContent() {
        // Indented lines .5 and .13 sit inside their bullet runs.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.5"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.7"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.11"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.13"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.15"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.17"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.20"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.21"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.23"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.24"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.25"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.26"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.27"), true));

        return c;
    }

    // ==================== Content: Occupation ====================

    private List<ContentLine> getOccupationContent() {
        // Three highlighted lines in a row after a single-bullet section.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.2"), false, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.3"), false, false));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.5"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.7"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.12"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.13"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.14"), false, true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.20"), true));

        return c;
    }

    // ==================== Content: Military Camp ====================

    private List<ContentLine> getMilitaryCampContent() {
        // .7 and .9 are indented between bullets.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.2"), false, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.3"), false, false));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.5"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.7"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.9"), 1));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.11"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.15"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.17"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.20"), true));

        return c;
    }

    // ==================== Content: Handcuffs ====================

    private List<ContentLine> getHandcuffsContent() {
        // Three headed bullet sections and two highlighted closing lines.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.7"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.11"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.13"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.17"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.19"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.20"), false, true));

        return c;
    }

    // ==================== Content: Wanted Board ====================

    private List<ContentLine> getWantedBoardContent() {
        // Three headed bullet sections with no closing highlight.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.7"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.12"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.16"), true));

        return c;
    }

    // ==================== Content: Fire Registry ====================

    private List<ContentLine> getFireRegistryContent() {
        // .6 to .9 form a bullet run without a heading, between two headed runs.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.4"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.9"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.11"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.14"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.19"), true));

        return c;
    }

    // ==================== Content: Drawbridge ====================

    private List<ContentLine> getDrawbridgeContent() {
        // Two bullet runs (.7 to .11 and .18 to .21) have no headings. The final line is
        // highlighted.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.11"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.13"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.16"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.20"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.21"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.23"), false, true));

        return c;
    }

    // ==================== Content: Camera System ====================

    private List<ContentLine> getCameraSystemContent() {
        // Three headed bullet sections and two highlighted closing lines.
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.7"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.12"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.15"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.17"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.18"), false, true));

        return c;
    }

    /**
     * The second section consists only of indent-1 lines, drawn 10 px in without markers.
     */
    private List<ContentLine> getHeroMansionContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.6"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.8"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.9"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.10"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.12"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.14"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.15"), false, true));
        return c;
    }

    /**
     * .9 is indented one step after four bullets.
     */
    private List<ContentLine> getMilitaryTerminalContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.9"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.11"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.15"), true));
        return c;
    }

    /**
     * No section headings: two pairs of bullets between a highlighted intro line and a pair of
     * highlighted closing lines.
     */
    private List<ContentLine> getWeaponsArmoryContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.5"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.8"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.10"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.11"), false, true));
        return c;
    }

    /**
     * The middle section holds only indented lines.
     */
    private List<ContentLine> getTaxOfficeContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.7"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.10"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.12"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.14"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.17"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.19"), false, true));
        return c;
    }

    /**
     * Indented lines .6 and .12 sit inside bullet runs.
     */
    private List<ContentLine> getHackblockContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.7"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.11"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.13"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.15"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.18"), true));
        return c;
    }

    /**
     * Two headed sections, each a bullet followed by several indented lines.
     */
    private List<ContentLine> getGladiatorGateContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.7"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.8"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.10"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.11"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.13"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.14"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.15"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.17"), false, true));
        return c;
    }

    /**
     * Three sections of one bullet and several indented lines each.
     */
    private List<ContentLine> getPortraitContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.7"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.13"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.14"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.18"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.19"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.20"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.21"), 1));
        return c;
    }

    /**
     * Six headed sections mixing bullets and indented lines; with 43 entries this is the longest
     * hand-built page.
     */
    private List<ContentLine> getDecorationFurnitureContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.4"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.5"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.7"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.13"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.15"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.17"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.18"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.19"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.20"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.21"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.23"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.24"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.25"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.27"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.28"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.29"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.30"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.31"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.32"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.34"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.35"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.36"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.37"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.38"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.39"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.40"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.41"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.42"), true));
        return c;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces Screen's default background. super.render calls this first, so the backdrop
        // lies under everything drawn afterwards.
        VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
    }

    /**
     * Content of a chapter kept entirely in the language file: lines
     * tutorial.intelligentvillagers.content.KEY.0, .1, ... up to the first missing one; the first
     * line is the heading and an empty entry is a spacer.
     */
    private static List<ContentLine> keyedContent(String key) {
        // Language.has checks the loaded language, so the loop reads as many lines as t can
        // resolve. For example, keys .0 to .5 defined and .6 missing give 6 lines, the first a
        // heading. A gap ends the page early: with .0, .1 and .3 defined, only two lines appear. A
        // missing .0 gives an empty page that shows only its title. These pages have no bullets,
        // highlights or indents, but a line written as "=== ... ===" still gets the section
        // colour.
        List<ContentLine> lines = new ArrayList<>();
        net.minecraft.locale.Language language = net.minecraft.locale.Language.getInstance();
        for (int i = 0; language.has("tutorial.intelligentvillagers.content." + key + "." + i); i++) {
            String text = t("tutorial.intelligentvillagers.content." + key + "." + i);
            lines.add(i == 0 ? new ContentLine(text, true, false) : new ContentLine(text));
        }
        return lines;
    }

    /**
     * Each getter passes the middle part of the content keys. For example, "ai" reads
     * tutorial.intelligentvillagers.content.ai.0, .1 and so on.
     */
    private List<ContentLine> getAIContent() { return keyedContent("ai"); }
    private List<ContentLine> getAdminCommandsContent() { return keyedContent("admin_commands"); }
    private List<ContentLine> getAirVehiclesContent() { return keyedContent("air_vehicles"); }
    private List<ContentLine> getAirportArchContent() { return keyedContent("airport_arch"); }
    private List<ContentLine> getAirportContent() { return keyedContent("airport"); }
    private List<ContentLine> getAlbertContent() { return keyedContent("albert"); }
    private List<ContentLine> getAllianceContent() { return keyedContent("alliance"); }
    private List<ContentLine> getAllianceRanksContent() { return keyedContent("alliance_ranks"); }
    private List<ContentLine> getArchitectureToolContent() { return keyedContent("architecture_tool"); }
    private List<ContentLine> getB2Content() { return keyedContent("b2"); }
    private List<ContentLine> getB52Content() { return keyedContent("b52"); }
    private List<ContentLine> getBatteringRamContent() { return keyedContent("battering_ram"); }
    private List<ContentLine> getBlocksContent() { return keyedContent("blocks"); }
    private List<ContentLine> getBuildingUpgradesContent() { return keyedContent("building_upgrades"); }
    private List<ContentLine> getC4Content() { return keyedContent("c4"); }
    private List<ContentLine> getCartContent() { return keyedContent("cart"); }
    private List<ContentLine> getCatapultContent() { return keyedContent("catapult"); }
    private List<ContentLine> getCinemaContent() { return keyedContent("cinema"); }
    private List<ContentLine> getCityReputationContent() { return keyedContent("city_reputation"); }
    private List<ContentLine> getClockTowerContent() { return keyedContent("clock_tower"); }
    private List<ContentLine> getCollectionBoxContent() { return keyedContent("collection_box"); }
    private List<ContentLine> getCommandsContent() { return keyedContent("commands"); }
    private List<ContentLine> getConveyorBeltContent() { return keyedContent("conveyor_belt"); }
    private List<ContentLine> getCourtContent() { return keyedContent("court"); }
    private List<ContentLine> getDamageSystemContent() { return keyedContent("damage_system"); }
    private List<ContentLine> getDefenseMinistryContent() { return keyedContent("defense_ministry"); }
    private List<ContentLine> getDiscoRadioContent() { return keyedContent("disco_radio"); }
    private List<ContentLine> getDiseaseContent() { return keyedContent("disease"); }
    private List<ContentLine> getElectricalNetworkContent() { return keyedContent("electrical_network"); }
    private List<ContentLine> getEmergencyVehiclesContent() { return keyedContent("emergency_vehicles"); }
    private List<ContentLine> getEmergencyWorkerContent() { return keyedContent("emergency_worker"); }
    /**
     * The argument is the key stem used in the language file, and it does not have to match the
     * page's title key.
     */
    private List<ContentLine> getF22Content() { return keyedContent("f22"); }
    private List<ContentLine> getFachwerkContent() { return keyedContent("fachwerk"); }
    private List<ContentLine> getFireDepartmentContent() { return keyedContent("fire_department"); }
    private List<ContentLine> getFoodChainContent() { return keyedContent("food_chain"); }
    private List<ContentLine> getFormationsContent() { return keyedContent("formations"); }
    private List<ContentLine> getFridgeContent() { return keyedContent("fridge"); }
    private List<ContentLine> getGhastContent() { return keyedContent("ghast"); }
    private List<ContentLine> getGrindingContent() { return keyedContent("grinding"); }
    private List<ContentLine> getHeroEquipmentContent() { return keyedContent("hero_equipment"); }
    private List<ContentLine> getHeroHallContent() { return keyedContent("hero_hall"); }
    private List<ContentLine> getHeroSpecContent() { return keyedContent("hero_spec"); }
    private List<ContentLine> getHotkeysContent() { return keyedContent("hotkeys"); }
    private List<ContentLine> getIntroContent() { return keyedContent("intro"); }
    private List<ContentLine> getIronDomeContent() { return keyedContent("iron_dome"); }
    private List<ContentLine> getItemsContent() { return keyedContent("items"); }
    private List<ContentLine> getJobBoardContent() { return keyedContent("job_board"); }
    private List<ContentLine> getJoinAllianceContent() { return keyedContent("join_alliance"); }
    private List<ContentLine> getKineticEnergyContent() { return keyedContent("kinetic_energy"); }
    private List<ContentLine> getKitchenBathContent() { return keyedContent("kitchen_bath"); }
    private List<ContentLine> getLandVehiclesContent() { return keyedContent("land_vehicles"); }
    private List<ContentLine> getLeatherWorkbenchContent() { return keyedContent("leather_workbench"); }
    private List<ContentLine> getLoomContent() { return keyedContent("loom"); }
    private List<ContentLine> getMedicalContent() { return keyedContent("medical"); }
    private List<ContentLine> getMessageSystemContent() { return keyedContent("message_system"); }
    private List<ContentLine> getMixerContent() { return keyedContent("mixer"); }
    private List<ContentLine> getPharmacyContent() { return keyedContent("pharmacy"); }
    private List<ContentLine> getPizzaSystemContent() { return keyedContent("pizza_system"); }
    /**
     * The player settings pages are read the same way; their length depends only on the language
     * file.
     */
    private List<ContentLine> getPlayerMinimapSettingsContent() { return keyedContent("player_minimap_settings"); }
    private List<ContentLine> getPlayerOllamaSettingsContent() { return keyedContent("player_ollama_settings"); }
    private List<ContentLine> getPlayerVoiceSettingsContent() { return keyedContent("player_voice_settings"); }
    private List<ContentLine> getPlayerWeaponsContent() { return keyedContent("player_weapons"); }
    private List<ContentLine> getPoliceContent() { return keyedContent("police"); }
    private List<ContentLine> getPopulationGrowthContent() { return keyedContent("population_growth"); }
    private List<ContentLine> getPrisonContent() { return keyedContent("prison"); }
    private List<ContentLine> getQuickStartCityContent() { return keyedContent("quick_start_city"); }
    private List<ContentLine> getQuickStartDay1Content() { return keyedContent("quick_start_day1"); }
    private List<ContentLine> getQuickStartEconomyContent() { return keyedContent("quick_start_economy"); }
    private List<ContentLine> getQuickStartMilitaryContent() { return keyedContent("quick_start_military"); }
    private List<ContentLine> getQuickStartTipsContent() { return keyedContent("quick_start_tips"); }
    private List<ContentLine> getRefugeeContent() { return keyedContent("refugee"); }
    private List<ContentLine> getResearchContent() { return keyedContent("research"); }
    private List<ContentLine> getRestaurantContent() { return keyedContent("restaurant"); }
    private List<ContentLine> getRoofsContent() { return keyedContent("roofs"); }
    private List<ContentLine> getSafeZoneContent() { return keyedContent("safe_zone"); }
    private List<ContentLine> getSecurityContent() { return keyedContent("security"); }
    private List<ContentLine> getServerConfigContent() { return keyedContent("server_config"); }
    private List<ContentLine> getServerEconomyConfigContent() { return keyedContent("server_economy_config"); }
    private List<ContentLine> getServerMilitaryConfigContent() { return keyedContent("server_military_config"); }
    private List<ContentLine> getSiegeOverviewContent() { return keyedContent("siege_overview"); }
    private List<ContentLine> getSiegeTacticsContent() { return keyedContent("siege_tactics"); }
    private List<ContentLine> getSiegeWarContent() { return keyedContent("siege_war"); }
    private List<ContentLine> getSifterContent() { return keyedContent("sifter"); }
    private List<ContentLine> getSolarEnergyContent() { return keyedContent("solar_energy"); }
    private List<ContentLine> getSpecialNPCContent() { return keyedContent("special_npc"); }
    private List<ContentLine> getSpotlightContent() { return keyedContent("spotlight"); }
    private List<ContentLine> getSpyContent() { return keyedContent("spy"); }
    private List<ContentLine> getStationaryWeaponsContent() { return keyedContent("stationary_weapons"); }
    private List<ContentLine> getStockMarketDetailContent() { return keyedContent("stock_market_detail"); }
    private List<ContentLine> getStoneGolemContent() { return keyedContent("stone_golem"); }
    private List<ContentLine> getTankContent() { return keyedContent("tank"); }
    private List<ContentLine> getTradingContent() { return keyedContent("trading"); }
    private List<ContentLine> getTrainContent() { return keyedContent("train"); }
    private List<ContentLine> getTroughContent() { return keyedContent("trough"); }
    private List<ContentLine> getUniversityContent() { return keyedContent("university"); }
    private List<ContentLine> getVehicleBuildContent() { return keyedContent("vehicle_build"); }
    private List<ContentLine> getWarContent() { return keyedContent("war"); }
    /**
     * The last getter. Like the others, it runs once in the constructor, so a language change
     * shows up only in screens created afterwards.
     */
    private List<ContentLine> getWaterVehiclesContent() { return keyedContent("water_vehicles"); }
}
