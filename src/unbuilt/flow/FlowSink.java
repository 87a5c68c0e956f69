/*
 * Single-method contract: emit takes a value and a continuation and returns an object.
 */
package flow;

import K2.ContinuationImpl;

public interface FlowSink {
    Object emit(Object obj, ContinuationImpl coroutineContinuation);
}
