/*
 * Hires a villager as a rental citizen for a number of days at a fixed daily price. validate runs
 * three checks in order through a ValidationPipeline, and each failed check sends the player a
 * translated error. The checks are the day count, that the target is a Villager within 16 blocks,
 * and that the player's balance covers the cost. execute looks the villager up again and charges
 * the balance. It then builds a RentalCitizenEntity at the villager's spot with the player as
 * owner, removes the villager, adds the citizen to the level and saves the mod's saved data.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.RentCitizenC2S;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for RentCitizenC2S packets.
 *
 * Transforms a Minecraft Villager into a Rental Citizen entity.
 * The villager is consumed (discarded) and replaced with a RentalCitizenEntity.
 */
public class RentCitizenC2SHandler extends PacketHandlerBase<RentCitizenC2S> {

    /**
     * Price per rental day; the total is days times this, e.g. 30 days cost 30 × 320 = 9600.
     */
    private static final long COST_PER_DAY = 320L;
    /**
     * Upper bound on days; with the price above, the largest charge is 365 × 320 = 116800, far
     * inside long range.
     */
    private static final int MAX_RENTAL_DAYS = 365;

    public static void handlePacket(RentCitizenC2S msg, IPayloadContext ctx) {
        new RentCitizenC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "RentCitizenC2S";
    }

    @Override
    protected boolean validate(RentCitizenC2S msg) {
        return new ValidationPipeline(player)

            // 1. Validate rental duration
            .custom(() -> {
                // Zero, negative and more-than-365 values are all rejected; the error carries the
                // maximum so the message can show it.
                if (msg.rentalDays() <= 0 || msg.rentalDays() > MAX_RENTAL_DAYS) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.invalid_duration", MAX_RENTAL_DAYS);
                    return false;
                }
                return true;
            })

            // 2. Validate villager exists and is close
            .custom(() -> {
                Entity entity = level.getEntity(msg.villagerEntityId());

                if (!(entity instanceof Villager)) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.villager_not_found");
                    return false;
                }

                // distanceToSqr returns the squared distance, so it is compared with 16 squared
                // (256) instead of taking a square root.
                if (player.distanceToSqr(entity) > 16 * 16) { // 16 blocks
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.too_far");
                    return false;
                }

                return true;
            })

            // 3. Validate player has enough money
            .custom(() -> {
                // Computed the same way as in execute, so the amount checked matches the amount
                // later charged.
                long totalCost = msg.rentalDays() * COST_PER_DAY;
                if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.hasBalance(player, totalCost)) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.not_enough_money",
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.format(totalCost));
                    return false;
                }
                return true;
            })

            .validate();
    }

    @Override
    protected void execute(RentCitizenC2S msg) throws Exception {
        // The villager is looked up again by its network id rather than reused from validation; if
        // the id no longer resolves to a Villager, the throw at the end ends the request.
        Entity entity = level.getEntity(msg.villagerEntityId());
        if (entity instanceof Villager villager) {
            long totalCost = msg.rentalDays() * COST_PER_DAY;

            // 1. Deduct money
            // 2. Spawn citizen entity in the villager's place
            // 3. Link player to citizen
            // 4. Consume the villager (discard)
            // 5. Save

            com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.removeBalance(player, totalCost, "VILLAGER_RENT_PURCHASE");

            RentalCitizenEntity rentalCitizen = ModEntities.RENTAL_CITIZEN.get().create(level);
            if (rentalCitizen == null) {
                throw new IllegalStateException("Failed to create Rental Citizen entity");
            }
            
            // The citizen takes the villager's exact position and rotation; these and the block
            // position are read before the villager is discarded.
            rentalCitizen.moveTo(villager.getX(), villager.getY(), villager.getZ(), villager.getYRot(), villager.getXRot());
            rentalCitizen.setOwner(player.getUUID());
            rentalCitizen.setRentalDays(msg.rentalDays());

            // Set village position
            rentalCitizen.setVillagePos(villager.blockPosition());

            // Consume villager, replaced by the citizen
            villager.discard();
            level.addFreshEntity(rentalCitizen);

            VRealismSavedData.saveAll(level);

            MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.rental.hired",
                msg.rentalDays(), com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.format(totalCost));
        } else {
            throw new IllegalStateException("Villager not found");
        }
    }

}
