/*
 * Continuation frame that keeps the suspended state of UsageService.refreshFullFocusBlocks. When
 * resumed, invokeSuspend saves the resume value and calls refreshFullFocusBlocks again with false
 * and this same frame, so that method continues from the point where it suspended.
 */
package app.usage;

import com.oreolabs.productivitylauncher.productivity_launcher.UsageService;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FullFocusBlocksContinuation extends ContinuationImpl {
    public Object result;
    public final UsageService service;
    public boolean flag;
    public UsageService cachedService;
    public int labelBits;

    public FullFocusBlocksContinuation(UsageService usageService, ContinuationImpl completion) {
        super(completion);
        this.service = usageService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Saved before re-entry so refreshFullFocusBlocks can read the resumed value from this
        // frame.
        this.result = result;
        // Marks the state machine as being resumed
        this.labelBits |= Integer.MIN_VALUE;
        return this.service.refreshFullFocusBlocks(false, this);
    }
}
