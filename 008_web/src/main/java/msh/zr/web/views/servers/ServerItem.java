package msh.zr.web.views.servers;

import java.time.Instant;

import msh.zr.web.node.NodeState;
import msh.zr.web.node.ThresholdShareState;

/// A server row for the table, with its node state and threshold share state.
public record ServerItem(String id, String name, String host, int port,
                         boolean hasToken, String certificateFingerprint,
                         Instant createdAt, NodeState state, ThresholdShareState shares) {

    public String address() {
        // Host and port joined by a colon, e.g. host "smtp" and port 25 give "smtp:25".
        return host + ":" + port;
    }
}
