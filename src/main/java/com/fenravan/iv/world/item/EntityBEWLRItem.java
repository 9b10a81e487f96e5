/*
 * An item that spawns an entity of a configured type and draws a live instance of that entity as
 * its own icon. On the server, useOn creates the entity one block above the clicked block and sets
 * its facing, its owner and, for marketplace carriers, a home position. It then either runs the
 * drill vehicle's own body check or lifts the entity until it stops colliding, adds it to the
 * world and consumes one item. On the client, initializeClient supplies a lazily built
 * EntityDelegatingBEWLR. That renderer keeps one preview entity per client level, pins it to the
 * camera, scales and poses it by display context, and hands it to the entity's registered
 * renderer. The tooltip lists the configured translation keys in gray after the base tooltip.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.DrillVehicleRenderer;
import com.fenravan.iv.economy.MarketplaceVehicleStandFinder;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.entity.vehicle.AbstractMarketplaceCarrierEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.TradeHelicopterEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spawn-egg style BEWLR item that renders its entity as the item preview.
 * The preview entity is created once for each client level and reused for held, GUI, and
 * ground contexts. Invalid preview transforms fail during item setup, and rendering
 * failures are logged once per level.
 * <p>
 * Right-clicking a block spawns the entity above that block, owned by the placing player.
 */
public class EntityBEWLRItem extends Item {
    /**
     * Shared with the nested renderer, which reports preview creation and render failures through
     * it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityBEWLRItem.class);

    /**
     * Calls the registry holder's get on every use, so the entity type is resolved only when
     * spawning or rendering; the same supplier is handed to the preview renderer.
     */
    private final Supplier<? extends EntityType<?>> entityTypeSupplier;
    private final PreviewTransform previewTransform;
    /**
     * Immutable list, in the order given to the constructor; an empty list adds no tooltip lines.
     */
    private final List<String> tooltipKeys;

    /**
     * Scale is the base size for every display context, while the pitch, yaw and vertical offset
     * are applied only in the GUI context.
     */
    public record PreviewTransform(float scale, float guiPitchDegrees, float guiYawDegrees, double guiTranslateY) {
        public PreviewTransform {
            // Rejects NaN or infinite values and any scale of zero or below, so a bad transform
            // throws when the item is constructed instead of producing a broken render later.
            if (!Float.isFinite(scale) || scale <= 0.0f || !Float.isFinite(guiPitchDegrees)
                    || !Float.isFinite(guiYawDegrees) || !Double.isFinite(guiTranslateY)) {
                throw new IllegalArgumentException("Invalid entity item preview transform");
            }
        }

        public static PreviewTransform standard(float scale) {
            // Fixed GUI pose with the caller's scale; for example, standard(0.4f) yields scale
            // 0.4, pitch 30, yaw 225 and a vertical offset of 0.35.
            return new PreviewTransform(scale, 30.0f, 225.0f, 0.35);
        }
    }

    public EntityBEWLRItem(
        net.neoforged.neoforge.registries.DeferredHolder<EntityType<?>, ? extends EntityType<?>> entityType,
        Item.Properties properties,
        float guiScale
    ) {
        // Convenience form that takes only a GUI scale and uses the standard pose.
        this(entityType, properties, PreviewTransform.standard(guiScale));
    }

    public EntityBEWLRItem(
        net.neoforged.neoforge.registries.DeferredHolder<EntityType<?>, ? extends EntityType<?>> entityType,
        Item.Properties properties,
        PreviewTransform previewTransform
    ) {
        // Same as the full constructor with no tooltip lines.
        this(entityType, properties, previewTransform, new String[0]);
    }

