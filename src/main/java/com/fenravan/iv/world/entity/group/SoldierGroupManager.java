/*
 * Keeps a static, process-wide registry of named soldier groups: member entity ids, the current
 * group order and group settings such as follow, behavior, formation and a shared target. Every
 * public method is synchronized on the class, so the three maps change together under one lock.
 * All maps use the same key built by key(), made from the owner UUID (or "unowned") and the
 * trimmed name. A blank name yields an empty key, which each method treats as no group. Removing a
 * group's last member also drops its order and settings. Ids are resolved against a ServerLevel at
 * call time, and ids whose entity isn't found are skipped but stay registered.
 */
package com.fenravan.iv.world.entity.group;

import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.soldier.FormationType;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SoldierGroupManager {
    public enum OrderType {
        NONE, MOVE, HOLD, ATTACK, FOLLOW, PATROL
    }

    /**
     * getOrder returns this live stored instance, not a copy, so later setter calls change what an
     * earlier caller holds.
     */
    public static final class GroupOrder {
        public OrderType type = OrderType.NONE;
        public int x, y, z;
        /**
         * -1 means no target entity; MOVE and HOLD orders reset it to -1.
         */
        public int targetEntityId = -1;
    }

    public static final class GroupSettings {
        public boolean followPlayer = true;
        public BaseSoldierEntity.SoldierBehavior behavior = BaseSoldierEntity.SoldierBehavior.DEFENSIVE;
        public FormationType formation = FormationType.LINE;
        /**
         * Stamped with sharedTargetTick; getGroupTarget treats the target as valid for 100 ticks
         * after that stamp.
         */
        public LivingEntity sharedTarget = null;
        public int sharedTargetTick = -1;
    }

    private static final Map<String, IntOpenHashSet> GROUPS = new HashMap<>();
    private static final Map<String, GroupOrder> ORDERS = new HashMap<>();
    private static final Map<String, GroupSettings> SETTINGS = new HashMap<>();

    private SoldierGroupManager() {
    }

    /**
     * Example: owner null and name " Alpha " give "unowned|Alpha"; a real owner gives
     * "<uuid>|Alpha". Ownerless groups are therefore separate from owned groups with the same
     * name.
     */
    private static String key(UUID owner, String name) {
        if (name == null || name.isBlank())
            return "";
        String ownerPart = owner != null ? owner.toString() : "unowned";
        return ownerPart + "|" + name.trim();
    }

    public static synchronized void add(String name, int entityId) {
        add(null, name, entityId);
    }

    public static synchronized void add(UUID owner, String name, int entityId) {
        String k = key(owner, name);
        if (k.isEmpty())
            return;
        // The set is created on first use, and adding an id already present leaves it unchanged.
        GROUPS.computeIfAbsent(k, key -> new IntOpenHashSet()).add(entityId);
    }

    public static synchronized void remove(String name, int entityId) {
        remove(null, name, entityId);
    }

    public static synchronized void remove(UUID owner, String name, int entityId) {
        String k = key(owner, name);
        if (k.isEmpty())
            return;
        var set = GROUPS.get(k);
        if (set == null)
            return;
        set.remove(entityId);
        // The last member out deletes the group's order and settings as well.
        if (set.isEmpty()) {
            GROUPS.remove(k);
            ORDERS.remove(k);
            SETTINGS.remove(k);
        }
    }

    public static synchronized void reassign(String oldName, String newName, int entityId) {
        reassign(null, oldName, newName, entityId);
    }

    /**
     * A blank newName is ignored by add, which leaves the entity in no group. Example:
     * reassign(owner,"A","A",5) with 5 as the only member deletes group A with its order and
     * settings, then recreates it with member 5 and no order.
     */
    public static synchronized void reassign(UUID owner, String oldName, String newName, int entityId) {
        if (oldName != null && !oldName.isBlank()) {
            remove(owner, oldName, entityId);
        }
        add(owner, newName, entityId);
    }

    public static synchronized IntOpenHashSet members(String name) {
        return members(null, name);
    }

    public static synchronized IntOpenHashSet members(UUID owner, String name) {
        String k = key(owner, name);
        if (k.isEmpty())
            return new IntOpenHashSet();
        var set = GROUPS.get(k);
        // A copy is returned, so callers can iterate without holding the lock and cannot change
        // the registry through it.
        return set == null ? new IntOpenHashSet() : new IntOpenHashSet(set);
    }

    public static synchronized boolean exists(String name) {
        return exists(null, name);
    }

    public static synchronized boolean exists(UUID owner, String name) {
        String k = key(owner, name);
        return !k.isEmpty() && GROUPS.containsKey(k);
    }

    public static synchronized void setOrderMove(String name, int x, int y, int z) {
        setOrderMove(null, name, x, y, z);
    }

    public static synchronized void setOrderMove(UUID owner, String name, int x, int y, int z) {
        String k = key(owner, name);
        if (k.isEmpty())
            return;
        // The order entry is created even for a group with no members; such an entry goes away
        // only through clearOrder or clearAll.
        var o = ORDERS.computeIfAbsent(k, key -> new GroupOrder());
        o.type = OrderType.MOVE;
        o.x = x;
        o.y = y;
        o.z = z;
        o.targetEntityId = -1;
    }

    public static synchronized void setOrderHold(String name, int x, int y, int z) {
        setOrderHold(null, name, x, y, z);
    }

    public static synchronized void setOrderHold(UUID owner, String name, int x, int y, int z) {
        String k = key(owner, name);
        if (k.isEmpty())
            return;
        var o = ORDERS.computeIfAbsent(k, key -> new GroupOrder());
        o.type = OrderType.HOLD;
        o.x = x;
        o.y = y;
        o.z = z;
        o.targetEntityId = -1;
    }

    public static synchronized void setOrderAttack(String name, int x, int y, int z, int targetId) {
        setOrderAttack(null, name, x, y, z, targetId);
    }

    public static synchronized void setOrderAttack(UUID owner, String name, int x, int y, int z, int targetId) {
        String k = key(owner, name);
        if (k.isEmpty())
            return;
        var o = ORDERS.computeIfAbsent(k, key -> new GroupOrder());
        o.type = OrderType.ATTACK;
        o.x = x;
        o.y = y;
        o.z = z;
        o.targetEntityId = targetId;
    }

    public static synchronized GroupOrder getOrder(String name) {
        return getOrder(null, name);
    }

    public static synchronized GroupOrder getOrder(UUID owner, String name) {
        String k = key(owner, name);
        return k.isEmpty() ? null : ORDERS.get(k);
    }

    public static synchronized void clearOrder(String name) {
        clearOrder(null, name);
    }

    public static synchronized void clearOrder(UUID owner, String name) {
        String k = key(owner, name);
        if (!k.isEmpty())
            ORDERS.remove(k);
    }

    public static synchronized GroupSettings getSettings(String name) {
        return getSettings(null, name);
    }

    public static synchronized GroupSettings getSettings(UUID owner, String name) {
        String k = key(owner, name);
        if (k.isEmpty())
            return new GroupSettings();
        // For a nonblank name, the first read creates and stores default settings. A blank name
        // gets a throwaway instance that is never stored.
        return SETTINGS.computeIfAbsent(k, key -> new GroupSettings());
    }

    public static synchronized void ensureSettingsFromSoldier(UUID owner, String name, BaseSoldierEntity soldier) {
        String k = key(owner, name);
        if (k.isEmpty() || soldier == null) {
            return;
        }
        // Seeds settings from the soldier only once; later calls never overwrite existing
        // settings.
        if (!SETTINGS.containsKey(k)) {
            GroupSettings settings = new GroupSettings();
            settings.followPlayer = soldier.isFollowing();
            settings.behavior = soldier.getBehavior();
            settings.formation = soldier.getFormation();
            SETTINGS.put(k, settings);
        }
    }

    public static synchronized void setGroupFollow(String name, boolean follow) {
        setGroupFollow(null, name, follow);
    }

    public static synchronized void setGroupFollow(UUID owner, String name, boolean follow) {
        if (name == null || name.isBlank()) {
            return;
        }
        GroupSettings settings = getSettings(owner, name);
        settings.followPlayer = follow;
    }

    public static synchronized void setGroupBehavior(String name, BaseSoldierEntity.SoldierBehavior behavior) {
        setGroupBehavior(null, name, behavior);
    }

    public static synchronized void setGroupBehavior(UUID owner, String name,
            BaseSoldierEntity.SoldierBehavior behavior) {
        if (name == null || name.isBlank()) {
            return;
        }
        GroupSettings settings = getSettings(owner, name);
        settings.behavior = behavior;
    }

    public static synchronized void setGroupFormation(String name, FormationType formation) {
        setGroupFormation(null, name, formation);
    }

    public static synchronized void setGroupFormation(UUID owner, String name, FormationType formation) {
        if (name == null || name.isBlank()) {
            return;
        }
        GroupSettings settings = getSettings(owner, name);
        settings.formation = formation;
    }

    public static synchronized void setGroupTarget(String name, LivingEntity target, int tick) {
        setGroupTarget(null, name, target, tick);
    }

    public static synchronized void setGroupTarget(UUID owner, String name, LivingEntity target, int tick) {
        if (name == null || name.isBlank()) {
            return;
        }
        // getSettings creates the settings entry if needed, so the target is stored even for a
        // group with no members.
        GroupSettings settings = getSettings(owner, name);
        settings.sharedTarget = target;
        settings.sharedTargetTick = tick;
    }

    public static synchronized LivingEntity getGroupTarget(String name, int currentTick) {
        return getGroupTarget(null, name, currentTick);
    }

    public static synchronized LivingEntity getGroupTarget(UUID owner, String name, int currentTick) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String k = key(owner, name);
        if (k.isEmpty())
            return null;
        // Unlike getSettings, this lookup never creates an entry.
        GroupSettings settings = SETTINGS.get(k);
        if (settings == null) {
            return null;
        }
        if (settings.sharedTarget != null && settings.sharedTarget.isAlive()) {
            // Example: a target set at tick 1000 is returned up to tick 1099 and gives null from
            // 1100 on, or as soon as it is no longer alive. The stale value is left stored.
            if (currentTick - settings.sharedTargetTick < 100) { // Expire après 5s
                return settings.sharedTarget;
            }
        }
        return null;
    }

    /**
     * Calcule la position de formation pour un soldat dans un groupe.
     */
    public static synchronized BlockPos getFormationPosition(ServerLevel level, String groupName, int entityId,
            BlockPos center, float yaw) {
        return getFormationPosition(level, null, groupName, entityId, center, yaw);
    }

    public static synchronized BlockPos getFormationPosition(ServerLevel level, UUID owner, String groupName,
            int entityId, BlockPos center, float yaw) {
        if (groupName == null || groupName.isBlank())
            return null;

        // Only loaded members count toward the formation size.
        List<BaseSoldierEntity> loadedMembers = getSoldiersInGroup(level, owner, groupName);
        if (loadedMembers.isEmpty())
            return null;

        GroupSettings settings = getSettings(owner, groupName);
        FormationType formation = settings.formation;

        // L'emplacement du soldat est son rang parmi les ids triés des membres chargés
        int[] sortedIds = loadedMembers.stream().mapToInt(BaseSoldierEntity::getId).sorted().toArray();
        Arrays.sort(sortedIds);
        int slotIndex = Arrays.binarySearch(sortedIds, entityId);
        if (slotIndex < 0)
            return null;

        int totalCount = sortedIds.length;

        // Paramètres du soldat concerné, valeurs par défaut sinon
        double spacing = 1.5;
        double circleRadius = 3.0;

        Entity entity = level.getEntity(entityId);
        if (entity instanceof BaseSoldierEntity s) {
            spacing = s.getLineSpacing();
            circleRadius = s.getCircleRadius();
        }

        return formation.apply(center, yaw, slotIndex, totalCount, spacing, circleRadius);
    }

    public static synchronized void applyToGroup(ServerLevel level, String name,
            Consumer<BaseSoldierEntity> consumer) {
        applyToGroup(level, null, name, consumer);
    }

    public static synchronized void applyToGroup(ServerLevel level, UUID owner, String name,
            Consumer<BaseSoldierEntity> consumer) {
        if (name == null || name.isBlank())
            return;
        // With a non-null owner, only soldiers whose owner UUID matches are passed on. The
        // consumer runs while the class lock is held.
        var ids = members(owner, name);
        for (int id : ids) {
            Entity entity = level.getEntity(id);
            if (entity instanceof BaseSoldierEntity soldier
                    && (owner == null || Objects.equals(owner, soldier.getOwnerUUID()))) {
                consumer.accept(soldier);
            }
        }
    }

    public static synchronized List<BaseSoldierEntity> getSoldiersInGroup(ServerLevel level, String name) {
        return getSoldiersInGroup(level, null, name);
    }

    public static synchronized List<BaseSoldierEntity> getSoldiersInGroup(ServerLevel level, UUID owner, String name) {
        // Returns a new mutable list; a blank name or no loaded members give an empty list.
        List<BaseSoldierEntity> soldiers = new ArrayList<>();
        if (name == null || name.isBlank())
            return soldiers;

        var ids = members(owner, name);
        for (int id : ids) {
            Entity entity = level.getEntity(id);
            if (entity instanceof BaseSoldierEntity soldier
                    && (owner == null || Objects.equals(owner, soldier.getOwnerUUID()))) {
                soldiers.add(soldier);
            }
        }
        return soldiers;
    }

    public static synchronized int countGroup(String name) {
        return countGroup(null, name);
    }

    public static synchronized int countGroup(UUID owner, String name) {
        if (name == null || name.isBlank()) {
            return 0;
        }
        // Counts registered ids, including ones whose entity isn't loaded, unlike
        // getSoldiersInGroup.
        var set = GROUPS.get(key(owner, name));
        return set == null ? 0 : set.size();
    }

    /**
     * Empties all three maps, dropping every group, order and setting for every owner.
     */
    public static synchronized void clearAll() {
        GROUPS.clear();
        ORDERS.clear();
        SETTINGS.clear();
    }
}
