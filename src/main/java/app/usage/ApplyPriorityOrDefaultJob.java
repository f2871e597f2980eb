package app.usage;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import repository.UsageRepository;

/**
 * Coroutine body that sends level to the repository, or -1 when level is null.
 */
public final class ApplyPriorityOrDefaultJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Integer level;
    public final UsageRepository sink;

    public ApplyPriorityOrDefaultJob(Integer level, UsageRepository usageRepository, Continuation completion) {
        super(2, completion);
        this.level = level;
        this.sink = usageRepository;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Builds a fresh copy bound to the completion and runs it from the start.
        return ((ApplyPriorityOrDefaultJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ApplyPriorityOrDefaultJob(this.level, this.sink, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        UsageRepository sink = this.sink;
        Integer level = this.level;
        // For example, level 5 sends 5, while a null level sends -1 instead of passing null to
        // send.
        if (level != null) {
            sink.send(level);
        } else {
            sink.send(new Integer(-1));
        }
        return Unit.INSTANCE;
    }
}
