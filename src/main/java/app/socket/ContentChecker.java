package app.socket;

import java.util.Arrays;
import java.util.List;

/**
 * Language codes of the speech service. validate gives the number a code sends in the handshake
 * (0 for an unknown code; the empty code of a flagged language is valid); check gives 121, 122 or
 * 123 for the flagged languages, whose code is sent empty.
 */
public class ContentChecker {
    private static final List<String> CODES = Arrays.asList("", "zh", "en", "ja", "ko", "fr", "de", "es", "ru", "yue", "zh-TW", "ug");
    private static final List<String> FLAGGED = Arrays.asList("yue", "zh-TW", "ug");

    /**
     * The position plus one, so "" gives 1, "zh" 2 and "ug" 12. An unknown code gives 0 because
     * indexOf returns -1.
     */
    public static int validate(String code) {
        return CODES.indexOf(code) + 1;
    }

    public static int check(String code) {
        int flagged = FLAGGED.indexOf(code);
        // For example, "yue" gives 121 and "ug" 123; any other code falls through to validate.
        return flagged < 0 ? validate(code) : 121 + flagged;
    }
}
