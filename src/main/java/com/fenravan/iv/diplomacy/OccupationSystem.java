package com.fenravan.iv.diplomacy;

import com.fenravan.iv.economy.ChunkOwnership;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Sistema de ocupação de chunks e nações.
 * Gerencia o tempo de ocupação baseado em chunks, construções e população.
 */
public class OccupationSystem extends SavedData {
    private static final String DATA_NAME = "IV_Occupations";
    
    private final Map<UUID, OccupationState> activeOccupations = new HashMap<>();
    private final Map<ChunkPos, UUID> chunkOccupancy = new HashMap<>();
    private final List<OccupationCompleteListener> listeners = new ArrayList<>();
    
    /**
     * An ended occupation hands its chunks to the attacker; load builds through here as well.
     */
    public OccupationSystem() {
        addListener((attacker, defender, chunks) -> chunks.forEach(chunk -> ChunkOwnership.transferChunkOwnership(chunk, attacker)));
    }
    
    /**
     * Inicia uma nova ocupação.
     */
    public void startOccupation(UUID attacker, UUID defender, List<ChunkPos> chunks, int buildingCount, int population) {
        // Example: 4 chunks, 10 buildings and 1000 people give 32 + 10 + 1 = 43 points, 430
        // seconds, 8600 ticks.
        long durationTicks = calculateDuration(chunks.size(), buildingCount, population);
        
        UUID occupationId = UUID.randomUUID();
        OccupationState state = new OccupationState(occupationId, attacker, defender, chunks, durationTicks);
        activeOccupations.put(occupationId, state);
        
        // Marca chunks como ocupados
        for (ChunkPos chunk : chunks) {
            // A chunk belongs to one occupier at a time; a later occupation overwrites it, and
            // whichever finishes first removes the mark even if the other is still running.
            chunkOccupancy.put(chunk, attacker);
        }
        
        setDirty();
    }
    
    /**
     * Calcula a duração da ocupação baseada em chunks, construções e população.
     * Formula: durationTicks = 20 * (chunks * 8 + buildings * 1 + population * 0.001) * 10
     */
    private long calculateDuration(int chunks, int buildings, int population) {
        // Fractional points are kept until the final cast, which truncates toward zero.
        double basePoints = chunks * 8.0 + buildings * 1.0 + population * 0.001;
        double durationSeconds = basePoints * 10.0;
        // An empty chunk list with no buildings or population gives 0 ticks, and the occupation
        // completes on its first tick.
        return (long)(durationSeconds * 20.0); // converter para ticks
    }
    
    /**
     * Atualiza o estado de todas as ocupações ativas.
     */
    public void tick(ServerLevel level) {
        // Completed ids are collected first because completeOccupation removes from
        // activeOccupations, which cannot change while its values are being iterated.
        List<UUID> completedOccupations = new ArrayList<>();
        
        for (OccupationState state : activeOccupations.values()) {
            state.ticksElapsed++;
            
            // Verifica se a ocupação foi concluída
            if (state.ticksElapsed >= state.durationTicks) {
                completedOccupations.add(state.id);
            }
        }
        
        // Completa ocupações que atingiram o fim
        for (UUID occupationId : completedOccupations) {
            completeOccupation(level, occupationId);
        }
    }
    
    /**
     * Conclui uma ocupação, notificando os listeners.
     */
    private void completeOccupation(ServerLevel level, UUID occupationId) {
        OccupationState state = activeOccupations.get(occupationId);
        if (state == null) return;
        
        // Notifica listeners
        for (OccupationCompleteListener listener : listeners) {
            // Listeners run before the chunk marks are removed, so during the callback the chunks
            // still read as occupied.
            listener.onOccupationComplete(state.attacker, state.defender, state.chunks);
        }
        
        // Remove a ocupação
        for (ChunkPos chunk : state.chunks) {
            chunkOccupancy.remove(chunk);
        }
        activeOccupations.remove(occupationId);
        setDirty();
    }
    
    /**
     * Retorna se um chunk está sob ocupação.
     */
    public boolean isChunkUnderOccupation(ChunkPos chunk) {
        return chunkOccupancy.containsKey(chunk);
    }
    
    /**
     * Retorna o jogador ocupante de um chunk, ou null se não estiver ocupado.
     */
    @Nullable
    public UUID getOccupyingPlayer(ChunkPos chunk) {
        return chunkOccupancy.get(chunk);
    }
    
    /**
     * Retorna a ocupação ativa em que o jogador é o atacante, ou null.
     */
    @Nullable
    public OccupationState getOccupationByAttacker(UUID attacker) {
        // Returns the first match only; HashMap order is unspecified, so an attacker with several
        // occupations gets an arbitrary one.
        for (OccupationState state : activeOccupations.values()) {
            if (state.attacker.equals(attacker)) {
                return state;
            }
        }
        return null;
    }
    
    /**
     * Retorna a ocupação ativa em que o jogador é o defensor, ou null.
     */
    @Nullable
    public OccupationState getOccupationByDefender(UUID defender) {
        for (OccupationState state : activeOccupations.values()) {
            if (state.defender.equals(defender)) {
                return state;
            }
        }
        return null;
    }
    
