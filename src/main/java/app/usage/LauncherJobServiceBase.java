/*
 * Abstract JobService with no members of its own; subclasses supply the job callbacks.
 */
package app.usage;

import android.app.job.JobService;

public abstract class LauncherJobServiceBase extends JobService {
}
