/*
 * Groups a test message's id, status, sent date, trace, and before and after pictures.
 */
package msh.zr.web.views.rulestester;

import java.time.ZonedDateTime;

public record TestMessageDetail(
    String messageId,
    String status,
    ZonedDateTime sentDate,
    String trace,
    MessagePicture before,
    MessagePicture after
) {
}
