/*
 * A container screen for a hero mansion that lists the heroes synced into its menu and lets the
 * player heal them or pick a specialization. On init it sizes itself from the window, asks the
 * server for a sync by the menu's block position, then builds the buttons for the current mode.
 * The overview and specialize modes share one button list that is rebuilt on each mode switch.
 * Each frame the background pass sets button visibility and enabled state from the menu's parallel
 * hero lists, indexed by scrollOffset plus row. The text pass then draws labels over the buttons,
 * and button clicks either send packets or switch modes.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.economy.HeroMansionHealC2S;
import com.fenravan.iv.net.c2s.economy.HeroMansionRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.HeroSpecializeC2S;
import com.fenravan.iv.world.entity.hero.HeroSpecialization;
import com.fenravan.iv.world.inventory.HeroMansionMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced hero mansion interface with:
 * - Better hero status display
 * - Health bars
 * - Specialization management
 * - Dynamic UI based on hero levels
 */
public class HeroMansionScreenEnhanced extends AbstractContainerScreen<HeroMansionMenu> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeroMansionScreenEnhanced.class);

    // Button management
    private final List<Button> actionButtons = new ArrayList<>();

    // Scrolling support for large hero rosters
    private int scrollOffset = 0;
    /**
     * Rows per page; rows start at topPos + 45 and step 35 pixels, and both the buttons and the
     * text use this layout.
     */
    private static final int VISIBLE_HEROES = 5;

    // UI modes
    private enum UIMode {
        OVERVIEW,
        SPECIALIZE
    }

    private UIMode currentMode = UIMode.OVERVIEW;
    /**
     * Position in the menu's hero lists, or -1 before any hero has been chosen.
     */
    private int selectedHeroIndex = -1;
    /**
     * Sent in the specialize packet; while it is -1, choosing a specialization sends nothing.
     */
    private int selectedHeroEntityId = -1; // Track the entity ID for specialization

    public HeroMansionScreenEnhanced(HeroMansionMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Puts the player-inventory label far below the panel so it is never seen.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // Set before super.init(), because the parent centers leftPos and topPos from imageWidth
        // and imageHeight.
        this.imageWidth = UIConstants.dynamicWidth(width);
        this.imageHeight = UIConstants.dynamicHeight(height);

        super.init();

        // Runs on every init, including window resizes, so the hero lists may still be empty or
        // stale until the reply arrives. The buttons are built anyway, and per-frame checks hide
        // the unused rows.
        PacketDistributor.sendToServer(new HeroMansionRequestSyncC2S(this.menu.pos));
        updateButtons();
    }

    private void updateButtons() {
        // Old buttons must be removed from the screen, not only from the list, or they would keep
        // drawing and taking clicks.
        actionButtons.forEach(this::removeWidget);
        actionButtons.clear();

        if (currentMode == UIMode.OVERVIEW) {
            createOverviewButtons();
        } else if (currentMode == UIMode.SPECIALIZE) {
            createSpecializeButtons();
        }
    }

    /**
     * Builds a heal and specialize pair for every one of the five rows, even with fewer heroes.
     * Heal is added before specialize, so renderOverviewMode finds each row's pair at list slots
     * i*2 and i*2+1. With imageWidth 300, heal sits at x offset 300-15-110-5 = 170 and specialize
     * at 300-15-55 = 230.
     */
    private void createOverviewButtons() {
        int padding = 15;
        int btnW = 55;
        int btnSpacing = 5;

        for (int i = 0; i < VISIBLE_HEROES; i++) {
            int index = i;

            Button healBtn = Button.builder(
                    Component.translatable("screen.intelligentvillagers.hero_mansion.heal"),
                    btn -> {
                        // The hero is resolved at click time from the current scrollOffset, so the
                        // buttons follow scrolling without being rebuilt.
                        int heroIndex = scrollOffset + index;
                        if (heroIndex < menu.heroNames.size()) {
                            PacketDistributor.sendToServer(new HeroMansionHealC2S(menu.pos, heroIndex));
                        }
                    }
            ).bounds(leftPos + imageWidth - padding - (btnW * 2) - btnSpacing, topPos + 45 + (i * 35), btnW, 18).build();
            actionButtons.add(healBtn);
            addRenderableWidget(healBtn);

            Button specBtn = Button.builder(
                    Component.translatable("screen.intelligentvillagers.hero_mansion.specialize"),
                    btn -> {
                        int heroIndex = scrollOffset + index;
                        if (heroIndex < menu.heroNames.size()) {
                            // The index is stored before the entity ID check. If the ID is
                            // missing, the selection still changes but the mode stays in overview.
                            selectedHeroIndex = heroIndex;

                            // Get the entity ID from the menu data for the specialization packet
                            if (heroIndex < menu.heroEntityIds.size()) {
                                selectedHeroEntityId = menu.heroEntityIds.get(heroIndex);
                                currentMode = UIMode.SPECIALIZE;
                                updateButtons();
                            } else {
                                LOGGER.warn("Entity ID for hero at index {} not available in menu data", heroIndex);
                            }
                        }
                    }
            ).bounds(leftPos + imageWidth - padding - btnW, topPos + 45 + (i * 35), btnW, 18).build();
            actionButtons.add(specBtn);
            addRenderableWidget(specBtn);
        }
    }

    /**
     * The back button is always first. Below it, one button per specialization of the selected
     * hero's type is stacked from topPos + 80, 30 pixels tall and 40 apart. With imageWidth 300
     * each is 300-30-10 = 260 wide.
     */
    private void createSpecializeButtons() {
        int padding = 15;

        Button backBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.hero_mansion.back"),
                btn -> {
                    currentMode = UIMode.OVERVIEW;
                    updateButtons();
                }
        ).bounds(leftPos + padding, topPos + 25, 80, 20).build();
        actionButtons.add(backBtn);
        addRenderableWidget(backBtn);

        // If the index no longer fits the synced lists, only the back button appears.
        if (selectedHeroIndex >= 0 && selectedHeroIndex < menu.heroTypes.size()) {
            String heroType = menu.heroTypes.get(selectedHeroIndex);
            HeroSpecialization[] specs = getSpecializationsForType(heroType);

            int specBtnW = imageWidth - padding * 2 - 10;
            int yPos = topPos + 80;

            for (HeroSpecialization spec : specs) {
                Button specBtn = Button.builder(
                        Component.literal(spec.getDisplayName()),
                        btn -> {
                            if (selectedHeroEntityId != -1) {
                                // The packet carries the hero's entity ID and the enum constant's
                                // name. The screen returns to overview after the click whether or
                                // not it was sent.
                                PacketDistributor.sendToServer(new HeroSpecializeC2S(selectedHeroEntityId, spec.name()));
                            }
                            currentMode = UIMode.OVERVIEW;
                            updateButtons();
                        }
                ).bounds(leftPos + padding + 5, yPos, specBtnW, 30).build();
                actionButtons.add(specBtn);
                addRenderableWidget(specBtn);
                yPos += 40;
            }
        }
    }

    /**
     * Matches the type case-insensitively, so "Combat" and "combat" give the same three choices.
     * Any other type gives an empty array, so no choice buttons or descriptions are shown.
     */
    private HeroSpecialization[] getSpecializationsForType(String type) {
        return switch (type.toLowerCase()) {
            case "combat" -> new HeroSpecialization[]{
                    HeroSpecialization.TANK, HeroSpecialization.DPS, HeroSpecialization.BERSERKER
            };
            case "support" -> new HeroSpecialization[]{
                    HeroSpecialization.HEALER, HeroSpecialization.BUFFER, HeroSpecialization.ECONOMIST
            };
            case "quest" -> new HeroSpecialization[]{
                    HeroSpecialization.EXPLORER, HeroSpecialization.MERCHANT, HeroSpecialization.TRAINER
            };
            default -> new HeroSpecialization[0];
        };
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int padding = 15;

        // In order: the translucent full panel, its outline, a header band 27 pixels tall, and an
        // inner content area inset by the padding.
        g.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xC0101010);
        g.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF444444);

        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 28, 0x44FFD700);

        g.fill(leftPos + padding, topPos + 30, leftPos + imageWidth - padding, topPos + imageHeight - padding, 0xC0202020);

        // Runs during the background pass of each frame, so the button state set here is in place
        // before the widgets draw.
        if (currentMode == UIMode.OVERVIEW) {
            renderOverviewMode(g);
        } else if (currentMode == UIMode.SPECIALIZE) {
            renderSpecializeMode(g);
        }
    }

    private void renderOverviewMode(GuiGraphics g) {
        // The pair count comes from the button list. Right after a mode switch it still matches
        // the overview layout of 10 buttons, or 5 rows.
        for (int i = 0; i < Math.min(VISIBLE_HEROES, actionButtons.size() / 2); i++) {
            int heroIndex = scrollOffset + i;
            Button healBtn = actionButtons.get(i * 2);
            Button specBtn = actionButtons.get(i * 2 + 1);

            if (heroIndex < menu.heroNames.size()) {
                healBtn.visible = true;
                specBtn.visible = true;

                float health = menu.heroHealths.get(heroIndex);
                float maxHealth = menu.heroMaxHealths.get(heroIndex);
                // Heal is enabled only while below max. For example, 12/20 is clickable and 20/20
                // is greyed out.
                healBtn.active = health < maxHealth;

                // A missing level defaults to 1, which keeps specialize disabled until a synced
                // level of at least 5 arrives.
                int heroLevel = heroIndex < menu.heroLevels.size() ? menu.heroLevels.get(heroIndex) : 1;
                specBtn.active = heroLevel >= 5;

                // The label is rebuilt every frame so it always shows the hero's current level.
                specBtn.setMessage(Component.translatable("screen.intelligentvillagers.hero_mansion.specialize_lvl", heroLevel));

                LOGGER.debug("Hero {} level: {}, can specialize: {}", heroIndex, heroLevel, heroLevel >= 5);
            } else {
                healBtn.visible = false;
                specBtn.visible = false;
            }
        }
    }

    private void renderSpecializeMode(GuiGraphics g) {
        for (Button btn : actionButtons) {
            // Nothing is hidden in this mode; this only undoes any hiding left over from overview.
            btn.visible = true;
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The parent draws the background, buttons and title first. The mode text is drawn
        // afterwards so it lies on top.
        super.render(g, mouseX, mouseY, partialTick);

        if (currentMode == UIMode.OVERVIEW) {
            renderOverviewUI(g);
        } else if (currentMode == UIMode.SPECIALIZE) {
            renderSpecializeUI(g);
        }
    }

    private void renderOverviewUI(GuiGraphics g) {
        // Section-sign formatting codes set the color of the text. The 0xFFFFFF argument is only
        // the base color they override.
        String title = "§6" + Component.translatable("screen.intelligentvillagers.hero_mansion.title").getString();
        g.drawString(font, title, leftPos + 10, topPos + 8, 0xFFFFFF, false);

        String capacity = "§7" + Component.translatable(
                "screen.intelligentvillagers.hero_mansion.capacity",
                menu.heroNames.size(),
                menu.maxHeroes
        ).getString();
        // Right-aligned: the text ends 10 pixels before the panel's right edge.
        g.drawString(font, capacity, leftPos + imageWidth - font.width(capacity) - 10, topPos + 8, 0xFFFFFF, false);

        g.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.hero_mansion.hero").getString(), leftPos + 10, topPos + 30, 0xFFFFFF, false);
        g.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.hero_mansion.type").getString(), leftPos + 80, topPos + 30, 0xFFFFFF, false);

        for (int i = 0; i < VISIBLE_HEROES; i++) {
            int heroIndex = scrollOffset + i;
            // Stops at the end of the roster, so the last page can show fewer than five rows.
            if (heroIndex >= menu.heroNames.size()) break;

            // Uses the same formula as the row buttons so each hero's text lines up with its
            // buttons.
            int yPos = topPos + 45 + (i * 35);

            String name = menu.heroNames.get(heroIndex);
            g.drawString(font, "§f" + name, leftPos + 10, yPos + 5, 0xFFFFFF, false);

            String type = menu.heroTypes.get(heroIndex);
            String typeColor = switch (type.toLowerCase()) {
                case "combat" -> "§c";
                case "support" -> "§a";
                case "quest" -> "§b";
                default -> "§7";
            };
            g.drawString(font, typeColor + type, leftPos + 80, yPos + 5, 0xFFFFFF, false);

            float health = menu.heroHealths.get(heroIndex);
            float maxHealth = menu.heroMaxHealths.get(heroIndex);
            int barWidth = 50;
            int barHeight = 8;
            int barX = leftPos + 10;
            int barY = yPos + 18;

            g.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF333333);

            // The fill is proportional to health. For example, 10 of 20 health fills 25 of the 50
            // pixels.
            int fillWidth = (int)((health / maxHealth) * barWidth);
            // Three colors chosen by ratio. With max 20, health 5 is below 6 and gets the first
            // color, 10 is below 12 and gets the second, and 15 gets the third.
            int healthColor = health < maxHealth * 0.3f ? 0xFFFF0000 :
                    health < maxHealth * 0.6f ? 0xFFFFAA00 : 0xFF00FF00;
            g.fill(barX, barY, barX + fillWidth, barY + barHeight, healthColor);

            // Values are rounded to whole numbers, so 19.6/20 shows as "20/20" while the heal
            // button is still enabled.
            String healthText = String.format("%.0f/%.0f", health, maxHealth);
            g.drawString(font, "§7" + healthText, barX + barWidth + 5, barY, 0xFFFFFF, false);
        }

        if (menu.heroNames.isEmpty()) {
            String emptyMsg = "§7" + Component.translatable("screen.intelligentvillagers.hero_mansion.no_heroes").getString();
            // Centered: half of the space left after the text width is added to leftPos.
            int emptyX = leftPos + (imageWidth - font.width(emptyMsg)) / 2;
            g.drawString(font, emptyMsg, emptyX, topPos + 100, 0xFFFFFF, false);

            String infoMsg = "§7" + Component.translatable("screen.intelligentvillagers.hero_mansion.recruit_hint").getString();
            int infoX = leftPos + (imageWidth - font.width(infoMsg)) / 2;
            g.drawString(font, infoMsg, infoX, topPos + 115, 0xFFFFFF, false);
        }

        // Shows a 1-based range. With 8 heroes and offset 3, it passes 4, min(3+5, 8) = 8, and 8.
        if (menu.heroNames.size() > VISIBLE_HEROES) {
            String scrollInfo = "§7" + Component.translatable(
                    "screen.intelligentvillagers.hero_mansion.scroll_info",
                    scrollOffset + 1,
                    Math.min(scrollOffset + VISIBLE_HEROES, menu.heroNames.size()),
                    menu.heroNames.size()
            ).getString();
            g.drawString(font, scrollInfo, leftPos + 10, topPos + imageHeight - 20, 0xFFFFFF, false);
        }

        String info = "§7" + Component.translatable("screen.intelligentvillagers.hero_mansion.heal_info").getString();
        g.drawString(font, info, leftPos + 10, topPos + imageHeight - 35, 0xFFFFFF, false);
    }

    private void renderSpecializeUI(GuiGraphics g) {
        String title = "§6" + Component.translatable("screen.intelligentvillagers.hero_mansion.specialize_title").getString();
        g.drawString(font, title, leftPos + 10, topPos + 8, 0xFFFFFF, false);

        // Guards against a stale index if a sync shrank the roster while this mode was open.
        if (selectedHeroIndex >= 0 && selectedHeroIndex < menu.heroNames.size()) {
            String heroName = menu.heroNames.get(selectedHeroIndex);
            String heroType = menu.heroTypes.get(selectedHeroIndex);

            g.drawString(font, "§e" + Component.translatable(
                    "screen.intelligentvillagers.hero_mansion.hero_label",
                    heroName
            ).getString(), leftPos + 10, topPos + 50, 0xFFFFFF, false);
            g.drawString(font, "§e" + Component.translatable(
                    "screen.intelligentvillagers.hero_mansion.type_label",
                    heroType
            ).getString(), leftPos + 10, topPos + 62, 0xFFFFFF, false);

            g.drawString(font, "§7" + Component.translatable(
                    "screen.intelligentvillagers.hero_mansion.choose_spec"
            ).getString(), leftPos + 10, topPos + 78, 0xFFFFFF, false);

            HeroSpecialization[] specs = getSpecializationsForType(heroType);
            // Matches the specialize buttons' start and 40-pixel step, so each description (+32)
            // and cost (+42) sits just below its 30-pixel button.
            int yPos = topPos + 80;

            for (HeroSpecialization spec : specs) {
                g.drawString(font, "§7" + spec.getDescription(), leftPos + 20, yPos + 32, 0xFFFFFF, false);
                String cost = "§7" + Component.translatable(
                        "screen.intelligentvillagers.hero_mansion.cost_level",
                        "§e" + formatCurrency(spec.getSpecializationCost()),
                        "§6" + String.valueOf(spec.getRequiredLevel())
                ).getString();
                g.drawString(font, cost, leftPos + 20, yPos + 42, 0xFFFFFF, false);
                yPos += 40;
            }
        }
    }

    /**
     * One decimal place with a suffix once an amount reaches a thousand: 999 gives "999 V", 1_500
     * gives "1.5K V", and 2_500_000 gives "2.5M V".
     */
    private String formatCurrency(long amount) {
        if (amount >= 1_000_000) {
            return String.format("%.1fM V", amount / 1_000_000.0);
        } else if (amount >= 1_000) {
            return String.format("%.1fK V", amount / 1_000.0);
        } else {
            return amount + " V";
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (currentMode == UIMode.OVERVIEW) {
            // Clamps so the last page is full. With 8 heroes the offset ranges over 0..3, and with
            // five or fewer it stays 0.
            int maxScroll = Math.max(0, menu.heroNames.size() - VISIBLE_HEROES);
            // A positive scroll moves up the list. Nothing is rebuilt, because clicks and the
            // per-frame pass reread scrollOffset.
            if (scrollY > 0) {
                scrollOffset = Math.max(0, scrollOffset - 1);
                return true;
            } else if (scrollY < 0) {
                scrollOffset = Math.min(maxScroll, scrollOffset + 1);
                return true;
            }
        }
        // Reached in specialize mode or when there is no vertical movement, so the parent handles
        // those cases.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
