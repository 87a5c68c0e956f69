/*
 * Holds the state of a suspended B0.e_2.b call: the last input and a label. On resume it stores
 * the input, sets the label's sign bit and calls the transform's b again with itself.
 */
package flow;

import K2.ContinuationImpl;

public final class TransformContinuation extends ContinuationImpl {
    public Object input;
    public int label;
    public final B0.e_2 transform;

    public TransformContinuation(B0.e_2 transformSink, ContinuationImpl coroutineContinuation) {
        super(coroutineContinuation);
        this.transform = transformSink;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.input = obj;
        this.label |= Integer.MIN_VALUE;
        return this.transform.b(null, this);
    }
}
