package msh.zr.web.demo.telegram;

import lombok.experimental.UtilityClass;

/** Shared settings of the demo telegram beans. */
@UtilityClass
public class DemoTelegram {

    /** SpEL condition of the demo telegram beans: demo mode must be enabled and a bot token must be set. */
    public final String CONDITION = "${msh.zr.demo.enabled:false} and '${msh.zr.demo.telegram.bot-token:}' != ''";
}
