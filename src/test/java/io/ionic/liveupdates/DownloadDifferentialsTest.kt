/*
 * Tests downloadDifferentials against a MockWebServer whose dispatcher serves snapshots from the
 * snapshots map and records every requested path in requested. Each test fills snapshots or swaps
 * in its own dispatcher, then calls download, which blocks on the suspending function with the
 * /snapshots/<id> URL. download returns null on success, or a failure carrying a step and a
 * message. The assertions check the app state, the files under snapshotDir and which paths were
 * fetched. One test checks URL tokens that fail on their key or signature.
 */
package io.ionic.liveupdates

import android.util.Base64
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.urltokenvalidation.CustomUrlPayload
import io.ionic.liveupdates.urltokenvalidation.InvalidSignatureException
import io.ionic.liveupdates.urltokenvalidation.PublicKeyException
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * downloadDifferentials against a deploy server on this machine: a snapshot's download URL
 * redirects to its manifest, beside which its files lie, all behind the same signed query.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadDifferentialsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val snapshots = mutableMapOf<String, Map<String, String>>()
  /**
   * A thread-safe list, because the dispatcher adds to it on the server's threads while the test
   * reads it.
   */
  private val requested = CopyOnWriteArrayList<String>()
  private val server = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        // Split on slashes, /files/s1/app.js gives the parts "", files, s1 and app.js, so parts[2]
        // is the snapshot and parts[3] is the file.
        val path = request.requestUrl!!.encodedPath
        requested.add(path)
        val parts = path.split("/")
        if (parts[1] == "snapshots") {
          return MockResponse().setResponseCode(302).setHeader("Location", "/files/${parts[2]}/live-update-manifest.json?sig=1")
        }
        // An unknown snapshot gets 404 before the signature is checked.
        val files = snapshots[parts[2]] ?: return MockResponse().setResponseCode(404)
        // Every manifest and file request must carry sig=1 or it gets 403, so the download has to
        // pass the redirect's query on to the files beside the manifest.
        if (request.requestUrl!!.queryParameter("sig") != "1") return MockResponse().setResponseCode(403)
        if (parts[3] == "live-update-manifest.json") {
          return MockResponse().setBody(manifest(files))
        }
        return files[parts[3]]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
      }
    }
    start(InetAddress.getByName("127.0.0.1"), 0)
  }

  @After
  fun stop() = server.shutdown()

  /**
   * Builds the served manifest: each href with its length and sha256- Base64 digest, JSON-encoded,
   * then Base64-encoded again and wrapped in Manifest.
   */
  private fun manifest(files: Map<String, String>): String {
    val payload = files.map { (href, body) ->
      val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
      PayloadFile(href, body.length.toLong(), "sha256-" + Base64.encodeToString(digest, Base64.NO_WRAP))
    }
    val encoded = Base64.encodeToString(Json.encodeToString(payload).toByteArray(), Base64.NO_WRAP)
    return Json.encodeToString(Manifest(encoded))
  }

  private fun download(update: LiveUpdate, snapshot: String) =
    runBlocking { downloadDifferentials(update, snapshot, server.url("/snapshots/$snapshot").toString(), context) }

  /**
   * Snapshots land under the live updates directory at app1/<snapshot>, matching the
   * LiveUpdate("app1") the tests use.
   */
  private fun snapshotDir(snapshot: String) = File(LiveUpdateManager.getLiveUpdatesDirectory(context), "app1/$snapshot")

  @Test
  fun aFirstSnapshotIsDownloadedWholeAndTheNextOnlyWhereItChanged() {
    val update = LiveUpdate("app1")
    snapshots["s1"] = mapOf("index.html" to "<p>1</p>", "app.js" to "one()")
    // The first snapshot has nothing earlier to compare against and ends in DOWNLOADED.
    assertNull(download(update, "s1"))
    assertEquals(AppState.DOWNLOADED, update.appState)
    assertEquals("one()", File(snapshotDir("s1"), "app.js").readText())

    // s2 keeps index.html and changes app.js. index.html is expected to be copied from s1 without
    // a fetch, and the state becomes COPIED.
    snapshots["s2"] = mapOf("index.html" to "<p>1</p>", "app.js" to "two()")
    // Clearing requested here leaves only s2's requests to check.
    requested.clear()
    assertNull(download(update, "s2"))
    assertEquals(AppState.COPIED, update.appState)
    assertEquals("<p>1</p>", File(snapshotDir("s2"), "index.html").readText())
    assertEquals("two()", File(snapshotDir("s2"), "app.js").readText())
    assertFalse(requested.contains("/files/s2/index.html"))
  }

  @Test
  fun failuresAnswerTheirStepAndLeaveNoSnapshot() {
    // The bundled web assets hold no live-update-manifest.json: everything is downloaded.
    snapshots["s1"] = mapOf("index.html" to "<p>1</p>")
    assertNull(download(LiveUpdate("app1", "public"), "s1"))
    // The expected order is the download URL, which redirects, then the manifest twice, then the
    // single file.
    assertEquals(listOf("/snapshots/s1", "/files/s1/live-update-manifest.json", "/files/s1/live-update-manifest.json",
      "/files/s1/index.html"), requested)

    // The new dispatcher answers each download URL with a manifest directly, with no redirect, and
    // answers 500 for everything else, so any file fetch fails.
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
        "/snapshots/s3" -> MockResponse().setBody(manifest(mapOf("a.js" to "a()")))
        "/snapshots/s4" -> MockResponse().setBody(manifest(emptyMap()))
        "/snapshots/s5/" -> MockResponse().setBody(manifest(mapOf("a.js" to "a()"))) // no manifest name in its URL
        else -> MockResponse().setResponseCode(500)
      }
    }
    // Fetching a.js gets 500, so s3 fails at the DOWNLOAD step and no s3 directory remains.
    assertEquals(FailStep.DOWNLOAD, download(LiveUpdate("app2"), "s3")!!.failStep)
    assertFalse(snapshotDir("s3").exists())
    // A manifest that lists no files also fails at the DOWNLOAD step.
    assertEquals(FailStep.DOWNLOAD, download(LiveUpdate("app2"), "s4")!!.failStep)
    // The failure message names manifestHref.
    assertTrue(download(LiveUpdate("app2"), "s5/")!!.failMsg.contains("manifestHref"))
  }

  @Test
  fun urlTokensWhoseSignatureFailsAreRefused() {
    // A token with only two segments fails with PublicKeyException.
    assertThrows(PublicKeyException::class.java) { CustomUrlPayload.fromToken("header.payload") }
    // The payload names this app's package and a local URL, encoded as URL-safe Base64 without
    // padding or line breaks.
    val payload = Base64.encodeToString("{\"android\":{\"packageNames\":[\"rbi.android.app\"]},\"url\":\"http://127.0.0.1\"}"
      .toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    assertThrows(InvalidSignatureException::class.java) {
      // The third segment is not a valid signature over this header and payload, so the token
      // fails with InvalidSignatureException.
      CustomUrlPayload.fromToken("eyJhbGciOiJSUzI1NiJ9.$payload.c2lnbmF0dXJl")
    }
  }
}
