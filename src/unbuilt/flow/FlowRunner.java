/*
 * Runs a SourceFlow through a B0.e_2 wrapper built from this runner, an ObjectRef seeded with
 * d3.g.a, and the downstream sink. A suspended marker is passed up unchanged, and any other result
 * is reported as Unit.
 */
package flow;

import D2.Unit;

import R2.ObjectRef;

import J2.CoroutineSingletons;

public final class FlowRunner implements FlowBody {
    public final SourceFlow flow;

    public FlowRunner(SourceFlow flow2) {
        this.flow = flow2;
    }

    @Override // flow.FlowBody
    public final Object run(FlowSink downstream, K2.g owner) {
        // A fresh ObjectRef is made for each run call, so separate runs do not share the seen
        // value.
        ObjectRef seen = new ObjectRef();
        seen.element = d3.g.a;
        B0.e_2 transform = new B0.e_2(this, seen, downstream);
        Object result = this.flow.run(transform, owner);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
