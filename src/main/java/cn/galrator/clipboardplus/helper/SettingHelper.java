/*
 * Keeps the app's settings in public static fields and mirrors them to the private
 * SharedPreferences file "config". loadConfig reads every key with a default, fills the intent
 * list from SharedIntentHelper and the app-name list with six "无" entries when they are absent,
 * and seeds five search-engine entries (then saves) when the engine list comes back empty.
 * saveConfig writes the fields back: string lists become JSON arrays of strings, and the engine
 * list becomes a JSON array of objects. Until loadConfig runs, the list and set fields are null
 * and the numbers are zero.
 */
package cn.galrator.clipboardplus.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingHelper {
    /**
     * 全局配置类
     *
     */

    public static List<Map<String, String>> mEngine;

    /**
     * Activity class names taken from ResolveInfo.activityInfo.name, stored as a JSON array under
     * "Intents".
     */
    public static List<String> mIntentNames;
    /**
     * Defaults to six "无" entries, stored as a JSON array under "AppNames".
     */
    public static List<String> mAppNames;
    /**
     * Holds NETWORK or LOCAL; defaults to NETWORK.
     */
    public static int mNLP;
    /**
     * Holds IN_WEB_VIEW or IN_BROWSER, stored under "Result"; defaults to IN_WEB_VIEW.
     */
    public static int mBrowserFunction;
    public static int mWhichEngine;
    public static boolean mNotify;

    //定义常量

    public static final String[] THEME_NAMES = {"日间主题", "夜间主题", "Bigbang主题"};
    /**
     * Each position matches an action code below, e.g. index 5 "分享到指定应用" is OPEN_APP_VIEW and
     * index 8 is DISMISS_FLOATING_VIEW, so both lists must change together.
     */
    public static final String[] ACTION_NAMES = {"无", "分词", "搜索", "分享", "打开设置", "分享到指定应用", "打开剪贴板", "翻译", "隐藏悬浮球"};
    /**
     * Positions match DIRECTION_RIGHT, DIRECTION_LEFT and DIRECTION_NO (0 to 2).
     */
    public static final String[] DIRECTION_NAMES = {"右侧", "左侧", "无侧边栏"};
    public static final String[] TEXT_TRIGGER = {"双击文字", "三击文字", "长按文字", "无"};
    /**
     * Positions match the ACCESSIBILITY_ constants 0 to 3, ending with ACCESSIBILITY_NOTHING as
     * "无".
     */
    public static final String[] ACCESSIBILITY_TRIGGER = {"双击输入框", "三击输入框", "长按输入框", "无"};

    /**
     * Start at 100 so they stay apart from the action codes 0 to 8.
     */
    public static final int IN_WEB_VIEW = 100;
    public static final int IN_BROWSER = 101;

    public static final int NO_ACTION = 0;
    public static final int OPEN_TEXT_ACTIVITY = 1;
    public static final int OPEN_SEARCH_VIEW = 2;
    public static final int OPEN_SHARE_VIEW = 3;
    public static final int OPEN_APP_VIEW = 5;
    public static final int DISMISS_FLOATING_VIEW = 8;

    /**
     * Codes 4, 6 and 7 complete the 0 to 8 action numbering used as ACTION_NAMES indexes; every
     * code must stay unique.
     */
    public static final int OPEN_SETTING_VIEW = 4;
    public static final int OPEN_CLIPBOARD_VIEW = 6;
    public static final int OPEN_TRANSLATION_VIEW = 7;

    public static final int DIRECTION_RIGHT = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_NO = 2;

    public static final int THEME_DAY = 0;
    public static final int THEME_NIGHT = 1;
    public static final int THEME_BIGBANG = 2;

    public static final int ACCESSIBILITY_DOUBLE_TAP = 0;
    public static final int ACCESSIBILITY_TRIPLE_TAP = 1;
    public static final int ACCESSIBILITY_LONG_CLICK = 2;
    public static final int ACCESSIBILITY_NOTHING = 3;

    /**
     * Use 10 and 11, outside the 0 to 8 action range.
     */
    public static final int NETWORK = 10;
    public static final int LOCAL = 11;

    /**
     * Each gesture field holds an action code; loadConfig gives a different default to five of
     * them and NO_ACTION to the right drag.
     */
    public static int mTriggerClick;
    public static int mTriggerLongClick;
    public static int mTriggerDragUp;
    public static int mTriggerDragDown;
    public static int mTriggerDragRight;
    public static int mTriggerDragLeft;

    public static int mSideDirection;
    /**
     * Both default to -1 when no position has been saved.
     */
    public static int mPositionX;
    public static int mPositionY;
    public static int mBallTrigger;

    public static boolean mIsCircle;
    public static boolean mIsBreak;
    public static int mTheme;
    /**
     * Saved under the key "mInterval", not "Interval"; defaults to 1000.
     */
    public static int mInterval;

    public static int mAccessibilityTrigger;
    /**
     * Read with getStringSet and an empty HashSet as the default.
     */
    public static Set<String> mWhiteSet;
    public static boolean mOpenCapture;
    public static boolean mOpenClipboard;
    public static boolean mOpenText;
    public static boolean mSwitchShaker;
    public static boolean mSwitchNotify;
    public static String mOCRKey;
    /* 网络服务地址，默认为真实服务 */
    public static String mBosonUrl;
    /**
     * saveConfig never writes the three URL keys, so in this class they only come from stored
     * values or the defaults in loadConfig.
     */
    public static String mYoudaoUrl;
    public static String mOCRUrl;
    public static int mTextTrigger;

    /**
     * Not persisted: loadConfig and saveConfig never touch these, so they keep their values across
     * both calls.
     */
    public static boolean mCanMove = false;
    public static boolean mTextFlag = true;

    private static final String SUBSCRIPTION_KEY = "YOUR_SUBSCRIPTION_KEY";

    /*搜索引擎标签，将作为字典的key*/
    private static final String KEY_BING = "Bing";
    /**
     * Each label is the single key of one default engine map and pairs with the VALUE_ constant of
     * the same suffix.
     */
    private static final String KEY_GOOGLE = "Google";
    private static final String KEY_BAIDU = "百度";
    private static final String KEY_TAOBAO = "淘宝商品搜索";
    private static final String KEY_YOUDAO = "有道查词";

    private static final String VALUE_BING = "https://www.bing.com/search?q=@";
    private static final String VALUE_GOOGLE = "https://www.google.com/#q=@";
    private static final String VALUE_BAIDU = "http://www.baidu.com.cn/s?wd=@";
    private static final String VALUE_TAOBAO = "https://s.m.taobao.com/h5?q=@";
    private static final String VALUE_YOUDAO = "http://m.youdao.com/dict?q=@";

    public static void loadConfig(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        // Every read here falls back to its default when the key is missing, so a first run yields
        // the full default configuration.
        mNLP = sharedPreferences.getInt("NLP", NETWORK);
        mBrowserFunction = sharedPreferences.getInt("Result", IN_WEB_VIEW);
        mWhichEngine = sharedPreferences.getInt("Which", 0);
      
        /*获取保存的跳转意图类名列表，如果首次加载则导入默认的意图类名*/
        mIntentNames = loadJsonString(sharedPreferences, "Intents");
        // Null means the key is missing or its JSON could not be parsed; a stored "[]" gives an
        // empty list and skips this default.
        if (mIntentNames == null) {
            mIntentNames = new ArrayList<>();
            List<ResolveInfo> resolveInfos = SharedIntentHelper.listIntents(context);
            for (ResolveInfo resolveInfo : resolveInfos) {
                mIntentNames.add(resolveInfo.activityInfo.name);
            }
        }

        mAppNames = loadJsonString(sharedPreferences, "AppNames");
        if (mAppNames == null) {
            mAppNames = new ArrayList<>();
            // Always six placeholder slots, regardless of how many apps are installed.
            for (int i = 0; i < 6; i++) {
                mAppNames.add("无");
            }
        }

        // _getList never returns null; a missing or broken value gives an empty list, which
        // triggers the seeding below.
        mEngine = _getList(sharedPreferences,"Engine");
      
        mNotify = sharedPreferences.getBoolean("Notify", false);
        mTriggerClick = sharedPreferences.getInt("Click", OPEN_TEXT_ACTIVITY);
        mTriggerLongClick = sharedPreferences.getInt("LongClick", OPEN_SEARCH_VIEW);
        mTriggerDragDown = sharedPreferences.getInt("DragDown", OPEN_SHARE_VIEW);
        mTriggerDragUp = sharedPreferences.getInt("DragUp", OPEN_SETTING_VIEW);
        mTriggerDragLeft = sharedPreferences.getInt("DragLeft", OPEN_CLIPBOARD_VIEW);
        mTriggerDragRight = sharedPreferences.getInt("DragRight", NO_ACTION);
        mPositionX = sharedPreferences.getInt("PositionX", -1);
        mPositionY = sharedPreferences.getInt("PositionY", -1);
        mSideDirection = sharedPreferences.getInt("Direction", DIRECTION_NO);
        mIsCircle = sharedPreferences.getBoolean("IsCircle", true);
        mIsBreak = sharedPreferences.getBoolean("IsBreak", true);
        mTheme = sharedPreferences.getInt("Theme", THEME_DAY);
        mInterval = sharedPreferences.getInt("mInterval", 1000);
        mAccessibilityTrigger = sharedPreferences.getInt("AccessibilityTrigger", ACCESSIBILITY_TRIPLE_TAP);
        mWhiteSet = sharedPreferences.getStringSet("WhiteSet", new HashSet<String>());
        mOpenCapture = sharedPreferences.getBoolean("OpenCapture", false);
        mOpenClipboard = sharedPreferences.getBoolean("OpenClipboard", false);
        mOpenText = sharedPreferences.getBoolean("OpenText", false);
        mSwitchNotify = sharedPreferences.getBoolean("SwitchNotify", true);
        mSwitchShaker = sharedPreferences.getBoolean("SwitchShaker", true);
        mOCRKey = sharedPreferences.getString("OCRKey", SUBSCRIPTION_KEY);
        mTextTrigger = sharedPreferences.getInt("TextTrigger", NO_ACTION);
        mBallTrigger = sharedPreferences.getInt("BallTrigger", 2);
        mBosonUrl = sharedPreferences.getString("BosonUrl", "http://api.bosonnlp.com/tag/analysis");
        mYoudaoUrl = sharedPreferences.getString("YoudaoUrl", "http://fanyi.youdao.com/openapi.do");
        mOCRUrl = sharedPreferences.getString("OCRUrl", "https://westus.api.cognitive.microsoft.com/vision/v1.0/ocr");

        // Seeding only happens when no engine was stored, so entries the user removed come back
        // only if the whole list is empty.
        if (mEngine.size() == 0) {
            // Each double-brace block is an anonymous HashMap subclass holding exactly one
            // label-to-URL entry.
            mEngine.add(new HashMap<String, String>() {{
                put(KEY_BING, VALUE_BING);
            }});
            mEngine.add(new HashMap<String, String>() {{
                put(KEY_GOOGLE, VALUE_GOOGLE);
            }});
            mEngine.add(new HashMap<String, String>() {{
                put(KEY_BAIDU, VALUE_BAIDU);
            }});
            mEngine.add(new HashMap<String, String>() {{
                put(KEY_TAOBAO, VALUE_TAOBAO);
            }});
            mEngine.add(new HashMap<String, String>() {{
                put(KEY_YOUDAO, VALUE_YOUDAO);
            }});

            // Saving here writes every field just read, so on later launches the keys exist and
            // the defaults are no longer used.
            saveConfig(context);
        }
    }


    public static void saveConfig(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("NLP", mNLP);
        editor.putInt("Result", mBrowserFunction);
        editor.putInt("Which", mWhichEngine);

        // saveJsonString calls apply on the shared editor itself, so these lists are committed
        // before the remaining puts.
        saveJsonString(editor, "Intents", mIntentNames);
        saveJsonString(editor, "AppNames", mAppNames);

        editor.putBoolean("Notify", mNotify);

        editor.putInt("Click", mTriggerClick);
        editor.putInt("LongClick", mTriggerLongClick);
        editor.putInt("DragDown", mTriggerDragDown);
        editor.putInt("DragUp", mTriggerDragUp);
        editor.putInt("DragLeft", mTriggerDragLeft);
        editor.putInt("DragRight", mTriggerDragRight);

        editor.putInt("Direction", mSideDirection);
        editor.putInt("PositionX", mPositionX);
        editor.putInt("PositionY", mPositionY);

        editor.putBoolean("IsCircle", mIsCircle);
        editor.putBoolean("IsBreak", mIsBreak);

        editor.putInt("Theme", mTheme);
        editor.putInt("AccessibilityTrigger", mAccessibilityTrigger);

        editor.putInt("mInterval", mInterval);
        editor.putStringSet("WhiteSet", mWhiteSet);

        editor.putBoolean("OpenCapture", mOpenCapture);
        editor.putBoolean("OpenClipboard", mOpenClipboard);
        editor.putBoolean("OpenText", mOpenText);
        editor.putBoolean("SwitchShaker", mSwitchShaker);
        editor.putBoolean("SwitchNotify", mSwitchNotify);
        editor.putString("OCRKey", mOCRKey);
        editor.putInt("TextTrigger", mTextTrigger);
        editor.putInt("BallTrigger", mBallTrigger);
        // The engine list is added after this apply on the same editor, and _saveList applies
        // again, so it is committed by that second apply.
        editor.apply();

        _saveList(editor,"Engine", mEngine);

    }

    @Nullable
    public static List<String> loadJsonString(SharedPreferences sharedPreferences, String key) {
        // An empty default stands for a missing key and is turned into null.
        String jsonArrayString = sharedPreferences.getString(key, "");
        if (jsonArrayString.isEmpty()) {
            return null;
        }

        List<String> stringList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++) {
                stringList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            // Any malformed element drops the whole list, so loadConfig falls back to its
            // defaults.
            stringList = null;
        }
        return stringList;
    }

    /**
     * Builds the array by hand, e.g. ["a","b"] gives "[" then "\"a\"," then "\"b\"," and the
     * trailing comma becomes "]", producing ["a","b"]. A null or empty list gives "[]".
     * JSONObject.quote escapes quotes and backslashes, so loadJsonString reads back the same
     * strings.
     */
    public static void saveJsonString(SharedPreferences.Editor editor, String key, List<String> stringList) {
        StringBuilder jsonArrayString = new StringBuilder();
        jsonArrayString.append("[");
        if (stringList != null && stringList.size() > 0) {
            for (String s : stringList) {
                jsonArrayString.append(JSONObject.quote(s)).append(",");
            }
            // 用 ']' 替换末尾多余的逗号
            jsonArrayString.setCharAt(jsonArrayString.length() - 1, ']');
        } else {
            jsonArrayString.append("]");
        }
        editor.putString(key, jsonArrayString.toString());
        editor.apply();
    }


    /**
     * Turns each map into one JSON object, in list order, e.g. a map {A=u} becomes {"A":"u"}, and
     * stores the array as one string.
     */
    private static void _saveList(SharedPreferences.Editor editor, String key,
                                  List<Map<String, String>> datas) {
        JSONArray array = new JSONArray();

        for (int i = 0; i < datas.size(); i++) {
            Map<String,String> item = datas.get(i);
            Iterator<Map.Entry<String, String>> iterator = item.entrySet().iterator();
            JSONObject object = new JSONObject();
            while (iterator.hasNext()){
                Map.Entry<String, String> entry = iterator.next();
                try {
                    object.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                }
            }
            array.put(object);
        }
        editor.putString(key, array.toString());
        editor.apply();
    }

    /**
     * A missing key gives "", which JSONArray rejects; the JSONException is swallowed and the
     * empty list returned. A failure partway keeps the maps already added.
     */
    private static List<Map<String, String>> _getList(
            SharedPreferences sharedPreferences,  String key) {
        List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
        String result = sharedPreferences.getString(key, "");
        try {
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.getJSONObject(i);
                Map<String, String> itemMap = new HashMap<String, String>();
                // names() is null for an empty object, which still adds an empty map to keep
                // positions aligned.
                JSONArray names = itemObject.names();
                if (names != null) {
                    for (int j = 0; j < names.length(); j++) {
                        String name = names.getString(j);
                        // getString turns non-string values into text, so every map value is a
                        // String.
                        String value = itemObject.getString(name);
                        itemMap.put(name, value);
                    }
                }
                datas.add(itemMap);
            }
        } catch (JSONException e) {
        }
        return datas;
    }

}
