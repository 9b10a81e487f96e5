/*
 * Keeps world-saved market state: a price record per traded item and a record per stock with each
 * player's holdings. Both live in one saved-data instance that get fetches or creates. load
 * rebuilds it from the "prices" and "stocks" tags that save writes. Trades move a price in
 * proportion to the quantity and append it to a capped history that the trend and history queries
 * read. Each path that changes state calls setDirty so the storage writes it back, and items
 * without a record fall back to the static base table, or to 10.
 */
package com.fenravan.iv.economy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * 动态定价系统
 * 管理价格波动、市场数据和股票
 */
public class DynamicPricingSystem extends SavedData {
    /**
     * Key under which the world's data storage files this instance; with a different key, existing
     * saves would not be found and both maps would start empty.
     */
    private static final String DATA_NAME = "iv_dynamic_pricing";
    
    // 物品价格映射 (物品ID -> 价格数据)
    private final Map<String, PriceData> priceMap = new HashMap<>();
    
    // 股票映射 (股票ID -> 股票数据)
    private final Map<String, StockData> stockMap = new HashMap<>();
    
    // 基础价格表
    private static final Map<String, Long> BASE_PRICES = new HashMap<>();
    
    static {
        // Unit prices for items that have never been traded; any ID missing here is priced at 10
        // by getCurrentPrice, recordBuy and recordSell.
        BASE_PRICES.put("minecraft:oak_log", 10L);
        BASE_PRICES.put("minecraft:stone", 2L);
        BASE_PRICES.put("minecraft:iron_ingot", 50L);
        BASE_PRICES.put("minecraft:gold_ingot", 100L);
        BASE_PRICES.put("minecraft:diamond", 500L);
        BASE_PRICES.put("minecraft:wheat", 5L);
        BASE_PRICES.put("minecraft:coal", 8L);
        BASE_PRICES.put("minecraft:emerald", 200L);
    }
    
    public DynamicPricingSystem() {
        super();
    }
    
    /**
     * Used by the factory in get when saved data exists; each key of the "prices" and "stocks"
     * compounds becomes a map key, and a missing compound reads as empty, so that map stays empty.
     */
    public static DynamicPricingSystem load(CompoundTag tag, HolderLookup.Provider provider) {
        DynamicPricingSystem system = new DynamicPricingSystem();
        
        // 加载价格数据
        CompoundTag pricesTag = tag.getCompound("prices");
        for (String key : pricesTag.getAllKeys()) {
            CompoundTag dataTag = pricesTag.getCompound(key);
            PriceData data = PriceData.fromNBT(dataTag);
            system.priceMap.put(key, data);
        }
        
        // 加载股票数据
        CompoundTag stocksTag = tag.getCompound("stocks");
        for (String key : stocksTag.getAllKeys()) {
            CompoundTag dataTag = stocksTag.getCompound(key);
            StockData data = StockData.fromNBT(dataTag);
            system.stockMap.put(key, data);
        }
        
        return system;
    }
    
