package com.fenravan.iv.skeleton.base;

/** HomeData: current home position and whether it is a barracks. */
public class HomeData {
    private Pos home; // null if none
    private boolean barracks;


    public static class Pos { public int x,y,z; }


    public boolean hasHome() { return home != null; }
    public Pos getHome(){ return home; }
    public void setHome(Pos p, boolean b) { home = p; barracks = b; }
    public boolean isBarracks(){ return barracks; }
}
