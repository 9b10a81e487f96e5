package com.fenravan.iv.client.browser;

import com.fenravan.iv.config.ModConfig;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side in-world delivery of stream reminders. While a world is loaded and
 * the member is logged in, polls the stream dates at most once every 60 s; once a
 * reminded stream is within 5 min of starting (or up to 20 min into it), opens the
 * reminder popup once per stream.
 *
 * <p>The alert is deferred until no other Minecraft screen is open rather than
 * dropped.</p>
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class KickStreamReminderHandler {
  /**
   * Announce window: from 5 min before start to 20 min after; e.g. delta +4 min or -15 min fires,
   * +6 min or -21 min does not.
   */
  private static final long LEAD_MS = 5 * 60_000L;
  private static final long GRACE_MS = 20 * 60_000L;
  private static final long POLL_INTERVAL_MS = 60_000L;
  /**
   * Every 400 ticks (about 20 s at 20 tps) so network and parsing stay off most ticks.
   */
  private static final int CHECK_EVERY_TICKS = 400;

  private static final Set<String> announced = new HashSet<>();
  private static List<WixGroupsApiService.StreamDate> cached = Collections.emptyList();
  private static long lastPollAt;
  /**
   * -1 guarantees the first check sees a change and clears the cache.
   */
  private static long lastPlatformRevision = -1L;
  private static String cachedMember = "";
  private static int tickCounter;

  private KickStreamReminderHandler() {}

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    if (++tickCounter < CHECK_EVERY_TICKS) return;
    tickCounter = 0;
    // Reset the cache whenever the logged-in member changes, before the config
    // and world checks, so a previous session's streams are never reused.
    String member = WixGroupsApiService.getMemberId();
    if (member == null || !Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn()))
      member = "";
    if (!member.equals(cachedMember)) {
      cachedMember = member;
      cached = Collections.emptyList();
      announced.clear();
      lastPollAt = 0L;
    }
    // The member check above runs even when the option is off, so a switch of member while
    // disabled still resets state.
    if (!ModConfig.CLIENT.kickStreamReminderInGame.get()) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null) return;

    // A platform switch discards cached dates and forces an immediate poll for the new platform.
    long platformRevision = VrrwCommunityPlatform.selectionRevision();
    if (lastPlatformRevision != platformRevision) {
      lastPlatformRevision = platformRevision;
      lastPollAt = 0L;
      cached = Collections.emptyList();
    }

    if (!Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn())
        || member.isEmpty()) return;
    long now = System.currentTimeMillis();
    if (now - lastPollAt >= POLL_INTERVAL_MS) {
      lastPollAt = now;
      final long requestedRevision = platformRevision;
      final String requestedMember = cachedMember;
      WixGroupsApiService.fetchStreamDates(
              VrrwCommunityPlatform.selectedId(), (enabled, streams, error) -> {
                // Replies are dropped if the platform, member or login changed while the request
                // was in flight.
                if (requestedRevision != VrrwCommunityPlatform.selectionRevision()
                        || !requestedMember.equals(WixGroupsApiService.getMemberId())
                        || !Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn())) return;
                // Any error empties the cache, so no reminder fires from stale data.
                cached =
                        error == null && streams != null ? streams : Collections.emptyList();
              });
    }
    maybeAnnounce(mc, now);
  }

  private static void maybeAnnounce(Minecraft mc, long now) {
    if (mc.screen != null) return; // deferred, not dropped
    for (WixGroupsApiService.StreamDate date : cached) {
      // Keyed by platform and id so equal ids on different platforms are announced separately.
      String announcementKey = VrrwCommunityPlatform.selectedId() + '|' + date.id();
      if (!date.reminderSet() || announced.contains(announcementKey)) continue;
      long startsAt;
      try {
        startsAt = Instant.parse(date.startsAt()).toEpochMilli();
      } catch (Exception ignored) {
        continue;
      }
      long delta = startsAt - now;
      if (delta <= LEAD_MS && delta >= -GRACE_MS) {
        announced.add(announcementKey);
        // Only one popup per tick; other due streams wait for a later check while a screen is
        // open.
        mc.setScreen(new KickStreamReminderScreen(null, date, VrrwCommunityPlatform.selectedId()));
        return;
      }
    }
  }

  /** Clears the set of already-shown reminders. */
  public static void resetAnnounced() {
    announced.clear();
  }
}
