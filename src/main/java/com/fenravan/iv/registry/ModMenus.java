/*
 * Declares the mod's menu types in one deferred register. Each type is paired with a factory that
 * builds its menu from a container id, the player's inventory and an optional extra-data buffer.
 * The factories decode that buffer in a few fixed ways: as a block position, as a var-int, by
 * passing the raw buffer to the menu's own constructor or static fromNetwork method, or by
 * ignoring it. Where a factory tests for null or for missing bytes, it falls back to BlockPos.ZERO
 * or -1. That way a menu built through the two-argument MenuType.create path, which hands the
 * factory a null buffer, still gets a value. The holders resolve only after MENUS has been
 * attached to the mod event bus and the menu registry has been populated.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.menu.BarracksMenu;
import com.fenravan.iv.menu.EngineMenu;
import com.fenravan.iv.menu.WorkerMenu;
import com.fenravan.iv.world.inventory.AirportControlStationMenu;
import com.fenravan.iv.world.inventory.AllianceManagementMenu;
import com.fenravan.iv.world.inventory.AutoSorterMenu;
import com.fenravan.iv.world.inventory.BuilderMenu;
import com.fenravan.iv.world.inventory.BuildersHutMenu;
import com.fenravan.iv.world.inventory.CinemaCounterMenu;
import com.fenravan.iv.world.inventory.CitizenMenu;
import com.fenravan.iv.world.inventory.DefenseMinistryMenu;
import com.fenravan.iv.world.inventory.DiplomacyTableMenu;
import com.fenravan.iv.world.inventory.FarmMenu;
import com.fenravan.iv.world.inventory.FarmerMenu;
import com.fenravan.iv.world.inventory.FirefighterMenu;
import com.fenravan.iv.world.inventory.FridgeMenu;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;
import com.fenravan.iv.world.inventory.GrindingStoneMenu;
import com.fenravan.iv.world.inventory.GunScopeMenu;
import com.fenravan.iv.world.inventory.HeroHallMenu;
import com.fenravan.iv.world.inventory.HeroMansionMenu;
import com.fenravan.iv.world.inventory.LumberjackHutMenu;
import com.fenravan.iv.world.inventory.LumberjackMenu;
import com.fenravan.iv.world.inventory.MarketplaceCollectionBoxMenu;
import com.fenravan.iv.world.inventory.MarketplaceMenu;
import com.fenravan.iv.world.inventory.MessageInboxMenu;
import com.fenravan.iv.world.inventory.MilitaryCommandTerminalMenu;
import com.fenravan.iv.world.inventory.MineMenu;
import com.fenravan.iv.world.inventory.MinerContainerMenu;
import com.fenravan.iv.world.inventory.MinerMenu;
import com.fenravan.iv.world.inventory.MinerUnloadMenu;
import com.fenravan.iv.world.inventory.MixerMenu;
import com.fenravan.iv.world.inventory.PeaceRequestMenu;
import com.fenravan.iv.world.inventory.PostmanMenu;
import com.fenravan.iv.world.inventory.PrisonMenu;
import com.fenravan.iv.world.inventory.RancherBlockMenu;
import com.fenravan.iv.world.inventory.RancherMenu;
import com.fenravan.iv.world.inventory.RentalCitizenMenu;
import com.fenravan.iv.world.inventory.ResearchCenterMenu;
import com.fenravan.iv.world.inventory.SawmillMenu;
import com.fenravan.iv.world.inventory.ScholarMenu;
import com.fenravan.iv.world.inventory.SecurityTerminalMenu;
import com.fenravan.iv.world.inventory.SifterMenu;
import com.fenravan.iv.world.inventory.SolarArrayMenu;
import com.fenravan.iv.world.inventory.SoldierMenu;
import com.fenravan.iv.world.inventory.SoldierRequestMenu;
import com.fenravan.iv.world.inventory.SpyCenterMenu;
import com.fenravan.iv.world.inventory.StockExchangeMenu;
import com.fenravan.iv.world.inventory.TailorShopTableMenu;
import com.fenravan.iv.world.inventory.TaxOfficeMenu;
import com.fenravan.iv.world.inventory.TownHallMenu;
import com.fenravan.iv.world.inventory.TransporterMenu;
import com.fenravan.iv.world.inventory.TributePaymentMenu;
import com.fenravan.iv.world.inventory.VehicleInventoryMenu;
import com.fenravan.iv.world.inventory.VillagersHomeMenu;
import com.fenravan.iv.world.inventory.WarConfirmationMenu;
import com.fenravan.iv.world.inventory.WarehouseMenu;
import com.fenravan.iv.world.inventory.WaterPurifierMenu;
import com.fenravan.iv.world.inventory.WaterPurifierTableMenu;
import com.fenravan.iv.world.inventory.WeaponMenu;
import com.fenravan.iv.world.inventory.WindmillMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registry fields. The class is final and its constructor private, so it acts as
 * a namespace and is never instantiated.
 */
