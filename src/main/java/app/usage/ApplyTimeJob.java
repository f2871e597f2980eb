/*
 * Coroutine body that sends the current value of a shared long holder to a UsageRepository. The
 * holder is read only when the body runs, so a write to source.element after the job is built but
 * before it starts is the value that gets sent. invoke builds a fresh instance through create for
 * each launch and runs it at once.
 */
package app.usage;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;
import repository.UsageRepository;

public final class ApplyTimeJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final UsageRepository sink;
    /**
     * Mutable holder shared with the caller; create passes this same object to every new instance
     * instead of reading its value.
     */
    public final Ref.LongRef source;

    public ApplyTimeJob(UsageRepository usageRepository, Ref.LongRef source, Continuation completion) {
        // Arity 2 matches invoke, which takes a scope and a continuation.
        super(2, completion);
        this.sink = usageRepository;
        this.source = source;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ApplyTimeJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ApplyTimeJob(this.sink, this.source, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here, so nothing is sent in that case.
        ResultKt.throwOnFailure(result);
        long time = this.source.element;
        this.sink.send(time);
        return Unit.INSTANCE;
    }
}
