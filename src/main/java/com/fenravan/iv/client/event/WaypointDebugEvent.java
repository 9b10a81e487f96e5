package com.fenravan.iv.client.event;

public class WaypointDebugEvent {
}
