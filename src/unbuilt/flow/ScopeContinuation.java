/*
 * Holds the state of a suspended g1.a_2.o call: sink, state, scope, an active flag, the last value
 * and a label. On resume it stores the value, sets the label's sign bit and calls o again with
 * null arguments and itself.
 */
package flow;

import I2.Continuation;

import K2.ContinuationImpl;

import b3.u_2;

public final class ScopeContinuation extends ContinuationImpl {
    public FlowSink sink;
    public u_2 state;
    public b3.a_2 scope;
    public boolean active;
    public Object value;
    public int label;

    public ScopeContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.label |= Integer.MIN_VALUE;
        return g1.a_2.o(null, null, false, this);
    }
}
