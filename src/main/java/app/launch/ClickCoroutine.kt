package app.launch

import android.net.Uri
import android.view.InputEvent
import kotlinx.coroutines.CoroutineScope

// Coroutine body that passes the uri and input event to the folder's click.
fun FolderClient.clickTask(uri: Uri, event: InputEvent?): suspend CoroutineScope.() -> Unit =
    { with(folder) { click(uri, event) } }
