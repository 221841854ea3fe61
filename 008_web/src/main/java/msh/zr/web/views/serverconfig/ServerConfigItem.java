/*
 * Mutable Lombok bean carrying the SMTP host and port that the server config form edits.
 */
package msh.zr.web.views.serverconfig;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerConfigItem {

    private String smtpHost;
    private Integer smtpPort;
}
