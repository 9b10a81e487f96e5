/*
 * Builds a checklist of the local player's soldiers by reading the integrated server's levels
 * directly, so the list is only filled in singleplayer and stays empty otherwise. The constructor
 * loads the list once, init places the confirm and cancel buttons, and render and mouseClicked
 * share the same row geometry and scroll clamp so that a click maps to the row drawn under it.
 * Clicking a row toggles that soldier's id in a selection set. Confirm hands a copy of the set to
 * the callback, and both buttons return to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Dialog listing the player's own soldiers for selection.
 */
public class SoldierSelectionDialog extends Screen {
   
   /**
    * Receives the chosen ids once, on confirm; cancelling never calls it.
    */
   @FunctionalInterface
   public interface SoldierSelectionCallback {
      void onSoldiersSelected(List<String> selectedSoldierIds);
   }
   
   private static final int COLOR_BG = 0xC0101010;
   private static final int COLOR_PANEL = 0xC0202020;
   private static final int COLOR_TEXT = 0xFFFFFF;
   private static final int COLOR_TITLE = 0xFFD700;
   private static final int COLOR_SELECTED = 0x00FF00;
   private static final int COLOR_UNSELECTED = 0x555555;
   private final Screen parentScreen;
   private final SoldierSelectionDialog.SoldierSelectionCallback callback;
   private Button confirmBtn;
   private Button cancelBtn;
   private int scroll = 0;
   /**
    * Ids of ticked soldiers; being a set, a second click removes the entry, and the order handed
    * to the callback is not defined.
    */
   private Set<String> selectedSoldiers = new HashSet<>();
   /**
    * Ids in this set show the already-assigned status and cannot be toggled by a click.
    */
   private Set<String> alreadyAssignedSoldiers = new HashSet<>();
   private List<SoldierInfo> availableSoldiers = new ArrayList<>();
   private static final int DIALOG_WIDTH = 320;
   private static final int DIALOG_HEIGHT = 280;
   
   public SoldierSelectionDialog(Screen parentScreen, SoldierSelectionDialog.SoldierSelectionCallback callback) {
      super(Component.translatable("screen.intelligentvillagers.soldier_selection.title"));
      this.parentScreen = parentScreen;
      this.callback = callback;
      this.loadRealSoldiers();
   }
   
   /**
    * Refills the list from each level of the integrated server, skipping dimension types with a
    * ceiling, and returns after the first level that yields any of the player's soldiers, so later
    * levels are not read once one has matches. Without an integrated server or a player the list
    * stays empty.
    */
   private void loadRealSoldiers() {
      this.availableSoldiers.clear();
      Minecraft mc = Minecraft.getInstance();
      if (mc == null || mc.getSingleplayerServer() == null || mc.player == null) return;

      for (ServerLevel serverLevel : mc.getSingleplayerServer().getAllLevels()) {
         if (serverLevel.dimensionType().hasCeiling()) continue;
         List<BaseSoldierEntity> soldiers = SoldierRegistry.getInstance().getSoldiersByOwner(serverLevel, mc.player.getUUID());
         for (BaseSoldierEntity soldier : soldiers) {
            // The type label is the class simple name with every "Soldier" and "Entity" removed,
            // e.g. ArcherSoldierEntity gives Archer; a class named just SoldierEntity leaves an
            // empty string, which falls back to Legionnaire.
            String type = soldier.getClass().getSimpleName()
               .replace("Soldier", "")
               .replace("Entity", "");
            if (type.isEmpty()) type = "Legionnaire";
            // The entity's display name is passed as the id; a soldier counts as available only
            // above half health, e.g. with max health 20 it needs more than 10.
            this.availableSoldiers.add(new SoldierInfo(
               soldier.getName().getString(),
               type,
               soldier.getSoldierLevel(),
               soldier.getHealth() > soldier.getMaxHealth() * 0.5
            ));
         }
         if (!this.availableSoldiers.isEmpty()) return;
      }
   }
   
