/*
 * Keeps the app's settings as static fields shared across the process, read from and written to
 * the private "config" preferences file. loadConfig reads every key with a default and rebuilds
 * the string lists when they are not stored. It also seeds five search engines and saves them when
 * the engine list comes back empty. saveConfig writes the fields back under the same keys. String
 * lists are stored as JSON arrays of strings, and the engine list as a JSON array of one-entry
 * objects. Callers must run loadConfig before reading any field, as ShowViewService does in
 * onCreate.
 */
package cn.galrator.clipboardplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;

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
	 * Values for mBrowserFunction, checked by ShowViewService.openSearchView.
	 */
	public static final int IN_WEB_VIEW = 100; // 内置浏览器
	public  static final int IN_BROWSER = 101; // 第三方浏览器

	public static final int NETWORK = 10;
	public static final int LOCAL = 11;

	/**
	 * Gesture actions. Each value is also its index in ACTION_NAMES, so 0 is "无" and 6 is the
	 * clipboard entry.
	 */
	public static final int NO_ACTION = 0; // 不做任何响应
	public static final int OPEN_TEXT_ACTIVITY = 1; // 对分词页面响应
	public static final int OPEN_SEARCH_VIEW = 2; // 对搜索页面响应
	public static final int OPEN_SHARE_VIEW = 3; // 对分享页面响应
	public static final int OPEN_SETTING_VIEW = 4;
	public static final int OPEN_APP_VIEW = 5; // 对指定分享应用页面响应
	public static final int OPEN_CLIPBOARD_VIEW = 6;

	/**
	 * Each value is the index of its label in DIRECTION_NAMES.
	 */
	public static final int DIRECTION_RIGHT = 0;
	public static final int DIRECTION_LEFT = 1;
	public static final int DIRECTION_NO = 2;

	public static final int TYPE_TOAST = WindowManager.LayoutParams.TYPE_TOAST;
	public static final int TYPE_SYSTEM_ALERT = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

	/**
	 * Each value is the index of its label in THEME_NAMES.
	 */
	public static final int THEME_DAY = 0;
	public static final int THEME_NIGHT = 1;
	public static final int THEME_BIGBANG = 2;
	public static final String[] THEME_NAMES = {"日间主题","夜间主题","Bigbang主题"};

	/**
	 * Each value is the index of its label in ACCESSIBILITY_TRIGGER.
	 */
	public static final int ACCESSIBILITY_DOUBLE_TAP = 0;
	public static final int ACCESSIBILITY_LONG_CLICK = 1;

	/**
	 * Each value is the index of its label in ACCESSIBILITY_ACTION_NAMES.
	 */
	public static final int ACCESSIBILITY_NO_ACTION = 0;
	public static final int ACCESSIBILITY_OPEN_FLOATING_VIEW = 1;
	public static final int ACCESSIBILITY_OPEN_CLIPBOARD_VIEW = 2;
	public static final int ACCESSIBILITY_OPEN_TEXT_VIEW = 3;

	public static final String[] ACTION_NAMES = {"无","分词","搜索","分享","打开设置","分享到指定应用","打开剪贴板"};
	public static final String[] ACCESSIBILITY_TRIGGER = {"双击","长按"};
	public static final String[] ACCESSIBILITY_ACTION_NAMES = {"无","弹出悬浮球","弹出剪贴板","弹出分词页面"};
	public static final String[] DIRECTION_NAMES = {"右侧","左侧","无侧边栏"};

	private static final String KEY_BAIDU = "百度";
	private static final String KEY_BING = "Bing";
	private static final String KEY_GOOGLE = "Google";
	private static final String KEY_TAOBAO = "淘宝商品搜索";
	private static final String KEY_YOUDAO = "有道查词";

	/**
	 * The "@" in each template is where openSearchView puts the URL-encoded text.
	 */
	private static final String VALUE_BAIDU = "http://www.baidu.com.cn/s?wd=@";
	private static final String VALUE_BING = "https://www.bing.com/search?q=@";
	private static final String VALUE_GOOGLE = "https://www.google.com/#q=@";
	private static final String VALUE_TAOBAO = "https://s.m.taobao.com/h5?q=@";
	private static final String VALUE_YOUDAO = "http://m.youdao.com/dict?q=@";

	/**
	 * mAppNames has one label per gesture index from 0 to 5, read by ShowViewService.openAppView.
	 */
	public static List<String> mIntentNames,mAppNames;
	public static int mType,mNLP,mSideDirection,
			mPositionY,mPositionX,mTheme,
			mAccessibilityTriggerText,mAccessibilityTriggerEdit,
			mAccessibilityText,mAccessibilityEdit,
			mInterval;

	public static int mTriggerClick,mTriggerLongClick,mTriggerDragDown,mTriggerDragUp,mTriggerDragLeft,mTriggerDragRight,
			mWhichEngine,mBrowserFunction;
	public static boolean mIsCircle,mIsAdd,mIsBreak;
	public static boolean mCanMove = false;
	public static boolean mCanCapture = true;
	public static boolean mNotify;
	/**
	 * Each map holds one engine name and its URL template, and mWhichEngine is an index into this
	 * list.
	 */
	public static List<Map<String, String>> mEngine;
	public static Set<String> mWhiteSet;

    public static void loadConfig(Context context){
        SharedPreferences config = context.getSharedPreferences("config",Context.MODE_PRIVATE);
		mNLP = config.getInt("NLP",NETWORK);
		// Stored key names differ from field names ("Result", "Which"), so saveConfig must use the
		// same strings or values will not reload.
		mBrowserFunction = config.getInt("Result",IN_WEB_VIEW);
		mWhichEngine = config.getInt("Which",0);

		// A missing key or bad JSON gives null, and then every current share target's activity
		// class name is used.
		mIntentNames = loadJsonString(config,"Intents");
		if(mIntentNames == null) {
			mIntentNames = new ArrayList<>();
			List<ResolveInfo> list = SharedIntentHelper.listIntents(context);
			for (ResolveInfo resolveInfo : list) {
				mIntentNames.add(resolveInfo.activityInfo.name);
			}
		}

		mAppNames = loadJsonString(config,"AppNames");
		if(mAppNames == null) {
			mAppNames = new ArrayList<>();
			// Six placeholder slots, one for each gesture index from 0 to 5.
			for (int i = 0;i < 6;i++)
				mAppNames.add("无");
		}

		mType = config.getInt("Type", TYPE_TOAST);
		mEngine = _getList(config,"Engine");
		mNotify = config.getBoolean("Notify",false);

		mTriggerClick = config.getInt("Click",OPEN_TEXT_ACTIVITY);
		mTriggerLongClick = config.getInt("LongClick",OPEN_SEARCH_VIEW);
		mTriggerDragDown = config.getInt("DragDown",OPEN_SHARE_VIEW);
		mTriggerDragUp = config.getInt("DragUp",OPEN_SETTING_VIEW);
		mTriggerDragLeft = config.getInt("DragLeft", OPEN_CLIPBOARD_VIEW);
		mTriggerDragRight = config.getInt("DragRight", NO_ACTION);

		// -1 stands for no stored position.
		mPositionX = config.getInt("PositionX", -1);
		mPositionY = config.getInt("PositionY", -1);

		mSideDirection = config.getInt("Direction", DIRECTION_NO);
		mIsCircle = config.getBoolean("IsCircle",true);
		mIsAdd = config.getBoolean("IsAdd",true);
		mIsBreak = config.getBoolean("IsBreak",true);
		mTheme = config.getInt("Theme",THEME_DAY);
		mInterval = config.getInt("Interval",1000);

		mAccessibilityText = config.getInt("AccessibilityText",ACCESSIBILITY_OPEN_TEXT_VIEW);
		mAccessibilityEdit = config.getInt("AccessibilityEdit",ACCESSIBILITY_OPEN_CLIPBOARD_VIEW);
		mAccessibilityTriggerText = config.getInt("AccessibilityTriggerText",ACCESSIBILITY_DOUBLE_TAP);
		mAccessibilityTriggerEdit = config.getInt("AccessibilityTriggerEdit",ACCESSIBILITY_DOUBLE_TAP);

		mWhiteSet = config.getStringSet("WhiteSet",new HashSet<String>());

		// A missing or unparsable list comes back empty. Bing is added first, so the default
		// mWhichEngine of 0 selects it. Saving right away stores the seeded list.
		if (mEngine.size() == 0){
			mEngine.add(new HashMap<String, String>(){{put(KEY_BING,VALUE_BING);}});
			mEngine.add(new HashMap<String, String>(){{put(KEY_GOOGLE,VALUE_GOOGLE);}});
			mEngine.add(new HashMap<String, String>(){{put(KEY_BAIDU,VALUE_BAIDU);}});
			mEngine.add(new HashMap<String, String>(){{put(KEY_TAOBAO,VALUE_TAOBAO);}});
			mEngine.add(new HashMap<String, String>(){{put(KEY_YOUDAO,VALUE_YOUDAO);}});
			saveConfig(context);
		}
    }

	/**
	 * Key strings must match those read in loadConfig.
	 */
	public static void saveConfig(Context context){
		SharedPreferences config = context.getSharedPreferences("config",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putInt("NLP",mNLP);
		editor.putInt("Result",mBrowserFunction);
		editor.putInt("Which",mWhichEngine);
		editor.putInt("Type",mType);

		saveJsonString(editor,"Intents",mIntentNames);
		saveJsonString(editor,"AppNames",mAppNames);

		editor.putBoolean("Notify",mNotify);

		editor.putInt("Click",mTriggerClick);
		editor.putInt("LongClick",mTriggerLongClick);
		editor.putInt("DragDown",mTriggerDragDown);
		editor.putInt("DragUp",mTriggerDragUp);
		editor.putInt("DragLeft",mTriggerDragLeft);
		editor.putInt("DragRight",mTriggerDragRight);

		// PositionX/PositionY are left out: FloatView saves a moved ball's place through
		// helper/SettingHelper, and this copy would write back the place it loaded.
		editor.putInt("Direction",mSideDirection);
		editor.putBoolean("IsCircle",mIsCircle);
		editor.putBoolean("IsAdd",mIsAdd);
		editor.putBoolean("IsBreak",mIsBreak);
		editor.putInt("Theme",mTheme);

		editor.putInt("AccessibilityText",mAccessibilityText);
		editor.putInt("AccessibilityEdit",mAccessibilityEdit);
		editor.putInt("AccessibilityTriggerText",mAccessibilityTriggerText);
		editor.putInt("AccessibilityTriggerEdit",mAccessibilityTriggerEdit);

		editor.putInt("Interval",mInterval);

		editor.putStringSet("WhiteSet", mWhiteSet);

        editor.apply();
		// _saveList calls apply again itself, so the engine list is committed in a second write
		// after the other fields.
		_saveList(editor,"Engine",mEngine);
    }

	/**
	 * Returns null when the key is missing (the default "") or the JSON fails to parse, so callers
	 * can tell "not stored" from stored. A stored "[]" gives an empty list instead. For example
	 * '["a","b"]' gives [a, b].
	 */
	@Nullable
	public static List<String> loadJsonString(SharedPreferences sharedPreferences, String key) {
		String json = sharedPreferences.getString(key, "");
		List<String> data;
		if(json.isEmpty())
			data = null;
		else {
			data = new ArrayList<>();
			try {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0;i <jsonArray.length();i++)
					data.add(jsonArray.getString(i));
			} catch (JSONException e) {
				data = null;
			}
		}
		return data;
	}

	/**
	 * Builds the array by hand and quotes each item with JSONObject.quote. For ["a","b"] the text
	 * grows to '["a","b",' and the last comma becomes ']'. A null or empty list stores "[]", which
	 * loads back as an empty list, not null, so loadConfig's defaults are not applied again.
	 */
	public static void saveJsonString(SharedPreferences.Editor editor, String key, List<String> list) {
		StringBuilder json = new StringBuilder();
		json.append("[");
		if(list != null && list.size() > 0){
			for (String str : list){
				json.append(JSONObject.quote(str)).append(",");
			}
			json.setCharAt(json.length()-1,']');
		} else {
			json.append("]");
		}
		editor.putString(key, json.toString());
		editor.apply();
	}

	/**
	 * Each map becomes one JSON object with all its entries. An entry that put rejects is left
	 * out, and the rest of the list is still saved.
	 */
	private static void _saveList(SharedPreferences.Editor editor, String key, List<Map<String, String>> datas) {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < datas.size(); i++) {
			Map<String, String> itemMap = datas.get(i);
			Iterator<Map.Entry<String, String>> iterator = itemMap.entrySet().iterator();
			Map.Entry<String, String> entry;
			JSONObject object = new JSONObject();
			while (iterator.hasNext()) {
				entry = iterator.next();
				try {
					object.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
				}
			}
			jsonArray.put(object);
		}
		editor.putString(key, jsonArray.toString());
		editor.apply();
	}

	/**
	 * A missing key passes "" to JSONArray, which throws. The exception is caught, so an empty
	 * list comes back. If parsing fails partway, the maps already read are kept. Values are read
	 * as strings.
	 */
	private static List<Map<String, String>> _getList(SharedPreferences sharedPreferences, String key){
		List<Map<String, String>> datas = new ArrayList<>();
		String result = sharedPreferences.getString(key, "");
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemObject = array.getJSONObject(i);
				Map<String, String> itemMap = new HashMap<>();
				JSONArray names = itemObject.names();
				if (names != null) {
					for (int j = 0; j < names.length(); j++) {
						String name = names.getString(j);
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
