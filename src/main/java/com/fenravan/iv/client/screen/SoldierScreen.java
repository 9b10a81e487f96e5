/*
 * Drives the client-side screen for a soldier's menu. It builds a right-hand panel of controls,
 * and each control acts on the entity id held in the menu. Toggle buttons send a toggle command
 * followed by a sync request. containerTick then relabels those buttons from menu state, and
 * render draws a colored frame behind each one from the same state. Move, hold and attack hand off
 * to SoldierClientHooks instead of sending a packet. Key and character input goes to the group
 * text box while it is focused, and render reads button positions, so init must have run before
 * the first frame.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.client.SoldierClientHooks;
import com.fenravan.iv.net.c2s.SoldierCommandC2S;
import com.fenravan.iv.net.c2s.SoldierRequestSyncC2S;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.inventory.SoldierMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class SoldierScreen extends BaseWorkerScreen<SoldierMenu> {

    /**
     * The focus state of this text box decides where keyPressed and charTyped send input.
     */
    private EditBox groupBox;
    private Button applyGroupBtn;
    private Button formationBtn;
    private Button followBtn;
    private Button patrolBtn;
    private Button clearPatrolBtn;
    private Button moveBtn;
    private Button holdBtn;
    private Button attackBtn;
    private Button behBtn;
    private Button eatBtn;
    private Button washBtn;
    private Button guardBtn;
    private Button guardSettingsBtn;

    // Cached group info
    private String cachedGroupName = "";
    private int cachedGroupCount = 0;
    private int groupCountUpdateTick = 0;
    
    /**
     * The passed title is ignored; the screen always shows the translated soldier title instead.
     */
    public SoldierScreen(SoldierMenu menu, Inventory inv, Component title) {
        super(menu, inv, Component.translatable("screen.intelligentvillagers.soldier.soldier"));
    }

    @Override
    protected String getEntityTitle() {
        return "Soldier";
    }

    @Override
    protected int getEntityId() {
        return menu.entityId;
    }

    /**
     * Looks the entity up in the client level on every call rather than caching it. It returns
     * null when the id is negative, when no level is loaded, or when the entity is missing or not
     * a BaseSoldierEntity, and every caller skips its drawing on null.
     */
    private BaseSoldierEntity getSoldierEntity() {
        int entityId = getEntityId();
        if (entityId < 0) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        var entity = mc.level.getEntity(entityId);
        if (entity instanceof BaseSoldierEntity soldier) {
            return soldier;
        }
        return null;
    }
    
    /**
     * Draws three label-and-bar rows 12 pixels apart, with the label at x and an 80 by 8 bar
     * starting at x + 50. From renderWorkerUI the rows fall at uiY + 168, + 180 and + 192. Hygiene
     * uses the percentage getter while hunger and thirst pass their raw getters to drawNeedBar.
     */
    private void renderSoldierNeedsBars(GuiGraphics g, int x, int y) {
        BaseSoldierEntity soldier = getSoldierEntity();
        if (soldier == null) return;
        
        CitizenNeeds needs = soldier.getCitizenNeeds();
        if (needs == null) return;
        
        int barWidth = 80;
        int barHeight = 8;
        int spacing = 12;
        
        // Hunger
        g.drawString(font, Component.translatable("screen.intelligentvillagers.soldier.hunger").getString(), x, y + 1, 0xCCCCFF, false);
        drawNeedBar(g, x + 50, y, barWidth, barHeight, needs.getHunger(), 0xFFCC6600);
        
        // Thirst
        g.drawString(font, Component.translatable("screen.intelligentvillagers.soldier.thirst").getString(), x, y + spacing + 1, 0xCCCCFF, false);
        drawNeedBar(g, x + 50, y + spacing, barWidth, barHeight, needs.getThirst(), 0xFF3399FF);
        
        // Hygiene
        g.drawString(font, Component.translatable("screen.intelligentvillagers.soldier.hygiene").getString(), x, y + spacing * 2 + 1, 0xCCCCFF, false);
        drawNeedBar(g, x + 50, y + spacing * 2, barWidth, barHeight, needs.getHygienePercentage(), 0xFF66CC66);
    }

    @Override
    protected void init() {
        // Called first so the base screen sets leftPos and topPos and its own widgets before this
        // panel is positioned from them.
        super.init();
        
        // Right panel
        int uiX = leftPos + 178;
        int uiY = topPos + 8;
        
        // The panel starts 178 pixels right of leftPos, so controls begin at leftPos + 186. Paired
        // buttons are 72 wide at x and x + 74, so each row spans 146 pixels, the value of
        // MAX_WIDTH.
        int x = uiX + 8;
        int y = uiY + 18; // Start after title
        int MAX_WIDTH = 146;

        // 1. Group Controls
        groupBox = new EditBox(this.font, x, y, 70, 18, Component.translatable("screen.intelligentvillagers.soldier.group"));
        // Pre-fills the box only when the entity already has a non-blank group name; otherwise the
        // box stays empty.
        BaseSoldierEntity soldier = getSoldierEntity();
        if (soldier != null) {
            String currentGroup = soldier.getGroupName();
            if (currentGroup != null && !currentGroup.isBlank()) {
                groupBox.setValue(currentGroup);
                this.cachedGroupName = currentGroup;
            }
        }
        addRenderableWidget(groupBox);
        applyGroupBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.apply"), b -> {
            // Sends whatever the box holds, including an empty string; nothing on this side
            // validates the name.
            PacketDistributor.sendToServer(SoldierCommandC2S.setGroup(menu.entityId, groupBox.getValue()));
            // Remember the applied group name
            this.cachedGroupName = groupBox.getValue();
        }).bounds(x + 74, y, 72, 18).build();
        applyGroupBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.group")));
        addRenderableWidget(applyGroupBtn);

        y += 22; // Next row

        // 2. Formation & Follow (Toggle 1 & 2)
        formationBtn = Button.builder(Component.translatable(getFormationKey()), b -> {
            // The sync request follows the toggle so the server sends fresh menu state back. The
            // label is not changed here; containerTick picks up the new value.
            PacketDistributor.sendToServer(SoldierCommandC2S.toggleFormation(menu.entityId));
            PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.SoldierRequestSyncC2S(menu.entityId));
        }).bounds(x, y, 72, 18).build();
        formationBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.formation")));
        addRenderableWidget(formationBtn);

        // The initial label comes from the menu's follow flag and is kept current by
        // containerTick.
        followBtn = Button.builder(Component.translatable(menu.isFollow() ? "screen.intelligentvillagers.soldier.follow" : "screen.intelligentvillagers.soldier.stand"), b -> {
            PacketDistributor.sendToServer(SoldierCommandC2S.toggleFollow(menu.entityId));
            PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.SoldierRequestSyncC2S(menu.entityId));
        }).bounds(x + 74, y, 72, 18).build();
        followBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.follow")));
        addRenderableWidget(followBtn);

        y += 22;

        // 3. Patrol System (Capture)
        patrolBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.patrol"), b -> {
            // Tells the server to begin a patrol and starts client-side capture for the same
            // entity id, so both sides act on one click.
            PacketDistributor.sendToServer(SoldierCommandC2S.startPatrol(menu.entityId));
            SoldierClientHooks.startCapture(menu.entityId);
        }).bounds(x, y, 120, 18).build();
        patrolBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.patrol")));
        addRenderableWidget(patrolBtn);

        // Sends a single clear command; unlike the toggles, it requests no sync.
        clearPatrolBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.clr"), b -> PacketDistributor.sendToServer(SoldierCommandC2S.clearPatrol(menu.entityId))).bounds(x + 124, y, 22, 18).build();
        clearPatrolBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.clear_patrol")));
        addRenderableWidget(clearPatrolBtn);

        y += 22;

        // 4. Commands (Move / Hold / Attack)
        int w3 = 48;
        // Move and hold only start client-side capture modes; they send no packet from this
        // screen.
        moveBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.move"), b -> SoldierClientHooks.startMoveCapture(menu.entityId)).bounds(x, y, w3, 18).build();
        moveBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.move")));
        addRenderableWidget(moveBtn);
        
        holdBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.hold"), b -> SoldierClientHooks.startHoldCapture(menu.entityId)).bounds(x + w3 + 2, y, w3, 18).build();
        holdBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.hold")));
        addRenderableWidget(holdBtn);

        attackBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.attack"), b -> SoldierClientHooks.startAttackCapture(menu.entityId)).bounds(x + (w3 * 2) + 4, y, MAX_WIDTH - (w3 * 2) - 4, 18).build();
        attackBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.attack")));
        addRenderableWidget(attackBtn);

        y += 22;

        // 5. Behavior (Toggle 3)
        behBtn = Button.builder(Component.translatable(getBehaviorKey()), b -> {
            PacketDistributor.sendToServer(SoldierCommandC2S.toggleBehavior(menu.entityId));
            PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.SoldierRequestSyncC2S(menu.entityId));
        }).bounds(x, y, MAX_WIDTH, 18).build();
        behBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.behavior")));
        addRenderableWidget(behBtn);

        // This row advances 20 instead of the usual 22, so the needs row sits 2 pixels closer to
        // the behavior button.
        y += 20;

        // 6. Basic Needs (Eat/Wash)
        eatBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.eat"), b -> PacketDistributor.sendToServer(SoldierCommandC2S.orderEat(menu.entityId))).bounds(x, y, 72, 18).build();
        eatBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.eat")));
        addRenderableWidget(eatBtn);
        
        washBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.wash"), b -> PacketDistributor.sendToServer(SoldierCommandC2S.orderWash(menu.entityId))).bounds(x + 74, y, 72, 18).build();
        washBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.wash")));
        addRenderableWidget(washBtn);
        
        y += 22;

        // 7. Guard Controls (Guard / Guard Settings)
        guardBtn = Button.builder(Component.translatable(menu.isGuarding() ? "screen.intelligentvillagers.soldier.guard_on" : "screen.intelligentvillagers.soldier.guard_off"), b -> {
            PacketDistributor.sendToServer(SoldierCommandC2S.toggleGuard(menu.entityId));
            PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.SoldierRequestSyncC2S(menu.entityId));
        }).bounds(x, y, 72, 18).build();
        guardBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.guard")));
        addRenderableWidget(guardBtn);
        
        guardSettingsBtn = Button.builder(Component.translatable("screen.intelligentvillagers.soldier.guard_settings"), b -> {
            // Opens the guard settings screen with this screen passed in as its parent.
            Minecraft.getInstance().setScreen(new SoldierGuardScreen(menu.entityId, this));
        }).bounds(x + 74, y, 72, 18).build();
        guardSettingsBtn.setTooltip(Tooltip.create(Component.translatable("tip.iv.soldier.guard_settings")));
        addRenderableWidget(guardSettingsBtn);
    }

    /**
     * Maps formation indices 0 to 4 to their keys; any other value, including negative ones, shows
     * the unknown label.
     */
    private String getFormationKey() {
        return switch (menu.formationIdx()) {
            case 0 -> "screen.intelligentvillagers.soldier.form_line";
            case 1 -> "screen.intelligentvillagers.soldier.form_square";
            case 2 -> "screen.intelligentvillagers.soldier.form_wedge";
            case 3 -> "screen.intelligentvillagers.soldier.form_shield";
            case 4 -> "screen.intelligentvillagers.soldier.form_circle";
            default -> "screen.intelligentvillagers.soldier.form_unknown";
        };
    }
    /**
     * Index 0 is passive and 1 is defensive. Every other value, including negatives and values
     * above 2, falls into the aggressive case.
     */
    private String getBehaviorKey() {
        return switch (menu.behaviorIdx()) {
            case 0 -> "screen.intelligentvillagers.soldier.behavior_passive";
            case 1 -> "screen.intelligentvillagers.soldier.behavior_defensive";
            default -> "screen.intelligentvillagers.soldier.behavior_aggressive";
        };
    }

    @Override
    protected void containerTick() {
        // Relabels the four toggle buttons from menu state on every tick, so a sync reply appears
        // without rebuilding widgets. The null checks cover ticks that arrive before init has
        // created the buttons.
        super.containerTick();
        // Update button messages
        if (formationBtn != null) formationBtn.setMessage(Component.translatable(getFormationKey()));
        if (followBtn != null) followBtn.setMessage(Component.translatable(menu.isFollow() ? "screen.intelligentvillagers.soldier.follow" : "screen.intelligentvillagers.soldier.stand"));
        if (behBtn != null) behBtn.setMessage(Component.translatable(getBehaviorKey()));
        if (guardBtn != null) guardBtn.setMessage(Component.translatable(menu.isGuarding() ? "screen.intelligentvillagers.soldier.guard_on" : "screen.intelligentvillagers.soldier.guard_off"));
    }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        // Group info
        renderGroupInfo(g, uiX + 8, uiY + 4);
        
        // Basic needs bars
        renderSoldierNeedsBars(g, uiX + 8, uiY + 168);
    }
    
    /**
     * Reads the group name from the live client entity rather than the text box, so it shows the
     * applied group and not unsent edits.
     */
    private void renderGroupInfo(GuiGraphics g, int x, int y) {
        // Show group info if group exists
        BaseSoldierEntity soldier = getSoldierEntity();
        if (soldier == null) return;
        
        String groupName = soldier.getGroupName();
        if (groupName != null && !groupName.isBlank()) {
            // Group name read from the client-side entity
            String groupText = Component.translatable("screen.intelligentvillagers.soldier.group").getString() + ": " + groupName;
            g.drawString(font, groupText, x, y, 0x00FF00, false);
        } else {
            // No group
            g.drawString(font, Component.translatable("screen.intelligentvillagers.soldier.no_group").getString(), x, y, 0x888888, false);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Dim background
        g.fill(0, 0, width, height, 0xC0000000);
        
        // Colored borders showing the state of the toggle buttons
        
        // Formation button border
        int fbx = formationBtn.getX(), fby = formationBtn.getY();
        int fbw = formationBtn.getWidth(), fbh = formationBtn.getHeight();
        // For example, formation index 2 gives orange, and any index outside 0 to 4 gives dark
        // gray, matching the unknown label from getFormationKey.
        int fcol = switch (menu.formationIdx()) {
            case 0 -> 0x8800FF00; // GREEN - LINE
            case 1 -> 0x880088FF; // BLUE - SQUARE
            case 2 -> 0x88FF8800; // ORANGE - WEDGE
            case 3 -> 0x88888888; // GRAY - SHIELD
            case 4 -> 0x88FF00FF; // MAGENTA - CIRCLE
            default -> 0x88666666; // DARK GRAY - UNKNOWN
        };
        g.fill(fbx - 2, fby - 2, fbx + fbw + 2, fby + fbh + 2, fcol);

        // Follow button border
        int flbx = followBtn.getX(), flby = followBtn.getY();
        int flbw = followBtn.getWidth(), flbh = followBtn.getHeight();
        int flcol = menu.isFollow() ? 0x8800FF00 : 0x88FFAA00; // GREEN - FOLLOWING, ORANGE - STANDING
        g.fill(flbx - 2, flby - 2, flbx + flbw + 2, flby + flbh + 2, flcol);

        // Behavior button border
        int behbx = behBtn.getX(), behby = behBtn.getY();
        int behbw = behBtn.getWidth(), behbh = behBtn.getHeight();
        // Uses the same fallback as getBehaviorKey, so any index other than 0 or 1 is framed red.
        int behcol = switch (menu.behaviorIdx()) {
            case 0 -> 0x8800FF00; // GREEN - PASSIVE
            case 1 -> 0x88FFAA00; // ORANGE - DEFENSIVE
            default -> 0x88FF0000; // RED - AGGRESSIVE
        };
        g.fill(behbx - 2, behby - 2, behbx + behbw + 2, behby + behbh + 2, behcol);

        // Guard button border
        int gbx = guardBtn.getX(), gby = guardBtn.getY();
        int gbw = guardBtn.getWidth(), gbh = guardBtn.getHeight();
        int gcol = menu.isGuarding() ? 0x8800AAFF : 0x88666666; // BLUE - GUARDING
        g.fill(gbx - 2, gby - 2, gbx + gbw + 2, gby + gbh + 2, gcol);

        // Widgets and the base screen draw after the frames, so they appear above the frames.
        super.render(g, mouseX, mouseY, pt);
        // Tooltips are drawn last so they lie over every other element.
        renderTooltip(g, mouseX, mouseY); // Ensure tooltips are rendered
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle ESC - check if group box is focused first
        if (groupBox != null && groupBox.isFocused()) {
            // 256 is GLFW's escape key code. While the box is focused, escape only removes focus,
            // so a second press is needed to close the screen.
            if (keyCode == 256) { // ESC key
                // Just unfocus, don't close screen
                groupBox.setFocused(false);
                return true;
            }
            // Forward other keys to group box
            if (groupBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // If group box is focused but didn't handle it, consume to prevent closing screen
            return true;
        }
        // Default behavior (ESC closes screen if group box not focused)
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Only forward to group box if it's focused
        if (groupBox != null && groupBox.isFocused()) {
            return groupBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
