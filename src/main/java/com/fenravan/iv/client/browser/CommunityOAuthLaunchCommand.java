/*
 * Builds the command line that opens a Twitch or Kick authorize URL in the desktop browser, or
 * returns an empty list when the URL, platform or operating system is not accepted. The URL must
 * be https on the platform's authorize host and path, with no user info, port or fragment.
 */
package com.fenravan.iv.client.browser;

import java.net.URI;
import java.util.List;
import java.util.Locale;

public final class CommunityOAuthLaunchCommand {
    private CommunityOAuthLaunchCommand() {}

    public static List<String> arguments(String os, String systemRoot, String platform, String url) {
        try {
            if (url == null || url.isBlank()) return List.of();
            URI uri = URI.create(url);
            String host = "TWITCH".equals(platform) ? "id.twitch.tv" : "id.kick.com";
            String path = "TWITCH".equals(platform) ? "/oauth2/authorize" : "/oauth/authorize";
            if (!("TWITCH".equals(platform) || "KICK".equals(platform))
                    || !"https".equalsIgnoreCase(uri.getScheme())
                    || !host.equalsIgnoreCase(uri.getHost())
                    || !path.equals(uri.getPath())
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || uri.getPort() != -1) return List.of();
            String lower = os == null ? "" : os.toLowerCase(Locale.ROOT);
            if (lower.startsWith("windows")) {
                String root = systemRoot == null ? "" : systemRoot.replace('/', '\\');
                // SystemRoot must look like a drive path: "C:/Windows/" becomes "C:\Windows\",
                // loses its trailing backslash and yields C:\Windows\System32\rundll32.exe.
                if (!root.matches("[a-zA-Z]:\\\\[a-zA-Z0-9 _\\\\-]+") || root.contains("..")) return List.of();
                while (root.endsWith("\\")) root = root.substring(0, root.length() - 1);
                return List.of(root + "\\System32\\rundll32.exe",
                    "url.dll,FileProtocolHandler", uri.toASCIIString());
            }
            if (lower.startsWith("mac")) return List.of("/usr/bin/open", uri.toASCIIString());
            if (lower.startsWith("linux")) return List.of("/usr/bin/xdg-open", uri.toASCIIString());
            return List.of();
        } catch (IllegalArgumentException ignored) {
            return List.of();
        }
    }
}
