package msh.app.lib.req;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import msh.app.lib.Message;
import msh.app.lib.helpers.MessageHelper;
import msh.app.lib.req.desc.DisclaimerNoDuplicatesDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.iface.IContext;

import org.jsoup.Jsoup;

public class DisclaimerNoDuplicatesReq extends ReqBase<DisclaimerNoDuplicatesDesc> {

    // A "{ ... }" placeholder of the template.
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^{}]*\\}");

    // Marks a placeholder position, as an unlikely to occur character.
    private static final String PLACEHOLDER_MARK = "\u0000";

    private final TemplateCollection templates;
    private final String templateId;
    private final IContext context;
    private final Message message;

    public DisclaimerNoDuplicatesReq (IContext context, Message message, TemplateCollection templates, String templateId) {
        super(context);
        this.context = context;
        this.message = message;
        this.templates = templates;
        this.templateId = templateId;
    }

    @Override
    public boolean proceed (DisclaimerNoDuplicatesDesc desc) {
        if (!desc.isEnabled()) {
            info("Disclaimer duplicates not active.");
            return false;
        }
        Optional<Template> templateDesc = templates.findById(templateId);
        if (templateDesc.isEmpty()) {
            info("Template does not exists.");
            return false;
        }
        Template template = templateDesc.get();
        try {
            int targetPercent = desc.getSensitivity() * 10;
            info("Target percent: %d", targetPercent);

            // Inspect the html content first, if there is any.
            String htmlBody = MessageHelper.extractContent(this.message.getMimeMessage(), ContentFormatType.HTML);
            if (Objects.nonNull(htmlBody) && !htmlBody.isEmpty()) {
                info("Html body length: %d", htmlBody.length());
                String messagePlainContent = plainText(htmlBody);
                info("Message text content length: %d", messagePlainContent.length());

                // The placeholders, denoted by "{ ... }" in the template,
                // are not allowed to distort the matching.
                String templatePlainContent = withoutPlaceholders(plainText(template.html().content()));
                if (match(messagePlainContent, templatePlainContent, targetPercent)) {
                    return true;
                }
            }

            // Inspect text content only if no html content match occurs.
            String textBody = MessageHelper.extractContent(this.message.getMimeMessage(), ContentFormatType.TEXT);
            if (Objects.nonNull(textBody) && !textBody.isEmpty()) {
                info("Text body length: %d", textBody.length());
                String templatePlainContent = withoutPlaceholders(template.text().content());
                if (match(textBody, templatePlainContent, targetPercent)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            exception(ex);
        }
        return false;
    }

    private static String plainText (String html) {
        return Jsoup.parse(html).text();
    }

    static String withoutPlaceholders (String text) {
        return Arrays.stream(PLACEHOLDER.matcher(text).replaceAll(PLACEHOLDER_MARK).split("\\s+"))
                .filter(word -> !word.contains(PLACEHOLDER_MARK))
                .collect(Collectors.joining(" "));
    }

    protected boolean match (String input, String search, int targetPercent) {
        String[] inputTokens = input.trim().split("\\s+");
        String[] searchTokens = search.trim().split("\\s+");
        int searchIndex = 0;
        int inputIndex = 0;
        int matchedTokens = 0;  // Matched tokens.
        int missedTokens = 0;   // Not found or missed.
        int missingTokens = 0;  // Accumulated unmatched tokens in input.
        State state = State.STARTING;
        while (true) {
            if (inputIndex >= inputTokens.length) {
                break;
            }
            String inputToken = inputTokens[inputIndex];

            if (searchIndex >= searchTokens.length) {
                break;
            }
            String searchToken = searchTokens[searchIndex];
            if (searchToken.trim().isEmpty()) {
                searchIndex++;
                continue;
            }
            switch (state) {
                case STARTING -> {
                    if (inputToken.equalsIgnoreCase(searchToken)) {
                        state = State.MATCHING;
                    } else {
                        inputIndex++;
                    }
                }
                case SEARCHING -> {
                    // Input version of a disclaimer possibly has much more words
                    // then the template (eg. input "one two ... ten three" versus
                    // search "one two three"), which will usually lead to mismatch
                    // between them.
                    // The idea for this case is to limit matching attempts to
                    // considering 10 words ahead, in case of success continue
                    // to another word, if not, allow sliding search words further.

                    // Accommodate 10 words ahead of starting position,
                    // and if not found, slide to the next one.
                    if (missingTokens > 9) {
                        inputIndex = inputIndex - missingTokens;
                        missingTokens = 0;
                        searchIndex++;
                        missedTokens++;
                        break;
                    }

                    // Try to accommodate.
                    if (inputToken.equalsIgnoreCase(searchToken)) {
                        state = State.MATCHING;
                        missingTokens = 0;
                    } else {
                        inputIndex++;
                        missingTokens++;
                    }
                }
                case MATCHING -> {
                    // Words match, try next one.
                    if (inputToken.equalsIgnoreCase(searchToken)) {
                        searchIndex++;
                        inputIndex++;
                        matchedTokens++;
                    } else {
                        // Failure at matching, set up to search.
                        state = State.SEARCHING;
                    }
                }
            }

            if (searchIndex >= searchTokens.length) {
                break;
            }
        }
        missedTokens = searchTokens.length - matchedTokens;
        info("Missed tokens: %d", missedTokens);
        int hitPercent = (int) (100f - ((float) missedTokens / searchTokens.length * 100f));
        info("Hit percent: %d", hitPercent);
        if (hitPercent >= targetPercent) {
            info("Disclaimer found.");
            return true;
        } else {
            info("Disclaimer not found.");
            return false;
        }
    }

    public enum State {
        STARTING,
        SEARCHING,
        MATCHING
    }

}
