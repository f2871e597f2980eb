/*
 * Coroutine body for the full-focus path that calls AlarmScheduler.scheduleAlarm with the
 * UsageService and null. invoke makes a new instance through create, which carries only the
 * service reference, and runs it immediately. The body never suspends, so each run finishes in one
 * step on whatever dispatcher launched it.
 */
package app.usage;

import com.oreolabs.productivitylauncher.productivity_launcher.UsageService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import unnamed.AlarmScheduler;

public final class FullFocusCancelJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final UsageService usageService;

    public FullFocusCancelJob(UsageService usageService, Continuation completion) {
        super(2, completion);
        this.usageService = usageService;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((FullFocusCancelJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new FullFocusCancelJob(this.usageService, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown before the alarm call, so no alarm is scheduled in
        // that case.
        ResultKt.throwOnFailure(result);
        AlarmScheduler.scheduleAlarm(this.usageService, null);
        return Unit.INSTANCE;
    }
}
