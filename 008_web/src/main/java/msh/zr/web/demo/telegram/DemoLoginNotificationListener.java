package msh.zr.web.demo.telegram;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Sends a Telegram message when someone logs into the public demo site.
 * <p>
 * A login is reported only if no login from the same address started a notice window within the throttle period;
 * later logins within the window are only logged at debug level. Addresses are remembered in memory only, so the
 * windows restart when the application is restarted.
 */
@Slf4j
@Component
@ConditionalOnExpression(DemoTelegram.CONDITION)
public class DemoLoginNotificationListener {

    /**
     * An Instant cannot be formatted without a zone. UTC matches the " UTC" suffix in the message.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Number of tracked addresses above which fully expired windows get pruned, to bound memory growth. */
    private static final int PRUNE_ABOVE = 500;

    private final TelegramNotifier notifier;

    private final Clock clock;

    /** Quiet period per address after which one login is reported again. */
    private final Duration throttle;

    /** Start of the current notice window per remote address. */
    private final Map<String, Instant> lastNoticePerAddress = new ConcurrentHashMap<>();

    /**
     * Marks the constructor Spring uses; the other one is for tests.
     */
    @Autowired
    public DemoLoginNotificationListener(TelegramNotifier notifier, @Value("${msh.zr.demo.telegram.throttle-minutes:10}") long throttleMinutes) {
        // The throttle is given in minutes and defaults to 10.
        this(notifier, Clock.systemUTC(), Duration.ofMinutes(throttleMinutes));
    }

    /** Custom construction for testing, with an injectable {@link Clock} and throttle window. */
    DemoLoginNotificationListener(TelegramNotifier notifier, Clock clock, Duration throttle) {
        this.notifier = notifier;
        this.clock = clock;
        this.throttle = throttle;
    }

    /** Sends a Telegram notification for a successful login unless one was already sent in this address's current notice window. */
    @EventListener
    public void onLogin(AuthenticationSuccessEvent event) {
        // Logins without web details all fall under the address "-" and share one window.
        var address = addressOf(event.getAuthentication());
        var now = clock.instant();
        if (!claimWindow(address, now)) {
            log.debug("Demo login from {} within the notice window, not reported again", address);
            return;
        }
        notifier.send(message(event.getAuthentication(), address, now));
    }

    /** Starts a new notice window for an address and returns whether this login is reported, ie no login from this address started a window recently. */
    private boolean claimWindow(String address, Instant now) {
        // ConcurrentHashMap.compute is atomic per key, so concurrent logins from one address
        // cannot both start a window. Later logins never extend it. With a 10 minute throttle and
        // a window at 12:00, a login at 12:05 keeps 12:00. One at exactly 12:10 starts a new
        // window, because isAfter is false at the boundary.
        var claimed = lastNoticePerAddress.compute(address, (key, previous) ->
                !Objects.isNull(previous) && previous.plus(throttle).isAfter(now) ? previous : now);
        // Drops only windows that have ended, so the map can stay above 500 while all windows are
        // live.
        if (lastNoticePerAddress.size() > PRUNE_ABOVE) {
            lastNoticePerAddress.values().removeIf(sent -> !sent.plus(throttle).isAfter(now));
        }
        // Equal only when this call stored its own instant.
        return claimed.equals(now);
    }

    private String message(Authentication authentication, String address, Instant now) {
        // Name, address and agent are escaped because the message is sent with HTML parse mode. A
        // blank name shows as "-".
        return "<b>Demo login</b>\n"
                + "<code>User  </code> " + escape(Optional.ofNullable(authentication.getName()).filter(n -> !n.isBlank()).orElse("-")) + "\n"
                + "<code>Time  </code> " + TIME_FORMAT.format(now) + " UTC\n"
                + "<code>IP    </code> " + escape(address) + "\n"
                + "<code>Agent </code> " + escape(userAgent());
    }

    private static String addressOf(Authentication authentication) {
        return Optional.ofNullable(authentication.getDetails())
                .filter(WebAuthenticationDetails.class::isInstance)
                .map(WebAuthenticationDetails.class::cast)
                .map(WebAuthenticationDetails::getRemoteAddress)
                .filter(a -> !a.isBlank())
                .orElse("-");
    }

    /**
     * Reads the request bound to the current thread. With none bound, or no header, it gives "-".
     */
    private static String userAgent() {
        return Optional.ofNullable(RequestContextHolder.getRequestAttributes())
                .filter(ServletRequestAttributes.class::isInstance)
                .map(ServletRequestAttributes.class::cast)
                .map(attributes -> attributes.getRequest().getHeader("User-Agent"))
                .filter(agent -> !agent.isBlank())
                .orElse("-");
    }

    /** Escapes the html characters of a free text so that Telegram HTML parsing does not reject the message. */
    private static String escape(String text) {
        // "&" is replaced first, so the "&" in entities added by later replacements is not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
