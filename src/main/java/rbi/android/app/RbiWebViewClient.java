/*
 * Intercepts WebView requests for the Capacitor bridge. OPTIONS requests get a CORS preflight
 * reply built on the device, Sanity CDN images are served through RbiSanityImageClient, and
 * everything else goes to the bridge's local server. Intercepted responses get a Server-Timing
 * header and are logged with their handling time.
 */
package rbi.android.app;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RbiWebViewClient extends BridgeWebViewClient {
	private static final String TAG = "RbiWebViewClient";
	private final Bridge bridge;
	private final RbiSanityImageClient sanityImageClient;

	public RbiWebViewClient(Bridge bridge) {
	    super(bridge);

	    this.bridge = bridge;
	    this.sanityImageClient = new RbiSanityImageClient(this.bridge);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
		long start = System.nanoTime();

		WebResourceResponse response = null;

		if (req.getMethod().equalsIgnoreCase("OPTIONS")) {
			response = handlePreflightRequest(req);
		}

		// Checked after the preflight branch, so an OPTIONS request to a Sanity image URL ends up
		// with the image response instead.
		if (this.sanityImageClient.isSanityImageUrl(req.getUrl())) {
			response = handleSanityImageRequest(req);
		}

		if (response != null) {
			// Elapsed nanoseconds become whole milliseconds by integer division, e.g. 3,400,000 ns
			// gives 3.
			long duration = (System.nanoTime() - start) / 1000000;
			Map<String, String> headers = response.getResponseHeaders();

			// Both handlers build non-null header maps, so the header is normally added, with a
			// value such as total;dur=3.
			if (headers != null) {
				headers.put("Server-Timing", String.format("total;dur=%d", duration));
			}

			Log.d(TAG, String.format(
					"Intercepted %s %s%s took %d ms",
					req.getMethod(),
					req.getUrl().getHost(),
					req.getUrl().getPath(),
					duration
			));

			return response;
		}

		// for other requests, pass through
		return this.bridge.getLocalServer().shouldInterceptRequest(req);
	}

	private WebResourceResponse handleSanityImageRequest(WebResourceRequest req) {
		InputStream contentStream = this.sanityImageClient.loadSanityImage(req.getUrl());

		// A null stream makes shouldInterceptRequest fall through to the local server instead of
		// returning an empty response.
		if (contentStream == null) {
			return null;
		}

		// return a response otherwise
		String mimeType = "image/webp";
		String encoding = "UTF-8";
		int statusCode = 200;
		String reasonPhrase = "OK";
		// Left empty but mutable so shouldInterceptRequest can add its Server-Timing header.
		Map<String, String> responseHeaders = new HashMap<>();

		return new WebResourceResponse(
				mimeType, encoding, statusCode, reasonPhrase, responseHeaders, contentStream
		);
	}

	private WebResourceResponse handlePreflightRequest(WebResourceRequest req) {
		HashMap<String, String> corsHeaders = getCORSHeaders(req.getRequestHeaders());

		String mimeType = "text/plain";
		String encoding = "UTF-8";
		// There's no content and no content-type for preflight (204: No Content--a success status response code indicating that the HTTP request has succeeded)
		int statusCode = 204;
		String reasonPhrase = "OK";

		// preflight response
		return new WebResourceResponse(
				mimeType, encoding,
				statusCode, reasonPhrase,
				corsHeaders,
				null // no content here
		);
	}

	/**
	 * Builds the preflight reply headers from the request's Origin and
	 * Access-Control-Request-Headers, each falling back to "*" when absent; the lookups match only
	 * those exact key spellings. Browsers may cache the reply for 600 seconds.
	 */
	private HashMap<String, String> getCORSHeaders(Map<String, String> requestHeaders) {
		// An HTTP date in GMT, for example Fri, 05 Jan 2024 15:07:09 GMT.
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		final String dateString = httpDate.format(new Date());

		// HashMap allows null values, TreeMap doesn't
		return new HashMap<String, String>() {{
			put("Access-Control-Allow-Credentials", "true");
			// With credentials allowed, browsers take no wildcard: the request's origin and headers are echoed.
			put("Access-Control-Allow-Origin", requestHeaders.getOrDefault("Origin", "*"));
			put("Access-Control-Allow-Headers", requestHeaders.getOrDefault("Access-Control-Request-Headers", "*"));
			put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS, PATCH");
			put("Access-Control-Max-Age", "600");
			put("Connection", "close");
			put("Date", dateString);
		}};
	}
}
