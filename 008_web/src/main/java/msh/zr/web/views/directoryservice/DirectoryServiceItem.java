/*
 * Mutable settings holder for one directory server connection, edited field by field by the
 * directory service view's binder.
 */
package msh.zr.web.views.directoryservice;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryServiceItem {

    private String host;
    private Integer port;
    private String bindDn;
    private String password;
    private String discoveryBaseDn;
    private boolean useSsl;
}
