package app.snapshot

import kotlinx.coroutines.flow.Flow
import state.Snapshot

/** A flow of snapshots, and the one snapshot cached from it. */
class SnapshotStore(snapshots: Flow<Snapshot>) {
    val scope = Scope(snapshots)

    var cached: Snapshot? = null
        private set

    fun replace(snapshot: Snapshot) {
        cached = snapshot
    }

    class Scope(private val snapshots: Flow<Snapshot>) {
        fun context(): Flow<Snapshot> = snapshots
    }
}
