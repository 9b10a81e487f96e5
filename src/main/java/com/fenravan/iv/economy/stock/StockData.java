/*
 * Runtime market state for one stock: current price, shares still available, traded volume and buy
 * and sell counts. It also keeps four rolling price histories of growing coarseness, and a current
 * news item with an archive. Each recordPricePoint call advances four counters, and a history gets
 * the current price each time its counter reaches its interval. toNBT saves everything, counters
 * included, so sampling resumes mid-interval after loading. fromNBT first resolves the definition
 * from the built-in lists, from saved city data, or from a fallback, then restores every field.
 */
package com.fenravan.iv.economy.stock;

import com.fenravan.iv.world.item.stock.StockType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

public class StockData {
    private final StockDefinition definition;
    private long currentPrice;
    private double availableShares;

    /**
     * Each window starts with five copies of the base price so it has points before the first
     * sample, and is capped at 60, 24, 28 and 30 entries respectively.
     */
    private final LinkedList<Long> history1h = new LinkedList<>();
    private final LinkedList<Long> history24h = new LinkedList<>();
    private final LinkedList<Long> history7d = new LinkedList<>();
    private final LinkedList<Long> history30d = new LinkedList<>();

    private double totalVolume = 0.0;
    private int buyTransactions = 0;
    private int sellTransactions = 0;
    
    // Timer für verschiedene Aktualisierungsintervalle
    private int count1m = 0;
    /**
     * Count recordPricePoint calls since the last sample of the matching history; each resets to 0
     * when its threshold is reached.
     */
    private int count1h = 0;
    private int count6h = 0;
    private int count24h = 0;
    
    // Daily update tracking
    private long lastDailyPriceUpdate = 0;

    /**
     * Latest news item, or null before any addNews. Older items live in newsArchive, newest first.
     */
    private CityNews currentNews = null;
    private final List<CityNews> newsArchive = new ArrayList<>();

    public StockData(StockDefinition definition) {
        this.definition = definition;
        this.currentPrice = definition.getBasePrice();
        this.availableShares = definition.getTotalSupply();

        for (int i = 0; i < 5; i++) {
            this.history1h.add(currentPrice);
            this.history24h.add(currentPrice);
            this.history7d.add(currentPrice);
            this.history30d.add(currentPrice);
        }
    }

    /**
     * The previous current item moves to the front of the archive, and the last entry is dropped
     * when the size passes 50, so this method never grows the archive beyond 50. On the first call
     * there is nothing to archive.
     */
    public void addNews(CityNews news) {
        if (this.currentNews != null) {
            this.newsArchive.add(0, this.currentNews);
            if (this.newsArchive.size() > 50) {
                this.newsArchive.remove(this.newsArchive.size() - 1);
            }
        }
        this.currentNews = news;
    }

    @Nullable
    public CityNews getCurrentNews() { return currentNews; }
    /**
     * Returns a copy, so callers cannot change the stored archive.
     */
    public List<CityNews> getNewsArchive() { return new ArrayList<>(newsArchive); }

    public StockDefinition getDefinition() {
        return definition;
    }

    public long getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(long price) {
        this.currentPrice = price;
    }

    public double getAvailableShares() {
        return availableShares;
    }

    public void setAvailableShares(double shares) {
        this.availableShares = shares;
    }

    /**
     * Scales the price and truncates toward zero, then floors it at a hundredth of the base price,
     * but not below 1. Example: base 1000, price 12, multiplier 0.5 gives 6; the floor is max(1,
     * 10) = 10, so the price becomes 10.
     */
    public void adjustPrice(double multiplier) {
        this.currentPrice = (long) (this.currentPrice * multiplier);
        long minPrice = Math.max(1, definition.getBasePrice() / 100);
        this.currentPrice = Math.max(this.currentPrice, minPrice);
    }
    
    /**
     * Tracks when daily price update was applied
     */
    public long getLastDailyPriceUpdate() {
        return lastDailyPriceUpdate;
    }
    
    public void setLastDailyPriceUpdate(long tick) {
        this.lastDailyPriceUpdate = tick;
    }

