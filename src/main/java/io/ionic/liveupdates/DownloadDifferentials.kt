/*
 * Builds a new live update snapshot from a remote manifest and downloads as few files as it can.
 * It first fetches the deploy manifest and stages everything in a temporary snapshot folder. It
 * then looks for a previous manifest, first in the latest live update directory and otherwise in
 * the bundled assets. Files found in both manifests are copied from there, and only new or changed
 * entries are downloaded. With no previous manifest, every file is downloaded. The staged folder
 * is renamed to the real snapshot id only after every file has arrived, and the function returns
 * null on success or a FailResult naming the failing step.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

@OptIn(ExperimentalSerializationApi::class)
internal suspend fun downloadDifferentials(liveUpdate: LiveUpdate,
                                           snapshotId: String,
                                           downloadUrl: String,
                                           context: Context,
                                           callback: ProgressCallback? = null): FailResult? {
  // The state is set before any network work, and no failure return below resets it, so a failed
  // run is left as DOWNLOADING.
  liveUpdate.appState = AppState.DOWNLOADING
  Logger.debug("Differential download process started")

  // Get the Manifest
  val manifestDownloadResult =
    Client.getManifest(liveUpdate.appId, snapshotId, downloadUrl, context.packageName)
  // The failure message is built as "<type>: <message>. File download failed." from the nested
  // error of the manifest response.
  if (manifestDownloadResult.error != null) {
    return FailResult(
      liveUpdate,
      FailStep.DOWNLOAD,
      manifestDownloadResult.error.error.type.toString() +
          ": " + manifestDownloadResult.error.error.message +
          ". File download failed."
    )
  }

  // A null and an empty file list are both rejected here, so every later use of files can treat it
  // as a non-empty list.
  if (manifestDownloadResult.files.isNullOrEmpty()) {
    return FailResult(
      liveUpdate,
      FailStep.DOWNLOAD,
      "Manifest from Appflow does not contain any files to download. File download failed."
    )
  }

  // This val is assigned exactly once on each path: each differential branch either returns or
  // assigns it, and only a path that assigned nothing reaches the full-download assignment further
  // down.
  val filesToDownload: Set<PayloadFile>
  val responseURL = manifestDownloadResult.responseURL
  val manifestHref = manifestDownloadResult.manifestHref
  if (responseURL == null || manifestHref == null) {
    return FailResult(
      liveUpdate,
      FailStep.DOWNLOAD,
      "Manifest from Appflow does not contain a valid responseURL or manifestHref. File download failed."
    )
  }

  var filesToCopy: Set<PayloadFile>
  val appDirectory = File(LiveUpdateManager.getLiveUpdatesDirectory(context), liveUpdate.appId)
  // Files are staged under "tmp_<snapshotId>" so that a half-built snapshot never sits under the
  // real snapshot id.
  val tmpSnapshotId = "tmp_$snapshotId"
  val tmpDestFolder = LiveUpdateManager.setupSnapshotDirectory(context, liveUpdate.appId, tmpSnapshotId)
  // The manifest URL joins the two manifest fields with a slash, so base "B" and href "m.json"
  // give "B/m.json".
  val manifestDownloadURL = "$responseURL/$manifestHref"
  val file = File(tmpDestFolder, "live-update-manifest.json")

  // If an earlier run already left the manifest in the staging folder, that copy is reused and not
  // downloaded again.
  if (!file.exists()) {
    val returnObject =
      Client.downloadFile(liveUpdate.appId,
                          snapshotId,
                          manifestHref,
                          manifestDownloadURL,
                          manifestDownloadResult.responseQuery,
                          File(appDirectory, tmpSnapshotId),
                          context.packageName)

    if (returnObject.error != null) {
      Logger.error("Problems downloading the Live Update manifest.")
      Logger.error(returnObject.error.error.toString())
      tmpDestFolder.deleteRecursively()
      return FailResult(
        liveUpdate,
        FailStep.DOWNLOAD,
        "Live Update manifest file download failed."
      )
    }
  }

  // Check the latest app directory for a previous live update
  val currentLiveAppVersionDir = LiveUpdateManager.getLatestAppDirectory(context, liveUpdate.appId)
  // A previous live update directory takes priority. If it exists but holds no manifest, the
  // bundled assets are not checked, and control falls through to the full download.
  if (currentLiveAppVersionDir != null) {
    val currentLiveAppManifest =
      currentLiveAppVersionDir.toString() + File.separator + "live-update-manifest.json"

    // Get the entire list of files from the previous manifest
    if (File(currentLiveAppManifest).exists()) {
      Logger.debug("Attempting differential update from a previous live update $currentLiveAppVersionDir")
      try {
        val manifestText = File(currentLiveAppManifest).readText()
        val oldManifest = Json.decodeFromString<Manifest>(manifestText)
        // Files are compared as sets of PayloadFile. For example, if the old manifest has {b, c,
        // d} and the new one has {a, b, c}, then a is downloaded, b and c are copied, and d is
        // dropped.
        val currentVersionManifest = oldManifest.decodedPayload.toSet()
        val deployManifest = manifestDownloadResult.files.toSet()
        filesToDownload = deployManifest.minus(currentVersionManifest);
        filesToCopy = currentVersionManifest.intersect(deployManifest)
      } catch (e: Exception) {
        tmpDestFolder.deleteRecursively()
        Logger.error("Problem opening or deserializing the previous live update manifest")
        Logger.error(e.toString())
        return FailResult(
          liveUpdate,
          FailStep.DOWNLOAD,
          "Live update manifest path broken or file malformed. File download failed."
        )
      }

      // Only the files missing from the previous snapshot are fetched, written into the staging
      // folder under appDirectory, with progress reported through callback.
      val filesThatFailed = LiveUpdateManager.downloadFiles(
        filesToDownload,
        liveUpdate,
        snapshotId,
        manifestDownloadResult,
        appDirectory,
        tmpSnapshotId,
        callback,
        context.packageName
      )

      if (filesThatFailed.isNotEmpty()) {
        Logger.error("Problems downloading files for ")
        Logger.error(filesThatFailed.toString())
        return FailResult(
          liveUpdate,
          FailStep.DOWNLOAD,
          "${filesThatFailed.size} file(s) were unable to be downloaded. File download failed."
        )
      } else {
        // DOWNLOADED is set only briefly, because the copy phase replaces it with COPYING right
        // away.
        liveUpdate.appState = AppState.DOWNLOADED
      }

      liveUpdate.appState = AppState.COPYING
      // The unchanged files are copied from the previous snapshot directory into the staging
      // folder, so the new snapshot is complete without downloading them again.
      val filesThatFailedToCopy = LiveUpdateManager.copyFiles(
        filesToCopy, currentLiveAppVersionDir, appDirectory, tmpSnapshotId)

      // A non-empty result lists the files that failed to copy.
      if (filesThatFailedToCopy.isNotEmpty()) {
        tmpDestFolder.deleteRecursively()
        return FailResult(
          liveUpdate,
          FailStep.COPY,
          "${filesThatFailedToCopy.size} file(s) were unable to be copied. File copy failed."
        )
      } else {
        // renameTo returns false rather than throwing. The staging folder is removed in that case
        // so that a partial snapshot is not left behind.
        if (!tmpDestFolder.renameTo(File(appDirectory, snapshotId))) {
          tmpDestFolder.deleteRecursively()
          return FailResult(
            liveUpdate,
            FailStep.COPY,
            "The staged snapshot could not be moved into place. File copy failed."
          )
        }
        Logger.debug("Differential update from a previous live update was successful")
        liveUpdate.appState = AppState.COPIED
        return null
      }
    }
  } else {
    // Check the asset path for the previous manifest
    val assetPath = liveUpdate.assetPath
    // The bundled assets are consulted only when no previous live update directory exists. They
    // must list a manifest at the top level of assetPath.
    if (!assetPath.isNullOrEmpty()) {
      val assetFiles = context.assets.list(assetPath)
      if (assetFiles != null &&
        assetFiles.isNotEmpty() &&
        assetFiles.contains("live-update-manifest.json")
      ) {
        Logger.debug("Attempting differential update from bundled web assets")
        try {
          // use closes the asset stream even when decoding throws, and the catch below then clears
          // the staging folder.
          val oldManifest = context.assets.open(assetPath + File.separator + "live-update-manifest.json")
            .use { Json.decodeFromStream<Manifest>(it) }
          val currentVersionManifest = oldManifest.decodedPayload.toSet()
          val deployManifest = manifestDownloadResult.files.toSet()
          filesToDownload = deployManifest.minus(currentVersionManifest);
          filesToCopy = currentVersionManifest.intersect(deployManifest)
        } catch (e: Exception) {
          tmpDestFolder.deleteRecursively()
          Logger.error("Problem opening or deserializing the bundled web assets live update manifest")
          Logger.error(e.toString())
          return FailResult(
            liveUpdate,
            FailStep.DOWNLOAD,
            "Live update manifest path broken or file malformed. File download failed."
          )
        }

        val filesThatFailed = LiveUpdateManager.downloadFiles(
          filesToDownload,
          liveUpdate,
          snapshotId,
          manifestDownloadResult,
          appDirectory,
          tmpSnapshotId,
          callback,
          context.packageName
        )

        if (filesThatFailed.isNotEmpty()) {
          Logger.error("Problems downloading files for ")
          Logger.error(filesThatFailed.toString())
          return FailResult(
            liveUpdate,
            FailStep.DOWNLOAD,
            "${filesThatFailed.size} file(s) were unable to be downloaded. File download failed."
          )
        } else {
          liveUpdate.appState = AppState.DOWNLOADED
        }

        liveUpdate.appState = AppState.COPYING
        // This is the same copy phase, but the unchanged files are read from the APK assets under
        // assetPath instead of from a previous snapshot directory.
        val filesThatFailedToCopy = LiveUpdateManager.copyFilesFromAssets(
          context, filesToCopy, assetPath, appDirectory, tmpSnapshotId)

        if (filesThatFailedToCopy.isNotEmpty()) {
          tmpDestFolder.deleteRecursively()
          return FailResult(
            liveUpdate,
            FailStep.COPY,
            "${filesThatFailedToCopy.size} file(s) were unable to be copied. File copy failed."
          )
        } else {
          if (!tmpDestFolder.renameTo(File(appDirectory, snapshotId))) {
            tmpDestFolder.deleteRecursively()
            return FailResult(
              liveUpdate,
              FailStep.COPY,
              "The staged snapshot could not be moved into place. File copy failed."
            )
          }
          Logger.debug("Differential update from bundled web assets was successful")
          liveUpdate.appState = AppState.COPIED
          return null
        }
      }
    }
  }

  Logger.debug("Attempting a full download using differential live updates")
  // This is reached whenever no previous manifest was found in either place, so every file in the
  // deploy manifest is downloaded into the staging folder.
  filesToDownload = manifestDownloadResult.files.toSet()
  val filesThatFailed = LiveUpdateManager.downloadFiles(
    filesToDownload,
    liveUpdate,
    snapshotId,
    manifestDownloadResult,
    appDirectory,
    tmpSnapshotId,
    callback,
    context.packageName
  )

  if (filesThatFailed.isNotEmpty()) {
    Logger.error("Problems downloading files for ")
    Logger.error(filesThatFailed.toString())
    return FailResult(
      liveUpdate,
      FailStep.DOWNLOAD,
      "${filesThatFailed.size} file(s) were unable to be downloaded. File download failed."
    )
  } else {
    // A rename failure here is reported as a DOWNLOAD step failure, because this path has no copy
    // phase.
    if (!tmpDestFolder.renameTo(File(appDirectory, snapshotId))) {
      tmpDestFolder.deleteRecursively()
      return FailResult(
        liveUpdate,
        FailStep.DOWNLOAD,
        "The staged snapshot could not be moved into place. File download failed."
      )
    }
    Logger.debug("Full download using differential live updates was successful")
    // The full-download path ends in DOWNLOADED, while the differential paths end in COPIED.
    liveUpdate.appState = AppState.DOWNLOADED
  }

  return null
}
