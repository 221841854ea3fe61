/*
 * Looks up the injected action handlers by the action type each one reports. get() returns an
 * empty Optional for a type with no handler, and all() skips such types.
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

import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.views.policyrules.actions.PolicyRuleActionHandler;

import org.springframework.stereotype.Component;

@Component
public class PolicyRuleActionRegistry {

  private final Map<PolicyRuleActionType, PolicyRuleActionHandler> handlers;

  public PolicyRuleActionRegistry(List<PolicyRuleActionHandler> handlers) {
    // Collectors.toMap throws IllegalStateException when two handlers report the same type, so
    // construction fails on duplicates.
    this.handlers = handlers.stream()
        .collect(Collectors.toMap(PolicyRuleActionHandler::actionType, Function.identity()));
  }

  public Optional<PolicyRuleActionHandler> get(PolicyRuleActionType type) {
    return Optional.ofNullable(this.handlers.get(type));
  }

  /**
   * All registered handlers in the order their kinds are declared.
   */
  public Collection<PolicyRuleActionHandler> all() {
    // Walking the enum values, not the map, gives all() the enum's declared order, which a plain
    // map would not keep.
    return Arrays.stream(PolicyRuleActionType.values())
        .map(this.handlers::get)
        .filter(Objects::nonNull)
        .toList();
  }
}
