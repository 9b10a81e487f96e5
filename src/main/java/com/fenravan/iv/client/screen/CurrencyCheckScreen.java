/*
 * Lets the player request a currency check from an amount, a recipient name and a public flag.
 * Ticking the public box clears and locks the recipient field. createCheck() checks the inputs and
 * returns without a message on any failure; otherwise it sends a CreateCurrencyCheckC2S packet to
 * the server and closes the screen. render() draws the panel, the balance and the field labels
 * itself, then the widgets on top. keyPressed and charTyped send keyboard input to whichever text
 * field has focus and hide those keys from the screen's own handling.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.CreateCurrencyCheckC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 货币池支票GUI
 */
public class CurrencyCheckScreen extends Screen {
    private EditBox amountInput;
    private EditBox recipientInput;
    private Checkbox publicCheckbox;
    private Button createButton;
    private Button cancelButton;

    /**
     * Used by both init() and render() to centre the panel, so changing it moves the widgets and
     * the drawn background together.
     */
    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 180;

    public CurrencyCheckScreen() {
        super(Component.translatable("screen.intelligentvillagers.currency_check.title"));
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelLeft = centerX - PANEL_WIDTH / 2;
        int panelTop = centerY - PANEL_HEIGHT / 2;

        // 金额输入框
        amountInput = new EditBox(this.font, panelLeft + 100, panelTop + 40, 150, 20,
                Component.translatable("screen.intelligentvillagers.currency_check.amount"));
        // At most 15 digits stays far below the 19 digits of Long.MAX_VALUE, so typed input cannot
        // overflow parseLong.
        amountInput.setMaxLength(15);
        amountInput.setHint(Component.literal("0"));
        // Rejects any edit that leaves text other than digits, so minus signs and spaces cannot be
        // typed; leading zeros can, and "007" parses as 7.
        amountInput.setFilter(s -> s.isEmpty() || s.matches("\\d+"));  // 只允许数字
        this.addRenderableWidget(amountInput);

        // 收款人输入框
        recipientInput = new EditBox(this.font, panelLeft + 100, panelTop + 70, 150, 20,
                Component.translatable("screen.intelligentvillagers.currency_check.recipient"));
        recipientInput.setMaxLength(32);
        recipientInput.setHint(Component.translatable("screen.intelligentvillagers.currency_check.recipient_hint"));
        this.addRenderableWidget(recipientInput);

        // 公共支票复选框
        publicCheckbox = Checkbox.builder(
                Component.translatable("screen.intelligentvillagers.currency_check.public"),
                this.font
        )
        .pos(panelLeft + 100, panelTop + 100)
        .selected(false)
        .onValueChange((checkbox, selected) -> {
            // Ticking public disables and empties the recipient field; unticking enables it again,
            // still empty.
            recipientInput.setEditable(!selected);
            if (selected) {
                recipientInput.setValue("");
            }
        })
        .build();
        this.addRenderableWidget(publicCheckbox);

        // 创建按钮
        createButton = Button.builder(
                Component.translatable("screen.intelligentvillagers.currency_check.create"),
                btn -> createCheck()
        )
        .bounds(panelLeft + 30, panelTop + 140, 100, 20)
        .build();
        this.addRenderableWidget(createButton);

        // 取消按钮
        cancelButton = Button.builder(
                Component.translatable("gui.cancel"),
                btn -> onClose()
        )
        .bounds(panelLeft + 150, panelTop + 140, 100, 20)
        .build();
        this.addRenderableWidget(cancelButton);
    }

    private void createCheck() {
        String amountStr = amountInput.getValue().trim();
        // Each failed check returns and leaves the screen open with no message; "0" passes the
        // filter but is rejected by the amount <= 0 test.
        if (amountStr.isEmpty()) {
            return;
        }

        long amount;
        try {
            amount = Long.parseLong(amountStr);
        } catch (NumberFormatException e) {
            return;
        }

        if (amount <= 0) {
            return;
        }

        boolean isPublic = publicCheckbox.selected();
        // Public checks send an empty name, while private checks need a non-empty one.
        String recipientName = isPublic ? "" : recipientInput.getValue().trim();

        if (!isPublic && recipientName.isEmpty()) {
            return;
        }

        // 发送C2S数据包
        PacketDistributor.sendToServer(new CreateCurrencyCheckC2S(amount, recipientName, isPublic));

        // 关闭界面
        onClose();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 半透明背景
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // The same layout math as init(), repeated each frame, so the drawn panel lines up with
        // the widgets.
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelLeft = centerX - PANEL_WIDTH / 2;
        int panelTop = centerY - PANEL_HEIGHT / 2;

        // 绘制面板背景
        guiGraphics.fill(panelLeft - 5, panelTop - 5, panelLeft + PANEL_WIDTH + 5, panelTop + PANEL_HEIGHT + 5, 0xFF1A1A2E);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xFF2D2D44);

        // 绘制标题栏
        guiGraphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + 25, 0xFF3D5A80);
        guiGraphics.drawCenteredString(this.font, this.title, centerX, panelTop + 8, 0xFFFFFF);

        // 显示当前余额
        if (Minecraft.getInstance().player != null) {
            // Only drawn while a player exists; the value is formatted by
            // OnlineSafeCurrencyV39.format.
            long balance = ClientBalanceCache.getBalance();
            guiGraphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.currency_check.balance",
                            OnlineSafeCurrencyV39.format(balance)),
                    panelLeft + 10, panelTop + 28, 0x00FF00);
        }

        // 渲染标签
        int labelY = panelTop + 45;
        // Labels sit 5 px below their fields' tops (panelTop + 40 and + 70) so the text lines up
        // with the 20 px boxes.
        guiGraphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.currency_check.amount_label"),
                panelLeft + 10, labelY, 0xFFFFFF);

        guiGraphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.currency_check.recipient_label"),
                panelLeft + 10, labelY + 30, 0xFFFFFF);

        // 渲染其他组件
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 背景已在render中绘制
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 只有当输入框有焦点时，优先处理输入，忽略其他组件的键盘事件
        EditBox focusedInput = getFocusedEditBox();
        // While a field has focus every key is consumed here whether the field used it or not, so
        // super.keyPressed, with its Escape-to-close and Tab navigation, runs only when no field
        // is focused.
        if (focusedInput != null) {
            // 处理特殊键
            if (keyCode == 256) { // ESC键
                // Escape (GLFW key 256) first drops field focus; a second Escape then reaches
                // super and closes the screen.
                focusedInput.setFocused(false);
                return true;
            }

            // 转发所有其他按键
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }

            // 阻止事件继续传播
            return true;
        }

        // 如果没有输入框有焦点，正常处理
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // 字符输入也只发给有焦点的输入框
        EditBox focusedInput = getFocusedEditBox();
        // Typed characters go only to the focused field, and its result is returned as is.
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    private EditBox getFocusedEditBox() {
        // The amount field is checked first, so it wins if both report focus.
        if (amountInput != null && amountInput.isFocused()) {
            return amountInput;
        }
        if (recipientInput != null && recipientInput.isFocused()) {
            return recipientInput;
        }
        return null;
    }
}
