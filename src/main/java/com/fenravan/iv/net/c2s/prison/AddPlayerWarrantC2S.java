/*
 * Carries a prison position, a player name and a reason from client to server, and on the server
 * thread turns them into a player arrest warrant. The handler passes through a fixed series of
 * gates: the issuer within 12 blocks of the prison, a PrisonBlockEntity at that position, the
 * issuer matching the prison's resolved owner, a non-blank name known to the server's profile
 * cache, and the target living in the issuer's city. The first gate that fails ends the handler
 * with a chat message. Only when all pass does it record the warrant in CrimeManager, notify the
 * target if online, and push the refreshed list back to the issuer through
 * PlayerWarrantListSyncS2C.
 */
package com.fenravan.iv.net.c2s.prison;

import com.fenravan.iv.city.CityResidencyUtil;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Stadt-Besitzer fügt einen echten Spieler zur Haftbefehl-Liste hinzu.
 */
public record AddPlayerWarrantC2S(BlockPos prisonPos, String playerName, String reason) implements CustomPacketPayload {
    public static final Type<AddPlayerWarrantC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "add_player_warrant"));
    /**
     * Wire order is position, name, reason, and both strings are capped at 512 characters by the
     * codec.
     */
    public static final StreamCodec<ByteBuf, AddPlayerWarrantC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,              AddPlayerWarrantC2S::prisonPos,
            ByteBufCodecs.stringUtf8(512),      AddPlayerWarrantC2S::playerName,
            ByteBufCodecs.stringUtf8(512),      AddPlayerWarrantC2S::reason,
            AddPlayerWarrantC2S::new
    );

    public Type<AddPlayerWarrantC2S> type() { return TYPE; }

    public static void handle(AddPlayerWarrantC2S msg, IPayloadContext ctx) {
        // The work is deferred to the server main thread, so block entity and manager access does
        // not happen on the network thread.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer issuer)) return;
            ServerLevel level = issuer.serverLevel();

            // Distanz-Check
            if (issuer.distanceToSqr(msg.prisonPos.getX() + 0.5, msg.prisonPos.getY() + 0.5, msg.prisonPos.getZ() + 0.5) > 12 * 12) {
                // Squared distance from the block centre is compared with 12*12 = 144, so no
                // square root is needed; a player 10 blocks away (100) passes, while one 13 blocks
                // away (169) is rejected.
                issuer.sendSystemMessage(Component.literal("§cDu musst nahe am Gefängnis stehen."));
                return;
            }

            BlockEntity be = level.getBlockEntity(msg.prisonPos);
            if (!(be instanceof PrisonBlockEntity prison)) {
                issuer.sendSystemMessage(Component.literal("§cKein gültiger Gefängnis-Kontrollblock."));
                return;
            }

            // Berechtigungsprüfung: Stadtbesitzer des zugehörigen Rathauses
            UUID linkedTownOwner = getLinkedTownOwner(level, prison);
            // A null owner, meaning the prison has no stored owner and no usable town hall link,
            // does not block here. Any non-null owner must equal the issuer's UUID.
            if (linkedTownOwner != null && !linkedTownOwner.equals(issuer.getUUID())) {
                issuer.sendSystemMessage(Component.literal("§cDieses Gefängnis gehört nicht zu deiner Stadt."));
                return;
            }

            if (msg.playerName == null || msg.playerName.isBlank()) {
                issuer.sendSystemMessage(Component.literal("§cKein Spielername angegeben."));
                return;
            }

            // Spieler-UUID über GameProfileCache auflösen (unterstützt offline-Spieler)
            GameProfileCache profileCache = level.getServer().getProfileCache();
            // The lookup is by name in the server's profile cache, so a player who has joined
            // before can be targeted while offline; with no cache the lookup counts as not found.
            var profileOpt = profileCache != null
                    ? profileCache.get(msg.playerName)
                    : Optional.<GameProfile>empty();
            if (profileOpt.isEmpty()) {
                issuer.sendSystemMessage(Component.literal("§cSpieler §f" + msg.playerName + "§c nicht gefunden (war er schon mal auf dem Server?)."));
                return;
            }

            UUID targetUuid = profileOpt.get().getId();
            // The name comes from the cached profile, so the warrant and the messages use the
            // cached spelling rather than what the client typed.
            String targetName = profileOpt.get().getName();

            // Nur Spieler der eigenen Stadt können zur Haftbefehl-Liste hinzugefügt werden
            if (!CityResidencyUtil.isResidentOf(targetUuid, issuer.getUUID())) {
                issuer.sendSystemMessage(Component.literal("§cDu kannst nur Spieler deiner eigenen Stadt auf die Wanted-Liste setzen."));
                return;
            }

            // A null or blank reason falls back to a fixed default, so the stored warrant and the
            // target's notice always carry text.
            String reasonStr = (msg.reason == null || msg.reason.isBlank()) ? "Wanted by city" : msg.reason;
            CrimeManager cm = CrimeManager.get(level);
            // The issuer's UUID is stored with the warrant, and CancelPlayerWarrantC2S.canCancel
            // later compares against it to let that issuer lift the warrant.
            cm.issueArrestWarrantByUUID(targetUuid, targetName, reasonStr, issuer.getUUID());

            // Online-Spieler benachrichtigen
            ServerPlayer onlineTarget = level.getServer().getPlayerList().getPlayer(targetUuid);
            if (onlineTarget != null) {
                onlineTarget.sendSystemMessage(Component.literal("§c[Wanted] Die Stadt hat einen Haftbefehl gegen dich erlassen: §7" + reasonStr));
            }

            issuer.sendSystemMessage(Component.literal("§a✔ §f" + targetName + "§a auf die Wanted-Liste gesetzt."));
            // The full warrant list is sent only to the issuer, so their open view reflects the
            // new entry.
            PlayerWarrantListSyncS2C.sendTo(issuer, level);
        });
    }

    /** Gibt die UUID des Stadtbesitzers zurück, zu dem das verknüpfte Rathaus gehört. */
    private static UUID getLinkedTownOwner(ServerLevel level, PrisonBlockEntity prison) {
        // Owner resolution prefers the prison's own owner UUID. Otherwise it follows the linked
        // town hall position and, if a TownHallBlockEntity still stands there, returns the owner
        // of that town hall's chunk. It returns null when there is no link or no town hall at the
        // position.
        if (prison.getOwnerUUID() != null) {
            return prison.getOwnerUUID();
        }
        BlockPos townHallPos = prison.getLinkedTownHallPos();
        if (townHallPos == null) return null;
        if (!(level.getBlockEntity(townHallPos) instanceof TownHallBlockEntity)) return null;
        return ChunkOwnership.getChunkOwner(new ChunkPos(townHallPos));
    }
}
