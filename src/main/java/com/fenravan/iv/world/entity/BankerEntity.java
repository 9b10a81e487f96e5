/*
 * Runs a bank worker mob. Interacting opens a worker menu and chat goes to a banker chat handler.
 * Deposits, withdrawals and balance queries use the linked bank block entity and a local currency
 * store, or, when the level's online economy is enabled, an asynchronous economy service whose
 * replies are handled on the server thread. startRobbery registers a robbery with the robbery
 * manager, and the top custom goal then steps the banker through hands up, a vault trip, a wait,
 * the walk back and the payout. The duty flag selects a desk-seeking work goal or a home-seeking
 * idle goal.
 */
package com.fenravan.iv.world.entity;

import com.google.gson.JsonObject;
import com.fenravan.iv.citizen.BankerChatHandler;
import com.fenravan.iv.citizen.character.CharacterPersonality;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.globalmarket.EconomyServices;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v36.ClientSessionEconomyBridgeV36;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.goal.BankerHoldupDetectionGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;
import com.fenravan.iv.world.item.MoneyBagItem;

import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Banker entity. Handles deposits, withdrawals and bank robberies through the
 * linked {@code BankBlockEntity}.
 */
public class BankerEntity extends BaseWorkerEntity implements MenuProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(BankerEntity.class);
    /**
     * Upper bound, in seconds, for every online economy request made here. Once it passes,
     * orTimeout fails the future, and the callbacks treat that like any other error.
     */
    private static final long ONLINE_BANK_TIMEOUT_SECONDS = 45L;

    /**
     * These accessors are registered in defineSynchedData and synchronized to clients. The name
     * used in getDisplayName and robbery speech, the duty flag that picks the work or idle goal,
     * and the transaction counter are read through them.
     */
    private static final EntityDataAccessor<String> DATA_NAME =
        SynchedEntityData.defineId(BankerEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY =
        SynchedEntityData.defineId(BankerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_TRANSACTIONS =
        SynchedEntityData.defineId(BankerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
        SynchedEntityData.defineId(BankerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
        SynchedEntityData.defineId(BankerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Position of the linked bank block, stored immutable by setBankPos and saved as
     * BankX/BankY/BankZ. While it is null, every local banking operation fails or reports zero
     * because findBankBlockEntity returns null.
     */
    private BlockPos bankPos = null;
    private BlockPos deskPos = null;
    /**
     * Vault target for the robbery goal, filled lazily by findVaultPosition and kept for later
     * robberies once found.
     */
    private BlockPos vaultPos = null;
    private int experiencePoints = 0;
    private long totalProcessedAmount = 0;
    private CharacterPersonality personality;
    private UUID currentCustomer = null;
    private long lastInteractionTime = 0;
    /**
     * Robbery state shared between startRobbery and BankerRobberyGoal. The flag drives the goal's
     * canUse, and the UUID tells the goal which player to face and pay.
     */
    private boolean isBeingRobbed = false;
    private UUID currentRobber = null;
    /**
     * Player holding the banker up and the game time the holdup began. Both are set together
     * through setHeldUpBy.
     */
    private UUID heldUpBy = null;
    private long heldUpSince = 0L;

    public BankerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Each banker gets its own personality instance; its preferred voice is used for the
        // speech when a robbery starts.
        this.personality = CharacterPersonality.createBanker();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NAME, "Heinrich");
        builder.define(DATA_ON_DUTY, false);
        builder.define(DATA_TRANSACTIONS, 0);
        builder.define(DATA_LEVEL, 1);
        builder.define(DATA_SITTING, false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.25)
            .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Vanilla goal selection favours lower numbers, so the robbery goal at 1, holding MOVE and
        // LOOK, preempts the work goal at 7, the idle goal at 8 and the look goals while a robbery
        // runs. Floating at 0 stays above all of them.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new BankerRobberyGoal());
        this.goalSelector.addGoal(2, new BankerHoldupDetectionGoal(this));
        this.goalSelector.addGoal(7, new BankerWorkGoal());
        this.goalSelector.addGoal(8, new BankerIdleGoal());
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
    }

    public CharacterPersonality getPersonality() {
        return personality;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The menu opens only server-side. The entity id written to the extra data lets the client
        // side find this banker, matching the id passed to GenericWorkerMenu in createMenu.
        if (!this.level().isClientSide && player instanceof ServerPlayer sp) {
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(this.getId()));
        }
        // sidedSuccess yields success on the client and consume on the server, so the interaction
        // is claimed on both sides even though nothing happens client-side.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    public void startRobbery(ServerPlayer robber) {
        // A second call while a robbery is running is ignored, so the first robber stays recorded
        // and the alarm plays once.
        if (this.isBeingRobbed) return;
        this.isBeingRobbed = true;
        this.currentRobber = robber.getUUID();
        this.setHandsUp(true);
        this.level().playSound(null, this.blockPosition(), com.fenravan.iv.registry.ModSounds.ALARM.get(),
            SoundSource.BLOCKS, 1.0f, 1.0f);
        // The robbery goal looks up this banker's event in the manager every tick and ends the
        // robbery if none is found. This report is therefore what keeps the sequence alive past
        // its first tick.
        com.fenravan.iv.crime.RobberyManager.getInstance().reportRobbery(this, robber);
        com.fenravan.iv.globalmarket.v79.BankRobberyMarketBridgeV79.submitStarted(this, robber);
        // The line is spoken under the synced banker name with the personality's preferred voice,
        // directed at the robber.
        com.fenravan.iv.tts.CitizenSpeechSystem.speak(this, this.getBankerName(),
            "Bitte nicht schie\u00dfen!",
            this.personality.getPreferredVoice(), robber);
    }

    public boolean isBeingRobbed() {
        return isBeingRobbed;
    }

    public java.util.UUID getHeldUpBy() {
        return heldUpBy;
    }

    public long getHeldUpSince() {
        return heldUpSince;
    }

    public void setHeldUpBy(java.util.UUID uuid) {
        this.heldUpBy = uuid;
        // Passing null clears the holder and resets the start time to 0. Any other UUID stamps the
        // current game time, e.g. a holdup set at game time 24000 reads back 24000 from
        // getHeldUpSince.
        this.heldUpSince = uuid == null ? 0L : this.level().getGameTime();
    }

    public net.minecraft.core.BlockPos getBankPos() {
        return bankPos;
    }

    /** Goal for handling robbery sequence: go to vault, wait, return, pay out. */
    class BankerRobberyGoal extends net.minecraft.world.entity.ai.goal.Goal {
        /**
         * Stages run in order: 0 hands up until chat triggers, 1 walk to the vault, 2 wait, 3 walk
         * back, 4 pay out and finish.
         */
        private int stage = 0;
        private int waitTicks = 0;
        /**
         * Block where the banker stood when the goal started; stage 3 walks back here.
         */
        private net.minecraft.core.BlockPos originalPos;

        public BankerRobberyGoal() {
            this.setFlags(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // canContinueToUse is not overridden, so the goal keeps running until stopRobbery
            // clears the flag. The selector then stops it, and stop() halts navigation.
            return isBeingRobbed;
        }

        @Override
        public void start() {
            // Stage and wait counters reset on every start, so each robbery begins in the hands-up
            // stage even if a previous one ended mid-sequence.
            stage = 0;
            waitTicks = 0;
            originalPos = blockPosition();
        }

        @Override
        public void tick() {
            // Each tick first checks that the robber UUID, the robber in this level and the
            // manager's event all still exist. Losing any of them ends the robbery without a
            // payout.
            if (currentRobber == null) {
                stopRobbery();
                return;
            }
            ServerPlayer robber = (ServerPlayer) level().getPlayerByUUID(currentRobber);
            if (robber == null) {
                stopRobbery();
                return;
            }

            var event = com.fenravan.iv.crime.RobberyManager.getInstance().getRobbery(getUUID());
            if (event == null) {
                stopRobbery();
                return;
            }

            switch (stage) {
                case 0:
                    // Hands up / Idle
                    getLookControl().setLookAt(robber, 30f, 30f);
                    // chatTriggered is read from the manager's event. Until it is set, the banker
                    // keeps facing the robber with hands up.
                    if (event.chatTriggered) {
                        stage = 1;
                        setHandsUp(false);
                    }
                    break;
                case 1:
                    // The vault lookup runs only while no vault is cached, so after one is found
                    // later ticks and robberies reuse it.
                    if (vaultPos == null) {
                        findVaultPosition();
                    }
                    // With no vault found, the banker skips the trip and the wait and goes
                    // straight to the return stage. That stage then needs little walking because
                    // the banker has not moved away.
                    if (vaultPos != null) {
                        NavigationCommandRouter.moveToInteraction(BankerEntity.this, vaultPos, 0.5);
                        if (NavigationCommandRouter.isAtInteraction(BankerEntity.this, vaultPos)) {
                            stage = 2;
                            // 100 ticks, five seconds at the normal 20 ticks per second, are spent
                            // at the vault before turning back.
                            waitTicks = 100;
                        }
                    } else {
                        // No vault found, just pretend
                        stage = 3;
                    }
                    break;
                case 2:
                    waitTicks--;
                    if (waitTicks <= 0) {
                        stage = 3;
                    }
                    break;
                case 3:
                    NavigationCommandRouter.moveToExact(BankerEntity.this, originalPos, 0.5);
                    // closerThan compares squared distance strictly, so the banker must be under 2
                    // blocks from its start, not exactly 2.
                    if (blockPosition().closerThan(originalPos, 2.0)) {
                        stage = 4;
                    }
                    break;
                case 4:
                    // stopRobbery runs right after the payout call in every case, clearing the
                    // flag so the goal ends. For an online payout the booking is still pending at
                    // that point.
                    payoutRobber(robber);
                    stopRobbery();
                    break;
            }
        }

        @Override
        public void stop() {
            NavigationCommandRouter.stop(BankerEntity.this);
        }

        private void findVaultPosition() {
            // A vault registered with the linked bank takes precedence; nearby chunks are scanned
            // only when there is none.
            com.fenravan.iv.world.level.block.entity.BankBlockEntity bank = findBankBlockEntity();
            if (bank != null) {
                com.fenravan.iv.world.level.block.entity.BankVaultBlockEntity registeredVault = bank.findVault();
                if (registeredVault != null) {
                    vaultPos = registeredVault.getBlockPos().immutable();
                    return;
                }
            }

            // The search box spans 20 blocks horizontally and 5 vertically around the banker.
            // Chunk coordinates come from a shift by 4, e.g. at x = 100 the box runs 80..120 and
            // covers chunks 5..7.
            net.minecraft.core.BlockPos targetPos = blockPosition();
            int minX = targetPos.getX() - 20;
            int maxX = targetPos.getX() + 20;
            int minY = targetPos.getY() - 5;
            int maxY = targetPos.getY() + 5;
            int minZ = targetPos.getZ() - 20;
            int maxZ = targetPos.getZ() + 20;

            com.fenravan.iv.world.level.block.entity.BankVaultBlockEntity nearestVault = null;
            double nearestDistance = Double.MAX_VALUE;
            for (int chunkX = minX >> 4; chunkX <= (maxX >> 4); chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= (maxZ >> 4); chunkZ++) {
                    // Chunks that aren't loaded are skipped rather than loaded, so a vault in an
                    // unloaded chunk isn't found.
                    if (!level().hasChunk(chunkX, chunkZ)) {
                        continue;
                    }
                    for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : level().getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                        if (!(blockEntity instanceof com.fenravan.iv.world.level.block.entity.BankVaultBlockEntity vaultEntity)) {
                            continue;
                        }
                        net.minecraft.core.BlockPos pos = vaultEntity.getBlockPos();
                        // Whole chunks reach past the box edges, so each vault is checked against
                        // the exact bounds before its distance counts.
                        if (pos.getX() < minX || pos.getX() > maxX ||
                                pos.getY() < minY || pos.getY() > maxY ||
                                pos.getZ() < minZ || pos.getZ() > maxZ) {
                            continue;
                        }
                        // Squared distance is enough to rank candidates. The nearest in-range
                        // vault wins, and on a tie the first one found is kept.
                        double distance = pos.distSqr(targetPos);
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestVault = vaultEntity;
                        }
                    }
                }
            }
            // If the scan finds nothing, vaultPos stays null and stage 1 takes its no-vault
            // branch.
            if (nearestVault != null) {
                vaultPos = nearestVault.getBlockPos().immutable();
            }
        }

        private void payoutRobber(ServerPlayer robber) {
            // Without a linked bank the reserve defaults to 1000; with one it is the bank's total
            // stored amount.
            long reserveAmount = 1000L;
            com.fenravan.iv.world.level.block.entity.BankBlockEntity bank = findBankBlockEntity();
            if (bank != null) {
                reserveAmount = bank.getTotalStoredAmount();
            }

            com.fenravan.iv.crime.RobberyManager.RobberyEvent event =
                com.fenravan.iv.crime.RobberyManager.getInstance().getRobbery(getUUID());
            long waitTicks = 0L;
            if (event != null) {
                // Wait time counts from the event's start time and is clamped at zero if that
                // start lies ahead of the current time. With no event it stays zero.
                waitTicks = Math.max(0L, level().getGameTime() - event.startTime);
            }

            // The fraction grows linearly from 20% to 80% over the first 400 ticks and then stays
            // at 80%. E.g. a reserve of 10000 pays 5000 after 200 ticks (ratio 0.5) and 8000 after
            // 600 ticks. Any result below 1000, including one from an empty reserve, is raised to
            // 1000.
            long cappedWaitTicks = Math.min(waitTicks, 400L); // 20s
            double progressRatio = cappedWaitTicks / 400.0;
            double payoutFraction = 0.20 + ((0.80 - 0.20) * progressRatio); // 20%..80%
            long payoutAmount = Math.max(1000L, (long) (reserveAmount * payoutFraction));

            boolean onlineMode = OnlineModeManager.isOnlineEconomyEnabled(robber.serverLevel());
            // Offline, the loot comes from account holders in proportion. Every balance loses the
            // same fraction, the payout divided by the reserve and capped at 1, truncated per
            // account. Withdrawals that fail don't count.
            if (!onlineMode && bank != null && reserveAmount > 0L) {
                double fractionToTake = Math.min(1.0, payoutAmount / (double) reserveAmount);
                long actuallyTaken = 0L;
                for (java.util.Map.Entry<UUID, Long> e : bank.getAllPlayerBalances().entrySet()) {
                    long take = (long) (e.getValue() * fractionToTake);
                    if (take <= 0L) continue;
                    if (bank.withdraw(e.getKey(), take)) {
                        actuallyTaken += take;
                    }
                }
                // The payout drops to the sum actually taken when that sum is positive but
                // smaller. E.g. a 5000 request that collects 4990 through per-account truncation
                // pays 4990, while collecting nothing leaves the computed payout unchanged.
                if (actuallyTaken > 0L && actuallyTaken < payoutAmount) {
                    payoutAmount = actuallyTaken;
                }
            }

            if (onlineMode) {
                if (robber == null) {
                    return;
                }
                // These snapshots give the asynchronous callback effectively final copies of the
                // values computed above.
                com.fenravan.iv.world.level.block.entity.BankBlockEntity bankSnapshot = bank;
                long requestedPayout = payoutAmount;
                long reserveSnapshot = reserveAmount;
                double fractionSnapshot = payoutFraction;
                long waitTicksSnapshot = waitTicks;
                // The robber is told the payout is pending before the booking request goes out.
                robber.displayClientMessage(net.minecraft.network.chat.Component.literal("[Bank] Online payout is being verified by Wix..."), false);
                com.fenravan.iv.globalmarket.v79.BankRobberyMarketBridgeV79.bookOnlinePayout(
                        BankerEntity.this, bankSnapshot, robber, requestedPayout, reserveSnapshot, fractionSnapshot, waitTicksSnapshot
                    )
                    .orTimeout(ONLINE_BANK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .whenComplete((result, error) -> robber.server.execute(() -> {
                        // The callback runs through robber.server.execute so messages, market
                        // reports and police alerts happen on the server thread. A timeout arrives
                        // here as the error.
                        if (error != null) {
                            com.fenravan.iv.globalmarket.v79.BankRobberyMarketBridgeV79.submitFailed(BankerEntity.this, bankSnapshot, robber, "REQUEST_FAILED");
                            robber.displayClientMessage(net.minecraft.network.chat.Component.literal("[Bank] Online payout rejected: " + error.getMessage()), false);
                            com.fenravan.iv.crime.RobberyManager.getInstance().alertPoliceForBank(BankerEntity.this, bankSnapshot, robber);
                            return;
                        }
                        // A missing or failed response is reported with its code, or NO_RESPONSE,
                        // and the police are alerted as on error. No money bag is given in online
                        // mode.
                        if (result == null || !result.ok()) {
                            String code = result == null ? "NO_RESPONSE" : result.code();
                            String message = result == null ? "No backend response." : result.message();
                            com.fenravan.iv.globalmarket.v79.BankRobberyMarketBridgeV79.submitFailed(BankerEntity.this, bankSnapshot, robber, code);
                            robber.displayClientMessage(net.minecraft.network.chat.Component.literal("[Bank] Online payout rejected: " + message), false);
                            com.fenravan.iv.crime.RobberyManager.getInstance().alertPoliceForBank(BankerEntity.this, bankSnapshot, robber);
                            return;
                        }
                        // The booked amount defaults to the request and is replaced by the
                        // response's payoutAmount field when present. If that field can't be read
                        // as a long, the requested amount is shown instead.
                        long bookedAmount = requestedPayout;
                        try {
                            if (result.raw() != null && result.raw().has("payoutAmount")) {
                                bookedAmount = result.raw().get("payoutAmount").getAsLong();
                            }
                        } catch (Throwable ignored) {}
                        robber.displayClientMessage(net.minecraft.network.chat.Component.literal("[Bank] Online payout booked: " + OnlineSafeCurrencyV39.format(bookedAmount)), false);
                        com.fenravan.iv.crime.RobberyManager.getInstance().alertPoliceForBank(BankerEntity.this, bankSnapshot, robber);
                    }));
                return;
            }

            // Offline, the payout is handed over as a money bag item, which is dropped by the
            // robber if the inventory has no room.
            ItemStack moneyBag = MoneyBagItem.of(payoutAmount);
            if (!robber.getInventory().add(moneyBag)) {
                robber.drop(moneyBag, false);
            }

            com.fenravan.iv.crime.RobberyManager.getInstance().alertPoliceForBank(BankerEntity.this, bank, robber);
            stopRobbery();
        }

        private void stopRobbery() {
            // Clears both robbery fields, lowers the hands and ends the manager's event. With the
            // flag cleared, canUse turns false and the goal stops.
            BankerEntity.this.isBeingRobbed = false;
            BankerEntity.this.currentRobber = null;
            BankerEntity.this.setHandsUp(false);
            com.fenravan.iv.crime.RobberyManager.getInstance().endRobbery(getUUID());
        }
    }

    public void handleChatMessage(ServerPlayer player, String message) {
        // Records the game time of the last chat before handing the message to the shared chat
        // handler.
        lastInteractionTime = level().getGameTime();
        BankerChatHandler.getInstance().processMessage(player, this, message);
    }

    /** Processes a deposit transaction. Returns true if successful. */
    public boolean processDeposit(ServerPlayer player, long amount) {
        // Zero and negative amounts fail before any lookup.
        if (amount <= 0) return false;
        // Online mode must go through processDepositAsync; this path returns false without
        // touching any balance.
        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            LOGGER.warn("[BankerEntity] Synchronous online deposit rejected for {}; use processDepositAsync.", player.getUUID());
            return false;
        }

        // Check if player has the money
        long playerMoney = OnlineSafeCurrencyV39.getBalance(player.getUUID());
        // The player's balance must cover the full amount, fee included.
        if (playerMoney < amount) return false;

        // Find the bank block entity
        com.fenravan.iv.world.level.block.entity.BankBlockEntity bank = findBankBlockEntity();
        if (bank == null) return false;

        // Apply fee
        long fee = amount * com.fenravan.iv.config.IVConfig.BANK_DEPOSIT_FEE_PERCENT.get() / 100;
        long depositAmount = amount - fee;

        // Transfer money: remove from player, add to bank
        OnlineSafeCurrencyV39.removeBalance(player.getUUID(), amount);
        bank.deposit(player.getUUID(), depositAmount);
        incrementTransactionsProcessed();

        return true;
    }

    public CompletableFuture<Boolean> processDepositAsync(ServerPlayer player, long amount) {
        if (amount <= 0) return CompletableFuture.completedFuture(false);
        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            JsonObject meta = new JsonObject();
            meta.addProperty("source", "BankerEntity.processDeposit");
            meta.addProperty("bankerId", getUUID().toString());
            // The returned future is completed on the server thread from the service callback. A
            // failed or timed-out request completes it with false rather than exceptionally.
            CompletableFuture<Boolean> out = new CompletableFuture<>();
            EconomyServices.current().bankDeposit(player, amount, meta)
                .orTimeout(ONLINE_BANK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((result, error) -> player.server.execute(() -> {
                    if (error != null) {
                        LOGGER.warn("[BankerEntity] Online deposit failed for {} amount={}: {}", player.getUUID(), amount, error.toString());
                        out.complete(false);
                        return;
                    }
                    // A null result counts as a failure, and the transaction counter grows only on
                    // success.
                    boolean ok = result != null && result.ok();
                    if (ok) {
                        incrementTransactionsProcessed();
                    }
                    out.complete(ok);
                }));
            return out;
        }
        // Offline, the synchronous path runs at once and its result is wrapped in a completed
        // future.
        return CompletableFuture.completedFuture(processDeposit(player, amount));
    }

    /** Processes a withdrawal transaction. Returns true if successful. */
    public boolean processWithdrawal(ServerPlayer player, long amount) {
        if (amount <= 0) return false;
        // As with deposits, online withdrawals must use the async variant; this returns false with
        // no balance change.
        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            LOGGER.warn("[BankerEntity] Synchronous online withdrawal rejected for {}; use processWithdrawalAsync.", player.getUUID());
            return false;
        }

        // Find the bank block entity
        com.fenravan.iv.world.level.block.entity.BankBlockEntity bank = findBankBlockEntity();
        if (bank == null) return false;

        // Check balance
        long balance = bank.getPlayerBalance(player.getUUID());
        // The bank balance must cover the amount; no fee applies to withdrawals.
        if (balance < amount) return false;

        // Transfer: remove from bank, add to player
        bank.withdraw(player.getUUID(), amount);
        OnlineSafeCurrencyV39.addBalance(player.getUUID(), amount);
        incrementTransactionsProcessed();

        return true;
    }

    public CompletableFuture<Boolean> processWithdrawalAsync(ServerPlayer player, long amount) {
        if (amount <= 0) return CompletableFuture.completedFuture(false);
        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            JsonObject meta = new JsonObject();
            meta.addProperty("source", "BankerEntity.processWithdrawal");
            meta.addProperty("bankerId", getUUID().toString());
            CompletableFuture<Boolean> out = new CompletableFuture<>();
            // Same completion rules as the async deposit: server-thread callback, false on error,
            // timeout or failed result, counter bumped only on success.
            EconomyServices.current().bankWithdraw(player, amount, meta)
                .orTimeout(ONLINE_BANK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((result, error) -> player.server.execute(() -> {
                    if (error != null) {
                        LOGGER.warn("[BankerEntity] Online withdrawal failed for {} amount={}: {}", player.getUUID(), amount, error.toString());
                        out.complete(false);
                        return;
                    }
                    boolean ok = result != null && result.ok();
                    if (ok) {
                        incrementTransactionsProcessed();
                    }
                    out.complete(ok);
                }));
            return out;
        }
        return CompletableFuture.completedFuture(processWithdrawal(player, amount));
    }

    /** Gets a player's bank balance from the linked bank block entity, or the cached online balance. */
    public long getPlayerBankBalance(ServerPlayer player) {
        // Online, only the cached balance is used, so this never waits on the service. A negative
        // cached value means none is known and reads as 0.
        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            long verifiedBankBalance = ClientSessionEconomyBridgeV36.cachedBankBalance(player);
            if (verifiedBankBalance >= 0L) {
                return verifiedBankBalance;
            }
            return 0L;
        }

        com.fenravan.iv.world.level.block.entity.BankBlockEntity bank = findBankBlockEntity();
        // Offline, a missing or unloaded bank reports 0 for every player.
        return bank != null ? bank.getPlayerBalance(player.getUUID()) : 0L;
    }

    public CompletableFuture<Long> getPlayerBankBalanceAsync(ServerPlayer player) {
        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            // A known cached value answers at once; otherwise the wallet is fetched from the
            // service.
            long cached = ClientSessionEconomyBridgeV36.cachedBankBalance(player);
            if (cached >= 0L) {
                return CompletableFuture.completedFuture(cached);
            }
            CompletableFuture<Long> out = new CompletableFuture<>();
            EconomyServices.current().getWallet(player)
                .orTimeout(ONLINE_BANK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((result, error) -> player.server.execute(() -> {
                    if (error != null) {
                        LOGGER.debug("[BankerEntity] Online bank balance lookup failed for {}: {}", player.getUUID(), error.toString());
                        out.complete(0L);
                        return;
                    }
                    // Errors, timeouts, null or failed results and negative balances all complete
                    // with 0, never exceptionally.
                    out.complete(result == null || !result.ok() || result.bankBalance() < 0L ? 0L : result.bankBalance());
                }));
            return out;
        }
        return CompletableFuture.completedFuture(getPlayerBankBalance(player));
    }

    private com.fenravan.iv.world.level.block.entity.BankBlockEntity findBankBlockEntity() {
        // Returns the bank only when a position is set, that position is loaded, and the block
        // entity there is a bank.
        if (bankPos != null && this.level().isLoaded(bankPos)) {
            if (this.level().getBlockEntity(bankPos) instanceof com.fenravan.iv.world.level.block.entity.BankBlockEntity bank) {
                return bank;
            }
        }
        return null;
    }

    @Override
    public Component getDisplayName() {
        // The translation key receives the synced banker name as its argument.
        return Component.translatable("entity.intelligentvillagers.banker", getBankerName());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu is built from this entity's id, the same value written for the client in
        // mobInteract.
        return new GenericWorkerMenu(id, inv, this.getId());
    }

    public String getBankerName() { return this.entityData.get(DATA_NAME); }
    public void setBankerName(String name) { this.entityData.set(DATA_NAME, name); }

    public boolean isOnDuty() { return this.entityData.get(DATA_ON_DUTY); }
    public void setOnDuty(boolean onDuty) { this.entityData.set(DATA_ON_DUTY, onDuty); }

    public int getTransactionsProcessed() { return this.entityData.get(DATA_TRANSACTIONS); }
    public void incrementTransactionsProcessed() {
        // Read-modify-write on the synced value, so clients see the new count.
        this.entityData.set(DATA_TRANSACTIONS, getTransactionsProcessed() + 1);
    }

    public void setBankPos(BlockPos pos) {
        // The stored position is made immutable, and a non-null bank also becomes the entity's
        // anchor.
        this.bankPos = pos == null ? null : pos.immutable();
        if (this.bankPos != null) {
            this.setAnchor(this.bankPos);
        }
    }

    public void setDeskPos(BlockPos pos) { this.deskPos = pos; }

    public String getRankName() { return "Banker"; }

    // ---- Goals ----

    class BankerWorkGoal extends net.minecraft.world.entity.ai.goal.Goal {
        public BankerWorkGoal() {
            this.setFlags(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Runs only when on duty and awake, the opposite duty condition of BankerIdleGoal, so
            // one of the two applies while the banker is awake.
            return isOnDuty() && !BankerEntity.this.isSleeping();
        }

        @Override
        public void tick() {
            // Moves only while 2 or more blocks from the desk; with no desk set the goal holds its
            // flags and does nothing.
            if (deskPos != null && !blockPosition().closerThan(deskPos, 2.0)) {
                NavigationCommandRouter.moveToIndoorWaypoint(BankerEntity.this, deskPos, 0.6);
            }
        }

        @Override
        public void stop() {
            NavigationCommandRouter.stop(BankerEntity.this);
        }
    }

    class BankerIdleGoal extends net.minecraft.world.entity.ai.goal.Goal {
        public BankerIdleGoal() {
            this.setFlags(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Off duty and awake, the banker drifts back toward home instead of the desk.
            return !isOnDuty() && !BankerEntity.this.isSleeping();
        }

        @Override
        public void tick() {
            // The banker walks back when 5 or more blocks from home and stays put when no home is
            // set.
            if (getHome() != null && !blockPosition().closerThan(getHome(), 5.0)) {
                NavigationCommandRouter.moveToAnchor(BankerEntity.this, getHome(), 0.5);
            }
        }

        @Override
        public void stop() {
            NavigationCommandRouter.stop(BankerEntity.this);
        }
    }

    // ---- Save / Load ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the name and the bank position are written here, the position as three ints and
        // only when a bank is linked.
        tag.putString("BankerName", getBankerName());
        if (bankPos != null) {
            tag.putInt("BankX", bankPos.getX());
            tag.putInt("BankY", bankPos.getY());
            tag.putInt("BankZ", bankPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Keys are read only if present, so saves without them keep the defaults. BankY and BankZ
        // are read whenever BankX exists, since they are written together.
        if (tag.contains("BankerName")) setBankerName(tag.getString("BankerName"));
        if (tag.contains("BankX")) {
            bankPos = new BlockPos(tag.getInt("BankX"), tag.getInt("BankY"), tag.getInt("BankZ"));
        }
    }
}
