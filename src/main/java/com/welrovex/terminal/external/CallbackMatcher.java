package com.welrovex.terminal.external;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces every match of a regex with the text the callback returns for it, left to right.
 */
public class CallbackMatcher {

    public interface Callback {
        String foundMatch(MatchResult matchResult);
    }

    private final Pattern pattern;

    public CallbackMatcher(String regex) {
        pattern = Pattern.compile(regex);
    }

    public String replaceMatches(String string, Callback callback) {
        Matcher matcher = pattern.matcher(string);
        // StringBuffer, потому что appendReplacement до Java 9 принимает только его.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // The callback's text goes in literally, not as a replacement pattern.
            matcher.appendReplacement(result, Matcher.quoteReplacement(callback.foundMatch(matcher.toMatchResult())));
        }
        // Дописывает текст после последнего совпадения; без совпадений результатом будет вся
        // строка.
        matcher.appendTail(result);
        return result.toString();
    }
}
