package com.fenravan.iv.client.browser;

public class VrrwCommunityApi {
    public static class Activity {
    }
    public static class ActivityNotice {
    }
    public static class Banner {
    }
    public static class BannerDraft {
    }
    public static class BannerFeed {
    }
    public static class ChatIdentity {
    }
    public static class ChatMessage {
    }
    public static class ChatOAuthProgress {
    }
    public static class ChatOAuthStart {
    }
    public static class Pack {
    }
    public static class Response {
    }
}
