/*
 * Finds the calling player's own soldiers near them and runs queued changes on them. Filter
 * methods add predicates and action methods add consumers. `apply` or `applySilent` then searches,
 * filters and executes in one pass. A soldier is kept only if its owner UUID equals the player's
 * and every predicate accepts it, so filters combine as AND. The lists stay in the builder, so a
 * second `apply` searches again and reruns every action.
 */
package com.fenravan.iv.world.soldier;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Generic builder pattern for bulk soldier commands.
 * Chain filters and actions, then apply to all matching soldiers.
 *
 * Usage example:
 *   new SoldierCommandBuilder(player, 128)
 *       .excludeFormation(FormationType.CIRCLE)
 *       .excludeFollowing(true)
 *       .setFormation(FormationType.SQUARE)
 *       .apply();
 */
public class SoldierCommandBuilder {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final double radius;
    /**
     * Tested in order of addition. With none added, every owned soldier in range passes, since
     * allMatch on an empty stream is true.
     */
    private final List<Predicate<BaseSoldierEntity>> filters = new ArrayList<>();
    /**
     * Each action runs over the whole soldier list before the next action starts.
     */
    private final List<Consumer<BaseSoldierEntity>> actions = new ArrayList<>();

    public SoldierCommandBuilder(ServerPlayer player, double radius) {
        this.player = player;
        this.level = player.serverLevel();
        this.radius = radius;
    }

    public SoldierCommandBuilder includeFormation(FormationType formation) {
        filters.add(s -> s.getFormation() == formation);
        return this;
    }

    public SoldierCommandBuilder excludeFormation(FormationType formation) {
        filters.add(s -> s.getFormation() != formation);
        return this;
    }

    /**
     * Passing false adds no filter at all.
     */
    public SoldierCommandBuilder excludeFollowing(boolean exclude) {
        if (exclude) {
            filters.add(s -> !s.isFollowing());
        }
        return this;
    }

    public SoldierCommandBuilder onlyFollowing() {
        filters.add(BaseSoldierEntity::isFollowing);
        return this;
    }

    public SoldierCommandBuilder filter(Predicate<BaseSoldierEntity> predicate) {
        filters.add(predicate);
        return this;
    }

    public SoldierCommandBuilder execute(Consumer<BaseSoldierEntity> action) {
        actions.add(action);
        return this;
    }

    public SoldierCommandBuilder setFormation(FormationType formation) {
        return execute(s -> s.setFormation(formation));
    }

    public SoldierCommandBuilder setSleepOrder(boolean sleep) {
        return execute(s -> s.setSleepOrder(sleep));
    }

    public SoldierCommandBuilder heal() {
        return execute(s -> s.setHealth(s.getMaxHealth()));
    }

    /**
     * Returns how many soldiers were acted on. When none match, the player gets an error message
     * and no action runs.
     */
    public int apply() {
        AABB bb = createSearchBox();
        List<BaseSoldierEntity> soldiers = findSoldiers(bb);
        if (soldiers.isEmpty()) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.no_soldiers_found");
            return 0;
        }
        for (Consumer<BaseSoldierEntity> action : actions) {
            soldiers.forEach(action);
        }
        return soldiers.size();
    }

    /**
     * Same search and actions as `apply`, but no message is sent when nothing matches; the result
     * is then 0.
     */
    public int applySilent() {
        AABB bb = createSearchBox();
        List<BaseSoldierEntity> soldiers = findSoldiers(bb);
        for (Consumer<BaseSoldierEntity> action : actions) {
            soldiers.forEach(action);
        }

        return soldiers.size();
    }

    /**
     * Reaches radius blocks horizontally but only 16 blocks above and below the player.
     */
    private AABB createSearchBox() {
        return new AABB(
                player.getX() - radius, player.getY() - 16, player.getZ() - radius,
                player.getX() + radius, player.getY() + 16, player.getZ() + radius
        );
    }

    private List<BaseSoldierEntity> findSoldiers(AABB searchBox) {
        List<BaseSoldierEntity> soldiers = new ArrayList<>();
        // The player is passed as the entity to leave out of the results.
        for (Entity entity : level.getEntities(player, searchBox)) {
            if (!(entity instanceof BaseSoldierEntity soldier)) continue;

            UUID ownerId = soldier.getOwnerUUID();
            if (ownerId == null || !ownerId.equals(player.getUUID())) continue;

            if (filters.stream().allMatch(f -> f.test(soldier))) {
                soldiers.add(soldier);
            }
        }
        return soldiers;
    }
}
