/*
 * Stand-in, not the real services: one small HTTP server on 127.0.0.1 in place of the four chat
 * services that ApiClient talks to and that can't be reached from here — an OpenAI-compatible
 * chat service, Anthropic's Messages service, Gemini's streamGenerateContent service and the
 * local OpenAI-style server of runLocal. It lists the models it is started with and streams a
 * reply computed from the request: the text is the last user message, one word an event, cut at
 * the request's token limit; the reasoning is the request's system instruction.
 *
 *     java -cp "target/dependency/*" stubs/ChatServer.java PORT MODEL...
 *
 * When CHAT_KEY is set, a request must carry that key as its kind sends it, else 401.
 */

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ChatServer {

    static List<String> models;
    static String key = System.getenv("CHAT_KEY");

    /** HTTP кодтой алдаа; хариунд {"error":{"message":...}} болно. */
    static class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        models = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ChatServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ChatServer ready on http://127.0.0.1:" + server.getAddress().getPort() + " models: " + models);
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/v1/models")) {
                checkKey(ex, "Authorization", "x-api-key");
                JSONArray data = new JSONArray();
                for (String m : models) data.put(new JSONObject().put("id", m));
                send(ex, 200, new JSONObject().put("data", data));
            } else if (method.equals("GET") && path.equals("/v1beta/models")) {
                checkKey(ex, "x-goog-api-key");
                JSONArray list = new JSONArray();
                for (String m : models) {
                    String how = m.contains("embedding") ? "embedContent" : "generateContent";
                    list.put(new JSONObject().put("name", "models/" + m).put("supportedGenerationMethods", new JSONArray().put(how)));
                }
                send(ex, 200, new JSONObject().put("models", list));
            } else if (method.equals("POST") && path.equals("/v1/chat/completions")) {
                checkKey(ex, "Authorization");
                openai(ex, body(ex));
            } else if (method.equals("POST") && path.equals("/v1/messages")) {
                checkKey(ex, "x-api-key");
                anthropic(ex, body(ex));
            } else if (method.equals("POST") && path.startsWith("/v1beta/models/") && path.endsWith(":streamGenerateContent")) {
                checkKey(ex, "x-goog-api-key");
                String model = path.substring("/v1beta/models/".length(), path.length() - ":streamGenerateContent".length());
                gemini(ex, model, body(ex));
            } else {
                throw new Refused(404, "No route for " + method + " " + path);
            }
        } catch (Refused e) {
            send(ex, e.status, new JSONObject().put("error", new JSONObject().put("message", e.getMessage())));
        } catch (Exception e) {
            // Урсгал эхэлсний дараа (клиент тасалсан үед) send юу ч илгээж чадахгүй.
            send(ex, 500, new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    /** The key goes in one of the named headers; Authorization carries it as "Bearer KEY". */
    static void checkKey(HttpExchange ex, String... headers) throws Refused {
        // With CHAT_KEY unset or empty, every request passes here. The hosted OpenAI, Anthropic
        // and Gemini services refuse any request without a valid key.
        if (key == null || key.isEmpty()) return;
        for (String h : headers) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (h.equals("Authorization") ? ("Bearer " + key).equals(v) : key.equals(v)) return;
        }
        throw new Refused(401, "Invalid API key");
    }

    static JSONObject body(HttpExchange ex) throws Exception {
        try {
            return new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
        } catch (org.json.JSONException e) {
            throw new Refused(400, "The body is not JSON: " + e.getMessage());
        }
    }

    static void checkModel(String model) throws Refused {
        // When the server is started with no models, any model name is accepted. The real services
        // answer an unknown model with an error.
        if (!models.isEmpty() && !models.contains(model)) throw new Refused(404, "The model '" + model + "' does not exist");
    }

    static void openai(HttpExchange ex, JSONObject req) throws Exception {
        String model = req.optString("model", "");
        // runLocal нэр илгээдэггүй тул нэргүй хүсэлтийг шалгахгүй.
        if (model.length() > 0) checkModel(model);
        if (model.matches("^o\\d.*")) {
            if (req.has("max_tokens"))
                throw new Refused(400, "Unsupported parameter: 'max_tokens' is not supported with this model. Use 'max_completion_tokens' instead.");
            if (req.has("temperature"))
                throw new Refused(400, "Unsupported value: 'temperature' does not support this value with this model.");
        }
        StringBuilder sys = new StringBuilder();
        String user = "";
        JSONArray msgs = req.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if (m.optString("role").equals("system")) join(sys, m.optString("content"));
            if (m.optString("role").equals("user")) user = m.optString("content");
        }
        JSONObject kwargs = req.optJSONObject("chat_template_kwargs");
        boolean thinking = kwargs == null || kwargs.optBoolean("enable_thinking", true);
        // The limit counts whitespace-separated words rather than tokens as the real services do.
        // A missing limit means no cut.
        int limit = req.optInt("max_completion_tokens", req.optInt("max_tokens", Integer.MAX_VALUE));
        OutputStream os = startStream(ex);
        if (thinking) for (String w : words(sys.toString(), Integer.MAX_VALUE))
            event(os, null, new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                    .put("delta", new JSONObject().put("reasoning_content", w)))));
        for (String w : words(user, limit))
            event(os, null, new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                    .put("delta", new JSONObject().put("content", w)))));
        os.write("data: [DONE]\n\n".getBytes("UTF-8"));
    }

    static void anthropic(HttpExchange ex, JSONObject req) throws Exception {
        checkModel(req.optString("model", ""));
        String user = "";
        JSONArray msgs = req.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            String role = m.optString("role");
            if (!role.equals("user") && !role.equals("assistant"))
                throw new Refused(400, "messages." + i + ".role: Input should be 'user' or 'assistant'");
            if (role.equals("user")) user = m.optString("content");
        }
        OutputStream os = startStream(ex);
        event(os, "message_start", new JSONObject().put("type", "message_start")
                .put("message", new JSONObject().put("role", "assistant").put("model", req.optString("model"))));
        for (String w : words(req.optString("system", ""), Integer.MAX_VALUE))
            event(os, "content_block_delta", new JSONObject().put("type", "content_block_delta")
                    .put("delta", new JSONObject().put("type", "thinking_delta").put("thinking", w)));
        // Anthropic's Messages service requires max_tokens and refuses a request without it,
        // whereas here a missing value just means no limit.
        for (String w : words(user, req.optInt("max_tokens", Integer.MAX_VALUE)))
            event(os, "content_block_delta", new JSONObject().put("type", "content_block_delta")
                    .put("delta", new JSONObject().put("type", "text_delta").put("text", w)));
        event(os, "message_stop", new JSONObject().put("type", "message_stop"));
    }

    static void gemini(HttpExchange ex, String model, JSONObject req) throws Exception {
        checkModel(model);
        String user = "";
        JSONArray contents = req.optJSONArray("contents");
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject c = contents.getJSONObject(i);
            String role = c.optString("role", "user");
            if (!role.equals("user") && !role.equals("model"))
                throw new Refused(400, "Please use a valid role: user, model.");
            if (role.equals("user")) user = partsText(c);
        }
        JSONObject instruction = req.optJSONObject("systemInstruction");
        String sys = instruction == null ? "" : partsText(instruction);
        JSONObject gen = req.optJSONObject("generationConfig");
        int limit = gen == null ? Integer.MAX_VALUE : gen.optInt("maxOutputTokens", Integer.MAX_VALUE);
        OutputStream os = startStream(ex);
        // Thought parts are always sent here, echoing the system instruction. Gemini returns
        // thought parts only when the request's thinking config asks for them.
        for (String w : words(sys, Integer.MAX_VALUE)) event(os, null, candidate(new JSONObject().put("text", w).put("thought", true)));
        for (String w : words(user, limit)) event(os, null, candidate(new JSONObject().put("text", w)));
    }

    static String partsText(JSONObject c) {
        StringBuilder t = new StringBuilder();
        JSONArray parts = c.optJSONArray("parts");
        for (int i = 0; parts != null && i < parts.length(); i++) t.append(parts.getJSONObject(i).optString("text"));
        return t.toString();
    }

    static JSONObject candidate(JSONObject part) {
        return new JSONObject().put("candidates", new JSONArray().put(new JSONObject()
                .put("content", new JSONObject().put("role", "model").put("parts", new JSONArray().put(part)))));
    }

    static void join(StringBuilder sb, String s) {
        if (sb.length() > 0) sb.append("\n\n");
        sb.append(s);
    }

    /** Үг бүр араасаа зайгаа авч явна, тэгэхээр залгахад эх текст гарна. */
    static List<String> words(String text, int limit) {
        List<String> out = new ArrayList<>();
        for (String w : text.split("(?<=\\s)(?=\\S)")) {
            if (w.isEmpty() || out.size() >= limit) break;
            out.add(w);
        }
        return out;
    }

    static OutputStream startStream(HttpExchange ex) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    static void event(OutputStream os, String name, JSONObject data) throws Exception {
        String e = (name == null ? "" : "event: " + name + "\n") + "data: " + data + "\n\n";
        os.write(e.getBytes("UTF-8"));
        os.flush();
    }

    static void send(HttpExchange ex, int status, JSONObject body) {
        try {
            byte[] b = body.toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception ignored) {
        }
    }
}
