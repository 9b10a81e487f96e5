/*
 * Defines a network payload that carries a block position, two flags, an alliance id, an owner
 * name and a list of flattened job records, along with the codecs that write and read it. On the
 * sending side, fromJobs turns each Job into a JobData through fromJob. fromJob replaces most
 * nullable values with empty strings and enums with their ordinals, so every field can be written
 * without a presence marker. STREAM_CODEC writes the outer fields and then the list, sending each
 * element through JobData's hand-written codec. On the receiving side, JobData's getters turn the
 * strings and ordinals back into UUIDs, enums, a date text and item pairs.
 */
package com.fenravan.iv.net.s2c.job;

import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.job.Job;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenJobBoardScreenS2C(
        BlockPos blockPos, 
        boolean isOwner, 
        boolean isAllianceBoard,
        String allianceId,
        String ownerName, 
        List<JobData> jobs) implements CustomPacketPayload {
    
    /**
     * Identifies this payload type; sender and receiver must agree on this namespace and path.
     */
    public static final Type<OpenJobBoardScreenS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_job_board_screen"));
    
    /**
     * Wire order follows the order of these pairs: position, the two flags, the two strings, then
     * the job list as a length-prefixed sequence. The constructor reference receives the decoded
     * values in that same order, so a new component needs a pair at the matching position.
     */
    public static final StreamCodec<ByteBuf, OpenJobBoardScreenS2C> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenJobBoardScreenS2C::blockPos,
            ByteBufCodecs.BOOL, OpenJobBoardScreenS2C::isOwner,
            ByteBufCodecs.BOOL, OpenJobBoardScreenS2C::isAllianceBoard,
            ByteBufCodecs.STRING_UTF8, OpenJobBoardScreenS2C::allianceId,
            ByteBufCodecs.STRING_UTF8, OpenJobBoardScreenS2C::ownerName,
            JobData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenJobBoardScreenS2C::jobs,
            OpenJobBoardScreenS2C::new
    );
    
    @Override
    public Type<OpenJobBoardScreenS2C> type() {
        return TYPE;
    }
    
    /**
     * Traegt alle Job-Daten fuer den Client
     */
    public record JobData(
            String jobId,
            String posterId,
            String posterName,
            String workerId,
            String workerName,
            String title,
            String description,
            long payment,
            int paymentType,
            int status,
            int visibility,
            int jobType,
            boolean hasDueDate,
            int dueDateYear,
            int dueDateMonth,
            int dueDateDay,
            long escrowAmount,
            boolean isAllianceJob,
            String allianceId,
            String disputeReason,
            String requiredItemsData,  // Format: "item:count;item:count;..."
            // Village Project fields
            boolean hasChestPos,
            int chestX,
            int chestY,
            int chestZ,
            String targetCityName,
            // Bounty fields
            String targetPlayerId,
            String targetPlayerName,
            int requiredKills,
            int currentKills,
            // Verification progress
            boolean workerMarkedDone,
            boolean posterMarkedDone,
            boolean itemsVerified,
            String progressString
    ) {
        /**
         * Purely positional, with no tags or lengths to catch a mismatch. Decode must read fields
         * in exactly the order encode writes them, and in record component order. A field added or
         * moved in only one place shifts every later read onto the wrong bytes.
         */
        public static final StreamCodec<ByteBuf, JobData> STREAM_CODEC = new StreamCodec<ByteBuf, JobData>() {
            @Override
            public JobData decode(ByteBuf buf) {
                // Java evaluates constructor arguments left to right, so each decode call consumes
                // the next field in the sequence that encode wrote.
                return new JobData(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf)
                );
            }
            
            @Override
            public void encode(ByteBuf buf, JobData data) {
                ByteBufCodecs.STRING_UTF8.encode(buf, data.jobId);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.posterId);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.posterName);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.workerId);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.workerName);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.title);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.description);
                // The variable-length form keeps small non-negative amounts to a byte or two,
                // while negative values take the longest form.
                ByteBufCodecs.VAR_LONG.encode(buf, data.payment);
                ByteBufCodecs.VAR_INT.encode(buf, data.paymentType);
                ByteBufCodecs.VAR_INT.encode(buf, data.status);
                ByteBufCodecs.VAR_INT.encode(buf, data.visibility);
                ByteBufCodecs.VAR_INT.encode(buf, data.jobType);
                ByteBufCodecs.BOOL.encode(buf, data.hasDueDate);
                // The date parts are written even when hasDueDate is false, which keeps the layout
                // fixed; getDueDateString checks hasDueDate before it uses them.
                ByteBufCodecs.VAR_INT.encode(buf, data.dueDateYear);
                ByteBufCodecs.VAR_INT.encode(buf, data.dueDateMonth);
                ByteBufCodecs.VAR_INT.encode(buf, data.dueDateDay);
                ByteBufCodecs.VAR_LONG.encode(buf, data.escrowAmount);
                ByteBufCodecs.BOOL.encode(buf, data.isAllianceJob);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.allianceId);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.disputeReason);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.requiredItemsData);
                // Village Project fields
                ByteBufCodecs.BOOL.encode(buf, data.hasChestPos);
                // fromJob sends 0, 0, 0 when there is no chest position, so hasChestPos, not the
                // coordinates, tells a real chest at the origin from an absent one.
                ByteBufCodecs.VAR_INT.encode(buf, data.chestX);
                ByteBufCodecs.VAR_INT.encode(buf, data.chestY);
                ByteBufCodecs.VAR_INT.encode(buf, data.chestZ);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.targetCityName);
                // Bounty fields
                ByteBufCodecs.STRING_UTF8.encode(buf, data.targetPlayerId);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.targetPlayerName);
                ByteBufCodecs.VAR_INT.encode(buf, data.requiredKills);
                ByteBufCodecs.VAR_INT.encode(buf, data.currentKills);
                // Verification progress
                ByteBufCodecs.BOOL.encode(buf, data.workerMarkedDone);
                ByteBufCodecs.BOOL.encode(buf, data.posterMarkedDone);
                ByteBufCodecs.BOOL.encode(buf, data.itemsVerified);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.progressString);
            }
        };
        
        /**
         * Erstellt JobData aus einem Job
         */
        public static JobData fromJob(Job job) {
            // Joins the required items as id:count pairs separated by ";", adding the separator
            // only before the second and later entries. For example, items a with count 3 and b
            // with count 1 give "a:3;b:1", and no items give an empty string. getRequiredItemsList
            // parses this text back.
            StringBuilder itemsStr = new StringBuilder();
            for (Job.RequiredItem ri : job.getRequiredItems()) {
                if (itemsStr.length() > 0) itemsStr.append(";");
                itemsStr.append(ri.getItemId()).append(":").append(ri.getCount());
            }
            
            // jobId and posterId are converted without a null check, while the other nullable
            // values become empty strings. Enums travel as ordinals, so the receiver maps them
            // back by position in the same enum.
            return new JobData(
                    job.getJobId().toString(),
                    job.getPosterId().toString(),
                    job.getPosterName() != null ? job.getPosterName() : "",
                    job.getWorkerId() != null ? job.getWorkerId().toString() : "",
                    job.getWorkerName() != null ? job.getWorkerName() : "",
                    job.getTitle() != null ? job.getTitle() : "",
                    job.getDescription() != null ? job.getDescription() : "",
                    job.getPayment(),
                    job.getPaymentType().ordinal(),
                    job.getStatus().ordinal(),
                    job.getVisibility().ordinal(),
                    job.getJobType().ordinal(),
                    job.hasDueDate(),
                    job.getDueDateYear(),
                    job.getDueDateMonth(),
                    job.getDueDateDay(),
                    job.getEscrowAmount(),
                    job.isAllianceJob(),
                    job.getAllianceId() != null ? job.getAllianceId().toString() : "",
                    job.getDisputeReason() != null ? job.getDisputeReason() : "",
                    itemsStr.toString(),
                    // Village Project fields
                    job.hasChestPos(),
                    job.hasChestPos() ? job.getChestPos().getX() : 0,
                    job.hasChestPos() ? job.getChestPos().getY() : 0,
                    job.hasChestPos() ? job.getChestPos().getZ() : 0,
                    job.getTargetCityName() != null ? job.getTargetCityName() : "",
                    // Bounty fields
                    job.getTargetPlayerId() != null ? job.getTargetPlayerId().toString() : "",
                    job.getTargetPlayerName() != null ? job.getTargetPlayerName() : "",
                    job.getRequiredKills(),
                    job.getCurrentKills(),
                    // Verification progress
                    job.isWorkerMarkedDone(),
                    job.isPosterMarkedDone(),
                    job.isItemsVerified(),
                    job.getProgressString()
            );
        }
        
        /**
         * UUID.fromString throws IllegalArgumentException on a malformed or empty string, so this
         * relies on jobId holding a UUID string as fromJob writes it.
         */
        public UUID getJobUUID() {
            return UUID.fromString(jobId);
        }
        
        public UUID getPosterUUID() {
            return UUID.fromString(posterId);
        }
        
        /**
         * Reverses fromJob's empty-string marker for a job with no worker, returning null instead
         * of trying to parse "".
         */
        public UUID getWorkerUUID() {
            return workerId.isEmpty() ? null : UUID.fromString(workerId);
        }
        
        /**
         * Indexes values() with the transmitted ordinal, so the constant order of each enum must
         * match on both sides. An ordinal outside the range throws ArrayIndexOutOfBoundsException.
         * The same holds for the three getters below.
         */
        public Job.PaymentType getPaymentTypeEnum() {
            return Job.PaymentType.values()[paymentType];
        }
        
        public Job.JobStatus getStatusEnum() {
            return Job.JobStatus.values()[status];
        }
        
        public Job.JobVisibility getVisibilityEnum() {
            return Job.JobVisibility.values()[visibility];
        }
        
        public Job.JobType getJobTypeEnum() {
            return Job.JobType.values()[jobType];
        }
        
        /**
         * Puts the day, month name and year in that order. With day 3 and year 12, the result is
         * "3. ", then the month's German name, then " 12". When there is no due date, a fixed
         * German text is returned instead.
         */
        public String getDueDateString() {
            if (!hasDueDate) {
                return "Kein Faelligkeitsdatum";
            }
            TimeSystem.Month monthEnum = TimeSystem.Month.fromNumber(dueDateMonth);
            return String.format("%d. %s %d", dueDateDay, monthEnum.germanName, dueDateYear);
        }
        
        /**
         * Returns two-element arrays of id and count, with the count left as unparsed text. A null
         * or empty source yields an empty list rather than null.
         */
        public List<String[]> getRequiredItemsList() {
            List<String[]> items = new ArrayList<>();
            if (requiredItemsData == null || requiredItemsData.isEmpty()) {
                return items;
            }
            // Each entry is split at its last ":" into id and count, so an item id holding a ":"
            // itself stays whole; entries without ":" are dropped.
            for (String entry : requiredItemsData.split(";")) {
                int sep = entry.lastIndexOf(':');
                if (sep >= 0) {
                    items.add(new String[] { entry.substring(0, sep), entry.substring(sep + 1) });
                }
            }
            return items;
        }
    }
    
    /**
     * Hilfsmethode zum Konvertieren einer Liste von Jobs
     */
    public static List<JobData> fromJobs(List<Job> jobs) {
        List<JobData> dataList = new ArrayList<>();
        for (Job job : jobs) {
            dataList.add(JobData.fromJob(job));
        }
        return dataList;
    }
}
