// Stand-in for the live-updates library's data model (see io.ionic.liveupdates.LiveUpdate).
package io.ionic.liveupdates.data.model

import android.util.Base64
import io.ionic.liveupdates.LiveUpdate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Why and at which step an update failed. */
data class FailResult(val liveUpdate: LiveUpdate, val failStep: FailStep, val failMsg: String)

enum class FailStep { DOWNLOAD, COPY }

/** One file of a snapshot: its path in the snapshot, its size and its SHA-256 ("sha256-<base64>"). */
@Serializable
data class PayloadFile(val href: String, val size: Long, val integrity: String)

/** A snapshot's manifest, as the deploy server serves it: its file list as base64 JSON. */
@Serializable
data class Manifest(val payload: String) {
  val decodedPayload: List<PayloadFile>
    get() = Json.decodeFromString(String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8))
}
