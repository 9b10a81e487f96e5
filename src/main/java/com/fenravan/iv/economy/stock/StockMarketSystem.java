package com.fenravan.iv.economy.stock;

import com.fenravan.iv.crypto.liquidity.LiquidityPool;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.crypto.tokens.TokenDistribution;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.item.stock.StockType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stock Market System - Simulated stock exchange
 * 
 * Features:
 * - City shares (backed by liquidity pools), resource and fictional company stocks
 * - Price changes driven by player trades (player influence)
 * - Limit orders
 * - Dividend payments for city stocks
 * - Price history tracking for charts
 * - Daily price updates at 24000 tick (Minecraft day)
 * - Random market events (stock splits, bonus events, crises, mergers)
 * - Halving cycle applied to mining yield
 * 
 * Limit orders, daily updates and market events are skipped while the online economy is enabled.
 */
public class StockMarketSystem extends SavedData {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(StockMarketSystem.class);
    private static final Random RANDOM = new Random();
    private static final String DATA_NAME = "iv_stock_market";
    
    // Singleton instance
    private static StockMarketSystem INSTANCE = null;
    
    // Stock data storage (stockId -> StockData)
    private final Map<String, StockData> stocks = new ConcurrentHashMap<>();
    
    // Player portfolios (playerUUID -> PlayerPortfolio)
    private final Map<UUID, PlayerPortfolio> portfolios = new ConcurrentHashMap<>();
    
    // Limit orders (orderId -> LimitOrder) - 限价单机制
    private final Map<UUID, LimitOrder> limitOrders = new ConcurrentHashMap<>();
    
    // Internal tick counter
    private long lastGameTime = 0;
    
    /**
     * Load StockMarketSystem from NBT
     */
    public static StockMarketSystem load(CompoundTag tag, HolderLookup.Provider provider) {
        StockMarketSystem system = new StockMarketSystem();
        
        // Load stocks
        CompoundTag stocksTag = tag.getCompound("stocks");
        for (String key : stocksTag.getAllKeys()) {
            CompoundTag stockTag = stocksTag.getCompound(key);
            StockData data = StockData.fromNBT(stockTag);
            system.stocks.put(key, data);
        }
        
        // Load portfolios
        CompoundTag portfoliosTag = tag.getCompound("portfolios");
        for (String key : portfoliosTag.getAllKeys()) {
            UUID playerUUID = UUID.fromString(key);
            CompoundTag portfolioTag = portfoliosTag.getCompound(key);
            PlayerPortfolio portfolio = PlayerPortfolio.fromNBT(portfolioTag);
            system.portfolios.put(playerUUID, portfolio);
        }
        
        // Load limit orders (限价单)
        ListTag ordersTag = tag.getList("limitOrders", 10); // 10 = CompoundTag type
        for (int i = 0; i < ordersTag.size(); i++) {
            CompoundTag orderTag = ordersTag.getCompound(i);
            LimitOrder order = LimitOrder.fromNBT(orderTag);
            system.limitOrders.put(order.getOrderId(), order);
        }
        
        system.lastGameTime = tag.getLong("tickCounter");
        return system;
    }
    
    /**
     * Get or create StockMarketSystem for the server level
     * 使用 NeoForge 数据持久化 API
     */
    public static StockMarketSystem get(ServerLevel level) {
        StockMarketSystem system = level.getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(
                    StockMarketSystem::new,
                    StockMarketSystem::load
                ), DATA_NAME);
        
