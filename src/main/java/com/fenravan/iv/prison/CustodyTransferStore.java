/*
 * Keeps the in-progress custody transfers and admission records in world save data, with one entry
 * per case id. get finds or creates a single store in the overworld's data storage. Callers add,
 * look up and remove Job objects and change their public fields directly. add, remove and
 * recordAdmission mark the store dirty; changes made only to Job fields mark nothing by
 * themselves. save writes the jobs, each job's latest chat lines and the admissions to NBT. load
 * rebuilds them, clamping counters and skipping entries it cannot rebuild.
 */
package com.fenravan.iv.prison;

import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.net.s2c.court.CourtHearingS2C.Line;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CustodyTransferStore extends SavedData {
    private static final String NAME = "iv_custody_transfers_v2";
    /**
     * Keyed by case id in insertion order. save writes in that order, so load restores the same
     * order.
     */
    private final Map<UUID, Job> jobs = new LinkedHashMap<>();
    public record Admission(UUID actor, long endTime) {}
    private final Map<UUID, Admission> admissions = new LinkedHashMap<>();

    public Admission admission(UUID caseId) {
        return admissions.get(caseId);
    }

    public void recordAdmission(UUID caseId, UUID actor, long endTime) {
        // putIfAbsent keeps the earliest actor and end time for a case, but the store is marked
        // dirty either way.
        admissions.putIfAbsent(caseId, new Admission(actor, endTime));
        setDirty();
    }

    /**
     * Mutable state of one transfer. Its identity fields are final, while position, prison, stage
     * and countdown fields change as the transfer proceeds. revision rises on each stage change
     * and each new line.
     */
    public static final class Job {
        public final UUID caseId;
        public final UUID sceneId;
        public final UUID actor;
        public final boolean player;
        public final String dimension;
        public final String name;
        public final String reason;
        public final UUID owner;
        public final UUID alliance;
        public BlockPos source;
        public BlockPos preferred;
        public BlockPos destination;
        public UUID prisonId;
        public int cell = -1;
        public int remaining;
        public long ticks;
        public long endTime;
        public long revision = 1;
        public long sequence;
        public boolean committed;
        public CustodyRules.Stage stage = CustodyRules.Stage.ANNOUNCEMENT;
        public final List<Line> lines = new ArrayList<>();

        public Job(UUID caseId, UUID actor, boolean player, String dimension, String name, BlockPos source,
                   BlockPos preferred, UUID owner, UUID alliance, long ticks, String reason) {
            this.caseId = caseId;
            // A name-based UUID of the case id, so a case always maps to the same scene id, also
            // after a reload.
            this.sceneId = UUID.nameUUIDFromBytes(("custody-v2:" + caseId).getBytes(StandardCharsets.UTF_8));
            this.actor = actor;
            this.player = player;
            this.dimension = dimension;
            this.name = HearingRules.clean(name);
            this.source = source.immutable();
            this.preferred = preferred == null ? null : preferred.immutable();
            this.owner = owner;
            this.alliance = alliance;
            // Same clamp as CustodyRules.endTime: at least 1 and at most Integer.MAX_VALUE.
            this.ticks = Math.min(Integer.MAX_VALUE, Math.max(1L, ticks));
            this.reason = HearingRules.clean(reason);
            // stage is still ANNOUNCEMENT here, so the countdown starts at 300.
            remaining = CustodyRules.duration(stage);
        }

        /**
         * Restarts the countdown from the new stage's duration and bumps revision. Stage order is
         * not checked here; the caller chooses the stage.
         */
        public void enter(CustodyRules.Stage next) {
            stage = next;
            remaining = CustodyRules.duration(next);
            revision++;
        }

        /**
         * The destination once the stage is INTAKE or later and a destination is set; before that,
         * or without a destination, the source.
         */
        public BlockPos venue() {
            return destination != null && stage.ordinal() >= CustodyRules.Stage.INTAKE.ordinal()
                    ? destination : source;
        }

        /**
         * Lines are numbered by the pre-incremented sequence, so the first line gets 1. Only the
         * newest 24 lines are kept, but sequence keeps rising, so numbers stay unique within a
         * job.
         */
        public void say(long gameTime, BlockPos pos, String speaker, String text) {
            lines.add(new Line(++sequence, gameTime, -1, pos, HearingRules.clean(speaker),
                    HearingRules.clean(text)));
            while (lines.size() > 24) lines.remove(0);
            revision++;
        }
    }

    public static CustodyTransferStore get(ServerLevel level) {
        // Always the overworld's storage, so calls from any level return the same store.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CustodyTransferStore::new, CustodyTransferStore::load), NAME);
    }

    public Collection<Job> all() {
        // An unmodifiable copy, so callers may add or remove jobs while iterating it.
        return List.copyOf(jobs.values());
    }

    public Job get(UUID caseId) {
        return jobs.get(caseId);
    }

    public boolean add(Job job) {
        // An existing job for the case stays and the new one is ignored, yet true is returned.
        // false means 256 jobs are already stored.
        if (jobs.containsKey(job.caseId)) return true;
        if (jobs.size() >= CustodyRules.MAX_JOBS) return false;
        jobs.put(job.caseId, job);
        setDirty();
        return true;
    }

    public void remove(UUID caseId) {
        if (jobs.remove(caseId) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag out = new ListTag();
        for (Job job : jobs.values()) {
            CompoundTag item = new CompoundTag();
            item.putUUID("Case", job.caseId);
            item.putUUID("Actor", job.actor);
            item.putBoolean("Player", job.player);
            item.putString("Dimension", job.dimension);
            item.putString("Name", job.name);
            item.putString("Reason", job.reason);
            item.putLong("Source", job.source.asLong());
            // Nullable fields are written only when set, and load reads their absence as null.
            if (job.preferred != null) item.putLong("Preferred", job.preferred.asLong());
            if (job.owner != null) item.putUUID("Owner", job.owner);
            if (job.alliance != null) item.putUUID("Alliance", job.alliance);
            if (job.destination != null) item.putLong("Destination", job.destination.asLong());
            if (job.prisonId != null) item.putUUID("Prison", job.prisonId);
            item.putInt("Cell", job.cell);
            item.putInt("Remaining", job.remaining);
            item.putString("Stage", job.stage.name());
            item.putLong("Ticks", job.ticks);
            item.putLong("End", job.endTime);
            item.putLong("Revision", job.revision);
            item.putLong("Sequence", job.sequence);
            item.putBoolean("Committed", job.committed);
            // Each line's third constructor value is not stored; load supplies -1 for it again.
            ListTag lines = new ListTag();
            for (Line line : job.lines) {
                CompoundTag value = new CompoundTag();
                value.putLong("Sequence", line.sequence());
                value.putLong("Time", line.gameTime());
                value.putLong("Pos", line.position().asLong());
                value.putString("Speaker", line.speaker());
                value.putString("Text", line.text());
                lines.add(value);
            }
            item.put("Lines", lines);
            out.add(item);
        }
        tag.put("Jobs", out);
        ListTag receipts = new ListTag();
        admissions.forEach((caseId, admission) -> {
            CompoundTag value = new CompoundTag();
            value.putUUID("Case", caseId);
            value.putUUID("Actor", admission.actor());
            value.putLong("End", admission.endTime());
            receipts.add(value);
        });
        tag.put("Admissions", receipts);
        return tag;
    }

    public static CustodyTransferStore load(CompoundTag tag, HolderLookup.Provider registries) {
        CustodyTransferStore store = new CustodyTransferStore();
        ListTag list = tag.getList("Jobs", Tag.TAG_COMPOUND);
        // Reads at most MAX_JOBS list entries, skipped ones included, so a longer list is cut off.
        for (int i = 0; i < Math.min(list.size(), CustodyRules.MAX_JOBS); i++) {
            CompoundTag item = list.getCompound(i);
            // Entries without case, actor or source cannot build a Job and are skipped.
            if (!item.hasUUID("Case") || !item.hasUUID("Actor") || !item.contains("Source")) continue;
            try {
                ResourceLocation id = ResourceLocation.parse(item.getString("Dimension"));
                // The constructor cleans name and reason again, clamps ticks and sets defaults
                // that the lines below overwrite.
                Job job = new Job(item.getUUID("Case"), item.getUUID("Actor"), item.getBoolean("Player"),
                        id.toString(), item.getString("Name"), BlockPos.of(item.getLong("Source")),
                        item.contains("Preferred") ? BlockPos.of(item.getLong("Preferred")) : null,
                        item.hasUUID("Owner") ? item.getUUID("Owner") : null,
                        item.hasUUID("Alliance") ? item.getUUID("Alliance") : null,
                        item.getLong("Ticks"), item.getString("Reason"));
                // An unknown stage name throws IllegalArgumentException, and the catch below drops
                // only this job.
                job.stage = CustodyRules.Stage.valueOf(item.getString("Stage"));
                // Stored counters are clamped: remaining to 0..6000, revision to at least 1 and
                // sequence to at least 0.
                job.remaining = Math.max(0, Math.min(6000, item.getInt("Remaining")));
                job.destination = item.contains("Destination") ? BlockPos.of(item.getLong("Destination")) : null;
                job.prisonId = item.hasUUID("Prison") ? item.getUUID("Prison") : null;
                job.cell = item.getInt("Cell");
                job.endTime = item.getLong("End");
                job.committed = item.getBoolean("Committed");
                job.revision = Math.max(1, item.getLong("Revision"));
                job.sequence = Math.max(0, item.getLong("Sequence"));
                ListTag lines = item.getList("Lines", Tag.TAG_COMPOUND);
                // Reads only the newest 24 lines, matching the limit that say keeps.
                for (int n = Math.max(0, lines.size() - 24); n < lines.size(); n++) {
                    CompoundTag value = lines.getCompound(n);
                    job.lines.add(new Line(value.getLong("Sequence"), value.getLong("Time"), -1,
                            BlockPos.of(value.getLong("Pos")), HearingRules.clean(value.getString("Speaker")),
                            HearingRules.clean(value.getString("Text"))));
                }
                // When two entries share a case id, the first one read wins.
                store.jobs.putIfAbsent(job.caseId, job);
            } catch (IllegalArgumentException ignored) {
            }
        }
        ListTag receipts = tag.getList("Admissions", Tag.TAG_COMPOUND);
        // Admissions have no count cap. Entries missing case or actor are skipped, and for
        // duplicate cases the first entry wins.
        for (int i = 0; i < receipts.size(); i++) {
            CompoundTag value = receipts.getCompound(i);
            if (value.hasUUID("Case") && value.hasUUID("Actor")) {
                store.admissions.putIfAbsent(value.getUUID("Case"),
                        new Admission(value.getUUID("Actor"), value.getLong("End")));
            }
        }
        return store;
    }
}
