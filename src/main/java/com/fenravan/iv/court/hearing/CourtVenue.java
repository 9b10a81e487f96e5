/*
 * Identifies a court by dimension id and packed block position. A blank dimension defaults to the
 * overworld, and any other must match a lowercase namespace:path pattern. parse splits the key on
 * its last bar, and a key without one is read as an overworld position.
 */
package com.fenravan.iv.court.hearing;

public record CourtVenue(String dimension, long position) {
    public CourtVenue { if(dimension==null||dimension.isBlank())dimension="minecraft:overworld"; if(dimension.length()>128||!dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))throw new IllegalArgumentException("Invalid court dimension"); }
    public String storageKey(){return dimension+"|"+position;}
    public static CourtVenue parse(String key){int split=key.lastIndexOf('|');return split<0?new CourtVenue("minecraft:overworld",Long.parseLong(key)):new CourtVenue(key.substring(0,split),Long.parseLong(key.substring(split+1)));}
}
