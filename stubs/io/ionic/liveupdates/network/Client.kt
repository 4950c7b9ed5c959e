// Stand-in for the live-updates library's deploy-server client (see io.ionic.liveupdates.LiveUpdate):
// HTTP with OkHttp against the URL it is given.
package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Progress of a snapshot's file downloads, in percent. */
fun interface ProgressCallback {
  fun onProgress(percent: Int)
}

data class ErrorDetail(val type: Int, val message: String)

data class ClientError(val error: ErrorDetail)

/**
 * The deploy server's answer for a snapshot: the files of its manifest, and where the snapshot's
 * files lie (the manifest's URL, after redirects, less its last segment and query).
 */
class ManifestResult(
  val error: ClientError? = null,
  val files: List<PayloadFile>? = null,
  val responseURL: String? = null,
  val manifestHref: String? = null,
  val responseQuery: String? = null
)

class FileResult(val error: ClientError? = null)

object Client {
  private val http = OkHttpClient()
  private val json = Json { ignoreUnknownKeys = true }

  /** Fetches a snapshot's manifest from the deploy server. */
  fun getManifest(appId: String, snapshotId: String, downloadUrl: String, packageName: String): ManifestResult =
    try {
      http.newCall(request(downloadUrl, packageName)).execute().use { response ->
        if (!response.isSuccessful) {
          ManifestResult(ClientError(ErrorDetail(response.code, "manifest of $appId/$snapshotId not served")))
        } else {
          val url = response.request.url
          val manifest = json.decodeFromString<Manifest>(response.body!!.string())
          ManifestResult(
            files = manifest.decodedPayload,
            responseURL = url.newBuilder().query(null).removePathSegment(url.pathSize - 1).build().toString().trimEnd('/'),
            manifestHref = url.pathSegments.last().ifEmpty { null },
            responseQuery = url.query
          )
        }
      }
    } catch (e: Exception) {
      ManifestResult(ClientError(ErrorDetail(0, e.toString())))
    }

  /** Downloads one file of a snapshot to [href] under [destination]. */
  fun downloadFile(appId: String, snapshotId: String, href: String, url: String, query: String?,
                   destination: File, packageName: String): FileResult =
    try {
      val fullUrl = if (query.isNullOrEmpty()) url else "$url?$query"
      http.newCall(request(fullUrl, packageName)).execute().use { response ->
        if (!response.isSuccessful) {
          FileResult(ClientError(ErrorDetail(response.code, "$href of $appId/$snapshotId not served")))
        } else {
          val file = File(destination, href)
          file.parentFile?.mkdirs()
          file.outputStream().use { response.body!!.byteStream().copyTo(it) }
          FileResult()
        }
      }
    } catch (e: Exception) {
      FileResult(ClientError(ErrorDetail(0, e.toString())))
    }

  private fun request(url: String, packageName: String) =
    Request.Builder().url(url.toHttpUrl()).header("X-App-Package", packageName).build()
}