    /**
     * 从服务器世界获取定价系统
     */
    public static DynamicPricingSystem get(ServerLevel level) {
        // Returns the instance already held for this level, otherwise builds one through load when
        // a saved file exists or through the no-argument constructor when it does not.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(
                DynamicPricingSystem::new,
                DynamicPricingSystem::load
            ),
            DATA_NAME
        );
    }
    
    /**
     * Writes each map under the same tag names and keys that load reads back, one sub-compound per
     * item or stock ID.
     */
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // 保存价格数据
        CompoundTag pricesTag = new CompoundTag();
        for (Map.Entry<String, PriceData> entry : priceMap.entrySet()) {
            pricesTag.put(entry.getKey(), entry.getValue().toNBT());
        }
        tag.put("prices", pricesTag);
        
        // 保存股票数据
        CompoundTag stocksTag = new CompoundTag();
        for (Map.Entry<String, StockData> entry : stockMap.entrySet()) {
            stocksTag.put(entry.getKey(), entry.getValue().toNBT());
        }
        tag.put("stocks", stocksTag);
        
        return tag;
    }
    
    // ==================== 价格管理 ====================
    
    /**
     * 获取物品当前价格
     */
    public long getCurrentPrice(String itemId) {
        // A traded item's record wins over the table; for example, an untraded "minecraft:diamond"
        // returns 500, and an unknown ID returns 10.
        PriceData data = priceMap.get(itemId);
        if (data != null) {
            return data.currentPrice;
        }
        
        // 使用基础价格
        return BASE_PRICES.getOrDefault(itemId, 10L);
    }
    
    /**
     * 获取物品堆叠的总价
     */
    public long getCurrentPrice(ItemStack stack) {
        // The key is whatever Item.toString() yields, and the result is unit price times stack
        // size, e.g. 16 items at 50 give 800.
        String itemId = stack.getItem().toString();
        return getCurrentPrice(itemId) * stack.getCount();
    }
    
    /**
     * 记录购买（增加需求，推高价格）
     */
    public void recordBuy(String itemId, int quantity, long totalPrice) {
        // The record is created on first trade at the base price, and its history is seeded with
        // that price.
        PriceData data = priceMap.computeIfAbsent(itemId, k -> new PriceData(BASE_PRICES.getOrDefault(k, 10L)));
        
        // 购买推高价格
        double priceIncrease = (quantity / 64.0) * 0.05;  // 每64个物品增加5%
        // Example: buying 32 at 100 gives factor 1.025, so 102 after the cast truncates 102.5;
        // buying 1 at 10 gives 10.0078, which truncates back to 10, so small trades on cheap items
        // may not move the price.
        data.currentPrice = (long) (data.currentPrice * (1 + priceIncrease));
        data.addHistoryPoint(data.currentPrice);
        
        // Demand and supply only accumulate raw quantities and are saved with the record; pricing
        // here reads neither.
        data.demand += quantity;
        
        setDirty();
    }
    
    /**
     * 记录出售（增加供给，压低价格）
     */
    public void recordSell(String itemId, int quantity, long totalPrice) {
        PriceData data = priceMap.computeIfAbsent(itemId, k -> new PriceData(BASE_PRICES.getOrDefault(k, 10L)));
        
        // 出售压低价格
        double priceDecrease = (quantity / 64.0) * 0.05;  // 每64个物品减少5%
        // Example: selling 64 at 100 gives 95. From 1280 items upward the factor reaches zero or
        // below, so the result is 0 or negative until the floor below lifts it.
        data.currentPrice = (long) (data.currentPrice * (1 - priceDecrease));
        
        // 确保价格不会低于基础价格的10%
        long basePrice = BASE_PRICES.getOrDefault(itemId, 10L);
        // The floor uses the static base price, not data.basePrice. An unlisted item with base 10
        // floors at 1, and stone with base 2 also floors at 1 rather than 0.
        data.currentPrice = Math.max(data.currentPrice, Math.max(1L, basePrice / 10));
        
        // The history gets the already floored value, so it never holds the zero or negative
        // intermediate.
        data.addHistoryPoint(data.currentPrice);
        
        data.supply += quantity;
        
        setDirty();
    }
    
    /**
     * 获取物品的价格历史
     */
    public List<Long> getPriceHistory(String itemId) {
        PriceData data = priceMap.get(itemId);
        // A copy is returned, so callers cannot change the stored history; an item without a
        // record yields an empty list.
        return data != null ? new ArrayList<>(data.priceHistory) : new ArrayList<>();
    }
    
    /**
     * 获取价格趋势（过去10个数据点）
     * @return 正值表示上涨，负值表示下跌，0表示稳定
     */
    public double getPriceTrend(String itemId) {
        PriceData data = priceMap.get(itemId);
        // With fewer than two points, no change can be measured, so the trend is flat.
        if (data == null || data.priceHistory.size() < 2) {
            return 0.0;
        }
        
        int size = data.priceHistory.size();
        // The older point is the tenth from last, or the first when the history is shorter: with
        // 15 points, indices 5 and 14 are compared. A move from 100 to 110 returns 10.0, a
        // percentage.
        long oldPrice = data.priceHistory.get(Math.max(0, size - 10));
        long newPrice = data.priceHistory.get(size - 1);
        
        return (newPrice - oldPrice) / (double) oldPrice * 100.0;
    }
    
    // ==================== 股票市场 ====================
    
    /**
     * 获取股票价格
     */
    public long getStockPrice(String stockId) {
        StockData data = stockMap.get(stockId);
        // 1000 matches the price that buyStock gives a stock it creates on demand.
        return data != null ? data.currentPrice : 1000L;
    }
    
    /**
     * 买入股票
     */
    public boolean buyStock(String stockId, int shares, java.util.UUID playerUUID) {
        // Buying an unknown stock creates it at 1000, with its name set to its ID; this method
        // returns true on every path.
        StockData data = stockMap.computeIfAbsent(stockId, k -> new StockData(k, 1000L));
        
        // 推高股价
        double priceIncrease = (shares / 100.0) * 0.02;  // 每100股增加2%
        // Example: 50 shares at 1000 gives factor 1.01, so 1010; the shares are then added to the
        // player's existing holding.
        data.currentPrice = (long) (data.currentPrice * (1 + priceIncrease));
        
        // 记录持股
        data.shareholders.merge(playerUUID, shares, Integer::sum);
        
        data.addHistoryPoint(data.currentPrice);
        
        setDirty();
        return true;
    }
    
    /**
     * 卖出股票
     */
    public boolean sellStock(String stockId, int shares, java.util.UUID playerUUID) {
        StockData data = stockMap.get(stockId);
        // Selling needs an existing stock and at least the requested number of shares held;
        // otherwise false is returned and nothing changes or is marked dirty.
        if (data == null) return false;
        
        // 检查持股
        int owned = data.shareholders.getOrDefault(playerUUID, 0);
        if (owned < shares) return false;
        
        // 压低股价
        double priceDecrease = (shares / 100.0) * 0.02;
        // Example: 100 shares at 1000 gives 980. Unlike the random update, no minimum is applied
        // here, and a holding sold down to zero stays in the map as 0.
        data.currentPrice = (long) (data.currentPrice * (1 - priceDecrease));
        
        // 更新持股
        data.shareholders.put(playerUUID, owned - shares);
        
        data.addHistoryPoint(data.currentPrice);
        
        setDirty();
        return true;
    }
    
    /**
     * 获取玩家持股数量
     */
    public int getPlayerShares(String stockId, java.util.UUID playerUUID) {
        StockData data = stockMap.get(stockId);
        // Zero covers both an unknown stock and a player with no entry.
        return data != null ? data.shareholders.getOrDefault(playerUUID, 0) : 0;
    }
    
    /**
     * 获取所有股票ID
     */
    public List<String> getAllStocks() {
        // A copy of the keys, so callers cannot add or remove stocks through it.
        return new ArrayList<>(stockMap.keySet());
    }
    
    /**
     * 创建新股票
     */
    public void createStock(String stockId, String name, long initialPrice) {
        // An existing ID is left untouched, so calling this again never resets a stock's price,
        // name or holders.
        if (!stockMap.containsKey(stockId)) {
            StockData data = new StockData(stockId, initialPrice);
            data.name = name;
            stockMap.put(stockId, data);
            setDirty();
        }
    }
    
    /**
     * 自动更新股票价格（基于市场波动）
     */
    public void updateStockPrices() {
        // Each stock moves by a random factor in [-2%, +2%): with a random value of 0.75, 1000
        // becomes 1010. Prices are then floored at 100, and setDirty runs even when there are no
        // stocks.
        for (StockData data : stockMap.values()) {
            // 随机波动：-2% ~ +2%
            double change = (Math.random() - 0.5) * 0.04;
            data.currentPrice = (long) (data.currentPrice * (1 + change));
            
            // 确保最低价格
            data.currentPrice = Math.max(data.currentPrice, 100L);
            
            data.addHistoryPoint(data.currentPrice);
        }
        
        setDirty();
    }
    
    // ==================== 内部数据类 ====================
    
    private static class PriceData {
        /**
         * Mutable per-item record owned by priceMap; the fields are package-visible and changed
         * directly by the outer class.
         */
        long currentPrice;
        long basePrice;
        int supply = 0;
        int demand = 0;
        List<Long> priceHistory = new ArrayList<>();
        
        PriceData(long basePrice) {
            this.basePrice = basePrice;
            this.currentPrice = basePrice;
            priceHistory.add(basePrice);
        }
        
        /**
         * Keeps at most 100 points by dropping the oldest, so the trend window and the saved list
         * stay bounded.
         */
        void addHistoryPoint(long price) {
            priceHistory.add(price);
            
            // 保留最近100个数据点
            if (priceHistory.size() > 100) {
                priceHistory.remove(0);
            }
        }
        
        /**
         * Each history point is wrapped in its own compound under "price", which is why fromNBT
         * reads the list with element type 10, the NBT compound type.
         */
        CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("currentPrice", currentPrice);
            tag.putLong("basePrice", basePrice);
            tag.putInt("supply", supply);
            tag.putInt("demand", demand);
            
            // 保存价格历史
            net.minecraft.nbt.ListTag historyTag = new net.minecraft.nbt.ListTag();
            for (Long price : priceHistory) {
                CompoundTag priceTag = new CompoundTag();
                priceTag.putLong("price", price);
                historyTag.add(priceTag);
            }
            tag.put("history", historyTag);
            
            return tag;
        }
        
        static PriceData fromNBT(CompoundTag tag) {
            long basePrice = tag.getLong("basePrice");
            // The constructor seeds history with the base price, so the clear below is needed;
            // without it, the base price would appear twice at the front after each load.
            PriceData data = new PriceData(basePrice);
            
            data.currentPrice = tag.getLong("currentPrice");
            data.supply = tag.getInt("supply");
            data.demand = tag.getInt("demand");
            
            // 加载价格历史
            net.minecraft.nbt.ListTag historyTag = tag.getList("history", 10);
            data.priceHistory.clear();
            for (int i = 0; i < historyTag.size(); i++) {
                CompoundTag priceTag = historyTag.getCompound(i);
                data.priceHistory.add(priceTag.getLong("price"));
            }
            
            return data;
        }
    }
    
    /**
     * Per-stock record owned by stockMap, holding the price, display name, each player UUID's
     * share count and a price history capped like PriceData's.
     */
    private static class StockData {
        String stockId;
        String name;
        long currentPrice;
        Map<java.util.UUID, Integer> shareholders = new HashMap<>();
        List<Long> priceHistory = new ArrayList<>();
        
        StockData(String stockId, long initialPrice) {
            this.stockId = stockId;
            this.name = stockId;
            this.currentPrice = initialPrice;
            priceHistory.add(initialPrice);
        }
        
        void addHistoryPoint(long price) {
            priceHistory.add(price);
            
            if (priceHistory.size() > 100) {
                priceHistory.remove(0);
            }
        }
        
        CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putString("stockId", stockId);
            tag.putString("name", name);
            tag.putLong("currentPrice", currentPrice);
            
            // 保存持股数据
            CompoundTag shareholdersTag = new CompoundTag();
            for (Map.Entry<java.util.UUID, Integer> entry : shareholders.entrySet()) {
                // UUID keys are stored as their string form and parsed back with UUID.fromString
                // in fromNBT, where a malformed key throws IllegalArgumentException.
                shareholdersTag.putInt(entry.getKey().toString(), entry.getValue());
            }
            tag.put("shareholders", shareholdersTag);
            
            // 保存价格历史
            net.minecraft.nbt.ListTag historyTag = new net.minecraft.nbt.ListTag();
            for (Long price : priceHistory) {
                CompoundTag priceTag = new CompoundTag();
                priceTag.putLong("price", price);
                historyTag.add(priceTag);
            }
            tag.put("history", historyTag);
            
            return tag;
        }
        
        static StockData fromNBT(CompoundTag tag) {
            String stockId = tag.getString("stockId");
            // The saved current price is passed as the initial price so the constructor sets it
            // directly; the seeded history point is then replaced by the saved list.
            long initialPrice = tag.getLong("currentPrice");
            
            StockData data = new StockData(stockId, initialPrice);
            data.name = tag.getString("name");
            
            // 加载持股数据
            CompoundTag shareholdersTag = tag.getCompound("shareholders");
            for (String key : shareholdersTag.getAllKeys()) {
                java.util.UUID uuid = java.util.UUID.fromString(key);
                int shares = shareholdersTag.getInt(key);
                data.shareholders.put(uuid, shares);
            }
            
            // 加载价格历史
            net.minecraft.nbt.ListTag historyTag = tag.getList("history", 10);
            data.priceHistory.clear();
            for (int i = 0; i < historyTag.size(); i++) {
                CompoundTag priceTag = historyTag.getCompound(i);
                data.priceHistory.add(priceTag.getLong("price"));
            }
            
            return data;
        }
    }
}
