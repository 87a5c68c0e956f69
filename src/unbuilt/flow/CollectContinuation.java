/*
 * Holds the state of one suspended SourceFlow.emit call: the collector, the owning flow, the last
 * result and a label. On resume it stores the result, sets the label's sign bit and calls
 * owner.emit again with itself.
 */
package flow;

import K2.ContinuationImpl;

import b3.s_2;

public final class CollectContinuation extends ContinuationImpl {
    public s_2 collector;
    public final SourceFlow owner;
    public Object result;
    public int label;

    public CollectContinuation(SourceFlow owner, ContinuationImpl coroutineContinuation) {
        super(coroutineContinuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
