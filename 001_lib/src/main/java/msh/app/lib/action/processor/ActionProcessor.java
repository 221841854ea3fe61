package msh.app.lib.action.processor;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Message;
import msh.app.lib.Rule;
import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.req.iface.IReqDescCollection;
import msh.app.lib.req.iface.IReqProcessor;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Walks a rules tree (rule set, groups, rules) for one message and collects the actions of the
 * rules that apply. A rule applies when it is active, inside its schedule, its conditions match
 * (all or any, as its collection says), and neither its exceptions nor the custom exception match.
 * After each rule, and after each policy group, its next action says whether the following rules
 * are still tried; "stop" ends the processing of the whole rule set.
 */
public abstract class ActionProcessor {

    protected final IContext context;
    protected final Message message;

    protected ActionProcessor(IContext context, Message message) {
        this.context = context;
        this.message = message;
    }

    /**
     * The handler of conditions and exceptions, one for each evaluation.
     */
    protected abstract IReqProcessor getReqProcessorInstance();

    /**
     * An exception that a rule type adds to its own conditions and exceptions.
     */
    protected boolean checkCustomExceptions(IActionDesc action) {
        return false;
    }

    /**
     * The actions of the applying rules, in rule order.
     */
    public IActionDescCollection proceed(IActionDesc rules) {
        ActionDescCollection collected = new ActionDescCollection();
        if (rules != null && rules.getActions() != null) {
            proceedNodes(rules.getActions(), collected);
        }
        info("Collected actions: %d", collected.size());
        return collected;
    }

    /** The outcome of one node: whether it applied, and whether the following nodes are tried. */
    private record Outcome(boolean applied, boolean goOn) {
    }

    private Outcome proceedNodes(IActionDescCollection nodes, ActionDescCollection collected) {
        boolean anyApplied = false;
        for (IActionDesc node : nodes) {
            if (!node.isActive()) {
                info("'%s' is not active, skipped.", node.getActionName());
                continue;
            }
            Outcome outcome;
            if (node instanceof Rule rule) {
                outcome = proceedRule(rule, collected);
            } else if (node.getActions() != null) {
                outcome = proceedGroup(node, collected);
            } else {
                continue;
            }
            anyApplied |= outcome.applied();
            if (!outcome.goOn()) {
                return new Outcome(anyApplied, false);
            }
        }
        return new Outcome(anyApplied, true);
    }

    private Outcome proceedGroup(IActionDesc group, ActionDescCollection collected) {
        info("> Group '%s'", group.getActionName());
        Outcome inner = proceedNodes(group.getActions(), collected);
        if (!inner.goOn()) {
            return inner;
        }
        NextActionDesc next = group instanceof PolicyRulesGroup policyGroup ? policyGroup.getNextAction() : null;
        return new Outcome(inner.applied(), goOn(next, inner.applied()));
    }

    private Outcome proceedRule(Rule rule, ActionDescCollection collected) {
        info("> Rule '%s'", rule.getActionName());
        boolean applied = applies(rule);
        if (applied && rule.getActions() != null) {
            info("Rule applied, actions: %d", rule.getActions().size());
            collected.addAll(rule.getActions());
        } else if (!applied) {
            info("Rule not applied.");
        }
        return new Outcome(applied, goOn(rule.getNextAction(), applied));
    }

    private boolean goOn(NextActionDesc next, boolean applied) {
        boolean goOn = next == null || (applied ? next.nextIfApplied() : next.nextIfNotApplied());
        if (!goOn) {
            info("Stop processing more rules.");
        }
        return goOn;
    }

    private boolean applies(Rule rule) {
        if (!inSchedule(rule.getScheduler())) {
            info("Outside the rule's schedule.");
            return false;
        }
        // The message-count conditions key their counts by the rule being matched.
        context.put(Rule.class, rule);

        info("Conditions:");
        if (!matched(rule.getConditions())) {
            info("Conditions not met.");
            return false;
        }
        IReqDescCollection exceptions = rule.getExceptions();
        if (exceptions != null && !exceptions.isEmpty()) {
            info("Exceptions:");
            if (matched(exceptions)) {
                info("Exceptions met.");
                return false;
            }
        }
        if (checkCustomExceptions(rule)) {
            info("Custom exception met.");
            return false;
        }
        return true;
    }

    /**
     * With a null or empty collection, ALL is met and ANY is not.
     */
    private boolean matched(IReqDescCollection requirements) {
        IReqProcessor processor = getReqProcessorInstance();
        processor.proceed(requirements);
        AnyOrAllType mode = Optional.ofNullable(requirements)
                .map(IReqDescCollection::getMatchMode)
                .orElse(AnyOrAllType.ALL);
        return mode == AnyOrAllType.ANY ? processor.isAnyMatched() : processor.isAllMatched();
    }

    /**
     * No schedule, or always on, is always inside; else one enabled entry must hold the current
     * time in the schedule's time zone.
     */
    private boolean inSchedule(SchedulerReqDesc scheduler) {
        if (scheduler == null || scheduler.isAlwaysOn()) {
            return true;
        }
        LocalDateTime now = LocalDateTime.ofInstant(now(), zone(scheduler.getTimeZone()))
                .truncatedTo(ChronoUnit.MINUTES);
        info("Schedule time: %s (%s)", now, scheduler.getTimeZone());
        return scheduler.getCustomEntries() != null
                && scheduler.getCustomEntries().stream().anyMatch(entry -> inRange(entry, now));
    }

    /**
     * Without a pattern the entry is one span from its first day's start time to its last day's
     * end time; with the daily pattern it is the time span on each of its weekdays between the
     * two dates.
     */
    private static boolean inRange(TimeRangeReqDesc entry, LocalDateTime now) {
        if (!entry.isTimeRangeEnabled()) {
            return false;
        }
        LocalTime from = entry.isAllDay() || entry.getTimeFrom() == null ? LocalTime.MIN : entry.getTimeFrom();
        LocalTime to = entry.isAllDay() || entry.getTimeTo() == null ? LocalTime.MAX : entry.getTimeTo();
        LocalDate dateFrom = Optional.ofNullable(entry.getDateFrom()).orElse(LocalDate.MIN);
        LocalDate dateTo = Optional.ofNullable(entry.getDateTo()).orElse(LocalDate.MAX);

        if (entry.getPattern() != TimeRangePattern.DAILY) {
            return !now.isBefore(dateFrom.atTime(from)) && !now.isAfter(dateTo.atTime(to));
        }
        LocalDate day = now.toLocalDate();
        LocalTime time = now.toLocalTime();
        return !day.isBefore(dateFrom) && !day.isAfter(dateTo)
                && entry.getWeekDays() != null
                && entry.getWeekDays().contains(WeekDays.valueOf(day.getDayOfWeek().name()))
                && !time.isBefore(from) && !time.isAfter(to);
    }

    private Instant now() {
        IEnvContext env = context.get(IEnvContext.class);
        return env == null ? Instant.now() : Instant.ofEpochSecond(env.getCurrentTimeInSeconds());
    }

    private ZoneId zone(String timeZone) {
        try {
            return timeZone == null || timeZone.isBlank() ? ZoneId.systemDefault() : ZoneId.of(timeZone);
        } catch (DateTimeException e) {
            info("Unknown time zone '%s', the server's is used.", timeZone);
            return ZoneId.systemDefault();
        }
    }

    protected void info(String format, Object... args) {
        IMessageProcessingTrace trace = context.get(IMessageProcessingTrace.class);
        if (trace != null) {
            trace.info(format, args);
        }
    }
}
