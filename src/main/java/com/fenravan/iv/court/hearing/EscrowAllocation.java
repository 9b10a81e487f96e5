/*
 * Splits reserved escrow funds by case outcome, where the award must lie within 0..reserved. In
 * SETTLED the plaintiff gets the lower half; an award of 7 from 10 reserved gives 3 and 4, with 3
 * refunded.
 */
package com.fenravan.iv.court.hearing;

public record EscrowAllocation(long plaintiff, long defendant, long refund) {
    public enum Outcome { PLAINTIFF, DEFENDANT, SETTLED, DISMISSED }
    public static EscrowAllocation allocate(long reserved, long award, Outcome outcome) {
        if(reserved<0||award<0||award>reserved||outcome==null) throw new IllegalArgumentException("Invalid escrow award");
        return switch(outcome){
            case PLAINTIFF -> new EscrowAllocation(award,0,reserved-award);
            case DEFENDANT -> new EscrowAllocation(0,award,reserved-award);
            case SETTLED -> new EscrowAllocation(award/2,award-award/2,reserved-award);
            case DISMISSED -> new EscrowAllocation(0,0,reserved);
        };
    }
}
