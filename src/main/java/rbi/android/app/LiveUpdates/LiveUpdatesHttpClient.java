/*
 * Performs a blocking GET for a path relative to the configured base URL. Each call builds a fresh
 * OkHttpClient with the same millisecond timeout for connect, read and write, and runs it through
 * the Firebase Performance wrapper so the request is traced. A 2xx response hands its body to the
 * caller, who must close it; any other status closes the response and returns null.
 */
package rbi.android.app.LiveUpdates;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LiveUpdatesHttpClient {

    private final String baseUrl;
    private final int httpTimeout;

    public LiveUpdatesHttpClient(String baseUrl, int httpTimeout) {
        this.baseUrl = baseUrl;
        this.httpTimeout = httpTimeout;
    }

    public ResponseBody execute(String path) throws Exception {
        HttpUrl parsed = HttpUrl.parse(baseUrl);
        // addPathSegments splits on "/", so "b7/index.html" is appended as two segments after the
        // base URL's existing path.
        String url = parsed.newBuilder().addPathSegments(path).build().toString();
        Log.d("RbiLiveUpdates", "Fetching URL: " + url);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(httpTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(httpTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(httpTimeout, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        okhttp3.Call call = client.newCall(request);
        Response response = FirebasePerfOkHttpClient.execute(call);

        if (response.isSuccessful()) {
            return response.body();
        }

        response.close();
        return null;
    }

}
