/*
 * Stand-in for Youdao's open translation API (GET /openapi.do?keyfrom=&key=&type=data&doctype=json
 * &version=1.1&q=), which can't be reached here. Same request and answer shape
 * ({"errorCode":0,"query":"...","translation":["..."]}); it translates by looking the query up in
 * the small English-Chinese word list words.tsv beside this file (both directions): first the
 * whole query in lower case, then word by word. errorCode 50 without key, 20 over 200 chars, 60
 * when no word is found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class YoudaoServer {

    private static final int MAX_LENGTH = 200;

    /** Binds 127.0.0.1:port (0 = a free port) and returns the started server. */
    public static HttpServer start(int port) throws IOException {
        final Map<String, String> dict = loadWords();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/openapi.do", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                String key = params.get("key");
                String q = params.containsKey("q") ? params.get("q") : "";
                try {
                    JSONObject answer = new JSONObject().put("query", q);
                    String translation = null;
                    if (key == null || key.isEmpty()) {
                        answer.put("errorCode", 50);
                    } else if (q.length() > MAX_LENGTH) {
                        answer.put("errorCode", 20);
                    } else if ((translation = translate(dict, q)) == null) {
                        answer.put("errorCode", 60);
                    } else {
                        answer.put("errorCode", 0).put("translation", new JSONArray().put(translation));
                    }
                    BosonNLPServer.send(exchange, 200, answer.toString());
                } catch (JSONException e) {
                    BosonNLPServer.send(exchange, 500, "{}");
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * The whole query first; else English words and the longest listed Chinese words are
     * replaced one by one, other characters kept. Null when nothing is found.
     */
    static String translate(Map<String, String> dict, String query) {
        String text = query.trim().toLowerCase(Locale.US);
        if (dict.containsKey(text)) {
            return dict.get(text);
        }
        StringBuilder out = new StringBuilder();
        boolean found = false;
        int i = 0;
        while (i < text.length()) {
            int end = i;
            while (end < text.length() && isLatin(text.charAt(end))) {
                end++;
            }
            if (end == i) {                          // not a Latin word: longest listed word here
                end = text.length();
                while (end > i + 1 && !dict.containsKey(text.substring(i, end))) {
                    end--;
                }
            }
            String word = text.substring(i, end);
            String translated = dict.get(word);
            found |= translated != null;
            word = translated != null ? translated : word;
            if (out.length() > 0 && isLatin(out.charAt(out.length() - 1)) && isLatin(word.charAt(0))) {
                out.append(' ');
            }
            out.append(word);
            i = end;
        }
        return found ? out.toString() : null;
    }

    private static boolean isLatin(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'';
    }

    /** words.tsv lines "english<TAB>中文"; read from the class path, else from stubs/standin/. */
    private static Map<String, String> loadWords() throws IOException {
        InputStream in = YoudaoServer.class.getResourceAsStream("words.tsv");
        if (in == null) {
            in = new FileInputStream(new File("stubs/standin/words.tsv"));
        }
        String text = new String(BosonNLPServer.readAll(in), "UTF-8");
        in.close();
        Map<String, String> dict = new HashMap<>();
        for (String line : text.split("\n")) {
            String[] cols = line.trim().split("\t");
            if (cols.length == 2) {
                String en = cols[0].trim().toLowerCase(Locale.US);
                String zh = cols[1].trim();
                if (!dict.containsKey(en)) {
                    dict.put(en, zh);
                }
                if (!dict.containsKey(zh)) {
                    dict.put(zh, en);
                }
            }
        }
        return dict;
    }
}
