/*
 * Handles a player right-clicking a Ghast with chains in hand. The interaction is cancelled on
 * both sides; only the server goes on to check and spend chains, play the effects, discard the
 * Ghast and hand out a Ghast Launcher. countChains and consumeChains scan the same main inventory
 * list. Chains are consumed only after the count has confirmed that at least CHAINS_REQUIRED are
 * carried, so consumption always finds enough.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.registry.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Ghast-Fang: Ein Spieler, der Ketten in der Hand hält und genug Ketten im Inventar
 * trägt, kann einen Ghast per Rechtsklick einfangen. Der Ghast wird entfernt und der
 * Spieler erhält dafür einen Ghast Launcher.
 *
 * Kosten: 8 Ketten (im Kreativmodus kostenlos).
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class GhastCaptureHandler {

    /** Anzahl der für einen Fang benötigten Ketten. */
    public static final int CHAINS_REQUIRED = 8;

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (!(target instanceof Ghast ghast)) return;

        Player player = event.getEntity();
        ItemStack held = player.getItemInHand(event.getHand());
        // Any other held item returns early, so the vanilla right-click on a Ghast is left
        // unchanged.
        if (!held.is(Items.CHAIN)) return;

        // Den Vanilla-Rechtsklick-Fluss vollständig unterdrücken.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The cancellation comes before this side check so that the client also suppresses vanilla
        // handling, while all the capture logic below runs on the server only.
        if (player.level().isClientSide()) return;

        int carried = countChains(player);
        // Example: a player carrying 5 chains gets an action-bar message (the true argument)
        // saying 3 more are needed, and nothing is consumed.
        if (carried < CHAINS_REQUIRED) {
            player.displayClientMessage(
                    Component.translatable(
                            "message.intelligentvillagers.ghast_capture_needs_chains",
                            CHAINS_REQUIRED - carried),
                    true);
            return;
        }

        // Ketten verbrauchen. Im Kreativmodus nicht.
        if (!player.isCreative()) {
            consumeChains(player, CHAINS_REQUIRED);
        }

        // Effekte abspielen, Ghast entfernen und Ghast Launcher geben.
        Vec3 pos = ghast.position();
        if (player.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, 40, 1.2, 1.2, 1.2, 0.02);
            server.sendParticles(ParticleTypes.CRIT, pos.x, pos.y, pos.z, 30, 1.0, 1.0, 1.0, 0.3);
        }
        player.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.CHAIN_PLACE, SoundSource.NEUTRAL, 1.4f, 0.7f);
        player.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GHAST_HURT, SoundSource.HOSTILE, 1.2f, 1.0f);

        ghast.discard();

        ItemStack launcher = new ItemStack(ModItems.GHAST_LAUNCHER_ITEM.get());
        // When the inventory has no room, the launcher is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(launcher)) {
            player.drop(launcher, false);
        }
    }

    private static int countChains(Player player) {
        int total = 0;
        // Only the main items list is counted, so chains in the offhand slot do not add to the
        // total.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(Items.CHAIN)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static void consumeChains(Player player, int amount) {
        int remaining = amount;
        for (ItemStack stack : player.getInventory().items) {
            if (remaining <= 0) break;
            if (!stack.is(Items.CHAIN)) continue;
            // Stacks are drained in slot order. Example: stacks of 3 and 10 with amount 8 lose 3
            // and then 5, leaving 5.
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
    }
}
