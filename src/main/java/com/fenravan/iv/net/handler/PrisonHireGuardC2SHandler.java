/*
 * Runs on the server thread to hire a melee soldier for a prison control block. It checks the
 * block entity, the player's distance and ownership, the guard limit and the balance before any
 * money moves. The 5000 charge is taken only once the entity object exists. The guard is placed
 * two blocks north, and the prison's guard list and warden change only after the world accepts the
 * spawn. If the world refuses the spawn, the cost is paid back.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.prison.PrisonHireGuardC2S;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.SoldierMeleeEntity;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles hiring a guard for a prison facility.
 * Spawns a melee soldier in guarding mode next to the prison control block.
 */
public class PrisonHireGuardC2SHandler {

    public static void handlePacket(final PrisonHireGuardC2S msg, final IPayloadContext ctx) {
        // The work is queued onto the main server thread because the payload arrives on the
        // network thread, where the level and block entities must not be touched.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer sp)) return;

            Level level = sp.level();
            if (!(level instanceof ServerLevel serverLevel)) return;

            BlockPos pos = msg.prisonPos();
            net.minecraft.world.level.block.entity.BlockEntity be = serverLevel.getBlockEntity(pos);
            if (!(be instanceof PrisonBlockEntity prison)) {
                sp.sendSystemMessage(Component.literal("§c[Gefängnis] Kein gültiger Kontrollblock."));
                return;
            }

            // 144 is 12 squared, so the player must be within 12 blocks of the centre of the
            // control block; the 0.5 offsets aim at the middle of the block.
            if (sp.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 144) {
                sp.sendSystemMessage(Component.literal("§c[Gefängnis] Keine Berechtigung für dieses Gefängnis."));
                return;
            }

            // A prison with no owner UUID counts as owned by whoever asks; otherwise anyone who is
            // not the owner needs permission level 2.
            boolean isOwner = prison.getOwnerUUID() == null || sp.getUUID().equals(prison.getOwnerUUID());
            if (!isOwner && !sp.hasPermissions(2)) {
                sp.sendSystemMessage(Component.literal("§c[Gefängnis] Keine Berechtigung für dieses Gefängnis."));
                return;
            }

            // This is checked before payment, so a full prison never charges; for example, with 3
            // guards and a maximum of 3 the request stops here.
            if (prison.getGuardCount() >= prison.getMaxGuards()) {
                sp.sendSystemMessage(Component.literal("§c[Gefängnis] Maximale Wächteranzahl ("
                    + prison.getMaxGuards() + ") bereits erreicht."));
                return;
            }

            // Cost for a guard
            long cost = 5000L;
            // hasBalance only gives early feedback; the actual deduction waits until the entity
            // has been created, so a failed create costs nothing.
            if (!OnlineSafeCurrencyV39.hasBalance(sp, cost)) {
                sp.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.upgrade.not_enough_money",
                    OnlineSafeCurrencyV39.format(cost)));
                return;
            }

            // Spawn the guard
            SoldierMeleeEntity guard = ModEntities.SOLDIER_MELEE.get().create(serverLevel);
            if (guard == null) {
                sp.sendSystemMessage(Component.literal("§c[Gefängnis] Wächter konnte nicht gespawnt werden."));
                return;
            }
            if (!OnlineSafeCurrencyV39.removeBalance(sp, cost)) return;

            // Spawn the guard 2 blocks north of the control block
            BlockPos spawnPos = pos.north(2);
            // The guard is centred in x and z with +0.5 but sits at the floor of the block in y,
            // two blocks toward negative z from the control block.
            guard.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
            guard.setOwnerUUID(sp.getUUID());
            guard.setGuarding(true);
            // The guarded position is the control block itself, not the spawn point, and 12 is the
            // wander radius around it.
            guard.setGuardPos(pos);
            guard.setGuardWanderRadius(12);

            // When addFreshEntity returns false the guard is not in the world, so the cost goes
            // back and the prison's guard list is left unchanged.
            if (!serverLevel.addFreshEntity(guard)) {
                OnlineSafeCurrencyV39.addBalance(sp, cost, "PRISON_GUARD_REFUND");
                return;
            }
            prison.addGuard(guard.getUUID());
            // The first guard hired successfully becomes the warden when none is set; later hires
            // leave the warden alone.
            if (prison.getWardenId() == null) prison.setWardenId(guard.getUUID());

            sp.sendSystemMessage(Component.literal("§a[Gefängnis] Wächter eingestellt! Kosten: " + OnlineSafeCurrencyV39.format(cost)));
            // Pushes the reduced balance to the client after the deduction.
            OnlineSafeCurrencyV39.sendBalanceUpdate(sp);
        });
    }
}
