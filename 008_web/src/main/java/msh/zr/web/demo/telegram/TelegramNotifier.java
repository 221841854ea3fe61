package msh.zr.web.demo.telegram;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

/**
 * Sends notification messages to a telegram chat through the Telegram Bot HTTP API.
 * <p>
 * The bot token and the chat id come from configuration; messages are posted asynchronously on the task executor.
 */
@Slf4j
@Service
@ConditionalOnExpression(DemoTelegram.CONDITION)
public class TelegramNotifier {

    private final RestClient restClient;

    private final String chatId;

    private final TaskExecutor taskExecutor;

    /**
     * The condition guarantees a non-empty token, so it has no default. The chat id defaults to
     * empty.
     */
    TelegramNotifier(@Value("${msh.zr.demo.telegram.bot-token}") String botToken, @Value("${msh.zr.demo.telegram.chat-id:}") String chatId, TaskExecutor taskExecutor) {
        // The token is part of the base URL path, as the Bot API expects "bot<token>/method". Only
        // the chat id is logged.
        this.restClient = RestClient.create("https://api.telegram.org/bot" + botToken);
        this.chatId = chatId;
        this.taskExecutor = taskExecutor;
        log.info("Telegram notifications enabled for chat {}", chatId);
    }

    /** Sends the message in the background; a failed delivery is only logged so it never disturbs the caller. */
    public void send(String html) {
        // Runs on the task executor, so the caller returns without waiting for the HTTP call.
        taskExecutor.execute(() -> post(html));
    }

    private void post(String html) {
        try {
            // retrieve() throws on an error status, so a rejected message lands in the catch
            // below.
            restClient.post()
                    .uri("/sendMessage")
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(Map.of(
                            "chat_id", chatId,
                            "text", html,
                            "parse_mode", "HTML"))
                    .retrieve()
                    .toBodilessEntity();
        } catch (Exception ex) {
            // Only the status code or the exception type is logged, as messages may carry the request URL.
            String reason = ex instanceof RestClientResponseException responseException
                    ? "HTTP " + responseException.getStatusCode().value()
                    : ex.getClass().getSimpleName();
            log.warn("Telegram notification failed: {}", reason);
        }
    }
}
