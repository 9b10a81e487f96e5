package com.fenravan.iv.client.browser;

public class OptionalMcefBrowser {
    public static class RuntimeState {
    }
}
