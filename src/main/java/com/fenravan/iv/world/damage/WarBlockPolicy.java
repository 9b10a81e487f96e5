package com.fenravan.iv.world.damage;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.OccupationSystem;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

/**
 * 战争状态下的方块破坏策略。
 * <p>
 * 集中管理"予坦克以破坏方块权"的判定逻辑：
 * <ul>
 *   <li>{@link #resolveAttacker} — 从伤害源 Entity 解析攻方 UUID（LivingEntity 直取；VehicleEntity 取 ownerUUID；Projectile 查 owner）</li>
 *   <li>{@link #canDamage} — 判定 attacker 是否有权对 pos 处的方块造成伤害</li>
 *   <li>{@link #tryDestroy} — 方块破坏包装（内部调用 canDamage 守护）</li>
 * </ul>
 * 规则：
 * <ul>
 *   <li>未主张的荒野方块放行</li>
 *   <li>主张地块：仅 owner 或 owner 交战国攻方可动，其他全部保护</li>
 *   <li>Admin 安全区 / 占领中地块始终保护，覆盖 owner/war 放行</li>
 * </ul>
 */
public final class WarBlockPolicy {

    private WarBlockPolicy() {}

    /**
     * 从伤害源 Entity 解析攻方 UUID。
     * <ul>
     *   <li>LivingEntity（玩家/生物）→ 直接返回 UUID</li>
     *   <li>VehicleEntity（坦克/车辆）→ {@code getOwnerUUID()}（owner 可能为 null）</li>
     *   <li>Projectile（弹药/箭矢）→ {@code getOwner()} 递归解析</li>
     *   <li>其他（无主实体）→ null</li>
     * </ul>
     */
    @Nullable
    public static UUID resolveAttacker(@Nullable Entity source) {
        if (source == null) return null;
        if (source instanceof LivingEntity living) {
            return living.getUUID();
        }
        if (source instanceof VehicleEntity vehicle) {
            return vehicle.getOwnerUUID();
        }
        if (source instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            // The identity check stops a projectile that names itself as owner from recursing
            // forever.
            if (owner != null && owner != source) {
                return resolveAttacker(owner);
            }
        }
        // Ownerless projectiles and other entities resolve to null, so their damage is allowed
        // only in unclaimed chunks.
        return null;
    }

    /**
     * 判定 attacker 是否有权对 pos 处的方块造成伤害（空气与不可破坏方块除外）。
     */
    public static boolean canDamage(@Nullable UUID attackerUUID, BlockPos pos, ServerLevel level) {
        ChunkPos cp = new ChunkPos(pos);

        BlockState state = level.getBlockState(pos);
        // Air counts as denied, so tryDestroy returns false for it.
        if (state.isAir()) return false;

        float hardness = state.getDestroySpeed(level, pos);
        // A negative destroy speed marks an unbreakable block.
        if (hardness < 0.0f) return false;

        return canDamageChunk(attackerUUID, cp, level);
    }

    /**
     * 判定 attacker 是否有权对某个地块内的方块造成伤害。
     * <ul>
     *   <li>Admin-Safe / 占领中地块：永远保护（覆盖 owner/war）</li>
     *   <li>owner == null（荒野）：放行</li>
     *   <li>owner == attacker：放行</li>
     *   <li>isAtWar(attacker, owner)：放行</li>
     *   <li>其他：保护</li>
     * </ul>
     */
    public static boolean canDamageChunk(@Nullable UUID attackerUUID, ChunkPos cp,
                                          ServerLevel level) {
        // Safe-zone and occupation checks come before ownership, so they override both owner and
        // war permission.
        if (AdminSafeZoneManager.isAdminSafeZone(cp)) return false;
        OccupationSystem occ = getOccupation(level);
        if (occ != null && occ.isChunkUnderOccupation(cp)) return false;

        UUID owner = ChunkOwnership.getChunkOwner(cp);
        if (owner == null) return true;

        // A null attacker can only damage wilderness, which has already returned above.
        if (attackerUUID == null) return false;

        if (owner.equals(attackerUUID)) return true;

        return DiplomacyManager.isAtWar(attackerUUID, owner);
    }

    /**
     * 方块破坏：先 {@link #canDamage} 校验，通过后执行原版
     * {@code ServerLevel#destroyBlock(BlockPos, boolean, Entity)}。
     *
     * @param attackerUUID 攻方 UUID（可为空；空时仅荒野放行）
     * @param pos          目标方块坐标
     * @param level        世界
     * @param dropItems    是否掉落物品
     * @param breaker      破坏者引用
     * @return true = 实际破坏了方块；false = 被策略拦截或方块不可破坏
     */
    public static boolean tryDestroy(@Nullable UUID attackerUUID, BlockPos pos,
                                      ServerLevel level, boolean dropItems,
                                      @Nullable Entity breaker) {
        if (!canDamage(attackerUUID, pos, level)) return false;
        return level.destroyBlock(pos, dropItems, breaker);
    }

    @Nullable
    private static OccupationSystem getOccupation(ServerLevel level) {
        // Always reads the overworld's storage, so every dimension shares one occupation state.
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        // Creates and stores empty data under this key when none exists yet.
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                OccupationSystem::new, OccupationSystem::load),
            "iv_occupation_system");
    }
}
