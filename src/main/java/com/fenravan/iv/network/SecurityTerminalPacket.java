/*
 * Carries requests from a security terminal screen: the terminal's position, one of four actions
 * and a data string of at most 256 characters. The data holds an item id for the blacklist
 * actions, "x,y,z" for unlinking a scanner, and is ignored by the toggle. handle, on the server
 * thread, accepts only senders within 8 blocks of an actual terminal and applies the action. Every
 * request that passes those checks then reaches syncToPlayer, which copies the terminal's
 * blacklist, linked scanners, scan history and active flag into the sender's open
 * SecurityTerminalMenu.
 */
package com.fenravan.iv.network;

import com.fenravan.iv.world.inventory.SecurityTerminalMenu;
import com.fenravan.iv.world.level.block.entity.SecurityScannerBlockEntity;
import com.fenravan.iv.world.level.block.entity.SecurityTerminalBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SecurityTerminalPacket(BlockPos terminalPos, Action action, String data) implements CustomPacketPayload {
    public enum Action {
        ADD_BLACKLIST,
        REMOVE_BLACKLIST,
        UNLINK_SCANNER,
        TOGGLE_ACTIVE
    }

    public static final CustomPacketPayload.Type<SecurityTerminalPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "security_terminal")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SecurityTerminalPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SecurityTerminalPacket decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            // As in the other packets, the action travels as its ordinal, so an unknown number
            // makes decoding throw.
            Action action = Action.values()[buf.readVarInt()];
            // The 256-character limit matches the one encode uses.
            String data = buf.readUtf(256);
            return new SecurityTerminalPacket(pos, action, data);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SecurityTerminalPacket pkt) {
            buf.writeBlockPos(pkt.terminalPos);
            buf.writeVarInt(pkt.action.ordinal());
            buf.writeUtf(pkt.data, 256);
        }
    };

    @Override
    public CustomPacketPayload.Type<SecurityTerminalPacket> type() {
        return TYPE;
    }

    public static void handle(SecurityTerminalPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Ignore senders more than 8 blocks away, before the block is read
            if (sp.distanceToSqr(pkt.terminalPos.getX() + 0.5, pkt.terminalPos.getY() + 0.5, pkt.terminalPos.getZ() + 0.5) > 64.0) return;
            BlockEntity be = sp.level().getBlockEntity(pkt.terminalPos);
            if (!(be instanceof SecurityTerminalBlockEntity terminal)) return;

            switch (pkt.action) {
                // The data string is passed to the terminal as sent, without any check here that
                // it names a real item.
                case ADD_BLACKLIST -> terminal.addBlacklistedItem(pkt.data);
                case REMOVE_BLACKLIST -> terminal.removeBlacklistedItem(pkt.data);
                case UNLINK_SCANNER -> {
                    try {
                        // For data "10,64,-3" the parts are "10", "64" and "-3", giving
                        // BlockPos(10, 64, -3); any parts past the third are ignored.
                        String[] parts = pkt.data.split(",");
                        BlockPos scannerPos = new BlockPos(
                                Integer.parseInt(parts[0]),
                                Integer.parseInt(parts[1]),
                                Integer.parseInt(parts[2])
                        );
                        // Only a scanner this terminal lists is unlinked, so no other block is read
                        if (terminal.getLinkedScannerPositions().contains(scannerPos)) terminal.unlinkScanner(scannerPos);
                    } catch (Exception ignored) {}
                }
                // Toggling reads the current flag and writes its opposite.
                case TOGGLE_ACTIVE -> terminal.setActive(!terminal.isActive());
            }
            
            // Push the updated terminal state into the player's open menu
            syncToPlayer(sp, terminal);
        });
    }

    /**
     * Does nothing unless the player's open menu is a SecurityTerminalMenu, so a player who closed
     * the screen or opened another menu receives no update.
     */
    public static void syncToPlayer(ServerPlayer player, SecurityTerminalBlockEntity terminal) {
        if (player.containerMenu instanceof SecurityTerminalMenu menu) {
            menu.setBlacklistedItemIds(new ArrayList<>(terminal.getBlacklistedItemIds()));
            
            List<String> scannerNames = new ArrayList<>();
            // Names are built in this list's order, so index i of the names matches index i of the
            // positions sent to the menu.
            List<BlockPos> scannerPositions = new ArrayList<>(terminal.getLinkedScannerPositions());
            for (BlockPos pos : scannerPositions) {
                BlockEntity scannerBe = player.level().getBlockEntity(pos);
                if (scannerBe instanceof SecurityScannerBlockEntity scanner) {
                    scannerNames.add(scanner.getScannerName());
                } else {
                    // When the position no longer holds a scanner block entity, the label falls
                    // back to its coordinates, for example "Unknown (10,64,-3)".
                    scannerNames.add("Unknown (" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")");
                }
            }
            menu.setScannerNames(scannerNames);
            menu.setScannerPositions(scannerPositions);
            
            List<String> alertLog = new ArrayList<>();
            for (SecurityTerminalBlockEntity.ScanResult result : terminal.getScanHistory()) {
                String prefix = result.isAlert() ? "[ALERT] " : "[SCAN] ";
                // Produces lines such as "[SCAN] <player> @ <scanner> - Clean", or, for an alert,
                // the blacklisted item names after the dash instead of "Clean".
                alertLog.add(prefix + result.playerName + " @ " + result.scannerName + (result.isAlert() ? " - " + result.getBlacklistedItemNames() : " - Clean"));
            }
            menu.setAlertLog(alertLog);
            // The active flag is sent last, after the lists, so the menu receives it alongside the
            // rest of the terminal's state.
            menu.setTerminalActive(terminal.isActive());
        }
    }
}
