package com.fenravan.iv.client.renderer;

public class RealisticBucketRenderer {
    public static class BucketContentType {
    }
}
