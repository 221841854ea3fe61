package msh.app.lib.req.desc;

import java.io.Serial;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.req.iface.IReqDesc;

/**
 * One entry of a rule's schedule: the dates from and to, the hours unless all day, and whether it
 * repeats daily, on the given days of the week.
 */
@Getter
@Builder
public class TimeRangeReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 1738469025516830147L;

	private final boolean timeRangeEnabled;

	private final LocalDate dateFrom;

	private final LocalDate dateTo;

	private final boolean allDay;

	private final LocalTime timeFrom;

	private final LocalTime timeTo;

	private final TimeRangePattern pattern;

	private final Set<WeekDays> weekDays;

	@Override
	public TimeRangeReqDesc clone() throws CloneNotSupportedException {
		return (TimeRangeReqDesc) super.clone();
	}
}
