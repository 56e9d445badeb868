package tech.evralia.timekeeping.pilot;

import org.json.JSONObject;

/**
 * Holds its arguments in final fields and passes them unchanged to EmployeePanels when run.
 */
public final class EmployeeRecentRunnable implements Runnable {
    public final EmployeeUi ui;
    public final String first;
    public final String second;
    public final String third;
    public final JSONObject payload;

    public EmployeeRecentRunnable(EmployeeUi ui, String first, String second, String third, JSONObject payload) {
        this.ui = ui;
        this.first = first;
        this.second = second;
        this.third = third;
        this.payload = payload;
    }

    @Override
    public final void run() {
        EmployeePanels._lambda$recent$7(ui, first, second, third, payload);
    }
}
