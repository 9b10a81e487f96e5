/*
 * Client-to-server request to buy an ambulance for the hospital at a given block position. On the
 * server thread, the handler checks three things before it takes any money: the position is
 * loaded, the block entity there is a hospital, and the hospital can accept another ambulance.
 * Only then does it compare the player's balance with the hospital's price, deduct the cost, and
 * spawn the ambulance next to the hospital. Finally it records the ambulance's UUID with the
 * hospital and has the hospital assign a crew, so a failed check leaves both the money and the
 * hospital untouched.
 */
package com.fenravan.iv.net.c2s.hospital;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;
import com.fenravan.iv.world.level.block.entity.HospitalBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Krankenwagen für Krankenhaus kaufen.
 */
public record BuyAmbulanceC2S(BlockPos blockPos) implements CustomPacketPayload {

    /**
     * The namespace and path together form the payload id that identifies this packet on the
     * network.
     */
    public static final Type<BuyAmbulanceC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "buy_ambulance"));

    /**
     * Only the block position travels over the wire, and the record's canonical constructor
     * rebuilds the payload from it.
     */
    public static final StreamCodec<ByteBuf, BuyAmbulanceC2S> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, BuyAmbulanceC2S::blockPos, BuyAmbulanceC2S::new);

    @Override
    public Type<BuyAmbulanceC2S> type() {
        return TYPE;
    }

    /**
     * The work is handed to enqueueWork so that the level, block entity and new entity are touched
     * on the main server thread rather than the network thread.
     */
    public static void handle(final BuyAmbulanceC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Anything other than a server-side player is ignored without a reply.
            if (player instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();
                // An unloaded position ends the request silently, so the block entity lookup below
                // only ever runs on loaded chunks.
                if (!level.isLoaded(msg.blockPos())) {
                    return;
                }
                BlockEntity be = level.getBlockEntity(msg.blockPos());

                // If no block entity or a non-hospital one sits at the position, nothing happens
                // and the player gets no message.
                if (be instanceof HospitalBlockEntity hospital) {
                    // Prüfen ob Kauf möglich
                    if (!hospital.canBuyAmbulance()) {
                        // Passes "Krankenhaus" as the translation argument so the shared message
                        // names the building type.
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.buy.max_reached",
                                "Krankenhaus")
                                .withStyle(net.minecraft.ChatFormatting.RED));
                        return;
                    }

                    // The int cost widens to long for the comparison against the balance.
                    int cost = hospital.getAmbulanceCost();
                    long balance = OnlineSafeCurrencyV39.getBalance(sp);

                    // For example, a balance of 300 against a cost of 500 sends the
                    // not-enough-money message with 500 as the argument and returns before
                    // anything is deducted.
                    if (balance < cost) {
                        sp.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.buy.not_enough_money",
                                "Krankenhaus", cost)
                                .withStyle(net.minecraft.ChatFormatting.RED));
                        return;
                    }

                    // Geld abziehen
                    OnlineSafeCurrencyV39.removeBalance(sp, cost);

                    // Krankenwagen spawnen
                    AmbulanceVehicleEntity ambulance = new AmbulanceVehicleEntity(level);
                    // Spawn in der Nähe des Krankenhauses
                    BlockPos spawnPos = msg.blockPos().offset(-11, 0, 2);
                    // The spawn point is the hospital position shifted 11 blocks toward negative X
                    // and 2 toward positive Z, and the 0.5 centres it in the block: a hospital at
                    // (100, 64, 50) spawns the ambulance at (89.5, 64, 52.5).
                    ambulance.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                    // A yaw of 0 makes the vehicle face south, toward positive Z.
                    ambulance.setYRot(0);
                    // After the entity joins the level, its UUID is registered with the hospital
                    // and the hospital crews it from its own medics.
                    level.addFreshEntity(ambulance);

                    // Krankenwagen im Krankenhaus registrieren
                    hospital.addAmbulance(ambulance.getUUID());

                    // Sanitäter am Krankenhaus ohne Krankenwagen bilden sein Team (Fahrer, dann Begleiter)
                    hospital.crewAmbulance(level, ambulance);

                    // The confirmation is only sent after the payment, spawn, registration and
                    // crewing have all run.
                    sp.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.buy.ambulance")
                            .withStyle(net.minecraft.ChatFormatting.GREEN));
                }
            }
        });
    }
}
