/*
 * Serves Sanity CDN images to the WebView through Glide's disk cache. RbiWebViewClient calls
 * isSanityImageUrl first and then loadSanityImage, which waits for Glide to download the image to
 * a local file and opens that file as a stream. Any failure yields null so the caller can fall
 * back.
 */
package rbi.android.app;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.getcapacitor.Bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class RbiSanityImageClient {
	private static final String TAG = "RbiSanityImageClient";
  private static final String sanityImagesHost = "cdn.sanity.io";
  private static final String sanityImagesPath = "/images";
	private final Bridge bridge;

	public RbiSanityImageClient(Bridge bridge) {
	    this.bridge = bridge;
	}

	/**
	 * SVGs are excluded, since the response is labelled image/webp; a URI without a host, such as
	 * a blob or data URL, is not a Sanity image.
	 */
	public boolean isSanityImageUrl(Uri uri) {
		return sanityImagesHost.equals(uri.getHost())
				&& uri.getPath().startsWith(sanityImagesPath)
				&& !uri.getLastPathSegment().endsWith(".svg");
	}

	/**
	 * Returns null when Glide failed or the cached file cannot be opened.
	 */
	public InputStream loadSanityImage(Uri uri) {
		File file = getImageFile(uri);
		if (file == null) {
			return null;
		}

		return getFileInputStream(file);
	}

	private InputStream getFileInputStream(File file) {
		try {
			return new FileInputStream(file.getPath());
		} catch (FileNotFoundException e) {
			Log.e(TAG, String.valueOf(e));
		}
		return null;
	}

	private File getImageFile(Uri uri) {
		WebView webView = bridge.getWebView();
		File file = null;
		try {
			// submit().get() blocks the calling thread until the download finishes; DATA caching
			// keeps the original bytes on disk so later requests reuse the file.
			file = Glide.with(webView)
					.asFile()
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.load(uri)
					.submit()
					.get();
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
		}
		return file;
	}
}
