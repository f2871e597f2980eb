package app.launch

import kotlinx.coroutines.CoroutineScope

// Coroutine body that returns the result of the folder's flush.
fun FolderClient.flushTask(): suspend CoroutineScope.() -> Any? = { with(folder) { flush() } }
