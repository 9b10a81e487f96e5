/*
 * Mutable state of one hearing: its phase and tick countdown, a revision counter, a capped
 * transcript, and which players have already spoken in the current phase. enter switches phase,
 * resets the timer from HearingRules.duration, bumps the revision and clears submissions, so any
 * submit that carries an older revision is refused. tick counts the timer down and reports when
 * the phase time is used up. save and load carry everything through NBT, cleaning text again and
 * trimming the transcript on load.
 */
package com.fenravan.iv.court.hearing;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class CourtHearing {
    public final UUID id; public final CourtVenue venue; public final HearingRules.Kind kind; public final UUID judge; public final String title;
    private HearingRules.Phase phase = HearingRules.Phase.OPENING;
    /**
     * This depends on phase being initialised first, so a new hearing starts with OPENING's 160
     * ticks.
     */
    private int remaining = HearingRules.duration(phase);
    /**
     * Starts at 1; callers must echo the current value to submit, so a change of phase rejects
     * requests made in the old one.
     */
    private long revision = 1L;
    private long sequence = 0L;
    /**
     * Oldest line first, kept at no more than MAX_LINES by line().
     */
    private final ArrayDeque<Line> lines = new ArrayDeque<>();
    private final Set<UUID> submitted = new HashSet<>();
    public record Line(long sequence, long gameTime, UUID speakerId, String speaker, String text) {}

    public CourtHearing(UUID id, CourtVenue venue, HearingRules.Kind kind, UUID judge, String title) {
        this.id=Objects.requireNonNull(id); this.venue=Objects.requireNonNull(venue); this.kind=Objects.requireNonNull(kind); this.judge=judge; this.title=HearingRules.clean(title);
    }
    public HearingRules.Phase phase(){return phase;} public int remaining(){return remaining;} public long revision(){return revision;}
    public long sequence(){return sequence;}
    /**
     * Only allowed before any line is recorded and while still OPENING; values below 1 clamp to 1,
     * so seeding 0 gives 1.
     */
    public void seedRevision(long revision) {
        if (sequence != 0L || phase != HearingRules.Phase.OPENING) throw new IllegalStateException("Hearing already started");
        this.revision = Math.max(1L, revision);
    }
    public boolean submitted(UUID player){return submitted.contains(player);}
    public List<Line> lines(){return List.copyOf(lines);}
    public boolean isCity(){return kind==HearingRules.Kind.CITY_NPC || kind==HearingRules.Kind.CITY_PLAYER;}
    public boolean occupiesCourt(){return phase!=HearingRules.Phase.SUSPENDED;}

    /**
     * Entering the current phase again does nothing, so it neither restarts the timer nor
     * invalidates pending submissions.
     */
    public void enter(HearingRules.Phase next) { if(phase==next)return; phase=next; remaining=HearingRules.duration(next); revision++; submitted.clear(); }
    /**
     * Clamped to 0..6000, the longest phase duration (DECISION).
     */
    public void setRemaining(int ticks){remaining=Math.max(0,Math.min(6000,ticks));}
    /**
     * Keeps returning true on every call once at zero, including in SUSPENDED, whose duration is
     * 0.
     */
    public boolean tick() { if(remaining>0) remaining--; return remaining==0; }

    public boolean submit(UUID player,long expectedRevision,HearingRules.Role role,String text,long time,String name) {
        if(player==null||revision!=expectedRevision||!HearingRules.maySpeak(phase,role,submitted(player))) return false;
        // Blank text is refused before the player is marked, so an empty message does not use up
        // their turn.
        String safe=HearingRules.clean(text); if(safe.isBlank()) return false; submitted.add(player); line(time,player,name,safe); return true;
    }
    public void line(long time, UUID speaker, String name, String text) {
        String safe=HearingRules.clean(text); if(safe.isBlank()) return;
        // The sequence rises with every appended line and is never reused, even after old lines
        // are evicted.
        lines.addLast(new Line(++sequence,time,speaker,HearingRules.clean(name),safe));
        while(lines.size()>HearingRules.MAX_LINES) lines.removeFirst();
    }

    public CompoundTag save() {
        CompoundTag t=new CompoundTag(); t.putUUID("id",id); t.putString("venue",venue.storageKey()); t.putString("kind",kind.name()); t.putString("title",title);
        if(judge!=null)t.putUUID("judge",judge); t.putString("phase",phase.name()); t.putInt("remaining",remaining); t.putLong("revision",revision); t.putLong("sequence",sequence);
        ListTag entries=new ListTag(); for(Line line:lines){CompoundTag e=new CompoundTag(); e.putLong("seq",line.sequence); e.putLong("time",line.gameTime); if(line.speakerId!=null)e.putUUID("speakerId",line.speakerId); e.putString("speaker",line.speaker); e.putString("text",line.text); entries.add(e);} t.put("lines",entries);
        ListTag speakers=new ListTag(); for(UUID u:submitted){CompoundTag s=new CompoundTag(); s.putUUID("id",u); speakers.add(s);} t.put("submitted",speakers);
        return t;
    }
    public static CourtHearing load(CompoundTag t) {
        CourtHearing hearing=new CourtHearing(t.getUUID("id"),CourtVenue.parse(t.getString("venue")),HearingRules.Kind.valueOf(t.getString("kind")),t.hasUUID("judge")?t.getUUID("judge"):null,t.getString("title"));
        // Phase is set directly rather than through enter, so the saved revision and submissions
        // survive the reload.
        hearing.phase=HearingRules.Phase.valueOf(t.getString("phase")); hearing.setRemaining(t.getInt("remaining")); hearing.revision=Math.max(1L,t.getLong("revision"));
        // Only the last MAX_LINES entries are read, and an entry is kept only if its seq is higher
        // than the last one kept, so duplicate or out-of-order lines are dropped.
        ListTag entries=t.getList("lines",10); long last=0L; for(int i=Math.max(0,entries.size()-HearingRules.MAX_LINES);i<entries.size();i++){CompoundTag e=entries.getCompound(i); long seq=e.getLong("seq"); if(seq>last){last=seq; hearing.lines.addLast(new Line(seq,e.getLong("time"),e.hasUUID("speakerId")?e.getUUID("speakerId"):null,HearingRules.clean(e.getString("speaker")),HearingRules.clean(e.getString("text"))));}}
        // The counter never falls below the last kept line, so new lines keep numbering upward.
        hearing.sequence=Math.max(last,t.getLong("sequence"));
        // At most the first four saved speakers are read back.
        ListTag speakers=t.getList("submitted",10); for(int i=0;i<Math.min(4,speakers.size());i++) if(speakers.getCompound(i).hasUUID("id")) hearing.submitted.add(speakers.getCompound(i).getUUID("id"));
        return hearing;
    }
}
