/*
 * Handles a player's request to raise a marketplace block's transport tier by one step. The checks
 * run in a fixed order: the online economy must be off, the player must be within 8 blocks, the
 * block must be a MarketplaceBlockEntity below its maximum tier, the required nearby
 * infrastructure must exist, and the cost must be covered. The price is charged only after every
 * check passes, and the tier is written only after the deduction succeeds. Afterwards the block is
 * marked changed and the balance display is refreshed. The player then receives a tier sync and a
 * confirmation. Every refusal sends one red message and leaves both money and tier untouched.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.economy.MarketplaceInfrastructure;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.economy.MarketplaceTierSyncS2C;
import com.fenravan.iv.world.level.block.entity.MarketplaceBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet C2S: Player requests marketplace transport upgrade.
 * Tier 2 requires a transport garage within 96 blocks.
 * Tier 3 requires a transport helipad with Airport Control Station nearby.
 */
public record MarketplaceUpgradeC2S(BlockPos marketplacePos) implements CustomPacketPayload {
    public static final Type<MarketplaceUpgradeC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_upgrade"));

    /**
     * The payload is only the target marketplace position, encoded with BlockPos's own codec.
     */
    public static final StreamCodec<ByteBuf, MarketplaceUpgradeC2S> CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            MarketplaceUpgradeC2S::marketplacePos,
            MarketplaceUpgradeC2S::new
        );

    private static final int INTERACT_DISTANCE = 8;
    /**
     * The distance is compared squared to avoid a square root: 8 * 8 = 64.
     */
    private static final int INTERACT_DISTANCE_SQ = INTERACT_DISTANCE * INTERACT_DISTANCE;

    // Upgrade costs in V.
    private static final long TIER_2_COST = 50_000L;   // LKW-Transporter
    /**
     * Any target tier other than 2 is charged this cost.
     */
    private static final long TIER_3_COST = 500_000L;  // Trade-Helikopter

    @Override
    public Type<MarketplaceUpgradeC2S> type() { return TYPE; }

    public static void handle(MarketplaceUpgradeC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            // Requests that do not come from a server player are ignored silently.
            if (!(contextPlayer instanceof ServerPlayer sp)) return;
            ServerLevel level = sp.serverLevel();

            // Upgrades are refused whenever the online economy is enabled, before any distance or
            // block check.
            if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
                sp.sendSystemMessage(Component.literal("Transport-Upgrades sind nur im lokalen Servermarkt verfügbar; Online/Crossworld bleibt getrennt.")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Check interaction distance
            if (sp.blockPosition().distSqr(msg.marketplacePos()) > INTERACT_DISTANCE_SQ) {
                // The distance is measured from the player's block position, and height counts. A
                // marketplace 8 blocks away on x and 1 block up gives 64 + 1 = 65, so it is
                // refused.
                sp.sendSystemMessage(Component.literal("§cZu weit vom Marktplatz entfernt.")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            BlockEntity blockEntity = level.getBlockEntity(msg.marketplacePos());
            // Refuses if the position holds no marketplace block entity.
            if (!(blockEntity instanceof MarketplaceBlockEntity mp)) {
                sp.sendSystemMessage(Component.literal("§cMarktplatz nicht gefunden.")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            int currentTier = mp.getTransportTier();
            // The maximum comes from the block entity itself.
            if (currentTier >= mp.getMaxUpgradeLevel()) {
                sp.sendSystemMessage(Component.literal("§cMarktplatz ist bereits auf maximaler Transport-Stufe.")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            int targetTier = currentTier + 1;
            // Example: at tier 1 the target is 2 and costs 50,000. At tier 2 the target is 3 and
            // costs 500,000.
            long cost = targetTier == 2 ? TIER_2_COST : TIER_3_COST;

            // Verify nearby prerequisites
            String requirementError = checkTierRequirement(level, msg.marketplacePos(), targetTier);
            // A null result means the requirement is met. Otherwise the returned text is shown
            // after a colour prefix.
            if (requirementError != null) {
                sp.sendSystemMessage(Component.literal("§c" + requirementError).withStyle(ChatFormatting.RED));
                return;
            }

            // Check and deduct balance
            if (!BuildingPayment.hasBalance(sp, cost)) {
                // The balance is checked first so a short balance gets a message naming the cost.
                sp.sendSystemMessage(Component.literal("§cNicht genug Guthaben! Benötigt: "
                        + BuildingPayment.format(cost)).withStyle(ChatFormatting.RED));
                return;
            }
            // The deduction can still fail after the balance check. In that case the tier is left
            // unchanged.
            if (!BuildingPayment.deduct(sp, cost)) {
                sp.sendSystemMessage(Component.literal("§cGuthaben-Abbuch fehlgeschlagen.")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Apply upgrade
            mp.setTransportTier(targetTier);
            // Marks the block entity dirty so the new tier is saved with its chunk.
            mp.setChanged();
            // Pushes the reduced balance to the client after the deduction.
            OnlineSafeCurrencyV39.sendBalanceUpdate(sp);

            // Send tier sync to client
            PacketDistributor.sendToPlayer(sp, new MarketplaceTierSyncS2C(msg.marketplacePos(), targetTier));

            String tierName = tierDisplayName(targetTier);
            sp.sendSystemMessage(Component.literal("§aMarktplatz auf Transport-Stufe " + targetTier
                    + " (" + tierName + ") upgegradet. Kosten: " + BuildingPayment.format(cost) + " V.")
                    .withStyle(ChatFormatting.GREEN));
        });
    }

    /**
     * Check if the required nearby infrastructure exists for the target tier.
     *
     * @return null if requirement is met, otherwise an error message
     */
    private static String checkTierRequirement(ServerLevel level, BlockPos marketplacePos, int targetTier) {
        // Tier 1 and below need no infrastructure.
        if (targetTier <= 1) return null; // No infrastructure needed

        if (targetTier == 2) {
            // Requires a Transport-Garage within 96 blocks.
            if (MarketplaceInfrastructure.findGarageNear(level, marketplacePos) == null) {
                // Tier 2 is refused when MarketplaceInfrastructure finds no garage for this
                // position.
                return "Für Tier 2 wird eine geladene Transport-Garage im Umkreis von 96 Blöcken benötigt.";
            }
            return null;
        }

        if (targetTier == 3) {
            // Requires a Transport-Helipad with Airport Control Station nearby.
            if (MarketplaceInfrastructure.findOperationalHelipadNear(level, marketplacePos) == null) {
                // Tier 3 is refused when no operational helipad is found for this position.
                return "Für Tier 3 wird ein Handels-Helipad mit Airport-Control-Station im geladenen Umkreis benötigt.";
            }
            return null;
        }

        // Tiers above 3 have no infrastructure check here.
        return null;
    }

    /**
     * Maps a tier number to the label used in the upgrade message. Any tier other than 1 to 3 gets
     * the fallback label.
     */
    public static String tierDisplayName(int tier) {
        return switch (tier) {
            case 1 -> "Pferdekutsche";
            case 2 -> "LKW-Transporter";
            case 3 -> "Trade-Helikopter";
            default -> "Unbekannt";
        };
    }
}
