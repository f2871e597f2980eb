package repository

import io.flutter.plugin.common.MethodChannel

/** Answers one Dart call on the usage channel. */
class UsageRepository(private val result: MethodChannel.Result) {
    fun send(value: Any?) = result.success(value)
}
