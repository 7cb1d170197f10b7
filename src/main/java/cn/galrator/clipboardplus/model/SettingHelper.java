/*
 * Keeps the app's settings in static fields shared by all callers and moves them to and from the
 * private SharedPreferences file "config". loadConfig reads four ints with their defaults and
 * decodes the engine list, seeding four presets and saving when that list is empty. saveConfig
 * writes everything back and reads mEngine, so mEngine must be set first, normally by loadConfig.
 * The list is stored as a JSON array string.
 */
package cn.galrator.clipboardplus.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingHelper {
    // first function
    public static final int SEARCH_LONG_CLICK = 0;
    public static final int SEARCH_CLICK = 1;
    public static int mStartFunction;
    // NLP function
    public static final int NETWORK = 10;
    public static final int LOCAL = 11;
    public static int mNLP;
    // result function
    public static final int IN_WEB_VIEW = 100;
    public static final int IN_BROWSER = 101;
    public static int mResultFunction;
    // engine
    public static final String KEY_BING = "Bing";
    public static final String KEY_GOOGLE = "Google";
    public static final String KEY_BAIDU = "百度";
    public static final String KEY_SOGOU = "搜狗";
    /**
     * Each template ends with @ after its query parameter; these four pairs form the preset list.
     */
    public static final String VALUE_BING = "https://www.bing.com/search?q=@";
    public static final String VALUE_GOOGLE = "https://www.google.com/#q=@";
    public static final String VALUE_BAIDU = "http://www.baidu.com.cn/s?wd=@";
    public static final String VALUE_SOGOU = "http://www.sogou.com/sogou?query=@";
    /**
     * Saved under key Which with default 0; nothing here checks it against mEngine's size.
     */
    public static int mWhichEngine;
    /**
     * Ordered maps from display name to URL template, null until loadConfig runs; each preset map
     * holds one pair.
     */
    public static List<Map<String, String>> mEngine;

    /**
     * This function load config from SharedPreference
     *
     * @param context
     */
    public static void loadConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        mStartFunction = settings.getInt("StartFunction", SEARCH_LONG_CLICK);
        mNLP = settings.getInt("NLP", NETWORK);
        mResultFunction = settings.getInt("Result", IN_WEB_VIEW);
        mWhichEngine = settings.getInt("Which", 0);

        // A missing or unparsable stored value, or a stored empty array, yields an empty list, so
        // each of these cases leads to the seeding below.
        mEngine = _getList(settings,"Engine");
        // 初始化预置列表
        if(mEngine.size()==0){
            // Each entry is an anonymous HashMap subclass filled by an instance initializer; the
            // add order fixes positions, with Bing at index 0.
            mEngine.add(new HashMap<String, String>(){
                {
                    put(KEY_BING,VALUE_BING);
                }
            });
            mEngine.add(new HashMap<String, String>(){
                {
                    put(KEY_GOOGLE,VALUE_GOOGLE);
                }
            });
            mEngine.add(new HashMap<String, String>(){
                {
                    put(KEY_BAIDU,VALUE_BAIDU);
                }
            });
            mEngine.add(new HashMap<String, String>(){
                {
                    put(KEY_SOGOU,VALUE_SOGOU);
                }
            });
            // Saving the seeded list lets later loads skip this block; it also rewrites the four
            // ints just read.
            saveConfig(context);
        }
    }

    /**
     * This function save config to SharedPreference
     *
     * @param context
     */
    public static void saveConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("StartFunction", mStartFunction);
        editor.putInt("NLP", mNLP);
        editor.putInt("Result", mResultFunction);
        editor.putInt("Which", mWhichEngine);
        // The ints and the list go out in two separate commits, the second inside _saveList, so
        // they are not written as one update.
        editor.commit();
        _saveList(editor,"Engine",mEngine);
    }

    // 用来保存List数据
    private static void _saveList(SharedPreferences.Editor editor, String strKey, List<Map<String, String>> listData) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < listData.size(); i++) {
            Map<String, String> map = listData.get(i);
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
            JSONObject jsonObject = new JSONObject();
            while (iterator.hasNext()) {
                Map.Entry<String, String > mapEntry = iterator.next();
                try {
                    jsonObject.put(mapEntry.getKey(), mapEntry.getValue());
                } catch (JSONException e) {
                }
            }
            jsonArray.put(jsonObject);
        }
        // One string is stored because SharedPreferences has no list type; commit writes
        // synchronously.
        editor.putString(strKey, jsonArray.toString());
        editor.commit();
    }

    // 用来读取List数据
    private static List<Map<String, String>> _getList(SharedPreferences sharedPreferences, String strKey) {
        List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
        String strJson = sharedPreferences.getString(strKey, "");

        // Any JSONException stops parsing and returns the maps built so far, dropping the failing
        // element and every later one.
        try {
            JSONArray jsonArray = new JSONArray(strJson);
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                JSONArray names = jsonObject.names();
                // names() is null for an empty object; the empty map is still added so list
                // positions stay aligned.
                if(names!=null){
                    for(int j=0;j<names.length();j++){
                        String name = names.getString(j);
                        String value = jsonObject.getString(name);
                        map.put(name, value);
                    }
                }
                listData.add(map);
            }
        } catch (JSONException e) {
        }
        return listData;
    }
}