public final class ModMenus {
	private ModMenus() {
	}

	/**
	 * Deferred register bound to the vanilla MENU registry under the intelligentvillagers
	 * namespace, so the first entry below becomes intelligentvillagers:barracks. The suppliers
	 * passed to register run only when the registry is populated, not at class load, which is why
	 * every MenuType is built inside a lambda. Calling get on a holder before that point throws.
	 */
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "intelligentvillagers");
	/**
	 * Reads a position only when at least eight bytes are readable, because readBlockPos consumes
	 * one packed long. For example, a buffer with four readable bytes yields BlockPos.ZERO instead
	 * of reading past its end. A null buffer also yields BlockPos.ZERO. DEFAULT_FLAGS leaves the
	 * type enabled under the default feature set, as in every entry here.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<BarracksMenu>> BARRACKS = MENUS.register("barracks",
			() -> new MenuType<>((IContainerFactory<BarracksMenu>) (containerId, playerInventory, buf) -> new BarracksMenu(containerId, playerInventory, buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Reads one var-int, passing -1 when the buffer is null or has no readable bytes. The test
	 * proves only that one byte is present, while a var-int spans one to five bytes. So a buffer
	 * holding the single byte value 5 yields 5, and an empty buffer yields -1.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WorkerMenu>> WORKER = MENUS.register("worker",
			() -> new MenuType<>((IContainerFactory<WorkerMenu>) (containerId, playerInventory, buf) -> new WorkerMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Passes the buffer unchanged, null included, to EngineMenu.fromNetwork, which decides how to
	 * read it. This factory reads nothing itself, so the reader index is untouched when the buffer
	 * arrives there.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<EngineMenu>> ENGINE = MENUS.register("engine",
			() -> new MenuType<>((IContainerFactory<EngineMenu>) (containerId, playerInventory, buf) -> EngineMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Decodes the same way as WORKER. Whatever opens this menu must write the var-int as the first
	 * field, because readVarInt starts at the current reader index.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SoldierMenu>> SOLDIER = MENUS.register("soldier",
			() -> new MenuType<>((IContainerFactory<SoldierMenu>) (containerId, playerInventory, buf) -> new SoldierMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Same var-int rule. A null buffer or a fully consumed one gives -1 rather than an exception.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<CitizenMenu>> CITIZEN = MENUS.register("citizen",
			() -> new MenuType<>((IContainerFactory<CitizenMenu>) (containerId, playerInventory, buf) -> new CitizenMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Keyed by a var-int rather than a block position, even though the other storage-style entries
	 * here use positions. Null or empty input gives -1.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<AutoSorterMenu>> AUTOSORTER = MENUS.register("autosorter",
			() -> new MenuType<>((IContainerFactory<AutoSorterMenu>) (containerId, playerInventory, buf) -> new AutoSorterMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int decoding with the readableBytes guard, so a missing value arrives as -1.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<BuilderMenu>> BUILDER = MENUS.register("builder",
			() -> new MenuType<>((IContainerFactory<BuilderMenu>) (containerId, playerInventory, buf) -> new BuilderMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Unlike BARRACKS, only null is checked here. A non-null buffer must carry the full eight-byte
	 * position, since readBlockPos reads a long without consulting readableBytes first.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<BuildersHutMenu>> BUILDERS_HUT = MENUS.register("builders_hut",
			() -> new MenuType<>((IContainerFactory<BuildersHutMenu>) (containerId, playerInventory, buf) -> new BuildersHutMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int entry guarded against null and empty buffers, falling back to -1.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<FarmerMenu>> FARMER = MENUS.register("farmer",
			() -> new MenuType<>((IContainerFactory<FarmerMenu>) (containerId, playerInventory, buf) -> new FarmerMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only check before reading the position. An opener that sends a buffer must write the
	 * position first.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<FarmMenu>> FARM = MENUS.register("farm",
			() -> new MenuType<>((IContainerFactory<FarmMenu>) (containerId, playerInventory, buf) -> new FarmMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position-based like FARM. BlockPos.ZERO is used only when the buffer itself is null.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<FridgeMenu>> FRIDGE = MENUS.register("fridge",
			() -> new MenuType<>((IContainerFactory<FridgeMenu>) (containerId, playerInventory, buf) -> new FridgeMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * The constructor reference must fit the factory's three-argument shape. SifterMenu therefore
	 * receives the buffer exactly as given, null included, and does all of its own reading.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SifterMenu>> SIFTER = MENUS.register("sifter",
			() -> new MenuType<>((IContainerFactory<SifterMenu>) SifterMenu::new, FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int entry. -1 results when nothing is readable.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<LumberjackMenu>> LUMBERJACK = MENUS.register("lumberjack",
			() -> new MenuType<>((IContainerFactory<LumberjackMenu>) (containerId, playerInventory, buf) -> new LumberjackMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position read guarded only by the null check.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<LumberjackHutMenu>> LUMBERJACK_HUT = MENUS.register("lumberjack_hut",
			() -> new MenuType<>((IContainerFactory<LumberjackHutMenu>) (containerId, playerInventory, buf) -> new LumberjackHutMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Same null-only position rule. A buffer with fewer than eight readable bytes is still read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MineMenu>> MINE = MENUS.register("mine",
			() -> new MenuType<>((IContainerFactory<MineMenu>) (containerId, playerInventory, buf) -> new MineMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int entry with the readableBytes guard.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MinerMenu>> MINER = MENUS.register("miner",
			() -> new MenuType<>((IContainerFactory<MinerMenu>) (containerId, playerInventory, buf) -> new MinerMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int entry. The guard makes both null and empty input map to -1.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<TransporterMenu>> TRANSPORTER = MENUS.register("transporter",
			() -> new MenuType<>((IContainerFactory<TransporterMenu>) (containerId, playerInventory, buf) -> new TransporterMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position decoded as one long, with BlockPos.ZERO for a null buffer only.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WarehouseMenu>> WAREHOUSE = MENUS.register("warehouse",
			() -> new MenuType<>((IContainerFactory<WarehouseMenu>) (containerId, playerInventory, buf) -> new WarehouseMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates all decoding to VillagersHomeMenu.fromNetwork. The buffer, null or not, is passed
	 * through untouched.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<VillagersHomeMenu>> VILLAGERSHOME = MENUS.register("villagershome",
			() -> new MenuType<>((IContainerFactory<VillagersHomeMenu>) (containerId, playerInventory, buf) -> VillagersHomeMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int entry, -1 on null or empty.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<RancherMenu>> RANCHER = MENUS.register("rancher",
			() -> new MenuType<>((IContainerFactory<RancherMenu>) (containerId, playerInventory, buf) -> new RancherMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position-based menu. The null check is the only guard.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<RancherBlockMenu>> RANCHER_BLOCK = MENUS.register("rancher_block",
			() -> new MenuType<>((IContainerFactory<RancherBlockMenu>) (containerId, playerInventory, buf) -> new RancherBlockMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Reads the position whenever a buffer exists.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<GrindingStoneMenu>> GRINDING_STONE = MENUS.register("grinding_stone",
			() -> new MenuType<>((IContainerFactory<GrindingStoneMenu>) (containerId, playerInventory, buf) -> new GrindingStoneMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Same null-only position decoding.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MixerMenu>> MIXER = MENUS.register("mixer",
			() -> new MenuType<>((IContainerFactory<MixerMenu>) (containerId, playerInventory, buf) -> new MixerMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Decoding is left to SolarArrayMenu.fromNetwork with the unread buffer.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SolarArrayMenu>> SOLAR_ARRAY = MENUS.register("solar_array",
			() -> new MenuType<>((IContainerFactory<SolarArrayMenu>) (containerId, playerInventory, buf) -> SolarArrayMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position-based. BlockPos.ZERO only for a null buffer.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<TownHallMenu>> TOWN_HALL = MENUS.register("town_hall",
			() -> new MenuType<>((IContainerFactory<TownHallMenu>) (containerId, playerInventory, buf) -> new TownHallMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SawmillMenu>> SAWMILL = MENUS.register("sawmill",
			() -> new MenuType<>((IContainerFactory<SawmillMenu>) (containerId, playerInventory, buf) -> new SawmillMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read. The opener must write exactly the packed long first.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WindmillMenu>> WINDMILL = MENUS.register("windmill",
			() -> new MenuType<>((IContainerFactory<WindmillMenu>) (containerId, playerInventory, buf) -> new WindmillMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Reads a var-int whenever the buffer is non-null, without the readableBytes test used by
	 * CITIZEN and WORKER. Here -1 comes only from a null buffer, and an empty non-null buffer is
	 * still read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<RentalCitizenMenu>> RENTAL_CITIZEN = MENUS.register("rental_citizen",
			() -> new MenuType<>((IContainerFactory<RentalCitizenMenu>) (containerId, playerInventory, buf) -> new RentalCitizenMenu(containerId, playerInventory, buf != null ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read, like the other table and building entries.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<DiplomacyTableMenu>> DIPLOMACY_TABLE = MENUS.register("diplomacy_table",
			() -> new MenuType<>((IContainerFactory<DiplomacyTableMenu>) (containerId, playerInventory, buf) -> new DiplomacyTableMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position decoded from one long when a buffer is present.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<TaxOfficeMenu>> TAX_OFFICE = MENUS.register("tax_office",
			() -> new MenuType<>((IContainerFactory<TaxOfficeMenu>) (containerId, playerInventory, buf) -> new TaxOfficeMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<StockExchangeMenu>> STOCK_EXCHANGE = MENUS.register("stock_exchange",
			() -> new MenuType<>((IContainerFactory<StockExchangeMenu>) (containerId, playerInventory, buf) -> new StockExchangeMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MarketplaceMenu>> MARKETPLACE = MENUS.register("marketplace",
			() -> new MenuType<>((IContainerFactory<MarketplaceMenu>) (containerId, playerInventory, buf) -> new MarketplaceMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position-based. Its decoding matches MARKETPLACE, but it is a separate menu type with its
	 * own registry name.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MarketplaceCollectionBoxMenu>> MARKETPLACE_COLLECTION_BOX = MENUS.register("marketplace_collection_box",
			() -> new MenuType<>((IContainerFactory<MarketplaceCollectionBoxMenu>) (containerId, playerInventory, buf) -> new MarketplaceCollectionBoxMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<HeroHallMenu>> HERO_HALL = MENUS.register("hero_hall",
			() -> new MenuType<>((IContainerFactory<HeroHallMenu>) (containerId, playerInventory, buf) -> new HeroHallMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<HeroMansionMenu>> HERO_MANSION = MENUS.register("hero_mansion",
			() -> new MenuType<>((IContainerFactory<HeroMansionMenu>) (containerId, playerInventory, buf) -> new HeroMansionMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int entry guarded by both null and readableBytes.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<PostmanMenu>> POSTMAN = MENUS.register("postman",
			() -> new MenuType<>((IContainerFactory<PostmanMenu>) (containerId, playerInventory, buf) -> new PostmanMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * The raw buffer, possibly null, goes straight to the constructor. This factory performs no
	 * null check or read, so WarConfirmationMenu owns all decoding and any null handling.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WarConfirmationMenu>> WAR_CONFIRMATION = MENUS.register("war_confirmation",
			() -> new MenuType<>((IContainerFactory<WarConfirmationMenu>) (containerId, playerInventory, buf) -> new WarConfirmationMenu(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Raw buffer passed to the constructor with no guard, as for WAR_CONFIRMATION.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<PeaceRequestMenu>> PEACE_REQUEST = MENUS.register("peace_request",
			() -> new MenuType<>((IContainerFactory<PeaceRequestMenu>) (containerId, playerInventory, buf) -> new PeaceRequestMenu(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Raw buffer passed to the constructor. MessageInboxMenu reads whatever the opener wrote.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MessageInboxMenu>> MESSAGE_INBOX = MENUS.register("message_inbox",
			() -> new MenuType<>((IContainerFactory<MessageInboxMenu>) (containerId, playerInventory, buf) -> new MessageInboxMenu(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Raw buffer passed to the constructor with no null check.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<TributePaymentMenu>> TRIBUTE_PAYMENT = MENUS.register("tribute_payment",
			() -> new MenuType<>((IContainerFactory<TributePaymentMenu>) (containerId, playerInventory, buf) -> new TributePaymentMenu(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * The only factory with two construction paths, chosen by the buffer test below.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<AllianceManagementMenu>> ALLIANCE_MANAGEMENT = MENUS.register("alliance_management",
			() -> new MenuType<>((IContainerFactory<AllianceManagementMenu>) (containerId, playerInventory, buf) -> {
				// A pattern-matching instanceof is false for null, so a null buffer falls through
				// to the two-argument constructor. Only a non-null buffer reaches the decoding
				// path.
				if (buf instanceof RegistryFriendlyByteBuf regBuf) {
					// This constructor receives the buffer already bound as
					// RegistryFriendlyByteBuf, the buffer type that also carries registry access.
					return new AllianceManagementMenu(containerId, playerInventory, regBuf);
				}
				// Reached when no buffer is available. The menu is built without any decoded
				// state.
				return new AllianceManagementMenu(containerId, playerInventory);
			}, FeatureFlags.DEFAULT_FLAGS));
	/**
	 * The buffer is ignored entirely. Nothing the opener writes is read, and a null buffer has no
	 * effect.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SoldierRequestMenu>> SOLDIER_REQUEST = MENUS.register("soldier_request",
			() -> new MenuType<>((IContainerFactory<SoldierRequestMenu>) (containerId, playerInventory, buf) -> new SoldierRequestMenu(containerId, playerInventory), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Raw buffer passed to the constructor with no guard.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WeaponMenu>> WEAPON = MENUS.register("weapon",
			() -> new MenuType<>((IContainerFactory<WeaponMenu>) (containerId, playerInventory, buf) -> new WeaponMenu(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Raw buffer passed to the constructor. DefenseMinistryMenu does its own reading.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<DefenseMinistryMenu>> DEFENSE_MINISTRY = MENUS.register("defense_ministry",
			() -> new MenuType<>((IContainerFactory<DefenseMinistryMenu>) (containerId, playerInventory, buf) -> new DefenseMinistryMenu(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SpyCenterMenu>> SPY_CENTER = MENUS.register("spy_center",
			() -> new MenuType<>((IContainerFactory<SpyCenterMenu>) (containerId, playerInventory, buf) -> new SpyCenterMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Raw buffer passed to the constructor with no null check here.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<ResearchCenterMenu>> RESEARCH_CENTER = MENUS.register("research_center",
			() -> new MenuType<>((IContainerFactory<ResearchCenterMenu>) (containerId, playerInventory, buf) -> new ResearchCenterMenu(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Position read guarded only by the null check.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MinerUnloadMenu>> MINER_UNLOAD = MENUS.register("miner_unload",
			() -> new MenuType<>((IContainerFactory<MinerUnloadMenu>) (containerId, playerInventory, buf) -> new MinerUnloadMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to MinerContainerMenu.fromNetwork, passing the buffer as received.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MinerContainerMenu>> MINER_CONTAINER = MENUS.register("miner_container",
			() -> new MenuType<>((IContainerFactory<MinerContainerMenu>) (containerId, playerInventory, buf) -> MinerContainerMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to WaterPurifierMenu.fromNetwork.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WaterPurifierMenu>> WATER_PURIFIER = MENUS.register("water_purifier",
			() -> new MenuType<>((IContainerFactory<WaterPurifierMenu>) (containerId, playerInventory, buf) -> WaterPurifierMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to WaterPurifierTableMenu.fromNetwork. It is a separate type from WATER_PURIFIER,
	 * with its own decoder.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WaterPurifierTableMenu>> WATER_PURIFIER_TABLE = MENUS.register("water_purifier_table",
			() -> new MenuType<>((IContainerFactory<WaterPurifierTableMenu>) (containerId, playerInventory, buf) -> WaterPurifierTableMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates decoding to TailorShopTableMenu.fromNetwork.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<TailorShopTableMenu>> TAILOR_SHOP_TABLE = MENUS.register("tailor_shop_table",
			() -> new MenuType<>((IContainerFactory<TailorShopTableMenu>) (containerId, playerInventory, buf) -> TailorShopTableMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Var-int entry guarded against null and empty buffers, giving -1.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<ScholarMenu>> SCHOLAR = MENUS.register("scholar",
			() -> new MenuType<>((IContainerFactory<ScholarMenu>) (containerId, playerInventory, buf) -> new ScholarMenu(containerId, playerInventory, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to FirefighterMenu.fromNetwork instead of using the var-int pattern of the other
	 * worker entries.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<FirefighterMenu>> FIREFIGHTER = MENUS.register("firefighter",
			() -> new MenuType<>((IContainerFactory<FirefighterMenu>) (containerId, playerInventory, buf) -> FirefighterMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to AirportControlStationMenu.fromNetwork.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<AirportControlStationMenu>> AIRPORT_CONTROL_STATION = MENUS.register("airport_control_station",
			() -> new MenuType<>((IContainerFactory<AirportControlStationMenu>) (containerId, playerInventory, buf) -> AirportControlStationMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to MilitaryCommandTerminalMenu.fromNetwork.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<MilitaryCommandTerminalMenu>> MILITARY_COMMAND_TERMINAL = MENUS.register("military_command_terminal",
			() -> new MenuType<>((IContainerFactory<MilitaryCommandTerminalMenu>) (containerId, playerInventory, buf) -> MilitaryCommandTerminalMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to VehicleInventoryMenu.fromNetwork with the unread buffer.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<VehicleInventoryMenu>> VEHICLE_INVENTORY = MENUS.register("vehicle_inventory",
			() -> new MenuType<>((IContainerFactory<VehicleInventoryMenu>) (containerId, playerInventory, buf) -> VehicleInventoryMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to CinemaCounterMenu.fromNetwork.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<CinemaCounterMenu>> CINEMA_COUNTER = MENUS.register("cinema_counter",
			() -> new MenuType<>((IContainerFactory<CinemaCounterMenu>) (containerId, playerInventory, buf) -> CinemaCounterMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates to GenericWorkerMenu.fromNetwork.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<GenericWorkerMenu>> GENERIC_WORKER = MENUS.register("generic_worker",
			() -> new MenuType<>((IContainerFactory<GenericWorkerMenu>) (containerId, playerInventory, buf) -> GenericWorkerMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Ignores the buffer like SOLDIER_REQUEST, so the menu depends only on the container id and
	 * inventory.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<GunScopeMenu>> GUN_SCOPE = MENUS.register("gun_scope",
			() -> new MenuType<>((IContainerFactory<GunScopeMenu>) (containerId, playerInventory, buf) -> new GunScopeMenu(containerId, playerInventory), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Delegates decoding to PrisonMenu.fromNetwork.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<PrisonMenu>> PRISON = MENUS.register("prison",
			() -> new MenuType<>((IContainerFactory<PrisonMenu>) (containerId, playerInventory, buf) -> PrisonMenu.fromNetwork(containerId, playerInventory, buf), FeatureFlags.DEFAULT_FLAGS));
	/**
	 * Null-only position read. A non-null buffer must start with the packed eight-byte position.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SecurityTerminalMenu>> SECURITY_TERMINAL = MENUS.register("security_terminal",
			() -> new MenuType<>((IContainerFactory<SecurityTerminalMenu>) (containerId, playerInventory, buf) -> new SecurityTerminalMenu(containerId, playerInventory, buf != null ? buf.readBlockPos() : BlockPos.ZERO), FeatureFlags.DEFAULT_FLAGS));
}
