/*
 * Shows the signed-in member's groups as a paged list of buttons and opens the chosen group in
 * InGameGroupsScreen. A MyGroupsSelectionState object carries status, groups, error and member
 * across widget rebuilds. reload takes a ticket from state.begin, fetches asynchronously, and
 * hands the reply to state.complete, which can reject it. buildButtons rebuilds every widget from
 * that state whenever it changes. tick watches for a session switch, and removed closes the state.
 * When a load yields exactly one group, the screen opens that group without waiting for a click.
 */
package com.fenravan.iv.client.screen.groups;

import com.fenravan.iv.client.browser.MyGroupsApiService;
import com.fenravan.iv.client.browser.MyGroupsEntry;
import com.fenravan.iv.client.browser.MyGroupsSelectionState;
import com.fenravan.iv.client.browser.NativeLoginScreen;
import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.net.URI;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Lists the signed-in member's groups and opens the chosen one. */
public final class MyGroupsScreen extends Screen {
    /**
     * Screen restored by onClose and passed on to every InGameGroupsScreen opened from here.
     */
    private final Screen parent;
    /**
     * Lives as long as the screen instance, so later init calls (such as after a resize) reuse
     * loaded groups instead of fetching again.
     */
    private final MyGroupsSelectionState state = new MyGroupsSelectionState();
    /**
     * Zero-based page index; buildButtons clamps it into range on every rebuild.
     */
    private MyGroupsLayout layout; private int page;
    public MyGroupsScreen(Screen parent) { this(parent,false); }
    /**
     * When accountChanged is true, the current session is recorded in the state before init runs.
     */
    public MyGroupsScreen(Screen parent, boolean accountChanged) { super(label("title")); this.parent=parent; if(accountChanged) state.accountChanged(MyGroupsApiService.currentMemberSession()); }
    private static Component label(String key, Object... args){ return Component.translatable("iv.groups.my."+key,args); }
    /**
     * Error codes for which the middle button links to the external account-settings page and
     * render shows the community message.
     */
    private boolean communityGate(){ return Set.of("age_verification_required","community_opt_in_required","age_verification_unavailable").contains(state.error()); }
    /**
     * Login is needed when there is no current session or the server answered auth_required.
     */
    private boolean needsLogin(){ return MyGroupsApiService.currentMemberSession().isEmpty() || "auth_required".equals(state.error()); }
    /**
     * Fetches only when the state is IDLE or CLOSED; any other status is redrawn as it stands, so
     * a resize does not restart a load.
     */
    @Override protected void init(){ layout=MyGroupsLayout.of(width,height); if(state.status()==MyGroupsSelectionState.Status.IDLE || state.status()==MyGroupsSelectionState.Status.CLOSED) reload(); else buildButtons(); }
    /**
     * Buttons are built before the fetch so the retry button shows disabled while LOADING, and it
     * returns early when begin did not enter LOADING. The callback drops the reply if this screen
     * is no longer current. complete rejects a stale ticket or changed session, and only the
     * ACCOUNT_CHANGED outcome redraws. On success, exactly one group opens directly and otherwise
     * the list is built.
     */
    private void reload(){ page=0; var t=state.begin(MyGroupsApiService.currentMemberSession()); buildButtons(); if(state.status()!=MyGroupsSelectionState.Status.LOADING) return; MyGroupsApiService.fetch(t.member(),(groups,error)->{ if(minecraft==null || minecraft.screen!=this) return; if(!state.complete(t,MyGroupsApiService.currentMemberSession(),groups,error)){ if(state.status()==MyGroupsSelectionState.Status.ACCOUNT_CHANGED) buildButtons(); return;} var only=state.singleGroup(); if(only!=null) open(only); else buildButtons(); }); }
    private void buildButtons(){
        // Ceiling division with a floor of one page, e.g. 7 groups with 3 rows gives (7+2)/3 = 3
        // pages and 0 groups gives 1. The clamp keeps page valid after the list shrinks or rows
        // change on resize.
        clearWidgets(); layout=MyGroupsLayout.of(width,height); int pages=Math.max(1,(state.groups().size()+layout.rows()-1)/layout.rows()); page=Math.max(0,Math.min(page,pages-1));
        // Rows appear only in READY, 36 px apart and 30 high. Each name is cleaned and cut to fit
        // the button, while the tooltip keeps the full name and the owner or member role. Paging
        // arrows appear only with more than one page and are disabled at the first and last page.
        if(state.status()==MyGroupsSelectionState.Status.READY){ int from=page*layout.rows(); int until=Math.min(state.groups().size(),from+layout.rows()); for(int i=from;i<until;i++){ MyGroupsEntry g=state.groups().get(i); var text=Component.literal(font.plainSubstrByWidth(RenderSanitizer.clean(g.name()),layout.width()-48)); addRenderableWidget(Button.builder(text,b->open(g)).bounds(layout.x()+12,layout.rowY()+(i-from)*36,layout.width()-24,30).tooltip(Tooltip.create(Component.literal(RenderSanitizer.clean(g.name())+" · ").append(label(g.isOwner()?"owner":"member")))).build()); } if(pages>1){ Button previous=addRenderableWidget(Button.builder(Component.literal("‹"),b->{page--;buildButtons();}).bounds(layout.x()+12,layout.paginationY(),30,20).tooltip(Tooltip.create(Component.translatable("spectatorMenu.previous_page"))).build()); previous.active=page>0; Button next=addRenderableWidget(Button.builder(Component.literal("›"),b->{page++;buildButtons();}).bounds(layout.x()+layout.width()-42,layout.paginationY(),30,20).tooltip(Tooltip.create(Component.translatable("spectatorMenu.next_page"))).build()); next.active=page+1<pages; } }
        // Three bottom buttons share the panel width minus 32, with x offsets 12, 16+b and 20+b*2
        // leaving 4 px gaps, e.g. width 260 gives b = 76. The label is fixed when built, but the
        // click checks needsLogin again.
        int b=(layout.width()-32)/3; boolean signedOut=needsLogin(); Button reload=addRenderableWidget(Button.builder(signedOut?Component.translatable("ui.intelligentvillagers.groups.login"):label("retry"),x->{ if(needsLogin()) minecraft.setScreen(new NativeLoginScreen(this)); else reload(); }).bounds(layout.x()+12,layout.buttonsY(),b,20).build()); reload.active=state.status()!=MyGroupsSelectionState.Status.LOADING;
        // Middle button either opens the account-settings page outside the game or switches to the
        // groups overview screen.
        addRenderableWidget(Button.builder(label(communityGate()?"account_settings":"overview"),x->{ if(communityGate()) OptionalMcefBrowser.openExternal(URI.create("https://www.groups-portal.example/account-settings")); else minecraft.setScreen(new InGameGroupsScreen(parent)); }).bounds(layout.x()+16+b,layout.buttonsY(),b,20).build()); addRenderableWidget(Button.builder(CommonComponents.GUI_BACK,x->onClose()).bounds(layout.x()+20+b*2,layout.buttonsY(),b,20).build());
    }
    /**
     * Opens only while this screen is current and the state accepts the entry for the present
     * session, passing along the member the state holds.
     */
    private void open(MyGroupsEntry g){ if(minecraft!=null && minecraft.screen==this && state.canOpen(g,MyGroupsApiService.currentMemberSession())) minecraft.setScreen(new InGameGroupsScreen(parent,g,state.member())); }
    /**
     * Polls the session every tick; a different member outside CLOSED is recorded and the widgets
     * are rebuilt.
     */
    @Override public void tick(){ super.tick(); String now=MyGroupsApiService.currentMemberSession(); if(!now.equals(state.member()) && state.status()!=MyGroupsSelectionState.Status.CLOSED){ state.accountChanged(now); buildButtons(); } }
    /**
     * The message key follows the status: a failed load shows login, community or generic error
     * text, and READY shows empty or choose. Wrapped lines stop before the row area. The page
     * count matches buildButtons and is displayed one-based, e.g. page 0 of 3 reads 1/3.
     */
    @Override public void render(GuiGraphics g,int mx,int my,float tick){ g.fill(0,0,width,height,0xDC070D14); g.fill(layout.x(),layout.y(),layout.x()+layout.width(),layout.y()+layout.height(),0xF0111D29); g.renderOutline(layout.x(),layout.y(),layout.width(),layout.height(),0xFF428FA3); g.drawCenteredString(font,title,width/2,layout.y()+13,0xFF9BE4F2); String key=switch(state.status()){ case LOADING,IDLE->"loading"; case ERROR-> needsLogin()?"login":communityGate()?"community_required":"error"; case ACCOUNT_CHANGED->"account_changed"; case LOGIN_REQUIRED->"login"; default -> state.groups().isEmpty()?"empty":"choose"; }; int y=layout.y()+32; for(var line:font.split(label(key),layout.width()-24)){ g.drawCenteredString(font,line,width/2,y,0xFFD2DFE9); y+=font.lineHeight+2; if(y>=layout.rowY()-4) break; } int pages=Math.max(1,(state.groups().size()+layout.rows()-1)/layout.rows()); if(pages>1) g.drawCenteredString(font,label("page",page+1,pages),width/2,layout.paginationY()+6,0xFFBAD1DF); super.render(g,mx,my,tick); }
    /**
     * Closing the state on removal makes tick ignore session changes and lets a later init on this
     * instance fetch again. Back returns to the parent, and the game keeps running behind the
     * screen.
     */
    @Override public void removed(){ state.close(); super.removed(); } @Override public void onClose(){ Minecraft.getInstance().setScreen(parent); } @Override public boolean isPauseScreen(){ return false; }
}
