package cn.galrator.clipboardplus.util;

import cn.galrator.clipboardplus.entity.DictEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 分词与翻译接口. The network calls run on a background thread and call back on it; the callers
 * post to the UI thread themselves.
 */
public class Api {

    // Placeholders: the project holds no credentials for the real services.
    private static final String BOSON_TOKEN = "clipboardplus";    // BosonNLP X-Token
    private static final String YOUDAO_KEYFROM = "clipboardplus";
    private static final String YOUDAO_KEY = "1234567890";
    private static final int TIMEOUT = 10000;

    public interface AnalysisCallback {
        void onSuccess(List<String> list);

        void onError(String message);
    }

    public interface YoudaoCallback {
        void onSuccess(DictEntity dictEntity);

        void onFailure(String message);
    }

    /**
     * 本地分词: one token per char, so the list size equals the text length. Calls back at once.
     */
    public static void analysisFromLocal(String text, AnalysisCallback callback) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            list.add(String.valueOf(text.charAt(i)));
        }
        callback.onSuccess(list);
    }

    /**
     * BosonNLP 分词: POST ["text"] to SettingHelper.mBosonUrl; the answer [{"word":[...],
     * "tag":[...]}] gives the words. Any failure goes to onError.
     */
    public static void analysisFromNetwork(final String text, final AnalysisCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> list = new ArrayList<>();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(SettingHelper.mBosonUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("X-Token", BOSON_TOKEN);
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    OutputStream out = conn.getOutputStream();
                    out.write(new JSONArray().put(text).toString().getBytes("UTF-8"));
                    out.close();
                    JSONArray words = new JSONArray(read(conn)).getJSONObject(0).getJSONArray("word");
                    for (int i = 0; i < words.length(); i++) {
                        list.add(words.getString(i));
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    callback.onError("云端分词失败: " + e.getMessage());
                    return;
                }
                callback.onSuccess(list);
            }
        }).start();
    }

    /**
     * 有道翻译: GET SettingHelper.mYoudaoUrl with the query; errorCode 0 gives the translation,
     * any other code or failure goes to onFailure.
     */
    public static void youdao(final String query, final YoudaoCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DictEntity dict;
                try {
                    URL url = new URL(SettingHelper.mYoudaoUrl + "?keyfrom=" + YOUDAO_KEYFROM + "&key=" + YOUDAO_KEY
                            + "&type=data&doctype=json&version=1.1&q=" + URLEncoder.encode(query, "utf-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    JSONObject json = new JSONObject(read(conn));
                    int code = json.getInt("errorCode");
                    if (code != 0) {
                        callback.onFailure(youdaoError(code));
                        return;
                    }
                    JSONArray array = json.getJSONArray("translation");
                    List<String> translation = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        translation.add(array.getString(i));
                    }
                    dict = new DictEntity(json.optString("query", query), translation);
                } catch (IOException | JSONException | RuntimeException e) {
                    callback.onFailure("翻译失败: " + e.getMessage());
                    return;
                }
                callback.onSuccess(dict);
            }
        }).start();
    }

    private static String youdaoError(int code) {
        String reason;
        switch (code) {
            case 20:
                reason = "要翻译的文本过长";
                break;
            case 30:
                reason = "无法进行有效的翻译";
                break;
            case 40:
                reason = "不支持的语言类型";
                break;
            case 50:
                reason = "无效的key";
                break;
            case 60:
                reason = "无词典结果";
                break;
            default:
                reason = "未知错误";
        }
        return "翻译失败(错误码" + code + "): " + reason;
    }

    /**
     * Reads the body of a 200 answer as UTF-8; any other status is an IOException.
     */
    private static String read(HttpURLConnection conn) throws IOException {
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
