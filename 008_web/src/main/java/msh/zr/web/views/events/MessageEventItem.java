/*
 * Holds one message event for display as a mutable Lombok bean, whose generated constructor takes
 * every field in declared order.
 */
package msh.zr.web.views.events;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class MessageEventItem {
    @EqualsAndHashCode.Include
    private String serverId;
    private String serverName;
    /**
     * Equality and hash code use only id and serverId, with id compared first; two items from
     * different servers with the same id are unequal.
     */
    @EqualsAndHashCode.Include(rank = 1)
    private Long id;
    private long eventMillis;
    private String eventTime;
    private String type;
    private String mshId;
    private String queueId;
    private int processTimeMs;
    private String status;
    private String sender;
    private String recipients;
    private String subject;
}
