package com.fenravan.iv.validation;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.ValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Validation pipeline pattern for fluent validation chains.
 * Reduces validation boilerplate by chaining multiple checks.
 *
 * Usage:
 * <pre>
 * new ValidationPipeline(player)
 *     .requireBlockEntity(pos, WarehouseBlockEntity.class)
 *     .requireInRange(pos)
 *     .requireCapacity(usedSlots, maxSlots, "Lager")
 *     .validate();
 * </pre>
 */
public class ValidationPipeline {

    private final ServerPlayer player;
    /**
     * Validators run in the order they were added. Because validate() stops at the first failure,
     * that order decides which single error message the player sees.
     */
    private final List<Validator> validators = new ArrayList<>();

    public ValidationPipeline(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Adds validation for block entity existence and type.
     */
    public <T extends BlockEntity> ValidationPipeline requireBlockEntity(BlockPos pos, Class<T> type) {
        // Deferred: the block entity is looked up when validate() runs, not when the check is
        // added, so the pipeline sees the world as it is at that moment.
        validators.add(() -> {
            BlockEntity be = player.level().getBlockEntity(pos);
            if (be == null || !type.isInstance(be)) {
                MessageUtil.sendBlockNotFound(player);
                return false;
            }
            return true;
        });
        return this;
    }

    /**
     * Adds validation for player range to position.
     */
    public ValidationPipeline requireInRange(BlockPos pos) {
        validators.add(() -> {
            if (!ValidationUtil.isInReachDistance(player, pos)) {
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.too_far_away");
                return false;
            }
            return true;
        });
        return this;
    }

    /**
     * Adds validation for player range with custom distance.
     */
    public ValidationPipeline requireInRange(BlockPos pos, double range) {
        validators.add(() -> {
            double distSq = player.distanceToSqr(pos.getCenter());
            // Compares squared distances, so no square root is needed; a range of 5 allows a
            // squared distance of up to 25.
            if (distSq > range * range) {
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.too_far_away");
                return false;
            }
            return true;
        });
        return this;
    }

    /**
     * Adds validation for capacity check (hard limit).
     */
    public ValidationPipeline requireCapacity(Supplier<Integer> current, Supplier<Integer> max, String name) {
        validators.add(() -> {
            // Both suppliers are read when validate() runs. Equal counts fail, so 10 used of 10 is
            // full.
            if (current.get() >= max.get()) {
                MessageUtil.sendCapacityFull(player, name, max.get());
                return false;
            }
            return true;
        });
        return this;
    }

    /**
     * Adds validation for capacity check with warning threshold.
     */
    public ValidationPipeline requireCapacity(Supplier<Integer> current, Supplier<Integer> max, String name, float warningThreshold) {
        validators.add(() -> {
            int curr = current.get();
            int maximum = max.get();
            if (curr >= maximum) {
                MessageUtil.sendCapacityFull(player, name, maximum);
                return false;
            }
            // warningThreshold is a fraction of maximum. With 0.8 and a maximum of 20, counts 16
            // to 19 send a warning but still pass.
            if (curr >= maximum * warningThreshold) {
                MessageUtil.sendCapacityWarning(player, name, curr, maximum);
            }
            return true;
        });
        return this;
    }

    /**
     * Adds custom validation.
     */
    public ValidationPipeline custom(Validator validator) {
        validators.add(validator);
        return this;
    }

    /**
     * Executes all validations and returns whether all passed.
     */
    public boolean validate() {
        // Later validators are skipped after a failure and send no messages. An empty pipeline
        // passes.
        for (Validator validator : validators) {
            if (!validator.validate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validator function interface.
     */
    public interface Validator {
        boolean validate();
    }
}
