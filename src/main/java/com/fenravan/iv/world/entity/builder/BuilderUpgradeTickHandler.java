/*
 * Forwards each server level tick to `BuilderUpgradeManager`, skipping the call when the manager
 * reports no active tasks.
 */
package com.fenravan.iv.world.entity.builder;

import net.minecraft.server.level.ServerLevel;

/**
 * 升级任务的 tick 分发入口。
 */
public class BuilderUpgradeTickHandler {

    /**
     * 推进该 level 下所有活动的升级任务；没有活动任务时直接返回。
     */
    public static void dispatchLevelTick(ServerLevel serverLevel) {
        if (!BuilderUpgradeManager.hasActiveTasks()) return;
        BuilderUpgradeManager.tickAll(serverLevel);
    }
}
