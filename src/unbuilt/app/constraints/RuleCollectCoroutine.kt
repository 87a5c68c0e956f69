/*
 * Builds one grouped flow from the rules whose matches(context) is true, each wrapped in a
 * RuleStateObserver. It runs that flow into a StateCollector given rulesHolder, 10 and context,
 * and suspends until the run returns.
 */
package app.constraints

import app.core.RuleSource
import app.filter.RuleStateObserver
import flow.FlowBody
import flow.FlowRunner
import app.flow.FlowSource
import app.model.ContextHolder
import app.model.StateCollector

class RuleCollectCoroutine(
  private val ruleSource: RuleSource,
  private val context: ContextHolder,
  private val rulesHolder: RulesHolder,
) {
  suspend fun run() {
    ruleSource.rules.filter { rule -> rule.matches(context) } // keep possible matches
      .map { rule -> FlowBody(0, RuleStateObserver(rule)) }
      .let { FlowRunner(FlowBody(1, it.toList().toTypedArray<FlowSource>())) } // group all match flows
      .run(StateCollector(rulesHolder, 10, context)) // collect states
  }

}
