/*
 * Holds only immutable record types inside a class that cannot be instantiated, grouped by backend
 * area: groups and posts, alliance and social profiles, private messages, creator pages and
 * tutorials, feature requests, server boost and creator applications, bug reports, and bans. Some
 * records nest others, so one answer can yield a profile with its social data, a thread with its
 * messages or a banned user with warning samples.
 */
package com.fenravan.iv.client.browser;

import java.util.List;

/**
 * What the community backend answers, one record per kind of entry. {@link WixGroupsApiService}
 * reads them from its JSON answers by component name; a field the answer lacks stays null,
 * 0 or false. Times are the backend's ISO strings.
 */
public final class GroupData {
    private GroupData() {}

    /**
     * Record accessors take the component names as they are, so callers read isPublic() and
     * memberCount() rather than bean-style getters.
     */
    public record GroupListEntry(String id, String name, String slug, String description, String imageUrl,
                                 int memberCount, boolean isPublic) {}

    /**
     * likeCount and commentCount are Strings, unlike the int counts of the other records, so they
     * need parsing before any arithmetic.
     */
    public record GroupPost(String author, String createdAt, String content, String mediaUrl,
                            String likeCount, String commentCount) {}

    /**
     * The canonical record constructor stores the list references it is given; callVisibility is
     * kept as text, not as an enum.
     */
    public record SocialMeta(String callVisibility, List<String> friends, List<String> pendingFriendRequestsOut) {}

    /**
     * social nests a SocialMeta holding the call visibility and friend lists next to the boolean
     * show and allow flags.
     */
    public record MyAllianceProfile(String groupId, String nickname, String title, String avatarUrl,
                                    String allianceName, String allianceSlug, String rankKey, String boundServerId,
                                    boolean showAllianceOnProfile, boolean showRankOnProfile,
                                    boolean showRealNameInChat, boolean showProfilePicture,
                                    boolean allowPrivateMessages, boolean allowIncomingCalls, boolean showServerIp,
                                    SocialMeta social) {}

    /**
     * The last booleans come in pairs, one for each side: iSentFriendRequest with
     * theySentFriendRequest, and blockedByMe with iAmBlocked.
     */
    public record AllianceProfile(String memberToken, String displayName, String title, String aboutPlain,
                                  String allianceName, String allianceSlug, String rankKey,
                                  String serverName, String serverIp,
                                  String avatarUrl, String coverUrl, String wixProfileUrl,
                                  boolean wixIsPublic, boolean creatorBadge, String creatorChannelName,
                                  boolean isOwnProfile, boolean hasProfile,
                                  boolean allowPrivateMessages, boolean canCallMe,
                                  boolean isFriend, boolean iSentFriendRequest, boolean theySentFriendRequest,
                                  boolean blockedByMe, boolean iAmBlocked) {}

    /**
     * SocialProfileEntry, PublicMemberEntry and DmMemberCandidate each identify a member by token
     * plus a display name; only SocialProfileEntry and DmMemberCandidate carry an anonymous flag.
     */
    public record SocialProfileEntry(String memberToken, String displayName, String avatarUrl,
                                     String allianceName, boolean isAnonymous) {}

    public record PublicMemberEntry(String memberToken, String nickname, String avatarUrl, String allianceName) {}

    public record DmMemberCandidate(String partnerToken, String name, boolean anonymous) {}

    /**
     * A Conversation row holds only the last message text and an unread flag, while each
     * PrivateMessage uses isOwn to tell which side sent it.
     */
    public record Conversation(String partnerToken, String partnerName, boolean partnerAnonymous,
                               String lastMessage, boolean unread) {}

    public record PrivateMessage(String text, boolean isOwn, String sentAt) {}

    /**
     * openMode is free text, so any value in the answer passes through unchanged.
     */
    public record CreatorCustomLink(String label, String url, String openMode) {}

    /**
     * tutorialsEnabled, groupLinksEnabled and badgeEnabled match by name the wantsTutorials,
     * wantsGroupLinks and wantsBadge flags of AdminYoutuberApplication.
     */
    public record CreatorProfile(String memberId, String memberName, String channelName, String channelUrl,
                                 String channelAvatar, String bio, String pageDescription,
                                 String twitter, String discord, String twitch,
                                 List<CreatorCustomLink> customLinks,
                                 boolean tutorialsEnabled, boolean groupLinksEnabled, boolean badgeEnabled) {}

    /** A creator's group link as a viewer opens it, with the creator's profile. */
    public record CreatorLinkPreview(String linkId, String label, String description, String videoUrl,
                                     String thumbnailUrl, CreatorProfile owner) {}

    /**
     * The owner's id, name and channel name are flattened into the card, unlike
     * CreatorLinkPreview, which nests a whole CreatorProfile.
     */
    public record CreatorTutorialCard(String tutorialId, String title, String description, String videoUrl,
                                      String category, List<String> tags, boolean featured, int clickCount,
                                      String ownerMemberId, String ownerName, String ownerChannelName) {}

    /**
     * isActive and clickCount are present here but absent from CreatorLinkPreview.
     */
    public record MyCreatorGroupLink(String linkId, String label, String videoUrl, String thumbnailUrl,
                                     String description, boolean isActive, int clickCount, String createdAt) {}

