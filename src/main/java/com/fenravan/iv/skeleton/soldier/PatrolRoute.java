package com.fenravan.iv.skeleton.soldier;

import java.util.ArrayList;
import java.util.List;

/** PatrolRoute waypoints */
public class PatrolRoute { public static class Point{ public int x,y,z; } public final List<Point> points = new ArrayList<>(); }
