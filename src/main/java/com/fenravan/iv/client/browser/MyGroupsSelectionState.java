/*
 * Tracks one membership load for the website launcher as a small state machine. begin starts a
 * load and returns a Ticket. complete accepts a result only for the latest ticket of the same
 * member. accountChanged and close bump the generation, so complete refuses any outstanding
 * ticket. canOpen then allows navigation only to a group from the accepted list while the same
 * member is still signed in.
 */
package com.fenravan.iv.client.browser;

import java.util.List;
import java.util.Objects;

/**
 * Small race guard for the Website launcher. A MyGroups click only navigates after the
 * login/member session that produced the fetched entry is still current.
 */
public final class MyGroupsSelectionState {
    public enum Status { IDLE, LOADING, READY, ERROR, LOGIN_REQUIRED, ACCOUNT_CHANGED, CLOSED }

    public record Ticket(long generation, String member) {}

    private String member = "";
    private Status status = Status.IDLE;
    private List<MyGroupsEntry> groups = List.of();
    private String error = "";
    private long generation;

    public Ticket begin(String currentMember) {
        generation += 1L;
        member = clean(currentMember);
        groups = List.of();
        error = "";
        // A null or empty member skips loading and asks for login, and complete then refuses every
        // ticket because the status is not LOADING.
        status = member.isEmpty() ? Status.LOGIN_REQUIRED : Status.LOADING;
        return new Ticket(generation, member);
    }

    public boolean complete(Ticket ticket, String currentMember, List<MyGroupsEntry> fetched, String errorCode) {
        if (status != Status.LOADING || ticket == null || ticket.generation() != generation
                || !Objects.equals(ticket.member(), member)) {
            return false;
        }
        // A result that arrives after a different member signed in resets the state instead of
        // showing the previous account's groups.
        if (!member.equals(clean(currentMember))) {
            accountChanged(currentMember);
            return false;
        }
        if (errorCode == null && fetched != null) {
            groups = List.copyOf(fetched);
            status = Status.READY;
        } else {
            groups = List.of();
            // A null list with no error code still counts as an error and is reported as
            // "memberships_unavailable".
            error = errorCode == null ? "memberships_unavailable" : errorCode;
            status = Status.ERROR;
        }
        return true;
    }

    public void accountChanged(String currentMember) {
        generation += 1L;
        member = clean(currentMember);
        groups = List.of();
        error = "";
        status = Status.ACCOUNT_CHANGED;
    }

    public void close() {
        generation += 1L;
        groups = List.of();
        status = Status.CLOSED;
    }

    public boolean canOpen(MyGroupsEntry target, String currentMember) {
        // groups.contains relies on record equality, so the target must match a fetched entry in
        // every field.
        return status == Status.READY && !member.isEmpty() && member.equals(clean(currentMember))
                && target != null && groups.contains(target);
    }

    public MyGroupsEntry singleGroup() {
        return status == Status.READY && groups.size() == 1 ? groups.getFirst() : null;
    }

    public Status status() { return status; }
    public String member() { return member; }
    public List<MyGroupsEntry> groups() { return groups; }
    public String error() { return error; }

    private static String clean(String value) { return value == null ? "" : value; }
}
