// Stand-in for the Expo modules host's coded error: the host rejects a call with its code and message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause) {
  constructor(message: String) : this("ERR_UNEXPECTED", message, null)
}
