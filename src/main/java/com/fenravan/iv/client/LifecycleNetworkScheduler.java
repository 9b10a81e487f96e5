package com.fenravan.iv.client;

public class LifecycleNetworkScheduler {
}
