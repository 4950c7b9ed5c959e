/*
 * Holds one manifest entry's href and checksum; optString means a missing key yields a default
 * instead of throwing.
 */
package rbi.android.app.LiveUpdates;

import org.json.JSONObject;

public class ManifestItem {
    private final String href;
    private final String checksum;

    public ManifestItem(JSONObject json) {
        this.href = json.optString("href");
        this.checksum = json.optString("checksum");
    }

    public String getHref() {
        return this.href;
    }

    public String getChecksum() {
        return this.checksum;
    }
}
