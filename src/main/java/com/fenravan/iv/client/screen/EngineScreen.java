/*
 * Draws the engine machine screen: a dark panel, a title chosen from the engine type, and an info
 * box. The box lists the on/off state, fuel with a colored bar, remaining seconds, kinetic energy,
 * and stored energy against a fixed cap of 1000, plus a thrust line for type 2. Every value is
 * read from the menu each frame, so the display follows whatever the menu last synced. The on/off
 * button does not change state itself; it sends ToggleEngineC2S with the block position, and
 * render refreshes its label from the menu every frame.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.menu.EngineMenu;
import com.fenravan.iv.net.c2s.ToggleEngineC2S;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 发动机GUI屏幕 / Engine Screen
 */
public class EngineScreen extends BaseMachineScreen<EngineMenu> {

    // GUI 尺寸 / GUI Dimensions
    private static final int SCREEN_WIDTH = 256;
    private static final int SCREEN_HEIGHT = 140;

    // 发动机布局常量 / Engine Layout Constants
    private static final int ENGINE_INV_X = 8;
    /**
     * Fuel slot area offset; its label is drawn 10 pixels above this y.
     */
    private static final int ENGINE_INV_Y = 18;

    // 发动机信息显示区域 / Engine Info Display Area
    private static final int INFO_Y = ENGINE_INV_Y + 22;

    // 颜色常量 / Color Constants - Minecraft格式
    private static final int COLOR_BG = 0xC0101010;  // 半透明深灰色背景
    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_TEXT = 0xFFFFFF;
    /**
     * The fuel and storage bars share these three colors: below 20 percent, below 60 percent, and
     * 60 or more.
     */
    private static final int COLOR_FUEL_EMPTY = 0xFF8B0000;
    private static final int COLOR_FUEL_LOW = 0xFFFF6600;
    private static final int COLOR_FUEL_GOOD = 0xFF00AA00;
    private static final int COLOR_ENERGY = 0xFFFFAA00;
    /**
     * Used for the on/off status text in the info box, not for the button itself.
     */
    private static final int COLOR_BUTTON_ON = 0xFF00AA00;
    private static final int COLOR_BUTTON_OFF = 0xFF8B0000;

    // UI控件 / UI Controls
    private Button engineToggleButton;

    public EngineScreen(EngineMenu menu, Inventory playerInventory, Component title) {
        // super receives the fixed engine title key rather than the title argument; the title
        // drawn in renderBg comes from getEngineTitle.
        super(menu, playerInventory, Component.translatable("screen.intelligentvillagers.engine.title"));

        // 设置GUI尺寸
        this.imageWidth = SCREEN_WIDTH;
        this.imageHeight = SCREEN_HEIGHT;
        // 禁用默认的玩家物品栏标题渲染，我们将自己绘制所有标签
        this.inventoryLabelY = -999;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();

        // 在信息显示区域右侧创建引擎开关按钮
        int buttonX = leftPos + 180;
        int buttonY = topPos + INFO_Y + 4;

        this.engineToggleButton = addRenderableWidget(
                new Button.Builder(
                        menu.isEngineOn() ?
                                Component.translatable("screen.intelligentvillagers.engine.on") :
                                Component.translatable("screen.intelligentvillagers.engine.off"),
                        button -> onEngineToggleClick()
                )
                        .pos(buttonX, buttonY)
                        .size(70, 20)
                        .build()
        );
    }

