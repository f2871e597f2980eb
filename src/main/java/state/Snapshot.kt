package state

/** A map of values, frozen when it is a copy that is not to change. */
class Snapshot(private val map: Map<String, Any?>, val frozen: Boolean) {
    fun asMap(): Map<String, Any?> = map
}
