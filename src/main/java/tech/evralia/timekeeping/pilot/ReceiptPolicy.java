package tech.evralia.timekeeping.pilot;

/** One postcondition for retiring an operation that requires server delivery. */
public final class ReceiptPolicy {
    private ReceiptPolicy() {}

    public static boolean canRetire(
            boolean attendance,
            boolean confirmed,
            long sequence
    ) {
        // Non-attendance operations always retire. Attendance needs server confirmation and a
        // positive sequence.
        return !attendance || (confirmed && sequence > 0);
    }
}
