/*
 * Models a two-token pool that prices swaps by keeping the product of its reserves constant, using
 * exact BigDecimal arithmetic rounded HALF_UP to a fixed number of decimals. Each swap or mining
 * deposit changes the reserves, recomputes the invariant from them and then calls updatePrices.
 * updatePrices refreshes both price ratios and appends a point to a bounded in-memory history.
 * calculatePriceImpact and getMinimumAmountOut are read-only quotes over the same state. toNBT and
 * fromNBT convert the pool to and from a Minecraft compound tag, storing numbers as strings and
 * keeping only the newest 100 history points.
 */
package com.fenravan.iv.crypto.liquidity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Liquidity Pool using Constant Product Formula (x * y = k)
 */
public class LiquidityPool {
    
    private final String poolId;
    private final String token0Id;
    private final String token1Id;
    
    // Reserves (in Fixed Point / BigDecimal for exactness)
    private BigDecimal reserve0; // Token 0 reserve
    private BigDecimal reserve1; // Token 1 reserve
    private BigDecimal invariant; // k = reserve0 * reserve1

    // Fee configuration
    private static final BigDecimal FEE_PERCENT = new BigDecimal("0.003"); // 0.3%
    /**
     * Fee part of each token0 input; it is counted here and never added to reserve0, so reserve0
     * grows only by the input minus the fee.
     */
    private BigDecimal accumulatedFees0 = BigDecimal.ZERO;
    /**
     * Same for token1 inputs, added by swapToken1ForToken0.
     */
    private BigDecimal accumulatedFees1 = BigDecimal.ZERO;
    
    // Price tracking
    private BigDecimal price0In1; // Price of token0 in terms of token1
    private BigDecimal price1In0; // Price of token1 in terms of token0
    
    // Tracking and Metrics
    private long lastUpdateTime;
    /**
     * Scale for reserve rounding, every division and returned amounts; with 2, an output of
     * 90.6612 comes back as 90.66.
     */
    private int decimals;

    // Pump Logic & Growth modes
    public enum GrowthMode {
        CONSERVATIVE, // Slower price movements
        MODERATE,     // Normal growth
        PUMP         // Rapid price increase
    }
    
    /**
     * Default mode; setGrowthMode changes it and toNBT stores it by enum name.
     */
    private GrowthMode growthMode = GrowthMode.MODERATE;
    /**
     * Multiplier set alongside the mode by setGrowthMode: 0.8, 1 or 1.5.
     */
    private BigDecimal growthModifier = BigDecimal.ONE;

    // Historical data for charts
    private final LinkedList<PricePoint> priceHistory = new LinkedList<>();

    /**
     * Rounds both initial reserves to decimals and sets k from them. When both reserves are
     * positive it also records the first prices and history point; with a zero reserve the price
     * fields stay null.
     */
    public LiquidityPool(String poolId, String token0Id, String token1Id, BigDecimal initialReserve0, BigDecimal initialReserve1, int decimals) {
        this.poolId = poolId;
        this.token0Id = token0Id;
        this.token1Id = token1Id;
        this.decimals = decimals;
        
        this.reserve0 = initialReserve0.setScale(decimals, RoundingMode.HALF_UP);
        this.reserve1 = initialReserve1.setScale(decimals, RoundingMode.HALF_UP);
        
        this.invariant = reserve0.multiply(reserve1);
        this.lastUpdateTime = System.currentTimeMillis();
        
        updatePrices();
    }

    /**
     * Prices are plain reserve ratios: reserve0 1000 and reserve1 1100 give price0In1 = 1.10 and
     * price1In0 = 0.91 at two decimals. When either reserve is zero or negative, the prices, the
     * timestamp and the history all keep their previous values.
     */
    private void updatePrices() {
        if (reserve0.compareTo(BigDecimal.ZERO) > 0 && reserve1.compareTo(BigDecimal.ZERO) > 0) {
            // Using price ratios mapping directly
            this.price0In1 = reserve1.divide(reserve0, decimals, RoundingMode.HALF_UP);
            this.price1In0 = reserve0.divide(reserve1, decimals, RoundingMode.HALF_UP);
            this.lastUpdateTime = System.currentTimeMillis();
            recordPricePoint();
        }
    }

