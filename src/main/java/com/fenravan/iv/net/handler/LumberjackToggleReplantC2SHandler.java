/*
 * Toggles a lumberjack's replant mode for its owner or an operator. PacketHandlerBase supplies
 * player and level. validate gates the request with one custom check covering entity, ownership,
 * distance and a per-player cooldown, and execute flips the mode.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.lumberjack.LumberjackToggleReplantC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.LumberjackEntity;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Server-side handler for toggle replant mode packets.
 * Validates and toggles the lumberjack's replant mode.
 */
public class LumberjackToggleReplantC2SHandler extends PacketHandlerBase<LumberjackToggleReplantC2S> {
    /**
     * Holds the last accepted edit tick for each player. WeakHashMap lets an entry go once its
     * player object is no longer referenced, and the synchronized wrapper guards concurrent
     * access.
     */
    private static final Map<ServerPlayer, Long> LAST_EDIT_TICK = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    protected String getHandlerName() {
        return "LumberjackToggleReplantC2S";
    }

    @Override
    protected boolean validate(LumberjackToggleReplantC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                Entity entity = level.getEntity(msg.id());
                if (!(entity instanceof LumberjackEntity lumberjack)) {
                    MessageUtil.sendEntityNotFound(player, "Lumberjack");
                    return false;
                }

                if (!lumberjack.isAlive() || lumberjack.isRemoved() || lumberjack.level() != this.level) {
                    return false;
                }

                UUID ownerUuid = lumberjack.getOwnerUUID();
                // Lumberjacks without an owner are refused. Otherwise the owner, or a player with
                // permission level 2 or higher, may toggle the mode.
                if (ownerUuid == null || (!ownerUuid.equals(player.getUUID()) && !player.hasPermissions(2))) {
                    return false;
                }

                // 4096 is a squared distance, so the limit is 64 blocks.
                if (player.distanceToSqr(lumberjack) > 4096.0) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.lumberjack.too_far");
                    return false;
                }

                // Applies a per-player cooldown of 10 game ticks: an accepted edit at tick 100
                // rejects one at tick 105 and allows one at tick 110. The tick is stored only
                // after every other check has passed, and a rejection here sends no message.
                long now = level.getGameTime();
                Long previousEdit = LAST_EDIT_TICK.get(player);
                if (previousEdit != null && now - previousEdit < 10L) {
                    return false;
                }
                LAST_EDIT_TICK.put(player, now);
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(LumberjackToggleReplantC2S msg) throws Exception {
        // The entity is fetched again because validate keeps no reference to it. If the entity has
        // vanished, the exception marks the request as failed instead of returning quietly.
        Entity entity = level.getEntity(msg.id());
        if (entity instanceof LumberjackEntity lumberjack) {
            lumberjack.toggleReplant();
            return;
        }
        throw new IllegalStateException("Lumberjack entity not found");
    }
}
