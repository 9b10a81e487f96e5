package com.fenravan.iv.client.server;

public class VRRWServerDirectoryService {
    public static class DirectoryState {
    }
    public static class ImageAsset {
    }
    public static class WebsiteServerEntry {
    }
}
