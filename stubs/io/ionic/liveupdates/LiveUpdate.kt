// Stand-in for the rest of the live-updates library (io.ionic:liveupdates), which no registry here
// serves: only the members that downloadDifferentials calls. An app's live update: its id, the
// assets folder of its bundled web app, and the state of its update.
package io.ionic.liveupdates

class LiveUpdate(val appId: String, val assetPath: String? = null) {
  lateinit var appState: AppState
}

/** The states an update passes through while its snapshot is fetched. */
enum class AppState { DOWNLOADING, DOWNLOADED, COPYING, COPIED }
