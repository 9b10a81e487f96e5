/*
 * Server-wide saved data holding every hearing by id, always stored in the overworld's data
 * storage whichever level asks. at finds the hearing that currently occupies a venue. add allows
 * one occupying hearing per venue and caps the total at MAX_SESSIONS. request is a per-player rate
 * limiter whose ticks are not persisted. load rebuilds the store through add and skips entries
 * that throw IllegalArgumentException, such as unknown enum names or bad venues.
 */
package com.fenravan.iv.court.hearing;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CourtHearingStore extends SavedData {
    public static final int MAX_SESSIONS = 256;
    /**
     * Insertion order makes at return the earliest-added match and keeps the save order stable.
     */
    private final Map<UUID,CourtHearing> hearings = new LinkedHashMap<>();
    private final Map<UUID,Long> requestTicks = new HashMap<>();

    public static CourtHearingStore get(ServerLevel level){
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CourtHearingStore::new, CourtHearingStore::load),"iv_court_hearings_v1");
    }
    public CourtHearing get(UUID id){return hearings.get(id);}
    public Collection<CourtHearing> all(){return List.copyOf(hearings.values());}
    public CourtHearing at(CourtVenue venue){return hearings.values().stream().filter(h->h.venue.equals(venue)&&h.occupiesCourt()).findFirst().orElse(null);}
    public boolean add(CourtHearing hearing){
        // Refused if the hearing would occupy a venue another hearing still occupies; re-adding the same id is allowed.
        CourtHearing occupied=at(hearing.venue); if(occupied!=null&&hearing.occupiesCourt()&&!occupied.id.equals(hearing.id))return false;
        // The cap applies only to new ids; replacing an existing hearing still works when the
        // store is full.
        if(!hearings.containsKey(hearing.id)&&hearings.size()>=MAX_SESSIONS)return false;
        hearings.put(hearing.id,hearing); setDirty(); return true;
    }
    public void remove(UUID id){if(hearings.remove(id)!=null)setDirty();}
    public boolean request(UUID player,long tick){
        // Refuses a request within 10 ticks of the last one: with the last at 100, a request at
        // 105 is refused and one at 110 is accepted. A tick earlier than the stored one is
        // accepted.
        Long last=requestTicks.get(player); if(last!=null&&tick>=last&&tick-last<10)return false;
        requestTicks.put(player,tick);
        // Past 512 entries, entries older than 1200 ticks or dated in the future go first, then
        // the smallest ticks are evicted until 512 remain.
        if(requestTicks.size()>512){
            requestTicks.entrySet().removeIf(e->tick-e.getValue()>1200L||tick<e.getValue());
            while(requestTicks.size()>512){UUID oldest=requestTicks.entrySet().stream().min(Map.Entry.comparingByValue()).orElseThrow().getKey();requestTicks.remove(oldest);}
        }
        return true;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list=new ListTag(); for(CourtHearing h:hearings.values())list.add(h.save()); tag.put("hearings",list); return tag;
    }
    public static CourtHearingStore load(CompoundTag tag, HolderLookup.Provider provider) {
        CourtHearingStore store=new CourtHearingStore(); ListTag list=tag.getList("hearings",10);
        // Loading through add also drops a second hearing that occupies a venue already taken.
        for(int i=0;i<Math.min(MAX_SESSIONS,list.size());i++) try{store.add(CourtHearing.load(list.getCompound(i)));}catch(IllegalArgumentException ignored){}
        return store;
    }
}