    /**
     * 发动机开关按钮点击 / Engine toggle button click
     */
    private void onEngineToggleClick() {
    // Only a request is sent; the engine state changes when the server handles it and syncs the
    // menu back, which render then shows.
    if (minecraft != null && minecraft.player != null) {
            PacketDistributor.sendToServer(
                    new ToggleEngineC2S(menu.getBlockPos())
            );
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // 绘制主背景
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG);

        // 绘制标题 / Draw title (会根据引擎类型动态变化)
        Component title = getEngineTitle();
        // Centers the type-specific title by its measured width inside the panel.
        int titleX = leftPos + (imageWidth - this.font.width(title)) / 2;
        graphics.drawString(this.font, title, titleX, topPos + 6, 0xFFD700, false);

        // 绘制发动机燃料槽标签 / Draw engine inventory label
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.coal_inventory").append(":"), leftPos + 8, topPos + ENGINE_INV_Y - 10, COLOR_LABEL, false);

        // 绘制发动机信息显示区域（半透明背景）/ Draw engine info display area (semi-transparent background)
        int infoX = leftPos + 8;  // 从左边距开始
        // Matches INFO_Y (18 + 22 = 40), which the button position also uses.
        int infoY = topPos + 40;
        int infoW = 170;
        int infoH = 70;

        // 绘制半透明背景 / Draw semi-transparent background
        graphics.fill(infoX, infoY, infoX + infoW, infoY + infoH, 0xC0202020);

        // 绘制控制状态
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.energy_status").append(":"), infoX + 4, infoY + 4, COLOR_LABEL, false);

        // 发动机开关状态 / Engine Toggle Status
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.motor").append(":"), infoX + 4, infoY + 15, COLOR_TEXT, false);
        graphics.drawString(this.font,
                menu.isEngineOn() ?
            Component.translatable("screen.intelligentvillagers.engine.on") :
            Component.translatable("screen.intelligentvillagers.engine.off"),
                infoX + 50, infoY + 15,
                menu.isEngineOn() ? COLOR_BUTTON_ON : COLOR_BUTTON_OFF, false);

        // 燃料显示 / Fuel Display
        int fuelPercent = menu.getFuelPercent();
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.fuel").append(":"), infoX + 4, infoY + 27, COLOR_TEXT, false);

        // 绘制燃料条 / Draw Fuel Bar
        int energyBarX = infoX + 70;
        int energyBarY = infoY + 27;
        int energyBarW = 80;
        int energyBarH = 7;

        // 背景
        graphics.fill(energyBarX, energyBarY, energyBarX + energyBarW, energyBarY + energyBarH, 0xFF333333);

        // 填充
        if (fuelPercent > 0) {
            // Fill scales the 80 pixel bar: 45 percent gives 80 * 45 / 100 = 36 pixels in the low
            // color.
            int filledWidth = (energyBarW * fuelPercent) / 100;
            int energyColor;
            if (fuelPercent < 20) energyColor = COLOR_FUEL_EMPTY;
            else if (fuelPercent < 60) energyColor = COLOR_FUEL_LOW;
            else energyColor = COLOR_FUEL_GOOD;

            graphics.fill(energyBarX, energyBarY, energyBarX + filledWidth, energyBarY + energyBarH, energyColor);
        }

        // 显示百分比
        graphics.drawString(this.font, fuelPercent + "%", infoX + 155, infoY + 27, COLOR_TEXT, false);

        // 剩余时间显示 / Remaining Time Display
        int remainingTime = menu.getRemainingSeconds();
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.remaining_time").append(":"), infoX + 4, infoY + 42, COLOR_TEXT, false);
        // Shown as raw seconds with an s suffix, without further formatting.
        graphics.drawString(this.font, remainingTime + "s", infoX + 70, infoY + 42, COLOR_ENERGY, false);

    // 动能显示 / Kinetic Energy Display
        int kineticEnergy = menu.getKineticEnergy();
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.kinetic_energy").append(":"), infoX + 4, infoY + 54, COLOR_TEXT, false);
    // The value is passed as an argument to the energy unit translation rather than concatenated.
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.energy_unit", kineticEnergy), infoX + 100, infoY + 54, COLOR_ENERGY, false);

        // 存储能量显示 / Stored Energy Display
        int storedEnergy = menu.getStoredEnergy();
        // Fixed capacity used both to scale the storage bar and as the maximum shown in the text.
        int maxEnergy = 1000;
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.energy_storage").append(":"), infoX + 4, infoY + 66, COLOR_TEXT, false);

        // 绘制存储能量条
        int storageBarX = infoX + 90;
        int storageBarY = infoY + 66;
        int storageBarW = 80;
        int storageBarH = 7;

        graphics.fill(storageBarX, storageBarY, storageBarX + storageBarW, storageBarY + storageBarH, 0xFF333333);

        if (storedEnergy > 0) {
            // With 250 stored the bar fills 80 * 250 / 1000 = 20 pixels and the percent is 25,
            // which selects the low color.
            int filledWidth = (storageBarW * storedEnergy) / maxEnergy;
            int storedPercent = (storedEnergy * 100) / maxEnergy;
            int storedColor;
            if (storedPercent < 20) storedColor = COLOR_FUEL_EMPTY;
            else if (storedPercent < 60) storedColor = COLOR_FUEL_LOW;
            else storedColor = COLOR_FUEL_GOOD;

            graphics.fill(storageBarX, storageBarY, storageBarX + filledWidth, storageBarY + storageBarH, storedColor);
        }

        // 显示存储能量数值
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.stored_energy_unit", storedEnergy, maxEnergy), infoX + 175, infoY + 66, COLOR_TEXT, false);

        // 如果是飞机引擎，显示推力信息（只用一行）/ For plane engine, show thrust info (one line only)
        if (menu.getEngineType() == 2) {  // ENGINE_PLANE
            // Type 2 is the type that getEngineTitle maps to the plane title key.
            int thrustPower = calculateThrustPower(kineticEnergy);
            int engineColor = 0xFF55FFFF;

            // 把推力和起飞速度放在同一行 / Put thrust and takeoff speed on the same line
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.thrust", thrustPower), infoX + 4, infoY + 78, engineColor, false);

            // Takeoff speed appears only while the engine is on with kinetic energy; thrust is
            // shown for any type 2 engine, as 0 when there is none.
            if (menu.isEngineOn() && kineticEnergy > 0) {
                int takeoffSpeed = calculateTakeoffSpeed(kineticEnergy);
                graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.takeoff_speed", takeoffSpeed), infoX + 90, infoY + 78, 0xFF00FF00, false);
            }
        }

        // 绘制玩家物品栏标签 / Draw player inventory label
    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.engine.player_inventory").append(":"), leftPos + 8, topPos + 95, COLOR_LABEL, false);
    }