        INSTANCE = system;
        system.initializeStocks();
        return system;
    }
    
    /**
     * Get singleton instance (for use in event handlers)
     */
    public static StockMarketSystem getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("StockMarketSystem not initialized! Call get(ServerLevel) first.");
        }
        return INSTANCE;
    }
    
    /**
     * 保存到 NBT（使用 HolderLookup.Provider）
     */
    @NotNull
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // Save stocks
        CompoundTag stocksTag = new CompoundTag();
        for (Map.Entry<String, StockData> entry : stocks.entrySet()) {
            stocksTag.put(entry.getKey(), entry.getValue().toNBT());
        }
        tag.put("stocks", stocksTag);
        
        // Save portfolios
        CompoundTag portfoliosTag = new CompoundTag();
        for (Map.Entry<UUID, PlayerPortfolio> entry : portfolios.entrySet()) {
            portfoliosTag.put(entry.getKey().toString(), entry.getValue().toNBT());
        }
        tag.put("portfolios", portfoliosTag);
        
        // Save limit orders (限价单)
        ListTag ordersTag = new ListTag();
        for (LimitOrder order : limitOrders.values()) {
            ordersTag.add(order.toNBT());
        }
        tag.put("limitOrders", ordersTag);
        
        tag.putLong("tickCounter", lastGameTime);
        return tag;
    }
    
    /**
     * Initialize stocks from StockDefinition registry + City Stocks
     */
    public void initializeStocks() {
        boolean changed = false;
        
        // Initialize resource stocks from StockDefinition
        for (StockDefinition def : StockDefinition.getAllResourceStocks()) {
            if (!stocks.containsKey(def.getStockId())) {
                stocks.put(def.getStockId(), new StockData(def));
                changed = true;
            }
        }
        
        // Initialize fictional company stocks
        for (StockDefinition def : StockDefinition.getAllFictionalStocks()) {
            if (!stocks.containsKey(def.getStockId())) {
                stocks.put(def.getStockId(), new StockData(def));
                changed = true;
            }
        }
        
        // Initialize city stocks from CityStockInfo
        // This ensures city stocks appear in StockMarketSystem
        java.util.Collection<CityStockInfo> cityStocks = LiquidityPoolStorage.getInstance().getAllCityStocks();
        for (CityStockInfo cityStock : cityStocks) {
            String stockId = cityStock.getTokenId();
            if (!stocks.containsKey(stockId)) {
                // Create StockDefinition for city stock with CITY type
                StockDefinition def = new StockDefinition(
                    stockId,
                    cityStock.getDisplayName(),
                    StockType.CITY,
                    cityStock.getTotalSupply().longValue(),  // 使用 long 精度
                    1.0  // City stocks have 1.0 player influence
                );
                stocks.put(stockId, new StockData(def));
                changed = true;
            } else {
                StockData data = stocks.get(stockId);
                if (!data.getName().equals(cityStock.getDisplayName())) {
                }
            }
        }
        
        if (changed) {
            setDirty();
        }
    }
    
    /**
     * Create a new fictional company stock
     */
    public void createStock(StockDefinition definition) {
        if (!stocks.containsKey(definition.getStockId())) {
            StockData data = new StockData(definition);
            stocks.put(definition.getStockId(), data);
            setDirty();
        }
    }
    
    /**
     * Create a city stock (via city system)
     * @param totalSupply 流通股总数 (long 精度)
     */
    public void createCityStock(UUID cityUUID, String stockName, String symbol, long totalSupply) {
        String stockId = "city_" + cityUUID.toString();
        if (!stocks.containsKey(stockId)) {
            // Create city stock definition
            StockDefinition def = new StockDefinition(
                stockId,
                stockName,
                StockType.CITY,
                totalSupply,
                1.0  // City stocks have 1.0 player influence
            );
            
            createStock(def);
            setDirty();
        }
    }
    
    /**
     * Get current price for a stock (long - 整个余烬币单位)
     */
    public long getCurrentPrice(String stockId) {
        StockData data = stocks.get(stockId);
        return data != null ? data.getCurrentPrice() : 0L;
    }
    
    /**
     * Get price history for chart display
     */
    public List<Long> getPriceHistory(String stockId, int timeframe) {
        StockData data = stocks.get(stockId);
        if (data == null) {
            return new ArrayList<>();
        }
        return data.getPriceHistory(timeframe);
    }
    
    /**
     * Get price change percentage (for display)
     */
    public double getPriceChange(String stockId, int timeframe) {
        List<Long> history = getPriceHistory(stockId, timeframe);
        if (history.size() < 2) {
            return 0.0;
        }
        
        long oldPrice = history.get(0);
        long newPrice = history.get(history.size() - 1);
        
        if (oldPrice == 0) {
            return 0.0;
        }
        
        return ((double)(newPrice - oldPrice) / oldPrice) * 100.0;
    }
    
    /**
     * Execute a trade
     * @param playerUUID 交易玩家 UUID
     * @param stockId 股票 ID
     * @param shares 交易股数 (int)
     * @param buy 买入或卖出
     * @return 交易是否成功
     */
    public boolean executeTrade(UUID playerUUID, String stockId, int shares, boolean buy) {
        StockData data = stocks.get(stockId);
        if (data == null || shares <= 0) {
            return false;
        }
        
        // City Stocks -> Liquidity Pool Integration
        if (data.getDefinition().getType() == StockType.CITY) {
            LiquidityPool pool = LiquidityPoolStorage.getInstance().getPool(stockId);
            if (pool == null) {
                return false;
            }
            
            net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            net.minecraft.server.level.ServerPlayer serverPlayer = server != null ? server.getPlayerList().getPlayer(playerUUID) : null;
            
            if (buy) {
                // Hard stock cap for city stocks
                java.math.BigDecimal sharesToBuy = java.math.BigDecimal.valueOf(shares);
                // Buying the whole reserve0 or more would leave x - shares at zero or below, where
                // k / newX has no meaning, so the cap is checked before any price math.
                if (sharesToBuy.compareTo(pool.getReserve0()) >= 0) {
                    if (serverPlayer != null) {
                        MessageUtil.sendError(serverPlayer, "\u00a7c\u2715 Aktien ausverkauft! Der Markt-Pool ist leer.");
                    }
                    return false;
                }

                // Slippage Protection - Estimate cost BEFORE performing the swap
                // Calculation: X * Y = K (Constant Product)
                // If we buy 'shares' of Token0, the resulting reserve0 will be X - shares
                // y_new = K / (X - shares)
                // Amount Token1 needed (raw) = y_new - y_old
                // Amount Token1 needed (with fee) = Amount Token1 needed (raw) / (1 - fee)
                java.math.BigDecimal x = pool.getReserve0();
                java.math.BigDecimal y = pool.getReserve1();
                java.math.BigDecimal k = pool.getInvariant();
                
                java.math.BigDecimal feeMultiplier = java.math.BigDecimal.ONE.subtract(new java.math.BigDecimal("0.003"));
                
                java.math.BigDecimal newX = x.subtract(sharesToBuy);
                // This repeats the reserve check on the exact BigDecimal used in the division, so
                // divide never sees zero.
                if (newX.compareTo(java.math.BigDecimal.ZERO) <= 0) return false;
                
                // Constant-product cost: y_new = k / (x - shares), and the payment is y_new - y.
                // Example: x=1000, y=1000, k=1,000,000, buying 100 gives y_new≈1111.11111111, so
                // the raw cost is ≈111.11.
                java.math.BigDecimal rawCost = k.divide(newX, 8, java.math.RoundingMode.HALF_UP).subtract(y);
                // Grossing up by 1/(1 - 0.003) gives the amount whose after-fee part still moves
                // reserve1 by rawCost. 111.11 / 0.997 ≈ 111.45.
                java.math.BigDecimal costWithFee = rawCost.divide(feeMultiplier, 8, java.math.RoundingMode.HALF_UP);
                // Rounding up to whole currency keeps the charge from falling below the cost.
                // longValueExact throws ArithmeticException if the result does not fit in a long,
                // so a huge quote ends the call instead of wrapping.
                long cost = costWithFee.setScale(0, java.math.RoundingMode.CEILING).longValueExact();
                
                // A tiny trade against a deep pool can round to zero, so every buy costs at least
                // 1.
                if (cost <= 0) cost = 1;

                // Validate balance before attempting swap
                if (com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.getBalance(playerUUID) < cost) {
                    if (serverPlayer != null) {
                        MessageUtil.sendError(serverPlayer, "\u00a7c\u2715 Nicht genug Guthaben! Kosten: " + cost + " V");
                    }
                    return false;
                }
                
                // Deduct cost
                if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.removeBalance(playerUUID, cost)) {
                    return false;
                }

                // Perform swap
                pool.swapToken1ForToken0(java.math.BigDecimal.valueOf(cost));
                
                // Update player portfolio
                PlayerPortfolio portfolio = portfolios.computeIfAbsent(playerUUID, id -> new PlayerPortfolio(id));
                portfolio.addShares(stockId, shares);
            } else {
                // Sell: handle shares
                PlayerPortfolio portfolio = portfolios.get(playerUUID);
                if (portfolio == null || portfolio.getShares(stockId) < shares) {
                    return false;
                }
                
                // Perform swap (sell stock for currency)
                java.math.BigDecimal sharesToSell = java.math.BigDecimal.valueOf(shares);
                // The pool returns the currency amount for the sold shares. It is floored below,
                // so fractions of a unit are never paid out.
                java.math.BigDecimal currencyOut = pool.swapToken0ForToken1(sharesToSell);
                
                // Credit payout via OnlineSafeCurrencyV39
                long credit = currencyOut.setScale(0, java.math.RoundingMode.FLOOR).longValue();
                if (credit > 0) {
                    com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(playerUUID, credit);
                }
                
                // Remove shares from portfolio
                portfolio.removeShares(stockId, shares);
            }
            
            // Sync price back to StockData
            data.setCurrentPrice(pool.getPrice0In1().longValue());
            // intValue truncates, and it wraps if reserve0 is larger than an int can hold.
            data.setAvailableShares(pool.getReserve0().intValue());  // 仍然 int，表示股数
            
            LiquidityPoolStorage.getInstance().markPoolDirty(stockId);
            data.recordTransaction(shares, buy);
            // The price point is recorded right after the trade, so the chart shows the move
            // without waiting for the 200-tick sampler.
            recordPriceToHistory(stockId, data.getCurrentPrice());
            setDirty();
            return true;
        }
        
        // Fallback for non-city stocks using the existing logic
        if (buy) {
            long cost = calculateBuyPrice(stockId, shares);
            if (cost <= 0L) {
                return false;
            }
            
            if (com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.getBalance(playerUUID) < cost) {
                return false;
            }
            
            // removeBalance can still refuse after the balance check, so its result is checked
            // before shares are granted.
            if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.removeBalance(playerUUID, cost)) {
                return false;
            }
            
            // By this point the currency has already been taken. A false return from buyStock does
            // not refund it here.
            return buyStock(playerUUID, stockId, shares);
        } else {
            long payout = calculateSellPrice(stockId, shares);
            // The payout is priced before sellStock runs, because selling moves the price down.
            // Pricing afterwards would quote the lower price.
            if (!sellStock(playerUUID, stockId, shares)) {
                return false;
            }
            if (payout > 0L) {
                com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(playerUUID, payout);
            }
            return true;
        }
    }
    
    /**
     * Record price point for history
     */
    private void recordPriceToHistory(String stockId, long price) {
        StockData data = stocks.get(stockId);
        if (data != null) {
            data.recordPricePoint();
        }
    }
    
    /**
     * 买入股票（动态调整价格，体现玩家影响力）
     * @param playerUUID 玩家 UUID
     * @param stockId 股票 ID
     * @param shares 购买股数 (double)
     * @return 购买是否成功
     */
    public boolean buyStock(UUID playerUUID, String stockId, double shares) {
        StockData data = stocks.get(stockId);
        if (data == null || shares <= 0) {
            return false;
        }
        
        // City Stocks -> Liquidity Pool Integration
        if (stockId.startsWith("city_")) {
            LiquidityPool pool = LiquidityPoolStorage.getInstance().getPool(stockId);
            if (pool != null) {
                // 此处不扣款，由调用者负责处理玩家的余烬币
                
                // 执行池子内部代币交换逻辑
                pool.swapToken1ForToken0(java.math.BigDecimal.valueOf(calculateBuyPrice(stockId, shares)));
                
                // 同步价格
                data.setCurrentPrice(pool.getPrice0In1().longValue());
                LiquidityPoolStorage.getInstance().markPoolDirty(stockId);
            }
        } else {
            // 计算价格增长（根据 playerInfluence）
            // 每 100 股增加 5% × playerInfluence 的价格
            double playerInfluence = data.getDefinition().getEffectivePlayerInfluence();
            // Each 100 shares raises the price by 5% × influence. Example: 200 shares at influence
            // 1.0 gives a 1.10 multiplier.
            double priceIncrease = (shares / 100.0) * 0.05 * playerInfluence;
            
            // 调整价格
            data.adjustPrice(1.0 + priceIncrease);
        }
        
        // 更新玩家持仓
        PlayerPortfolio portfolio = portfolios.computeIfAbsent(playerUUID, k -> new PlayerPortfolio(playerUUID));
        portfolio.addShares(stockId, shares);
        
        // 记录交易历史
        data.recordTransaction(shares, true);
        
        setDirty();
        return true;
    }
    
    /**
     * 卖出股票（动态调整价格，体现玩家影响力）
     * @param playerUUID 玩家 UUID
     * @param stockId 股票 ID
     * @param shares 卖出股数 (double)
     * @return 卖出是否成功
     */
    public boolean sellStock(UUID playerUUID, String stockId, double shares) {
        StockData data = stocks.get(stockId);
        if (data == null || shares <= 0) {
            return false;
        }
        
        // 检查玩家持仓（允许小额度偏差）
        PlayerPortfolio portfolio = portfolios.get(playerUUID);
        // The 1e-6 slack lets a holding that is off by floating-point rounding still sell in full.
        if (portfolio == null || portfolio.getShares(stockId) < shares - 0.000001) {
            return false;
        }
        
        // City Stocks -> Liquidity Pool Integration
        if (stockId.startsWith("city_")) {
            LiquidityPool pool = LiquidityPoolStorage.getInstance().getPool(stockId);
            if (pool != null) {
                // 执行 AMM 交换：卖出代币获得货币
                pool.swapToken0ForToken1(java.math.BigDecimal.valueOf(shares));
                
                // 同步价格
                data.setCurrentPrice(pool.getPrice0In1().longValue());
                LiquidityPoolStorage.getInstance().markPoolDirty(stockId);
            }
        } else {
            // 计算价格下降（根据 playerInfluence）
            double playerInfluence = data.getDefinition().getEffectivePlayerInfluence();
            // This mirrors the buy formula. Selling 2000+ shares at influence 1.0 makes the
            // multiplier zero or negative, and the outcome depends on adjustPrice.
            double priceDecrease = (shares / 100.0) * 0.05 * playerInfluence;
            
            // 调整价格
            data.adjustPrice(1.0 - priceDecrease);
        }
        
        // 更新玩家持仓
        portfolio.removeShares(stockId, shares);
        
        // 记录交易历史
        data.recordTransaction(shares, false);
        
        setDirty();
        return true;
    }
    
    // ===== 限价单系统 =====
    
    /**
     * 下达限价单
     * @param playerUUID 玩家 UUID
     * @param stockId 股票 ID
     * @param shares 股数 (double)
     * @param targetPrice 目标价格 (long - 整个余烬币单位)
     * @param isBuyOrder 买入或卖出
     * @return 限价单 ID
     */
    public UUID placeLimitOrder(UUID playerUUID, String stockId, double shares, long targetPrice, boolean isBuyOrder) {
        // Funds and shares are not reserved when an order is placed. Both are checked only when
        // the order executes.
        LimitOrder order = new LimitOrder(playerUUID, stockId, shares, targetPrice, isBuyOrder);
        limitOrders.put(order.getOrderId(), order);
        setDirty();
        return order.getOrderId();
    }

    /**
     * 直接注册现成的限价单
     */
    public void placeLimitOrder(LimitOrder order) {
        limitOrders.put(order.getOrderId(), order);
        setDirty();
    }

    /**
     * 撤销限价单
     * @param orderId 限价单 ID
     * @return 撤销是否成功
     */
    public boolean cancelLimitOrder(UUID orderId) {
        LimitOrder removed = limitOrders.remove(orderId);
        if (removed != null) {
            setDirty();
            return true;
        }
        return false;
    }
    
    /**
     * 获取玩家的所有活跃限价单
     * @param playerUUID 玩家 UUID
     * @return 玩家的限价单列表
     */
    public List<LimitOrder> getPlayerLimitOrders(UUID playerUUID) {
        List<LimitOrder> orders = new ArrayList<>();
        for (LimitOrder order : limitOrders.values()) {
            if (order.getPlayerUUID().equals(playerUUID)) {
                orders.add(order);
            }
        }
        return orders;
    }
    
    /**
     * 处理限价单：检查所有单子，若价格满足则执行交易
     */
    private void processLimitOrders() {
        List<UUID> toRemove = new ArrayList<>();
        
        // Orders are removed only after the loop, so the map is not changed while it is being
        // iterated. Trades made here move prices that later orders in the same pass will see.
        for (LimitOrder order : limitOrders.values()) {
            long currentPrice = getCurrentPrice(order.getStockId());
            boolean shouldExecute = false;
            
            // 买单：价格下降至目标或以下时执行
            if (order.isBuyOrder()) {
                // The comparison uses the current price, not the quoted cost, so the actual cost
                // can be above the target once slippage is added.
                shouldExecute = (currentPrice <= order.getTargetPrice());
            } else {
                // 卖单：价格上升至目标或以上时执行
                shouldExecute = (currentPrice >= order.getTargetPrice());
            }
            
            if (shouldExecute) {
                boolean success;
                if (order.isBuyOrder()) {
                    success = executeLimitBuy(order);
                } else {
                    long payout = calculateSellPrice(order.getStockId(), order.getShares());
                    success = sellStock(order.getPlayerUUID(), order.getStockId(), order.getShares());
                    // The payout is computed before the sale, as in executeTrade. A failed sale
                    // pays nothing.
                    if (success && payout > 0L) {
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(order.getPlayerUUID(), payout);
                    }
                }
                
                // An order that fails, for example because the balance is short or the holdings
                // are gone, stays in the map and is tried again every 100 ticks.
                if (success) {
                    toRemove.add(order.getOrderId());
                }
            }
        }
        
        // 移除已执行的限价单
        for (UUID orderId : toRemove) {
            limitOrders.remove(orderId);
        }
        
        if (!toRemove.isEmpty()) {
            setDirty();
        }
    }
    
    /**
     * 执行限价买单：先扣除玩家余烬币，再买入股票
     */
    private boolean executeLimitBuy(LimitOrder order) {
        UUID playerUUID = order.getPlayerUUID();
        long cost = calculateBuyPrice(order.getStockId(), order.getShares());
        if (cost <= 0L || com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.getBalance(playerUUID) < cost) {
            return false;
        }
        if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.removeBalance(playerUUID, cost)) {
            return false;
        }
        if (!buyStock(playerUUID, order.getStockId(), order.getShares())) {
            // If the buy is refused, the cost is refunded, so a failed limit buy leaves the
            // balance unchanged.
            com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(playerUUID, cost);
            return false;
        }
        return true;
    }
    
    /**
     * 获取玩家持仓
     * @param playerUUID 玩家 UUID
     * @param stockId 股票 ID
     * @return 持仓股数 (double)
     */
    public double getPlayerShares(UUID playerUUID, String stockId) {
        PlayerPortfolio portfolio = portfolios.get(playerUUID);
        return portfolio != null ? portfolio.getShares(stockId) : 0.0;
    }
    
    /**
     * 获取玩家完整持仓
     */
    public Map<String, Double> getPlayerPortfolio(UUID playerUUID) {
        PlayerPortfolio portfolio = portfolios.get(playerUUID);
        // A copy is returned so callers cannot change holdings through it.
        return portfolio != null ? new HashMap<>(portfolio.getHoldings()) : new HashMap<>();
    }
    
    /**
     * 获取玩家净资产（基于当前市价）
     * @return 净资产 (long - 整个余烬币)
     */
    public long getPortfolioValue(UUID playerUUID) {
        PlayerPortfolio portfolio = portfolios.get(playerUUID);
        if (portfolio == null) {
            return 0L;
        }
        
        long totalValue = 0L;
        for (Map.Entry<String, Double> entry : portfolio.getHoldings().entrySet()) {
            long price = getCurrentPrice(entry.getKey());
            // Each position's value is truncated on its own, so the total can be slightly below
            // price × shares summed exactly.
            totalValue += (long)(price * entry.getValue());
        }
        return totalValue;
    }
    
    /**
     * 在服务器 tick 中调用，处理市场逻辑
     * 
     * 责任：
     * 1. 价格历史记录（每 10 秒，200 ticks）
     * 2. 日度绩效检查（每 1 天，24000 tick）→ 更新价格、派发股息、处理减半
     * 3. 市场事件系统（每 3 天）→ 随机事件（股份分割、奖金政策等）
     * 
     * 在 Online Mode 下暂停 2 和 3 以及限价单处理
     */
    public void tick(ServerLevel level) {
        long gameTime = level.getGameTime();
        // This is stored every tick, and updateDailyPrices measures elapsed time from it. It is
        // also what gets saved as tickCounter.
        lastGameTime = gameTime;
        
        // 价格历史记录（在线模式下也继续记录，方便切回离线后查看连续图形相关数据）
        if (gameTime % 200 == 0) { // 每 10 秒
            recordPricePoints();
        }
        
        // Online Mode 下，现货交易暂停，不处理限价单和日度逻辑
        if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
            return;
        }
        
        // 限价单处理（每 5 秒，100 ticks）- 仅限离线模式
        if (gameTime % 100 == 0) {
            processLimitOrders();
        }
        
        // 日度现货市场更新 (仅限离线模式)
        if (gameTime % 24000 == 0) {  // 每个 Minecraft 日
            updateDailyPrices();          // 现货价格更新
            payDividends();               // 派发股息（现货 city 分红）
            checkMiningHalving(level);    // 检查挖矿减半周期
        }
        
        // 市场事件系统 (仅限离线模式)
        if (gameTime % 72000 == 0) {  // 每 3 个 Minecraft 日
            triggerRandomMarketEvent();   // 触发随机事件
        }
    }
    
    /**
     * 记录所有股票的价格点（定期调用）
     */
    private void recordPricePoints() {
        for (StockData data : stocks.values()) {
            data.recordPricePoint();
        }
    }
    
    /**
     * 日度现货市场更新
     * 
     * 在每个 Minecraft 日 (tick 24000) 执行：
     * - 跳过城市股票
     * - 检查每个股票的日度更新时间戳
     * - 根据配置的波动率计算价格变化
     * - 更新 StockData 中的当前价格
     */
    private void updateDailyPrices() {
        for (StockData data : stocks.values()) {
            StockType type = data.getDefinition().getType();
            
            // 城市股票：价格由 AMM (自动做市商) 驱动，此处跳过
            if (type == StockType.CITY) {
                continue;  // 无每日波动，由流动池驱动
            }
            
            // 检查此现货是否需要日度更新
            long ticksSinceLastUpdate = lastGameTime - data.getLastDailyPriceUpdate();
            // The per-stock timestamp stops a second update within the same day. A stock with no
            // earlier timestamp is updated on the first run.
            if (ticksSinceLastUpdate >= 24000) {  // 经过一个完整 Minecraft 日
                // 根据现货配置计算波动率
                double volatility = data.getDefinition().getEffectiveVolatility();
                
                // 生成随机价格变化 (-波动率 到 +波动率)
                double change = (Math.random() - 0.5) * 2.0 * volatility;
                
                // 应用价格限制：单日变化最大 ±15%
                change = Math.max(-0.15, Math.min(0.15, change));
                
                // 更新当前价格
                data.adjustPrice(1.0 + change);
                
                // 更新时间戳
                data.setLastDailyPriceUpdate(lastGameTime);
            }
        }
        // Saving is marked every day, even when no stock was due.
        setDirty();
    }
    
    /**
     * 分发股息
     * 
     * 在每个 Minecraft 日 (tick 24000) 执行：
     * 1. 对每个启用分红的城市股票
     * 2. 根据分红配置计算每日分发总量
     * 3. 将分发金额分给所有持有该股票的玩家
     * 4. 记录分发给历史
     *
     * 每位玩家的份额 = 股息总额 × (playerShares / totalShares)
     */
    private void payDividends() {
        int dividendsPaid = 0;
        long totalDividendsDistributed = 0L;
        
        try {
            // 遍历所有股票以查找启用分红的现货城市股票
            for (Map.Entry<String, StockData> entry : stocks.entrySet()) {
                String stockId = entry.getKey();
                StockData stockData = entry.getValue();
                
                // 仅针对 city 现货
                if (stockData.getDefinition().getType() != StockType.CITY) {
                    continue;
                }
                
                // 仅处理 city_ 前缀的股票 ID
                if (!stockId.startsWith("city_")) {
                    continue;
                }
                
                // 从现货存储中获取城市股票信息
                CityStockInfo cityStock = LiquidityPoolStorage.getInstance().getCityStock(stockId);
                if (cityStock == null || !cityStock.isDividendEnabled()) {
                    continue;
                }
                
                // 使用现货的分红配置计算每日股息
                java.math.BigDecimal dailyTotal = cityStock.getDividendConfig()
                    .calculateDailyDividendAmount(cityStock.getTotalSupply());
                
                if (dailyTotal.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                    continue;  // 跳过零股息
                }
                
                // 获取所有玩家持仓以计算每个用户的份额
                double totalShares = 0.0;
                for (PlayerPortfolio portfolio : portfolios.values()) {
                    // Dividends are shared out by holdings that players have on record, not by
                    // total supply. Pool reserves take no part.
                    totalShares += portfolio.getShares(stockId);
                }
                
                if (totalShares <= 0.000001) {
                    continue;  // 无持股
                }
                
                // 计算并分发给每位玩家
                for (Map.Entry<UUID, PlayerPortfolio> portfolioEntry : portfolios.entrySet()) {
                    UUID playerUUID = portfolioEntry.getKey();
                    PlayerPortfolio portfolio = portfolioEntry.getValue();
                    
                    double playerShares = portfolio.getShares(stockId);
                    if (playerShares <= 0.000001) {
                        continue;  // 未持有此现货
                    }
                    
                    // 计算此玩家的股息份额
                    double shareRatio = playerShares / totalShares;
                    long dividendAmount = dailyTotal
                        .multiply(java.math.BigDecimal.valueOf(shareRatio))
                        .longValue();
                    
                    if (dividendAmount > 0L) {
                        // 将股息添加到玩家余额
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(playerUUID, dividendAmount);
                        
                        // 记录分红给历史
                        cityStock.recordDividend(playerUUID, java.math.BigDecimal.valueOf(dividendAmount));
                        
                        totalDividendsDistributed += dividendAmount;
                        dividendsPaid++;
                    }
                }
                
                LOGGER.debug("[StockMarket] Paid dividends for city stock {} to shareholders", stockId);
            }
            
            if (dividendsPaid > 0) {
                LOGGER.info("[StockMarket] ✅ Dividend cycle completed: {} payments, {} V distributed", 
                    dividendsPaid, totalDividendsDistributed);
                
                // 标记保存以持久化股息历史
                setDirty();
            }
            
        } catch (Exception e) {
            LOGGER.error("[StockMarket] Error during dividend payment: {}", e.getMessage(), e);
        }
    }
    
    /**
     * 检查挖矿减半周期并应用减半
     * 
     * 检查所有开启了挖矿功能的城市代币。
     * 根据自创建以来的天数与 halvingIntervalDays 补齐缺失的减半。
     */
    private void checkMiningHalving(ServerLevel level) {
        LiquidityPoolStorage storage = LiquidityPoolStorage.getInstance();
        
        for (CityStockInfo cityStock : storage.getAllCityStocks()) {
            if (!cityStock.isMiningEnabled()) {
                continue;
            }
            
            TokenDistribution dist = cityStock.getTokenDistribution();
            if (dist == null || dist.getHalvingIntervalDays() <= 0) {
                continue;
            }
            
            // 根据自创建以来的天数计算已过的减半周期数
            long daysSinceCreation = (System.currentTimeMillis() - cityStock.getCreationTime()) / (1000L * 60 * 60 * 24);
            int expectedHalvings = (int) (daysSinceCreation / dist.getHalvingIntervalDays());
            
            // 应用缺失的减半
            int initialHalvings = dist.getHalvingCount();
            int currentHalvings = initialHalvings;
            // Missed halvings are caught up in one pass. The count never decreases, so a lower
            // expected count, such as after a clock change, does nothing.
            while (currentHalvings < expectedHalvings) {
                dist.applyHalving();
                currentHalvings++;
                LOGGER.info("[StockMarket] Mining halving applied for {} (halving #{})", 
                    cityStock.getDisplayName(), currentHalvings);
            }
            
            // 如果应用了减半，则将数据标记为脏
            if (currentHalvings > initialHalvings) {
                storage.markTokenDirty(cityStock.getTokenId());
            }
        }
    }
    
    /**
     * Trigger random market events (stock splits, bonus events, crises, mergers)
     * Runs every 3 game days with modest probability
     */
    private void triggerRandomMarketEvent() {
        // At least two stocks are needed, so a merger always has two distinct candidates.
        if (stocks.isEmpty() || stocks.size() < 2) {
            return;
        }
        
        // Rolls 0–4 split, 5–14 bonus, 15–24 crisis and 25–29 merger. The other 70% do nothing.
        int eventRoll = RANDOM.nextInt(100);
        
        // 5% 概率：股份分割（股价减半，股份数量倍增）
        if (eventRoll < 5) {
            triggerStockSplit();
        } 
        // 10% 概率：奖金事件（股价上升）
        else if (eventRoll < 15) {
            triggerBonusEvent();
        }
        // 10% 概率：市场危机（随机股票突然下跌）
        else if (eventRoll < 25) {
            triggerCrisisEvent();
        }
        // 5% 概率：兼并事件（两股合并，旧股东兑换为新股）
        else if (eventRoll < 30 && stocks.size() >= 2) {
            triggerMergerEvent();
        }
    }
    
    /**
     * 触发股份分割事件
     * 随机选择一个股票，股价减半，所有持有者的股份数量倍增
     */
    private void triggerStockSplit() {
        if (stocks.isEmpty()) return;
        
        // 随机选择一个现货
        Optional<String> optionalStockId = stocks.keySet().stream()
            .skip(RANDOM.nextInt(stocks.size()))
            .findFirst();
        
        if (optionalStockId.isPresent()) {
            String randomStockId = optionalStockId.get();
            StockData data = stocks.get(randomStockId);
            
            if (data.getDefinition().getType() == StockType.CITY) {
                return;
            }
            
            // 将所有持有者的股份倍增
            for (PlayerPortfolio portfolio : portfolios.values()) {
                double currentShares = portfolio.getShares(randomStockId);
                if (currentShares > 0) {
                    // Remove-then-add replaces the holding with double its value, using only the
                    // portfolio's add and remove operations.
                    portfolio.removeShares(randomStockId, currentShares);
                    portfolio.addShares(randomStockId, currentShares * 2.0);  // 将股份倍增
                }
            }
            
            // 股价减半（新价格 = 当前价格 / 2）
            double newPrice = data.getCurrentPrice() / 2.0;
            // The price is halved through a ratio passed to adjustPrice. A current price of 0
            // makes this 0/0, which is NaN.
            data.adjustPrice(newPrice / (double)data.getCurrentPrice());  // 比例调整
            
            setDirty();
            LOGGER.warn("[MARKET EVENT] 📊 Stock Split: {} price halved ({}), shares doubled", 
                randomStockId, newPrice);
        }
    }
    
    /**
     * 触发奖金事件
     * 随机现货价格上升（0-30%）
     */
    private void triggerBonusEvent() {
        if (stocks.isEmpty()) return;
        
        Optional<String> optionalStockId = stocks.keySet().stream()
            .skip(RANDOM.nextInt(stocks.size()))
            .findFirst();
        
        if (optionalStockId.isPresent()) {
            String randomStockId = optionalStockId.get();
            StockData data = stocks.get(randomStockId);
            
            // 随机股价上升 0-30%
            double priceMultiplier = 1.0 + (RANDOM.nextDouble() * 0.3);
            data.adjustPrice(priceMultiplier);
            
            setDirty();
            LOGGER.warn("[MARKET EVENT] 📈 Bonus Event: {} price jumped +{}%", 
                randomStockId, String.format("%.1f", (priceMultiplier - 1.0) * 100));
        }
    }
    
    /**
     * 触发市场危机事件
     * 随机现货价格下跌 (0-20%)
     */
    private void triggerCrisisEvent() {
        if (stocks.isEmpty()) return;
        
        Optional<String> optionalStockId = stocks.keySet().stream()
            .skip(RANDOM.nextInt(stocks.size()))
            .findFirst();
        
        if (optionalStockId.isPresent()) {
            String randomStockId = optionalStockId.get();
            StockData data = stocks.get(randomStockId);
            
            // 随机股价下跌 0-20%
            double priceMultiplier = 1.0 - (RANDOM.nextDouble() * 0.2);
            // The floor of 0.1 can never bind, because the multiplier here is always at least 0.8.
            data.adjustPrice(Math.max(0.1, priceMultiplier));  // 倍数下限 0.1
            
            setDirty();
            LOGGER.warn("[MARKET EVENT] 📉 Crisis Event: {} price crashed {}%", 
                randomStockId, String.format("%.1f", (1.0 - priceMultiplier) * 100));
        }
    }
    
    /**
     * 触发兼并事件
     * 两个随机现货合并：一个吸收另一个
     * 旧股东的股份按 2:1 转换
     * 被吸收的现货消失
     */
    private void triggerMergerEvent() {
        List<String> stockIds = new ArrayList<>(stocks.keySet());
        if (stockIds.size() < 2) return;
        
        // Select two random stocks for merger
        String stock1Id = stockIds.get(RANDOM.nextInt(stockIds.size()));
        String stock2Id = stockIds.get(RANDOM.nextInt(stockIds.size()));
        
        // Ensure they're different
        if (stock1Id.equals(stock2Id)) {
            // On a collision, the next stock in list order is used instead, so the two stocks
            // always differ because there are at least two.
            stock1Id = stockIds.get((stockIds.indexOf(stock2Id) + 1) % stockIds.size());
        }
        
        StockData stock1 = stocks.get(stock1Id);
        StockData stock2 = stocks.get(stock2Id);
        
        if (stock1 == null || stock2 == null) return;

        
        // 新价格 = (股价 1 + 股价 2) / 2
        double mergedPrice = (stock1.getCurrentPrice() + stock2.getCurrentPrice()) / 2.0;
        
        // This rescales stock1 to the average of the two prices. Example: prices 100 and 300 give
        // 200, a 2.0 multiplier.
        double priceMultiplier = mergedPrice / stock1.getCurrentPrice();
        stock1.adjustPrice(priceMultiplier);
        
        // 将 stock2 的股份转换到 stock1（2:1 比例）
        for (PlayerPortfolio portfolio : portfolios.values()) {
            double stock2Shares = portfolio.getShares(stock2Id);
            if (stock2Shares > 0) {
                // Every 2 shares of the absorbed stock become 1 share of the survivor, and
                // fractions are kept.
                double convertedShares = stock2Shares / 2.0;  // 2:1 比例
                if (convertedShares > 0) {
                    portfolio.addShares(stock1Id, convertedShares);  // 添加到 stock1（支持浮点数）
                }
                portfolio.removeShares(stock2Id, stock2Shares);
            }
        }
        
        // 移除 stock2
        stocks.remove(stock2Id);
        setDirty();
        LOGGER.warn("[MARKET EVENT] 💼 Merger Event: {} absorbed {}. " +
            "Exchange rate: 2:1, New price: {}", stock1Id, stock2Id, String.format("%.0f", mergedPrice));
    }
    
    /**
     * Get all stock IDs currently registered in the market
     * 
     * @return List of stock IDs
     */
    public List<String> getAllStockIds() {
        return new ArrayList<>(stocks.keySet());
    }
    
    /**
     * Get stock data by ID
     * 
     * @param stockId Stock ID
     * @return StockData or null if not found
     */
    public StockData getStockData(String stockId) {
        return stocks.get(stockId);
    }
    
    /**
     * Check if stock exists
     * 
     * @param stockId Stock ID to check
     * @return true if stock exists
     */
    public boolean hasStock(String stockId) {
        return stocks.containsKey(stockId);
    }
    
    /**
     * Get all stocks
     */
    public Map<String, StockData> getAllStocks() {
        // A copy is returned so callers cannot add or remove stocks. The StockData objects inside
        // are shared.
        return new HashMap<>(stocks);
    }
    
    /**
     * Get stock data
     */
    @Nullable
    public StockData getStock(String stockId) {
        return stocks.get(stockId);
    }
    
    /**
     * Get player portfolio
     */
    public PlayerPortfolio getPortfolio(UUID playerUUID) {
        // This creates and stores an empty portfolio for unknown players, unlike getPlayerShares,
        // but it does not mark the data dirty.
        return portfolios.computeIfAbsent(playerUUID, k -> new PlayerPortfolio(playerUUID));
    }
    
    /**
     * Calculate buy price for stock
     * @param stockId 股票 ID
     * @param shares 购买股数
     * @return 购买价格 (long - 整个余烬币)
     */
    public long calculateBuyPrice(String stockId, double shares) {
        StockData data = stocks.get(stockId);
        if (data == null) {
            return 0L;
        }
        
        // Use LiquidityPool for city stocks
        if (stockId.startsWith("city_")) {
            LiquidityPool pool = LiquidityPoolStorage.getInstance().getPool(stockId);
            if (pool != null) {
                // 计算买入代币 0 需要花费的代币 1
                java.math.BigDecimal x = pool.getReserve0();
                java.math.BigDecimal y = pool.getReserve1();
                java.math.BigDecimal k = pool.getInvariant();
                
                java.math.BigDecimal newX = x.subtract(java.math.BigDecimal.valueOf(shares));
                if (newX.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                    // If the request drains the pool, Long.MAX_VALUE is returned, so no balance
                    // check passes.
                    return Long.MAX_VALUE;
                }
                
                java.math.BigDecimal newY = k.divide(newX, 8, java.math.RoundingMode.HALF_UP);
                // This quote has no 0.3% fee, unlike executeTrade. longValue truncates the
                // fraction.
                return newY.subtract(y).longValue();
            }
        }
        
        double basePrice = data.getCurrentPrice();
        
        // 计算滑价（更多股份 = 更高价格）
        double playerInfluence = data.getDefinition().getEffectivePlayerInfluence();
        // Slippage here is 2% per 100 shares, while the price move after the trade is 5%. Example:
        // 100 shares at price 50 and influence 1.0 cost 50 × 1.02 × 100 = 5100.
        double priceIncrease = (shares / 100.0) * 0.02 * playerInfluence;
        
        return (long)(basePrice * (1.0 + priceIncrease) * shares);
    }
    
    /**
     * Calculate sell price for stock
     * @param stockId 股票 ID
     * @param shares 卖出股数
     * @return 卖出价格 (long - 整个余烬币)
     */
    public long calculateSellPrice(String stockId, double shares) {
        StockData data = stocks.get(stockId);
        if (data == null) {
            return 0L;
        }
        
        // Use LiquidityPool for city stocks
        if (stockId.startsWith("city_")) {
            LiquidityPool pool = LiquidityPoolStorage.getInstance().getPool(stockId);
            if (pool != null) {
                // 计算卖出代币 0 获得的代币 1
                java.math.BigDecimal x = pool.getReserve0();
                java.math.BigDecimal y = pool.getReserve1();
                java.math.BigDecimal k = pool.getInvariant();
                
                java.math.BigDecimal newX = x.add(java.math.BigDecimal.valueOf(shares));
                java.math.BigDecimal newY = k.divide(newX, 8, java.math.RoundingMode.HALF_UP);
                // Adding shares to reserve0 lowers reserve1 through k. The drop is the payout,
                // without any fee.
                return y.subtract(newY).longValue();
            }
        }
        
        double basePrice = data.getCurrentPrice();
        
        // 滑价（更多股份 = 更低价格）
        double playerInfluence = data.getDefinition().getEffectivePlayerInfluence();
        double priceDecrease = (shares / 100.0) * 0.02 * playerInfluence;
        
        // With 5000+ shares at influence 1.0 the factor is zero or negative, so the quote is zero
        // or negative and callers pay nothing.
        return (long)(basePrice * (1.0 - priceDecrease) * shares);
    }

    // ===== 限价单 API =====
    
    /**
     * 按 ID 获取限价单
     */
    @Nullable
    public LimitOrder getLimitOrder(UUID orderId) {
        return limitOrders.get(orderId);
    }
}
