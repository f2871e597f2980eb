/*
 * Coroutine body that sends the fixed value -1 to a UsageRepository. It holds no other data, so
 * create copies only the repository reference, and invoke builds and runs a new instance on each
 * launch.
 */
package app.usage;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import repository.UsageRepository;

public final class LauncherNoPackagesJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final UsageRepository sink;

    public LauncherNoPackagesJob(UsageRepository usageRepository, Continuation completion) {
        super(2, completion);
        this.sink = usageRepository;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((LauncherNoPackagesJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LauncherNoPackagesJob(this.sink, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here, so -1 is not sent in that case.
        ResultKt.throwOnFailure(result);
        this.sink.send(-1);
        return Unit.INSTANCE;
    }
}
