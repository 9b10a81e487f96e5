/*
 * Draws a banner bar for one platform and the client language. The feed comes from
 * VrrwCommunityApi and is cached in a static map shared by all instances. The platform is either
 * fixed in the constructor or taken from VrrwCommunityPlatform's global selection on each frame.
 * The admin screen calls invalidate() so that every bar fetches again on its next render. A click
 * opens the matching community screen.
 */
package com.fenravan.iv.client.browser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenravan.iv.client.browser.VrrwCommunityApi.Banner;
import com.fenravan.iv.client.browser.VrrwCommunityApi.BannerFeed;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Session-lokale animierte Nachrichtenleiste mit Terminplan-Subtext. */
public final class ViewerBannerWidget extends AbstractWidget {
    /**
     * CACHE keys look like "TWITCH:de". tooltip stores the last shown text, so the message and
     * tooltip are only replaced when the text changes.
     */
    private static final Map<String,Cache> CACHE=new HashMap<>(); private String tooltip=""; private final String fixedPlatform;
    /** Erhält die bisher genutzte Auswahl von Twitch oder KICK. */
    public ViewerBannerWidget(int x,int y,int w,int h){this(x,y,w,h,null);}

    /** Uses one explicit audience instead of the global title-screen selection. */
    public ViewerBannerWidget(int x,int y,int w,int h,String fixedPlatform){super(x,y,w,h,VrrwCommunityUi.c("banner_default"));this.fixedPlatform=fixedPlatform;}
    /**
     * fetched is the start time of the last request, and loading prevents overlapping requests.
     * feed keeps its last good value when a later fetch fails.
     */
    private static final class Cache{long fetched;boolean loading;BannerFeed feed;}
    /** Invalidiert Banner-Anzeigen nach Änderungen im Admin-Editor. */
    public static void invalidate(){CACHE.clear();}
    /**
     * A fetch starts when none is running and at least 60 s have passed since the last one
     * started; a new cache entry has fetched 0, so it fetches at once. The default text stays
     * unless the active banner is enabled and has text for this language. When there are upcoming
     * banners, the first one's schedule, or else its text, fills an empty schedule, and their
     * count is appended. The glow alpha runs from 90 to 138. The text gets one or two lines; at
     * height 40 with a 9 px font and a schedule, (40-19)/10 = 2.
     */
    @Override protected void renderWidget(GuiGraphics g,int mx,int my,float pt){String platform=fixedPlatform!=null?fixedPlatform:VrrwCommunityPlatform.selectedId();String lang=VrrwCommunityUi.lang();Cache cache=CACHE.computeIfAbsent(platform+":"+lang,k->new Cache());long now=System.currentTimeMillis();if(!cache.loading&&now-cache.fetched>=60_000L){cache.loading=true;cache.fetched=now;VrrwCommunityApi.fetchBanner(platform,lang,result->{cache.loading=false;if(result.success()&&result.data()!=null)cache.feed=result.data();});}String text=VrrwCommunityUi.t("banner_default");String schedule="";if(cache.feed!=null){Banner active=cache.feed.banner();if(active!=null&&active.enabled()){if(!active.textFor(lang).isBlank())text=active.textFor(lang);schedule=active.scheduleFor(lang);}if(!cache.feed.upcoming().isEmpty()){Banner next=cache.feed.upcoming().get(0);String plan=next.scheduleFor(lang);if(plan.isBlank())plan=next.textFor(lang);if(schedule.isBlank())schedule=plan;schedule+=" · "+VrrwCommunityUi.t("upcoming",cache.feed.upcoming().size());}}String full=text+(schedule.isBlank()?"":"\n"+schedule);if(!tooltip.equals(full)){tooltip=full;setMessage(Component.literal(full));setTooltip(Tooltip.create(Component.literal(full)));}int accent=VrrwCommunityUi.accent(platform);int glow=90+(int)(24*(1+Math.sin(now/900.0)));g.fill(getX(),getY(),getX()+width,getY()+height,0xEB101621);g.renderOutline(getX(),getY(),width,height,(glow<<24)|(accent&0xFFFFFF));g.fill(getX(),getY()+3,getX()+2,getY()+height-3,accent);Font font=Minecraft.getInstance().font;int tw=Math.max(12,width-12),y=getY()+5;List<FormattedCharSequence>lines=font.split(Component.literal(text),tw);int lineCount=Math.max(1,Math.min(2,(height-(schedule.isBlank()?8:19))/(font.lineHeight+1)));g.enableScissor(getX()+4,getY()+2,getX()+width-3,getY()+height-2);for(int i=0;i<Math.min(lineCount,lines.size());i++){g.drawString(font,lines.get(i),getX()+6,y,0xFFF0EFFF,false);y+=font.lineHeight+1;}if(!schedule.isBlank()){String line=font.plainSubstrByWidth(schedule,tw);g.drawString(font,line,getX()+6,getY()+height-font.lineHeight-4,accent,false);}g.disableScissor();}
    /**
     * With a fixed platform, "TWITCH" opens the Twitch screen and any other value opens the KICK
     * screen.
     */
    @Override public void onClick(double mx,double my){if(fixedPlatform==null)VrrwCommunityPlatform.openSelectedScreen(Minecraft.getInstance().screen);else Minecraft.getInstance().setScreen("TWITCH".equals(fixedPlatform)?new InGameTwitchCommunityScreen(Minecraft.getInstance().screen):new InGameKickCommunityScreen(Minecraft.getInstance().screen));}
    @Override protected void updateWidgetNarration(NarrationElementOutput output){defaultButtonNarrationText(output);}
}
