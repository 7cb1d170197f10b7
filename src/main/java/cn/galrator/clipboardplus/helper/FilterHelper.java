package cn.galrator.clipboardplus.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 分词过滤. sFilterType indexes sFilter and is kept under "FilterType" in the "config" preferences.
 */
public class FilterHelper {

    public static final int FILTER_NONE = 0;            // 不过滤
    public static final int FILTER_SPACE = 1;           // 过滤空白
    public static final int FILTER_SPACE_PUNCT = 2;     // 过滤空白和标点

    public static final String[] sFilter = {"不过滤", "过滤空白", "过滤空白和标点"};
    public static int sFilterType = FILTER_NONE;

    public static void loadConfig(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sFilterType = sharedPreferences.getInt("FilterType", FILTER_NONE);
        // A stored value outside sFilter falls back to no filtering.
        if (sFilterType < 0 || sFilterType >= sFilter.length) {
            sFilterType = FILTER_NONE;
        }
    }

    public static void saveConfig(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        editor.putInt("FilterType", sFilterType);
        editor.apply();
    }

    /**
     * Returns the indices of the tokens to keep. A token is dropped when every character is
     * whitespace (FILTER_SPACE), or whitespace, punctuation or a symbol (FILTER_SPACE_PUNCT);
     * for example ["你好", " ", "，", "a"] keeps {0, 1, 2, 3}, {0, 2, 3} or {0, 3}.
     */
    public static Set<Integer> doFilter(List<String> list) {
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            if (sFilterType == FILTER_NONE || !isDropped(list.get(i))) {
                set.add(i);
            }
        }
        return set;
    }

    private static boolean isDropped(String token) {
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                continue;
            }
            if (sFilterType == FILTER_SPACE_PUNCT && isPunctuation(c)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static boolean isPunctuation(char c) {
        switch (Character.getType(c)) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
            case Character.MATH_SYMBOL:
            case Character.CURRENCY_SYMBOL:
            case Character.MODIFIER_SYMBOL:
            case Character.OTHER_SYMBOL:
                return true;
            default:
                return false;
        }
    }
}
