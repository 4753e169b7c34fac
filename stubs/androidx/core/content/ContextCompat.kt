// Stand-in for androidx.core's ContextCompat (androidx is not served here): hands on to the
// framework's own Context calls.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
  @JvmStatic
  fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

  @JvmStatic
  fun startForegroundService(context: Context, intent: Intent) {
    context.startForegroundService(intent)
  }
}
