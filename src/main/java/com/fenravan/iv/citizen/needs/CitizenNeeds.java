/*
 * Tracks one citizen's hunger, thirst and hygiene on a 0–100 scale where higher is better. Values
 * decay on each tick and rise through eating, drinking, showering, toilet use and hand washing.
 * Most changes end in updateDebuffLevel, which turns the three values into a 0–2 debuff that the
 * movement and work speed multipliers read. Per-day flags for toilet breaks, bathing and breakfast
 * are cleared when updateDayTracking sees a new day index or when checkAndHandleTimeSkip finds a
 * large jump between its successive calls. Cached facility positions and most counters round-trip
 * through save and load on a CompoundTag.
 */
package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.world.item.FrozenFoodItem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CitizenNeeds {
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenNeeds.class);
    
    // 风险等级枚举 - 用于更细粒度地管理需求状态
    public enum NeedsLevel {
        /**
         * Each constant carries an inclusive integer range and a label. Together the ranges cover
         * 0 to 100 without gaps and match the cut-offs that fromValue tests, but fromValue does
         * not read these fields.
         */
        FULL(100, 80, "Full"),       // 80-100
        GOOD(79, 60, "Good"),         // 60-79
        LOW(59, 40, "Low"),           // 40-59
        CRITICAL(39, 20, "Critical"), // 20-39
        EMERGENCY(19, 0, "Emergency"); // 0-19: 濒死状态
        
        private final int maxValue;
        private final int minValue;
        private final String displayName;
        
        NeedsLevel(int max, int min, String name) {
            this.maxValue = max;
            this.minValue = min;
            this.displayName = name;
        }
        
        public int getMaxValue() { return maxValue; }
        public int getMinValue() { return minValue; }
        public String getDisplayName() { return displayName; }
        
        /**
         * 根据数值获取对应的风险等级
         */
        public static NeedsLevel fromValue(float value) {
            // The cast truncates toward zero, so 79.99 becomes 79 and maps to GOOD, and 19.5
            // becomes 19 and maps to EMERGENCY.
            int intValue = (int) value;
            // Tests run from the highest cut-off down and the first match wins, so anything above
            // 100 still maps to FULL.
            if (intValue >= 80) return FULL;
            if (intValue >= 60) return GOOD;
            if (intValue >= 40) return LOW;
            if (intValue >= 20) return CRITICAL;
            return EMERGENCY;
        }
        
        /**
         * 判断是否需要处理（LOW及以下）
         */
        public boolean needsAttention() {
            // True for any value below 60 after truncation: 59.9 gives LOW and qualifies, while
            // 60.0 gives GOOD and does not.
            return this == LOW || this == CRITICAL || this == EMERGENCY;
        }
        
        /**
         * 判断是否紧急
         */
        public boolean isUrgent() {
            // Urgent means below 40 after truncation; anyNeedUrgent relies on this.
            return this == CRITICAL || this == EMERGENCY;
        }
        
        /**
         * 判断是否濒死
         */
        public boolean isEmergency() {
            return this == EMERGENCY;
        }
    }
    
    // Current values (higher is better)
    private float hunger = 100.0f;
    private float thirst = 100.0f;
    private float hygiene = 100.0f;
    
    // Tick tracking
    private int ticksSinceFood = 0;
    /**
     * These counters count calls to tick since the matching action. They are reset by feed, drink
     * and useToilet respectively, and all three are zeroed by a long time skip.
     */
    private int ticksSinceWater = 0;
    private int ticksSinceToilet = 0;
    
    // Daily tracking
    private int toiletBreaksToday = 0; 
    /**
     * Holds the day index (dayTime / 24000) last seen by updateDayTracking. Because -1 never
     * equals a day index from non-negative dayTime, the first call always counts as a new day.
     */
    private long lastDayChecked = -1;
    
    // Time skip detection (for sleep, command skips, etc.)
    private long lastGameTime = -1; // 上次检查的游戏时间 (fullTime)
    /**
     * A negative lastGameTime marks time tracking as uninitialized; both fields hold the values
     * from the previous checkAndHandleTimeSkip call.
     */
    private long lastDayTime = -1; // 上次检查的dayTime (用于检测0点跳跃)
    /**
     * A larger gap between successive checks counts as a skip, so checkAndHandleTimeSkip must be
     * called at least every 100 ticks or every call will register as one.
     */
    private static final long TIME_SKIP_THRESHOLD = 100; // 100 ticks (5秒)
    /**
     * Consulted only when gameTime did not jump. The folded dayTime difference is at most 12000,
     * so this catches day-time jumps from 1001 up to 12000 ticks.
     */
    private static final long DAY_TIME_SKIP_THRESHOLD = 1000; // dayTime变化超过1000 ticks也视为跳过
    
    // Flags for daily routine
    private int scheduledToiletTick = -1; // -1 = not scheduled
    /**
     * Kept separate from toiletBreaksToday: completeToiletBreak and load can set it true, while
     * useToilet increments the count without touching it.
     */
    private boolean toiletBreakDoneToday = false;
    private boolean hygieneDone = false; // 每天洗澡一遍
    private boolean breakfastDone = false; // 每天早饭
    
    // State tracking
    private int debuffLevel = 0; // 0=none, 1=mild, 2=severe
    
    // Cached facility locations (最近找到的常用设施位置)
    private BlockPos preferredToiletPos = null;    // 优先使用的厕所
    /**
     * Null means no position is cached, and save writes no keys for a null position.
     */
    private BlockPos preferredShowerPos = null;    // 优先使用的淋浴/浴缸
    private BlockPos preferredSinkPos = null;      // 优先使用的水槽
    private BlockPos workplaceToiletPos = null;    // 工作地点厕所
    private boolean hasWorkplaceToilet = false;    // 是否有工作地点厕所
    
    // Decay rates per tick
    private static final float HUNGER_LOSS_BASE = 0.002f;
    /**
     * Per-tick losses before multipliers: idling for a full 24000-tick day costs 48 hunger, 24
     * thirst and 4.8 hygiene, and working raises those to 72, 48 and 7.2.
     */
    private static final float THIRST_LOSS_BASE = 0.001f;
    private static final float HYGIENE_LOSS_BASE = 0.0002f;
    private static final float HUNGER_LOSS_WORKING = 0.003f;
    private static final float THIRST_LOSS_WORKING = 0.002f;
    private static final float HYGIENE_LOSS_WORKING = 0.0003f;
    
    // Thresholds
    private static final float CRITICAL_THRESHOLD = 20.0f;  // 濒死状态阈值
    private static final float SLOW_THRESHOLD = 60.0f;   // 明显减速阈值
    private static final float LOSS_MULTIPLIER_BOTH_LOW = 1.5f; // 当两个需求都低时，衰减速度增加50%
    
    // Need restoration amounts
    public static final float SHOWER_RESTORE = 70f;   // 淋浴恢复 70 卫生度
    public static final float TOILET_RESTORE = 25f;   // 上厕所恢复 25 卫生度
    public static final float HANDWASH_RESTORE = 5.0f; // 洗手恢复 5 卫生度
    
    // Daily routine requirement
    private static final int MANDATORY_TOILET_BREAKS = 1; // 每天至少一次，独立于卫生度
    /**
     * Hygiene is the only input to needsToiletBreak, so below 65 it returns true however many
     * breaks were taken today.
     */
    private static final float TOILET_NEEDED_THRESHOLD = 65.0f; // 卫生低于65%时需要上厕所
    
    public CitizenNeeds() {
        this.hunger = 100.0f;
        this.thirst = 100.0f;
        this.hygiene = 100.0f;
    }
    
    // Facility persistence helper
    private void saveBlockPos(CompoundTag tag, String key, BlockPos pos) {
        // A null position writes nothing, which is how loadBlockPos later reads it back as null.
        if (pos != null) {
            tag.putInt(key + "X", pos.getX());
            tag.putInt(key + "Y", pos.getY());
            tag.putInt(key + "Z", pos.getZ());
        }
    }
    
    private BlockPos loadBlockPos(CompoundTag tag, String key) {
        // All three axis keys must exist; a partial set yields null rather than a position with a
        // defaulted axis.
        if (tag.contains(key + "X") && tag.contains(key + "Y") && tag.contains(key + "Z")) {
            return new BlockPos(tag.getInt(key + "X"), tag.getInt(key + "Y"), tag.getInt(key + "Z"));
        }
        return null;
    }
    
    /**
     * Update needs based on time passed (called every tick) - 使用默认倍数1.0
     */
    public void tick(boolean isWorking) {
        // Delegates with a multiplier of 1.0, so only the working flag and the two-low rule change
        // the rate.
        tick(isWorking, 1.0f);
    }
    
    /**
     * Update needs based on time passed
     * @param isWorking Whether the citizen is actively working
     * @param decayMultiplier Extra multiplier applied to decay rates (>1.0 speeds up decay)
     */
    public void tick(boolean isWorking, float decayMultiplier) {
        // Counters advance once per call, so they measure calls rather than world time; a short
        // skip does not advance them and a long skip resets them.
        ticksSinceFood++;
        ticksSinceWater++;
        ticksSinceToilet++;
        
        // Calculate loss multiplier based on working state
        float hungerLoss = isWorking ? HUNGER_LOSS_WORKING : HUNGER_LOSS_BASE;
        float thirstLoss = isWorking ? THIRST_LOSS_WORKING : THIRST_LOSS_BASE;
        float hygieneLoss = isWorking ? HYGIENE_LOSS_WORKING : HYGIENE_LOSS_BASE;
        
        // Count needs below 60%
        int lowNeedsCount = 0;
        if (hunger < SLOW_THRESHOLD) lowNeedsCount++;
        if (thirst < SLOW_THRESHOLD) lowNeedsCount++;
        if (hygiene < SLOW_THRESHOLD) lowNeedsCount++;
        
        // Two or more of the three values under 60 raise every loss by half, e.g. idle hunger goes
        // from 0.002 to 0.003 per tick. The check uses the values from before this tick's decay.
        if (lowNeedsCount >= 2) {
            // 当至少两个需求低于60%时，衰减速度增加50%
            hungerLoss *= LOSS_MULTIPLIER_BOTH_LOW;
            thirstLoss *= LOSS_MULTIPLIER_BOTH_LOW;
            hygieneLoss *= LOSS_MULTIPLIER_BOTH_LOW;
        }
        
        // Apply decay multiplier
        hungerLoss *= decayMultiplier;
        thirstLoss *= decayMultiplier;
        hygieneLoss *= decayMultiplier;
        
        // Apply decay
        hunger = Math.max(0, hunger - hungerLoss);
        thirst = Math.max(0, thirst - thirstLoss);
        hygiene = Math.max(0, hygiene - hygieneLoss);
        
        // Update debuff level
        updateDebuffLevel();
    }
    
    public void completeToiletBreak() {
        // Each call counts one break, and since MANDATORY_TOILET_BREAKS is 1, the first call of
        // the day sets the done flag.
        toiletBreaksToday++;
        if (toiletBreaksToday >= MANDATORY_TOILET_BREAKS) {
            toiletBreakDoneToday = true;
        }
        LOGGER.debug("Toilet break {} completed", toiletBreaksToday);
    }
    
    /**
     * Check if day has changed and reset daily counters
     * @param dayTime Current dayTime from world
     */
    public void updateDayTracking(long dayTime) {
        // Integer division turns dayTime into a day index, e.g. 30000 gives day 1. Any change,
        // forward or backward, clears the daily flags and the scheduled toilet tick.
        long currentDay = dayTime / 24000;
        
        if (currentDay != lastDayChecked) {
            lastDayChecked = currentDay;
            toiletBreaksToday = 0;
            toiletBreakDoneToday = false;
            hygieneDone = false;
            breakfastDone = false;
            scheduledToiletTick = -1; // Reset schedule
        }
    }

    /**
     * Clears the same counters as a new day but leaves scheduledToiletTick and lastDayChecked as
     * they are.
     */
    public void resetDailyFlags() {
        this.hygieneDone = false;
        this.breakfastDone = false;
        this.toiletBreaksToday = 0;
        this.toiletBreakDoneToday = false;
        // scheduledToiletTick stays as is
    }
    
    /**
     * 检测时间是否发生了大幅跳过（比如睡眠、命令跳过等）
     * 兼容睡觉(sleep)和跳时间指令(time set)等所有情况
     * 
     * @param gameTime 当前游戏时间 (level.getGameTime()) - 累计时间，不受跳时间指令影响
     * @param dayTime 当前日时间 (level.getDayTime())，用于检测0点跳跃
     * @return 如果检测到时间跳过，返回true
     */
    public boolean checkAndHandleTimeSkip(long gameTime, long dayTime) {
        // 第一次检查，初始化时间
        if (lastGameTime < 0) {
            // The first call after construction or load only records both times and reports no
            // skip, because there is no earlier time to compare against.
            lastGameTime = gameTime;
            lastDayTime = dayTime;
            return false;
        }
        
        // 方法1：检查游戏时间差（正常情况）
        long gameTimeDelta = gameTime - lastGameTime;
        // Taking the absolute value means a backward jump in gameTime is handled like a forward
        // skip of the same size.
        long absGameTimeDelta = Math.abs(gameTimeDelta);
        
        // 方法2：检查dayTime差（用于检测0点跳跃，即使gameTime没变）
        long dayTimeDelta = dayTime - lastDayTime;
        // 将差值折算到半天范围内，处理跨越一天边界的情况
        if (dayTimeDelta < -12000) {
            // Folding maps the raw difference into -12000..12000: going from 23900 to 100 gives
            // -23800, and adding 24000 gives 200, a forward step rather than a huge backward one.
            dayTimeDelta += 24000;
        } else if (dayTimeDelta > 12000) {
            dayTimeDelta -= 24000;
        }
        long absDayTimeDelta = Math.abs(dayTimeDelta);
        
        // 更新记录的时间
        lastGameTime = gameTime;
        // Both stored times update before any handling, so each skip is applied once and the next
        // call measures from the new time.
        lastDayTime = dayTime;
        
        // 如果gameTime差超过阈值，处理时间跳过
        if (absGameTimeDelta > TIME_SKIP_THRESHOLD) {
            // The gameTime test runs first; when it fires, the dayTime test is not reached and the
            // gameTime gap is the amount passed on.
            handleTimeSkip(absGameTimeDelta);
            return true;
        }
        
        // 如果dayTime差超过阈值（但gameTime没跳过），也处理时间跳过
        // 这能检测到跳时间指令设置到0点的情况
        if (absDayTimeDelta > DAY_TIME_SKIP_THRESHOLD) {
            LOGGER.debug("Day time skip detected: dayTime changed by {} ticks", dayTimeDelta);
            // Here the skipped amount is the folded dayTime gap, so it never exceeds 12000. A jump
            // of 5000 day-time ticks takes the short branch, and a jump of 8000 takes the long
            // one.
            handleTimeSkip(absDayTimeDelta);
            return true;
        }
        
        return false;
    }
    
    /**
     * 处理时间跳过：较长的跳过一次性恢复需求并重置每日标记，较短的跳过按有限倍数衰减
     */
    private void handleTimeSkip(long skippedTicks) {
        // Used only in the log message below.
        float hoursSkipped = skippedTicks / 1000.0f;
        
        // 对于较长的时间跳过（>6000 ticks，即300秒），一次性恢复需求
        if (skippedTicks > 6000) {
            // Any skip over 6000 ticks grants a flat +20 hunger and thirst and -10 hygiene
            // whatever its length, so 7000 and 20000 ticks give the same result. Unlike a new day,
            // it leaves toiletBreakDoneToday and scheduledToiletTick unchanged.
            hunger = Math.min(100.0f, hunger + 20.0f); // 饱食度恢复20%（一次性）
            thirst = Math.min(100.0f, thirst + 20.0f); // 水分恢复20%（一次性）
            hygiene = Math.max(0, hygiene - 10); // 卫生度下降10
            
            // 重置每日活动标记，允许重新执行每日活动
            toiletBreaksToday = 0;  // 重置厕所使用次数
            ticksSinceToilet = 0;  // 重置距离上次上厕所的时间
            ticksSinceFood = 0;  // 重置距离上次食物的时间
            ticksSinceWater = 0;  // 重置距离上次喝水的时间
            hygieneDone = false; // 重置洗澡标志
            breakfastDone = false; // 重置早饭标志
            
            LOGGER.info("Time skip detected ({} ticks / {} hours). Resetting daily routine flags.", skippedTicks, hoursSkipped);
        } else {
            // 对于较短的时间跳过，按基础衰减速率衰减，倍数最多为10
            float maxLossMultiplier = 10.0f;
            // Loss scales with the gap divided by 100, capped at 10. For example, 300 ticks costs
            // 3 × 0.002 = 0.006 hunger, and any gap from 1000 to 6000 ticks costs ten idle ticks'
            // worth, whatever the citizen was doing.
            float limitedMultiplier = Math.min(skippedTicks / 100.0f, maxLossMultiplier);
            hunger = Math.max(0, hunger - HUNGER_LOSS_BASE * limitedMultiplier);
            thirst = Math.max(0, thirst - THIRST_LOSS_BASE * limitedMultiplier);
            hygiene = Math.max(0, hygiene - HYGIENE_LOSS_BASE * limitedMultiplier);
        }
        
        // Recomputed because the long branch can push hygiene under a threshold or lift hunger and
        // thirst above one.
        updateDebuffLevel();
    }
    
    /**
     * Shower: 大幅提高卫生
     */
    public void shower() {
        // Capped at 100, so a shower at 40 hygiene ends at 100, not 110; it also marks the daily
        // bathing flag.
        hygiene = Math.min(100.0f, hygiene + SHOWER_RESTORE);
        hygieneDone = true;
        LOGGER.debug("Shower taken: Hygiene now {}%, Routine Done.", hygiene);
        updateDebuffLevel();
    }
    
    /**
     * Use toilet: 提高卫生
     */
    public void useToilet() {
        // Adds to toiletBreaksToday and resets ticksSinceToilet, but toiletBreakDoneToday only
        // becomes true through completeToiletBreak or load.
        hygiene = Math.min(100.0f, hygiene + TOILET_RESTORE);
        ticksSinceToilet = 0;  // 重置厕所使用时间
        toiletBreaksToday++;  // 增加今日厕所使用次数
        LOGGER.debug("Toilet used: Hygiene now {}%, breaks today: {}", hygiene, toiletBreaksToday);
    }
    
    /**
     * Wash hands: 提高卫生
     */
    public void washHands() {
        hygiene = Math.min(100.0f, hygiene + HANDWASH_RESTORE);
        LOGGER.debug("Hands washed: Hygiene now {}%", hygiene);
    }
    
    /**
     * Check if needs food
     */
    public boolean needsFood() {
        // All three need checks use 80, the FULL cut-off, so any value that NeedsLevel ranks GOOD
        // or worse counts as a need.
        return hunger < 80.0f;
    }
    
    /**
     * Check if needs water
     */
    public boolean needsWater() {
        return thirst < 80.0f;
    }
    
    /**
     * Check if needs shower
     */
    public boolean needsHygiene() {
        return hygiene < 80.0f;
    }
    
    /**
     * Check if needs toilet break (卫生度低于65%)
     */
    public boolean needsToiletBreak() {
        return hygiene < TOILET_NEEDED_THRESHOLD;
    }
    
    /**
     * Check if hygiene is critically low
     */
    public boolean isCriticallyDirty() {
        return hygiene < CRITICAL_THRESHOLD;
    }
    
    /**
     * Check if hunger is critically low
     */
    public boolean isCriticallyHungry() {
        return hunger < CRITICAL_THRESHOLD;
    }
    
    /**
     * Check if thirst is critically low
     */
    public boolean isCriticallyThirsty() {
        return thirst < CRITICAL_THRESHOLD;
    }
    
    /**
     * Check if hunger or thirst is critical (should seek immediately)
     */
    public boolean isCritical() {
        // Only hunger and thirst count here; hygiene below 20 never makes this true, though it
        // does affect anyNeedEmergency and the debuff.
        return hunger < CRITICAL_THRESHOLD || thirst < CRITICAL_THRESHOLD;
    }
    
    /**
     * Check if citizen should die (饥饿或者渴死)
     * - Hunger = 0% → 饿死
     * - Thirst = 0% → 渴死
     */
    public boolean isDead() {
        // Decay and the setters clamp at zero, so a value reaching exactly 0 is what makes this
        // true.
        return hunger <= 0.0f || thirst <= 0.0f;
    }
    
    /**
     * Feed citizen with food item
     */
    public boolean feed(ItemStack food) {
        // A rejected item leaves hunger and ticksSinceFood unchanged and returns false.
        if (!isFood(food)) return false;
        
        int foodValue = getFoodValue(food);
        // Adds the item's table value with a cap of 100, e.g. cooked beef at 90 hunger gives 100,
        // not 106.
        hunger = Math.min(100.0f, hunger + foodValue);
        ticksSinceFood = 0;
        return true;
    }
    
    /**
     * Give citizen water
     */
    public boolean drink(ItemStack water) {
        if (!isWater(water)) return false;
        
        // Every accepted drink restores a flat 25 thirst, capped at 100.
        thirst = Math.min(100.0f, thirst + 25.0f);
        ticksSinceWater = 0;
        return true;
    }
    
    /**
     * Check if item is food
     */
    public static boolean isFood(ItemStack stack) {
        // An empty stack is rejected before any item test.
        if (stack.isEmpty()) return false;
        
        // 优先检查原版食物
        Item item = stack.getItem();
        if (item == Items.APPLE ||
            item == Items.BREAD ||
            item == Items.POTATO || item == Items.BAKED_POTATO ||
            item == Items.CARROT || item == Items.GOLDEN_CARROT ||
            item == Items.BEEF || item == Items.COOKED_BEEF ||
            item == Items.PORKCHOP || item == Items.COOKED_PORKCHOP ||
            item == Items.CHICKEN || item == Items.COOKED_CHICKEN ||
            item == Items.MUTTON || item == Items.COOKED_MUTTON ||
            item == Items.COD || item == Items.COOKED_COD ||
            item == Items.SALMON || item == Items.COOKED_SALMON ||
            item == Items.TROPICAL_FISH || item == Items.PUFFERFISH ||
            item == Items.COOKIE ||
            item == Items.MELON_SLICE ||
            item == Items.SWEET_BERRIES || item == Items.GLOW_BERRIES) {
            return true;
        }
        
        // 检查是否是冰冻食物
        if (item instanceof FrozenFoodItem) {
            // FrozenFoodItem instances count as food; getFoodValue has no entry for them, so they
            // restore the default 4.
            return true;
        }
        
        // 检查是否有食物属性（适用于其他mod的食物和带有Food组件的物品）
        if (item.getFoodProperties(stack, null) != null) {
            // Any item exposing food properties qualifies here, and those not in getFoodValue's
            // table restore 4.
            return true;
        }
        
        return false;
    }
    
    /**
     * Get food restoration value
     */
    public static int getFoodValue(ItemStack stack) {
        // 优先检查原版食物
        if (stack.getItem() == Items.GOLDEN_CARROT) return 18;
        // The table does not call isFood first. Unlisted items, including raw cod, raw salmon,
        // cooked cod, tropical fish and pufferfish, fall through to the default 4.
        if (stack.getItem() == Items.COOKED_BEEF) return 16;
        if (stack.getItem() == Items.COOKED_PORKCHOP) return 16;
        if (stack.getItem() == Items.COOKED_MUTTON) return 16;
        if (stack.getItem() == Items.COOKED_SALMON) return 16;
        if (stack.getItem() == Items.BEEF) return 8;
        if (stack.getItem() == Items.PORKCHOP) return 8;
        if (stack.getItem() == Items.MUTTON) return 8;
        if (stack.getItem() == Items.CHICKEN) return 6;
        if (stack.getItem() == Items.COOKED_CHICKEN) return 12;
        if (stack.getItem() == Items.BREAD) return 12;
        if (stack.getItem() == Items.BAKED_POTATO) return 12;
        if (stack.getItem() == Items.CARROT) return 6;
        if (stack.getItem() == Items.POTATO) return 2;
        if (stack.getItem() == Items.COOKIE) return 4;
        if (stack.getItem() == Items.MELON_SLICE) return 4;
        if (stack.getItem() == Items.SWEET_BERRIES) return 4;
        if (stack.getItem() == Items.GLOW_BERRIES) return 4;
        if (stack.getItem() == Items.APPLE) return 6;
        
        // 对于其他食物，返回默认值
        return 4;
    }
    
    
    /**
     * Check if item is water
     */
    public static boolean isWater(ItemStack stack) {
        // Matches on item type alone; potion contents are not examined.
        return stack.getItem() == Items.WATER_BUCKET
                || stack.getItem() == Items.POTION;
    }
    
    /**
     * Update debuff level based on needs
     */
    private void updateDebuffLevel() {
        // Count critical needs (need 2+ to be dangerous)
        int criticalCount = 0;
        // Both counts use strict less-than on the current values, so exactly 20 or 60 does not
        // count.
        if (hunger < CRITICAL_THRESHOLD) criticalCount++;
        if (thirst < CRITICAL_THRESHOLD) criticalCount++;
        if (hygiene < CRITICAL_THRESHOLD) criticalCount++;
        
        // Count low needs (need 2+ to cause slow efficiency)
        int lowCount = 0;
        if (hunger < SLOW_THRESHOLD) lowCount++;
        if (thirst < SLOW_THRESHOLD) lowCount++;
        if (hygiene < SLOW_THRESHOLD) lowCount++;
        
        // Only apply critical debuff if 2+ needs are critical
        if (criticalCount >= 2 || (hunger < CRITICAL_THRESHOLD && thirst < CRITICAL_THRESHOLD)) {
            // Severe needs any two of the three values under 20, e.g. thirst 10 and hygiene 15.
            debuffLevel = 2; // Severe debuff
        } else if (lowCount >= 2 || hygiene < CRITICAL_THRESHOLD) {
            // Mild covers two or more values under 60, or hygiene alone under 20. A lone critical
            // hunger of 15 with thirst and hygiene at 70 gives level 0, because that is only one
            // low value.
            debuffLevel = 1; // Mild debuff (including hygiene critical)
        } else {
            debuffLevel = 0; // No debuff
        }
    }
    
    /**
     * Get movement speed multiplier
     */
    public float getMovementMultiplier() {
        // Only levels 1 and 2 slow movement; any other value, including 0, gives full speed.
        return switch (debuffLevel) {
            case 1 -> 0.7f;  // -30%
            case 2 -> 0.4f;  // -60%
            default -> 1.0f;
        };
    }
    
    /**
     * Get work speed multiplier
     */
    public float getWorkSpeedMultiplier() {
        return switch (debuffLevel) {
            case 1 -> 0.6f;  // -40%
            case 2 -> 0.3f;  // -70%
            default -> 1.0f;
        };
    }
    
    /**
     * Get health loss when critical
     * 当饥饿或口渴低于20%时返回伤害量，至少0.5，随两者距20%的差值之和增大
     * 
     * @return 受到的伤害量（0表示无伤害）
     */
    public float getCriticalHealthLoss() {
        if (isCritical()) {
            // Adds both shortfalls below 20, so one value far above 20 can cancel the other.
            // Hunger 5 and thirst 10 give 15 + 10 = 25 and damage 2.5, while hunger 10 and thirst
            // 50 give -20 and fall back to the 0.5 floor.
            float avgCritical = (CRITICAL_THRESHOLD - hunger) + (CRITICAL_THRESHOLD - thirst);
            return Math.max(0.5f, avgCritical * 0.1f);
        }
        return 0.0f;
    }
    
    /**
     * Get current hunger as percentage
     */
    public float getHunger() {
        return hunger;
    }
    
    /**
     * Set hunger value (clamped to 0-100)
     */
    public void setHunger(float value) {
        // Clamps, then recomputes the debuff: 150 stores 100 and -5 stores 0. setThirst and
        // setHygiene follow the same pattern.
        this.hunger = Math.max(0, Math.min(100.0f, value));
        updateDebuffLevel();
    }
    
    /**
     * Get current thirst
     */
    public float getThirst() {
        return thirst;
    }
    
    /**
     * Set thirst value (clamped to 0-100)
     */
    public void setThirst(float value) {
        this.thirst = Math.max(0, Math.min(100.0f, value));
        updateDebuffLevel();
    }
    
    /**
     * Get current hygiene (0-100)
     */
    public float getHygiene() {
        return hygiene;
    }
    
    /**
     * Set hygiene value (clamped to 0-100)
     */
    public void setHygiene(float value) {
        this.hygiene = Math.max(0, Math.min(100.0f, value));
        updateDebuffLevel();
    }
    
    /**
     * Get hunger as percentage
     */
    public float getHungerPercentage() {
        // The scale is already 0 to 100, so this returns the same raw value as getHunger.
        return hunger;
    }
    
    /**
     * Get thirst as percentage
     */
    public float getThirstPercentage() {
        return thirst;
    }
    
    /**
     * Get hygiene as percentage
     */
    public float getHygienePercentage() {
        return hygiene;
    }
    
    // ===== 风险等级和需求判断方法 =====
    
    /**
     * 获取饥饿的风险等级
     */
    public NeedsLevel getHungerLevel() {
        return NeedsLevel.fromValue(hunger);
    }
    
    /**
     * 获取口渴的风险等级
     */
    public NeedsLevel getThirstLevel() {
        return NeedsLevel.fromValue(thirst);
    }
    
    /**
     * 获取卫生的风险等级
     */
    public NeedsLevel getHygieneLevel() {
        return NeedsLevel.fromValue(hygiene);
    }
    
    /**
     * 检查是否有任何需求处于紧急状态（低于40%）
     * @return 如果有任何需求低于40%返回true
     */
    public boolean anyNeedUrgent() {
        // Each level comes from the truncated value, so 39.9 counts as urgent and 40.0 does not;
        // unlike isCritical, hygiene is included.
        return getHungerLevel().isUrgent() || 
               getThirstLevel().isUrgent() || 
               getHygieneLevel().isUrgent();
    }
    
    /**
     * 检查是否有任何需求处于濒死状态（低于20%）
     * @return 如果有任何需求低于20%返回true
     */
    public boolean anyNeedEmergency() {
        return getHungerLevel().isEmergency() || 
               getThirstLevel().isEmergency() || 
               getHygieneLevel().isEmergency();
    }
    
    // Setters for force fulfillment
    public void setHygieneDone(boolean done) { this.hygieneDone = done; }
    public void setBreakfastDone(boolean done) { this.breakfastDone = done; }
    /**
     * Unlike resetDailyFlags, this also clears scheduledToiletTick; neither method touches
     * lastDayChecked.
     */
    public void resetDailyNeeds() { 
        this.hygieneDone = false; 
        this.breakfastDone = false; 
        this.toiletBreaksToday = 0;
        this.toiletBreakDoneToday = false;
        this.scheduledToiletTick = -1;
    }
    
    /**
     * Get debuff level (0=none, 1=mild, 2=severe)
     */
    public int getDebuffLevel() {
        return debuffLevel;
    }
    
    public int getTicksSinceFood() {
        return ticksSinceFood;
    }
    
    public int getTicksSinceWater() {
        return ticksSinceWater;
    }
    
    public int getTicksSinceToilet() {
        return ticksSinceToilet;
    }
    
    public int getToiletBreaksToday() {
        return toiletBreaksToday;
    }
    
    public boolean isToiletBreakDoneToday() {
        return toiletBreakDoneToday;
    }
    
    public boolean isHygieneDone() {
        return hygieneDone;
    }

    public boolean isBreakfastDone() {
        return breakfastDone;
    }

    public long getLastDayChecked() {
        return lastDayChecked;
    }

    public void eatBreakfast() {
        // Sets hunger straight to 100 without any item, unlike feed, and leaves ticksSinceFood as
        // it was.
        hunger = 100f;
        breakfastDone = true;
        updateDebuffLevel();
    }
    
    // Facility cache methods
    public BlockPos getPreferredToiletPos() {
        return preferredToiletPos;
    }
    
    public void setPreferredToiletPos(BlockPos pos) {
        // immutable() turns a mutable position into a fixed one, so the cache cannot change if the
        // caller later reuses a mutable position object.
        this.preferredToiletPos = pos != null ? pos.immutable() : null;
    }
    
    public BlockPos getPreferredShowerPos() {
        return preferredShowerPos;
    }
    
    public void setPreferredShowerPos(BlockPos pos) {
        this.preferredShowerPos = pos != null ? pos.immutable() : null;
    }
    
    public BlockPos getPreferredSinkPos() {
        return preferredSinkPos;
    }
    
    public void setPreferredSinkPos(BlockPos pos) {
        this.preferredSinkPos = pos != null ? pos.immutable() : null;
    }
    
    public BlockPos getWorkplaceToiletPos() {
        return workplaceToiletPos;
    }
    
    public void setWorkplaceToiletPos(BlockPos pos) {
        this.workplaceToiletPos = pos != null ? pos.immutable() : null;
        // The flag follows whether a position was given, so passing null clears both the position
        // and the flag.
        this.hasWorkplaceToilet = pos != null;
    }
    
    public boolean hasWorkplaceToilet() {
        return hasWorkplaceToilet;
    }
    
    public void save(CompoundTag tag) {
        // lastDayTime and debuffLevel are not written; load rebuilds the debuff from the three
        // values and restarts time tracking.
        tag.putFloat("Hunger", hunger);
        tag.putFloat("Thirst", thirst);
        tag.putFloat("Hygiene", hygiene);
        tag.putInt("TicksSinceFood", ticksSinceFood);
        tag.putInt("TicksSinceWater", ticksSinceWater);
        tag.putInt("TicksSinceToilet", ticksSinceToilet);
        tag.putInt("ToiletBreaksToday", toiletBreaksToday);
        tag.putLong("LastDayChecked", lastDayChecked);
        tag.putLong("LastGameTime", lastGameTime);
        tag.putBoolean("ToiletBreakDoneToday", toiletBreakDoneToday);
        tag.putBoolean("HygieneDone", hygieneDone);
        tag.putBoolean("BreakfastDone", breakfastDone);
        tag.putInt("ScheduledToiletTick", scheduledToiletTick);
        
        // Facility locations
        saveBlockPos(tag, "PreferredToilet", preferredToiletPos);
        saveBlockPos(tag, "PreferredShower", preferredShowerPos);
        saveBlockPos(tag, "PreferredSink", preferredSinkPos);
        saveBlockPos(tag, "WorkplaceToilet", workplaceToiletPos);
        tag.putBoolean("HasWorkplaceToilet", hasWorkplaceToilet);
    }
    
    public void load(CompoundTag tag) {
        // Each key is read only if present, so a missing key keeps the field's current value,
        // which for a new instance is its default.
        if (tag.contains("Hunger")) hunger = tag.getFloat("Hunger");
        if (tag.contains("Thirst")) thirst = tag.getFloat("Thirst");
        if (tag.contains("Hygiene")) hygiene = tag.getFloat("Hygiene");
        if (tag.contains("TicksSinceFood")) ticksSinceFood = tag.getInt("TicksSinceFood");
        if (tag.contains("TicksSinceWater")) ticksSinceWater = tag.getInt("TicksSinceWater");
        if (tag.contains("TicksSinceToilet")) ticksSinceToilet = tag.getInt("TicksSinceToilet");
        if (tag.contains("ToiletBreaksToday")) toiletBreaksToday = tag.getInt("ToiletBreaksToday");
        if (tag.contains("LastDayChecked")) lastDayChecked = tag.getLong("LastDayChecked");
        if (tag.contains("ToiletBreakDoneToday")) toiletBreakDoneToday = tag.getBoolean("ToiletBreakDoneToday");
        if (tag.contains("HygieneDone")) hygieneDone = tag.getBoolean("HygieneDone");
        if (tag.contains("BreakfastDone")) breakfastDone = tag.getBoolean("BreakfastDone");
        // 重置时间跟踪，以便在加载后重新初始化
        lastGameTime = -1;
        // Resetting both to -1 makes the next checkAndHandleTimeSkip only record times. The time
        // spent unloaded is therefore applied neither as decay nor as a long-skip bonus.
        lastDayTime = -1;
        if (tag.contains("ToiletBreakDoneToday")) toiletBreakDoneToday = tag.getBoolean("ToiletBreakDoneToday");
        if (tag.contains("ScheduledToiletTick")) scheduledToiletTick = tag.getInt("ScheduledToiletTick");
        
        // Facility locations
        preferredToiletPos = loadBlockPos(tag, "PreferredToilet");
        preferredShowerPos = loadBlockPos(tag, "PreferredShower");
        preferredSinkPos = loadBlockPos(tag, "PreferredSink");
        workplaceToiletPos = loadBlockPos(tag, "WorkplaceToilet");
        if (tag.contains("HasWorkplaceToilet")) hasWorkplaceToilet = tag.getBoolean("HasWorkplaceToilet");
        
        // debuffLevel is not saved, so it is rebuilt here from the loaded values; otherwise the
        // speed multipliers would read the old level until the next tick.
        updateDebuffLevel();
    }
}
