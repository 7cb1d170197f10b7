package cn.galrator.clipboardplus.helper;

import java.util.regex.Pattern;

public class UrlHelper {

    // http(s)://..., www.... or a bare domain such as example.com with an optional port and path.
    private static final Pattern URL = Pattern.compile(
            "(https?://|www\\.)\\S+|([a-z0-9-]+\\.)+[a-z]{2,}(:\\d+)?(/\\S*)?", Pattern.CASE_INSENSITIVE);

    /**
     * True when the whole trimmed text is a web address, e.g. "example.com/a"; "a b.com" is not.
     */
    public static boolean checkUrl(String text) {
        return text != null && URL.matcher(text.trim()).matches();
    }
}