    /**
     * Calculates the output amount for a swap taking into account fees and slippage.
     * k = x * y -> k = (x + dx) * (y - dy)
     */
    public BigDecimal swapToken0ForToken1(BigDecimal amountIn) {
        // Zero or negative input quotes nothing and leaves the pool untouched.
        if (amountIn.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;

        // Worked example with reserves 1000/1000 and two decimals: input 100 gives fee 0.300, so
        // 99.700 enters the pool. reserve0 becomes 1099.700 and k / 1099.700 rounds to 909.34, so
        // the caller receives 90.66.
        BigDecimal fee = amountIn.multiply(FEE_PERCENT);
        BigDecimal amountInAfterFee = amountIn.subtract(fee);

        BigDecimal newReserve0 = reserve0.add(amountInAfterFee);
        // Solve for dy: y = k / x_new. dy = y_old - y_new
        BigDecimal newReserve1 = invariant.divide(newReserve0, decimals, RoundingMode.HALF_UP);
        BigDecimal amountOut = reserve1.subtract(newReserve1);

        if (amountOut.compareTo(reserve1) > 0) {
            // Prevent draining the pool
            amountOut = reserve1.subtract(BigDecimal.ONE); 
        }
        
        // Rounding can leave no output for tiny inputs; returning here skips the state change, so
        // neither the reserves nor the fees record the input.
        if (amountOut.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;

        // State transition
        this.reserve0 = newReserve0;
        this.reserve1 = reserve1.subtract(amountOut);
        // k is recomputed from the rounded reserves instead of kept, so it moves with rounding; in
        // the example above 1099.700 * 909.34 is about 1000001.2, not 1000000.
        this.invariant = reserve0.multiply(reserve1);
        this.accumulatedFees0 = accumulatedFees0.add(fee);

        // Runs only after reserves, k and fees are all updated, so the recorded history point
        // matches the new state.
        updatePrices();
        return amountOut.setScale(decimals, RoundingMode.HALF_UP);
    }

    /**
     * Mirror of swapToken0ForToken1 with the roles swapped: the input enters reserve1, the output
     * leaves reserve0 and the fee goes to accumulatedFees1.
     */
    public BigDecimal swapToken1ForToken0(BigDecimal amountIn) {
        if (amountIn.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;

        BigDecimal fee = amountIn.multiply(FEE_PERCENT);
        BigDecimal amountInAfterFee = amountIn.subtract(fee);

        BigDecimal newReserve1 = reserve1.add(amountInAfterFee);
        BigDecimal newReserve0 = invariant.divide(newReserve1, decimals, RoundingMode.HALF_UP);
        BigDecimal amountOut = reserve0.subtract(newReserve0);

        if (amountOut.compareTo(reserve0) > 0) {
            amountOut = reserve0.subtract(BigDecimal.ONE);
        }

        if (amountOut.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;

        // State transition
        this.reserve1 = newReserve1;
        this.reserve0 = reserve0.subtract(amountOut);
        this.invariant = reserve0.multiply(reserve1);
        this.accumulatedFees1 = accumulatedFees1.add(fee);

        updatePrices();
        return amountOut.setScale(decimals, RoundingMode.HALF_UP);
    }

    /**
     * Quotes the relative shortfall of a swap's output against the current spot price, without
     * changing any state. The result is a fraction with four decimals and includes the 0.3% fee:
     * with reserves 1000/1000 and input 100, an expected 100 against 90.66 out gives 0.0934. Zero
     * input returns zero.
     */
    public BigDecimal calculatePriceImpact(BigDecimal amountIn, boolean isToken0) {
        BigDecimal fee = amountIn.multiply(FEE_PERCENT);
        BigDecimal amountAfterFee = amountIn.subtract(fee);
        
        // true quotes token0 in and token1 out; false quotes the reverse using price1In0.
        if (isToken0) {
            BigDecimal newReserve0 = reserve0.add(amountAfterFee);
            BigDecimal newReserve1 = invariant.divide(newReserve0, decimals, RoundingMode.HALF_UP);
            BigDecimal amountOut = reserve1.subtract(newReserve1);
            
            BigDecimal expectedAmount = amountIn.multiply(price0In1);
            if (expectedAmount.compareTo(BigDecimal.ZERO) > 0) {
                return expectedAmount.subtract(amountOut).divide(expectedAmount, 4, RoundingMode.HALF_UP);
            }
        } else {
            BigDecimal newReserve1 = reserve1.add(amountAfterFee);
            BigDecimal newReserve0 = invariant.divide(newReserve1, decimals, RoundingMode.HALF_UP);
            BigDecimal amountOut = reserve0.subtract(newReserve0);

            BigDecimal expectedAmount = amountIn.multiply(price1In0);
            if (expectedAmount.compareTo(BigDecimal.ZERO) > 0) {
                return expectedAmount.subtract(amountOut).divide(expectedAmount, 4, RoundingMode.HALF_UP);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Scales an amount by 0.8, 1 or 2.0 according to the current growth mode and rounds the result
     * to decimals.
     */
    private BigDecimal applyGrowthModeModifier(BigDecimal amount, boolean isBuy) {
        BigDecimal modifier = switch (growthMode) {
            case CONSERVATIVE -> new BigDecimal("0.8"); // 20% slower
            case MODERATE -> BigDecimal.ONE;
            case PUMP -> new BigDecimal("2.0"); // 2x velocity
        };
        return amount.multiply(modifier).setScale(decimals, RoundingMode.HALF_UP);
    }

    /**
     * Sets the mode and growthModifier in one call so the two stay matched.
     */
    public void setGrowthMode(GrowthMode mode) {
        this.growthMode = mode;
        this.growthModifier = switch (mode) {
            case CONSERVATIVE -> new BigDecimal("0.8");
            case MODERATE -> BigDecimal.ONE;
            case PUMP -> new BigDecimal("1.5");
        };
    }

    /**
     * slippageTolerance is a fraction, not a percent: output 90.66 with tolerance 0.01 gives 90.66
     * - 0.9066 = 89.7534, which rounds to 89.75 at two decimals.
     */
    public BigDecimal getMinimumAmountOut(BigDecimal amountOut, BigDecimal slippageTolerance) {
        // Apply slippage protection: minAmount = amount * (1 - slippage)
        BigDecimal reduction = amountOut.multiply(slippageTolerance);
        return amountOut.subtract(reduction).setScale(decimals, RoundingMode.HALF_UP);
    }

    /**
     * Snapshots the current time, price0In1 and both reserves as doubles. Once the list passes
     * 10000 entries the oldest entry is dropped, so it never holds more than 10000.
     */
    private void recordPricePoint() {
        long now = System.currentTimeMillis();
        priceHistory.addLast(new PricePoint(now, price0In1.doubleValue(), reserve0.doubleValue(), reserve1.doubleValue()));
        // Limit history to avoid memory bloat
        if (priceHistory.size() > 10000) {
            priceHistory.removeFirst();
        }
    }

    /**
     * Returns the newest limit points, oldest first, in a new list. A limit above the size returns
     * everything; a limit of zero or less returns an empty list.
     */
    public List<PricePoint> getPriceHistory(int limit) {
        List<PricePoint> result = new ArrayList<>();
        int startIndex = Math.max(0, priceHistory.size() - limit);
        for (int i = startIndex; i < priceHistory.size(); i++) {
            result.add(priceHistory.get(i));
        }
        return result;
    }

    /**
     * Add liquidity directly from mining operations
     */
    public void addMiningReserve(BigDecimal amount) {
        // Non-positive deposits are ignored; the amount is rounded to decimals before it is added.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return;
        // Only reserve0 grows and invariant is recomputed from the new reserves; the price of
        // token0 in token1 falls.
        this.reserve0 = this.reserve0.add(amount.setScale(decimals, RoundingMode.HALF_UP));
        // With reserves 1000/1000, adding 100 makes k 1100000 and moves price0In1 from 1.00 to
        // 0.91 at two decimals.
        this.invariant = reserve0.multiply(reserve1);
        updatePrices(); // Raw liquidity change affects prices geometrically
    }

    public BigDecimal getLiquidity() {
        // Geometric mean of the reserves, computed through double rather than BigDecimal; reserves
        // of 1000 and 1000 give 1000.00.
        return BigDecimal.valueOf(Math.sqrt(reserve0.multiply(reserve1).doubleValue())).setScale(decimals, RoundingMode.HALF_UP);
    }

    /**
     * BigDecimals are written with toString so their digits and scale round-trip through new
     * BigDecimal in fromNBT.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("poolId", poolId);
        tag.putString("token0Id", token0Id);
        tag.putString("token1Id", token1Id);
        tag.putString("reserve0", reserve0.toString());
        tag.putString("reserve1", reserve1.toString());
        tag.putString("invariant", invariant.toString());
        tag.putString("accumulatedFees0", accumulatedFees0.toString());
        tag.putString("accumulatedFees1", accumulatedFees1.toString());
        tag.putString("growthMode", growthMode.name());
        tag.putLong("lastUpdateTime", lastUpdateTime);
        tag.putInt("decimals", decimals);
        
        // Save recent price history
        ListTag historyList = new ListTag();
        // Only the newest 100 history points are written; older points stay in memory but are not
        // saved.
        int start = Math.max(0, priceHistory.size() - 100);
        for (int i = start; i < priceHistory.size(); i++) {
            PricePoint p = priceHistory.get(i);
            CompoundTag pt = new CompoundTag();
            pt.putLong("t", p.timestamp);
            pt.putDouble("p", p.price);
            pt.putDouble("r0", p.reserve0);
            pt.putDouble("r1", p.reserve1);
            historyList.add(pt);
        }
        tag.put("history", historyList);
        return tag;
    }

    /**
     * The constructor recomputes k, stamps the current time and records one history point. The
     * lines below overwrite the invariant and the timestamp with the saved values, then clear that
     * point and replace it with the saved history.
     */
    public static LiquidityPool fromNBT(CompoundTag tag) {
        LiquidityPool pool = new LiquidityPool(
            tag.getString("poolId"),
            tag.getString("token0Id"),
            tag.getString("token1Id"),
            new BigDecimal(tag.getString("reserve0")),
            new BigDecimal(tag.getString("reserve1")),
            tag.getInt("decimals")
        );
        
        pool.invariant = new BigDecimal(tag.getString("invariant"));
        pool.accumulatedFees0 = new BigDecimal(tag.getString("accumulatedFees0"));
        pool.accumulatedFees1 = new BigDecimal(tag.getString("accumulatedFees1"));
        // Throws IllegalArgumentException when the stored name is not a GrowthMode constant.
        pool.growthMode = GrowthMode.valueOf(tag.getString("growthMode"));
        pool.lastUpdateTime = tag.getLong("lastUpdateTime");
        
        // 10 is the NBT compound tag type, so only compound entries are read.
        ListTag historyList = tag.getList("history", 10);
        pool.priceHistory.clear();
        for (int i = 0; i < historyList.size(); i++) {
            CompoundTag pt = historyList.getCompound(i);
            pool.priceHistory.add(new PricePoint(
                pt.getLong("t"),
                pt.getDouble("p"),
                pt.getDouble("r0"),
                pt.getDouble("r1")
            ));
        }
        
        return pool;
    }

    public String getPoolId() { return poolId; }
    public String getToken0Id() { return token0Id; }
    public String getToken1Id() { return token1Id; }
    public BigDecimal getReserve0() { return reserve0; }
    public BigDecimal getReserve1() { return reserve1; }
    public BigDecimal getInvariant() { return invariant; }
    public BigDecimal getPrice0In1() { return price0In1; }
    public BigDecimal getPrice1In0() { return price1In0; }
    public BigDecimal getAccumulatedFees0() { return accumulatedFees0; }
    public BigDecimal getAccumulatedFees1() { return accumulatedFees1; }
    public GrowthMode getGrowthMode() { return growthMode; }
    public int getDecimals() { return decimals; }
    public long getLastUpdateTime() { return lastUpdateTime; }

    /**
     * Immutable chart sample holding the time in milliseconds, price0In1 and both reserves as
     * doubles.
     */
    public static class PricePoint {
        public final long timestamp;
        public final double price;
        public final double reserve0;
        public final double reserve1;

        public PricePoint(long timestamp, double price, double reserve0, double reserve1) {
            this.timestamp = timestamp;
            this.price = price;
            this.reserve0 = reserve0;
            this.reserve1 = reserve1;
        }
    }
}
