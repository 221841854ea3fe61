package msh.zr.core.node;

/** One processed message event. */
public record EventItem(long id, long eventTime, String type, String mshId, String queueId, long processTimeMs,
        String status, String sender, String recipients, String subject, boolean bodyBefore, boolean bodyAfter) {}
