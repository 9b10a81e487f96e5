/*
 * Collects a tribute amount and an optional note for the player the menu targets, sends both to
 * the server in one packet and closes. init sizes the panel from the window and lays out two text
 * boxes and a send button. renderBg paints the panel layers, and render draws the title,
 * recipient, labels and hint after the widgets. Key and character input goes to whichever box has
 * focus before any container handling, so typing is not read as screen shortcuts.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.diplomacy.SendTributeC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.TributePaymentMenu;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 支付 Tribut 屏幕 — 深色 UI，含金额和留言输入框.
 */
public class TributePaymentScreen extends AbstractContainerScreen<TributePaymentMenu> {

	/**
	 * Both boxes are created in init; getFocusedEditBox null-checks them so input handling works
	 * even when they do not exist yet.
	 */
	private EditBox amountBox;
	private EditBox messageBox;

	public TributePaymentScreen(TributePaymentMenu menu, Inventory playerInv, Component title) {
		super(menu, playerInv, title);
	}

	@Override
	protected void init() {
		// The size must be set before super.init(), which centres the panel by computing
		// leftPos/topPos from imageWidth/imageHeight; setting it afterwards would misplace the
		// panel.
		this.imageWidth = UIConstants.dynamicWidth(this.width);
		this.imageHeight = UIConstants.dynamicHeight(this.height);
		super.init();

		int padding = 15;
		int centerX = this.leftPos + this.imageWidth / 2;
		int contentTop = this.topPos + 32;
		// For imageWidth 300 the fields are 300 - 30 - 100 = 170 px wide and start 105 px from the
		// panel edge, which leaves room for the labels that render draws at labelX.
		int fieldWidth = this.imageWidth - padding * 2 - 100;
		int labelX = this.leftPos + padding;
		int fieldX = this.leftPos + padding + 90;

		// Amount input
		this.amountBox = new EditBox(this.font, fieldX, contentTop + 40, fieldWidth, 18,
				Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.tribute_payment.betrag")));
		// The starting value "0" is rejected by sendTribute as not positive, so the player must
		// enter an amount; 15 digits stay below Long.MAX_VALUE (19 digits), so all-digit input
		// never overflows the parse.
		this.amountBox.setValue("0");
		this.amountBox.setMaxLength(15);
		this.addRenderableWidget(this.amountBox);

		// Message input
		this.messageBox = new EditBox(this.font, fieldX, contentTop + 70, fieldWidth, 18,
				Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.tribute_payment.nachricht")));
		this.messageBox.setValue("");
		this.messageBox.setMaxLength(200);
		this.addRenderableWidget(this.messageBox);

		// Send button
		int btnW = 120;
		// The button's top is 43 px above the panel bottom and it is 20 px tall, so it ends inside
		// the inner area that renderBg insets by the padding.
		this.addRenderableWidget(Button.builder(
						Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.tribute_payment.6tribut_senden")),
						b -> this.sendTribute())
				.bounds(centerX - btnW / 2, this.topPos + this.imageHeight - padding - 28,
						btnW, 20)
				.build());
	}

	/**
	 * All validation here is client-side; on bad input a chat message is shown and the screen
	 * stays open so the player can correct it.
	 */
	private void sendTribute() {
		try {
			// An empty box or text such as "12a" throws NumberFormatException, which the catch
			// below reports.
			long amount = Long.parseLong(this.amountBox.getValue());
			if (amount <= 0) {
				net.minecraft.client.Minecraft.getInstance().player.displayClientMessage(
						Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.tribute_payment.cbetrag_muss_grer_als_0_sein")), false);
				return;
			}

			String message = this.messageBox.getValue();
			// Only an empty box is replaced; whitespace-only text is sent as typed.
			if (message.isEmpty()) {
				message = "Tribut";
			}

			PacketDistributor.sendToServer(new SendTributeC2S(
					this.menu.getTargetPlayerUUID(), amount, message));
			// The screen closes only after the packet is sent, never on a validation failure.
			this.onClose();
		} catch (NumberFormatException e) {
			net.minecraft.client.Minecraft.getInstance().player.displayClientMessage(
					Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.tribute_payment.cungltiger_betrag")),
					false);
		}
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		int x = this.leftPos;
		int y = this.topPos;
		int w = this.imageWidth;
		int h = this.imageHeight;
		int padding = 15;

		// Layers from back to front: a translucent dark panel, a grey outline, a gold-tinted
		// header band over the first 28 px, and a darker content area inset by the padding from
		// y+30.
		graphics.fill(x, y, x + w, y + h, 0xC0101010);
		graphics.renderOutline(x, y, w, h, 0xFF444444);
		graphics.fill(x + 1, y + 1, x + w - 1, y + 28, 0x44FFD700);
		graphics.fill(x + padding, y + 30, x + w - padding, y + h - padding, 0xC0202020);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The whole window is dimmed first; super.render then paints the panel and widgets, and
		// the text below is drawn last so it sits on top.
		graphics.fill(0, 0, this.width, this.height, 0x80000000);

		super.render(graphics, mouseX, mouseY, partialTick);

		int padding = 15;
		int centerX = this.leftPos + this.imageWidth / 2;
		int contentTop = this.topPos + 32;
		int labelX = this.leftPos + padding + 4;

		// Title
		Component title = Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.tribute_payment.6ltribut_senden"));
		int titleWidth = this.font.width(title);
		graphics.drawString(this.font, title, centerX - titleWidth / 2, this.topPos + 10, 0xFFD700, false);

		// "An: [PlayerName]"
		Component recipient = Component.literal("§e" + Component.translatable("screen.intelligentvillagers.tribute.to").getString() + " §f"
				+ this.menu.getTargetPlayerName());
		int recipientWidth = this.font.width(recipient);
		graphics.drawString(this.font, recipient, centerX - recipientWidth / 2, contentTop + 10, 0xFFFFFF, true);

		// Labels
		graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tribute.amount_v").getString(), labelX, contentTop + 44, 0xFFFFFF);
		graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tribute.message").getString(), labelX, contentTop + 74, 0xFFFFFF);

		// Hint
		graphics.drawString(this.font,
				"§7" + Component.translatable("screen.intelligentvillagers.tribute.hint_not_enough").getString(),
				labelX, contentTop + 100, 0xFFFFFF);
	}

	/**
	 * Left empty to suppress the default title and inventory labels, because render draws its own
	 * text.
	 */
	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// While a box has focus, ESC only removes focus instead of closing the screen, and every
		// other key is consumed even if the box ignores it, so a key such as the inventory key
		// cannot close the screen mid-typing.
		EditBox focusedInput = this.getFocusedEditBox();
		if (focusedInput != null) {
			if (keyCode == InputConstants.KEY_ESCAPE) {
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
		EditBox focusedInput = this.getFocusedEditBox();
		if (focusedInput != null) {
			return focusedInput.charTyped(codePoint, modifiers);
		}
		return super.charTyped(codePoint, modifiers);
	}

	/**
	 * The amount box is checked first; null means no box has focus, and the key then falls through
	 * to normal screen handling, including ESC to close.
	 */
	private EditBox getFocusedEditBox() {
		if (this.amountBox != null && this.amountBox.isFocused()) {
			return this.amountBox;
		}
		if (this.messageBox != null && this.messageBox.isFocused()) {
			return this.messageBox;
		}
		return null;
	}
}