    /**
     * Example: on the 60th call count1m reaches 60, the current price is appended to history1h and
     * count1m resets to 0. count1h keeps counting until 3600.
     */
    public void recordPricePoint() {
        count1m++;
        count1h++;
        count6h++;
        count24h++;

        if (count1m >= 60) {
            history1h.add(this.currentPrice);
            // Removing from the front drops the oldest point; one removal per append keeps the
            // size at the cap once reached.
            if (history1h.size() > 60) history1h.removeFirst();
            count1m = 0;
        }

        if (count1h >= 3600) {
            history24h.add(this.currentPrice);
            if (history24h.size() > 24) history24h.removeFirst();
            count1h = 0;
        }

        if (count6h >= 21600) {
            history7d.add(this.currentPrice);
            if (history7d.size() > 28) history7d.removeFirst();
            count6h = 0;
        }

        if (count24h >= 86400) {
            history30d.add(this.currentPrice);
            if (history30d.size() > 30) history30d.removeFirst();
            count24h = 0;
        }
    }

    /**
     * Timeframe 0 to 3 selects the 1h, 24h, 7d or 30d window as a copy; any other value gives an
     * empty list.
     */
    public List<Long> getPriceHistory(int timeframe) {
        return switch (timeframe) {
            case 0 -> new ArrayList<>(history1h);
            case 1 -> new ArrayList<>(history24h);
            case 2 -> new ArrayList<>(history7d);
            case 3 -> new ArrayList<>(history30d);
            default -> new ArrayList<>();
        };
    }

    /**
     * Volume grows by the share amount for buys and sells alike; only the transaction counters
     * tell the directions apart.
     */
    public void recordTransaction(double shares, boolean isBuy) {
        totalVolume += shares;
        if (isBuy) buyTransactions++;
        else sellTransactions++;
    }

    public double getTotalVolume() {
        return totalVolume;
    }

    public String getName() {
        return definition.getName();
    }

    public StockType getType() {
        return definition.getType();
    }

    /**
     * Copies the window into a new list, converting each long price to a double.
     */
    public List<Double> getHistory1h() {
        List<Double> result = new ArrayList<>();
        for (Long price : history1h) result.add(price.doubleValue());
        return result;
    }

    public List<Double> getHistory24h() {
        List<Double> result = new ArrayList<>();
        for (Long price : history24h) result.add(price.doubleValue());
        return result;
    }

    public List<Double> getHistory7d() {
        List<Double> result = new ArrayList<>();
        for (Long price : history7d) result.add(price.doubleValue());
        return result;
    }

    public List<Double> getHistory30d() {
        List<Double> result = new ArrayList<>();
        for (Long price : history30d) result.add(price.doubleValue());
        return result;
    }

