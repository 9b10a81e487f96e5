package com.fenravan.iv.client.browser;

public class CommunityAccountLayout {
    public static class Box {
    }
}
