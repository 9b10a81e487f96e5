package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.CitizenChatC2S;
import com.fenravan.iv.net.c2s.CitizenFollowToggleC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.inventory.CitizenMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Citizen UI with a three-zone layout.
 * LEFT: Unified player inventory
 * CENTER: Chat history, chat input, action buttons + needs bars
 * RIGHT: Citizen equipment (armor/weapons) + compact inventory grid
 */
public class CitizenScreen extends BaseMachineScreen<CitizenMenu> {
    private EditBox chatInput;
    private net.minecraft.client.gui.components.Button sendButton;
    private net.minecraft.client.gui.components.Button designButton;
    private net.minecraft.client.gui.components.Button followButton;
    private final List<String> chatHistory = new ArrayList<>();
    private final List<FormattedCharSequence> wrappedChatLines = new ArrayList<>();
    private int chatScrollOffset = 0;
    private boolean waitingForResponse = false;
    private int loadingDots = 0;
    private int loadingTicks = 0;
    private CitizenEntity citizen;
    
    private static final int MAX_CHAT_MESSAGES = 20;
    private static final int MAX_CHAT_MESSAGE_CHARS = 2048;
    private static final int CHAT_PADDING = 2;
    private static final int CHAT_SCROLL_LINES_PER_NOTCH = 3;
    
    // Chat area dimensions
    private int chatAreaX;
    private int chatAreaY;
    private int chatAreaWidth;
    private int chatAreaHeight;
    
    public CitizenScreen(CitizenMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }
    
