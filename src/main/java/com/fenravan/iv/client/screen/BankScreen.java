/*
 * Bank service screen with three tabs: account actions, a staff list and hiring. The constructor
 * stores the bank state sent by the server. init rebuilds every widget for the current tab, and
 * each tab button sets currentTab and calls init again, so the widgets follow the selected tab.
 * renderContent draws the bank level and the selected tab's text. Deposit, withdraw and hire each
 * send one packet for this block position and close the screen. Balance and staff shown here are
 * not changed locally.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.bank.BankDepositC2S;
import com.fenravan.iv.net.c2s.bank.BankWithdrawC2S;
import com.fenravan.iv.net.c2s.bank.HireBankerC2S;
import com.fenravan.iv.net.s2c.bank.OpenBankScreenS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class BankScreen extends UniversalServiceScreen {

    // 银行数据
    private final List<OpenBankScreenS2C.CitizenData> availableCitizens;
    /**
     * Staff drawn on the staff tab five per page and counted on the hire tab.
     */
    private final List<OpenBankScreenS2C.WorkerData> currentBankers;
    private final int bankLevel;
    /**
     * Balance as received when the screen opened. It is only displayed; a deposit or withdrawal
     * closes the screen rather than changing it.
     */
    private final long playerBalance;
    /**
     * Passed straight into the interest_rate translation with no scaling.
     */
    private final long interestRate;

    private final List<Button> hireButtons = new ArrayList<>();

    // UI状态
    private int currentTab = 0; // 0=账户, 1=员工, 2=雇佣
    /**
     * Page index into currentBankers for the staff tab, changed only by mouseScrolled.
     */
    private int bankerScrollOffset = 0;
    private static final int CITIZENS_PER_PAGE = 4;
    private static final int BANKERS_PER_PAGE = 5;

    // 金额输入框
    private EditBox amountField;
    /**
     * Parsed value of amountField, kept current by the field's responder. It is 0 whenever the
     * text is not a valid long.
     */
    private long inputAmount = 0;

    public BankScreen(BlockPos blockPos,
                      List<OpenBankScreenS2C.CitizenData> availableCitizens,
                      List<OpenBankScreenS2C.WorkerData> currentBankers,
                      int bankLevel,
                      long playerBalance,
                      long interestRate) {
        super(
                Component.translatable("screen.intelligentvillagers.bank.title"),
                blockPos,
                ScreenTheme.BANK
        );
        this.availableCitizens = availableCitizens;
        this.currentBankers = currentBankers;
        this.bankLevel = bankLevel;
        this.playerBalance = playerBalance;
        this.interestRate = interestRate;
    }

    @Override
    protected void init() {
        // super.init runs first, then clearWidgets removes every widget, so only the widgets added
        // below remain. This lets the tab buttons call init repeatedly without piling up widgets.
        super.init();

        // 清除旧widget
        clearWidgets();
        hireButtons.clear();

        // 标签按钮
        addRenderableWidget(Button.builder(
                        Component.translatable(currentTab == 0 ?
                                "screen.intelligentvillagers.bank.tab.account.selected" :
                                "screen.intelligentvillagers.bank.tab.account"),
                        b -> {
                            // Selecting a tab rebuilds the whole screen through init, so the
                            // selected-style label and the tab's widgets change together.
                            currentTab = 0;
                            init(); // 重新初始化
                        })
                .bounds(width / 2 - 130, 55, 80, 20)
                .build());

        addRenderableWidget(Button.builder(
                        Component.translatable(currentTab == 1 ?
                                "screen.intelligentvillagers.bank.tab.staff.selected" :
                                "screen.intelligentvillagers.bank.tab.staff"),
                        b -> {
                            currentTab = 1;
                            init();
                        })
                .bounds(width / 2 - 45, 55, 80, 20)
                .build());

        addRenderableWidget(Button.builder(
                        Component.translatable(currentTab == 2 ?
                                "screen.intelligentvillagers.bank.tab.hire.selected" :
                                "screen.intelligentvillagers.bank.tab.hire"),
                        b -> {
                            currentTab = 2;
                            init();
                        })
                .bounds(width / 2 + 40, 55, 80, 20)
                .build());

        // 根据当前标签显示内容
        if (currentTab == 0) {
            // The staff tab (1) adds no widgets of its own; all of its content comes from
            // renderStaffTab.
            initAccountTab();
        } else if (currentTab == 2) {
            initHireTab();
        }

        // 关闭按钮
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.close"),
                        b -> onClose())
                .bounds(width / 2 - 40, height - 35, 80, 20)
                .build());
    }

    /**
     * A new field is created each time the account tab is built, so a typed amount resets to 1000
     * when tabs are switched.
     */
    private void initAccountTab() {
        // 金额输入框
        amountField = new EditBox(font, width / 2 - 60, 130, 120, 20,
                Component.translatable("screen.intelligentvillagers.bank.amount"));
        // Twelve characters cap the amount at 999,999,999,999, which stays well within long range.
        amountField.setMaxLength(12);
        // The responder is set before setValue, so the initial 1000 also passes through it. Empty
        // or non-numeric text sets inputAmount to 0. Negative numbers parse, but the > 0 checks on
        // the buttons block them.
        amountField.setResponder(s -> {
            try {
                inputAmount = Long.parseLong(s);
            } catch (NumberFormatException e) {
                inputAmount = 0;
            }
        });
        amountField.setValue("1000");
        addRenderableWidget(amountField);

        // 存款按钮
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.deposit"),
                        b -> {
                            // Only positive amounts are sent, with the block position. The screen
                            // closes without waiting for a reply.
                            if (inputAmount > 0) {
                                PacketDistributor.sendToServer(new BankDepositC2S(blockPos, inputAmount));
                                onClose();
                            }
                        })
                .bounds(width / 2 - 110, 160, 100, 20)
                .build());

        // 取款按钮
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.withdraw"),
                        b -> {
                            if (inputAmount > 0) {
                                // Withdraw follows the same rule and uses the same amount field as
                                // deposit.
                                PacketDistributor.sendToServer(new BankWithdrawC2S(blockPos, inputAmount));
                                onClose();
                            }
                        })
                .bounds(width / 2 + 10, 160, 100, 20)
                .build());

        // 快捷金额按钮
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.preset.100"),
                        b -> amountField.setValue("100"))
                .bounds(width / 2 - 120, 190, 50, 18)
                .build());
        // Each preset writes its amount into the field, and the responder then updates
        // inputAmount, so presets and typed values share one path.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.preset.1k"),
                        b -> amountField.setValue("1000"))
                .bounds(width / 2 - 65, 190, 50, 18)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.preset.10k"),
                        b -> amountField.setValue("10000"))
                .bounds(width / 2 - 10, 190, 50, 18)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.preset.100k"),
                        b -> amountField.setValue("100000"))
                .bounds(width / 2 + 45, 190, 50, 18)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.preset.1m"),
                        b -> amountField.setValue("1000000"))
                .bounds(width / 2 + 100, 190, 50, 18)
                .build());
    }

    /**
     * The hire tab has a single button that asks the server to hire a banker for this block
     * position. No citizen is chosen on this screen.
     */
    private void initHireTab() {
        // 雇佣按钮
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.bank.hire_banker"),
                        b -> {
                            PacketDistributor.sendToServer(new HireBankerC2S(blockPos));
                            onClose();
                        })
                .bounds(width / 2 - 50, 130, 100, 20)
                .build());
    }

    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // 渲染银行等级
        guiGraphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.bank.level_title", bankLevel),
                width / 2, 38, 0xFFD700);

        // Any tab value other than 0 or 1 shows the hire tab's text.
        if (currentTab == 0) {
            renderAccountTab(guiGraphics);
        } else if (currentTab == 1) {
            renderStaffTab(guiGraphics);
        } else {
            renderHireTab(guiGraphics);
        }
    }

    /**
     * Text positions line up with initAccountTab's widgets. The amount label at y 135 sits left of
     * the field at y 130, and the note at y 215 falls below the preset row at y 190.
     */
    private void renderAccountTab(GuiGraphics guiGraphics) {
        // 玩家账户信息
        guiGraphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.bank.your_account")
                        .withStyle(style -> style.withColor(0xFFAA00)),
                width / 2, 82, 0xFFFFFF);

        // formatMoney shortens large balances, e.g. 1,500,000 shows as 1.50M.
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.bank.balance",
                        formatMoney(playerBalance)),
                width / 2 - 100, 100, 0xFFFFFF, false);

        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.bank.interest_rate",
                        interestRate),
                width / 2 - 100, 112, 0xCCCCCC, false);

        // 输入框标签
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.bank.amount_label"),
                width / 2 - 100, 135, 0xAAAAAA, false);

        // 说明文字
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.bank.max_carry"),
                width / 2 - 100, 215, 0x888888, false);
    }

    private void renderStaffTab(GuiGraphics guiGraphics) {
        // 标题
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.bank.staff_title", currentBankers.size()),
                width / 2 - 80, 80, theme.textPrimaryColor, false);

        // With no bankers, only a notice is drawn.
        if (currentBankers.isEmpty()) {
            guiGraphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.bank.no_bankers"),
                    width / 2 - 70, 110, 0x888888, false);
        } else {
            // 显示银行家信息
            int startIdx = bankerScrollOffset * BANKERS_PER_PAGE;
            // Slice for the current page: offset 2 with 12 bankers gives indices 10 and 11.
            int endIdx = Math.min(startIdx + BANKERS_PER_PAGE, currentBankers.size());

            for (int i = startIdx; i < endIdx; i++) {
                OpenBankScreenS2C.WorkerData banker = currentBankers.get(i);
                int displayIdx = i - startIdx;
                int y = 100 + displayIdx * 22;

                // 银行家名字
                Component status = banker.onDuty() ?
                        Component.translatable("screen.intelligentvillagers.bank.on_duty")
                                .withStyle(style -> style.withColor(0x55FF55)) :
                        Component.translatable("screen.intelligentvillagers.bank.off_duty");

                // Each 22-pixel row starting at y=100 shows the name in gold (§6), the transaction
                // count in the middle column and the duty status at the right, with on-duty in
                // green.
                guiGraphics.drawString(font,
                        "§6" + banker.workerName(),
                        width / 2 - 140, y, 0xFFFFFF, false);

                // 事务处理数
                guiGraphics.drawString(font,
                        Component.translatable("screen.intelligentvillagers.bank.transactions",
                                banker.transactionsProcessed()),
                        width / 2, y, 0xCCCCCC, false);

                // 状态
                guiGraphics.drawString(font,
                        status,
                        width / 2 + 110, y, 0xFFFFFF, false);
            }

            // 分页信息
            if (currentBankers.size() > BANKERS_PER_PAGE) {
                // The hint shows the total staff count and appears only when there are more than
                // five bankers.
                guiGraphics.drawString(font,
                        Component.translatable("screen.intelligentvillagers.bank.scroll_for_more",
                                currentBankers.size()),
                        width / 2 - 60, height - 55, 0x888888, false);
            }
        }
    }

    private void renderHireTab(GuiGraphics guiGraphics) {
        // 显示当前银行家数量
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.bank.hire_capacity",
                        currentBankers.size(), getMaxBankers()),
                width / 2 - 100, 90, theme.textPrimaryColor, false);

        // 说明
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.bank.hire_hint"),
                width / 2 - 140, 110, 0xAAAAAA, false);
    }

    /**
     * Capacity starts at two and grows by two per bank level: level 1 gives 2, level 3 gives 6. It
     * is used only for the hire tab text.
     */
    private int getMaxBankers() {
        // 根据银行等级计算最大银行家数量
        return 2 + (bankLevel - 1) * 2;
    }

    /**
     * Shortens amounts: 1,500,000 becomes "1.50M" and 2,500 becomes "2.5K". Values under 1,000,
     * including negatives, are printed whole. String.format uses the default locale, so the
     * decimal separator can differ.
     */
    private String formatMoney(long amount) {
        if (amount >= 1000000) {
            return String.format("%.2fM", amount / 1000000.0);
        } else if (amount >= 1000) {
            return String.format("%.1fK", amount / 1000.0);
        } else {
            return String.valueOf(amount);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (currentTab == 1) { // 员工标签
            // Highest page index from integer division: 12 bankers give (12 - 1) / 5 = 2. An empty
            // list gives 0 once the max is applied.
            int maxOffset = Math.max(0, (currentBankers.size() - 1) / BANKERS_PER_PAGE);

            if (scrollY > 0 && bankerScrollOffset > 0) {
                bankerScrollOffset--;
            } else if (scrollY < 0 && bankerScrollOffset < maxOffset) {
                bankerScrollOffset++;
            }
            // On the staff tab the scroll is always consumed, even at either end. No init call is
            // needed because renderStaffTab reads the offset each frame.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the game keeps running behind it.
        return false;
    }

    // 处理文本输入
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the amount field has focus, every key is consumed here and never reaches the
        // parent screen. Esc (GLFW key code 256) only removes focus instead of closing the screen.
        if (amountField != null && amountField.isFocused()) {
            if (keyCode == 256) { // ESC
                amountField.setFocused(false);
                return true;
            }
            if (amountField.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (amountField != null && amountField.isFocused()) {
            // Typed characters go to the field only while it has focus; otherwise the parent
            // handles them.
            return amountField.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
