/*
 * Tracks one day's punches as a small state machine (new, working, break, out) and reports which
 * punches may come next. With additional sessions off, apply enforces the in, lunch, out order,
 * and the multiple flag lets the day reopen after "out". With them on, finishing the regular
 * session moves into numbered additional sessions starting at 2. Server data can override local
 * state: serverContext jumps into an additional session, serverClosed closes the current one, and
 * setServerActions narrows allowed and canEnd. An illegal punch sets invalid rather than throwing.
 */
package tech.evralia.timekeeping.pilot;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class AttendanceState {
    public String state = "new";
    /**
     * ended blocks every further punch; invalid marks a rejected sequence, and allowed returns
     * nothing while either is set.
     */
    public boolean ended, invalid, lunchCompleted, regularComplete;
    public String sessionKind = "regular";
    public int sessionNumber = 1;
    /**
     * When non-null, allowed keeps only actions in this list, and canEnd requires it to contain
     * "out"; null means no server restriction.
     */
    private List<String> serverActions;
    public final boolean multiple, requiresLunch, lunchEnabled, additionalEnabled;

    public AttendanceState(boolean multiple, boolean lunchEnabled) {
        this(multiple, lunchEnabled, lunchEnabled);
    }
    public AttendanceState(boolean multiple, boolean lunchEnabled, boolean requiresLunch) {
        this(multiple, lunchEnabled, requiresLunch, false);
    }
    public AttendanceState(boolean multiple, boolean lunchEnabled, boolean requiresLunch, boolean additionalEnabled) {
        this.multiple = multiple;
        this.requiresLunch = requiresLunch;
        this.lunchEnabled = lunchEnabled;
        this.additionalEnabled = additionalEnabled;
    }

    /**
     * If additional sessions are on, this delegates to the four-argument form. Lunch can be taken
     * once per day because lunchCompleted is never reset. An "out" ends the day unless multiple is
     * set and endDay is false, and the lunch requirement is only enforced on that final out.
     * Example: multiple and requiresLunch set: in, then out(endDay=false), gives state out, not
     * ended; in, then out(endDay=true) with no lunch, sets invalid.
     */
    public void apply(String action, boolean endDay) {
        if (additionalEnabled) {
            apply(action, endDay, sessionKind, sessionNumber);
            return;
        }
        if (ended) {
            invalid = true;
            return;
        }
        if ("in".equals(action) && ("new".equals(state) || (multiple && "out".equals(state)))) {
            state = "working";
        } else if ("break_out".equals(action) && lunchEnabled && "working".equals(state) && !lunchCompleted) {
            state = "break";
        } else if ("break_in".equals(action) && "break".equals(state)) {
            state = "working";
            lunchCompleted = true;
        } else if ("out".equals(action) && "working".equals(state)) {
            if ((!multiple || endDay) && requiresLunch && !lunchCompleted) {
                invalid = true;
                return;
            }
            state = "out";
            ended = !multiple || endDay;
        } else {
            invalid = true;
        }
    }

    /**
     * Additional-session rules. endDay is used only when additional sessions are off, where it is
     * passed on to the two-argument apply. A regular "out" moves to additional session 2, and each
     * additional "out" advances the number by one.
     */
    public void apply(String action, boolean endDay, String type, int number) {
        // The two apply forms delegate to each other on opposite values of additionalEnabled, so
        // each call is handled by exactly one of them and never loops.
        if (!additionalEnabled) {
            apply(action, endDay);
            return;
        }
        // invalid is sticky here; only serverContext and serverClosed clear it.
        if (invalid) return;
        // The punch's session tag must match the current one: after a regular out, additional/2 is
        // accepted and additional/3 is rejected.
        if (!sessionKind.equals(type) || sessionNumber != number) {
            invalid = true;
            return;
        }
        if ("additional".equals(type)) {
            if (!regularComplete) {
                invalid = true;
                return;
            }
            // An additional session can only open from "out", and only after the regular session
            // is complete.
            if ("in".equals(action) && "out".equals(state)) {
                state = "working";
                ended = false;
            } else if ("out".equals(action) && "working".equals(state)) {
                state = "out";
                sessionNumber += 1;
            } else invalid = true;
            return;
        }
        if ("in".equals(action) && "new".equals(state)) {
            state = "working";
        } else if ("break_out".equals(action) && lunchEnabled && "working".equals(state) && !lunchCompleted) {
            state = "break";
        } else if ("break_in".equals(action) && "break".equals(state)) {
            state = "working";
            lunchCompleted = true;
        } else if ("out".equals(action) && "working".equals(state)) {
            if (requiresLunch && !lunchCompleted) {
                invalid = true;
                return;
            }
            // Finishing the regular session does not end the day; it switches to additional
            // session 2 in state "out", ready for another "in".
            regularComplete = true;
            sessionKind = "additional";
            sessionNumber = 2;
            state = "out";
            ended = false;
        } else invalid = true;
    }

    /**
     * Only an eligible additional session numbered 2 or above is adopted. Status "open" resumes
     * working, any other status leaves it out, and "incomplete" also sets invalid, which empties
     * allowed.
     */
    public void serverContext(String type, int number, boolean eligible, String status) {
        if (!additionalEnabled) return;
        if (eligible && "additional".equals(type) && number >= 2) {
            regularComplete = true;
            sessionKind = type;
            sessionNumber = number;
            ended = false;
            invalid = false;
            state = "open".equals(status) ? "working" : "out";
            if ("incomplete".equals(status)) invalid = true;
        }
    }
    public void setServerActions(List<String> actions) { serverActions = actions == null ? null : new ArrayList<>(actions); }
    public List<String> allowed() {
        List<String> actions = new ArrayList<>();
        // An ended or invalid day offers no actions at all.
        if (ended || invalid) return actions;
        if (additionalEnabled && regularComplete) {
            // Additional sessions are capped: once the number passes 100, no further punch is
            // offered.
            if (sessionNumber > 100) return actions;
            if ("out".equals(state)) actions.add("in");
            else if ("working".equals(state)) actions.add("out");
            if (serverActions != null) actions.retainAll(serverActions);
            return actions;
        }
        if ("new".equals(state)) {
            actions.add("in");
        } else if ("break".equals(state)) {
            actions.add("break_in");
        } else if ("working".equals(state)) {
            if (lunchEnabled && !lunchCompleted) actions.add("break_out");
            // When lunch is required but not yet taken, only break_out is offered from "working".
            if (!requiresLunch || lunchCompleted) actions.add("out");
        }
        if (serverActions != null) actions.retainAll(serverActions);
        return actions;
    }

    public boolean canEnd() {
        // A completed regular session skips the lunch requirement, so an open additional session
        // can always be ended if the server allows "out".
        return "working".equals(state) && (regularComplete || !requiresLunch || lunchCompleted)
            && !invalid && !ended && (serverActions == null || serverActions.contains("out"));
    }
    /**
     * Clears invalid. With additional sessions on, it moves to at least session 2 instead of
     * ending the day; with them off, the day ends.
     */
    public void serverClosed() {
        state = "out";
        ended = !additionalEnabled;
        invalid = false;
        if (additionalEnabled) {
            regularComplete = true;
            sessionKind = "additional";
            sessionNumber = Math.max(2, sessionNumber);
        }
    }
    public static boolean contributesToState(boolean saved, String status, boolean queued) {
        // Rejected and blocked_conflict punches never count. Otherwise a punch counts when it is
        // saved, pending or queued.
        return !("rejected".equals(status) || "blocked_conflict".equals(status))
            && (saved || "pending".equals(status) || queued);
    }

    public static String iso(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.of("Asia/Manila"))
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
    /**
     * A space is accepted in place of "T". Text with an offset is parsed as given; text without
     * one is read as Asia/Manila local time. Anything else, including null, yields 0.
     */
    public static long parseTime(String value) {
        try { return OffsetDateTime.parse(value.replace(" ", "T")).toInstant().toEpochMilli(); }
        catch (Exception ignored) {
            try { return LocalDateTime.parse(value.replace(" ", "T")).atZone(ZoneId.of("Asia/Manila")).toInstant().toEpochMilli(); }
            catch (Exception ignoredAgain) { return 0; }
        }
    }
    public static String date(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.of("Asia/Manila")).toLocalDate().toString();
    }
    public static String label(String action) {
        switch (action) {
            case "in": return "Time In";
            case "out": return "Time Out";
            case "break_out": return "Lunch Out";
            case "break_in": return "Lunch In";
            case "visit_in": return "Client visit · Check in";
            case "visit_out": return "Client visit · Check out";
            // Unknown actions are returned unchanged as their own label.
            default: return action;
        }
    }
}
