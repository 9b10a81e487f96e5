package com.fenravan.iv.client.screen;

public class ContentLine {
}
