/*
 * Edits one point of a courier route drafted through TransporterRouteDraftManager: a container
 * position, whether to pick up or deposit there, an amount, and up to nine item filters taken from
 * the main hand. Continuing commits the point and closes the screen so the player can pick the
 * next container. Finishing commits the point and then asks the draft manager to finish the route,
 * which needs canFinish. The committed flag stops a second commit and tells onClose whether a
 * still empty draft should be dropped silently.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.TransporterRouteDraftManager;
import com.fenravan.iv.world.route.RouteModels;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class TransporterRoutePointScreen extends Screen {
	private static final int PANEL_W = 260;
	private static final int PANEL_H = 190;
	private static final int SLOT_SIZE = 18;
	private static final int SLOT_GAP = 4;

	private final BlockPos pos;
	private final int pointIndex;
	private final boolean canFinish;
	/**
	 * Nine slots filled with ItemStack.EMPTY in the constructor, so indices 0 to 8 are always
	 * valid.
	 */
	private final List<ItemStack> filters = new ArrayList<>();

	private int left;
	private int top;
	/**
	 * Holds a RouteModels.Action ordinal; this screen only switches between PICKUP and DEPOSIT.
	 */
	private int action = RouteModels.Action.PICKUP.ordinal();
	/**
	 * Set once the point is stored or the route is cancelled; it blocks later commits and the
	 * silent abort in onClose.
	 */
	private boolean committed;

	private EditBox amountBox;
	private Button actionButton;
	private Button finishButton;

	public TransporterRoutePointScreen(BlockPos pos, int pointIndex, boolean canFinish) {
		super(Component.translatable("iv.ui.transporter_route_point.courier_route"));
		this.pos = pos;
		this.pointIndex = pointIndex;
		this.canFinish = canFinish;
		// Points 0 and 1 default to pickup, and later points default to deposit.
		this.action = pointIndex <= 1 ? RouteModels.Action.PICKUP.ordinal() : RouteModels.Action.DEPOSIT.ordinal();
		for (int i = 0; i < 9; i++) filters.add(ItemStack.EMPTY);
	}

	@Override
	protected void init() {
		this.left = (this.width - PANEL_W) / 2;
		this.top = (this.height - PANEL_H) / 2;

		this.actionButton = addRenderableWidget(Button.builder(actionLabel(), b -> toggleAction())
			.bounds(this.left + 16, this.top + 52, 112, 20)
			.build());

		this.amountBox = new EditBox(this.font, this.left + 170, this.top + 53, 56, 18, Component.translatable("iv.ui.transporter_route_point.menge"));
		// The default amount follows the action: 16 for pickup and 0 for deposit, the same values
		// toggleAction uses.
		this.amountBox.setValue(this.action == RouteModels.Action.DEPOSIT.ordinal() ? "0" : "16");
		// The box accepts at most four digits, so it can hold up to 9999; parseAmount clamps that
		// to 1024.
		this.amountBox.setFilter(v -> v.matches("\\d{0,4}"));
		addRenderableWidget(this.amountBox);

		addRenderableWidget(Button.builder(Component.literal("-"), b -> adjustAmount(-1))
			.bounds(this.left + 146, this.top + 52, 20, 20)
			.build());
		addRenderableWidget(Button.builder(Component.literal("+"), b -> adjustAmount(1))
			.bounds(this.left + 230, this.top + 52, 20, 20)
			.build());

		addRenderableWidget(Button.builder(Component.translatable("iv.ui.transporter_route_point.route_fortsetzen_m"), b -> continueRoute())
			.bounds(this.left + 16, this.top + 150, 112, 20)
			.build());
		this.finishButton = addRenderableWidget(Button.builder(Component.translatable("iv.ui.transporter_route_point.route_fertigstellen_enter"), b -> finishRoute())
			.bounds(this.left + 132, this.top + 150, 112, 20)
			.build());
		// The finish button is disabled without canFinish; finishRoute checks the flag again
		// because Enter can also reach it.
		this.finishButton.active = this.canFinish;
		addRenderableWidget(Button.builder(Component.translatable("iv.ui.transporter_route_point.abbrechen"), b -> cancelRoute())
			.bounds(this.left + 76, this.top + 172, 108, 16)
			.build());
	}

	// The background is drawn once, under the panel, at the start of render().
	@Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Calls Screen's version directly, since this class's own override draws nothing.
		super.renderBackground(g, mouseX, mouseY, partialTick);
		g.fill(this.left, this.top, this.left + PANEL_W, this.top + PANEL_H, 0xE0101010);
		g.fill(this.left + 1, this.top + 1, this.left + PANEL_W - 1, this.top + PANEL_H - 1, 0xE0303030);
		g.fill(this.left, this.top, this.left + PANEL_W, this.top + 22, 0xFF1F4D36);

		drawCentered(g, "Courier Route - Punkt " + this.pointIndex, this.top + 7, 0xFFFFFF);
		g.drawString(this.font, "Container: " + this.pos.toShortString(), this.left + 16, this.top + 30, 0xD8D8D8, false);
		g.drawString(this.font, Component.translatable("iv.draw.transporter_route_point.aktion"), this.left + 16, this.top + 43, 0xAFCFAF, false);
		g.drawString(this.font, Component.translatable("iv.draw.transporter_route_point.menge_0_alles"), this.left + 146, this.top + 43, 0xAFCFAF, false);

		int slotX = this.left + 39;
		int slotY = this.top + 86;
		g.drawString(this.font, Component.translatable("iv.draw.transporter_route_point.filter_slot_klicken_item_aus_hand"), this.left + 16, this.top + 78, 0xD8D8D8, false);
		for (int i = 0; i < this.filters.size(); i++) {
			// Each slot sits 22 px right of the previous one (18 px slot plus 4 px gap). slotAt
			// repeats this geometry, and the two must match for clicks to hit the drawn slots.
			int x = slotX + (i % 9) * 22;
			int y = slotY;
			boolean hover = mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE;
			g.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, hover ? 0xFFFFFFFF : 0xFF6A6A6A);
			g.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF151515);
			ItemStack stack = this.filters.get(i);
			if (!stack.isEmpty()) {
				g.renderItem(stack, x + 1, y + 1);
				g.renderItemDecorations(this.font, stack, x + 1, y + 1);
			}
		}

		String hint = this.canFinish
			? "M speichert diesen Punkt und laesst dich weiterbauen."
			: "Nach dem ersten Punkt M am naechsten Container druecken.";
		g.drawString(this.font, Component.translatable("iv.draw.transporter_route_point.keine_filter_bedeutet_alles_rechtsklick_leert"), this.left + 16, this.top + 110, 0xB8D8B8, false);
		g.drawString(this.font, hint, this.left + 16, this.top + 124, 0xCFCFCF, false);
		if (!this.canFinish) {
			g.drawString(this.font, Component.translatable("iv.draw.transporter_route_point.fertigstellen_ist_ab_punkt_2_aktiv"), this.left + 16, this.top + 136, 0xE0B060, false);
		}

		super.render(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Clicks on a filter slot are consumed here and never reach the widgets.
		int slot = slotAt(mouseX, mouseY);
		if (slot >= 0) {
			setFilterFromHand(slot, button);
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// While the amount box has focus, Escape (GLFW 256) only removes focus instead of closing
		// the screen. Other keys go to the box, so typing there cannot trigger the M or Enter
		// shortcuts.
		if (this.amountBox.isFocused()) {
			if (keyCode == 256) {
				this.amountBox.setFocused(false);
				return true;
			}
			return super.keyPressed(keyCode, scanCode, modifiers);
		}
		// GLFW key 77 is M and continues the route; 257 and 335 are Enter and keypad Enter and
		// finish it.
		if (keyCode == 77) {
			continueRoute();
			return true;
		}
		if (keyCode == 257 || keyCode == 335) {
			finishRoute();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public void onClose() {
		// Closing without a commit while the draft still has no points discards the draft quietly;
		// once points exist, the draft is kept.
		if (!this.committed && TransporterRouteDraftManager.pointCount() == 0) {
			TransporterRouteDraftManager.abortSilently();
		}
		super.onClose();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private void continueRoute() {
		// The screen closes only when the point was stored; a failed commit leaves it open.
		if (commitCurrentPoint()) {
			Minecraft.getInstance().setScreen(null);
		}
	}

	private void finishRoute() {
		if (!this.canFinish) {
			if (this.minecraft != null && this.minecraft.player != null) {
				// Passing true shows the message in the action bar rather than in chat.
				this.minecraft.player.displayClientMessage(Component.translatable("iv.ui.transporter_route_point.ceine_route_braucht_mindestens_zwei_punkte"), true);
			}
			return;
		}
		if (commitCurrentPoint()) {
			// The point is committed first so the current container becomes part of the finished
			// route.
			TransporterRouteDraftManager.finishRoute(Minecraft.getInstance());
			Minecraft.getInstance().setScreen(null);
		}
	}

	private boolean commitCurrentPoint() {
		// Repeat calls return false without storing the point a second time.
		if (this.committed) return false;
		int amount = parseAmount();
		boolean isPickup = this.action == RouteModels.Action.PICKUP.ordinal();
		if (isPickup && amount <= 0) {
			// A pickup with 0 or a blank box becomes 16, while a deposit keeps 0 as entered.
			amount = 16;
		}
		this.committed = TransporterRouteDraftManager.commitPoint(Minecraft.getInstance(), this.pos, buildKeys(), amount, this.action);
		return this.committed;
	}

	private void cancelRoute() {
		// Marked before aborting so the screen counts as settled: no later commit, and no silent
		// abort in onClose.
		this.committed = true;
		TransporterRouteDraftManager.abort(Minecraft.getInstance());
		Minecraft.getInstance().setScreen(null);
	}

	private void toggleAction() {
		this.action = this.action == RouteModels.Action.PICKUP.ordinal() ? RouteModels.Action.DEPOSIT.ordinal() : RouteModels.Action.PICKUP.ordinal();
		this.actionButton.setMessage(actionLabel());
		boolean isPickup = this.action == RouteModels.Action.PICKUP.ordinal();
		// Switching action resets the amount to that action's default and discards any typed
		// value.
		this.amountBox.setValue(isPickup ? "16" : "0");
	}

	private Component actionLabel() {
		return Component.literal(this.action == RouteModels.Action.PICKUP.ordinal() ? "Abholen" : "Einlagern");
	}

	private int parseAmount() {
		try {
			String raw = this.amountBox.getValue();
			if (raw == null || raw.isBlank()) return 0;
			// Blank text counts as 0, values are clamped to 0..1024, and unparsable text gives 16.
			return Math.max(0, Math.min(1024, Integer.parseInt(raw)));
		} catch (NumberFormatException ignored) {
			return 16;
		}
	}

	private void adjustAmount(int delta) {
		// Steps stay within 0..1024: "1024" plus 1 stays 1024, and a blank box minus 1 stays 0.
		int next = Math.max(0, Math.min(1024, parseAmount() + delta));
		this.amountBox.setValue(Integer.toString(next));
	}

	private List<String> buildKeys() {
		// LinkedHashSet drops repeated item ids but keeps slot order; e.g. stone, dirt, stone
		// gives [minecraft:stone, minecraft:dirt].
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		for (ItemStack stack : this.filters) {
			if (stack.isEmpty()) continue;
			keys.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
		}
		return new ArrayList<>(keys);
	}

	private int slotAt(double mouseX, double mouseY) {
		int slotX = this.left + 39;
		int slotY = this.top + 86;
		for (int i = 0; i < this.filters.size(); i++) {
			int x = slotX + (i % 9) * 22;
			int y = slotY;
			if (mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE) return i;
		}
		return -1;
	}

	private void setFilterFromHand(int slot, int button) {
		// A right click (button 1) clears the slot, and so does a left click with an empty main
		// hand.
		if (button == 1) {
			this.filters.set(slot, ItemStack.EMPTY);
			return;
		}
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return;
		ItemStack hand = player.getMainHandItem();
		if (hand.isEmpty()) {
			this.filters.set(slot, ItemStack.EMPTY);
			return;
		}
		// The held stack is copied and set to count 1, so the filter neither changes the player's
		// stack nor shows its count.
		ItemStack copy = hand.copy();
		copy.setCount(1);
		this.filters.set(slot, copy);
	}

	private void drawCentered(GuiGraphics g, String text, int y, int color) {
		// Centers the text within the panel rather than the window.
		int x = this.left + (PANEL_W - this.font.width(text)) / 2;
		g.drawString(this.font, text, x, y, color, false);
	}
}
