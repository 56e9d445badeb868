/*
 * Opens the detail view for one recent employee request when run, passing the UI and the values
 * captured at construction.
 */
package tech.evralia.timekeeping.pilot;

import org.json.JSONObject;

public final class EmployeeRecentRunnable implements Runnable {
    public final EmployeeUi ui;
    public final String title;
    public final String summary;
    public final String status;
    public final JSONObject request;

    public EmployeeRecentRunnable(EmployeeUi ui, String title, String summary, String status, JSONObject request) {
        this.ui = ui;
        this.title = title;
        this.summary = summary;
        this.status = status;
        this.request = request;
    }

    @Override
    public final void run() {
        // The fields are fixed when the object is built, so each run shows the same request.
        EmployeePanels.showRecentDetail(ui, title, summary, status, request);
    }
}
