package com.fenravan.iv.client.browser;

public class WixGroupsApiService {
    public static class AdminCatalogUploadResult {
    }
    public static class AdminCreatorLinkRow {
    }
    public static class AdminCreatorPostRow {
    }
    public static class AdminCreatorRow {
    }
    public static class AdminCreatorVideoRow {
    }
    public static class AdminGroupFeedRow {
    }
    public static class AdminGroupMessageRow {
    }
    public static class AdminServerEntryRow {
    }
    public static class AdminVrrwNewsRow {
    }
    public static class CallSignal {
    }
    public static class FeatureDetailCallback {
    }
    public static class GroupInfo {
    }
    public static class KickChannelInfo {
    }
    public static class LegalDocSnippet {
    }
    public static class MilestoneInfo {
    }
    public static class ModVideoRow {
    }
    public static class NewsRotationSettings {
    }
    public static class PendingLegalDoc {
    }
    public static class PromotionInfo {
    }
    public static class StreamDate {
    }
    public static class TexturepackInfo {
    }
    public static class TitleQuestActionResult {
    }
    public static class TitleQuestHistoryEntry {
    }
    public static class TitleQuestInfo {
    }
}
