package com.fenravan.iv.client.browser;

public class CommunityLiveViewerScreen {
}