    public EntityBEWLRItem(
        net.neoforged.neoforge.registries.DeferredHolder<EntityType<?>, ? extends EntityType<?>> entityType,
        Item.Properties properties,
        PreviewTransform previewTransform,
        String... tooltipKeys
    ) {
        super(properties);
        // The holder reference is captured now, and its get is deferred until the supplier is
        // called.
        this.entityTypeSupplier = entityType::get;
        this.previewTransform = java.util.Objects.requireNonNull(previewTransform, "previewTransform");
        // The varargs array is copied into an immutable list, so later changes to the caller's
        // array have no effect; a null key makes List.of throw.
        this.tooltipKeys = List.of(tooltipKeys.clone());
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Extra lines come after whatever the base item adds, one gray line per key.
        for (String tooltipKey : tooltipKeys) {
            tooltip.add(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * The renderer is built on the first getCustomRenderer call rather than here, and is then
     * reused for every later render of this item.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    // The constructor reads the block-entity dispatcher and entity model set from
                    // the Minecraft client instance.
                    renderer = new EntityDelegatingBEWLR(entityTypeSupplier, previewTransform);
                }
                return renderer;
            }
        });
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();

        if (level.isClientSide) {
            // The client only reports success; the spawning and the item consumption happen on the
            // server.
            return InteractionResult.SUCCESS;
        }

        if (level instanceof ServerLevel serverLevel) {
            BlockPos clickedPos = context.getClickedPos();
            // The spawn position is the block directly above the face that was clicked, whatever
            // face it was.
            BlockPos spawnPos = clickedPos.above();

            EntityType<?> type = entityTypeSupplier.get();
            // A null result skips everything below and falls through to the FAIL at the end.
            Entity entity = type.create(serverLevel);

            if (entity != null) {
                // Centers the entity on the block: clicking (10, 64, -3) gives spawnPos (10, 65,
                // -3) and an entity position of (10.5, 65, -2.5).
                entity.setPos(
                    spawnPos.getX() + 0.5,
                    spawnPos.getY(),
                    spawnPos.getZ() + 0.5
                );
                // The entity faces the player's horizontal look direction; a trade helicopter
                // placed on a helipad may override this below.
                entity.setYRot(context.getHorizontalDirection().toYRot());

                // Assign the placing player as owner
                if (context.getPlayer() != null) {
                    // With no player, none of the owner or home setup below runs.
                    UUID playerUUID = context.getPlayer().getUUID();

                    // These are separate checks rather than else-if, so an entity matching more
                    // than one type gets every matching owner setter.
                    if (entity instanceof VehicleEntity vehicle) {
                        vehicle.setOwnerUUID(playerUUID);
                    }

                    if (entity instanceof BaseSoldierEntity soldier) {
                        soldier.setOwnerUUID(playerUUID);
                    }

                    if (entity instanceof CatapultEntity catapult) {
                        catapult.setOwnerUUID(playerUUID);
                    }

                    if (entity instanceof BatteringRamEntity ram) {
                        ram.setOwnerUUID(playerUUID);
                    }

                    if (entity instanceof StarDomeEntity starDome) {
                        starDome.setOwnerUUID(playerUUID);
                    }

                    if (entity instanceof AbstractMarketplaceCarrierEntity carrier) {
                        carrier.setCarrierOwner(playerUUID);
                        // A carrier's home is the clicked block when that block is a helipad, and
                        // otherwise the spawn position above it.
                        BlockPos carrierHome = serverLevel.getBlockState(clickedPos).is(ModBlocks.HELIPAD.get())
                            ? clickedPos
                            : spawnPos;
                        carrier.setCarrierHome(carrierHome);
                        // A helicopter homed on a helipad takes its heading from the helipad
                        // instead of the player's facing.
                        if (entity instanceof TradeHelicopterEntity
                            && carrierHome.equals(clickedPos)) {
                            entity.setYRot(
                                MarketplaceVehicleStandFinder.resolveHelipadHeading(serverLevel, clickedPos)
                            );
                        }
                    }
                }

                // Re-applies the current position so that the bounding box used by the collision
                // checks below is rebuilt from it.
                entity.setPos(entity.getX(), entity.getY(), entity.getZ());

                if (entity instanceof DrillVehicleEntity drillVehicle) {
                    // Drill vehicles skip the generic lift search and rely on their own body
                    // check; a failed check returns FAIL with the item still in hand.
                    if (!drillVehicle.validateSpawnBody(serverLevel, context.getPlayer())) {
                        if (context.getPlayer() != null) {
                            context.getPlayer().displayClientMessage(
                                Component.translatable("message.iv.drill_vehicle.spawn_blocked"),
                                true
                            );
                        }
                        return InteractionResult.FAIL;
                    }
                } else {
                    // A spawn position that is already free is used as is, with no lifting.
                    if (!serverLevel.noCollision(entity)) {
                        // Lift the entity in steps until it no longer collides
                        double step = Math.max(1.0, entity.getBbHeight());
                        boolean spawned = false;
                        // Stops at the first attempt where the entity no longer collides, with at
                        // most LIFT_ATTEMPTS tries.
                        for (int attempt = 1; attempt <= LIFT_ATTEMPTS && !spawned; attempt++) {
                            // Each attempt is measured from spawnPos rather than from the previous
                            // attempt, and X and Z stay centered.
                            entity.setPos(entity.getX(), spawnPos.getY() + step * attempt, entity.getZ());
                            spawned = serverLevel.noCollision(entity);
                        }
                        // If all attempts collide, the player is told the width truncated to a
                        // whole number, and the item is not consumed.
                        if (!spawned) {
                            if (context.getPlayer() != null) {
                                context.getPlayer().displayClientMessage(
                                    Component.translatable(
                                        "message.iv.vehicle.spawn_no_room",
                                        (int)entity.getBbWidth()
                                    ),
                                    true
                                );
                            }
                            return InteractionResult.FAIL;
                        }
                    }
                }
                // If the world refuses the entity, nothing is consumed; only the drill vehicle
                // shows a message for this case.
                if (!serverLevel.addFreshEntity(entity)) {
                    if (entity instanceof DrillVehicleEntity && context.getPlayer() != null) {
                        context.getPlayer().displayClientMessage(
                            Component.translatable("message.iv.drill_vehicle.spawn_failed"),
                            true
                        );
                    }
                    return InteractionResult.FAIL;
                }
                // The placement game event is emitted at the block above the click, with the
                // player as source, which may be null.
                serverLevel.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, spawnPos);
                // One item is consumed only after the entity is actually in the world.
                context.getItemInHand().shrink(1);
                return InteractionResult.CONSUME;
            }
        }

        // Reached when entity creation returned null or when a server-side level is not a
        // ServerLevel.
        return InteractionResult.FAIL;
    }

    /**
     * Upper bound on the vertical retries in useOn's collision search.
     */
    private static final int LIFT_ATTEMPTS = 6;

    /**
     * Drives an entity's {@link EntityRenderer} from a {@link BlockEntityWithoutLevelRenderer}
     * so the item can be displayed in the held, GUI, and dropped (ground) contexts.
     * <p>
     * The preview entity is pinned to the camera position so any light/position queries the
     * renderer makes are safe, and it is discarded whenever the client world changes.
     */
    private static class EntityDelegatingBEWLR extends BlockEntityWithoutLevelRenderer {
        private final Supplier<? extends EntityType<?>> entityTypeSupplier;
        private final PreviewTransform previewTransform;
        /**
         * The cached preview entity, valid only while dummyLevel is still the client's current
         * level.
         */
        private Entity dummyEntity;
        private Level dummyLevel;
        /**
         * Each flag limits its kind of error to one log entry until a success or a level change
         * clears it.
         */
        private boolean creationFailureLogged;
        private boolean renderFailureLogged;

        EntityDelegatingBEWLR(
            Supplier<? extends EntityType<?>> entityTypeSupplier,
            PreviewTransform previewTransform
        ) {
            // Both dispatchers come from the Minecraft client instance, so this renderer can only
            // be built on the client.
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                  Minecraft.getInstance().getEntityModels());
            this.entityTypeSupplier = entityTypeSupplier;
            this.previewTransform = previewTransform;
        }

        @Override
        public void renderByItem(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
        ) {
            Minecraft mc = Minecraft.getInstance();
            // With no world loaded, the cache is dropped and nothing is drawn.
            if (mc.level == null) {
                dummyEntity = null;
                dummyLevel = null;
                return;
            }
            // On a world change the old entity is discarded and both flags are reset, so the new
            // level gets a fresh entity and fresh error logging.
            if (dummyLevel != mc.level) {
                dummyEntity = null;
                dummyLevel = mc.level;
                creationFailureLogged = false;
                renderFailureLogged = false;
            }

            // Creation is retried on every render call until it succeeds, but a failure is logged
            // only once per level.
            if (dummyEntity == null) {
                try {
                    EntityType<?> type = entityTypeSupplier.get();
                    Entity created = type.create(mc.level);
                    if (created == null) {
                        if (!creationFailureLogged) {
                            creationFailureLogged = true;
                            LOGGER.error("Vehicle item preview entity creation returned null for {}", type);
                        }
                        return;
                    }
                    dummyEntity = created;
                    // After a success, a later creation failure in this level is logged again.
                    creationFailureLogged = false;
                } catch (RuntimeException | LinkageError failure) {
                    if (!creationFailureLogged) {
                        creationFailureLogged = true;
                        LOGGER.error("Vehicle item preview entity creation failed", failure);
                    }
                    return;
                }
            }

            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            // Any position or light lookups the entity renderer makes happen at the camera's
            // location.
            dummyEntity.setPos(cam.x, cam.y, cam.z);

            EntityRenderDispatcher erd = mc.getEntityRenderDispatcher();
            EntityRenderer<?> entityRenderer;
            try {
                entityRenderer = erd.getRenderer(dummyEntity);
            } catch (RuntimeException | LinkageError failure) {
                logRenderFailureOnce(stack, failure);
                return;
            }
            // A missing renderer is logged through the same once-only path as a thrown lookup
            // error.
            if (entityRenderer == null) {
                logRenderFailureOnce(
                    stack,
                    new IllegalStateException("No entity renderer was registered for the preview")
                );
                return;
            }

            // The pose is pushed before the transforms and popped in the finally block, so the
            // caller's pose stack stays balanced even if a transform or render throws.
            poseStack.pushPose();

            try {
                // The scale is multiplied by a factor per context: with a scale of 0.4, GUI uses
                // 0.4, item frames 0.36, ground 0.24 and hand or other contexts 0.2; each context
                // first moves the origin to the middle of the item's unit cube in X and Z.
                switch (displayContext) {
                    case GUI -> {
                        // Centers the entity in x/z.
                        // Pitch tilts the entity toward the default iso camera; yaw spins it so the
                        // front faces that camera.
                        float scale = previewTransform.scale();
                        // Because the translation comes first, the pitch and yaw rotate the model
                        // about the point (0.5, guiTranslateY, 0.5), and the scale then applies in
                        // that rotated frame.
                        poseStack.translate(0.5, previewTransform.guiTranslateY(), 0.5);
                        poseStack.mulPose(Axis.XP.rotationDegrees(previewTransform.guiPitchDegrees()));
                        poseStack.mulPose(Axis.YP.rotationDegrees(previewTransform.guiYawDegrees()));
                        poseStack.scale(scale, scale, scale);
                    }
                    case FIXED -> {
                        // Item frame: slightly smaller, centered.
                        float scale = previewTransform.scale() * 0.9f;
                        poseStack.translate(0.5, 0.35, 0.5);
                        poseStack.scale(scale, scale, scale);
                    }
                    case GROUND -> {
                        float scale = previewTransform.scale() * 0.6f;
                        poseStack.translate(0.5, 0.25, 0.5);
                        poseStack.scale(scale, scale, scale);
                    }
                    default -> {
                        // Held / head / other contexts: shrink the entity model to fit in the hand.
                        float scale = previewTransform.scale() * 0.5f;
                        poseStack.translate(0.5, 0.5, 0.5);
                        poseStack.scale(scale, scale, scale);
                    }
                }

                try {
                    // The drill renderer gets its own preview call without the dummy entity; every
                    // other renderer is cast unchecked so it can take the dummy entity, with yaw
                    // and partial tick both set to 0.
                    if (entityRenderer instanceof DrillVehicleRenderer drillVehicleRenderer) {
                        drillVehicleRenderer.renderItemPreview(
                            displayContext,
                            poseStack,
                            buffer,
                            packedLight
                        );
                    } else {
                        ((EntityRenderer<Entity>) entityRenderer).render(dummyEntity, 0.0f, 0.0f, poseStack, buffer, packedLight);
                    }
                    // A successful render re-arms the render failure log, so a later failure is
                    // reported once more.
                    renderFailureLogged = false;
                } catch (RuntimeException | LinkageError failure) {
                    logRenderFailureOnce(stack, failure);
                }
            } finally {
                poseStack.popPose();
            }
        }

        /**
         * Logs the first failure only; the flag is cleared after a successful render or a level
         * change.
         */
        private void logRenderFailureOnce(ItemStack stack, Throwable failure) {
            if (!renderFailureLogged) {
                renderFailureLogged = true;
                LOGGER.error("Vehicle item preview render failed for {}", stack.getItem(), failure);
            }
        }
    }
}
