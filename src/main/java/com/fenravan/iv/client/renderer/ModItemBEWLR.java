package com.fenravan.iv.client.renderer;

public class ModItemBEWLR {
    public static class RenderType3D {
    }
}
