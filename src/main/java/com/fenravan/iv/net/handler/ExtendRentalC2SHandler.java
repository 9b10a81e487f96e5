/*
 * Lets the owner of a rental citizen buy extra rental days with the global V balance. validate
 * chains five checks: a positive day count, that the entity is a rental citizen within 64 blocks,
 * ownership, that the new total fits in an int, and sufficient balance. execute looks up the
 * entity again, deducts the cost, sets the new day total, saves and reports. Both methods use the
 * inherited player and level fields, and both derive the cost with calculateCost so the check and
 * the charge match.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.ExtendRentalC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles requests to extend the rental duration of an existing entity.
 * Charges the global V balance.
 */
public class ExtendRentalC2SHandler extends PacketHandlerBase<ExtendRentalC2S> {
    /**
     * This is the price of each extra day. For example, 7 days costs 7 × 320 = 2240.
     */
    private static final long COST_PER_DAY = 320L;

    public static void handlePacket(ExtendRentalC2S msg, IPayloadContext ctx) {
        new ExtendRentalC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ExtendRentalC2S";
    }

    @Override
    protected boolean validate(ExtendRentalC2S msg) {
        // Steps 3 and 4 cast the entity without re-checking its type, relying on step 2 having
        // rejected non-rental entities.
        return new ValidationPipeline(player)
            // 1. Basic validation
            .custom(() -> {
                // Rejecting zero and negative values also keeps the computed cost positive.
                if (msg.extraDays() <= 0) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.rental.invalid_extension");
                    return false;
                }
                return true;
            })
            // 2. Locate citizen
            .custom(() -> {
                Entity entity = level.getEntity(msg.citizenEntityId());
                if (!(entity instanceof RentalCitizenEntity)) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.rental.citizen_not_found");
                    return false;
                }
                // 4096 is 64 squared, so a citizen 65 blocks away (4225) fails.
                if (player.distanceToSqr(entity) > 4096.0) { // 64 blocks
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.rental.too_far");
                    return false;
                }
                return true;
            })
            // 3. Ownership check
            .custom(() -> {
                Entity entity = level.getEntity(msg.citizenEntityId());
                RentalCitizenEntity citizen = (RentalCitizenEntity) entity;
                // A citizen with no owner is treated as not owned by the player.
                if (citizen.getOwnerUUID() == null || !citizen.getOwnerUUID().equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.rental.not_owner");
                    return false;
                }
                return true;
            })
            // 4. Max Duration Check (Integer Overflow prevention)
            .custom(() -> {
                Entity entity = level.getEntity(msg.citizenEntityId());
                RentalCitizenEntity citizen = (RentalCitizenEntity) entity;
                // The sum is widened to long before adding. For example, 2,147,483,640 days left
                // plus 10 gives 2,147,483,650, which exceeds Integer.MAX_VALUE and is rejected.
                long newTotal = (long) citizen.getRentalDaysLeft() + msg.extraDays();
                if (newTotal > Integer.MAX_VALUE) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.rental.max_duration_exceeded");
                    return false;
                }
                return true;
            })
            // 5. Balance check
            .custom(() -> {
                long totalCost = calculateCost(msg.extraDays());
                if (!OnlineSafeCurrencyV39.hasBalance(player, totalCost)) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.rental.not_enough_v", 
                        OnlineSafeCurrencyV39.format(totalCost));
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(ExtendRentalC2S msg) throws Exception {
        // The entity is fetched again here. If it is gone or has a different type, the else branch
        // throws IllegalStateException before any money is taken.
        Entity entityObj = level.getEntity(msg.citizenEntityId());
        if (entityObj instanceof RentalCitizenEntity citizen) {
            long totalCost = calculateCost(msg.extraDays());

            // The balance is removed before the days are changed, and the charge is tagged with a
            // reason string.
            OnlineSafeCurrencyV39.removeBalance(player, totalCost, "VILLAGER_RENT_EXTEND");

            // Extend duration with overflow protection
            int newDays = Math.toIntExact((long) citizen.getRentalDaysLeft() + msg.extraDays());
            // The toIntExact call above would throw ArithmeticException if the total exceeded the
            // int range. Step 4 already rejects that case.
            citizen.setRentalDays(newDays);

            // Finalize data
            VRealismSavedData.saveAll(level);

            // The message arguments are the added days, the new total and the formatted cost.
            MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.rental.extended", 
                msg.extraDays(), newDays, OnlineSafeCurrencyV39.format(totalCost));
        } else {
            throw new IllegalStateException("Rental Citizen not found");
        }
    }

    /**
     * extraDays is widened to long for the multiplication. The result is the value used both for
     * the balance check and for the deduction.
     */
    private static long calculateCost(int extraDays) {
        return Math.multiplyExact(extraDays, COST_PER_DAY);
    }
}
