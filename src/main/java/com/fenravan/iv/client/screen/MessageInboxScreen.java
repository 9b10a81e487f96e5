/*
 * Shows the local player's diplomacy inbox as a container screen. The message list is fetched once
 * in the constructor from the MessageManager for the player's UUID, then drawn as scrollable rows
 * with sender, subject, shortened content and time. Holding the left button over a row during
 * render selects it and marks it read. Four buttons delete, mark read, accept or reject the
 * selected message; each sends a packet to the server and updates the local list or message so the
 * view changes at once. Row height and visible count are worked out in render and shared with
 * mouseScrolled through visibleRows.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.util.RenderSanitizer;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.MessageManager;
import com.fenravan.iv.net.c2s.diplomacy.DeleteMessageC2S;
import com.fenravan.iv.net.c2s.diplomacy.MarkMessageReadC2S;
import com.fenravan.iv.net.c2s.diplomacy.RespondToPeaceRequestC2S;
import com.fenravan.iv.world.inventory.MessageInboxMenu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class MessageInboxScreen extends AbstractContainerScreen<MessageInboxMenu> {

    /**
     * Formats message timestamps, passed to Date as milliseconds, into day, month, year and
     * 24-hour time.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * -1 means no selection; every action checks the index against the list size before using it.
     */
    private int selectedMessageIndex = -1;
    private int scrollOffset = 0;
    /**
     * Count of rows that fit, recomputed on every render; 5 is only used if scrolling happens
     * before the first frame.
     */
    private int visibleRows = 5;

    private List<MessageManager.Message> messages;

    public MessageInboxScreen(MessageInboxMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        if (Minecraft.getInstance().player != null) {
            this.messages = DiplomacyManager.getMessageManager().getMessages(Minecraft.getInstance().player.getUUID());
        }
    }

    @Override
    protected void init() {
        // Sizes must be set before super.init, which centers the screen by computing leftPos and
        // topPos from imageWidth and imageHeight.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);

        super.init();

        int pad = (int) (this.imageWidth * 0.025);
        // The button row sits 10% of the panel height above its bottom edge.
        int buttonY = this.topPos + this.imageHeight - (int) (this.imageHeight * 0.10);
        // Four buttons share the width with five pad gaps: at imageWidth 400, pad is 10 and btnW
        // is (400 − 50) / 4 truncated to 87, so buttons start at leftPos + 10, 107, 204 and 301.
        int btnW = (int) ((this.imageWidth - pad * 5) / 4.0);
        int btnH = 20;

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.message_inbox.delete"), button -> {
            deleteSelectedMessage();
        }).bounds(this.leftPos + pad, buttonY, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.message_inbox.mark_read"), button -> {
            markSelectedAsRead();
        }).bounds(this.leftPos + pad * 2 + btnW, buttonY, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.message_inbox.accept"), button -> {
            acceptPeaceRequest();
        }).bounds(this.leftPos + pad * 3 + btnW * 2, buttonY, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.message_inbox.reject"), button -> {
            rejectPeaceRequest();
        }).bounds(this.leftPos + pad * 4 + btnW * 3, buttonY, btnW, btnH).build());
    }

    private void deleteSelectedMessage() {
        if (selectedMessageIndex >= 0 && selectedMessageIndex < messages.size()) {
            MessageManager.Message msg = messages.get(selectedMessageIndex);
            PacketDistributor.sendToServer(new DeleteMessageC2S(msg.getId()));
            // The server is told first; then the local row is dropped and the selection cleared,
            // since the old index would now point at the next message.
            messages.remove(selectedMessageIndex);
            selectedMessageIndex = -1;
        }
    }

    private void markSelectedAsRead() {
        if (selectedMessageIndex >= 0 && selectedMessageIndex < messages.size()) {
            MessageManager.Message msg = messages.get(selectedMessageIndex);
            // Only unread messages send a packet, so reselecting a row does not resend; markAsRead
            // updates the local row right away.
            if (!msg.isRead()) {
                PacketDistributor.sendToServer(new MarkMessageReadC2S(msg.getId()));
                msg.markAsRead();
            }
        }
    }

    private void acceptPeaceRequest() {
        if (selectedMessageIndex >= 0 && selectedMessageIndex < messages.size()) {
            MessageManager.Message msg = messages.get(selectedMessageIndex);
            // Only peace requests react, and for other types accept and reject do nothing.
            // Accepting closes the screen, while rejecting removes the row and keeps it open.
            if (msg.getType() == MessageManager.MessageType.PEACE_REQUEST) {
                PacketDistributor.sendToServer(new RespondToPeaceRequestC2S(msg.getFrom(), true));
                onClose();
            }
        }
    }

    private void rejectPeaceRequest() {
        if (selectedMessageIndex >= 0 && selectedMessageIndex < messages.size()) {
            MessageManager.Message msg = messages.get(selectedMessageIndex);
            if (msg.getType() == MessageManager.MessageType.PEACE_REQUEST) {
                PacketDistributor.sendToServer(new RespondToPeaceRequestC2S(msg.getFrom(), false));
                messages.remove(selectedMessageIndex);
                selectedMessageIndex = -1;
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x0 = this.leftPos;
        int y0 = this.topPos;
        int x1 = x0 + this.imageWidth;
        int y1 = y0 + this.imageHeight;
        // Background first, then a 2-pixel border on all four sides, then a translucent header
        // band 8% of the panel height tall.
        graphics.fill(x0, y0, x1, y1, 0xC0101010);
        graphics.fill(x0, y0, x1, y0 + 2, 0xFFAAA500);
        graphics.fill(x0, y1 - 2, x1, y1, 0xFFAAA500);
        graphics.fill(x0, y0, x0 + 2, y1, 0xFFAAA500);
        graphics.fill(x1 - 2, y0, x1, y1, 0xFFAAA500);

        int headerH = (int) (this.imageHeight * 0.08);
        graphics.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 2 + headerH, 0x60AAA500);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and buttons first, so the title and list below are
        // drawn over them.
        super.render(graphics, mouseX, mouseY, partialTick);

        int pad = (int) (this.imageWidth * 0.025);
        int headerH = (int) (this.imageHeight * 0.08);

        Component title = Component.translatable("screen.intelligentvillagers.message_inbox.title");
        int centerX = this.leftPos + this.imageWidth / 2;
        int titleW = font.width(title);
        // The title is centered horizontally and vertically inside the header band, just below the
        // 2-pixel border.
        int titleY = this.topPos + 2 + (headerH - font.lineHeight) / 2;
        graphics.drawString(font, title, centerX - titleW / 2, titleY, 0xFFD700, true);

        int listY = this.topPos + 2 + headerH + pad;
        // The list stops 16% of the panel height above the bottom, above the button row at 10%,
        // leaving a line for the scroll hint.
        int listBottom = this.topPos + this.imageHeight - (int) (this.imageHeight * 0.16);
        int listH = listBottom - listY;

        // Rows are 13% of the panel height but at least 36 pixels, enough for text lines at y, y +
        // 10 and y + 20. With imageHeight 300 and pad 10: headerH is 24, listY is topPos + 36,
        // listBottom is topPos + 252, listH is 216 and itemH is 39, so 5 rows fit.
        int itemH = (int) (this.imageHeight * 0.13);
        if (itemH < 36) itemH = 36;
        int maxVisible = listH / itemH;
        // Stored for mouseScrolled, which clamps the scroll offset using this count.
        visibleRows = maxVisible;

        if (messages.isEmpty()) {
            graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.message_inbox.no_messages").getString(),
                this.leftPos + pad, listY, 0xFFFFFF);
        } else {
            // Only rows from scrollOffset to scrollOffset + maxVisible − 1 are drawn, cut short at
            // the end of the list.
            for (int i = scrollOffset; i < Math.min(messages.size(), scrollOffset + maxVisible); i++) {
                MessageManager.Message msg = messages.get(i);
                int y = listY + (i - scrollOffset) * itemH;

                boolean selected = (i == selectedMessageIndex);
                boolean unread = !msg.isRead();
                // For the row tint, selection takes precedence over unread, and unread over read.
                int bgColor = selected ? 0x88FFFF00 : (unread ? 0x44FFFFFF : 0x22FFFFFF);
                graphics.fill(this.leftPos + pad, y - 2, this.leftPos + this.imageWidth - pad, y + itemH - 4, bgColor);

                String icon = getMessageIcon(msg.getType());
                graphics.drawString(font, icon, this.leftPos + pad + 5, y, 0xFFFFFF);

                int textX = this.leftPos + pad + 22;

                String senderName = RenderSanitizer.clean(DiplomacyManager.getPlayerName(msg.getFrom()));
                graphics.drawString(font, (unread ? "§l" : "") + "§e" + senderName, textX, y, 0xFFFFFF);

                graphics.drawString(font, "§7" + RenderSanitizer.clean(msg.getSubject()), textX, y + 10, 0xFFFFFF);

                String content = RenderSanitizer.clean(msg.getContent());
                int maxChars = (int) (this.imageWidth * 0.12);
                if (maxChars < 30) maxChars = 30;
                if (content.length() > maxChars) {
                    // Content is cut by code points, not chars, so a surrogate pair is never
                    // split; maxChars is 12% of the panel width but at least 30. With maxChars 48,
                    // a 60-code-point text keeps 45 code points plus "..." for 48.
                    int[] cps = content.codePoints().limit(Math.max(0, maxChars - 3)).toArray();
                    content = new String(cps, 0, cps.length) + "...";
                }
                graphics.drawString(font, "§8" + content, textX, y + 20, 0xFFFFFF);

                String time = DATE_FORMAT.format(new Date(msg.getTimestamp()));
                int timeW = font.width(time);
                // The time is right-aligned 5 pixels inside the row's right margin, using its
                // measured width.
                graphics.drawString(font, "§7" + time, this.leftPos + this.imageWidth - pad - timeW - 5, y, 0xFFFFFF);

                // Selection is polled in render rather than handled in a click event, so each
                // frame the left button is held over a row, that row becomes selected, and an
                // unread one is marked read at once.
                if (mouseX >= this.leftPos + pad && mouseX <= this.leftPos + this.imageWidth - pad
                        && mouseY >= y - 2 && mouseY <= y + itemH - 4) {
                    if (minecraft != null && minecraft.mouseHandler.isLeftPressed()) {
                        selectedMessageIndex = i;
                        if (unread) markSelectedAsRead();
                    }
                }
            }
        }

        // The hint appears only when the list holds more messages than fit.
        if (messages.size() > maxVisible) {
            graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.message_inbox.scroll_hint").getString(),
                this.leftPos + pad, listBottom + 2, 0xFFFFFF);
        }
    }

    private String getMessageIcon(MessageManager.MessageType type) {
        // The switch covers every MessageType with no default, so each type gets a colored symbol
        // and a new enum constant must be added here for this to compile.
        return switch (type) {
            case WAR_DECLARATION -> "§c⚔";
            case PEACE_REQUEST -> "§a☮";
            case PEACE_ACCEPTED -> "§a✓";
            case PEACE_REJECTED -> "§c✗";
            case TRIBUTE -> "§6$";
            case ALLY_REQUEST -> "§b⚑";
            case ALLY_HELP_REQUEST -> "§e!";
            case GENERAL -> "§7✉";
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Uses the visible row count from the last render, so the last reachable offset matches
        // what fits on screen.
        int maxScroll = Math.max(0, messages.size() - visibleRows);
        // Scrolling up gives a positive deltaY and lowers the offset; the int cast drops
        // fractions, so a delta below 1 moves nothing. With 12 messages and 5 visible rows the
        // offset stays within 0 to 7, and the event is always reported as handled.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) deltaY));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
