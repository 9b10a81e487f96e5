/*
 * Turns a player's job board click into a network payload and carries it out on the server. The
 * client builds a JobBoardActionC2S, often through simple or dispute, and STREAM_CODEC writes
 * every field in a fixed order. handle then finds the town or alliance board at blockPos and sends
 * the action to a handler. Handlers check who the player is and what state the job is in through
 * JobManager, and they move currency between OnlineSafeCurrencyV39 balances and JobManager escrow.
 * Afterwards the board screen is reopened for the player.
 */
package com.fenravan.iv.net.c2s.job;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.job.Job;
import com.fenravan.iv.job.JobManager;
import com.fenravan.iv.world.level.block.entity.AllianceJobBoardBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownJobBoardBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One payload serves all seven actions, so every field is always present on the wire. Most fields
 * matter only for CREATE; ACCEPT, COMPLETE, CONFIRM_PAYMENT, CANCEL and VERIFY_CHEST read only
 * blockPos and jobId, and DISPUTE also reads disputeReason.
 */
public record JobBoardActionC2S(
        Action action,
        BlockPos blockPos,
        String jobId,
        String title,
        String description,
        long payment,
        int paymentType,
        int visibility,
        String disputeReason,
        int jobType,
        String requiredItemsData,
        boolean hasChestPos,
        int chestX,
        int chestY,
        int chestZ,
        String targetCityName,
        String targetPlayerName,
        int requiredKills
) implements CustomPacketPayload {

    /**
     * Actions a player may request against a job board.
     */
    public enum Action {
        CREATE,
        ACCEPT,
        COMPLETE,
        CONFIRM_PAYMENT,
        DISPUTE,
        CANCEL,
        VERIFY_CHEST
    }

    /**
     * Channel id under the intelligentvillagers namespace; the client and server must both
     * register this same id for the payload to be routed here.
     */
    public static final CustomPacketPayload.Type<JobBoardActionC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "job_board_action")
    );

    /**
     * The codec is written out field by field rather than composed, because a record with eighteen
     * components is more than the composite helpers take.
     */
    public static final StreamCodec<ByteBuf, JobBoardActionC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public JobBoardActionC2S decode(ByteBuf buf) {
            // Arguments are read in exactly the order encode writes them. Adding, removing or
            // reordering a field on one side without the other shifts every field after it.
            return new JobBoardActionC2S(
                    safeAction(ByteBufCodecs.VAR_INT.decode(buf)),
                    BlockPos.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)
            );
        }

        @Override
        public void encode(ByteBuf buf, JobBoardActionC2S data) {
            // The action travels as its ordinal, so reordering the enum constants changes what old
            // ordinals mean. The decode side maps unknown ordinals through safeAction.
            ByteBufCodecs.VAR_INT.encode(buf, data.action.ordinal());
            BlockPos.STREAM_CODEC.encode(buf, data.blockPos);
            ByteBufCodecs.stringUtf8(512).encode(buf, data.jobId);
            ByteBufCodecs.stringUtf8(512).encode(buf, data.title);
            ByteBufCodecs.stringUtf8(512).encode(buf, data.description);
            ByteBufCodecs.VAR_LONG.encode(buf, data.payment);
            ByteBufCodecs.VAR_INT.encode(buf, data.paymentType);
            ByteBufCodecs.VAR_INT.encode(buf, data.visibility);
            ByteBufCodecs.stringUtf8(512).encode(buf, data.disputeReason);
            ByteBufCodecs.VAR_INT.encode(buf, data.jobType);
            ByteBufCodecs.stringUtf8(512).encode(buf, data.requiredItemsData);
            ByteBufCodecs.BOOL.encode(buf, data.hasChestPos);
            ByteBufCodecs.VAR_INT.encode(buf, data.chestX);
            ByteBufCodecs.VAR_INT.encode(buf, data.chestY);
            ByteBufCodecs.VAR_INT.encode(buf, data.chestZ);
            ByteBufCodecs.stringUtf8(512).encode(buf, data.targetCityName);
            ByteBufCodecs.stringUtf8(512).encode(buf, data.targetPlayerName);
            ByteBufCodecs.VAR_INT.encode(buf, data.requiredKills);
        }
    };

    @Override
    public CustomPacketPayload.Type<JobBoardActionC2S> type() {
        return TYPE;
    }

    /**
     * Convenience factory for actions that only carry a block position and job id.
     */
    public static JobBoardActionC2S simple(Action action, BlockPos pos, String jobId) {
        // encode writes every field, so the factory supplies empty strings and zeros for the
        // fields these actions ignore.
        return new JobBoardActionC2S(action, pos, jobId, "", "", 0, 0, 0, "", 0, "", false, 0, 0, 0, "", "", 0);
    }

    /**
     * Convenience factory for dispute actions that also carry a reason.
     */
    public static JobBoardActionC2S dispute(BlockPos pos, String jobId, String reason) {
        // Same defaults as simple, with only the reason filled in and the action fixed to DISPUTE.
        return new JobBoardActionC2S(Action.DISPUTE, pos, jobId, "", "", 0, 0, 0, reason, 0, "", false, 0, 0, 0, "", "", 0);
    }

    /**
     * A decoded ordinal outside the enum falls back to CANCEL instead of throwing. For example,
     * with seven constants, 7 or -1 becomes CANCEL, which handleCancel still guards by poster and
     * OPEN status.
     */
    private static Action safeAction(int ordinal) {
        Action[] values = Action.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Action.CANCEL;
    }

    /**
     * Returns null for text that is not a UUID, so every handler can treat a malformed jobId as a
     * silent no-op instead of an exception in the server task.
     */
    private static UUID parseJobId(String jobId) {
        try {
            return UUID.fromString(jobId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Forces a client-supplied ordinal into the index range of an enum's values array. With length
     * 3, an ordinal of 7 gives min(7, 2) = 2 and -5 gives 0. A length of 0 returns 0, but indexing
     * an empty values array with it would still fail.
     */
    private static int clampOrdinal(int ordinal, int length) {
        if (length <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(ordinal, length - 1));
    }

    /**
     * Entry point the payload registration calls for each received message. All real work is
     * deferred to the enqueued task.
     */
    public static void handle(JobBoardActionC2S msg, IPayloadContext ctx) {
        // enqueueWork moves the body onto the main server thread, where touching the level, block
        // entities and JobManager is allowed.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            // Only a ServerPlayer has a server level and can receive system messages; any other
            // context player ends the task.
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }
            ServerLevel level = player.serverLevel();
            // Stops the task unless the chunk at the client-chosen position is already loaded, so
            // the block entity lookup below never reaches into unloaded terrain.
            if (!level.isLoaded(msg.blockPos)) {
                return;
            }

            BlockEntity be = level.getBlockEntity(msg.blockPos);
            JobManager manager = JobManager.get(level);

            // The board type decides only how CREATE and CANCEL behave; the other five actions
            // share handlers that work purely through JobManager. A block entity of any other type
            // makes the message do nothing.
            if (be instanceof TownJobBoardBlockEntity townBoard) {
                switch (msg.action) {
                    case CREATE -> handleCreateTown(player, level, townBoard, manager, msg);
                    case ACCEPT -> handleAccept(player, level, manager, msg);
                    case COMPLETE -> handleComplete(player, level, manager, msg);
                    case CONFIRM_PAYMENT -> handleConfirmPayment(player, level, manager, msg);
                    case DISPUTE -> handleDispute(player, level, manager, msg);
                    case CANCEL -> handleCancelTown(player, level, townBoard, manager, msg);
                    case VERIFY_CHEST -> handleVerifyChest(player, level, manager, msg);
                }
                // The screen is reopened whether or not the action succeeded, so the client always
                // gets a fresh view of the board after any request.
                townBoard.openScreen(player);
            } else if (be instanceof AllianceJobBoardBlockEntity allianceBoard) {
                switch (msg.action) {
                    case CREATE -> handleCreateAlliance(player, level, allianceBoard, manager, msg);
                    case ACCEPT -> handleAccept(player, level, manager, msg);
                    case COMPLETE -> handleComplete(player, level, manager, msg);
                    case CONFIRM_PAYMENT -> handleConfirmPayment(player, level, manager, msg);
                    case DISPUTE -> handleDispute(player, level, manager, msg);
                    case CANCEL -> handleCancelAlliance(player, level, allianceBoard, manager, msg);
                    case VERIFY_CHEST -> handleVerifyChest(player, level, manager, msg);
                }
                allianceBoard.openScreen(player);
            }
        });
    }

    /**
     * Posts a job on a town board. The checks run in order (owner, then funds, then title and
     * payment), and money moves only after all of them pass.
     */
    private static void handleCreateTown(ServerPlayer player, ServerLevel level, TownJobBoardBlockEntity jobBoard, JobManager manager, JobBoardActionC2S msg) {
        if (!jobBoard.isOwner(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.owner_only").withStyle(ChatFormatting.RED));
            return;
        }

        // The affordability check happens before the title and payment check. A negative payment
        // passes here, because any balance is at least that, and is then rejected just below.
        long balance = OnlineSafeCurrencyV39.getBalance(player.getUUID());
        if (balance < msg.payment()) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.not_enough_v", msg.payment()).withStyle(ChatFormatting.RED));
            return;
        }

        if (msg.title().trim().isEmpty() || msg.payment() <= 0) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.title_payment_required").withStyle(ChatFormatting.RED));
            return;
        }

        // The payment leaves the poster's balance and goes into escrow under the poster's own
        // UUID. handleCancel and handleConfirmPayment later withdraw from that same key for
        // non-alliance jobs.
        OnlineSafeCurrencyV39.removeBalance(player.getUUID(), msg.payment());
        manager.depositToEscrow(player.getUUID(), msg.payment());

        // Client ordinals for payment type, job type and visibility are clamped rather than
        // rejected, so an out-of-range value silently picks the first or last constant.
        Job job = manager.createJob(player.getUUID(), player.getName().getString(), msg.title(), msg.description(), msg.payment(), Job.PaymentType.values()[clampOrdinal(msg.paymentType(), Job.PaymentType.values().length)], false, null);
        job.setJobType(Job.JobType.values()[clampOrdinal(msg.jobType(), Job.JobType.values().length)]);
        job.setVisibility(Job.JobVisibility.values()[clampOrdinal(msg.visibility(), Job.JobVisibility.values().length)]);

        if (!msg.requiredItemsData().isEmpty()) {
            // requiredItemsData is a list of entries separated by semicolons, each made of an item
            // id and a count.
            String[] itemEntries = msg.requiredItemsData().split(";");
            for (String entry : itemEntries) {
                // The lookahead splits only at the last colon, so namespaced ids survive.
                // "minecraft:iron_ingot:16" gives ["minecraft:iron_ingot", "16"]. An entry with no
                // colon gives one part and is skipped, while "minecraft:iron_ingot" splits into
                // two parts whose count fails to parse.
                String[] parts = entry.split(":(?=[^:]*$)");
                if (parts.length == 2) {
                    try {
                        int count = Integer.parseInt(parts[1]);
                        // Counts outside 1 to 4096 and non-numeric counts are dropped one entry at
                        // a time. The rest of the list is still applied, and the player is not
                        // told.
                        if (count > 0 && count <= 4096) {
                            job.addRequiredItem(parts[0], count);
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }
        }

        if (msg.hasChestPos()) {
            job.setChestPos(new BlockPos(msg.chestX(), msg.chestY(), msg.chestZ()));
        }

        // Target data applies only to the two combat job types; other types ignore targetCityName,
        // targetPlayerName and requiredKills.
        if (job.getJobType() == Job.JobType.ATTACK) {
            // A kill requirement of zero or below is raised to one; for example, 0 becomes max(1,
            // 0) = 1.
            job.setAttackTarget(msg.targetCityName(), Math.max(1, msg.requiredKills()));
        } else if (job.getJobType() == Job.JobType.ASSASSINATION) {
            UUID targetId = null;
            if (!msg.targetPlayerName().isEmpty()) {
                // The name resolves to a UUID only when that player is online right now. Otherwise
                // the job keeps the name with a null target id.
                ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayerByName(msg.targetPlayerName());
                if (targetPlayer != null) {
                    targetId = targetPlayer.getUUID();
                }
            }
            job.setAssassinationTarget(targetId, msg.targetPlayerName());
        }

        // The board stores only the job id; the Job object itself lives in JobManager, which is
        // where the other handlers look it up.
        jobBoard.addJob(job.getJobId());

        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.job_created", msg.payment()).withStyle(ChatFormatting.GREEN));
    }

    /**
     * Same flow as handleCreateTown, with three differences: any alliance member may post, the
     * title check runs before the funds check, and escrow is held under the alliance id instead of
     * the poster.
     */
    private static void handleCreateAlliance(ServerPlayer player, ServerLevel level, AllianceJobBoardBlockEntity jobBoard, JobManager manager, JobBoardActionC2S msg) {
        if (!jobBoard.isAllianceMember(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.alliance_member_only").withStyle(ChatFormatting.RED));
            return;
        }

        // A board with no alliance id cannot hold escrow, so creation stops here without a
        // message.
        UUID allianceId = jobBoard.getAllianceId();
        if (allianceId == null) {
            return;
        }

        if (msg.title().trim().isEmpty() || msg.payment() <= 0) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.title_payment_required").withStyle(ChatFormatting.RED));
            return;
        }

        // Funds come from the posting member's own balance, even though escrow is credited to the
        // alliance.
        long leaderBalance = OnlineSafeCurrencyV39.getBalance(player.getUUID());
        if (leaderBalance < msg.payment()) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.job_board.not_enough_v", msg.payment()).withStyle(ChatFormatting.RED));
            return;
        }

        OnlineSafeCurrencyV39.removeBalance(player.getUUID(), msg.payment());
        // Escrow is keyed by alliance id. handleConfirmPayment and handleCancel pick this key when
        // job.isAllianceJob() is true, which the true flag passed to createJob sets up.
        manager.depositToEscrow(allianceId, msg.payment());

        // The true flag and allianceId mark the job as an alliance job, which later decides which
        // escrow key is withdrawn from.
        Job job = manager.createJob(player.getUUID(), player.getName().getString(), msg.title(), msg.description(), msg.payment(), Job.PaymentType.values()[clampOrdinal(msg.paymentType(), Job.PaymentType.values().length)], true, allianceId);
        job.setJobType(Job.JobType.values()[clampOrdinal(msg.jobType(), Job.JobType.values().length)]);
        job.setVisibility(Job.JobVisibility.values()[clampOrdinal(msg.visibility(), Job.JobVisibility.values().length)]);

        if (!msg.requiredItemsData().isEmpty()) {
            String[] itemEntries = msg.requiredItemsData().split(";");
            for (String entry : itemEntries) {
                String[] parts = entry.split(":(?=[^:]*$)");
                if (parts.length == 2) {
                    try {
                        int count = Integer.parseInt(parts[1]);
                        if (count > 0 && count <= 4096) {
                            job.addRequiredItem(parts[0], count);
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }
        }

        if (msg.hasChestPos()) {
            job.setChestPos(new BlockPos(msg.chestX(), msg.chestY(), msg.chestZ()));
        }

        if (job.getJobType() == Job.JobType.ATTACK) {
            job.setAttackTarget(msg.targetCityName(), Math.max(1, msg.requiredKills()));
        } else if (job.getJobType() == Job.JobType.ASSASSINATION) {
            UUID targetId = null;
            if (!msg.targetPlayerName().isEmpty()) {
                ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayerByName(msg.targetPlayerName());
                if (targetPlayer != null) {
                    targetId = targetPlayer.getUUID();
                }
            }
            job.setAssassinationTarget(targetId, msg.targetPlayerName());
        }

        jobBoard.addJob(job.getJobId());

        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.alliance_job_created", msg.payment()).withStyle(ChatFormatting.GREEN));
    }

    /**
     * Lets any player but the poster take a job. JobManager.acceptJob decides whether the job can
     * still be taken, and its result picks the success or failure message.
     */
    private static void handleAccept(ServerPlayer player, ServerLevel level, JobManager manager, JobBoardActionC2S msg) {
        // An empty or unparsable id ends the request silently; only a well-formed id that matches
        // no job gets a message.
        if (msg.jobId().isEmpty()) {
            return;
        }

        UUID jobUUID = parseJobId(msg.jobId());
        if (jobUUID == null) {
            return;
        }
        Job job = manager.getJob(jobUUID);

        if (job == null) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.job_not_found").withStyle(ChatFormatting.RED));
            return;
        }

        if (job.getPosterId().equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.cannot_accept_own").withStyle(ChatFormatting.RED));
            return;
        }

        if (manager.acceptJob(jobUUID, player.getUUID(), player.getName().getString())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.job_accepted", job.getTitle()).withStyle(ChatFormatting.GREEN));
            
            // The poster is told only if online. getPlayer returns null for absent players and the
            // notice is then skipped.
            ServerPlayer poster = level.getServer().getPlayerList().getPlayer(job.getPosterId());
            if (poster != null) {
                poster.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.job_accepted_notify", player.getName().getString(), job.getTitle()).withStyle(ChatFormatting.YELLOW));
            }
        } else {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.accept_failed").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Only the assigned worker may mark the job done, and only after any required chest contents
     * and kill counts check out. Escrow is not touched here; payment waits for the poster's
     * confirmation.
     */
    private static void handleComplete(ServerPlayer player, ServerLevel level, JobManager manager, JobBoardActionC2S msg) {
        if (msg.jobId().isEmpty()) {
            return;
        }

        UUID jobUUID = parseJobId(msg.jobId());
        if (jobUUID == null) {
            return;
        }
        Job job = manager.getJob(jobUUID);

        if (job == null) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.job_board.not_found").withStyle(ChatFormatting.RED));
            return;
        }

        // Comparing from the player's UUID avoids a null dereference when the job has no worker
        // yet; a null worker id simply fails the check.
        if (!player.getUUID().equals(job.getWorkerId())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.worker_only_complete").withStyle(ChatFormatting.RED));
            return;
        }

        // Chest contents are checked only when the job has both a chest position and at least one
        // required item; a chest with no item list is not inspected.
        if (job.hasChestPos() && !job.getRequiredItems().isEmpty()) {
            boolean verified = manager.verifyChestContents(level, jobUUID);
            if (!verified) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.chest_missing_items").withStyle(ChatFormatting.RED));
                return;
            }
        }

        // For ATTACK and ASSASSINATION, the kill count tracked on the Job must meet its
        // requirement. The message shows both numbers, such as 2 of 5.
        if (job.getJobType() == Job.JobType.ATTACK || job.getJobType() == Job.JobType.ASSASSINATION) {
            if (!job.areKillsMet()) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.kills_not_met", job.getCurrentKills(), job.getRequiredKills()).withStyle(ChatFormatting.RED));
                return;
            }
        }

        if (manager.completeJob(jobUUID)) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.marked_complete").withStyle(ChatFormatting.GREEN));
            
            ServerPlayer poster = level.getServer().getPlayerList().getPlayer(job.getPosterId());
            if (poster != null) {
                poster.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.completed_notify", player.getName().getString(), job.getTitle()).withStyle(ChatFormatting.YELLOW));
            }
        } else {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.complete_failed").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Lets a player check a job's chest against its required items without changing job state. A
     * missing job or one with no chest position is ignored without a message.
     */
    private static void handleVerifyChest(ServerPlayer player, ServerLevel level, JobManager manager, JobBoardActionC2S msg) {
        if (msg.jobId().isEmpty()) {
            return;
        }

        UUID jobUUID = parseJobId(msg.jobId());
        if (jobUUID == null) {
            return;
        }
        Job job = manager.getJob(jobUUID);

        if (job == null || !job.hasChestPos()) {
            return;
        }

        boolean verified = manager.verifyChestContents(level, jobUUID);
        if (verified) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.chest_verified").withStyle(ChatFormatting.GREEN));
        } else {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.chest_missing").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Releases escrowed payment to the worker. The caller must be the poster, and the job must be
     * PAYMENT_PENDING with a worker assigned; any other state ends the request silently.
     */
    private static void handleConfirmPayment(ServerPlayer player, ServerLevel level, JobManager manager, JobBoardActionC2S msg) {
        if (msg.jobId().isEmpty()) {
            return;
        }

        UUID jobUUID = parseJobId(msg.jobId());
        if (jobUUID == null) {
            return;
        }
        Job job = manager.getJob(jobUUID);

        if (job == null) {
            return;
        }

        // A job with no positive payment has nothing to release, so it is skipped before any
        // ownership check.
        if (job.getPayment() <= 0) {
            return;
        }

        if (!player.getUUID().equals(job.getPosterId())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.poster_only_confirm").withStyle(ChatFormatting.RED));
            return;
        }

        if (job.getStatus() != Job.JobStatus.PAYMENT_PENDING || job.getWorkerId() == null) {
            return;
        }

        // Escrow key selection matches creation: the alliance id for alliance jobs, the poster's
        // UUID otherwise.
        UUID sourceId = job.isAllianceJob() ? job.getAllianceId() : job.getPosterId();
        // The worker is credited and the job confirmed only if the escrow withdrawal succeeds. If
        // it fails, nothing changes and no one is told.
        if (manager.withdrawFromEscrow(sourceId, job.getPayment())) {
            OnlineSafeCurrencyV39.addBalance(job.getWorkerId(), job.getPayment());
            manager.confirmPayment(jobUUID);

            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.payment_confirmed", job.getPayment()).withStyle(ChatFormatting.GREEN));

            ServerPlayer worker = level.getServer().getPlayerList().getPlayer(job.getWorkerId());
            if (worker != null) {
                worker.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.payment_received", job.getPayment(), job.getTitle()).withStyle(ChatFormatting.GREEN));
            }
        }
    }

    /**
     * Either the poster or the worker may open a dispute while escrow still holds money for the
     * job. JobManager.initiateDispute records the reason and decides whether the dispute starts.
     */
    private static void handleDispute(ServerPlayer player, ServerLevel level, JobManager manager, JobBoardActionC2S msg) {
        if (msg.jobId().isEmpty()) {
            return;
        }

        UUID jobUUID = parseJobId(msg.jobId());
        if (jobUUID == null) {
            return;
        }
        Job job = manager.getJob(jobUUID);

        // A job whose escrow is already empty cannot be disputed; this returns before the party
        // check, so no message is sent.
        if (job == null || job.getEscrowAmount() <= 0) {
            return;
        }

        if (!player.getUUID().equals(job.getPosterId()) && !player.getUUID().equals(job.getWorkerId())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.dispute_parties_only").withStyle(ChatFormatting.RED));
            return;
        }

        if (manager.initiateDispute(jobUUID, player.getUUID(), msg.disputeReason())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.dispute_initiated").withStyle(ChatFormatting.YELLOW));
            
            // The other party is whichever of poster and worker did not send the request. When the
            // poster disputes, that is the worker, who may not be online.
            UUID otherId = player.getUUID().equals(job.getPosterId()) ? job.getWorkerId() : job.getPosterId();
            ServerPlayer other = level.getServer().getPlayerList().getPlayer(otherId);
            if (other != null) {
                other.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.dispute_notify", player.getName().getString(), job.getTitle()).withStyle(ChatFormatting.RED));
            }
        }
    }

    /**
     * Town and alliance cancels differ only in which board removes the job id, so each passes its
     * board's removeJob as the remover.
     */
    private static void handleCancelTown(ServerPlayer player, ServerLevel level, TownJobBoardBlockEntity jobBoard, JobManager manager, JobBoardActionC2S msg) {
        handleCancel(player, level, manager, msg, jobBoard::removeJob);
    }

    private static void handleCancelAlliance(ServerPlayer player, ServerLevel level, AllianceJobBoardBlockEntity jobBoard, JobManager manager, JobBoardActionC2S msg) {
        handleCancel(player, level, manager, msg, jobBoard::removeJob);
    }

    /**
     * Cancels an OPEN job for its poster and refunds the job's escrow amount to the caller. The
     * remover callback takes the job id off whichever board sent the request.
     */
    private static void handleCancel(ServerPlayer player, ServerLevel level, JobManager manager, JobBoardActionC2S msg, Consumer<UUID> remover) {
        if (msg.jobId().isEmpty()) {
            return;
        }

        UUID jobUUID = parseJobId(msg.jobId());
        if (jobUUID == null) {
            return;
        }
        Job job = manager.getJob(jobUUID);

        if (job == null) {
            return;
        }

        if (!player.getUUID().equals(job.getPosterId())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.cancel_poster_only").withStyle(ChatFormatting.RED));
            return;
        }

        // Once a job leaves OPEN, cancelling is refused, so a job a worker has accepted cannot be
        // withdrawn this way.
        if (job.getStatus() != Job.JobStatus.OPEN) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.cancel_open_only").withStyle(ChatFormatting.RED));
            return;
        }

        UUID sourceId = job.isAllianceJob() ? job.getAllianceId() : job.getPosterId();
        // The refund is paid only if escrow covers the withdrawal. Either way the job is still
        // cancelled and removed below.
        if (manager.withdrawFromEscrow(sourceId, job.getEscrowAmount())) {
            OnlineSafeCurrencyV39.addBalance(player.getUUID(), job.getEscrowAmount());
        }

        // The manager cancels the job before the board drops its id, so the board never lists an
        // id whose job is still open.
        manager.cancelJob(jobUUID);
        remover.accept(jobUUID);

        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.jobboard.cancelled").withStyle(ChatFormatting.GREEN));
    }
}
