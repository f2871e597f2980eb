package app.launch

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Coroutine body that passes the uri to the folder's openUri.
fun FolderClient.openUriTask(uri: Uri): suspend CoroutineScope.() -> Unit = { with(folder) { openUri(uri) } }
