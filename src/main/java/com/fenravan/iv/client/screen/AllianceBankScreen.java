/*
 * Shows the player's alliance bank: its balance, the player's rank and daily budget, and a
 * scrollable list of member budgets. Deposit, withdraw and set-budget requests go to the server as
 * AllianceBankActionC2S packets. The member list is built once in the constructor from client-side
 * alliance data, while balance, rank and budgets in the header are read fresh every frame. render
 * and mouseClicked share the same row geometry, and the selected row is an index into the sorted
 * member list. The leader-only budget box exists only when init finds the player leading the
 * alliance, and parseBudget treats its absence as no value.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.AllianceBankActionC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ecran de gestion de la banque d'alliance.
 * Permet de deposer/retirer des pieces et de voir/modifier les budgets.
 */
public class AllianceBankScreen extends Screen {
    /**
     * Screen shown again by onClose, so leaving the bank returns to the menu it was opened from.
     */
    private final Screen previousScreen;
    
    private static final int UI_WIDTH = 500;
    private static final int UI_HEIGHT = 400;
    /**
     * Top-left corner of the centred 500x400 panel, set in init; every widget and row position is
     * an offset from it.
     */
    private int screenX = 0;
    private int screenY = 0;
    
    private EditBox amountInput;
    private EditBox budgetInput;
    /**
     * Index of the first member drawn in the list; only mouseScrolled changes it.
     */
    private int scrollOffset = 0;
    /**
     * Index into memberEntries of the row chosen for a budget change, or -1 when none; it counts
     * over the whole sorted list, not the visible rows.
     */
    private int selectedMemberIndex = -1;
    
    /**
     * Filled by loadMembers from the constructor only; init and render don't rebuild it, so it
     * reflects the alliance as it was when the screen opened.
     */
    private List<MemberEntry> memberEntries = new ArrayList<>();
    
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL_BG = 0xFF1A1A1A;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_SELECTED = 0xFF00AA00;
    
    /**
     * Snapshot of one member's rank and budget for the list, taken when the list is built.
     */
    private record MemberEntry(UUID uuid, String name, AllianceRank rank, long budget) {}
    
