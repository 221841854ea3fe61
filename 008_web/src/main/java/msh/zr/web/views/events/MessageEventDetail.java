package msh.zr.web.views.events;

/**
 * What a message's detail screen shows: the row itself, the processing trace, and both bodies.
 * The StoredRemotely flags tell that a body was stored on the server even when its text is missing here.
 */
public record MessageEventDetail(
    MessageEventItem summary,
    String trace,
    String bodyBefore,
    boolean bodyBeforeStoredRemotely,
    String bodyAfter,
    boolean bodyAfterStoredRemotely) {
}
