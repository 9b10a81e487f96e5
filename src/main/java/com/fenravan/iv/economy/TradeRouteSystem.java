/*
 * Keeps trade routes and caravans in two static in-memory maps that every caller shares.
 * establishTradeRoute asks CityRelationshipSystem whether the two cities may trade and checks that
 * their markets are at least 100 blocks apart, then stores the route and adds 10 reputation.
 * createCaravan attaches a caravan to a stored route, and completeTrade removes that caravan,
 * values its goods at 10 per item times 1.3, and adds the result to the route's stats. Each call
 * to tickTradeRoutes credits every route whose cooldown has passed with a fixed bundle of goods
 * and pays that value into the source city's balance.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.city.CityRelationshipSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trade Route Management System
 * Establishes trade connections between cities
 */
public class TradeRouteSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(TradeRouteSystem.class);

    // Configuration
    private static final long TRADE_ROUTE_COOLDOWN = 20 * 60 * 50L; // 20 * 60 ticks at 50 ms each, compared against elapsed milliseconds
    /**
     * completeTrade multiplies the goods value by this factor and truncates the result to int, so
     * 10 items worth 100 yield 130. tickTradeRoutes does not apply it.
     */
    private static final float TRADE_PROFIT_MARGIN = 1.3f; // 30% profit per trade
    private static final int MIN_TRADE_DISTANCE = 100; // blocks

    // Active trade routes
    private static final Map<UUID, TradeRoute> tradeRoutes = new HashMap<>();
    /**
     * Entries live from createCaravan until completeTrade removes them, so finished caravans are
     * no longer found by getCaravan.
     */
    private static final Map<UUID, Caravan> caravans = new HashMap<>();

    /**
     * Trade Route Data
     */
    public static class TradeRoute {
        public final UUID routeId;
        public final UUID sourceCity;
        public final UUID targetCity;
        public final BlockPos sourceMarket;
        public final BlockPos targetMarket;
        /**
         * Both completeTrade and tickTradeRoutes increment this counter and the profit total, so
         * the stats mix caravan trades with automatic trades.
         */
        public int completedTrades = 0;
        public int totalProfit = 0;
        /**
         * Starts at construction time, so a new route's first automatic trade comes one full
         * cooldown after it is created.
         */
        public long lastTrade = System.currentTimeMillis();
        public long createdTime = System.currentTimeMillis();

        public TradeRoute(UUID routeId, UUID sourceCity, UUID targetCity,
                         BlockPos sourceMarket, BlockPos targetMarket) {
            this.routeId = routeId;
            this.sourceCity = sourceCity;
            this.targetCity = targetCity;
            this.sourceMarket = sourceMarket;
            this.targetMarket = targetMarket;
        }

        /**
         * Returns 0 when no trades are recorded, which avoids a division by zero; a total of 1920
         * over 2 trades gives 960.0.
         */
        public float getAverageProfitPerTrade() {
            return completedTrades > 0 ? (float) totalProfit / completedTrades : 0f;
        }
    }

    /**
     * Caravan/Trade Mission Data
     */
    public static class Caravan {
        public final UUID caravanId;
        public final UUID routeId;
        public final UUID sourceCity;
        public final UUID targetCity;
        public final List<ItemStack> goods;
        public CaravanStatus status = CaravanStatus.PREPARING;
        public long departureTime = 0L;
        public long arrivalTime = 0L;

        public Caravan(UUID caravanId, UUID routeId, UUID sourceCity, UUID targetCity,
                      List<ItemStack> goods) {
            this.caravanId = caravanId;
            this.routeId = routeId;
            this.sourceCity = sourceCity;
            this.targetCity = targetCity;
            // Copies the list so that later changes to the caller's list do not alter the cargo,
            // though the ItemStack objects themselves are shared.
            this.goods = new ArrayList<>(goods);
        }

        /**
         * Converts the millisecond gap to whole minutes, truncating, so 150000 ms gives 2. Both
         * times start at 0, so this is 0 until they are set.
         */
        public int getTravelTimeMinutes() {
            return (int) ((arrivalTime - departureTime) / 60000L);
        }
    }

    /**
     * Caravan Status Enum
     */
    public enum CaravanStatus {
        PREPARING("⏳ Vorbereitung"),
        TRAVELING("🚗 Unterwegs"),
        ARRIVED("✓ Angekommen"),
        TRADING("💱 Handeln"),
        RETURNING("🔄 Zurückkommend"),
        COMPLETED("✅ Abgeschlossen");

        public final String displayName;
        CaravanStatus(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Establish trade route between cities
     */
    @Nullable
    public static UUID establishTradeRoute(UUID cityA, UUID cityB,
                                          BlockPos marketA, BlockPos marketB) {
        // Check prerequisites
        CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();

        // Returns null rather than throwing, so callers must check for null before using the route
        // id.
        if (!relationshipSystem.canTrade(cityA, cityB)) {
            LOGGER.warn("Cannot establish trade route: cities cannot trade");
            return null;
        }

        // Check distance
        double distance = marketA.distSqr(marketB);
        // distSqr returns the squared distance, so 10000 stands for 100 blocks. Markets 99 blocks
        // apart on one axis give 9801 and are rejected, while exactly 100 blocks passes. The log
        // takes the square root to report the distance in blocks.
        if (distance < 10000) { //100 blocks
            LOGGER.warn("Trade route distance too short: {}", Math.sqrt(distance));
            return null;
        }

        // Create route
        UUID routeId = UUID.randomUUID();
        // Each call stores a new route under a random id, even for a pair of cities that already
        // has one, and each such call adds reputation again.
        TradeRoute route = new TradeRoute(routeId, cityA, cityB, marketA, marketB);
        tradeRoutes.put(routeId, route);

        // Update relationship
        CityRelationshipSystem.CityRelationship rel =
            relationshipSystem.getOrCreateRelationship(cityA, cityB);
        // Reputation is only raised after both checks have passed and the route is stored.
        rel.addReputation(10);

        LOGGER.info("Trade route {} established between {} and {}", routeId, cityA, cityB);
        return routeId;
    }

    /**
     * Create and send caravan on trade route
     */
    @Nullable
    public static UUID createCaravan(UUID routeId, List<ItemStack> goods) {
        TradeRoute route = tradeRoutes.get(routeId);
        // An unknown route id yields null and creates no caravan.
        if (route == null) return null;

        UUID caravanId = UUID.randomUUID();
        Caravan caravan = new Caravan(caravanId, routeId, route.sourceCity,
                                     route.targetCity, goods);
        caravans.put(caravanId, caravan);

        LOGGER.info("Caravan {} created for trade route {}", caravanId, routeId);
        return caravanId;
    }

    /**
     * Complete caravan trade
     */
    public static int completeTrade(UUID caravanId) {
        // Removing before computing makes a second call with the same id return 0 instead of
        // counting the trade twice.
        Caravan caravan = caravans.remove(caravanId);
        if (caravan == null) return 0;

        // Calculate trade value
        int goodsValue = calculateGoodsValue(caravan.goods);
        int profit = (int) (goodsValue * TRADE_PROFIT_MARGIN);

        // Update route stats
        TradeRoute route = tradeRoutes.get(caravan.routeId);
        // If the route is not found, the profit is still returned but no stats change.
        if (route != null) {
            route.completedTrades++;
            route.totalProfit += profit;
            // Resetting this pushes the route's next automatic trade a full cooldown later.
            route.lastTrade = System.currentTimeMillis();
        }

        LOGGER.info("Caravan {} completed trade: {} profit", caravanId, profit);
        // Only returns the profit; unlike tickTradeRoutes, this method credits no balance.
        return profit;
    }

    /**
     * Calculate value of goods
     */
    private static int calculateGoodsValue(List<ItemStack> goods) {
        int value = 0;
        for (ItemStack item : goods) {
            // Ignores the item type and counts only stack sizes, so an empty list is worth 0.
            value += item.getCount() * 10; // Simplified: 10 per item
        }
        return value;
    }

    /**
     * Tick all trade routes
     * Automatically generates periodic trade between connected cities
     */
    public static void tickTradeRoutes() {
        // Auto-generate trade income for city owners from trade routes
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the method returns before touching any route, so nothing accrues.
        if (server == null) return;

        for (TradeRoute route : tradeRoutes.values()) {
            long timeSinceLastTrade = System.currentTimeMillis() - route.lastTrade;
            // The cooldown is 60000 ms of wall-clock time. Because lastTrade is then reset to now,
            // a route trades at most once per call however long has passed, and missed intervals
            // are not made up.
            if (timeSinceLastTrade >= TRADE_ROUTE_COOLDOWN) {
                // Auto-generate trade with a fixed set of default goods
                List<ItemStack> defaultGoods = new ArrayList<>();
                net.minecraft.world.item.Item wheat = net.minecraft.world.item.Items.WHEAT;
                net.minecraft.world.item.Item wood = net.minecraft.world.item.Items.OAK_LOG;
                net.minecraft.world.item.Item stone = net.minecraft.world.item.Items.STONE;
                net.minecraft.world.item.Item dirt = net.minecraft.world.item.Items.DIRT;

                defaultGoods.add(new ItemStack(wheat, 32));
                defaultGoods.add(new ItemStack(wood, 16));
                defaultGoods.add(new ItemStack(stone, 32));
                defaultGoods.add(new ItemStack(dirt, 16));

                // The bundle holds 32 + 16 + 32 + 16 = 96 items, which gives a value of 960, with
                // no profit margin applied.
                int tradeValue = calculateGoodsValue(defaultGoods);

                // Update route stats
                route.lastTrade = System.currentTimeMillis();
                route.completedTrades++;
                route.totalProfit += tradeValue;

                // Award currency to source city owner from trade profit
                if (route.sourceCity != null && tradeValue > 0) {
                    // The city's UUID itself is passed as the balance key.
                    OnlineSafeCurrencyV39.addBalance(route.sourceCity, tradeValue);
                    org.slf4j.LoggerFactory.getLogger(TradeRouteSystem.class).info(
                        "Trade route {} delivered goods worth {} V to source city owner (trade #{})",
                        route.routeId, tradeValue, route.completedTrades
                    );
                }
            }
        }
    }

    /**
     * Get trade route by ID
     */
    @Nullable
    public static TradeRoute getTradeRoute(UUID routeId) {
        return tradeRoutes.get(routeId);
    }

    /**
     * Get all trade routes for city
     */
    public static List<TradeRoute> getCityTradeRoutes(UUID cityId) {
        // Scans every route, and a route whose source and target are both this city is listed
        // once. Stream.toList returns an unmodifiable list.
        return tradeRoutes.values().stream()
            .filter(r -> r.sourceCity.equals(cityId) || r.targetCity.equals(cityId))
            .toList();
    }

    /**
     * Get caravan by ID
     */
    @Nullable
    public static Caravan getCaravan(UUID caravanId) {
        return caravans.get(caravanId);
    }

    /**
     * Get summary of trade routes
     */
    public static String getRoutesSummary(UUID cityId) {
        List<TradeRoute> routes = getCityTradeRoutes(cityId);
        if (routes.isEmpty()) {
            return "§cKeine Handelsrouten";
        }

        // Counts all routes in which the city is source or target, and sums their totalProfit.
        return String.format("§6📦 Handelsrouten: %d aktiv | Gesamt Profit: %d",
            routes.size(),
            routes.stream().mapToInt(r -> r.totalProfit).sum()
        );
    }
}
