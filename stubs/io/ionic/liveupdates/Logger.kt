// Stand-in for the live-updates library's logger (see LiveUpdate): writes to Android's log.
package io.ionic.liveupdates

import android.util.Log

object Logger {
  private const val TAG = "LiveUpdates"

  fun debug(message: String) {
    Log.d(TAG, message)
  }

  fun error(message: String) {
    Log.e(TAG, message)
  }
}
