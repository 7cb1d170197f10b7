/*
 * Stand-in for BosonNLP's word-segmentation service (POST /tag/analysis), which can't be reached
 * here. Same request (JSON array of texts, X-Token header) and answer ([{"word":[...],
 * "tag":[...]}, ...], one object per text); the words are cut by jieba-analysis. Tags are only
 * "x" (punctuation or whitespace) and "n" (anything else); there is no part-of-speech guess.
 */
package standin;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BosonNLPServer {

    /** Binds 127.0.0.1:port (0 = a free port) and returns the started server. */
    public static HttpServer start(int port) throws IOException {
        final JiebaSegmenter segmenter = new JiebaSegmenter();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tag/analysis", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String token = exchange.getRequestHeaders().getFirst("X-Token");
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, error(405, "method not allowed"));
                } else if (token == null || token.isEmpty()) {
                    send(exchange, 401, error(401, "missing X-Token"));
                } else {
                    try {
                        JSONArray texts = new JSONArray(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                        JSONArray answer = new JSONArray();
                        for (int i = 0; i < texts.length(); i++) {
                            answer.put(tag(segmenter, texts.getString(i)));
                        }
                        send(exchange, 200, answer.toString());
                    } catch (JSONException e) {
                        send(exchange, 400, error(400, "bad request body: " + e.getMessage()));
                    }
                }
            }
        });
        server.start();
        return server;
    }

    private static JSONObject tag(JiebaSegmenter segmenter, String text) throws JSONException {
        JSONArray words = new JSONArray();
        JSONArray tags = new JSONArray();
        for (SegToken token : segmenter.process(text, JiebaSegmenter.SegMode.SEARCH)) {
            // jieba normalises case and width in token.word; the offsets give the original text.
            String word = text.substring(token.startOffset, token.endOffset);
            words.put(word);
            tags.put(Character.isLetterOrDigit(word.codePointAt(0)) ? "n" : "x");
        }
        return new JSONObject().put("word", words).put("tag", tags);
    }

    private static String error(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
