/*
 * Edits the viewer banners as admin. The screen has two modes on one set of fields: a scrollable
 * banner list, and a form that scrolls. Every mode switch goes through rebuild(), which clears the
 * widgets and runs init() again, so the buttons and fields always match the editing flag. load(),
 * save() and the confirmed delete each set busy until their VrrwCommunityApi callback runs. While
 * busy is set, clicks are swallowed and form controls are disabled. A successful save or delete
 * clears ViewerBannerWidget's cache and sets loaded to false, so the next list init fetches the
 * list again.
 */
package com.fenravan.iv.client.browser;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.fenravan.iv.client.browser.VrrwCommunityApi.Banner;
import com.fenravan.iv.client.browser.VrrwCommunityApi.BannerDraft;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Admin-Editor fuer Viewer-Banner mit Liste und Bearbeitungsmodus. */
public final class ViewerBannerAdminScreen extends Screen {
    /**
     * fields holds the labelled edit boxes, and controls holds every scrollable form widget with
     * its unscrolled y. rows is refilled by each list render and gives the hit areas for
     * mouseClicked.
     */
    private final Screen parent; private List<Banner> banners=List.of(); private final List<Field> fields=new ArrayList<>(); private final List<FormControl> controls=new ArrayList<>(); private final List<Row> rows=new ArrayList<>();
    /**
     * loaded stops init() from fetching again on every rebuild or resize. platform cycles through
     * BOTH, TWITCH and KICK, and enabled is the form's toggle.
     */
    private boolean editing,busy,loaded,enabled=true; private int scroll,maxScroll; private String platform="BOTH",status="";
    private EditBox key,de,en,scheduleDe,scheduleEn,start,end,priority;
    public ViewerBannerAdminScreen(Screen parent){super(VrrwCommunityUi.c("banner_admin"));this.parent=parent;}
    /**
     * Content width is width-24 held between 100 and 650, then centered. The scroll viewport runs
     * from y 59 to height-55 and stays at least one pixel tall on very small screens.
     */
    private int contentW(){return Math.max(100,Math.min(650,width-24));} private int left(){return(width-contentW())/2;} private int top(){return 59;} private int bottom(){return Math.max(top()+1,height-55);}
    @Override protected void init(){
        // When init runs again while editing (a resize, or coming back from ConfirmScreen), the
        // typed form is saved here before the lists are cleared and is refilled further down.
        // open() sets key to null so that this step is skipped for a fresh form.
        BannerDraft preserved=editing&&key!=null?draft():null; fields.clear();controls.clear();rows.clear();int w=contentW(),x=left(),bw=(w-12)/3;
        // In the form, back returns to the list instead of closing the screen.
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("back"),b->{if(editing){editing=false;scroll=0;rebuild();}else onClose();}).bounds(x,height-28,bw,20).build());
        addRenderableWidget(Button.builder(VrrwCommunityUi.c(editing?"banner_save":"banner_new"),b->{if(editing)save();else open(null);}).bounds(x+bw+6,height-28,bw,20).build());
        addRenderableWidget(Button.builder(VrrwCommunityUi.c(editing?"banner_delete":"refresh"),b->{if(editing)confirmDelete();else load();}).bounds(x+(bw+6)*2,height-28,bw,20).build());
        // Fields sit 40 px apart from y 72, so priority is at 352 and the two toggles at 382.
        // maxScroll is 382+30-bottom(); at height 300 that is 412-245 = 167. The platform button
        // cycles BOTH→TWITCH→KICK→BOTH, and any other stored value goes to BOTH.
        if(editing){int y=top()+13;key=field("banner_key",y,80);y+=40;de=field("text_de",y,240);y+=40;en=field("text_en",y,240);y+=40;scheduleDe=field("schedule_de",y,160);y+=40;scheduleEn=field("schedule_en",y,160);y+=40;start=field("starts_at",y,40);y+=40;end=field("ends_at",y,40);y+=40;priority=field("priority",y,8);y+=30;int controlY=y;Button p=addRenderableWidget(Button.builder(Component.literal(VrrwCommunityUi.t("platform")+": "+platform),b->{platform="BOTH".equals(platform)?"TWITCH":"TWITCH".equals(platform)?"KICK":"BOTH";b.setMessage(Component.literal(VrrwCommunityUi.t("platform")+": "+platform));}).bounds(x,controlY,(w-6)/2,20).build());controls.add(new FormControl(p,controlY));Button on=addRenderableWidget(Button.builder(enabledLabel(),b->{enabled=!enabled;b.setMessage(enabledLabel());}).bounds(x+(w+6)/2,controlY,(w-6)/2,20).build());controls.add(new FormControl(on,controlY));maxScroll=Math.max(0,y+30-bottom());if(preserved!=null)fill(preserved);position();}
        else if(!loaded)load();
    }
    private Component enabledLabel(){return Component.literal(VrrwCommunityUi.t("enabled")+": "+(enabled?"✓":"—"));}
    /**
     * Creates an edit box at its unscrolled y, capped at max characters, and registers it for both
     * label drawing and scrolling.
     */
    private EditBox field(String label,int y,int max){EditBox box=new EditBox(font,left(),y,contentW(),20,VrrwCommunityUi.c(label));box.setMaxLength(max);addRenderableWidget(box);fields.add(new Field(label,box,y));controls.add(new FormControl(box,y));return box;}
    /**
     * Clamps scroll, moves each control up by scroll, and shows it only if it overlaps the
     * viewport. Each control is disabled while a request is running.
     */
    private void position(){scroll=Math.max(0,Math.min(scroll,maxScroll));for(FormControl c:controls){c.widget().setY(c.baseY()-scroll);c.widget().visible=c.widget().getY()<bottom()&&c.widget().getY()+c.widget().getHeight()>top();c.widget().active=!busy;}}
    private void rebuild(){clearWidgets();init();}
    private void fill(BannerDraft value){key.setValue(value.recordKey());de.setValue(value.textDe());en.setValue(value.textEn());scheduleDe.setValue(value.scheduleTextDe());scheduleEn.setValue(value.scheduleTextEn());start.setValue(value.startsAt());end.setValue(value.endsAt());priority.setValue(Integer.toString(value.priority()));}
    /**
     * All texts are trimmed. A priority that cannot be parsed becomes 0 here; save() checks it
     * again separately and rejects it.
     */
    private BannerDraft draft(){int number;try{number=Integer.parseInt(priority.getValue().trim());}catch(RuntimeException ex){number=0;}return new BannerDraft(key.getValue().trim(),de.getValue().trim(),en.getValue().trim(),scheduleDe.getValue().trim(),scheduleEn.getValue().trim(),platform,start.getValue().trim(),end.getValue().trim(),number,enabled);}
    /**
     * A new banner gets "banner-" plus the first 12 characters of a random UUID (8 hex digits, a
     * hyphen, 3 hex digits). That gives 19 lowercase characters, which pass save()'s key pattern.
     * rebuild() comes before fill() because fill needs the newly created boxes.
     */
    private void open(Banner banner){editing=true;key=null;scroll=0;status="";platform=banner==null?"BOTH":banner.platform();enabled=banner==null||banner.configuredEnabled();rebuild();fill(banner==null?new BannerDraft("banner-"+UUID.randomUUID().toString().substring(0,12),"","","","",platform,"","",0,true):new BannerDraft(banner.recordKey(),banner.textDe(),banner.textEn(),banner.scheduleTextDe(),banner.scheduleTextEn(),banner.platform(),banner.startsAt(),banner.endsAt(),banner.priority(),banner.configuredEnabled()));}
    /**
     * loaded is set even when the request fails, so a failed load is retried only through the
     * refresh button. The old list is kept in that case.
     */
    private void load(){if(busy)return;busy=true;status=VrrwCommunityUi.t("loading");VrrwCommunityApi.adminListBanners(VrrwCommunityUi.lang(),result->{busy=false;loaded=true;if(result.success()&&result.data()!=null){banners=result.data();status="";}else status=VrrwCommunityUi.error(result);});}
    /**
     * Rejects, with one status message, a key that is not 3–80 characters of [a-z0-9._:-] starting
     * with a letter or digit, and a blank German text. It also rejects a start or end time that is
     * not an ISO offset date-time, an end that is not strictly after the start, and an unparseable
     * priority. The status is set after rebuild() so that it replaces the loading text load() has
     * just written.
     */
    private void save(){if(busy)return;BannerDraft value=draft();try{if(!value.recordKey().matches("[a-z0-9][a-z0-9._:-]{2,79}")||value.textDe().isBlank())throw new IllegalArgumentException();if(!value.startsAt().isBlank())OffsetDateTime.parse(value.startsAt());if(!value.endsAt().isBlank())OffsetDateTime.parse(value.endsAt());if(!value.startsAt().isBlank()&&!value.endsAt().isBlank()&&!OffsetDateTime.parse(value.endsAt()).isAfter(OffsetDateTime.parse(value.startsAt())))throw new IllegalArgumentException();Integer.parseInt(priority.getValue().trim());}catch(RuntimeException ex){status=VrrwCommunityUi.t("banner_invalid");return;}busy=true;status=VrrwCommunityUi.t("sending");position();VrrwCommunityApi.adminSaveBanner(value,VrrwCommunityUi.lang(),result->{busy=false;position();if(!result.success()){status=VrrwCommunityUi.error(result);return;}ViewerBannerWidget.invalidate();loaded=false;editing=false;scroll=0;rebuild();status=VrrwCommunityUi.t("banner_saved");});}
    /**
     * The key is read before the screen switch. Returning with setScreen(this) runs init again,
     * and the form is preserved because editing is still true.
     */
    private void confirmDelete(){if(busy||key==null||key.getValue().isBlank())return;String record=key.getValue().trim();minecraft.setScreen(new ConfirmScreen(ok->{minecraft.setScreen(this);if(!ok)return;busy=true;VrrwCommunityApi.adminDeleteBanner(record,result->{busy=false;if(!result.success()){status=VrrwCommunityUi.error(result);return;}ViewerBannerWidget.invalidate();loaded=false;editing=false;scroll=0;rebuild();status=VrrwCommunityUi.t("banner_deleted");});},VrrwCommunityUi.c("banner_delete"),Component.literal(record)));}
    /**
     * Rows are rebuilt each frame, 51 px tall with a 57 px step. For n rows, maxScroll is
     * 59+57n-bottom(), so 5 rows at height 300 give 99. Controls are hidden during super.render so
     * that it draws only the bottom buttons. position() then restores them so they can be drawn
     * again inside the scissor.
     */
    @Override public void render(GuiGraphics g,int mx,int my,float pt){g.fill(0,0,width,height,0xF20A0E15);int x=left(),w=contentW(),accent=VrrwCommunityUi.accent(platform);g.drawString(font,font.plainSubstrByWidth(getTitle().getString(),w),x,14,accent,false);g.drawString(font,font.plainSubstrByWidth(VrrwCommunityUi.t("banner_translation"),w),x,30,0xFFADBACB,false);rows.clear();position();for(FormControl c:controls)c.widget().visible=false;super.render(g,mx,my,pt);position();g.enableScissor(x-1,top(),x+w+1,bottom());if(editing){for(Field field:fields)g.drawString(font,VrrwCommunityUi.t(field.label()),x,field.baseY()-scroll-12,0xFFADBACB,false);for(FormControl c:controls){if(c.widget().visible)c.widget().render(g,mx,my,pt);}}else{int y=top()-scroll;if(banners.isEmpty()&&!busy)g.drawString(font,VrrwCommunityUi.t("banner_none"),x+6,y+8,0xFFADBACB,false);for(Banner item:banners){g.fill(x,y,x+w,y+51,0xFF161F2E);g.fill(x,y,x+2,y+51,VrrwCommunityUi.accent(item.platform()));g.drawString(font,font.plainSubstrByWidth(item.platform()+" · "+item.recordKey()+(item.configuredEnabled()?"  ✓":"  —"),w-16),x+8,y+6,accent,false);g.drawString(font,font.plainSubstrByWidth(item.textDe(),w-16),x+8,y+20,0xFFE8EFF8,false);g.drawString(font,font.plainSubstrByWidth(item.startsAt()+" → "+item.endsAt(),w-16),x+8,y+35,0xFFADBACB,false);rows.add(new Row(y,item));y+=57;}maxScroll=Math.max(0,y+scroll-bottom());}g.disableScissor();if(!status.isBlank())g.drawString(font,font.plainSubstrByWidth(status,w),x,height-43,accent,false);}
    /**
     * Inside the viewport, clicks hit rows from the last render. Outside it, only the bottom 30 px
     * button strip passes clicks on; header clicks are ignored.
     */
    @Override public boolean mouseClicked(double mx,double my,int button){if(busy)return true;if(my<top()||my>=bottom()){if(my>=height-30)return super.mouseClicked(mx,my,button);return false;}if(!editing&&button==0&&mx>=left()&&mx<left()+contentW())for(Row row:rows)if(my>=row.y()&&my<row.y()+51){open(row.banner());return true;}return super.mouseClicked(mx,my,button);}
    /**
     * Each wheel notch scrolls 28 px, held between 0 and maxScroll.
     */
    @Override public boolean mouseScrolled(double mx,double my,double h,double v){scroll=Math.max(0,Math.min(maxScroll,scroll-(int)(v*28)));position();return true;}
    @Override public void onClose(){minecraft.setScreen(parent);}@Override public boolean isPauseScreen(){return false;}
    private record Field(String label,EditBox widget,int baseY){}private record FormControl(AbstractWidget widget,int baseY){}private record Row(int y,Banner banner){}
}
