package com.fenravan.iv.client.renderer;

public class ArchitectureModelCache {
    public static class CachedModel {
    }
    public static class MaterialType {
    }
    public static class Quad {
    }
}
