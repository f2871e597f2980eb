package app.snapshot

import kotlinx.coroutines.flow.first
import state.Snapshot

class SnapshotCopier(
    private val cache: SnapshotStore,
) {
    /**
     * Replaces the cached snapshot with a copy of the latest snapshot
     * emitted by the store.
     */
    suspend fun copy() {
        val snapshots = cache.scope.context()
        val snapshotCopy = snapshots.first()
        // Copying into a LinkedHashMap keeps the source map's iteration order.
        cache.replace(Snapshot(LinkedHashMap(snapshotCopy.asMap()), true))
    }
}
