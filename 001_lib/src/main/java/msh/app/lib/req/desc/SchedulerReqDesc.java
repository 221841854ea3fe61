package msh.app.lib.req.desc;

import java.io.Serial;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

import msh.app.lib.req.iface.IReqDesc;

/**
 * When a rule applies: always, or within its schedule entries, read in the given time zone.
 */
@Getter
@Builder
public class SchedulerReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 5904128637250176394L;

	private final boolean alwaysOn;

	private final List<TimeRangeReqDesc> customEntries;

	/**
	 * A java.time zone id, such as "Europe/Berlin".
	 */
	private final String timeZone;

	@Override
	public SchedulerReqDesc clone() throws CloneNotSupportedException {
		return (SchedulerReqDesc) super.clone();
	}
}