    /**
     * 获取引擎标题 / Get engine title
     */
    private Component getEngineTitle() {
        // Types 0 to 3 map to their own title keys; any other value falls back to the generic
        // engine title.
        int engineType = menu.getEngineType();
        return switch (engineType) {
            case 0 -> Component.translatable("screen.intelligentvillagers.engine.auto");
            case 1 -> Component.translatable("screen.intelligentvillagers.engine.ship");
            case 2 -> Component.translatable("screen.intelligentvillagers.engine.plane");
            case 3 -> Component.translatable("screen.intelligentvillagers.engine.submarine");
            default -> Component.translatable("screen.intelligentvillagers.engine.title");
        };
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 绘制背景板
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // 调用父类渲染
        super.render(graphics, mouseX, mouseY, partialTick);

        // 渲染提示框
        renderTooltip(graphics, mouseX, mouseY);

        // 更新开关按钮文本 / Update toggle button text
        if (engineToggleButton != null) {
            // Refreshed after super.render has drawn the button, so a toggle synced during this
            // frame shows on the button from the next frame.
            boolean isOn = menu.isEngineOn();
            engineToggleButton.setMessage(
                    isOn ?
                            Component.translatable("screen.intelligentvillagers.engine.on") :
                            Component.translatable("screen.intelligentvillagers.engine.off")
            );
        }
    }

    /**
     * 计算飞机推力 / 计算推力功率 / Calculate plane thrust power / Calculate thrust power percentage
     */
    private int calculateThrustPower(int kineticEnergy) {
        // 将动能转换为百分比 (假设100为最大推力)
        int maxForce = 10;
        // Scales kinetic energy so that 10 means full thrust: 3 gives 30 percent, and 10 or more
        // is capped at 100.
        return Math.min(100, (kineticEnergy * 100) / maxForce);
    }

    /**
     * 计算起飞速度 / Calculate takeoff speed
     */
    private int calculateTakeoffSpeed(int kineticEnergy) {
        int thrustPower = calculateThrustPower(kineticEnergy);
        // 速度 = 基础速度 - (推力百分比 * 25 / 100)，最低 10
        int baseSpeed = 40;
        // Speed drops from 40 by a quarter of the thrust percent: thrust 40 gives 40 - 10 = 30,
        // and full thrust gives 15.
        return Math.max(10, baseSpeed - (thrustPower * 25 / 100));
    }
}