    /**
     * Definitions for city stocks are not in the built-in lists, so their name and supply are
     * saved here for fromNBT to rebuild them.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("stockId", definition.getStockId());
        if (definition.getStockId().startsWith("city_")) {
            tag.putString("defName", definition.getName());
            tag.putLong("defSupply", definition.getTotalSupply());
        }

        tag.putLong("currentPrice", currentPrice);
        tag.putDouble("avail", availableShares);
        tag.putDouble("totalVolume", totalVolume);
        tag.putInt("buyTransactions", buyTransactions);
        tag.putInt("sellTransactions", sellTransactions);

        tag.putInt("c1m", count1m);
        tag.putInt("c1h", count1h);
        tag.putInt("c6h", count6h);
        tag.putInt("c24h", count24h);
        
        // Save daily price update tracking for persistence
        tag.putLong("lastDailyPriceUpdate", lastDailyPriceUpdate);

        // Each point is stored as a compound holding its price under "p", matching what
        // deserializeHistory reads.
        tag.put("h1h", serializeHistory(history1h));
        tag.put("h24h", serializeHistory(history24h));
        tag.put("h7d", serializeHistory(history7d));
        tag.put("h30d", serializeHistory(history30d));

        if (currentNews != null) {
            tag.put("currentNews", currentNews.toNBT());
        }

        // The archive is written newest first and read back in the same order.
        ListTag archiveTag = new ListTag();
        for (CityNews news : newsArchive) {
            archiveTag.add(news.toNBT());
        }
        tag.put("newsArchive", archiveTag);

        return tag;
    }

    private ListTag serializeHistory(LinkedList<Long> history) {
        ListTag list = new ListTag();
        for (Long price : history) {
            CompoundTag pt = new CompoundTag();
            pt.putLong("p", price);
            list.add(pt);
        }
        return list;
    }

    /**
     * The definition is chosen in order: a built-in stock by id; then, for a city stock with saved
     * "defName", a rebuilt definition; otherwise findDefinition's result; and when nothing
     * matches, a fictional fallback.
     */
    public static StockData fromNBT(CompoundTag tag) {
        String stockId = tag.getString("stockId");
        StockDefinition definition = findDefinition(stockId);
        if (stockId.startsWith("city_") && tag.contains("defName")) {
            // Rebuilt with base price 1 and multiplier 1.0. With base price 1, adjustPrice's floor
            // is max(1, 0) = 1.
            definition = new StockDefinition(stockId, tag.getString("defName"), StockType.CITY, 1, tag.getLong("defSupply"), 1.0);
        }
        if (definition == null) {
            // Unknown ids load as a fictional stock named after its id, with base price 1000 and
            // the default supply.
            definition = new StockDefinition(stockId, stockId, StockType.FICTIONAL, 1000, 1.0);
        }

        // The constructor seeds histories with the base price; the saved price and fields then
        // overwrite them, and deserializeHistory replaces each window.
        StockData data = new StockData(definition);
        data.currentPrice = tag.getLong("currentPrice");
        data.availableShares = tag.getDouble("avail");
        data.totalVolume = tag.getDouble("totalVolume");
        data.buyTransactions = tag.getInt("buyTransactions");
        data.sellTransactions = tag.getInt("sellTransactions");

        data.count1m = tag.getInt("c1m");
        data.count1h = tag.getInt("c1h");
        data.count6h = tag.getInt("c6h");
        data.count24h = tag.getInt("c24h");
        
        // Restore daily price update tracking
        data.lastDailyPriceUpdate = tag.getLong("lastDailyPriceUpdate");

        // Type 10 is the compound tag id; getList returns an empty list when the stored elements
        // have another type.
        deserializeHistory(tag.getList("h1h", 10), data.history1h, data.currentPrice);
        deserializeHistory(tag.getList("h24h", 10), data.history24h, data.currentPrice);
        deserializeHistory(tag.getList("h7d", 10), data.history7d, data.currentPrice);
        deserializeHistory(tag.getList("h30d", 10), data.history30d, data.currentPrice);

        if (tag.contains("currentNews")) {
            data.currentNews = CityNews.fromNBT(tag.getCompound("currentNews"));
        }

        // clear drops nothing loaded yet; the archive stays empty when the key is absent.
        if (tag.contains("newsArchive")) {
            ListTag arc = tag.getList("newsArchive", 10);
            data.newsArchive.clear();
            for (int i=0; i<arc.size(); i++) {
                data.newsArchive.add(CityNews.fromNBT(arc.getCompound(i)));
            }
        }

        return data;
    }

    /**
     * A window that loads with fewer than two points is refilled with five copies of the loaded
     * current price. Example: one saved point at 700 with a current price of 900 becomes five
     * points of 900.
     */
    private static void deserializeHistory(ListTag list, LinkedList<Long> history, long currentPrice) {
        history.clear();
        for (int i = 0; i < list.size(); i++) {
            history.add(list.getCompound(i).getLong("p"));
        }
        if (history.size() < 2) {
            history.clear();
            for (int i = 0; i < 5; i++) history.add(currentPrice);
        }
    }

    /**
     * Searches resource stocks, then fictional ones, by exact id. Any other "city_" id gets a
     * generic city definition with base price 1000 and the default supply; all other ids give
     * null.
     */
    @Nullable
    private static StockDefinition findDefinition(String stockId) {
        for (StockDefinition def : StockDefinition.getAllResourceStocks()) {
            if (def.getStockId().equals(stockId)) return def;
        }
        for (StockDefinition def : StockDefinition.getAllFictionalStocks()) {
            if (def.getStockId().equals(stockId)) return def;
        }
        if (stockId.startsWith("city_")) {
            return new StockDefinition(stockId, "Stadt AG", StockType.CITY, 1000, 1.0);
        }
        return null;
    }
}
