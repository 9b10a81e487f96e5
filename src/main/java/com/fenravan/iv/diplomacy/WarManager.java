/*
 * Tracks wars between players as a two-way map of enemies, pending war declarations keyed by
 * attacker, and peace requests filed under their recipient. A declaration goes from
 * createWarDeclaration to either confirmWarDeclaration, which calls declareWar, or
 * rejectWarDeclaration. A peace request goes from createPeaceRequest to either acceptPeaceRequest,
 * which calls endWar, or rejectPeaceRequest. The alliance queries build alliance-level enmity from
 * the player map, using the AllianceManager obtained from DiplomacyManager. Each mutating method
 * calls DiplomacyManager.markDirty, and save/load round-trip all three maps through NBT.
 */
package com.fenravan.iv.diplomacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

public class WarManager {
    /**
     * Maps each player to the set of players they are at war with. declareWar writes both
     * directions, so for wars made through it isAtWar(a, b) equals isAtWar(b, a). Sets emptied by
     * endWar stay in the map.
     */
    private final Map<UUID, Set<UUID>> activeWars = new HashMap<>();
    /**
     * Keyed by attacker, so each attacker has at most one pending declaration, and a newer
     * createWarDeclaration from the same attacker overwrites the earlier defender.
     */
    private final Map<UUID, UUID> pendingWarDeclarations = new HashMap<>();
    /**
     * Keyed by the request's recipient (to), so getPeaceRequests returns the requests a player has
     * received, not the ones they sent.
     */
    private final Map<UUID, Set<PeaceRequest>> peaceRequests = new HashMap<>();

    public void createWarDeclaration(UUID attacker, UUID defender) {
        pendingWarDeclarations.put(attacker, defender);
        DiplomacyManager.markDirty();
    }

    /**
     * The pending entry is removed by attacker alone, whatever defender it named, and war is then
     * declared against the defender passed here.
     */
    public void confirmWarDeclaration(UUID attacker, UUID defender) {
        pendingWarDeclarations.remove(attacker);
        declareWar(attacker, defender);
        DiplomacyManager.markDirty();
    }

    public void rejectWarDeclaration(UUID attacker) {
        pendingWarDeclarations.remove(attacker);
        DiplomacyManager.markDirty();
    }

    public void declareWar(UUID attacker, UUID defender) {
        // Both sides get an entry so that lookups from either player see the war; computeIfAbsent
        // creates the set the first time a player goes to war.
        activeWars.computeIfAbsent(attacker, k -> new HashSet<>()).add(defender);
        activeWars.computeIfAbsent(defender, k -> new HashSet<>()).add(attacker);
        DiplomacyManager.markDirty();
    }

    public boolean ensureWarDeclared(UUID attacker, UUID defender) {
        // Returns true on both paths; this check only skips a second declareWar and its markDirty
        // when the pair is already at war.
        if (isAtWar(attacker, defender)) {
            return true;
        }
        declareWar(attacker, defender);
        return true;
    }

    public boolean isAtWar(UUID player1, UUID player2) {
        // Reads only player1's set and relies on the two-way entries written by declareWar.
        Set<UUID> enemies = activeWars.get(player1);
        return enemies != null && enemies.contains(player2);
    }

    public Set<UUID> getEnemies(UUID playerUUID) {
        // For a player with an entry this returns the live set, so changing it alters war state
        // without markDirty. For a player never at war it returns a new empty set that is not
        // stored.
        return activeWars.getOrDefault(playerUUID, new HashSet<>());
    }

    public Map<UUID, Set<UUID>> getAllActiveWars() {
        // Copies only the outer map; the enemy sets inside are the same objects held in
        // activeWars.
        return new HashMap<>(activeWars);
    }

