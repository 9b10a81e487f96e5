/*
 * Keeps every pool and token of a world in two id-keyed maps and stores them in the level's saved
 * data under one name. The first time a level asks, get reads the data through load or starts
 * empty, and later calls return the same object. save writes the data back once it has been marked
 * dirty. Registering an id that is already present replaces the earlier entry and marks the data
 * dirty.
 */
package com.fenravan.iv.crypto.liquidity;

import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.crypto.tokens.TokenInfo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Holds all runtime state for Crypto, attached directly to the ServerLevel persistence.
 */
public class LiquidityPoolSystem extends SavedData {
    private static final String DATA_NAME = "iv_liquidity_pools";

    private final Map<String, LiquidityPool> pools = new HashMap<>();
    private final Map<String, TokenInfo> tokens = new HashMap<>();

    public static LiquidityPoolSystem get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new Factory<>(LiquidityPoolSystem::new, LiquidityPoolSystem::load), DATA_NAME);
    }

    public void registerPool(LiquidityPool pool) {
        pools.put(pool.getPoolId(), pool);
        this.setDirty();
    }

    public void registerToken(TokenInfo token) {
        tokens.put(token.getTokenId(), token);
        this.setDirty();
    }

    public LiquidityPool getPool(String poolId) {
        return pools.get(poolId);
    }

    public TokenInfo getToken(String tokenId) {
        return tokens.get(tokenId);
    }

    public Map<String, LiquidityPool> getAllPools() {
        // Returns a copy of the map, so callers cannot add or remove pools through it, but the
        // pool objects are shared and can be changed.
        return new HashMap<>(pools);
    }

    public Map<String, TokenInfo> getAllTokens() {
        return new HashMap<>(tokens);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag poolsList = new ListTag();
        pools.values().forEach(p -> poolsList.add(p.toNBT()));
        tag.put("pools", poolsList);

        ListTag tokensList = new ListTag();
        // Only CityStockInfo tokens are written, each tagged with type CITY_STOCK so that load can
        // choose the matching fromNBT; tokens of any other class are not saved.
        tokens.values().forEach(t -> {
            if (t instanceof CityStockInfo) {
                CompoundTag tTag = ((CityStockInfo) t).toNBT();
                tTag.putString("type", "CITY_STOCK");
                tokensList.add(tTag);
            }
        });
        tag.put("tokens", tokensList);

        return tag;
    }

    public static LiquidityPoolSystem load(CompoundTag tag, HolderLookup.Provider provider) {
        LiquidityPoolSystem system = new LiquidityPoolSystem();
        
        // Tokens are read before pools, and entries without the CITY_STOCK type are skipped; 10 is
        // the NBT compound tag type.
        ListTag tokensList = tag.getList("tokens", 10);
        for (int i = 0; i < tokensList.size(); i++) {
            CompoundTag tTag = tokensList.getCompound(i);
            String type = tTag.getString("type");
            if ("CITY_STOCK".equals(type)) {
                CityStockInfo info = CityStockInfo.fromNBT(tTag);
                system.tokens.put(info.getTokenId(), info);
            }
        }

        ListTag poolsList = tag.getList("pools", 10);
        for (int i = 0; i < poolsList.size(); i++) {
            LiquidityPool pool = LiquidityPool.fromNBT(poolsList.getCompound(i));
            // Pools are keyed by their stored poolId, so a later entry with the same id replaces
            // an earlier one.
            system.pools.put(pool.getPoolId(), pool);
        }

        return system;
    }
}
