/*
 * Gives callers one lazily created, shared access point to a server level's pools and tokens.
 * initialize must run first, because it fetches the level's LiquidityPoolSystem. Until then every
 * getter returns null or an empty collection, and every register or dirty call does nothing. The
 * dirty, flush and shutdown methods all flag the whole saved data for the next world save.
 */
package com.fenravan.iv.crypto.liquidity;

import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.crypto.tokens.TokenInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates liquidity pool state. Serves as a direct accessor wrapper to
 * LiquidityPoolSystem, which persists the state through Minecraft's SavedData.
 */
public class LiquidityPoolStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiquidityPoolStorage.class);
    private static LiquidityPoolStorage INSTANCE;

    private LiquidityPoolSystem system;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized LiquidityPoolStorage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LiquidityPoolStorage();
        }
        return INSTANCE;
    }

    public void initialize(ServerLevel level) {
        // Calling this again with another level replaces the system, so later calls act on that
        // level's data.
        system = LiquidityPoolSystem.get(level);
        LOGGER.info("[Crypto Storage] Initialized persistence system. Loaded {} tokens and {} pools.",
                system.getAllTokens().size(), system.getAllPools().size());
    }

    // ================= Liquidity Pool =================

    public void registerPool(LiquidityPool pool) {
        if (system != null) system.registerPool(pool);
    }

    public LiquidityPool getPool(String poolId) {
        return system != null ? system.getPool(poolId) : null;
    }

    public Collection<LiquidityPool> getAllPools() {
        // values() of a copied map, so removing from it leaves the registry intact; the pool
        // objects themselves are the live ones.
        return system != null ? system.getAllPools().values() : Collections.emptyList();
    }

    // ================= Tokens =================

    public void registerToken(TokenInfo token) {
        if (system != null) {
            system.registerToken(token);
        }
    }

    public TokenInfo getToken(String tokenId) {
        return system != null ? system.getToken(tokenId) : null;
    }

    public CityStockInfo getCityStock(String stockId) {
        TokenInfo t = getToken(stockId);
        // Returns null both for an unknown id and for a token that is not a city stock.
        return t instanceof CityStockInfo ? (CityStockInfo) t : null;
    }

    public Collection<TokenInfo> getAllTokens() {
        return system != null ? system.getAllTokens().values() : Collections.emptyList();
    }

    public Collection<CityStockInfo> getAllCityStocks() {
        if (system == null) return Collections.emptyList();
        List<CityStockInfo> list = new ArrayList<>();
        for (TokenInfo t : system.getAllTokens().values()) {
            if (t instanceof CityStockInfo) list.add((CityStockInfo) t);
        }
        return list;
    }

    // ================= Maintenance & Flushing =================
    
    public void markPoolDirty(String poolId) {
        // setDirty flags all pools and tokens, not only this id. Call it after a pool changes in
        // place, such as after a swap, so the change is written at the next save.
        if (system != null) system.setDirty();
    }
    
    public void markTokenDirty(String tokenId) {
        if (system != null) system.setDirty();
    }

    public void flushAll() {
        if (system != null) system.setDirty();
    }

    public void shutdown() {
        if (system != null) system.setDirty();
    }
}
