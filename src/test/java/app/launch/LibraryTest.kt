/*
 * Checks two contracts. FolderClient's tasks, invoked with a coroutine scope, pass the URI and
 * input event to a Folder in call order and return flush's value. SnapshotCopier.copy leaves in
 * the store's cache a separate map equal to the current snapshot, with its key order kept.
 */
package app.launch

import android.net.Uri
import android.view.InputEvent
import android.view.MotionEvent
import app.snapshot.SnapshotCopier
import app.snapshot.SnapshotStore
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import state.Snapshot

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun tasksReachTheFolderWithTheUriAndEventAndFlushAnswersItsValue() = runBlocking {
        val calls = ArrayList<List<Any?>>()
        val client = FolderClient(object : Folder {
            override suspend fun click(uri: Uri, event: InputEvent?) {
                calls.add(listOf("click", uri, event))
            }

            override suspend fun openUri(uri: Uri) {
                calls.add(listOf("openUri", uri))
            }

            override suspend fun flush(): Any? = "flushed"
        })
        val uri = Uri.parse("content://apps/com.chat")
        // A real MotionEvent lets the test check that the very same event object reaches click.
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        client.clickTask(uri, event)(this)
        client.openUriTask(uri)(this)
        assertEquals(listOf(listOf("click", uri, event), listOf("openUri", uri)), calls)
        assertEquals("flushed", client.flushTask()(this))
    }

    @Test
    fun copyCachesAnEqualSeparateCopyInTheSameOrder() = runBlocking {
        // Keys are inserted out of alphabetical order, so a copy that sorted or reordered them
        // would fail the order check.
        val current = Snapshot(linkedMapOf("b" to 2, "a" to 1, "c" to 3), false)
        val store = SnapshotStore(flowOf(current))
        SnapshotCopier(store).copy()
        val cached = store.cached!!.asMap()
        assertEquals(listOf("b", "a", "c"), cached.keys.toList())
        assertEquals(current.asMap(), cached)
        // The maps are equal but not the same instance: the cache holds its own map.
        assertNotSame(current.asMap(), cached)
    }
}
