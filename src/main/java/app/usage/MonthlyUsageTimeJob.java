/*
 * Monthly variant of the usage-time senders. The Integer is fixed when the job is built and copied
 * into each instance create makes, so every run sends that same value. invoke casts its arguments
 * to a CoroutineScope and a Continuation, builds a new instance and runs its body at once with
 * Unit.
 */
package app.usage;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import repository.UsageRepository;

/**
 * Coroutine body that sends usageTime to the repository, or -1 when usageTime is null.
 */
public final class MonthlyUsageTimeJob extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * May be null; the body maps null to -1.
     */
    public final Integer usageTime;
    public final UsageRepository sink;

    public MonthlyUsageTimeJob(Integer usageTime, UsageRepository usageRepository, Continuation completion) {
        super(2, completion);
        this.usageTime = usageTime;
        this.sink = usageRepository;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((MonthlyUsageTimeJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new MonthlyUsageTimeJob(this.usageTime, this.sink, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here, so nothing is sent in that case.
        ResultKt.throwOnFailure(result);
        // For example, usageTime 5 sends 5, while a null usageTime sends -1 instead of passing
        // null to send.
        if (this.usageTime != null) {
            this.sink.send(this.usageTime);
        } else {
            this.sink.send(-1);
        }
        return Unit.INSTANCE;
    }
}