   @Override
   protected void init() {
      super.init();
      // Top-left corner of the 320x280 dialog centered on screen; render and mouseClicked
      // recompute it the same way.
      int centerX = (this.width - DIALOG_WIDTH) / 2;
      int centerY = (this.height - DIALOG_HEIGHT) / 2;
      // Both buttons sit 30 pixels above the dialog bottom; confirm reports the selection before
      // closing, while cancel only closes.
      this.confirmBtn = Button.builder(
         Component.literal("✓ " + UITranslationHelper.getScreenText("screen.intelligentvillagers.generic.confirm")),
         b -> this.confirmSelection()
      ).bounds(centerX + 50, centerY + DIALOG_HEIGHT - 30, 80, 20).build();
      this.cancelBtn = Button.builder(
         Component.literal("✗ " + UITranslationHelper.getScreenText("screen.intelligentvillagers.generic.cancel")),
         b -> this.onClose()
      ).bounds(centerX + 140, centerY + DIALOG_HEIGHT - 30, 80, 20).build();
      this.addRenderableWidget(this.confirmBtn);
      this.addRenderableWidget(this.cancelBtn);
   }
   
   @Override
   public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
      g.fillGradient(0, 0, this.width, this.height, -872415232, -872415232);
      int centerX = (this.width - DIALOG_WIDTH) / 2;
      int centerY = (this.height - DIALOG_HEIGHT) / 2;
      g.fill(centerX, centerY, centerX + DIALOG_WIDTH, centerY + DIALOG_HEIGHT, -1072689136);
      g.fill(centerX + 8, centerY + 8, centerX + DIALOG_WIDTH - 8, centerY + DIALOG_HEIGHT - 8, -1071636448);
      String titleText = Component.translatable("screen.intelligentvillagers.soldier_selection.title").getString();
      int titleX = centerX + (DIALOG_WIDTH - this.font.width(titleText)) / 2;
      g.drawString(this.font, titleText, titleX, centerY + 12, 16766720, true);
      int x = centerX + 16;
      int y = centerY + 30;
      g.drawString(this.font,
         Component.translatable("screen.intelligentvillagers.soldier_selection.available", this.availableSoldiers.size()).getString(),
         x, y, 13421823, true);
      g.drawString(this.font,
         Component.translatable("screen.intelligentvillagers.soldier_selection.selected", this.selectedSoldiers.size()).getString(),
         centerX + DIALOG_WIDTH - 120, y, 65280, true);
      y += 18;
      // At most eight rows are drawn. The start index clamps scroll to size minus visibleCount,
      // e.g. 12 soldiers allow starts 0 to 4, and with eight or fewer soldiers it is always 0.
      int visibleCount = Math.min(8, this.availableSoldiers.size());
      int startIdx = Math.max(0, Math.min(this.scroll, this.availableSoldiers.size() - visibleCount));
      for (int i = 0; i < visibleCount; i++) {
         int idx = startIdx + i;
         if (idx < this.availableSoldiers.size()) {
            SoldierSelectionDialog.SoldierInfo soldier = this.availableSoldiers.get(idx);
            // Rows are 20 pixels apart and 18 tall, leaving a 2-pixel gap; mouseClicked uses the
            // same spacing.
            this.renderSoldierEntry(g, soldier, x, y + i * 20, mouseX, mouseY);
         }
      }
      // Widgets are drawn last so the buttons appear on top of the panel.
      super.render(g, mouseX, mouseY, pt);
   }
   
   private void renderSoldierEntry(GuiGraphics g, SoldierSelectionDialog.SoldierInfo soldier, int x, int y, int mouseX, int mouseY) {
      boolean selected = this.selectedSoldiers.contains(soldier.id);
      boolean alreadyAssigned = this.alreadyAssignedSoldiers.contains(soldier.id);
      // Same 280x18 box that mouseClicked tests, so the highlight matches the clickable area.
      boolean hovering = mouseX >= x && mouseY >= y && mouseX < x + 280 && mouseY < y + 18;
      int bgColor = hovering ? -12303292 : -13421773;
      g.fill(x, y, x + 280, y + 18, bgColor);
      int indicatorColor = selected ? 65280 : 5592405;
      String indicator = selected ? "☑" : "☐";
      g.drawString(this.font, indicator, x + 4, y + 2, indicatorColor, false);
      String soldierLabel = soldier.name + " (" + soldier.type + ")";
      g.drawString(this.font, soldierLabel, x + 20, y + 2, 16777215, false);
      String levelStr = "Lvl " + soldier.level;
      // The already-assigned status takes precedence over the health-based status.
      String status = alreadyAssigned ? "[BEREITS ZUGEWIESEN]" : (soldier.available ? "[VERFÜGBAR]" : "[BESCHÄFTIGT]");
      int statusColor = alreadyAssigned ? 16711680 : (soldier.available ? 65280 : 16776960);
      g.drawString(this.font, levelStr, x + 160, y + 2, 11184810, false);
      g.drawString(this.font, status, x + 200, y + 2, statusColor, false);
   }
   
   @Override
   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      // Buttons get the click first; only clicks they leave unhandled are tested against the rows.
      if (super.mouseClicked(mouseX, mouseY, button)) {
         return true;
      } else {
         int centerX = (this.width - DIALOG_WIDTH) / 2;
         int centerY = (this.height - DIALOG_HEIGHT) / 2;
         int x = centerX + 16;
         // 48 is the 30-pixel header offset plus the 18 pixels render adds before the rows;
         // changing one without the other shifts clicks off the drawn rows.
         int y = centerY + 48;
         int visibleCount = Math.min(8, this.availableSoldiers.size());
         int startIdx = Math.max(0, Math.min(this.scroll, this.availableSoldiers.size() - visibleCount));
         for (int i = 0; i < visibleCount; i++) {
            int idx = startIdx + i;
            if (idx < this.availableSoldiers.size()) {
               SoldierSelectionDialog.SoldierInfo soldier = this.availableSoldiers.get(idx);
               int itemY = y + i * 20;
               if (mouseX >= x && mouseY >= itemY && mouseX < x + 280 && mouseY < itemY + 18) {
                  // A click on an already-assigned row is still consumed by returning true, but
                  // the selection is left unchanged.
                  if (!this.alreadyAssignedSoldiers.contains(soldier.id)) {
                     if (this.selectedSoldiers.contains(soldier.id)) {
                        this.selectedSoldiers.remove(soldier.id);
                     } else {
                        this.selectedSoldiers.add(soldier.id);
                     }
                  }
                  return true;
               }
            }
         }
         return false;
      }
   }
   
   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      if (this.availableSoldiers.size() > 8) {
         // Positive scrollY (wheel up) moves the start back, and the result is clamped to 0
         // through size minus 8, e.g. 10 soldiers allow 0 to 2. With eight or fewer soldiers the
         // scroll event is not consumed.
         this.scroll = Math.max(0, Math.min(this.availableSoldiers.size() - 8, this.scroll - (int)scrollY));
         return true;
      } else {
         return false;
      }
   }
   
   private void confirmSelection() {
      if (this.callback != null) {
         // Passes a copy so later changes to the set do not reach the callback's list; with a null
         // callback the dialog just closes.
         this.callback.onSoldiersSelected(new ArrayList<>(this.selectedSoldiers));
      }
      this.onClose();
   }
   
   @Override
   public void onClose() {
      // Returns to the screen that opened the dialog instead of closing all screens.
      this.minecraft.setScreen(this.parentScreen);
   }
   
   /**
    * The game keeps running while the dialog is open.
    */
   public boolean isPauseScreen() {
      return false;
   }
   
   static class SoldierInfo {
      String id;
      String name;
      String type;
      int level;
      boolean available;
      
      /**
       * The first argument is stored as the id, while the shown name is built from type and level,
       * e.g. type Archer at level 3 shows as Archer_3.
       */
      SoldierInfo(String id, String type, int level, boolean available) {
         this.id = id;
         this.name = type + "_" + level;
         this.type = type;
         this.level = level;
         this.available = available;
      }
   }
}
