package example

import android.net.Uri
import android.view.InputEvent
import app.launch.Folder
import app.launch.FolderClient
import app.launch.clickTask
import app.launch.flushTask
import app.launch.openUriTask
import app.snapshot.SnapshotCopier
import app.snapshot.SnapshotStore
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import state.Snapshot

/** The library examples (README: mvn -q test -Dtest=LibraryExamples). */
@RunWith(RobolectricTestRunner::class)
class LibraryExamples {
    @Test
    fun launchTasks() = runBlocking {
        val client = FolderClient(object : Folder {
            override suspend fun click(uri: Uri, event: InputEvent?) = println("click $uri $event")
            override suspend fun openUri(uri: Uri) = println("openUri $uri")
            override suspend fun flush(): Any? = "flushed"
        })
        val uri = Uri.parse("content://apps/com.example.chat")
        launch(block = client.clickTask(uri, null)).join()
        launch(block = client.openUriTask(uri)).join()
        println("flush -> ${client.flushTask()(this)}")
    }

    @Test
    fun snapshotCopy() = runBlocking {
        val current = Snapshot(linkedMapOf("b" to 2, "a" to 1), false)
        val store = SnapshotStore(flowOf(current))
        SnapshotCopier(store).copy()
        println("cached ${store.cached!!.asMap()} frozen=${store.cached!!.frozen} same map: ${store.cached!!.asMap() === current.asMap()}")
    }
}