    /**
     * 检查两个联盟是否处于战争状态。
     * 如果两个联盟中任何一方的任意成员与另一方的任意成员处于战争状态，则返回true。
     * @param alliance1 联盟1
     * @param alliance2 联盟2
     * @return 如果两个联盟处于战争状态，返回true
     */
    public boolean isAllianceAtWarWithAlliance(AllianceManager.Alliance alliance1, AllianceManager.Alliance alliance2) {
        if (alliance1 == null || alliance2 == null) return false;

        // Checks every pair of members, so alliances of 3 and 4 members take at most 12 isAtWar
        // calls. Checking one direction is enough because declareWar records both.
        for (UUID member1 : alliance1.getMembers()) {
            for (UUID member2 : alliance2.getMembers()) {
                if (isAtWar(member1, member2)) {
                    return true; // 联盟1的任何成员与联盟2的任何成员处于战争状态
                }
            }
        }
        return false; // 两个联盟的所有成员都未处于战争状态
    }

    /**
     * 获取指定联盟的所有敌方联盟
     * @param alliance 联盟
     * @return 敌方联盟ID的集合
     */
    public Set<UUID> getEnemyAlliances(AllianceManager.Alliance alliance) {
        Set<UUID> enemyAllianceIds = new HashSet<>();
        if (alliance == null) return enemyAllianceIds;
        
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        
        // 遍历联盟的所有成员
        for (UUID member : alliance.getMembers()) {
            // 获取该成员的所有敌对玩家
            Set<UUID> enemies = getEnemies(member);
            
            // 检查哪些敌对玩家属于其他联盟
            for (UUID enemy : enemies) {
                AllianceManager.Alliance enemyAlliance = allianceManager.getAlliance(enemy);
                // Excludes the alliance's own id, so two members of the same alliance at war with
                // each other do not make that alliance its own enemy. Enemies who belong to no
                // alliance are skipped.
                if (enemyAlliance != null && !enemyAlliance.getId().equals(alliance.getId())) {
                    enemyAllianceIds.add(enemyAlliance.getId());
                }
            }
        }
        
        return enemyAllianceIds;
    }
    
    /**
     * 获取指定玩家所在联盟的所有敌方联盟
     * @param playerUUID 玩家UUID
     * @return 敌方联盟的集合
     */
    public Set<AllianceManager.Alliance> getEnemyAlliancesForPlayer(UUID playerUUID) {
        Set<AllianceManager.Alliance> result = new HashSet<>();
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        
        // 获取玩家的所有敌对玩家
        Set<UUID> directEnemies = getEnemies(playerUUID);
        
        // 查找这些敌对玩家所在的联盟
        for (UUID enemy : directEnemies) {
            AllianceManager.Alliance enemyAlliance = allianceManager.getAlliance(enemy);
            if (enemyAlliance != null) {
                result.add(enemyAlliance);
            }
        }
        
        // 获取玩家所在联盟的敌对联盟
        AllianceManager.Alliance playerAlliance = allianceManager.getAlliance(playerUUID);
        // The second pass adds alliances that any fellow member is at war with. For example, if
        // the player has no wars but an ally fights someone in alliance X, X is still returned.
        if (playerAlliance != null) {
            Set<UUID> allianceEnemyIds = getEnemyAlliances(playerAlliance);
            
            // 将联盟ID转换为联盟对象
            for (UUID allianceId : allianceEnemyIds) {
                AllianceManager.Alliance enemyAlliance = allianceManager.getAllianceById(allianceId);
                if (enemyAlliance != null) {
                    result.add(enemyAlliance);
                }
            }
        }
        
        return result;
    }
    
    /**
     * 联盟战信息类
     */
    public static class AllianceWar {
        private final AllianceManager.Alliance enemyAlliance;
        /**
         * When built by getAllianceWarsForAlliance, these are members of the queried alliance who
         * fight someone in enemyAlliance, not members of enemyAlliance. The set is stored as
         * passed.
         */
        private final Set<UUID> warringMembers;
        private final long warStartTime;
        private final WarCause cause;
        
        public enum WarCause {
            DECLARATION,    // 战争宣言
            TERRITORY_ATTACK, // 领土攻击
            MEMBER_ATTACK   // 成员攻击
        }
        
