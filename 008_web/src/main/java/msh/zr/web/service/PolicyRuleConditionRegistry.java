/*
 * Looks up the injected condition handlers by the condition type each one reports. get() returns
 * an empty Optional for a type with no handler, and all() leaves such types out.
 */
package msh.zr.web.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.views.policyrules.conditions.PolicyRuleConditionHandler;

import org.springframework.stereotype.Component;

@Component
public class PolicyRuleConditionRegistry {

  private final Map<PolicyRuleConditionType, PolicyRuleConditionHandler> handlers;

  public PolicyRuleConditionRegistry(List<PolicyRuleConditionHandler> handlers) {
    // Collectors.toMap throws IllegalStateException if two handlers report the same condition
    // type, so the registry cannot be built with duplicates.
    this.handlers = handlers.stream()
        .collect(Collectors.toMap(PolicyRuleConditionHandler::conditionType, Function.identity()));
  }

  public Optional<PolicyRuleConditionHandler> get(PolicyRuleConditionType type) {
    return Optional.ofNullable(this.handlers.get(type));
  }

  /**
   * All registered handlers in the order their kinds are declared.
   */
  public Collection<PolicyRuleConditionHandler> all() {
    // Iterating over the enum values rather than the map's keys gives all() the enum's declaration
    // order.
    return Arrays.stream(PolicyRuleConditionType.values())
        .map(this.handlers::get)
        .filter(Objects::nonNull)
        .toList();
  }
}