    @Override
    protected void init() {
        // Set dynamic UI size based on game window size
        this.imageWidth = UIConstants.dynamicWidth(width);
        this.imageHeight = UIConstants.dynamicHeight(height);
        
        // Call base init to set up machine screen layout
        super.init();
        
        // Runtime positioning for three-zone layout
        int padding = 15;
        
        // Get citizen entity for data access
        if (minecraft != null && minecraft.level != null) {
            var entity = minecraft.level.getEntity(menu.entityId);
            if (entity instanceof CitizenEntity c) {
                this.citizen = c;
            }
        }
        
        // Calculate zone positions (left zone takes 33% of the inner width, 10px gap before the center zone)
        int leftZoneWidth = (int) ((imageWidth - padding * 2) * 0.33);
        // Absolute screen coordinates (include leftPos), unlike the slot positions below, which
        // are relative to the screen's top-left corner.
        int middleZoneStart = leftPos + padding + leftZoneWidth + 10; // Add 10px gap from label
        int rightZoneStart = leftPos + imageWidth - padding - 162; // 162px wide
        
        // --- LEFT ZONE: Unified Player Inventory (27 main + 9 hotbar slots) ---
        // Slot positions are relative to the screen's top-left corner
        int invX = padding;
        // Must match invY in renderBg, or the slots will not line up with the drawn slot
        // backgrounds.
        int invY = padding + 12 + 4 + 12 + 4; // Matches render
        
        // Main inventory (3 rows x 9 cols) - slots 0-26
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Assumes the menu lists the 36 player slots first (0-35), then 27 citizen
                // inventory slots (36-62), then equipment (63-68). A different menu order would
                // move the wrong slots.
                Slot slot = menu.slots.get(col + row * 9);
                slot.x = invX + 1 + col * 18;
                slot.y = invY + 1 + row * 18;
            }
        }
        // Hotbar (1 row x 9 cols) - slots 27-35
        for (int i = 0; i < 9; i++) {
            Slot slot = menu.slots.get(27 + i);
            slot.x = invX + 1 + i * 18;
            // 58 = 3 rows * 18 + 4 px gap, placing the hotbar just under the main grid.
            slot.y = invY + 58; // 3 rows * 18 + 4 spacing
        }
        
        // --- RIGHT ZONE: Citizen Equipment & Inventory ---
        int rightInvX = imageWidth - padding - 162; // 162px wide
        int rightInvY = padding + 12 + 4; // Top of the equipment area
        
        // Armor & weapons equipment slots (4 armor + 2 weapons = 6 slots) - slots 63-68
        // First, position armor at top
        int equipStartY = padding + 12 + 4;
        int equipSpacing = 18;
        int armorStartY = equipStartY;
        for (int i = 0; i < 4; i++) {
            Slot slot = menu.slots.get(63 + i);
            slot.x = rightInvX;
            slot.y = armorStartY + i * equipSpacing;
        }
        
        // Positioned to the right of armor, starting in the row after the last armor piece
        int weaponsStartX = rightInvX + 22; // 18px slot + 4px spacing
        // Weapons start one row below the fourth armor slot and are shifted 22 px right. Example:
        // armorStartY 31 gives weapon slots at y 103 and 121.
        int weaponsStartY = armorStartY + 4 * equipSpacing;
        menu.slots.get(67).x = weaponsStartX;
        menu.slots.get(67).y = weaponsStartY;
        menu.slots.get(68).x = weaponsStartX;
        menu.slots.get(68).y = weaponsStartY + 18;
        
        // Citizen inventory (3 rows x 9 cols = 27 slots) - slots 36-62, positioned below the equipment
        int rightInvStartY = rightInvY + 110;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                Slot slot = menu.slots.get(36 + col + row * 9);
                slot.x = rightInvX + 1 + col * 18;
                slot.y = rightInvStartY + 1 + row * 18;
            }
        }
        
        // --- CENTER ZONE: Chat Input (between chat history and needs bars) ---
        // Chat history area (renders separately in renderChatHistory)
        chatAreaX = middleZoneStart;
        chatAreaY = topPos + padding + 12 + 4;
        // Width is what remains between the left zone and the fixed 162 px right zone; narrow
        // windows can make it small, which the Math.max(1, ...) guards in wrapping absorb.
        chatAreaWidth = rightZoneStart - middleZoneStart - 10; // 10px gap before right zone labels
        chatAreaHeight = (int) ((imageHeight - padding * 2) * 0.45); // 45% of vertical space
        
        // Chat input field - positioned between chat history and needs bars
        int chatInputY = chatAreaY + chatAreaHeight + 2; // Just below chat history
        // Input width + 2 px gap + 36 px send button = chatAreaWidth - 2, so the button ends just
        // inside the chat area.
        int chatInputWidth = chatAreaWidth - 40; // Leaves room for the send button
        this.chatInput = new EditBox(this.font, chatAreaX, chatInputY, chatInputWidth, 18, 
            Component.translatable("screen.intelligentvillagers.citizen.chat"));
        this.chatInput.setMaxLength(256);
        this.chatInput.setHint(Component.translatable("screen.intelligentvillagers.citizen.chat_hint"));
        this.addRenderableWidget(chatInput);
        
        // Send button next to chat input
        int sendButtonX = chatAreaX + chatInputWidth + 2; // 2px gap after input
        int sendButtonY = chatInputY;
        this.sendButton = net.minecraft.client.gui.components.Button.builder(UITranslationHelper.CommonButtons.send(), b -> sendChatMessage())
            .bounds(sendButtonX, sendButtonY, 36, 18).build();
        this.addRenderableWidget(sendButton);
        
        // Design button (check blueprints) - under chat input
        int buttonY = chatInputY + 20; // 18px input + 2px gap
        // Two equal buttons with a 10 px gap between them fill the chat width; odd remainders are
        // lost to integer division.
        int designButtonWidth = (chatAreaWidth - 10) / 2; // 2 buttons with gap
        this.designButton = net.minecraft.client.gui.components.Button.builder(UITranslationHelper.getButtonText("design"), b -> openBlueprintSelector())
            .bounds(chatAreaX, buttonY, designButtonWidth, 18).build();
        this.addRenderableWidget(designButton);
        
        // Follow button
        boolean isFollowing = this.citizen != null && this.citizen.isFollowing();
        net.minecraft.network.chat.Component followText = isFollowing ? 
            UITranslationHelper.getButtonText("follow_on") : 
            UITranslationHelper.getButtonText("follow_off");
        this.followButton = net.minecraft.client.gui.components.Button.builder(followText, b -> toggleFollow())
            .bounds(chatAreaX + designButtonWidth + 10, buttonY, designButtonWidth, 18).build();
        this.addRenderableWidget(followButton);
        
        // Focus on chat input by default
        setInitialFocus(chatInput);
        // Wrapping depends on chatAreaWidth, which is only known after layout, so history is
        // rewrapped whenever init runs (window resize included).
        rebuildWrappedChatLines();
    }
    
    private void sendChatMessage() {
        String message = chatInput.getValue().trim();
        // Blocks a second send while a reply is pending. The input and send button are disabled
        // below and only re-enabled when addChatMessage receives a message.
        if (!message.isEmpty() && !waitingForResponse) {
            // Add user message to chat
            String youText = Component.translatable("screen.intelligentvillagers.citizen.you_prefix").getString();
            // The section-sign codes give the prefix a gray colour and the message white. They are
            // embedded in the string, so boundChatMessage and wrapping count them as characters.
            addChatMessage("§7" + youText + "§f" + message);
            
            // Send to server
            PacketDistributor.sendToServer(new CitizenChatC2S(menu.entityId, message));
            
            // Clear input and disable until response arrives
            chatInput.setValue("");
            waitingForResponse = true;
            loadingDots = 0;
            loadingTicks = 0;
            sendButton.active = false;
            chatInput.setEditable(false);
        }
    }
    
    private void toggleFollow() {
        if (this.citizen == null) return;
        
        // The label flips at once from the client's local view of the follow state. The entity
        // itself is not changed here, so the label can differ from the server until the state
        // syncs.
        boolean newFollowState = !this.citizen.isFollowing();
        
        // Update button text
        net.minecraft.network.chat.Component newText = newFollowState ? 
            UITranslationHelper.getButtonText("follow_on") : 
            UITranslationHelper.getButtonText("follow_off");
        followButton.setMessage(newText);
        
        // Send to server
        PacketDistributor.sendToServer(new CitizenFollowToggleC2S(menu.entityId, newFollowState));
    }
    
    private void openBlueprintSelector() {
        if (minecraft != null) {
            minecraft.setScreen(new BlueprintSelectorScreen(menu.entityId));
        }
    }
    
    /**
     * Rule: each incoming message resets the scroll to the newest line and ends any wait. Any
     * added message, including the player's own echo, goes through here. That echo is added before
     * waitingForResponse is set, so it does not unlock the input.
     */
    public void addChatMessage(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }

        chatHistory.add(boundChatMessage(message));
        // Drops the oldest messages first so history never holds more than MAX_CHAT_MESSAGES
        // entries; wrapped lines are then rebuilt from what remains.
        while (chatHistory.size() > MAX_CHAT_MESSAGES) {
            chatHistory.remove(0);
        }
        rebuildWrappedChatLines();
        chatScrollOffset = 0;
        if (waitingForResponse) {
            waitingForResponse = false;
            sendButton.active = true;
            chatInput.setEditable(true);
        }
    }

    private int getMaxVisibleLines() {
        // Never returns less than 1, so a very short chat area still shows one line instead of
        // dividing to zero.
        return Math.max(1, (chatAreaHeight - (CHAT_PADDING * 2)) / getChatLineStride());
    }

    private int getChatLineStride() {
        return font.lineHeight + CHAT_PADDING;
    }

    private int getMaxChatScroll() {
        return Math.max(0, wrappedChatLines.size() - getMaxVisibleLines());
    }

    private void rebuildWrappedChatLines() {
        wrappedChatLines.clear();

        // A floor of 1 keeps font.split from getting a zero or negative width when the center zone
        // collapses.
        int wrapWidth = Math.max(1, chatAreaWidth - (CHAT_PADDING * 2));
        for (String message : chatHistory) {
            wrappedChatLines.addAll(font.split(Component.literal(message), wrapWidth));
        }

        // Re-clamps the offset after rewrapping, since the line count can shrink (old messages
        // dropped, width changed) and leave a stale offset past the top.
        chatScrollOffset = Math.max(0, Math.min(chatScrollOffset, getMaxChatScroll()));
    }

    /**
     * Caps each stored message at MAX_CHAT_MESSAGE_CHARS before it is wrapped, so one huge reply
     * cannot flood wrappedChatLines. Messages at or under the cap are returned unchanged.
     */
    private static String boundChatMessage(String message) {
        if (message.length() <= MAX_CHAT_MESSAGE_CHARS) {
            return message;
        }

        // Reserves 3 chars for the "..." suffix so the result is exactly MAX_CHAT_MESSAGE_CHARS
        // long. If the cut would land just after a high surrogate, step back one more so a
        // surrogate pair is never split, giving 2047 chars in that case.
        int end = MAX_CHAT_MESSAGE_CHARS - 3;
        if (Character.isHighSurrogate(message.charAt(end - 1))) {
            end--;
        }

        return message.substring(0, end) + "...";
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle EditBox input when focused
        if (chatInput != null && chatInput.isFocused()) {
            // Enter key sends the message
            if (keyCode == 257) { // GLFW_KEY_ENTER
                sendChatMessage();
                return true;
            }
            
            // Escape key: close the screen
            if (keyCode == 256) { // GLFW_KEY_ESCAPE
                this.onClose();
                return true;
            }
            
            // Route other keys directly to EditBox
            if (chatInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            
            // Swallow remaining keys so they don't reach the parent (prevents inventory close)
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Three-zone layout with semi-opaque frame
        int x = leftPos;
        int y = topPos;
        int padding = 15;
        
        // Main background - semi-transparent dark panel (shows game world behind)
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xC0101010);
        
        // Header strip with subtle highlight
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + 20, 0x44FFD700);
        
        // Border
        g.renderOutline(x, y, imageWidth, imageHeight, 0xFF444444);
        
        // Calculate zone positions
        int leftZoneX = x + padding;
        int leftZoneWidth = (int) ((imageWidth - padding * 2) * 0.33);
        int rightZoneX = x + imageWidth - padding - 162; // Fixed width for right section
        
        // LEFT ZONE - Player Inventory (with label space)
        int invY = y + padding + 12 + 4 + 12 + 4; // Add space for the inventory label
        renderPlayerInventory(g, leftZoneX, invY);
        
        // RIGHT ZONE - Citizen Equipment & Inventory
        int equipY = y + padding + 12 + 4;
        renderEquipmentSlots(g, rightZoneX, equipY);
        
        int rightInvY = equipY + 110; // Citizen inventory positioned lower (matches slot positioning)
        renderCitizenInventory(g, rightZoneX, rightInvY);
        
        // CENTER ZONE - Chat History Background
        g.fill(chatAreaX, chatAreaY, chatAreaX + chatAreaWidth, chatAreaY + chatAreaHeight, 0x80202020);
        
        // Needs bars - below the chat input and action buttons
        int needsBarsY = chatAreaY + chatAreaHeight + 44;
        renderNeedsBars(g, chatAreaX, needsBarsY);
    }
    
    private void renderNeedsBars(GuiGraphics g, int x, int y) {
        // Can be negative when chatAreaWidth is under 70 px, which makes the bar area empty.
        int barWidth = Math.min(80, chatAreaWidth - 70); // Fit within center zone
        int barHeight = 8;
        
        // Get current needs from citizen
        float needFood = 100.0F;
        float needDrink = 100.0F;
        float needHygiene = 100.0F;
        
        if (citizen != null) {
            CitizenNeeds needs = citizen.getCitizenNeeds();
            if (needs != null) {
                needFood = needs.getHunger();
                needDrink = needs.getThirst();
                needHygiene = needs.getHygienePercentage();
            }
        }
        
        // Hunger bar (green to red)
        g.drawString(font, Component.translatable("screen.intelligentvillagers.citizen.hunger").getString(), x, y, 0xCCCCFF, true);
        drawNeedsBar(g, x + 45, y - 1, barWidth, barHeight, (int) needFood, 0xFF00AA00, 0xFFAA0000);
        g.drawString(font, String.format("%.0f%%", needFood), x + barWidth + 48, y, 0xFFFFFF, true);
        
        // Thirst bar (blue to orange)
        y += 12;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.citizen.thirst").getString(), x, y, 0xCCCCFF, true);
        drawNeedsBar(g, x + 45, y - 1, barWidth, barHeight, (int) needDrink, 0xFF0099FF, 0xFFFF6600);
        g.drawString(font, String.format("%.0f%%", needDrink), x + barWidth + 48, y, 0xFFFFFF, true);
        
        // Hygiene bar (light blue to brown)
        y += 12;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.citizen.hygiene").getString(), x, y, 0xCCCCFF, true);
        drawNeedsBar(g, x + 45, y - 1, barWidth, barHeight, (int) needHygiene, 0xFF99CCFF, 0xFF663300);
        g.drawString(font, String.format("%.0f%%", needHygiene), x + barWidth + 48, y, 0xFFFFFF, true);
    }
    
    private void drawNeedsBar(GuiGraphics g, int x, int y, int width, int height, int percentage, int goodColor, int badColor) {
        // Background
        g.fill(x, y, x + width, y + height, 0xFF333333);
        
        // Fill based on percentage
        int fillWidth = (percentage * width) / 100;
        if (fillWidth > 0) {
            // Interpolate color based on percentage (good to bad)
            int barColor = interpolateColor(goodColor, badColor, 100 - percentage);
            g.fill(x, y, x + fillWidth, y + height, barColor);
        }
        
        // Border
        g.fill(x - 1, y - 1, x + width + 1, y, 0xFF888888); // Top
        g.fill(x - 1, y + height, x + width + 1, y + height + 1, 0xFF888888); // Bottom
    }
    
    private int interpolateColor(int color1, int color2, int t) {
        if (t <= 0) return color1;
        if (t >= 100) return color2;
        
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;
        
        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;
        
        // Each channel is interpolated separately with integer math. Example: t = 50 between 0x00
        // and 0xAA gives 0x55.
        int a = a1 + ((a2 - a1) * t / 100);
        int r = r1 + ((r2 - r1) * t / 100);
        int g = g1 + ((g2 - g1) * t / 100);
        int b = b1 + ((b2 - b1) * t / 100);
        
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    protected void renderCitizenInventory(GuiGraphics g, int x, int y) {
        int invWidth = 162; // 9 slots * 18px
        int invHeight = 54; // 3 rows * 18px
        
        // Inventory panel background
        g.fill(x, y, x + invWidth, y + invHeight, 0xC0101010);
        
        // Draw inventory slot grid (visual only - no interaction)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slotX = x + 1 + col * 18;
                int slotY = y + 1 + row * 18;
                // Slot background
                g.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF8B8B8B);
            }
        }
        
        // Label
        g.drawString(font, UITranslationHelper.getButtonText("inventory").getString(), x + 4, y - 10, 0xFFFFFF, true);
    }
    
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        int padding = 15;
        
        // Citizen name at top
        String citizenName = getCitizenName();
        graphics.drawString(font, citizenName, padding, 6, 0xFFFFFF, true);
        
        // Left zone label - player inventory
        graphics.drawString(font, UITranslationHelper.getButtonText("inventory").getString(), padding, padding + 12 + 4, 0xAAAAAA, true);
        
        // Right zone label - "Equipment"
        int rightZoneX = imageWidth - padding - 162;
        graphics.drawString(font, UITranslationHelper.getButtonText("equipment").getString(), rightZoneX, 6, 0xAAAAAA, true);
        
        // Chat history rendering in center zone
        renderChatHistory(graphics);
    }
    
    private void renderChatHistory(GuiGraphics graphics) {
        // Chat area origin relative to the screen's top-left corner
        int chatX = chatAreaX - leftPos;
        int chatY = chatAreaY - topPos;

        int maxLines = getMaxVisibleLines();
        // chatScrollOffset counts lines scrolled up from the newest, so offset 0 pins the view to
        // the bottom. Example: 30 wrapped lines, 10 visible, offset 3 shows lines 17 to 26.
        int startIndex = Math.max(0, wrappedChatLines.size() - maxLines - chatScrollOffset);
        int endIndex = Math.min(wrappedChatLines.size(), startIndex + maxLines);

        graphics.enableScissor(
            chatAreaX + CHAT_PADDING,
            chatAreaY + CHAT_PADDING,
            chatAreaX + chatAreaWidth - CHAT_PADDING,
            chatAreaY + chatAreaHeight - CHAT_PADDING
        );
        // The finally block guarantees the scissor is disabled even if drawing throws, so later UI
        // is not clipped.
        try {
            int yOffset = 0;
            for (int i = startIndex; i < endIndex; i++) {
                graphics.drawString(font, wrappedChatLines.get(i), chatX + CHAT_PADDING, chatY + CHAT_PADDING + yOffset, 0xFFFFFF, true);
                yOffset += getChatLineStride();
            }

            // Show loading indicator while waiting for response.
            renderLoadingIndicator(graphics);
        } finally {
            graphics.disableScissor();
        }
    }
    
    private String getCitizenName() {
        // Try to get citizen name from level
        if (minecraft != null && minecraft.level != null) {
            var entity = minecraft.level.getEntity(menu.entityId);
            if (entity instanceof CitizenEntity citizen) {
                String name = citizen.getCitizenName();
                return name.isEmpty() ? "Citizen" : name;
            }
        }
        return "Citizen";
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        
        // Animate loading dots
        if (waitingForResponse) {
            loadingTicks++;
            // Counts frames, not game ticks, so the dot speed follows the frame rate.
            if (loadingTicks >= 10) { // Update every 10 rendered frames
                loadingTicks = 0;
                loadingDots = (loadingDots + 1) % 4; // Cycle through 0-3 dots
            }
        }
    }
    
    private void renderLoadingIndicator(GuiGraphics graphics) {
        if (!waitingForResponse) return;
        
        // Create loading text with animated dots
        String dots = ".".repeat(loadingDots);
        String typingText = UITranslationHelper.getButtonText("typing").getString();
        String loadingText = "§7" + getCitizenName() + " " + typingText + dots;

        int chatX = chatAreaX - leftPos + CHAT_PADDING;
        // Drawn on the bottom line of the chat area, over whatever history line sits there.
        int chatY = chatAreaY + chatAreaHeight - font.lineHeight - CHAT_PADDING - topPos;
        // Only the first wrapped line is kept so a long name cannot spill below the chat area.
        FormattedCharSequence clipped = font.split(Component.literal(loadingText), Math.max(1, chatAreaWidth - (CHAT_PADDING * 2)))
            .stream()
            .findFirst()
            .orElse(FormattedCharSequence.EMPTY);
        graphics.drawString(font, clipped, chatX, chatY, 0xAAAAAA, true);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Handle scrolling in chat area
        if (mouseX >= chatAreaX && mouseX <= (chatAreaX + chatAreaWidth) &&
            mouseY >= chatAreaY && mouseY <= (chatAreaY + chatAreaHeight)) {

            if (scrollY != 0) {
                int direction = scrollY > 0 ? 1 : -1;
                // Fractional trackpad deltas round up to at least one notch; each notch moves 3
                // lines, clamped to the available scroll.
                int notches = Math.max(1, (int) Math.ceil(Math.abs(scrollY)));
                chatScrollOffset = Math.max(
                    0,
                    Math.min(getMaxChatScroll(), chatScrollOffset + direction * notches * CHAT_SCROLL_LINES_PER_NOTCH)
                );
            }

            return true; // Consume the scroll event
        }

        // Let parent handle other scrolls
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Route character input to EditBox when focused
        if (chatInput != null && chatInput.isFocused()) {
            // Typed characters go only to the input while it has focus and never reach the parent
            // screen's handlers.
            return chatInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
