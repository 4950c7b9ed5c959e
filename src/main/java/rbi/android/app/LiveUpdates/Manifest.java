/*
 * Turns a JSON array of objects into ManifestItem entries, kept in array order, and finds entries
 * by href.
 */
package rbi.android.app.LiveUpdates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;

public class Manifest {
    private List<ManifestItem> items = new ArrayList<>();

    public Manifest(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            this.items.add(new ManifestItem(json.getJSONObject(i)));
        }
    }

    public List<ManifestItem> getItems() {
        return this.items;
    }

    /**
     * Returns an empty Optional when no href matches; with duplicate hrefs, any one of them may
     * come back.
     */
    public Optional<ManifestItem> getItem(String href) {
        return this.items.stream()
                .filter(item -> item.getHref().equals(href))
                .findAny();
    }
}