    public AllianceBankScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.alliance_bank.title"));
        this.previousScreen = previousScreen;
        loadMembers();
    }
    
    /**
     * Leaves the list empty when there is no player or the player has no alliance.
     */
    private void loadMembers() {
        memberEntries.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        if (alliance == null) {
            return;
        }
        
        for (UUID memberId : alliance.getMembers()) {
            AllianceRank rank = alliance.getMemberRank(memberId);
            long budget = alliance.getMemberBudget(memberId);
            // Only the local player's name is known here; every other member is labelled with the
            // first 8 characters of the UUID string, e.g. a UUID beginning 3f2a91c0-... shows as
            // 3f2a91c0.
            String name = memberId.equals(mc.player.getUUID()) 
                ? mc.player.getName().getString() 
                : memberId.toString().substring(0, 8);
            memberEntries.add(new MemberEntry(memberId, name, rank, budget));
        }
        
        // Ascending by rank level, so the lowest getLevel value comes first; List.sort is stable,
        // so equal levels keep the order getMembers returned.
        memberEntries.sort((a, b) -> Integer.compare(a.rank.getLevel(), b.rank.getLevel()));
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Centres the panel; e.g. an 854x480 GUI gives screenX 177 and screenY 40.
        screenX = (width - UI_WIDTH) / 2;
        screenY = (height - UI_HEIGHT) / 2;
        
        int inputY = screenY + 80;
        amountInput = new EditBox(font, screenX + 20, inputY, 100, 18, 
            Component.translatable("screen.intelligentvillagers.alliance_bank.amount"));
        amountInput.setMaxLength(15);
        amountInput.setValue("100");
        // Only digits or empty text can be typed, so parseAmount sees either an empty string or a
        // whole number of at most 15 digits, which always fits in a long.
        amountInput.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
        addRenderableWidget(amountInput);
        
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.alliance_bank.deposit"), btn -> handleDeposit())
            .bounds(screenX + 130, inputY - 1, 90, 20).build());
        
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.alliance_bank.withdraw"), btn -> handleWithdraw())
            .bounds(screenX + 230, inputY - 1, 90, 20).build());
        
        Minecraft mc = Minecraft.getInstance();
        AllianceManager.Alliance alliance = mc.player != null 
            ? DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID()) 
            : null;
        // Leadership is checked against getLeader once per init; the budget box and its button
        // exist only for the leader, so budgetInput stays null for everyone else.
        boolean isKing = alliance != null && alliance.getLeader().equals(mc.player.getUUID());
        
        if (isKing) {
            budgetInput = new EditBox(font, screenX + 350, screenY + UI_HEIGHT - 75, 80, 18,
                Component.translatable("screen.intelligentvillagers.alliance_bank.budget"));
            budgetInput.setMaxLength(15);
            budgetInput.setValue("1000");
            budgetInput.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
            addRenderableWidget(budgetInput);
            
            addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.alliance_bank.set_budget"), btn -> handleSetBudget())
                .bounds(screenX + 350, screenY + UI_HEIGHT - 52, 100, 20).build());
        }
        
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.alliance_bank.back"), btn -> onClose())
            .bounds(screenX + UI_WIDTH / 2 - 40, screenY + UI_HEIGHT - 30, 80, 20).build());
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render doesn't call super.render, so this dimming, the panel fill and the widget loop at
        // the end take the place of the default background and widget drawing.
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        
        graphics.fill(screenX, screenY, screenX + UI_WIDTH, screenY + UI_HEIGHT, COLOR_BG);
        
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.header"), screenX + UI_WIDTH / 2, screenY + 10, COLOR_TITLE);
        
        Minecraft mc = Minecraft.getInstance();
        AllianceManager.Alliance alliance = mc.player != null 
            ? DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID()) 
            : null;
        
        // Without an alliance only the message and the widgets are drawn; returning here also
        // keeps the code below from reading ranks and budgets of a null alliance.
        if (alliance == null) {
            graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.no_alliance"), screenX + UI_WIDTH / 2, screenY + 50, 0xFF5555);
            for (Renderable widget : this.renderables) {
                widget.render(graphics, mouseX, mouseY, partialTick);
            }
            return;
        }
        
        long balance = alliance.getBankBalance();
        AllianceRank myRank = alliance.getMemberRank(mc.player.getUUID());
        // Non-leaders see their total and remaining daily budget side by side, each abbreviated by
        // formatAmount.
        long myRemaining = alliance.getMemberRemainingBudget(mc.player.getUUID());
        long myBudget = alliance.getMemberBudget(mc.player.getUUID());
        boolean isKing = myRank == AllianceRank.KING;
        
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.balance", formatAmount(balance)), screenX + 20, screenY + 35, COLOR_TEXT, false);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.your_rank", myRank.getDisplayName()), screenX + 20, screenY + 50, COLOR_TEXT, false);
        
        if (!isKing) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.daily_budget", formatAmount(myBudget), formatAmount(myRemaining)), screenX + 200, screenY + 50, COLOR_TEXT, false);
        } else {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.unlimited_access"), screenX + 200, screenY + 50, 0x55FF55, false);
        }
        
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.amount_label"), screenX + 20, screenY + 67, 0xAAAAAA, false);
        
        graphics.fill(screenX + 10, screenY + 110, screenX + UI_WIDTH - 10, screenY + UI_HEIGHT - 90, COLOR_PANEL_BG);
        
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.members_budgets"), screenX + 15, screenY + 115, 0xAAAAAA, false);
        
        // Rows are 28 pixels apart starting 130 below the panel top and stop once a row would
        // start at or past 300, so at most 7 rows show (starting at offsets 130 to 298);
        // mouseClicked repeats this geometry and must stay in step with it.
        int y = screenY + 130;
        int itemHeight = 28;
        for (int i = scrollOffset; i < memberEntries.size() && y < screenY + UI_HEIGHT - 100; i++, y += itemHeight) {
            MemberEntry entry = memberEntries.get(i);
            boolean isSelected = i == selectedMemberIndex;
            boolean isHovered = mouseX >= screenX + 15 && mouseX <= screenX + UI_WIDTH - 15 
                && mouseY >= y && mouseY <= y + itemHeight - 2;
            
            // Selection wins over hover; the bottom 2 pixels of each 28-pixel slot stay unfilled
            // as a gap between rows.
            int bgColor = isSelected ? COLOR_SELECTED : (isHovered ? 0xFF333333 : 0xFF222222);
            graphics.fill(screenX + 15, y, screenX + UI_WIDTH - 15, y + itemHeight - 2, bgColor);
            
            String rankEmoji = entry.rank.getEmoji();
            graphics.drawString(font, rankEmoji + " " + entry.name, screenX + 20, y + 5, COLOR_TEXT, false);
            
            if (entry.rank == AllianceRank.KING) {
                graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.unlimited"), screenX + 200, y + 5, 0x55FF55, false);
            } else {
                graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.budget_display", formatAmount(entry.budget)), screenX + 200, y + 5, COLOR_TEXT, false);
            }
            
            // Marks the local player's own row.
            boolean isSelf = entry.uuid.equals(mc.player.getUUID());
            if (isSelf) {
                graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.you"), screenX + UI_WIDTH - 60, y + 5, 0x888888, false);
            }
        }
        
        if (isKing) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_bank.budget_for_member"), screenX + 350, screenY + UI_HEIGHT - 88, 0xAAAAAA, false);
        }
        
        // Widgets are drawn last so buttons and edit boxes sit above the panel fills.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    /**
     * Abbreviates with one decimal: 1_500_000 gives 1.5M, 2_500 gives 2.5K, 999 stays 999.
     * String.format uses the default locale, so the decimal separator can be a comma, and negative
     * values are printed in full.
     */
    private String formatAmount(long amount) {
        if (amount >= 1_000_000) return String.format("%.1fM", amount / 1_000_000.0);
        if (amount >= 1_000) return String.format("%.1fK", amount / 1000.0);
        return String.valueOf(amount);
    }
    
    private void handleDeposit() {
        long amount = parseAmount();
        // An empty box parses as 0, and zero is rejected too, so only a positive amount reaches
        // the server; deposits and withdrawals name no target member.
        if (amount <= 0) return;
        
        PacketDistributor.sendToServer(new AllianceBankActionC2S(
            AllianceBankActionC2S.Action.DEPOSIT, amount, null));
    }
    
    private void handleWithdraw() {
        long amount = parseAmount();
        if (amount <= 0) return;
        
        PacketDistributor.sendToServer(new AllianceBankActionC2S(
            AllianceBankActionC2S.Action.WITHDRAW, amount, null));
    }
    
    private void handleSetBudget() {
        // A selected row is required first; without one the player gets a chat message and nothing
        // is sent.
        if (selectedMemberIndex < 0 || selectedMemberIndex >= memberEntries.size()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.alliance_bank.select_member_first"), false);
            }
            return;
        }
        
        long budget = parseBudget();
        // -1 means no budget box or empty text; a budget of 0 is accepted and sent, unlike deposit
        // and withdraw amounts.
        if (budget < 0) return;
        
        MemberEntry entry = memberEntries.get(selectedMemberIndex);
        PacketDistributor.sendToServer(new AllianceBankActionC2S(
            AllianceBankActionC2S.Action.SET_BUDGET, budget, entry.uuid));
    }
    
    /**
     * Returns 0 for empty or unparsable text, which the deposit and withdraw handlers read as no
     * amount.
     */
    private long parseAmount() {
        try {
            return Long.parseLong(amountInput.getValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    private long parseBudget() {
        // budgetInput is null for anyone who was not the leader when init ran.
        if (budgetInput == null) return -1;
        try {
            return Long.parseLong(budgetInput.getValue().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks on a visible row select it and are consumed before widgets see them; other
        // clicks go to the base Screen so buttons and edit boxes still work.
        if (button == 0) {
            int y = screenY + 130;
            int itemHeight = 28;
            for (int i = scrollOffset; i < memberEntries.size() && y < screenY + UI_HEIGHT - 100; i++, y += itemHeight) {
                if (mouseX >= screenX + 15 && mouseX <= screenX + UI_WIDTH - 15 
                    && mouseY >= y && mouseY <= y + itemHeight - 2) {
                    selectedMemberIndex = i;
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down stops once scrollOffset reaches size minus 5, e.g. 8 members allow
        // offsets 0 to 3; with 5 or fewer members the list never moves down. The event is always
        // reported as handled.
        if (scrollY > 0 && scrollOffset > 0) {
            scrollOffset--;
        } else if (scrollY < 0 && scrollOffset < memberEntries.size() - 5) {
            scrollOffset++;
        }
        return true;
    }
    
    @Override
    public void onClose() {
        // Returns to the screen this one was opened from rather than to the game.
        Minecraft.getInstance().setScreen(previousScreen);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a box has focus every key is consumed: Escape only removes focus instead of
        // closing the screen, and keys the box doesn't use are still reported as handled so they
        // never reach the base Screen.
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            if (keyCode == 256) { // ESCAPE
                focusedInput.setFocused(false);
                return true;
            }
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go straight to the focused box, whose digit filter then decides whether
        // they are kept.
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    /**
     * Checks the amount box first, then the leader-only budget box, which may be null.
     */
    private EditBox getFocusedEditBox() {
        if (amountInput != null && amountInput.isFocused()) return amountInput;
        if (budgetInput != null && budgetInput.isFocused()) return budgetInput;
        return null;
    }
}