    public record CreatorPermissionRequest(String permissionId, String creatorMemberName, String status,
                                           String requestedAt) {}

    /**
     * FeatureRequestView, FeatureDetail, FeatureArchiveEntry and AdminFeatureRequest share a
     * requestId component, while FeatureRoadmapEntry has none, so a roadmap row cannot be matched
     * to a request from this record alone.
     */
    public record FeatureRequestView(String requestId, String memberName, String category,
                                     String title, String description, String useCase,
                                     String scope, List<String> mockupUrls,
                                     int voteCountUp, String status, String priority,
                                     String targetVersion, String submittedAt,
                                     boolean myVoted) {}

    /**
     * Adds coverImageUrl, adminNote, revoteCount and revoteEndsAt to the fields of
     * FeatureRequestView, but has no myVoted of its own.
     */
    public record FeatureDetail(String requestId, String memberName, String category, String title,
                                String description, String useCase, String scope, List<String> mockupUrls,
                                String coverImageUrl, int voteCountUp, String status, String priority,
                                String targetVersion, String adminNote, int revoteCount, String revoteEndsAt) {}

    /**
     * imageUrls and youtubeUrls are separate lists, and statusSnapshot is a status field of the
     * update itself.
     */
    public record FeatureUpdate(String updateId, String title, String body, List<String> imageUrls,
                                List<String> youtubeUrls, boolean pinned, boolean hidden, String statusSnapshot,
                                String authorName, String createdAt) {}

    public record FeatureArchiveEntry(String requestId, String category, String title, String description,
                                      String status, int voteCountUp, int revoteCount, String coverImageUrl,
                                      String submittedAt, String completedAt) {}

    public record FeatureRoadmapEntry(String category, String title, String status, String priority,
                                      String targetVersion, int voteCountUp) {}

    /**
     * adminApprovedForVoting appears here and in AdminBoostApplication, but in neither public
     * view.
     */
    public record AdminFeatureRequest(String requestId, String memberName, String category, String title,
                                      String description, String useCase, String scope, List<String> mockupUrls,
                                      String status, int voteCountUp, boolean adminApprovedForVoting) {}

    /**
     * myVote is text rather than a boolean, and up and down votes are counted separately.
     */
    public record BoostApplicationView(String applicationId, String memberName, String serverName,
                                       String serverConcept, int voteCountUp, int voteCountDown, String myVote) {}

    /**
     * Two approval flags keep voting and boosting apart. The title here is serverTitle where
     * BoostApplicationView has serverName, and each record is filled by its own component name.
     */
    public record AdminBoostApplication(String applicationId, String memberName, String serverTitle,
                                        String serverConcept, String ruleSet, int serverAgeMonths, String status,
                                        int voteCountUp, int voteCountDown,
                                        boolean adminApprovedForVoting, boolean adminApprovedForBoost,
                                        String votingEndsAt) {}

    public record AdminYoutuberApplication(String applicationId, String memberId, String memberName,
                                           String channelUrl, String channelName, int subscribers, String purpose,
                                           String proofImageUrl, boolean wantsTutorials, boolean wantsBadge,
                                           boolean wantsGroupLinks, String status) {}

    /**
     * BugReportThread carries no reportId, so among these records the summary's id is the only key
     * for a thread.
     */
    public record BugReportSummary(String reportId, String category, String title, String status,
                                   boolean isAnonymous, boolean adminPublicVisible) {}

    public record BugReportMessage(String senderName, String message, List<String> attachmentUrls,
                                   boolean isAdmin, String sentAt) {}

    public record BugReportThread(String category, String title, String description, String reproSteps,
                                  String status, String modVersion, String mcVersion,
                                  List<BugReportMessage> messages) {}

    /**
     * The admin view adds priority, adminNote, adminPublicNote with its visibility flag, and
     * fixedInVersion.
     */
    public record AdminBugReport(String reportId, String memberName, boolean isAnonymous, String title,
                                 String status, String priority, String adminNote, String adminPublicNote,
                                 boolean adminPublicVisible, String fixedInVersion) {}

    /**
     * PublicBugReport and PublicBugReportDetail carry adminPublicNote but never adminNote.
     */
    public record PublicBugReport(String reportId, String category, String title, String status,
                                  String adminPublicNote, String submittedAt) {}

    public record PublicBugReportDetail(String category, String title, String description, String reproSteps,
                                        String status, String priority, String fixedInVersion,
                                        String adminPublicNote, String modVersion, String mcVersion,
                                        String submittedAt) {}

    /**
     * warningCount and warningThreshold are both ints, so the remaining margin is their
     * difference; for example, 2 of 3 leaves 1.
     */
    public record BanStatus(boolean isBanned, String banReason, int warningCount, int warningThreshold,
                            String openUnbanRequestText) {}

    public record AdminWarningSample(String category, String contentSample) {}

    /**
     * warnings nests AdminWarningSample records, and bannedAtIso is the one time field whose name
     * says ISO.
     */
    public record AdminBannedUser(String memberId, String memberName, String banReason, int warningCount,
                                  String bannedAtIso, List<AdminWarningSample> warnings) {}

    /**
     * The key is a plain id rather than a named one, and warningCount and banReason are repeated
     * from the ban itself.
     */
    public record AdminUnbanRequest(String id, String memberId, String memberName, String requestText,
                                    int warningCount, String banReason) {}
}
