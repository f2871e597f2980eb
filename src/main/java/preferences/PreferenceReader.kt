package preferences

import io.flutter.plugin.common.MethodCall

/** Reads the arguments of one Dart call, typed by the caller. */
class PreferenceReader(private val call: MethodCall) {
    fun <T> read(key: String): T? = call.argument<T>(key)
}
