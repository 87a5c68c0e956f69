/*
 * Single-method contract: run takes a FlowSink and a K2.g continuation and returns an object.
 */
package flow;

public interface FlowBody {
    Object run(FlowSink flowSink, K2.g continuation);
}
