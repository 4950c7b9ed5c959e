/*
 * Builds a manifest the way a deploy server would serve it and starts a local MockWebServer that
 * answers the download URL, the manifest and each file. It then runs downloadDifferentials against
 * that server under Robolectric. Nothing is asserted: the test prints the failure or the resulting
 * app state, then every file written for the snapshot.
 */
package io.ionic.liveupdates

import android.util.Base64
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import java.net.InetAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's caller, as the README runs it: a deploy server on this machine serves snapshot
 * "s1" of app "demo" (its download URL redirects to its manifest, beside which its files lie), and
 * downloadDifferentials fetches it; the outcome and the snapshot's files are printed.
 */
@RunWith(RobolectricTestRunner::class)
class DifferentialsExample {
  @Test
  fun downloadASnapshot() {
    val files = mapOf("index.html" to "<h1>Live update</h1>", "app.js" to "console.log('s1')")
    // Each payload entry holds the file's href, its length and an integrity string made of sha256-
    // followed by the Base64 SHA-256 digest of the body.
    val payload = files.map { (href, body) ->
      val sha = MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
      PayloadFile(href, body.length.toLong(), "sha256-" + Base64.encodeToString(sha, Base64.NO_WRAP))
    }
    // The payload is wrapped twice: the list is JSON-encoded and then Base64-encoded without line
    // breaks, and that text goes inside the Manifest's own JSON.
    val manifest = Json.encodeToString(Manifest(Base64.encodeToString(Json.encodeToString(payload).toByteArray(), Base64.NO_WRAP)))
    val deployServer = MockWebServer()
    deployServer.dispatcher = object : Dispatcher() {
      // Any other path is a file beside the manifest, found by removing the /s1/ prefix; for
      // example, /s1/app.js serves the body of app.js.
      override fun dispatch(request: RecordedRequest): MockResponse = when (val path = request.requestUrl!!.encodedPath) {
        "/apps/demo/snapshots/s1" -> MockResponse().setResponseCode(302).setHeader("Location", "/s1/live-update-manifest.json")
        "/s1/live-update-manifest.json" -> MockResponse().setBody(manifest)
        else -> MockResponse().setBody(files.getValue(path.removePrefix("/s1/")))
      }
    }
    // Port 0 lets the system choose a free port, which deployServer.url then uses when it builds
    // URLs.
    deployServer.start(InetAddress.getByName("127.0.0.1"), 0)
    val context = RuntimeEnvironment.getApplication()
    val update = LiveUpdate("demo")
    // runBlocking waits for the suspending download. Its result is null on success and a failure
    // object otherwise, and either outcome is printed.
    val failure = runBlocking {
      downloadDifferentials(update, "s1", deployServer.url("/apps/demo/snapshots/s1").toString(), context)
    }
    println("Outcome:  " + (failure ?: "downloaded, state ${update.appState}"))
    // Snapshot files are written under the live updates directory, at the app name followed by the
    // snapshot ID, here demo/s1.
    val snapshot = LiveUpdateManager.getLiveUpdatesDirectory(context).resolve("demo/s1")
    snapshot.walkTopDown().filter { it.isFile }.forEach { println("File:     ${it.relativeTo(snapshot)} (${it.length()} bytes)") }
    deployServer.shutdown()
  }
}
