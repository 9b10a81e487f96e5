package com.fenravan.iv.jobs;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Other players on the launcher's server: the launcher plays one player, these join beside it. */
public final class OtherPlayers {
    private OtherPlayers() {
    }

    public static ServerPlayer join(Main game, String name, double x, double y, double z) {
        // Each join gets a random UUID, so two joins with the same name are two different players.
        ServerPlayer p = new ServerPlayer(game.server(), game.level(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        p.moveTo(x, y, z, 0, 0);
        game.level().addFreshEntity(p);
        // The profile is added to the cache so lookups by name or UUID find the new player.
        game.server().getProfileCache().add(p.getGameProfile());
        // The event is posted after the player is in the level, so login handlers can find it in
        // the world.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    /** A payload from another player's client, handled as the launcher hands on the player's own. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void sendAs(ServerPlayer sender, T payload) {
        // The cast is unchecked because registrations are looked up by id alone.
        PayloadRegistrar.Registration<T> reg = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().get(payload.type().id());
        reg.handler().handle(payload, new IPayloadContext() {
            @Override
            public Player player() { return sender; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The work runs at once on the caller's thread, so its effects are visible as soon
                // as sendAs returns.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }

    /** Another player breaks a block, as the launcher's ".hit" breaks one for its own player; false where it is refused. */
    public static boolean breakBlock(Main game, ServerPlayer player, BlockPos pos) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(game.level(), pos, game.level().getBlockState(pos), player);
        // A cancelled event short-circuits before destroyBlock, so the block stays. The true
        // argument makes the broken block drop.
        return !NeoForge.EVENT_BUS.post(event).isCanceled() && game.level().destroyBlock(pos, true, player);
    }
}
