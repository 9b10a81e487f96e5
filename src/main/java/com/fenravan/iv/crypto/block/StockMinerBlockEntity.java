/*
 * Runs a block that mines shares of a city stock for its owner. Every 100 game ticks on the
 * server, it rescans nearby miners for a network bonus. It then adds that interval's share of the
 * daily yield to a fractional accumulator. Each whole unit is turned into tokens through the city
 * stock's mining limit and credited to the owner's portfolio and token balance. Configuration, GPU
 * upgrades and the accumulator are saved to NBT, and the same data is sent to clients through the
 * block update packet.
 */
package com.fenravan.iv.crypto.block;

import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.economy.stock.PlayerPortfolio;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StockMinerBlockEntity extends BlockEntity {

    /**
     * Mining only runs while this is true; setPowerStatus keeps powerLevel at 100 when it is on
     * and 0 when it is off.
     */
    private boolean powered = false;
    private double powerLevel = 0.0;
    private int gpuCount = 0;

    /**
     * Kept within 1 to 5 by every setter and by loading, and it sets the mining multiplier
     * 2^(level-1).
     */
    private int upgradeLevel = 1;

    /**
     * An empty id means nothing is targeted, so both mining and the network scan stop early.
     */
    private String targetStockId = "";
    private String targetCityId = "";
    private UUID ownerUUID = null;

    /**
     * Counts 100-tick mining intervals that passed the guards in processMining, not real or
     * in-game hours.
     */
    private long hoursOfOperation = 0;
    private int activeDayCounter = 0;
    private static final int TICKS_PER_DAY = 24000;
    private static final int TICKS_PER_PARTIAL = 100;

    /**
     * Holds the fractional yield not yet paid out, kept below one by the loop in processMining
     * except when a payout is refused.
     */
    private BigDecimal generatedStocks = BigDecimal.ZERO;

    /**
     * Holds the positions of other powered miners on the same stock, rebuilt from scratch on each
     * scan.
     */
    private Set<BlockPos> networkNodes = new HashSet<>();
    private long lastNetworkScan = 0;

    private boolean configured = false;
    private long creationTime;

    public StockMinerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.STOCK_MINER_ENTITY.get(), pos, blockState);
        this.creationTime = System.currentTimeMillis();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, StockMinerBlockEntity entity) {
        if (level.isClientSide) {
            return;
        }

        // The scan runs before mining in the same tick, so the network bonus always reflects the
        // neighbours found this interval.
        if (level.getGameTime() % TICKS_PER_PARTIAL == 0) {
            entity.scanNetwork(level);
        }

        if (level.getGameTime() % TICKS_PER_PARTIAL == 0) {
            entity.processMining(level);
        }
    }

    private void processMining(Level level) {
        if (!powered || targetStockId.isEmpty() || ownerUUID == null) {
            return;
        }

        LiquidityPoolStorage storage = LiquidityPoolStorage.getInstance();
        CityStockInfo cityStock = storage.getCityStock(targetStockId);

        if (cityStock == null || !cityStock.isMiningEnabled()) {
            return;
        }

        double miningMultiplier = getMiningPowerMultiplier();
        int networkSize = networkNodes.size();
        // Each neighbour adds 10 percent, capped at 50 percent: three neighbours give 1.3, and
        // five or more give 1.5.
        double networkBonus = 1.0 + Math.min(networkSize * 0.1, 0.5);
        BigDecimal dailyYield = BigDecimal.valueOf(miningMultiplier * networkBonus);

        if (cityStock.getTokenDistribution() != null) {
            dailyYield = cityStock.getTokenDistribution().getEffectiveMiningRate(dailyYield);
        }

        int intervalsPerDay = TICKS_PER_DAY / TICKS_PER_PARTIAL;
        // 24000 / 100 gives 240 intervals per day. For example, level 3 (multiplier 4) with two
        // neighbours yields 4.8 per day, which is 0.02 per interval, so one share is paid about
        // every 50 intervals.
        BigDecimal yieldPerInterval = dailyYield.divide(BigDecimal.valueOf(intervalsPerDay), 8, RoundingMode.HALF_UP);

        generatedStocks = generatedStocks.add(yieldPerInterval);

        // Pays out one whole unit at a time, so a large yield can mint several shares in a single
        // interval; any remainder below one carries over.
        while (generatedStocks.compareTo(BigDecimal.ONE) >= 0) {
            boolean mined = distributeMinedStocks(level);

            if (!mined) {
                // Keep one pending share queued instead of accumulating while mining is blocked
                generatedStocks = BigDecimal.ONE;
                break;
            }

            generatedStocks = generatedStocks.subtract(BigDecimal.ONE);
        }

        hoursOfOperation++;
    }

    private boolean distributeMinedStocks(Level level) {
        if (targetStockId.isEmpty()) {
            return false;
        }

        LiquidityPoolStorage storage = LiquidityPoolStorage.getInstance();
        CityStockInfo cityStock = storage.getCityStock(targetStockId);

        if (cityStock == null || !cityStock.isMiningEnabled()) {
            return false;
        }

        // The in-game day index is passed to tryMine, which decides how much of the requested unit
        // may be mined on that day.
        long currentDay = level.getGameTime() / TICKS_PER_DAY;

        BigDecimal minedTokens = cityStock.tryMine(BigDecimal.ONE, currentDay);

        // A zero or negative result means the stock refused the mint, and the caller then keeps
        // one unit pending.
        if (minedTokens.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }

        cityStock.mintTokens(minedTokens);

        if (ownerUUID != null && level instanceof ServerLevel serverLevel) {
            StockMarketSystem market = StockMarketSystem.get(serverLevel);

            PlayerPortfolio portfolio = market.getPortfolio(ownerUUID);
            // The shares are recorded in two places, the market portfolio and the city stock's own
            // balance map, and both get the same amount.
            portfolio.addShares(targetStockId, minedTokens.doubleValue());

            BigDecimal currentBalance = cityStock.getBalance(ownerUUID);
            cityStock.setBalance(ownerUUID, currentBalance.add(minedTokens));

            market.setDirty();

            // Mining runs only on multiples of 100 ticks, so this is true only when a payout lands
            // exactly on a day boundary; the owner gets a message only if they are online.
            if (level.getGameTime() % TICKS_PER_DAY == 0) {
                ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
                if (player != null) {
                    player.sendSystemMessage(Component.literal(
                            "§6[Mining] §eDein Miner hat erfolgreich Aktien von §f" + cityStock.getDisplayName() + " §egemintet!"
                    ));
                }
            }
        }

        storage.markTokenDirty(targetStockId);
        setChanged();

        return true;
    }

    private void scanNetwork(Level level) {
        // Clearing first drops miners that were removed, unpowered or retargeted since the last
        // scan.
        networkNodes.clear();
        lastNetworkScan = level.getGameTime();

        if (targetStockId.isEmpty()) {
            return;
        }

        BlockPos pos = this.getBlockPos();
        int scanRadius = 5;

        // Checks an 11 by 11 by 11 cube around the miner, about 1330 positions, every 100 ticks.
        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int y = -scanRadius; y <= scanRadius; y++) {
                for (int z = -scanRadius; z <= scanRadius; z++) {
                    BlockPos checkPos = pos.offset(x, y, z);

                    // The block type is checked before fetching the block entity, which skips the
                    // lookup for ordinary blocks.
                    if (!checkPos.equals(pos) && level.getBlockState(checkPos).getBlock() instanceof StockMinerBlock) {
                        BlockEntity entity = level.getBlockEntity(checkPos);

                        if (entity instanceof StockMinerBlockEntity miner) {
                            if (miner.isPowered() && targetStockId.equals(miner.getTargetStockId())) {
                                networkNodes.add(checkPos);
                            }
                        }
                    }
                }
            }
        }
    }

    public void onPlayerInteract(Player player) {
        if (level.isClientSide) {
            return;
        }
    }

    public void serverTick() {
        if (level != null && !level.isClientSide) {
            tick(level, this.getBlockPos(), this.getBlockState(), this);
        }
    }

    public void setPowerStatus(boolean isPowered) {
        this.powered = isPowered;

        if (isPowered) {
            this.powerLevel = 100.0;
        } else {
            this.powerLevel = 0.0;
        }

        setChanged();
    }

    public void configureTarget(String stockId, String cityId, UUID owner) {
        this.targetStockId = stockId;
        this.targetCityId = cityId;
        this.ownerUUID = owner;
        this.configured = true;
        setChanged();
    }

    public void dropInventory() {
        if (level == null || level.isClientSide) {
            return;
        }

        // All installed GPUs drop as one stack at the block's corner coordinates; the count itself
        // is not reset here.
        if (gpuCount > 0) {
            BlockPos pos = this.getBlockPos();
            ItemStack gpuStack = new ItemStack(ModItems.GPU_CARD.get(), gpuCount);
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), gpuStack);
        }
    }

    public boolean addGpu() {
        // Allows at most five GPUs, and each GPU added sets the upgrade level to the new GPU
        // count.
        if (gpuCount < 5) {
            gpuCount++;
            upgradeLevel = Math.max(1, gpuCount);
            setChanged();
            if (level != null && !level.isClientSide) {
                // Flag 3 sends the change to clients, which then receive the new GPU count through
                // getUpdateTag.
                level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), 3);
            }
            return true;
        }
        return false;
    }

    public int getGpuCount() {
        return gpuCount;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        tag.putBoolean("Powered", powered);
        tag.putDouble("PowerLevel", powerLevel);
        tag.putString("TargetStockId", targetStockId);
        tag.putString("TargetCityId", targetCityId);
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putBoolean("Configured", configured);
        tag.putLong("HoursOfOperation", hoursOfOperation);
        // Stored as a plain string so the exact decimal survives the save, which a double would
        // not guarantee.
        tag.putString("GeneratedStocks", generatedStocks.toPlainString());
        tag.putLong("CreationTime", creationTime);
        tag.putLong("LastNetworkScan", lastNetworkScan);

        tag.putInt("UpgradeLevel", upgradeLevel);
        tag.putInt("GpuCount", gpuCount);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        powered = tag.getBoolean("Powered");
        powerLevel = tag.getDouble("PowerLevel");
        targetStockId = tag.getString("TargetStockId");
        targetCityId = tag.getString("TargetCityId");
        // When there is no owner in the tag, the current ownerUUID is left unchanged instead of
        // being reset to null.
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        }
        configured = tag.getBoolean("Configured");
        hoursOfOperation = tag.getLong("HoursOfOperation");

        String stocksStr = tag.getString("GeneratedStocks");

        // An empty string (a missing key) keeps the current value, and a string that does not
        // parse resets the accumulator to zero.
        if (!stocksStr.isEmpty()) {
            try {
                generatedStocks = new BigDecimal(stocksStr);
            } catch (NumberFormatException e) {
                generatedStocks = BigDecimal.ZERO;
            }
        }

        creationTime = tag.getLong("CreationTime");
        lastNetworkScan = tag.getLong("LastNetworkScan");

        // A missing key reads as 0 and is raised to 1 by the clamp below.
        upgradeLevel = tag.getInt("UpgradeLevel");

        if (upgradeLevel < 1) {
            upgradeLevel = 1;
        }

        if (upgradeLevel > 5) {
            upgradeLevel = 5;
        }

        gpuCount = tag.getInt("GpuCount");
        if (gpuCount < 0) gpuCount = 0;
        if (gpuCount > 5) gpuCount = 5;
        // Older saves only stored the upgrade level; derive the GPU count from it
        if (gpuCount == 0 && upgradeLevel > 1) {
            gpuCount = upgradeLevel;
        }
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full save data, so the client sees the same fields that are written to disk.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public boolean isPowered() {
        return powered;
    }

    public double getPowerLevel() {
        return powerLevel;
    }

    public String getTargetStockId() {
        return targetStockId;
    }

    public String getTargetCityId() {
        return targetCityId;
    }

    public boolean isConfigured() {
        return configured;
    }

    public BigDecimal getGeneratedStocks() {
        return generatedStocks;
    }

    public long getHoursOfOperation() {
        return hoursOfOperation;
    }

    public int getNetworkSize() {
        // Adds one so the miner itself counts; a lone miner reports 1.
        return networkNodes.size() + 1;
    }

    public BigDecimal getAverageDailyProduction() {
        if (hoursOfOperation <= 0) {
            return BigDecimal.ZERO;
        }

        // Integer division: fewer than one day's worth of intervals is treated as one day, so the
        // average never divides by zero.
        long daysActive = hoursOfOperation / (TICKS_PER_DAY / TICKS_PER_PARTIAL);

        if (daysActive == 0) {
            daysActive = 1;
        }

        return generatedStocks.divide(BigDecimal.valueOf(daysActive), 8, RoundingMode.HALF_UP);
    }

    public int getEstimatedPowerUsage() {
        int basePowerPerMiner = 8;
        // The multiplier is truncated to an int, and the network size includes this miner; at
        // level 2 with two neighbours this is 8 * 2 * 3 = 48.
        return basePowerPerMiner * (int)getMiningPowerMultiplier() * getNetworkSize();
    }

    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    public void setUpgradeLevel(int level) {
        // Clamps to 1 to 5, so 0 becomes 1 and 9 becomes 5; gpuCount is not changed.
        this.upgradeLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public boolean upgrade() {
        // Raises the level alone; unlike addGpu, it leaves gpuCount unchanged.
        if (upgradeLevel < 5) {
            upgradeLevel++;
            setChanged();
            return true;
        }
        return false;
    }

    public double getMiningPowerMultiplier() {
        // Gives 1, 2, 4, 8 and 16 for levels 1 to 5.
        return Math.pow(2.0, upgradeLevel - 1);
    }

    public int getUpgradeCost() {
        // Returns the price of moving to the next level; level 5 has no next level and returns 0.
        return switch (upgradeLevel) {
            case 1 -> 16;
            case 2 -> 32;
            case 3 -> 64;
            case 4 -> 128;
            default -> 0;
        };
    }

    /**
     * Uses the same formula as processMining but without the token distribution adjustment, and it
     * relies on the last scan's neighbour count.
     */
    public BigDecimal getDailyProductionRate() {
        double miningMultiplier = getMiningPowerMultiplier();
        int networkSize = networkNodes.size();
        double networkBonus = 1.0 + Math.min(networkSize * 0.1, 0.5);
        return BigDecimal.valueOf(miningMultiplier * networkBonus);
    }

    public String getHashrateDisplay() {
        double baseHashrate = 100.0;
        double actualHashrate = baseHashrate * getMiningPowerMultiplier();
        // Level 5 gives 100 * 16 = 1600, shown as "1.6 KH/s", while level 4 gives 800, shown as
        // "800 H/s".
        if (actualHashrate >= 1000) {
            return String.format("%.1f KH/s", actualHashrate / 1000.0);
        }
        return String.format("%.0f H/s", actualHashrate);
    }
}