        public AllianceWar(AllianceManager.Alliance enemyAlliance, Set<UUID> warringMembers, 
                          long warStartTime, WarCause cause) {
            this.enemyAlliance = enemyAlliance;
            this.warringMembers = warringMembers;
            this.warStartTime = warStartTime;
            this.cause = cause;
        }
        
        public AllianceManager.Alliance getEnemyAlliance() {
            return enemyAlliance;
        }
        
        public Set<UUID> getWarringMembers() {
            return warringMembers;
        }
        
        public long getWarStartTime() {
            return warStartTime;
        }
        
        public WarCause getCause() {
            return cause;
        }
        
        public int getWarringMemberCount() {
            return warringMembers.size();
        }
    }
    
    /**
     * 获取指定联盟的所有联盟战争信息
     * @param alliance 联盟
     * @return 联盟战争信息列表
     */
    public List<AllianceWar> getAllianceWarsForAlliance(AllianceManager.Alliance alliance) {
        List<AllianceWar> wars = new ArrayList<>();
        if (alliance == null) return wars;
        
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        
        // 遍历联盟的所有成员
        Map<UUID, Set<UUID>> enemyAllianceMembers = new HashMap<>();
        
        for (UUID member : alliance.getMembers()) {
            // 获取该成员的所有敌对玩家
            Set<UUID> enemies = getEnemies(member);
            
            // 检查哪些敌对玩家属于其他联盟
            for (UUID enemy : enemies) {
                AllianceManager.Alliance enemyAlliance = allianceManager.getAlliance(enemy);
                if (enemyAlliance != null && !enemyAlliance.getId().equals(alliance.getId())) {
                    // 记录这个敌对联盟和参与战争的成员
                    enemyAllianceMembers
                        .computeIfAbsent(enemyAlliance.getId(), k -> new HashSet<>())
                        .add(member);
                }
            }
        }
        
        // 为每个敌对联盟创建战争信息对象
        for (Map.Entry<UUID, Set<UUID>> entry : enemyAllianceMembers.entrySet()) {
            // The enemy alliance is looked up again by id, and ids with no alliance found are
            // skipped.
            AllianceManager.Alliance enemyAlliance = allianceManager.getAllianceById(entry.getKey());
            if (enemyAlliance != null) {
                // 创建战争信息 - 目前我们简化处理，只使用声明战争的方式
                wars.add(new AllianceWar(
                    enemyAlliance,
                    entry.getValue(),
                    System.currentTimeMillis(), // 目前不跟踪准确的战争开始时间，使用当前时间
                    AllianceWar.WarCause.DECLARATION // 目前只支持声明战争
                ));
            }
        }
        
        return wars;
    }

    public Map<UUID, UUID> getPendingWarDeclarations() {
        return new HashMap<>(pendingWarDeclarations);
    }

    public void createPeaceRequest(UUID from, UUID to, long oneTimePayment, long dailyPayment, int durationDays) {
        // Each request gets a fresh random id, so two requests with identical terms and parties
        // are both kept in the recipient's set.
        PeaceRequest request = new PeaceRequest(from, to, oneTimePayment, dailyPayment, durationDays);
        peaceRequests.computeIfAbsent(to, k -> new HashSet<>()).add(request);
        DiplomacyManager.markDirty();
    }

    @Nullable
    public PeaceRequest acceptPeaceRequest(UUID requestId) {
        // Only the id is known, so every recipient's set is scanned. iterator.remove avoids a
        // ConcurrentModificationException while iterating. It returns null if no request matches,
        // and an emptied set stays in the map.
        for (Set<PeaceRequest> requests : peaceRequests.values()) {
            for (Iterator<PeaceRequest> iterator = requests.iterator(); iterator.hasNext();) {
                PeaceRequest request = iterator.next();
                if (request.getId().equals(requestId)) {
                    // The war is ended between the two parties whichever of them accepts; the
                    // payment terms are only carried on the returned request.
                    endWar(request.getFrom(), request.getTo());
                    iterator.remove();
                    DiplomacyManager.markDirty();
                    return request;
                }
            }
        }
        return null;
    }

