package com.fenravan.iv.world.entity.lumberjack;

import com.fenravan.iv.world.entity.LumberjackEntity;
import com.mojang.authlib.GameProfile;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Reuses a bounded, per-level fake actor for each lumberjack owner. */
public final class LumberjackWorkActorCache {
    /**
     * At most 256 fake actors are kept per level; once the cap is passed, the owner used longest
     * ago is dropped.
     */
    private static final int MAX_OWNERS_PER_LEVEL = 256;
    /**
     * The weak keys and weakly held actors let an unloaded level, and all its actors, be collected. Every access is
     * synchronized on this map because neither map type is thread-safe.
     */
    private static final Map<ServerLevel, LinkedHashMap<UUID, WeakReference<ServerPlayer>>> CACHED =
            new WeakHashMap<>();

    private LumberjackWorkActorCache() {}

    public static ServerPlayer resolve(ServerLevel level, LumberjackEntity worker) {
        // With no owner there is no profile to act as, so callers get null and must handle it.
        if (level == null || worker == null || worker.getOwnerUUID() == null) return null;
        UUID ownerId = worker.getOwnerUUID();
        synchronized (CACHED) {
            LinkedHashMap<UUID, WeakReference<ServerPlayer>> perLevel =
                    CACHED.computeIfAbsent(level, ignored -> new LinkedHashMap<>(16, 0.75f, true));
            WeakReference<ServerPlayer> ref = perLevel.get(ownerId);
            ServerPlayer cached = ref == null ? null : ref.get();
            if (cached != null) return cached;
            // The profile carries the owner's UUID, so permission and protection checks made
            // through this actor see the owner's identity.
            ServerPlayer created = FakePlayerFactory.get(level,
                    new GameProfile(ownerId, "[IV-Lumberjack]"));
            perLevel.put(ownerId, new WeakReference<>(created));
            // Access-ordered map: evict least recently used owners beyond the cap
            while (perLevel.size() > MAX_OWNERS_PER_LEVEL) {
                UUID eldest = perLevel.keySet().iterator().next();
                perLevel.remove(eldest);
            }
            return created;
        }
    }
}