    /**
     * Retorna o progresso de ocupação de uma ocupação (0.0 a 1.0).
     */
    public double getProgress(UUID occupationId) {
        OccupationState state = activeOccupations.get(occupationId);
        if (state == null) return 0.0;
        // A zero duration divides to infinity or NaN; Math.min turns infinity into 1.0, but 0/0
        // returns NaN.
        return Math.min(1.0, (double)state.ticksElapsed / state.durationTicks);
    }
    
    /**
     * Retorna o tempo restante de ocupação em ticks.
     */
    public long getRemainingTicks(UUID occupationId) {
        OccupationState state = activeOccupations.get(occupationId);
        if (state == null) return 0;
        return Math.max(0, state.durationTicks - state.ticksElapsed);
    }
    
    /**
     * Adiciona um listener para quando uma ocupação for concluída.
     */
    public void addListener(OccupationCompleteListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Retorna todas as ocupações ativas.
     */
    public Collection<OccupationState> getActiveOccupations() {
        // A copy of the collection, but the states are the live objects ticked by tick().
        return new ArrayList<>(activeOccupations.values());
    }
    
    /**
     * Implementação do SavedData para persistência.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag occupationsList = new ListTag();
        for (OccupationState state : activeOccupations.values()) {
            occupationsList.add(state.save());
        }
        tag.put("Occupations", occupationsList);
        return tag;
    }
    
    public static OccupationSystem load(CompoundTag tag, HolderLookup.Provider provider) {
        OccupationSystem system = new OccupationSystem();
        // A null tag yields an empty system instead of failing.
        if (tag == null) return system;
        
        ListTag occupationsList = tag.getList("Occupations", 10); // 10 = CompoundTag
        for (int i = 0; i < occupationsList.size(); i++) {
            OccupationState state = OccupationState.load(occupationsList.getCompound(i));
            system.activeOccupations.put(state.id, state);
            for (ChunkPos chunk : state.chunks) {
                // chunkOccupancy is not saved; it is rebuilt from each state's chunks, so overlap
                // resolves by map iteration order.
                system.chunkOccupancy.put(chunk, state.attacker);
            }
        }
        
        return system;
    }
    
    /**
     * Classe interna representando o estado de uma ocupação.
     */
    public static class OccupationState {
        public final UUID id;
        public final UUID attacker;
        public final UUID defender;
        public final List<ChunkPos> chunks;
        public final long durationTicks;
        public long ticksElapsed = 0;
        
        public OccupationState(UUID id, UUID attacker, UUID defender, List<ChunkPos> chunks, long durationTicks) {
            this.id = id;
            this.attacker = attacker;
            this.defender = defender;
            // The chunk list is copied, so later changes to the caller's list do not move the
            // occupation.
            this.chunks = new ArrayList<>(chunks);
            this.durationTicks = durationTicks;
        }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("Attacker", attacker);
            tag.putUUID("Defender", defender);
            tag.putLong("DurationTicks", durationTicks);
            tag.putLong("TicksElapsed", ticksElapsed);
            
            ListTag chunksList = new ListTag();
            for (ChunkPos chunk : chunks) {
                CompoundTag chunkTag = new CompoundTag();
                chunkTag.putInt("X", chunk.x);
                chunkTag.putInt("Z", chunk.z);
                chunksList.add(chunkTag);
            }
            tag.put("Chunks", chunksList);
            
            return tag;
        }
        
        public static OccupationState load(CompoundTag tag) {
            UUID id = tag.getUUID("Id");
            UUID attacker = tag.getUUID("Attacker");
            UUID defender = tag.getUUID("Defender");
            long durationTicks = tag.getLong("DurationTicks");
            
            List<ChunkPos> chunks = new ArrayList<>();
            ListTag chunksList = tag.getList("Chunks", 10);
            for (int i = 0; i < chunksList.size(); i++) {
                CompoundTag chunkTag = chunksList.getCompound(i);
                chunks.add(new ChunkPos(chunkTag.getInt("X"), chunkTag.getInt("Z")));
            }
            
            OccupationState state = new OccupationState(id, attacker, defender, chunks, durationTicks);
            // Elapsed ticks are restored apart, since the public constructor always starts from 0.
            state.ticksElapsed = tag.getLong("TicksElapsed");
            return state;
        }
        
        /**
         * Retorna o progresso formatado em porcentagem.
         */
        public String getProgressString() {
            double progress = Math.min(1.0, (double)ticksElapsed / durationTicks);
            return String.format("%.1f%%", progress * 100);
        }
        
        public long getRemainingSeconds() {
            // Integer division drops partial seconds: 59 remaining ticks read as 2 seconds.
            return Math.max(0, (durationTicks - ticksElapsed) / 20);
        }
        
        /**
         * Retorna o tempo restante formatado em horas:minutos:segundos.
         */
        public String getRemainingTimeFormatted() {
            long seconds = getRemainingSeconds();
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long secs = seconds % 60;
            
            if (hours > 0) {
                return String.format("%d:%02d:%02d", hours, minutes, secs);
            } else {
                return String.format("%d:%02d", minutes, secs);
            }
        }
    }
    
    /**
     * Interface para ouvintes de conclusão de ocupação.
     */
    public interface OccupationCompleteListener {
        void onOccupationComplete(UUID attacker, UUID defender, List<ChunkPos> chunks);
    }
}
