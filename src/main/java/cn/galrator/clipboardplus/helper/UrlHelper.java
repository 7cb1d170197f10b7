package cn.galrator.clipboardplus.helper;

import java.util.regex.Pattern;

public class UrlHelper {

    // An http(s) address; the callers open it as it is, which needs the scheme.
    private static final Pattern URL = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    /**
     * True when the whole text is a web address, e.g. "https://example.com/a"; "example.com",
     * "Mr.Smith" and " https://example.com" are not.
     */
    public static boolean checkUrl(String text) {
        return text != null && URL.matcher(text).matches();
    }
}
