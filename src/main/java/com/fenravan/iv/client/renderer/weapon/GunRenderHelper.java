package com.fenravan.iv.client.renderer.weapon;

public class GunRenderHelper {
}