    public void rejectPeaceRequest(UUID requestId) {
        for (Set<PeaceRequest> requests : peaceRequests.values()) {
            // Stops after the first set where something was removed, since random ids make a
            // second match unexpected. Nothing is marked dirty if no request matches.
            if (requests.removeIf(r -> r.getId().equals(requestId))) {
                DiplomacyManager.markDirty();
                break;
            }
        }
    }

    public void endWar(UUID player1, UUID player2) {
        // Each side is cleared on its own, so a one-sided entry, such as one loaded from saved
        // data, is still removed. Emptied sets stay and are saved as empty lists.
        Set<UUID> enemies1 = activeWars.get(player1);
        if (enemies1 != null) {
            enemies1.remove(player2);
        }
        Set<UUID> enemies2 = activeWars.get(player2);
        if (enemies2 != null) {
            enemies2.remove(player1);
        }
        DiplomacyManager.markDirty();
    }

    public Set<PeaceRequest> getPeaceRequests(UUID playerUUID) {
        // Like getEnemies, this returns the live set when one exists, or an unsaved empty set
        // otherwise.
        return peaceRequests.getOrDefault(playerUUID, new HashSet<>());
    }

    /**
     * An offer to end a war with a one-time payment and a daily payment over a number of days. Its
     * identity is its id alone, through equals and hashCode.
     */
    public static class PeaceRequest {
        private final UUID id;
        private final UUID from;
        private final UUID to;
        private final long oneTimePayment;
        private final long dailyPayment;
        private final int durationDays;
        private final long timestamp;

        public PeaceRequest(UUID from, UUID to, long oneTimePayment, long dailyPayment, int durationDays) {
            // The public constructor assigns a new id and the current time; the private one below
            // restores saved values.
            this.id = UUID.randomUUID();
            this.from = from;
            this.to = to;
            this.oneTimePayment = oneTimePayment;
            this.dailyPayment = dailyPayment;
            this.durationDays = durationDays;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Used by load so the restored request keeps its saved id and timestamp, and accept or
         * reject by id keeps working after a save/load cycle.
         */
        private PeaceRequest(UUID id, UUID from, UUID to, long oneTimePayment, long dailyPayment, int durationDays, long timestamp) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.oneTimePayment = oneTimePayment;
            this.dailyPayment = dailyPayment;
            this.durationDays = durationDays;
            this.timestamp = timestamp;
        }

        public UUID getId() {
            return id;
        }

        public UUID getFrom() {
            return from;
        }

        public UUID getTo() {
            return to;
        }

        public long getOneTimePayment() {
            return oneTimePayment;
        }

        public long getDailyPayment() {
            return dailyPayment;
        }

        public int getDurationDays() {
            return durationDays;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public CompoundTag save() {
            // These key names must match those read in load; a missing key there comes back as the
            // NBT getter's default.
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("From", from);
            tag.putUUID("To", to);
            tag.putLong("OneTimePayment", oneTimePayment);
            tag.putLong("DailyPayment", dailyPayment);
            tag.putInt("DurationDays", durationDays);
            tag.putLong("Timestamp", timestamp);
            return tag;
        }

        public static PeaceRequest load(CompoundTag tag) {
            return new PeaceRequest(
                    tag.getUUID("Id"),
                    tag.getUUID("From"),
                    tag.getUUID("To"),
                    tag.getLong("OneTimePayment"),
                    tag.getLong("DailyPayment"),
                    tag.getInt("DurationDays"),
                    tag.getLong("Timestamp"));
        }

        @Override
        public int hashCode() {
            // Hash and equality use only the id, so two requests with the same terms but different
            // ids are distinct in a HashSet.
            return id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            PeaceRequest other = (PeaceRequest) obj;
            return id.equals(other.id);
        }
    }

