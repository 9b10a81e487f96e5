/*
 * Sets one military formation on every soldier the sending player owns within a box around them.
 * The sent index is wrapped into the five formations, so any int, negative ones included, picks
 * one. Each matching soldier gets the formation directly. A soldier with a non-blank group name
 * also sets that group's formation in SoldierGroupManager under the player's id.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.group.SoldierGroupManager;
import com.fenravan.iv.world.soldier.FormationType;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Formation selection
 *
 * Selects a military formation by index (wrapping):
 * LINE -> SQUARE -> WEDGE -> SHIELDWALL -> CIRCLE -> LINE
 *
 * Applied to owner's soldiers in range (48 blocks horizontally, 16 vertically).
 */
public record SoldierSetFormationC2S(int next) implements CustomPacketPayload {

    public static final Type<SoldierSetFormationC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_set_formation"));

    /**
     * The index is sent as a VarInt, so small values take one byte. No range is enforced until the
     * server wraps it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoldierSetFormationC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.next()),
                    buf -> new SoldierSetFormationC2S(buf.readVarInt())
            );

    @Override
    public Type<SoldierSetFormationC2S> type() { return TYPE; }

    public static void handle(SoldierSetFormationC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var ctxPlayer = ctx.player();
            if (!(ctxPlayer instanceof ServerPlayer sp)) return;

            // Cycle through formations
            FormationType[] formations = {FormationType.LINE, FormationType.SQUARE, FormationType.WEDGE,
                    FormationType.SHIELDWALL, FormationType.CIRCLE};
            // Adding the length after % keeps negative input in range. next = -1 gives (-1 + 5) %
            // 5 = 4, which is CIRCLE, and next = 7 gives 2, which is WEDGE.
            int idx = (msg.next() % formations.length + formations.length) % formations.length;
            FormationType f = formations[idx];

            // Apply to owner's soldiers in range
            AABB bb = new AABB(
                    sp.getX() - 48.0,
                    sp.getY() - 16.0,
                    sp.getZ() - 48.0,
                    sp.getX() + 48.0,
                    sp.getY() + 16.0,
                    sp.getZ() + 48.0
            );

            UUID myId = sp.getUUID();
            // Passing sp leaves the player out of the results. Entities that are not a
            // BaseSoldierEntity are skipped.
            for (Entity e : sp.level().getEntities(sp, bb)) {
                if (!(e instanceof BaseSoldierEntity s)) continue;

                UUID ownerId = s.getOwnerUUID();
                // Soldiers with no owner or a different owner are left unchanged.
                if (ownerId != null && ownerId.equals(myId)) {
                    s.setFormation(f);

                    // If soldier is in a group, also set the group's formation
                    String groupName = s.getGroupName();
                    if (groupName != null && !groupName.isBlank()) {
                        // Called once per grouped soldier, so a group with several soldiers in
                        // range has the same formation set several times.
                        SoldierGroupManager.setGroupFormation(myId, groupName, f);
                    }
                }
            }

            // Sent even when no soldier in range matched.
            MessageUtil.sendActionSuccess(sp, "Formation: " + f.name());
        });
    }
}
