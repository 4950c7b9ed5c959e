/*
 * Bridges the Capacitor JavaScript layer to the live-update engine. load builds a
 * LiveUpdatesConfig from the plugin's settings and hands it, together with this plugin, to a
 * LiveUpdates instance. The other methods delegate to that instance or to the shared config, and
 * resolve the call on success. Each catch routes the exception through rejectCall, so JavaScript
 * sees one short message per failure. If load throws, both fields stay null, and later calls fail
 * inside their try blocks and are rejected.
 */
package rbi.android.app.LiveUpdates;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.SocketTimeoutException;

@CapacitorPlugin(name = "RbiLiveUpdates")
public class LiveUpdatesPlugin extends Plugin {

    public static final String TAG = "RbiLiveUpdates";

    private LiveUpdatesConfig config;
    private LiveUpdates implementation;
    /**
     * Guards against overlapping syncs. It is set before implementation.sync runs and cleared both
     * after it returns and in the catch, so a failed sync does not block every later one.
     */
    private boolean syncInProgress = false;

    @Override
    public void load() {
        try {
            config = getLiveUpdateConfig();
            implementation = new LiveUpdates(config, this);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @PluginMethod
    public void reload(PluginCall call) {
        try {
            this.implementation.reload();
            call.resolve();
        } catch (Exception e) {
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void sync(PluginCall call) {
        try {
            if (syncInProgress) {
                call.reject("sync in progress");
            } else {
                syncInProgress = true;
                JSObject result = this.implementation.sync();
                syncInProgress = false;
                call.resolve(result);
            }
        } catch (Exception e) {
            syncInProgress = false;
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void getEnabled(PluginCall call) {
        try {
            boolean enabled = this.config.getEnabled();
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            call.resolve(result);
        } catch (Exception e) {
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        try {
            // A call without an enabled argument counts as false, so it disables updates rather
            // than leaving the setting unchanged.
            boolean enabled = call.getBoolean("enabled", false);
            this.config.setEnabled(enabled);
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            call.resolve(result);
        } catch (Exception e) {
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void notifyAppStable(PluginCall call) {
        try {
            this.implementation.notifyAppStable();
            call.resolve();
        } catch (Exception e) {
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void stopRollbackTimer(PluginCall call) {
        try {
            this.implementation.stopRollbackTimerExternal();
            call.resolve();
        } catch (Exception e) {
            rejectCall(call, e);
        }
    }

    /**
     * Each setting falls back to the value a fresh LiveUpdatesConfig already holds, so missing
     * keys keep the defaults; for example, with no httpTimeout key, setHttpTimeout receives
     * getHttpTimeout's own value.
     */
    private LiveUpdatesConfig getLiveUpdateConfig() {
        LiveUpdatesConfig config = new LiveUpdatesConfig();
        config.setUrl(getConfig().getString("url", config.getUrl()));
        config.setEnabled(getConfig().getBoolean("enabled", config.getEnabled()));
        config.setHttpTimeout(getConfig().getInt("httpTimeout", config.getHttpTimeout()));
        config.setReadyTimeout(getConfig().getInt("readyTimeout", config.getReadyTimeout()));
        return config;
    }

    private void rejectCall(PluginCall call, Exception e) {
        String message = e.getMessage();

        // This is checked before the null test, so a socket timeout always reports "timeout" even
        // when it carries its own message.
        if (e instanceof SocketTimeoutException) {
            message = "timeout";
        } else if (message == null) {
            message = "unknown error";
        }

        Logger.error(TAG, message, e);
        call.reject(message);
    }
}
