package msh.zr.core.node;

/**
 * Position in the event stream, ordered by {@code (event_time desc, id desc)}.
 * The id breaks ties between events that share one timestamp.
 */
public record EventPosition(long time, long id) {

    public static EventPosition of(EventItem event) {
        return new EventPosition(event.eventTime(), event.id());
    }

    /** True when the event is strictly after this position in stream order. */
    public boolean isAfter(EventItem event) {
        // Stream order is descending, so a smaller time, or an equal time with a smaller id, comes
        // later. From (100, 7), event (100, 5) is after it and (100, 9) is not.
        return event.eventTime() < this.time
                || (event.eventTime() == this.time && event.id() < this.id);
    }
}
