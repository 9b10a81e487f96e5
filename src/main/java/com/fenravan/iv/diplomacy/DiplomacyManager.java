/*
 * Keeps the server's diplomacy state in static maps: player colours, direct ally and enemy sets,
 * pending peace requests, cached player names, player-to-city links and city names, and it owns
 * the alliance, war, message, payment, soldier-request, siege, raiding and war-score subsystems.
 * Methods that change state call markDirty so the world save is flagged, and war and peace changes
 * also broadcast a fresh snapshot to clients. Relation queries merge the direct maps with
 * AllianceManager and WarManager, so alliance membership and alliance-level wars count as well.
 * save/load is the world persistence format and saveForSync/loadFromSync is the client snapshot
 * format; their key names differ. Because all state is static and outlives a single world, reset()
 * must run before another world's data is used.
 */
package com.fenravan.iv.diplomacy;

import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.economy.RecurringPaymentManager;
import com.fenravan.iv.net.handler.war.RequestConquestTargetsC2SHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiplomacyManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiplomacyManager.class);
    
    /**
     * Colour per player, filled lazily by getOrAssignPlayerColor or set directly; it is persisted
     * and synced.
     */
    private static final Map<UUID, Integer> playerColors = new ConcurrentHashMap<>();
    /**
     * Direct alliances, outside AllianceManager; addAlly and removeAlly write both directions so
     * the sets stay symmetric.
     */
    private static final Map<UUID, Set<UUID>> allies = new ConcurrentHashMap<>();
    /**
     * Direct hostilities; most writers add both directions, while removeEnemy clears only one, so
     * callers call it twice for a symmetric removal.
     */
    private static final Map<UUID, Set<UUID>> enemies = new ConcurrentHashMap<>();
    /**
     * Keyed by the player who received the request, and each value holds the requesters, so
     * acceptPeace looks up its own id.
     */
    private static final Map<UUID, Set<UUID>> peaceRequests = new ConcurrentHashMap<>();
    
    /**
     * Player names learned from online players or from a sync tag; a UUID with no entry is shown
     * as a short prefix.
     */
    private static final Map<UUID, String> playerNameCache = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> playerToCityId = new ConcurrentHashMap<>();
    private static final Map<UUID, String> cityNames = new ConcurrentHashMap<>();
    
    /**
     * Palette handed out round-robin by getOrAssignPlayerColor; there are twelve entries, so
     * colours repeat from the thirteenth new player on.
     */
    private static final int[] PREDEFINED_COLORS = {
        0xFF0000, 0x00FF, 0xFF00, 0xFFFF00, 0xFF00FF, 0xFFFF,
        0xFFA500, 0x800080, 0xFFFFFF, 0xFFC0CB, 0x8B4513, 0x808080
    };
    /**
     * Count of colours assigned so far, used modulo the palette length; it is persisted so the
     * rotation continues after a restart.
     */
    private static int nextColorIndex = 0;
    
    /**
     * Subsystem singletons shared by the whole server through the static getters below; reset()
     * clears each of them.
     */
    private static final AllianceManager allianceManager = new AllianceManager();
    private static final WarManager warManager = new WarManager();
    private static final MessageManager messageManager = new MessageManager();
    private static final RecurringPaymentManager paymentManager = new RecurringPaymentManager();
    private static final SoldierRequestManager soldierRequestManager = new SoldierRequestManager();
    private static final SiegeSystem siegeSystem = new SiegeSystem();
    private static final ResourceRaidingSystem raidingSystem = new ResourceRaidingSystem();
    private static final WarScoreSystem warScoreSystem = new WarScoreSystem();
    
    public static AllianceManager getAllianceManager() { return allianceManager; }
    public static WarManager getWarManager() { return warManager; }
    public static MessageManager getMessageManager() { return messageManager; }
    public static RecurringPaymentManager getPaymentManager() { return paymentManager; }
    public static SoldierRequestManager getSoldierRequestManager() { return soldierRequestManager; }
    public static SiegeSystem getSiegeSystem() { return siegeSystem; }
    public static ResourceRaidingSystem getRaidingSystem() { return raidingSystem; }
    public static WarScoreSystem getWarScoreSystem() { return warScoreSystem; }
    
    /**
     * Does nothing when no server is running, for example on a client, so state changes made there
     * are never flagged for saving.
     */
    public static void markDirty() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            com.fenravan.iv.economy.VRealismSavedData.get(server.overworld()).setDirty();
        }
    }
    
    /**
     * An existing colour is returned unchanged, so a player keeps the same colour. Otherwise the
     * next palette slot is taken: with nextColorIndex at 13 the slot is 13 % 12 = 1, the same one
     * the second player received.
     */
    public static int getOrAssignPlayerColor(UUID playerId) {
        Integer existing = playerColors.get(playerId);
        if (existing != null) return existing;
        
        int color = PREDEFINED_COLORS[nextColorIndex % PREDEFINED_COLORS.length];
        nextColorIndex++;
        playerColors.put(playerId, color);
        markDirty();
        return color;
    }
    
    /**
     * Read-only: unlike getOrAssignPlayerColor it never stores a colour, and a player with no
     * entry gets 0xFFFFFF.
     */
    public static int getPlayerColor(UUID playerId) {
        return playerColors.getOrDefault(playerId, 0xFFFFFF);
    }
    
    public static void setPlayerColor(UUID playerId, int color) {
        playerColors.put(playerId, color);
        markDirty();
    }
    
    /**
     * Any direct alliance between the two is dropped first, then the war is recorded in both
     * directions of the local enemies map and also registered with warManager. After the save is
     * flagged, both sides receive a fresh diplomacy snapshot and conquest-target list, and the
     * declarer gets a chat confirmation.
     */
    public static void declareWar(ServerPlayer declarer, UUID target) {
        UUID declarerId = declarer.getUUID();
        removeAlly(declarerId, target);
        removeAlly(target, declarerId);
        enemies.computeIfAbsent(declarerId, k -> new HashSet<>()).add(target);
        enemies.computeIfAbsent(target, k -> new HashSet<>()).add(declarerId);
        warManager.declareWar(declarerId, target);
        markDirty();
        pushWarStateChange(declarerId, target);
        declarer.displayClientMessage(
            net.minecraft.network.chat.Component.literal("§cDu hast " + getPlayerName(target) + " den Krieg erklärt!"),
            false
        );
    }
    
    /**
     * A request is only accepted while isAtWar holds, which includes war through warManager or
     * alliance wars. It is stored under the target's id. Repeated requests collapse into one entry
     * because the value is a set.
     */
    public static void requestPeace(ServerPlayer requester, UUID target) {
        UUID requesterId = requester.getUUID();
        if (!isAtWar(requesterId, target)) {
            requester.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cDu befindest dich nicht im Krieg mit diesem Spieler!"),
                false
            );
            return;
        }
        peaceRequests.computeIfAbsent(target, k -> new HashSet<>()).add(requesterId);
        markDirty();
        requester.displayClientMessage(
            net.minecraft.network.chat.Component.literal("§aFriedensanfrage an " + getPlayerName(target) + " gesendet!"),
            false
        );
    }
    
    /**
     * Peace only goes through if this accepter holds a pending request from that requester. Enemy
     * entries are removed in both directions, and each removeEnemy call also ends the war in
     * warManager. The single request is consumed, and the change is broadcast like a declaration.
     */
    public static void acceptPeace(ServerPlayer accepter, UUID requester) {
        UUID accepterId = accepter.getUUID();
        Set<UUID> requests = peaceRequests.get(accepterId);
        if (requests != null && requests.contains(requester)) {
            removeEnemy(accepterId, requester);
            removeEnemy(requester, accepterId);
            requests.remove(requester);
            markDirty();
            pushWarStateChange(accepterId, requester);
            accepter.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§aFrieden mit " + getPlayerName(requester) + " geschlossen!"),
                false
            );
        } else {
            accepter.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cKeine Friedensanfrage von diesem Spieler!"),
                false
            );
        }
    }
    
    /**
     * Returns false on an insufficient balance or when the transfer itself fails, with a distinct
     * message for each case. Diplomatic relations are never changed here. The transfer is booked
     * under the reason "DIPLOMACY_TRIBUTE".
     */
    public static boolean payTribute(ServerPlayer payer, java.util.UUID receiver, long amount) {
        if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.hasBalance(payer, amount)) {
            payer.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cNicht genug Guthaben!"),
                false
            );
            return false;
        }

        if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.transferBalance(payer, receiver, amount, "DIPLOMACY_TRIBUTE")) {
            payer.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cTribut konnte vom Backend nicht gebucht werden."),
                false
            );
            return false;
        }
        
        payer.displayClientMessage(
            net.minecraft.network.chat.Component.literal("§aTribut von " + com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.format(amount) + " an " + getPlayerName(receiver) + " gezahlt!"),
            false
        );
        return true;
    }
    
    /**
     * Makes both players allies of each other and clears any direct enmity both ways. The
     * removeEnemy calls also end a war tracked by warManager.
     */
    public static void addAlly(UUID player, UUID ally) {
        allies.computeIfAbsent(player, k -> new HashSet<>()).add(ally);
        allies.computeIfAbsent(ally, k -> new HashSet<>()).add(player);
        removeEnemy(player, ally);
        removeEnemy(ally, player);
        markDirty();
    }
    
    /**
     * Already removes both directions, and a missing set on either side is skipped. The save is
     * flagged even when nothing was removed.
     */
    public static void removeAlly(UUID player, UUID ally) {
        Set<UUID> playerAllies = allies.get(player);
        if (playerAllies != null) {
            playerAllies.remove(ally);
        }
        Set<UUID> allyAllies = allies.get(ally);
        if (allyAllies != null) {
            allyAllies.remove(player);
        }
        markDirty();
    }
    
    /**
     * Only the player's own side of the enemies map is touched, but warManager.endWar is still
     * called with the pair.
     */
    public static void removeEnemy(UUID player, UUID enemy) {
        Set<UUID> playerEnemies = enemies.get(player);
        if (playerEnemies != null) {
            playerEnemies.remove(enemy);
        }
        warManager.endWar(player, enemy);
        markDirty();
    }
    
    /**
     * Three sources are checked in turn: player1's own direct enemy set (player2's set is not
     * consulted), warManager's pairwise wars, then a war between two different alliances the
     * players belong to. Members of the same alliance never match the last check. A null id gives
     * false.
     */
    public static boolean isAtWar(UUID player1, UUID player2) {
        if (player1 == null || player2 == null) return false;
        
        Set<UUID> player1Enemies = enemies.get(player1);
        if (player1Enemies != null && player1Enemies.contains(player2)) return true;
        
        if (warManager.isAtWar(player1, player2)) return true;
        
        AllianceManager.Alliance alliance1 = allianceManager.getAlliance(player1);
        AllianceManager.Alliance alliance2 = allianceManager.getAlliance(player2);
        
        if (alliance1 != null && alliance2 != null && !alliance1.getId().equals(alliance2.getId())) {
            if (warManager.isAllianceAtWarWithAlliance(alliance1, alliance2)) return true;
        }
        
        return false;
    }
    
    /**
     * True for a direct alliance from player1's side or when allianceManager reports them allied.
     */
    public static boolean isAlly(UUID player1, UUID player2) {
        if (player1 == null || player2 == null) return false;
        
        Set<UUID> player1Allies = allies.get(player1);
        if (player1Allies != null && player1Allies.contains(player2)) return true;
        
        if (allianceManager.areAllied(player1, player2)) return true;
        
        return false;
    }
    
    /**
     * Returns a new set, so callers can change it without touching the shared map. It combines
     * direct allies with every other member of the player's alliance. The player is left out of
     * the alliance members but not filtered from the direct set.
     */
    public static Set<UUID> getAllies(UUID playerId) {
        Set<UUID> result = new HashSet<>(allies.getOrDefault(playerId, Collections.emptySet()));
        
        AllianceManager.Alliance alliance = allianceManager.getAlliance(playerId);
        if (alliance != null) {
            for (UUID member : alliance.getMembers()) {
                if (!member.equals(playerId)) {
                    result.add(member);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Union of three sources in a fresh set: direct enemies, warManager's enemies of the player,
     * and every member of each alliance at war with the player's alliance. An enemy alliance id
     * that no longer resolves is skipped.
     */
    public static Set<UUID> getEnemies(UUID playerId) {
        Set<UUID> result = new HashSet<>(enemies.getOrDefault(playerId, Collections.emptySet()));
        result.addAll(warManager.getEnemies(playerId));
        
        AllianceManager.Alliance myAlliance = allianceManager.getAlliance(playerId);
        if (myAlliance != null) {
            Set<UUID> enemyAllianceIds = warManager.getEnemyAlliances(myAlliance);
            for (UUID enemyAllianceId : enemyAllianceIds) {
                AllianceManager.Alliance enemyAlliance = allianceManager.getAllianceById(enemyAllianceId);
                if (enemyAlliance != null) {
                    result.addAll(enemyAlliance.getMembers());
                }
            }
        }
        
        return result;
    }
    
    /**
     * Uses getAllies, so alliance members are called as well as direct allies. Each ally becomes a
     * direct enemy of the target in both directions, in the local enemies map only. With no allies
     * the call ends after a message and changes nothing.
     */
    public static void callAllies(ServerPlayer caller, UUID target) {
        UUID callerId = caller.getUUID();
        Set<UUID> callerAllies = getAllies(callerId);
        
        if (callerAllies.isEmpty()) {
            caller.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cDu hast keine Verbündeten!"),
                false
            );
            return;
        }
        
        for (UUID ally : callerAllies) {
            enemies.computeIfAbsent(ally, k -> new HashSet<>()).add(target);
            enemies.computeIfAbsent(target, k -> new HashSet<>()).add(ally);
        }
        markDirty();
        
        caller.displayClientMessage(
            net.minecraft.network.chat.Component.literal("§aVerbündete wurden gerufen!"),
            false
        );
    }
    
    /**
     * The helper joins every war the ally is in, as computed by getEnemies, including members of
     * enemy alliances. For each enemy the relation is stored in both directions of the direct
     * enemies map.
     */
    public static void helpAlly(ServerPlayer helper, UUID ally) {
        UUID helperId = helper.getUUID();
        if (!isAlly(helperId, ally)) {
            helper.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§cDieser Spieler ist nicht dein Verbündeter!"),
                false
            );
            return;
        }
        
        Set<UUID> allyEnemies = getEnemies(ally);
        for (UUID enemy : allyEnemies) {
            enemies.computeIfAbsent(helperId, k -> new HashSet<>()).add(enemy);
            enemies.computeIfAbsent(enemy, k -> new HashSet<>()).add(helperId);
        }
        markDirty();
        
        helper.displayClientMessage(
            net.minecraft.network.chat.Component.literal("§aDu hilfst jetzt " + getPlayerName(ally) + " im Krieg!"),
            false
        );
    }
    
    /**
     * A null cityId removes the link rather than storing null, which ConcurrentHashMap would
     * reject.
     */
    public static void setPlayerCity(UUID playerId, UUID cityId) {
        if (cityId == null) {
            playerToCityId.remove(playerId);
        } else {
            playerToCityId.put(playerId, cityId);
        }
        markDirty();
    }
    
    public static UUID getPlayerCityId(UUID playerId) {
        return playerToCityId.get(playerId);
    }
    
    /**
     * A null or empty name removes the custom name, so getCityName falls back to its generated
     * form. A non-empty name is also copied to the city's stock entry in the liquidity pool, under
     * the id "city_" followed by the UUID, but only when that entry exists. That token is then
     * marked dirty.
     */
    public static void setCityName(UUID cityId, String name) {
        if (name == null || name.isEmpty()) {
            cityNames.remove(cityId);
        } else {
            cityNames.put(cityId, name);
            
            String stockId = "city_" + cityId.toString();
            CityStockInfo stockInfo = LiquidityPoolStorage.getInstance().getCityStock(stockId);
            if (stockInfo != null) {
                stockInfo.setCityName(name);
                LiquidityPoolStorage.getInstance().markTokenDirty(stockId);
            }
        }
        markDirty();
    }
    
    /**
     * Fallback name uses the first four characters of the UUID text, so a city whose id starts
     * "3f2a9c1e" reads "City-3f2a".
     */
    public static String getCityName(UUID cityId) {
        return cityNames.getOrDefault(cityId, "City-" + cityId.toString().substring(0, 4));
    }
    
    /**
     * Returns a copy, so the set does not change as names are cached or cleared later.
     */
    public static Set<UUID> getKnownPlayerUUIDs() {
        return new HashSet<>(playerNameCache.keySet());
    }
    
    public static boolean hasKnownPlayerName(UUID playerId) {
        return playerId != null && playerNameCache.containsKey(playerId);
    }
    
    /**
     * Lookup order is cache, then the online player list, caching the name found there. An
     * offline, uncached player gets the first eight characters of the UUID, the first
     * dash-separated group. That result is not cached, so a later call while the player is online
     * finds the real name. A null id gives "Unknown".
     */
    public static String getPlayerName(UUID playerId) {
        if (playerId == null) return "Unknown";
        
        if (playerNameCache.containsKey(playerId)) {
            return playerNameCache.get(playerId);
        }
        
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                String name = player.getName().getString();
                playerNameCache.put(playerId, name);
                return name;
            }
        }
        
        return playerId.toString().substring(0, 8);
    }
    
    /**
     * Builds the client snapshot with capitalised keys: colours, names, player cities, city names,
     * allies and enemies. Peace requests, the colour index and the subsystems are not part of it.
     */
    public static CompoundTag saveForSync() {
        CompoundTag tag = new CompoundTag();
        
        CompoundTag colorsTag = new CompoundTag();
        for (var entry : playerColors.entrySet()) {
            colorsTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("Colors", colorsTag);
        
        CompoundTag namesTag = new CompoundTag();
        // Before the names are written, the cache is refreshed from online players who have a
        // colour, so renamed players appear under their current name. With no server, only the
        // names already cached are sent.
        ServerPlayer p;
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (var uuid : playerColors.keySet()) {
                p = server.getPlayerList().getPlayer(uuid);
                if (p != null) {
                    playerNameCache.put(uuid, p.getName().getString());
                }
            }
        }
        
        for (var entry : playerNameCache.entrySet()) {
            namesTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("Names", namesTag);
        
        CompoundTag citiesTag = new CompoundTag();
        for (var entry : playerToCityId.entrySet()) {
            citiesTag.putUUID(entry.getKey().toString(), entry.getValue());
        }
        tag.put("PlayerCities", citiesTag);
        
        CompoundTag cityNamesTag = new CompoundTag();
        for (var entry : cityNames.entrySet()) {
            cityNamesTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("CityNames", cityNamesTag);
        
        // Each relation is written as a list of compounds holding one "id" UUID, the same shape
        // loadFromSync reads back.
        CompoundTag alliesTag = new CompoundTag();
        for (var entry : allies.entrySet()) {
            ListTag list = new ListTag();
            for (UUID id : entry.getValue()) {
                CompoundTag idTag = new CompoundTag();
                idTag.putUUID("id", id);
                list.add(idTag);
            }
            alliesTag.put(entry.getKey().toString(), list);
        }
        tag.put("Allies", alliesTag);
        
        CompoundTag enemiesTag = new CompoundTag();
        for (var entry : enemies.entrySet()) {
            ListTag list = new ListTag();
            for (UUID id : entry.getValue()) {
                CompoundTag idTag = new CompoundTag();
                idTag.putUUID("id", id);
                list.add(idTag);
            }
            enemiesTag.put(entry.getKey().toString(), list);
        }
        tag.put("Enemies", enemiesTag);
        
        return tag;
    }
    
    /**
     * Each section replaces its map only when that key is present, so a partial tag leaves the
     * other maps as they were. There is no try/catch here, so a malformed UUID key throws out of
     * the method after earlier sections have already been replaced.
     */
    public static void loadFromSync(CompoundTag tag) {
        if (tag.contains("Colors")) {
            playerColors.clear();
            CompoundTag colors = tag.getCompound("Colors");
            for (String key : colors.getAllKeys()) {
                playerColors.put(UUID.fromString(key), colors.getInt(key));
            }
        }
        
        if (tag.contains("Names")) {
            playerNameCache.clear();
            CompoundTag names = tag.getCompound("Names");
            for (String key : names.getAllKeys()) {
                playerNameCache.put(UUID.fromString(key), names.getString(key));
            }
        }
        
        if (tag.contains("PlayerCities")) {
            playerToCityId.clear();
            CompoundTag cities = tag.getCompound("PlayerCities");
            for (String key : cities.getAllKeys()) {
                playerToCityId.put(UUID.fromString(key), cities.getUUID(key));
            }
        }
        
        if (tag.contains("CityNames")) {
            cityNames.clear();
            CompoundTag names = tag.getCompound("CityNames");
            for (String key : names.getAllKeys()) {
                cityNames.put(UUID.fromString(key), names.getString(key));
            }
        }
        
        if (tag.contains("Allies")) {
            allies.clear();
            CompoundTag alliesTag = tag.getCompound("Allies");
            for (String key : alliesTag.getAllKeys()) {
                Set<UUID> set = new HashSet<>();
                // Type id 10 is NBT's compound tag type, so only the compound entries written by
                // saveForSync are read.
                ListTag list = alliesTag.getList(key, 10);
                for (int i = 0; i < list.size(); i++) {
                    set.add(list.getCompound(i).getUUID("id"));
                }
                allies.put(UUID.fromString(key), set);
            }
        }
        
        if (tag.contains("Enemies")) {
            enemies.clear();
            CompoundTag enemiesTag = tag.getCompound("Enemies");
            for (String key : enemiesTag.getAllKeys()) {
                Set<UUID> set = new HashSet<>();
                ListTag list = enemiesTag.getList(key, 10);
                for (int i = 0; i < list.size(); i++) {
                    set.add(list.getCompound(i).getUUID("id"));
                }
                enemies.put(UUID.fromString(key), set);
            }
        }
        
        LOGGER.info("[Diplomacy] Synced data received: {} colors, {} names", 
            playerColors.size(), playerNameCache.size());
    }
    
    /**
     * Sends two packets to every player, the diplomacy snapshot and then allianceManager's saved
     * tag. Without a running server nothing is sent.
     */
    public static void syncToAll() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            CompoundTag data = saveForSync();
            com.fenravan.iv.net.IVNetwork.sendToAllPlayers(
                new com.fenravan.iv.net.s2c.diplomacy.DiplomacySyncS2C(data));
            CompoundTag allianceData = allianceManager.save();
            com.fenravan.iv.net.IVNetwork.sendToAllPlayers(
                new com.fenravan.iv.net.s2c.diplomacy.AllianceSyncS2C(allianceData));
        }
    }

    /**
     * Called after war or peace changes. It broadcasts the full state and then sends conquest
     * targets to whichever of the two players is online. Either id may be null, and that side is
     * skipped.
     */
    public static void pushWarStateChange(UUID playerA, UUID playerB) {
        MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        syncToAll();

        if (playerA != null) {
            ServerPlayer sp = server.getPlayerList().getPlayer(playerA);
            if (sp != null) {
                RequestConquestTargetsC2SHandler.sendTo(sp);
            }
        }
        if (playerB != null) {
            ServerPlayer sp = server.getPlayerList().getPlayer(playerB);
            if (sp != null) {
                RequestConquestTargetsC2SHandler.sendTo(sp);
            }
        }
    }

    /**
     * Same two packets as syncToAll, for one player; saveForSync handles the case where there is
     * no server.
     */
    public static void syncToPlayer(ServerPlayer player) {
        CompoundTag data = saveForSync();
        com.fenravan.iv.net.IVNetwork.sendToPlayer(player, 
            new com.fenravan.iv.net.s2c.diplomacy.DiplomacySyncS2C(data));
        CompoundTag allianceData = allianceManager.save();
        com.fenravan.iv.net.IVNetwork.sendToPlayer(player, 
            new com.fenravan.iv.net.s2c.diplomacy.AllianceSyncS2C(allianceData));
    }
    
    public static void invalidatePlayerName(UUID playerId) {
        playerNameCache.remove(playerId);
    }
    
    public static void invalidateAllPlayerNames() {
        playerNameCache.clear();
    }
    
    /**
     * World persistence format with lowercase keys, distinct from the sync keys. It adds peace
     * requests, the colour rotation index and the siege, raiding and war-score subsystems.
     * Player-to-city links and the name cache are not written here.
     */
    public static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        
        CompoundTag colorsTag = new CompoundTag();
        for (var entry : playerColors.entrySet()) {
            colorsTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("colors", colorsTag);
        
        tag.put("allies", saveRelations(allies));
        tag.put("enemies", saveRelations(enemies));
        tag.put("peaceRequests", saveRelations(peaceRequests));
        
        CompoundTag cityNamesTag = new CompoundTag();
        for (var entry : cityNames.entrySet()) {
            cityNamesTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("cityNames", cityNamesTag);
        
        tag.putInt("nextColorIndex", nextColorIndex);
        
        tag.put("SiegeSystem", siegeSystem.save());
        tag.put("RaidingSystem", raidingSystem.save());
        tag.put("WarScoreSystem", warScoreSystem.save());
        
        return tag;
    }
    
    /**
     * Serialises a relation map as one list per player UUID string, each entry a compound with an
     * "id" UUID; loadRelations reads the same shape.
     */
    private static CompoundTag saveRelations(Map<UUID, Set<UUID>> relations) {
        CompoundTag tag = new CompoundTag();
        for (var entry : relations.entrySet()) {
            ListTag list = new ListTag();
            for (UUID uuid : entry.getValue()) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.putUUID("id", uuid);
                list.add(uuidTag);
            }
            tag.put(entry.getKey().toString(), list);
        }
        return tag;
    }
    
    /**
     * Colours and the three relation maps are always cleared, even when their keys are absent.
     * City names are only replaced when present, and nextColorIndex keeps its current value if the
     * tag lacks it. Keys that are not valid UUIDs are skipped with a debug log rather than
     * stopping the load.
     */
    public static void load(CompoundTag tag) {
        playerColors.clear();
        allies.clear();
        enemies.clear();
        peaceRequests.clear();
        
        if (tag.contains("colors")) {
            CompoundTag colorsTag = tag.getCompound("colors");
            for (String key : colorsTag.getAllKeys()) {
                try {
                    UUID playerId = UUID.fromString(key);
                    playerColors.put(playerId, colorsTag.getInt(key));
                } catch (IllegalArgumentException e) {
                    LOGGER.debug("Invalid UUID format in diplomacy colors data: {}", key);
                }
            }
        }
        if (tag.contains("allies")) {
            loadRelations(tag.getCompound("allies"), allies);
        }
        if (tag.contains("enemies")) {
            loadRelations(tag.getCompound("enemies"), enemies);
        }
        if (tag.contains("peaceRequests")) {
            loadRelations(tag.getCompound("peaceRequests"), peaceRequests);
        }
        
        if (tag.contains("cityNames")) {
            cityNames.clear();
            CompoundTag cityNamesTag = tag.getCompound("cityNames");
            for (String key : cityNamesTag.getAllKeys()) {
                try {
                    cityNames.put(UUID.fromString(key), cityNamesTag.getString(key));
                } catch (IllegalArgumentException e) {
                    LOGGER.debug("Invalid UUID format in diplomacy city names data: {}", key);
                }
            }
        }
        
        // Restoring the index keeps new players from being given the palette slots at the start
        // again.
        if (tag.contains("nextColorIndex")) nextColorIndex = tag.getInt("nextColorIndex");
        
        // Each subsystem loads only when its key is present; otherwise it keeps whatever it held.
        if (tag.contains("SiegeSystem")) siegeSystem.load(tag.getCompound("SiegeSystem"));
        if (tag.contains("RaidingSystem")) raidingSystem.load(tag.getCompound("RaidingSystem"));
        if (tag.contains("WarScoreSystem")) warScoreSystem.load(tag.getCompound("WarScoreSystem"));
    }
    
    /**
     * Adds into the given map without clearing it; load clears first. A bad player key skips that
     * entry. The catch also covers an IllegalArgumentException thrown while reading the list.
     */
    private static void loadRelations(CompoundTag tag, Map<UUID, Set<UUID>> relations) {
        for (String key : tag.getAllKeys()) {
            try {
                UUID playerId = UUID.fromString(key);
                Set<UUID> set = new HashSet<>();
                ListTag list = tag.getList(key, 10);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag uuidTag = list.getCompound(i);
                    set.add(uuidTag.getUUID("id"));
                }
                relations.put(playerId, set);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Invalid UUID format in diplomacy relations data: {}", key);
            }
        }
    }
    
    /**
     * Needed because all state is static and survives a world change. The local maps are cleared,
     * colour rotation starts from the first slot, and every owned subsystem is reset, including
     * the alliance, war, message and payment managers that load() does not restore.
     */
    public static void reset() {
        LOGGER.info("[Diplomacy] Resetting all diplomacy data for new world...");
        
        playerColors.clear();
        allies.clear();
        enemies.clear();
        peaceRequests.clear();
        cityNames.clear();
        nextColorIndex = 0;
        playerNameCache.clear();
        
        allianceManager.reset();
        warManager.reset();
        messageManager.reset();
        paymentManager.reset();
        soldierRequestManager.reset();
        siegeSystem.reset();
        raidingSystem.reset();
        warScoreSystem.reset();
        
        LOGGER.info("[Diplomacy] All diplomacy data has been reset.");
    }
}
