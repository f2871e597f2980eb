package app.launch

import android.net.Uri
import android.view.InputEvent

/** Holds the folder that the click, openUri and flush tasks act on; the caller hands it in. */
class FolderClient(val folder: Folder)

/** What a folder does for the launch tasks. */
interface Folder {
    suspend fun click(uri: Uri, event: InputEvent?)

    suspend fun openUri(uri: Uri)

    suspend fun flush(): Any?
}
