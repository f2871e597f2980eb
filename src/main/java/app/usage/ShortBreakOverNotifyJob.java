/*
 * Coroutine body that asks the UsageService to show its overlay with the short-break-over title.
 * It carries two package lists that go to showOverlay unchanged, packages first and excluded
 * second. create hands the same list objects to each new instance, so changes made to them before
 * the coroutine runs are what the overlay receives.
 */
package app.usage;

import com.oreolabs.productivitylauncher.productivity_launcher.UsageService;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ShortBreakOverNotifyJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ArrayList packages;
    public final UsageService usageService;
    public final ArrayList excluded;

    public ShortBreakOverNotifyJob(UsageService usageService, ArrayList packages, ArrayList excluded, Continuation completion) {
        super(2, completion);
        this.usageService = usageService;
        this.packages = packages;
        this.excluded = excluded;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShortBreakOverNotifyJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ShortBreakOverNotifyJob(this.usageService, this.packages, this.excluded, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here, so the overlay is not shown in that case.
        ResultKt.throwOnFailure(result);
        this.usageService.showOverlay(this.packages, this.excluded, "Short Break Over");
        return Unit.INSTANCE;
    }
}
