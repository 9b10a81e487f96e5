/*
 * Caches the current channel name for each platform and refreshes each one asynchronously at most
 * once per minute. channel() returns the cached value at once, which is "" until the first fetch
 * completes, and playerUrl passes it to the local player server.
 */
package com.fenravan.iv.client.browser;

public final class CommunityPlayerState {
    private static String twitch = "";
    private static String kick = "";
    private static long twitchChecked;
    private static long kickChecked;
    private static boolean twitchBusy;
    private static boolean kickBusy;

    private CommunityPlayerState() {}

    public static String channel(String platform) {
        boolean twitch = "TWITCH".equalsIgnoreCase(platform);
        long now = System.currentTimeMillis();
        // A refresh starts only when no fetch for that platform is running and at least 60 s have
        // passed since the last attempt; its result only affects later calls.
        if (twitch && !twitchBusy && now - twitchChecked >= 60_000L) {
            twitchBusy = true;
            twitchChecked = now;
            VrrwCommunityApi.fetchTwitchChannel(response -> {
                twitchBusy = false;
                if (response.success()) {
                    CommunityPlayerState.twitch = CommunityPlayerLocalServer
                            .validChannel("TWITCH", response.data());
                } else if ("channel_unavailable".equals(response.error())) {
                    CommunityPlayerState.twitch = "";
                }
            });
        } else if (!twitch && !kickBusy && now - kickChecked >= 60_000L) {
            kickBusy = true;
            kickChecked = now;
            WixGroupsApiService.fetchKickChannel((info, error) -> {
                kickBusy = false;
                if (info != null) {
                    kick = CommunityPlayerLocalServer.validChannel("KICK", info.channelSlug());
                }
            });
        }
        return twitch ? CommunityPlayerState.twitch : CommunityPlayerState.kick;
    }

    public static String playerUrl(String platform) {
        return CommunityPlayerLocalServer.playerUrl(platform, channel(platform), VrrwCommunityUi.lang());
    }
}