    public CompoundTag save() {
        // Writes three compounds: ActiveWars maps a player UUID string to a list of {UUID}
        // compounds, PendingDeclarations maps an attacker UUID string to the defender UUID, and
        // PeaceRequests maps a recipient UUID string to a list of saved requests.
        CompoundTag tag = new CompoundTag();

        // 保存活跃战争
        CompoundTag warsTag = new CompoundTag();
        for (Map.Entry<UUID, Set<UUID>> entry : activeWars.entrySet()) {
            ListTag enemiesList = new ListTag();
            for (UUID enemy : entry.getValue()) {
                CompoundTag enemyTag = new CompoundTag();
                enemyTag.putUUID("UUID", enemy);
                enemiesList.add(enemyTag);
            }
            // Player UUIDs become string keys because compound keys are strings; load parses them
            // back with UUID.fromString.
            warsTag.put(entry.getKey().toString(), enemiesList);
        }
        tag.put("ActiveWars", warsTag);

        // 保存待定战争声明
        CompoundTag pendingTag = new CompoundTag();
        for (Map.Entry<UUID, UUID> entry : pendingWarDeclarations.entrySet()) {
            pendingTag.putUUID(entry.getKey().toString(), entry.getValue());
        }
        tag.put("PendingDeclarations", pendingTag);

        // 保存和平请求
        CompoundTag peaceTag = new CompoundTag();
        for (Map.Entry<UUID, Set<PeaceRequest>> entry : peaceRequests.entrySet()) {
            ListTag requestsList = new ListTag();
            for (PeaceRequest request : entry.getValue()) {
                requestsList.add(request.save());
            }
            peaceTag.put(entry.getKey().toString(), requestsList);
        }
        tag.put("PeaceRequests", peaceTag);

        return tag;
    }

    public void load(CompoundTag tag) {
        // The maps are cleared first, so load replaces the current state rather than merging into
        // it; a missing section leaves its map empty.
        activeWars.clear();
        pendingWarDeclarations.clear();
        peaceRequests.clear();

        // 加载活跃战争
        if (tag.contains("ActiveWars")) {
            CompoundTag warsTag = tag.getCompound("ActiveWars");
            for (String key : warsTag.getAllKeys()) {
                // A key that is not a valid UUID string makes UUID.fromString throw
                // IllegalArgumentException, and the remaining entries are not loaded.
                UUID playerUUID = UUID.fromString(key);
                // The cast expects each ActiveWars entry to be a list, as save writes it; any
                // other tag type throws ClassCastException.
                ListTag enemiesList = (ListTag) warsTag.get(key);
                Set<UUID> enemies = new HashSet<>();
                for (int i = 0; i < enemiesList.size(); i++) {
                    CompoundTag enemyTag = enemiesList.getCompound(i);
                    enemies.add(enemyTag.getUUID("UUID"));
                }
                activeWars.put(playerUUID, enemies);
            }
        }

        // 加载待定战争声明
        if (tag.contains("PendingDeclarations")) {
            CompoundTag pendingTag = tag.getCompound("PendingDeclarations");
            for (String key : pendingTag.getAllKeys()) {
                UUID attacker = UUID.fromString(key);
                UUID defender = pendingTag.getUUID(key);
                pendingWarDeclarations.put(attacker, defender);
            }
        }

        // 加载和平请求
        if (tag.contains("PeaceRequests")) {
            CompoundTag peaceTag = tag.getCompound("PeaceRequests");
            for (String key : peaceTag.getAllKeys()) {
                UUID playerUUID = UUID.fromString(key);
                ListTag requestsList = (ListTag) peaceTag.get(key);
                Set<PeaceRequest> requests = new HashSet<>();
                for (int i = 0; i < requestsList.size(); i++) {
                    CompoundTag requestTag = requestsList.getCompound(i);
                    // PeaceRequest.load keeps the saved id, so requests found by id before saving
                    // are found the same way afterwards.
                    requests.add(PeaceRequest.load(requestTag));
                }
                peaceRequests.put(playerUUID, requests);
            }
        }
    }

    /**
     * Reset all war data
     */
    public void reset() {
        // Clears the same three maps that load clears, without reading any data.
        activeWars.clear();
        pendingWarDeclarations.clear();
        peaceRequests.clear();
    }
}
