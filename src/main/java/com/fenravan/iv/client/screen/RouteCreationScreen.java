/*
 * Runs a three-step, client-side wizard that builds a warehouse route and sends it to the server.
 * A step counter (0, 1, 2) is shared by render, keyPressed, mouseClicked and
 * markChestUnderCrosshair. Marking a container block under the crosshair fills sourceChest, then
 * destinationChest, and advances the step each time. At step 2, clicks on a 3x3 grid copy the held
 * item into selectedItems, and the Create button calls createRoute, which validates the input and
 * sends one RouteCreationC2S packet before closing. mouseClicked recomputes the coordinates that
 * render draws at, so the two layouts must change together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.ModKeyMappings;
import com.fenravan.iv.net.c2s.warehouse.RouteCreationC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for creating a new warehouse route.
 * Simple workflow:
 * 1. Mark source chest (look at it, press key)
 * 2. Mark destination chest (look at it, press key)
 * 3. Select items (put items in grid slots)
 * 4. Create route
 */
public class RouteCreationScreen extends Screen {
    /**
     * Background sheet; render blits its top-left 176x166 region as the panel.
     */
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
        "intelligentvillagers",
        "textures/gui/warehouse.png"
    );

    /**
     * Warehouse the route belongs to; it is passed unchanged into the packet.
     */
    private final BlockPos warehousePos;
    /**
     * Null until the first mark succeeds. The step only moves past 0 after this is set, which is
     * why render can read it at steps 1 and 2 without a null check.
     */
    private BlockPos sourceChest = null;
    /**
     * Set together with the move to step 2, so render can read it at that step without a null
     * check.
     */
    private BlockPos destinationChest = null;
    /**
     * Nine slots, prefilled with EMPTY by the constructor so get and set by index 0 to 8 never go
     * out of bounds; empty slots are skipped when the packet is built.
     */
    private final List<ItemStack> selectedItems = new ArrayList<>();
    /**
     * 0 means marking the source, 1 marking the destination and 2 item selection. Only
     * markChestUnderCrosshair advances it, and nothing moves it back.
     */
    private int step = 0;

    private int leftPos, topPos;
    private final int imageWidth = 176, imageHeight = 166;

    public RouteCreationScreen(BlockPos warehousePos) {
        super(Component.translatable("screen.intelligentvillagers.route_creation.title"));
        this.warehousePos = warehousePos;
        for (int i = 0; i < 9; i++) selectedItems.add(ItemStack.EMPTY);
    }

    @Override
    protected void init() {
        super.init();
        // Centres the panel; for example, a 480-wide window gives (480 - 176) / 2 = 152.
        leftPos = (this.width - imageWidth) / 2;
        topPos = (this.height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render, so the panel lies over whatever the base screen painted.
        graphics.blit(TEX, leftPos, topPos, 0, 0, imageWidth, imageHeight);

        int x = leftPos + 8;
        int y = topPos + 8;

        Component titleComp = Component.translatable("screen.intelligentvillagers.route_creation.create_route");
        int cx = leftPos + (imageWidth - font.width(titleComp)) / 2;
        graphics.drawString(font, titleComp, cx, y, 0xFFFFFF, false);
        y += 20;

        // The prompt names the key bound to ORDER_MOVE, in its translated form.
        String markKey = ModKeyMappings.ORDER_MOVE.getTranslatedKeyMessage().getString();

        if (step == 0) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.step1_mark_source"), x, y, 0xFFFF00, false);
            y += 12;
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.look_at_chest_and_press"), x, y, 0xCCCCCC, false);
            y += 12;
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.press_key_to_mark", markKey), x, y, 0x00FF00, false);
            if (sourceChest != null) {
                y += 16;
                graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.source_marked", sourceChest.toShortString()), x, y, 0x00FF00, false);
            }
        } else if (step == 1) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.step2_mark_destination"), x, y, 0xFFFF00, false);
            y += 12;
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.source_label", sourceChest.toShortString()), x, y, 0xAAAAAA, false);
            y += 12;
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.look_at_chest_and_press"), x, y, 0xCCCCCC, false);
            y += 12;
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.press_key_to_mark", markKey), x, y, 0x00FF00, false);
            if (destinationChest != null) {
                y += 16;
                graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.destination_marked", destinationChest.toShortString()), x, y, 0x00FF00, false);
            }
        } else if (step == 2) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.step3_select_items"), x, y, 0xFFFF00, false);
            y += 12;
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.source_label", sourceChest.toShortString()), x, y, 0xAAAAAA, false);
            y += 12;
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.destination_label", destinationChest.toShortString()), x, y, 0xAAAAAA, false);
            y += 16;

            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.route_creation.place_items_in_slots"), x, y, 0xCCCCCC, false);
            y += 16;

            // The slots are 18 pixels wide on a 20-pixel pitch, starting at leftPos + 28 and
            // topPos + 84; mouseClicked tests against the same origin and pitch.
            int slotX = x + 20;
            int slotY = y;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int slotIndex = row * 3 + col;
                    int sx = slotX + col * 20;
                    int sy = slotY + row * 20;
                    graphics.fill(sx, sy, sx + 18, sy + 18, 0x8B8B8B8B);
                    ItemStack stack = selectedItems.get(slotIndex);
                    if (!stack.isEmpty()) {
                        graphics.renderItem(stack, sx + 1, sy + 1);
                        graphics.renderItemDecorations(font, stack, sx + 1, sy + 1);
                    }
                }
            }

            // Skips the grid's three 20-pixel rows plus spacing; mouseClicked adds the same 70 to
            // find the buttons.
            y += 70;
            drawButton(graphics, x, y, 70, 16, Component.translatable("screen.intelligentvillagers.route_creation.create"), mouseX, mouseY);
            drawButton(graphics, x + 80, y, 70, 16, Component.translatable("screen.intelligentvillagers.route_creation.cancel"), mouseX, mouseY);
        }
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, Component text, int mouseX, int mouseY) {
        // Left and top edges are inclusive and right and bottom edges exclusive, matching the hit
        // test in mouseClicked.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int color = hover ? 0xFFFFFFAA : 0xFF8B8B8B;
        graphics.fill(x, y, x + w, y + h, color);
        // The inner black fill leaves a one-pixel frame in the hover or idle colour.
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
        int tx = x + (w - font.width(text)) / 2;
        // Centres 8-pixel-tall text vertically; a 16-high button gives an offset of 4.
        int ty = y + (h - 8) / 2;
        graphics.drawString(font, text, tx, ty, 0xFFFFFF, false);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // M key (GLFW code 77) - mark chest
        if (keyCode == 77) {
            // Handled before super.keyPressed, so key 77 never reaches the base screen's handling
            // while this screen is open.
            markChestUnderCrosshair();
            return true;
        }
        // ESC key (GLFW code 256) - close
        if (keyCode == 256) {
            // Returning true keeps the base handler from also processing Escape.
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = leftPos + 8;
        // Mirrors render's y after the title line, which is topPos + 28.
        int y = topPos + 8 + 20;

        if (step == 2) {
            // 56 = 12 + 12 + 16 + 16, the rows that render draws above the grid at step 2.
            y += 56;
            int slotX = x + 20;
            int slotY = y;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int slotIndex = row * 3 + col;
                    int sx = slotX + col * 20;
                    int sy = slotY + row * 20;
                    if (mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18) {
                        var player = Minecraft.getInstance().player;
                        if (player != null) {
                            ItemStack handStack = player.getMainHandItem();
                            if (!handStack.isEmpty()) {
                                // A copy trimmed to a count of 1 records only the item type, and
                                // the player's held stack is not changed. An empty hand clears the
                                // slot instead.
                                selectedItems.set(slotIndex, handStack.copy());
                                selectedItems.get(slotIndex).setCount(1);
                            } else {
                                selectedItems.set(slotIndex, ItemStack.EMPTY);
                            }
                        }
                        // Returns true even when there is no player, so a click on a slot is never
                        // passed on to super.
                        return true;
                    }
                }
            }

            y += 70;
            if (mouseX >= x && mouseX < x + 70 && mouseY >= y && mouseY < y + 16) {
                createRoute();
                return true;
            }
            if (mouseX >= x + 80 && mouseX < x + 150 && mouseY >= y && mouseY < y + 16) {
                onClose();
                return true;
            }
        }

        // Clicks outside the grid and buttons, and any click before step 2, fall through to the
        // base screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void markChestUnderCrosshair() {
        Minecraft mc = Minecraft.getInstance();
        // Only a block under the crosshair can be marked; a missing hit or a non-block hit is
        // ignored without a message.
        if (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.BLOCK) return;

        BlockHitResult blockHit = (BlockHitResult) mc.hitResult;
        BlockPos pos = blockHit.getBlockPos();

        // Check if it's a container
        var level = mc.level;
        if (level == null) return;

        var blockEntity = level.getBlockEntity(pos);
        // Any block entity implementing Container counts, not only chests. Other blocks get a chat
        // message and leave the step unchanged.
        if (!(blockEntity instanceof Container)) {
            mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.route_creation.not_a_chest"), false);
            return;
        }

        // At step 2 a container passes the check above but neither branch runs, so marking then
        // has no effect.
        if (step == 0) {
            // immutable() keeps the stored position from following any later change to a mutable
            // position.
            sourceChest = pos.immutable();
            step = 1;
            mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.route_creation.source_chest_marked", pos.toShortString()), false);
        } else if (step == 1) {
            // Marking the source block again is refused, and the step stays at 1.
            if (sourceChest != null && sourceChest.equals(pos)) {
                mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.route_creation.same_container"), false);
                return;
            }
            destinationChest = pos.immutable();
            step = 2;
            mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.route_creation.destination_chest_marked", pos.toShortString()), false);
        }
    }

    private void createRoute() {
        // createRoute is only reached from mouseClicked at step 2, where both positions are
        // already set.
        if (sourceChest == null || destinationChest == null) {
            return;
        }
        
        // Validate that source and destination are different
        if (sourceChest.equals(destinationChest)) {
            var player = Minecraft.getInstance().player;
            if (player != null) {
                player.displayClientMessage(Component.translatable("screen.intelligentvillagers.route_creation.same_container"), false);
            }
            return;
        }

        // One registry id is added per non-empty slot, in slot order, so the same item placed in
        // two slots appears twice.
        List<String> itemIds = new ArrayList<>();
        for (ItemStack stack : selectedItems) {
            if (!stack.isEmpty()) {
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                itemIds.add(itemId);
            }
        }
        
        // Validate at least one item is selected
        if (itemIds.isEmpty()) {
            var player = Minecraft.getInstance().player;
            if (player != null) {
                player.displayClientMessage(Component.translatable("screen.intelligentvillagers.route_creation.select_at_least_one_item"), false);
            }
            return;
        }

        // Sent only once every check passes. Each failed check returns early and leaves the screen
        // open for correction.
        PacketDistributor.sendToServer(new RouteCreationC2S(warehousePos, sourceChest, destinationChest, itemIds));
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player game running while this screen is open.
        return false;
    }
}
