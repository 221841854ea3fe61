package msh.app.lib.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

/**
 * Builds the arguments of an executable or script from the argument text of an action or
 * condition.
 */
public class CommandLineBuilder {

    /**
     * Splits the text into words, then resolves the variables in each word, so a value with spaces
     * or quotes stays one argument: {@code -s "{message:subject}"} gives ["-s", the subject].
     * Text that is not a variable, such as a placeholder, is kept as it is.
     */
    public static List<String> resolve(IContext context, Message message, String rawArguments) {
        VariablesParser parser = new VariablesParser(context, message);
        parser.add(new MessageVar(context));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());

        return tokenize(rawArguments).stream()
            .map(word -> parser.proceed(word, ContentFormatType.TEXT))
            .toList();
    }

    /**
     * Splits on whitespace outside quotes and drops the quotes: {@code a "b c" 'd'} gives [a, b c,
     * d], and {@code ""} gives one empty word. Null or blank text gives no words.
     */
    public static List<String> tokenize(String raw) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (char ch : Objects.toString(raw, "").toCharArray()) {
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                } else {
                    word.append(ch);
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
                inWord = true;
            } else if (Character.isWhitespace(ch)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(ch);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }
}
