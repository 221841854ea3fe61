package msh.app.milter.iface;

import msh.app.lib.iface.MilterHandlerStatusType;

/**
 * Counts what the milter does, for the statistics file that the node's status reports.
 */
public interface IMilterStats {
    /** One message went through the rules with this verdict in that many milliseconds. */
    void messageProcessed(MilterHandlerStatusType verdict, long processTimeMs);

    /** One message could not be processed and was let through unchanged. */
    void messageFailed();
}
