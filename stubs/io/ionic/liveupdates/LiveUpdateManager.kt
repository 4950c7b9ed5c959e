// Stand-in for the live-updates library's file manager (see LiveUpdate): snapshots lie under the
// app's files dir, in ionic_apps/<appId>/<snapshotId>.
package io.ionic.liveupdates

import android.content.Context
import android.util.Base64
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ManifestResult
import io.ionic.liveupdates.network.ProgressCallback
import java.io.File
import java.security.MessageDigest

object LiveUpdateManager {

  fun getLiveUpdatesDirectory(context: Context): File = File(context.filesDir, "ionic_apps")

  fun setupSnapshotDirectory(context: Context, appId: String, snapshotId: String): File =
    File(File(getLiveUpdatesDirectory(context), appId), snapshotId).apply { mkdirs() }

  /** The newest complete snapshot of the app, or null when it has none. */
  fun getLatestAppDirectory(context: Context, appId: String): File? =
    File(getLiveUpdatesDirectory(context), appId).listFiles()
      ?.filter { it.isDirectory && !it.name.startsWith("tmp_") }
      ?.maxByOrNull { it.lastModified() }

  /** Downloads the files into the staged snapshot; answers those that failed or don't match. */
  fun downloadFiles(files: Set<PayloadFile>, liveUpdate: LiveUpdate, snapshotId: String,
                    manifest: ManifestResult, appDirectory: File, tmpSnapshotId: String,
                    callback: ProgressCallback?, packageName: String): List<PayloadFile> {
    val destination = File(appDirectory, tmpSnapshotId)
    val failed = mutableListOf<PayloadFile>()
    files.forEachIndexed { index, file ->
      val result = Client.downloadFile(liveUpdate.appId, snapshotId, file.href,
        "${manifest.responseURL}/${file.href}", manifest.responseQuery, destination, packageName)
      if (result.error != null || !matches(File(destination, file.href), file)) {
        Logger.error("Download of ${file.href} failed: ${result.error ?: "integrity mismatch"}")
        failed.add(file)
      }
      callback?.onProgress((index + 1) * 100 / files.size)
    }
    return failed
  }

  /** Copies unchanged files from the previous snapshot; answers those that failed. */
  fun copyFiles(files: Set<PayloadFile>, from: File, appDirectory: File, tmpSnapshotId: String): List<PayloadFile> =
    files.filterNot { file ->
      runCatching { File(from, file.href).copyTo(File(File(appDirectory, tmpSnapshotId), file.href), true) }.isSuccess
    }

  /** Copies unchanged files from the bundled web assets; answers those that failed. */
  fun copyFilesFromAssets(context: Context, files: Set<PayloadFile>, assetPath: String,
                          appDirectory: File, tmpSnapshotId: String): List<PayloadFile> =
    files.filterNot { file ->
      runCatching {
        val target = File(File(appDirectory, tmpSnapshotId), file.href)
        target.parentFile?.mkdirs()
        context.assets.open("$assetPath/${file.href}").use { input -> target.outputStream().use { input.copyTo(it) } }
      }.isSuccess
    }

  private fun matches(file: File, expected: PayloadFile): Boolean {
    val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
    return "sha256-" + Base64.encodeToString(digest, Base64.NO_WRAP) == expected.integrity
  }
}
