/*
 * Client screen for staffing a restaurant, built from worker and citizen lists passed in at
 * construction and not refreshed while it is open. A tab index switches between a staff list and a
 * hire view; the tab buttons set it and rerun init, which adds the hire buttons only on the hire
 * tab. Rendering, clicking and scrolling share the same list geometry: 24 px rows starting at y
 * 115, at most five visible, offset by workerScroll. Hiring and firing each send a request to the
 * server with the block position and then close the screen, so this screen never shows the outcome
 * itself.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.restaurant.FireRestaurantWorkerC2S;
import com.fenravan.iv.net.c2s.restaurant.HireRestaurantWorkerC2S;
import com.fenravan.iv.net.s2c.restaurant.OpenRestaurantHireScreenS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class RestaurantHireScreen extends UniversalServiceScreen {

    private static final int COLOR_CHEF = 0xFFFF6B00;

    private static final int COLOR_WAITER = 0xFF00BFFF;

    private final List<OpenRestaurantHireScreenS2C.CitizenData> availableCitizens;
    private final List<OpenRestaurantHireScreenS2C.WorkerData> currentWorkers;
    private final int restaurantLevel;

    private final List<Button> hireButtons = new ArrayList<>();
    private Button hireChefButton;
    private Button hireWaiterButton;

    /**
     * Index of the first visible worker row; mouseScrolled keeps it between 0 and size −
     * MAX_VISIBLE.
     */
    private int workerScroll = 0;

    private static final int MAX_VISIBLE = 5;

    private static final int ITEM_HEIGHT = 24;

    /**
     * 0 shows the staff list and 1 shows the hire options; render, click and scroll handling all
     * branch on it.
     */
    private int tabIndex = 0;

    public RestaurantHireScreen(BlockPos pos,
                                List<OpenRestaurantHireScreenS2C.CitizenData> availableCitizens,
                                List<OpenRestaurantHireScreenS2C.WorkerData> currentWorkers,
                                int restaurantLevel) {
        super(Component.translatable("screen.intelligentvillagers.restaurant_hire.title"), pos, ScreenTheme.RESTAURANT);
        this.availableCitizens = availableCitizens;
        this.currentWorkers = currentWorkers;
        this.restaurantLevel = restaurantLevel;
    }

    @Override
    protected void init() {
        super.init();

        // Widgets from an earlier init are removed before new ones are built, so switching tabs
        // does not leave stale hire buttons on screen.
        for (Button btn : hireButtons) {
            removeWidget(btn);
        }
        hireButtons.clear();

        if (hireChefButton != null) removeWidget(hireChefButton);
        if (hireWaiterButton != null) removeWidget(hireWaiterButton);

        int tabY = 50;
        // The tab handlers change tabIndex and call init() directly to rebuild the tab-specific
        // widgets.
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.restaurant_hire.tab_staff"),
                b -> { tabIndex = 0; init(); })
                .bounds(width / 2 - 100, tabY, 90, 20).build());

        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.restaurant_hire.tab_hire"),
                b -> { tabIndex = 1; init(); })
                .bounds(width / 2 + 10, tabY, 90, 20).build());

        // The hire buttons exist only on the hire tab; on the staff tab they were removed above
        // and not re-added.
        if (tabIndex == 1) {
            hireChefButton = Button.builder(Component.translatable("screen.intelligentvillagers.restaurant_hire.hire_chef"), b -> {
                PacketDistributor.sendToServer(
                        new HireRestaurantWorkerC2S(blockPos, "chef"));
                // The screen closes right after the request is sent, so this list is never shown
                // out of date.
                onClose();
            }).bounds(width / 2 - 150, 80, 140, 20).build();
            addRenderableWidget(hireChefButton);

            hireWaiterButton = Button.builder(Component.translatable("screen.intelligentvillagers.restaurant_hire.hire_waiter"), b -> {
                PacketDistributor.sendToServer(
                        new HireRestaurantWorkerC2S(blockPos, "waiter"));
                onClose();
            }).bounds(width / 2 + 10, 80, 140, 20).build();
            addRenderableWidget(hireWaiterButton);
        }
    }

    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        int centerX = width / 2;

        guiGraphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.restaurant_hire.level", restaurantLevel),
                centerX, 38, 0xFFD700);

        if (tabIndex == 0) {
            // Workers are counted by exact type string, so a type other than "chef" or "waiter"
            // adds to neither count.
            long chefCount = currentWorkers.stream().filter(w -> w.workerType().equals("chef")).count();
            long waiterCount = currentWorkers.stream().filter(w -> w.workerType().equals("waiter")).count();

            renderSectionHeader(guiGraphics,
                    Component.translatable("screen.intelligentvillagers.restaurant_hire.current_staff",
                            currentWorkers.size(), getMaxWorkers()).getString(), 75);

            guiGraphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.restaurant_hire.chefs", chefCount),
                    centerX - 80, 95, COLOR_CHEF, false);
            guiGraphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.restaurant_hire.waiters", waiterCount),
                    centerX + 20, 95, COLOR_WAITER, false);

            if (currentWorkers.isEmpty()) {
                guiGraphics.drawCenteredString(font,
                        Component.translatable("screen.intelligentvillagers.restaurant_hire.no_staff"),
                        centerX, 130, 0xFF888888);
            } else {
                int listY = 115;
                int startIdx = workerScroll;
                // Only MAX_VISIBLE rows are drawn. For example, with scroll 2 and 6 workers, rows
                // 2 to 5 are drawn.
                int endIdx = Math.min(startIdx + MAX_VISIBLE, currentWorkers.size());

                for (int i = startIdx; i < endIdx; i++) {
                    OpenRestaurantHireScreenS2C.WorkerData worker = currentWorkers.get(i);
                    int itemY = listY + (i - startIdx) * ITEM_HEIGHT;

                    boolean isHovered = mouseX >= centerX - 150 && mouseX <= centerX + 150
                            && mouseY >= itemY && mouseY <= itemY + ITEM_HEIGHT;

                    int bgColor = isHovered ? 0x40FFFFFF : 0x20FFFFFF;
                    guiGraphics.fill(centerX - 150, itemY, centerX + 150, itemY + ITEM_HEIGHT - 2, bgColor);

                    // Any worker type other than "chef" gets the waiter color and label.
                    int typeColor = worker.workerType().equals("chef") ? COLOR_CHEF : COLOR_WAITER;
                    Component typeIcon = worker.workerType().equals("chef")
                            ? Component.translatable("screen.intelligentvillagers.restaurant_hire.chef_label")
                            : Component.translatable("screen.intelligentvillagers.restaurant_hire.waiter_label");
                    guiGraphics.drawString(font, typeIcon, centerX - 145, itemY + 3, typeColor, false);

                    guiGraphics.drawString(font, worker.workerName(), centerX - 85, itemY + 3, 0xFFFFFFFF, false);

                    Component status = worker.onDuty()
                            ? Component.translatable("screen.intelligentvillagers.restaurant_hire.on_duty")
                            : Component.translatable("screen.intelligentvillagers.restaurant_hire.off_duty");
                    guiGraphics.drawString(font, status, centerX - 145, itemY + 13,
                            worker.onDuty() ? 0xFF00FF00 : 0xFFFF5555, false);
                    guiGraphics.drawString(font,
                            Component.translatable("screen.intelligentvillagers.restaurant_hire.tasks", worker.taskCount()),
                            centerX, itemY + 13, 0xFFAAAAAA, false);

                    if (isHovered) {
                        guiGraphics.drawString(font,
                                Component.translatable("screen.intelligentvillagers.restaurant_hire.fire"),
                                centerX + 90, itemY + 8, 0xFFFF5555, false);
                    }
                }

                // The hint sits 5 px below the full five-row area, whether or not all rows are
                // filled.
                if (currentWorkers.size() > MAX_VISIBLE) {
                    guiGraphics.drawCenteredString(font,
                            Component.translatable("screen.intelligentvillagers.restaurant_hire.scroll_hint"),
                            centerX, listY + MAX_VISIBLE * ITEM_HEIGHT + 5, 0xFF666666);
                }
            }

        } else if (tabIndex == 1) {
            guiGraphics.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.restaurant_hire.hire_hint_1"),
                    centerX, 110, 0xFFAAAAAA);
            guiGraphics.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.restaurant_hire.hire_hint_2"),
                    centerX, 125, 0xFFAAAAAA);

            renderSectionHeader(guiGraphics,
                    Component.translatable("screen.intelligentvillagers.restaurant_hire.staff_capacity",
                            currentWorkers.size(), getMaxWorkers()).getString(), 150);
        }
    }

    /**
     * Capacity grows by one per level, so a level 3 restaurant allows 5 workers.
     */
    private int getMaxWorkers() {
        return 2 + restaurantLevel;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets such as the tab and hire buttons get the click first; the row logic runs only if
        // none of them used it.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        if (button == 0 && tabIndex == 0) {
            int centerX = width / 2;
            int listY = 115;

            if (mouseX >= centerX - 150 && mouseX <= centerX + 150
                    && mouseY >= listY && mouseY <= listY + MAX_VISIBLE * ITEM_HEIGHT) {
                // The row comes from the y offset plus the scroll. For example, y 165 gives (165 −
                // 115) / 24 = 2, plus workerScroll.
                int itemIdx = (int) ((mouseY - listY) / ITEM_HEIGHT) + workerScroll;
                if (itemIdx >= 0 && itemIdx < currentWorkers.size()) {
                    // Only the right-hand "fire" area of a row dismisses the worker
                    if (mouseX >= centerX + 85) {
                        OpenRestaurantHireScreenS2C.WorkerData worker = currentWorkers.get(itemIdx);
                        PacketDistributor.sendToServer(
                                new FireRestaurantWorkerC2S(blockPos, worker.workerId()));
                        onClose();
                    }
                    // A click on a row outside the fire area is still consumed, so it does not
                    // fall through to anything else.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (tabIndex == 0) {
            // For example, 8 workers give a maxScroll of 3. With five or fewer the list cannot
            // scroll.
            int maxScroll = Math.max(0, currentWorkers.size() - MAX_VISIBLE);
            if (scrollY > 0) {
                // Positive scrollY scrolls toward the top of the list, clamped at 0.
                workerScroll = Math.max(0, workerScroll - 1);
                return true;
            } else if (scrollY < 0) {
                workerScroll = Math.min(maxScroll, workerScroll + 1);
                return true;
            }
        }
        // On the hire tab, or when scrollY is zero, the event goes to the default handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
