/*
 * Mutable settings holder with defaults: enabled, an empty server URL, a 60000 ms HTTP timeout and
 * a 10000 ms ready timeout. LiveUpdates reads it in its constructor and again whenever the
 * rollback timer is armed.
 */
package rbi.android.app.LiveUpdates;

public class LiveUpdatesConfig {

    private boolean enabled = true;
    private String url = "";
    private int httpTimeout = 60000;
    /**
     * Milliseconds a loaded bundle has to report in before startRollbackTimer reverts to built-in
     * assets.
     */
    private int readyTimeout = 10000;

    public boolean getEnabled() {
        return this.enabled;
    }

    public String getUrl() {
        return this.url;
    }

    public int getHttpTimeout() {
        return this.httpTimeout;
    }

    public int getReadyTimeout() {
        return this.readyTimeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public void setReadyTimeout(int readyTimeout) {
        this.readyTimeout = readyTimeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
