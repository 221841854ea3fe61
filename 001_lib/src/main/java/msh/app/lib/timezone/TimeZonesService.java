package msh.app.lib.timezone;

import java.time.ZoneId;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TimeZonesService {

    /**
     * The time zone id of this machine, such as "Europe/Berlin".
     */
    public static String getDefaultTimeZone() {
        return ZoneId.systemDefault().getId();
    }
}
