/*
 * Sends chat requests to three HTTP API dialects, chosen by Profile.kind, and streams the replies
 * into a Sink as answer text and reasoning text. run builds the URL with endpoint, the JSON body
 * with buildBody and the connection with open, then hands the response stream to streamRead, which
 * decodes each SSE data line with chunk. If no delta arrives, streamRead falls back to parsing the
 * whole body with full. Each new connection is published through the holder reference, so another
 * thread can disconnect it while Sink.stopped() turns the resulting failure into a quiet return.
 * listModels fetches and filters model names through the same header setup, and runLocal streams
 * from a loopback server in the openai dialect without retries.
 */
package mn.bata.studio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * API клиент — OpenAI Chat Completions / Anthropic Messages / Gemini
 * streamGenerateContent SSE-г дэмжинэ.
 */
public class ApiClient {

    /**
     * Matches lowercased model ids that start with "o" followed by a digit, such as "o3-mini".
     * Only the openai filter in listModels uses it, to count those ids as chat models.
     */
    private static final Pattern O_SERIES = Pattern.compile("^o\\d.*");

    /**
     * Тохиргоо = id/name/kind/url/key/model/headers. headers нь
     * `Толгой: Утга`-н шугамтай текст.
     */
    public static class Profile {
        /**
         * Fields default to empty strings and kind "openai". A profile built from missing or empty
         * JSON therefore takes the openai paths in endpoint, buildBody, open and chunk.
         */
        public String id = "", name = "", kind = "openai", url = "", key = "", model = "", headers = "";

        /**
         * A null object gives the default profile, and every absent key falls back through
         * optString to the same defaults as the field initialisers.
         */
        public static Profile from(JSONObject j) {
            Profile p = new Profile();
            if (j != null) {
                p.id = j.optString("id", "");
                p.name = j.optString("name", "");
                p.kind = j.optString("kind", "openai");
                p.url = j.optString("url", "");
                p.key = j.optString("key", "");
                p.model = j.optString("model", "");
                p.headers = j.optString("headers", "");
            }
            return p;
        }
    }

    /** run()-ын урсгалыг UI-руу дамжуулах callback. */
    public interface Sink {
        /**
         * Receives each non-empty piece of answer text, in arrival order.
         */
        void text(String chunk);
        /**
         * Receives each non-empty piece of reasoning text. For a single chunk it is called before
         * text.
         */
        void think(String chunk);
        /**
         * Polled before every line is read and after a failure in run. Returning true ends reading
         * early and makes run swallow transport exceptions.
         */
        boolean stopped();
    }

    /** Endpoint URL үүсгэх. */
    static String endpoint(Profile p, String model) {
        // The query string is split off first, so slash trimming and suffix checks see only the
        // path, and it is re-attached at the end. Example: kind anthropic, url "base/v1/?x=1"
        // gives query "?x=1" and path "base/v1", which ends in "/v1", so the result is
        // "base/v1/messages?x=1".
        String url = p.url == null ? "" : p.url.trim();
        String query = "";
        int qi = url.indexOf('?');
        if (qi >= 0) {
            query = url.substring(qi);
            url = url.substring(0, qi);
        }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // The lowercase copy is used only for case-insensitive suffix tests, and the returned URL
        // keeps the original case.
        String lower = url.toLowerCase();
        if (p.kind.equals("anthropic")) {
            if (lower.endsWith("/messages")) return url + query;
            if (lower.endsWith("/v1")) return url + "/messages" + query;
            return url + "/v1/messages" + query;
        }
        if (p.kind.equals("gemini")) {
            // The "models/" prefix is dropped so names with or without it build the same path.
            // "/v1beta" is added unless "/v1" already appears anywhere, which also covers
            // "/v1beta". Example: "base" with "models/gemini-x" gives
            // "base/v1beta/models/gemini-x:streamGenerateContent?alt=sse". If a query exists,
            // alt=sse is joined to it with "&".
            String bareModel = model.startsWith("models/") ? model.substring("models/".length()) : model;
            String base = lower.contains("/v1") ? url : url + "/v1beta";
            String ep = base + "/models/" + bareModel + ":streamGenerateContent";
            return ep + (query.length() == 0 ? "?alt=sse" : query + "&alt=sse");
        }
        // Every other kind gets "/chat/completions" appended unless the path already ends with it.
        if (lower.endsWith("/chat/completions")) return url + query;
        return url + "/chat/completions" + query;
    }

    /** Хүсэлтийн биеийг kind-аас хамааруулан үүсгэнэ. */
    static String buildBody(Profile p, JSONArray msgs, double temp, int maxTokens,
                            boolean maxCompTokens, boolean sendTemp) throws Exception {
        // Returns the request JSON as a string. In the non-openai branches, each message must be
        // an object with string "role" and "content", otherwise getString throws. The openai
        // branch passes msgs through unchanged.
        JSONObject root = new JSONObject();
        String model = p.model == null ? "" : p.model.trim();
        if (p.kind.equals("openai")) {
            // The model is omitted only here, when empty. The anthropic branch always writes it.
            if (model.length() > 0) root.put("model", model);
            root.put("messages", msgs);
            root.put("stream", true);
            // The flag picks the token-limit field name. run sets it after an error that mentions
            // max_completion_tokens.
            root.put(maxCompTokens ? "max_completion_tokens" : "max_tokens", maxTokens);
            // When sendTemp is false the temperature is left out. run clears it after an error
            // that mentions temperature.
            if (sendTemp) root.put("temperature", temp);
            return root.toString();
        }
        // System зурвасыг тусад нь цуглуулна.
        StringBuilder sys = new StringBuilder();
        JSONArray msgs2 = new JSONArray();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            String role = m.getString("role"), content = m.getString("content");
            if (role.equals("system")) {
                // Several system messages are joined with a blank line: "A" then "B" becomes
                // "A\n\nB". They are taken out of the turn list because both other dialects carry
                // system text in a separate top-level field.
                if (sys.length() == 0) sys.append(content);
                else sys.append("\n\n").append(content);
            } else if (p.kind.equals("anthropic")) {
                JSONObject mm = new JSONObject();
                mm.put("role", role);
                mm.put("content", content);
                msgs2.put(mm);
            } else {
                JSONObject part = new JSONObject();
                part.put("text", content);
                JSONObject mm = new JSONObject();
                // "assistant" becomes "model" and every other non-system role becomes "user". The
                // text is wrapped in a one-element parts array.
                mm.put("role", role.equals("assistant") ? "model" : "user");
                mm.put("parts", new JSONArray().put(part));
                msgs2.put(mm);
            }
        }
        // Anthropic body: the system text goes in a top-level "system" field, and only when
        // non-empty.
        if (p.kind.equals("anthropic")) {
            root.put("model", model);
            root.put("max_tokens", maxTokens);
            root.put("stream", true);
            if (sys.length() > 0) root.put("system", sys.toString());
            root.put("messages", msgs2);
            // temperature-г 1.0-оор хязгаарлана.
            if (sendTemp) root.put("temperature", Math.min(1.0, temp));
            return root.toString();
        }
        // Gemini body: contents, an optional systemInstruction, and generationConfig holding
        // maxOutputTokens and the uncapped temperature.
        root.put("contents", msgs2);
        if (sys.length() > 0) {
            root.put("systemInstruction", new JSONObject()
                    .put("parts", new JSONArray().put(new JSONObject().put("text", sys.toString()))));
        }
        JSONObject gen = new JSONObject().put("maxOutputTokens", maxTokens);
        if (sendTemp) gen.put("temperature", temp);
        root.put("generationConfig", gen);
        return root.toString();
    }

    /**
     * Prepares a connection with the shared headers. Callers still set doOutput and write the
     * body. The long read timeout allows slow streamed answers, and listModels shortens it after
     * this returns.
     */
    static HttpURLConnection open(Profile p, String urlStr, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(30000);
        c.setReadTimeout(600000);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "text/event-stream, application/json");
        c.setRequestProperty("User-Agent", "BataAiStudio");
        String key = p.key == null ? "" : p.key.trim();
        // The key is trimmed, and an empty key sends no auth header. Anthropic uses x-api-key plus
        // a fixed version header, gemini uses x-goog-api-key, and every other kind uses a Bearer
        // Authorization header.
        if (p.kind.equals("anthropic")) {
            if (key.length() > 0) c.setRequestProperty("x-api-key", key);
            c.setRequestProperty("anthropic-version", "2023-06-01");
        } else if (p.kind.equals("gemini")) {
            if (key.length() > 0) c.setRequestProperty("x-goog-api-key", key);
        } else if (key.length() > 0) {
            c.setRequestProperty("Authorization", "Bearer " + key);
        }
        // Дурын толгой (headers талбар)
        for (String line : (p.headers == null ? "" : p.headers).replace("\r", "").split("\n")) {
            int k = line.indexOf(':');
            if (k <= 0) continue;
            String hk = line.substring(0, k).trim();
            String hv = line.substring(k + 1).trim();
            if (hk.length() != 0) {
                try { c.setRequestProperty(hk, hv); } catch (Exception ignored) {}
            }
        }
        return c;
    }

    /** Dotted lookup: dig(obj, "a", 0, "b") */
    static Object dig(Object o, Object... path) {
        // Walks String keys through JSONObject and int indexes through JSONArray. It returns null
        // on a type mismatch, a missing key, a JSON null or an index past the end. Example: dig(j,
        // "choices", 0, "delta", "content") reads the first choice's delta text.
        for (Object p : path) {
            if (o == null) return null;
            if (p instanceof String) {
                if (!(o instanceof JSONObject)) return null;
                JSONObject jo = (JSONObject) o;
                if (!jo.has((String) p) || jo.isNull((String) p)) return null;
                o = jo.opt((String) p);
            } else {
                if (!(o instanceof JSONArray)) return null;
                JSONArray ja = (JSONArray) o;
                if ((int) p >= ja.length()) return null;
                o = ja.opt((int) p);
            }
        }
        return o;
    }

    static String errObj(Object e) {
        // A string error is used as is. An object with a non-empty string "message" gives that
        // message; anything else gives its string form, so {"code":5} yields its JSON text.
        if (e instanceof String) return (String) e;
        Object msg = dig(e, "message");
        return (msg instanceof String && ((String) msg).length() > 0) ? (String) msg : String.valueOf(e);
    }

    static Object parse(String text) {
        // Returns the first JSON value in the text, which may be an object, an array or a
        // primitive. Unparseable or empty input gives null, which callers treat as "not JSON".
        try {
            return new JSONTokener(text).nextValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** SSE chunk → {content|null, reasoning|null}; алдаа бол Exception. */
    static String[] chunk(String kind, String data) throws Exception {
        // Returns {text, reasoning}, and either may be null. Unparseable data yields two nulls, so
        // streamRead simply skips the line. Any "error" key raises an Exception carrying its
        // message.
        String text = null, reason = null;
        Object j = parse(data);
        if (j == null) return new String[]{null, null};
        Object err = dig(j, "error");
        if (err != null) throw new Exception(errObj(err));
        if (kind.equals("anthropic")) {
            // Only content_block_delta events carry output: thinking_delta goes to reasoning, and
            // any other delta type is read from delta.text.
            if ("content_block_delta".equals(dig(j, "type"))) {
                if ("thinking_delta".equals(dig(j, "delta", "type")))
                    reason = (String) dig(j, "delta", "thinking");
                else
                    text = (String) dig(j, "delta", "text");
            }
        } else if (kind.equals("gemini")) {
            // Parts flagged thought=true are added to reasoning and the rest to text. Empty texts
            // are skipped, and text becomes a possibly empty string whenever parts exists.
            Object parts = dig(j, "candidates", 0, "content", "parts");
            if (parts instanceof JSONArray) {
                StringBuilder t = new StringBuilder(), r = new StringBuilder();
                JSONArray arr = (JSONArray) parts;
                for (int i = 0; i < arr.length(); i++) {
                    Object p = arr.opt(i);
                    Object pt = dig(p, "text");
                    if (pt instanceof String && ((String) pt).length() != 0) {
                        Object th = dig(p, "thought");
                        if (th instanceof Boolean && (Boolean) th) r.append((String) pt);
                        else t.append((String) pt);
                    }
                }
                if (r.length() > 0) reason = r.toString();
                text = t.toString();
            }
        } else {
            // reasoning_content is preferred, and reasoning is used when it is missing or empty.
            Object r = dig(j, "choices", 0, "delta", "reasoning_content");
            if (!(r instanceof String) || ((String) r).length() == 0)
                r = dig(j, "choices", 0, "delta", "reasoning");
            reason = r instanceof String ? (String) r : null;
            Object c = dig(j, "choices", 0, "delta", "content");
            text = c instanceof String ? (String) c : null;
        }
        return new String[]{text, reason};
    }

    /**
     * Бүрэн (SSE биш) хариуг задлана (урсгалгүй хариуны fallback):
     * {content|null, reasoning|null}; алдааны обьект бол Exception.
     */
    static String[] full(String kind, String body) throws Exception {
        // Parses a whole non-streamed reply in the same {text, reasoning} shape. A top-level array
        // is reduced to its first element.
        String text = null, reason = null;
        Object j = parse(body.trim());
        if (j instanceof JSONArray) j = dig(j, 0);
        if (j == null) return new String[]{null, null};
        Object err = dig(j, "error");
        if (err != null) throw new Exception(errObj(err));
        StringBuilder t = new StringBuilder(), r = new StringBuilder();
        // All "thinking" blocks are joined into reasoning and the text of every other block into
        // text. Blocks without a string field add nothing.
        if (kind.equals("anthropic")) {
            Object content = dig(j, "content");
            if (!(content instanceof JSONArray)) return new String[]{null, null};
            JSONArray arr = (JSONArray) content;
            for (int i = 0; i < arr.length(); i++) {
                Object p = arr.opt(i);
                if ("thinking".equals(dig(p, "type"))) {
                    Object th = dig(p, "thinking");
                    if (th instanceof String) r.append((String) th);
                } else {
                    Object pt = dig(p, "text");
                    if (pt instanceof String) t.append((String) pt);
                }
            }
        } else if (kind.equals("gemini")) {
            Object parts = dig(j, "candidates", 0, "content", "parts");
            if (!(parts instanceof JSONArray)) return new String[]{null, null};
            JSONArray arr = (JSONArray) parts;
            for (int i = 0; i < arr.length(); i++) {
                Object p = arr.opt(i);
                Object pt = dig(p, "text");
                if (pt instanceof String && ((String) pt).length() != 0) {
                    Object th = dig(p, "thought");
                    if (th instanceof Boolean && (Boolean) th) r.append((String) pt);
                    else t.append((String) pt);
                }
            }
        } else {
            // The openai branch reads choices[0].message directly and returns early, without the
            // shared builders.
            Object rc = dig(j, "choices", 0, "message", "reasoning_content");
            reason = rc instanceof String ? (String) rc : null;
            Object c = dig(j, "choices", 0, "message", "content");
            text = c instanceof String ? (String) c : null;
            return new String[]{text, reason};
        }
        if (r.length() > 0) reason = r.toString();
        text = t.toString();
        return new String[]{text, reason};
    }

    static String readAll(InputStream is) {
        // Reads until end of stream and decodes as UTF-8. A null stream or a read failure gives
        // "", so an error body may arrive empty.
        try {
            if (is == null) return "";
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static String shortS(String s, int n) {
        // Line breaks become spaces and the result is trimmed. Longer strings are cut to n
        // characters, the last being an ellipsis: "abcdefg" with n=5 gives "abcd…".
        s = s.replace("\r", " ").replace("\n", " ").trim();
        return s.length() > n ? s.substring(0, n - 1) + "…" : s;
    }

    /** HTTP хариу → "404 Not Found: хариуны мессеж...". */
    static String describe(HttpURLConnection c, String body) {
        // Combines "code reason" with a message taken from an error object, then a top-level
        // string "message", then the first 400 characters of the body. Example: 404 with
        // {"error":{"message":"no model"}} gives "404 Not Found: no model". If every source is
        // empty, only the status is returned.
        String status;
        try {
            status = c.getResponseCode() + " " + c.getResponseMessage();
        } catch (Exception e) {
            status = String.valueOf(e.getMessage());
        }
        String message = "";
        try {
            Object j = parse(body);
            if (j instanceof JSONArray) j = dig(j, 0);
            Object e = dig(j, "error");
            if (e != null) message = errObj(e);
            else if (dig(j, "message") instanceof String) message = (String) dig(j, "message");
        } catch (Exception ignored) {}
        if (message.length() == 0) message = shortS(body == null ? "" : body, 400);
        return message.length() > 0 ? status + ": " + message : status;
    }

    /**
     * Загваруудыг сервероос татна; openai, gemini дээр чатын бус загваруудыг
     * шүүж, нэрээр эрэмбэлнэ.
     */
    public static java.util.List<String> listModels(Profile p) throws Exception {
        // Normalises the URL as endpoint does, but targets the model listing. The query string is
        // kept only for kinds other than anthropic and gemini.
        String url = p.url == null ? "" : p.url.trim();
        if (url.length() == 0) throw new Exception("API хаяг (URL) хоосон байна.");
        String query = "";
        int qi = url.indexOf('?');
        if (qi >= 0) {
            query = url.substring(qi);
            url = url.substring(0, qi);
        }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        String lower = url.toLowerCase();
        String target;
        if (p.kind.equals("anthropic")) {
            // Example: "base/v1/messages" becomes "base/v1/models?limit=100".
            if (lower.endsWith("/messages")) url = url.substring(0, url.length() - "/messages".length());
            String base = url.toLowerCase().endsWith("/v1") ? url : url + "/v1";
            target = base + "/models?limit=100";
        } else if (p.kind.equals("gemini")) {
            // Everything from "/models" onward is dropped, so a URL naming a model still lists
            // models. Example: "base/v1beta/models/gemini-x" becomes
            // "base/v1beta/models?pageSize=200".
            int idx = lower.indexOf("/models");
            String base = idx >= 0 ? url.substring(0, idx) : url;
            String prefix = base.toLowerCase().contains("/v1") ? base : base + "/v1beta";
            target = prefix + "/models?pageSize=200";
        } else {
            String base = lower.endsWith("/chat/completions") ? url.substring(0, url.length() - "/chat/completions".length()) : url;
            target = base + "/models" + query;
        }
        HttpURLConnection c = open(p, target, "GET");
        // The listing is plain JSON, not a stream, so Accept is narrowed and the read timeout
        // shortened.
        c.setRequestProperty("Accept", "application/json");
        c.setReadTimeout(30000);
        String out;
        try {
            // A status of 400 or more throws the describe text. The connection is disconnected on
            // both success and failure.
            if (c.getResponseCode() >= 400) throw new Exception(describe(c, readAll(c.getErrorStream())));
            out = readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
        // Rows are looked up under "data", then "models", then the document itself if it is an
        // array. Anything else returns an empty, unsorted list.
        Object doc = parse(out);
        Object rows = dig(doc, "data");
        if (!(rows instanceof JSONArray)) rows = dig(doc, "models");
        if (!(rows instanceof JSONArray) && doc instanceof JSONArray) rows = doc;
        java.util.List<String> models = new java.util.ArrayList<>();
        if (rows instanceof JSONArray) {
            JSONArray arr = (JSONArray) rows;
            for (int i = 0; i < arr.length(); i++) {
                Object r = arr.opt(i);
                // The name comes from a plain string entry, else "id", else "name". Entries that
                // list supportedGenerationMethods are kept only if generateContent is among them,
                // and entries without that field are kept. The "models/" prefix is removed and
                // later duplicates are dropped.
                String name = r instanceof String ? (String) r : null;
                if (name == null && dig(r, "id") instanceof String) name = (String) dig(r, "id");
                if (name == null && dig(r, "name") instanceof String) name = (String) dig(r, "name");
                if (name == null || name.length() == 0) continue;
                Object methods = dig(r, "supportedGenerationMethods");
                if (methods instanceof JSONArray) {
                    boolean ok = false;
                    JSONArray ml = (JSONArray) methods;
                    for (int m = 0; m < ml.length(); m++) if ("generateContent".equals(ml.opt(m))) ok = true;
                    if (!ok) continue;
                }
                if (name.startsWith("models/")) name = name.substring("models/".length());
                if (!models.contains(name)) models.add(name);
            }
            // Keeps gpt-, chatgpt- and o-digit names that contain none of the excluded words, so
            // "gpt-x-audio" is dropped. If nothing survives, the unfiltered list is kept, so
            // servers with other naming still show models.
            if (p.kind.equals("openai")) {
                java.util.List<String> filtered = new java.util.ArrayList<>();
                for (String m : models) {
                    String s = m.toLowerCase();
                    boolean chat = s.startsWith("gpt-") || s.startsWith("chatgpt-") || O_SERIES.matcher(s).matches();
                    boolean bad = s.contains("realtime") || s.contains("audio")
                            || s.contains("transcribe") || s.contains("tts")
                            || s.contains("image") || s.contains("embedding")
                            || s.contains("moderation");
                    if (chat && !bad) filtered.add(m);
                }
                if (filtered.size() > 0) models = filtered;
            }
            // Same fallback rule: only names starting with "gemini" and free of the excluded words
            // are kept, unless that leaves none.
            if (p.kind.equals("gemini")) {
                java.util.List<String> filtered = new java.util.ArrayList<>();
                for (String m : models) {
                    String s = m.toLowerCase();
                    boolean bad = s.contains("tts") || s.contains("image") || s.contains("live")
                            || s.contains("audio") || s.contains("embedding")
                            || s.contains("veo") || s.contains("imagen");
                    if (s.startsWith("gemini") && !bad) filtered.add(m);
                }
                if (filtered.size() > 0) models = filtered;
            }
            // The final list is sorted case-insensitively.
            java.util.Collections.sort(models, new java.util.Comparator<String>() {
                public int compare(String a, String b) { return a.compareToIgnoreCase(b); }
            });
        }
        return models;
    }

    /**
     * Чат дуудлага stream-ээр. Алдааны хариунд max_completion_tokens эсвэл
     * temperature дурдагдвал хүсэлтийг засаад дахин оролдоно (gemini-с бусад).
     */
    public static void run(Profile p, JSONArray msgs, double temp, int maxTokens,
                           Sink sink, java.util.concurrent.atomic.AtomicReference<HttpURLConnection> holder) throws Exception {
        // Both URL and model must be non-blank. The URL is built once, while the body is rebuilt
        // on every attempt from the current flags.
        if (p.url == null || p.url.trim().length() == 0) throw new Exception("API хаяг (URL) хоосон байна.");
        String model = p.model == null ? "" : p.model.trim();
        if (model.length() == 0) throw new Exception("Загварын нэр хоосон байна.");
        String urlStr = endpoint(p, model);
        boolean maxCompTokens = false, sendTemp = true;
        for (int attempt = 0; attempt < 3; attempt++) {
            String body = buildBody(p, msgs, temp, maxTokens, maxCompTokens, sendTemp);
            byte[] bb = body.getBytes("UTF-8");
            HttpURLConnection c = open(p, urlStr, "POST");
            holder.set(c);
            c.setDoOutput(true);
            try {
                OutputStream os = c.getOutputStream();
                os.write(bb);
                os.close();
                int code = c.getResponseCode();
                if (code >= 400) {
                    String errText = readAll(c.getErrorStream());
                    // Retries happen only on the first two attempts and never for gemini, so the
                    // third error is always thrown. Example: attempt 0 fails with text naming
                    // max_completion_tokens, so attempt 1 switches the field. If that fails naming
                    // temperature, attempt 2 drops the temperature. One error can flip both flags
                    // at once.
                    if (attempt < 2 && !p.kind.equals("gemini")) {
                        String s = errText.toLowerCase();
                        boolean retry = false;
                        if (p.kind.equals("openai") && !maxCompTokens && s.contains("max_completion_tokens")) {
                            maxCompTokens = true;
                            retry = true;
                        }
                        if (sendTemp && s.contains("temperature")) {
                            sendTemp = false;
                            retry = true;
                        }
                        if (retry) continue; // дахин оролдоно (finally-д c.disconnect())
                    }
                    // Marked as HttpErr so the catch below rethrows it without checking stopped().
                    throw new HttpErr(describe(c, errText));
                }
                streamRead(p.kind, c.getInputStream(), sink);
                return;
            } catch (HttpErr e) {
                throw e;
            } catch (Exception e) {
                if (sink.stopped()) return;
                throw e;
            } finally {
                // Runs for every attempt, including the retry path, so each connection is released
                // before the next opens.
                try { c.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Separates errors built from an HTTP error response from transport failures inside run.
     */
    static class HttpErr extends Exception {
        HttpErr(String m) { super(m); }
    }

    /** SSE урсгал уншиж sink-рүү; delta ирээгүй бол бүрэн хариу fallback. */
    static void streamRead(String kind, InputStream response, Sink sink) throws Exception {
        // Lines starting "data:" are decoded by chunk, and "[DONE]" ends reading. Other lines,
        // except "event:" and ":" comment lines, are collected up to about 400000 characters, so a
        // reply that is not SSE can still be parsed afterwards. Errors from chunk propagate to the
        // caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
        boolean gotDelta = false;
        StringBuilder bodyText = new StringBuilder();
        String line;
        while (!sink.stopped() && (line = reader.readLine()) != null) {
            if (!line.startsWith("data:")) {
                if (bodyText.length() < 400000 && !line.startsWith("event:") && !line.startsWith(":"))
                    bodyText.append(line).append('\n');
                continue;
            }
            String data = line.substring(5).trim();
            if (data.length() == 0) continue;
            if (data.equals("[DONE]")) break;
            String[] cr = chunk(kind, data);
            if (cr[1] != null && cr[1].length() > 0) { gotDelta = true; sink.think(cr[1]); }
            if (cr[0] != null && cr[0].length() > 0) { gotDelta = true; sink.text(cr[0]); }
        }
        // The fallback runs only if no content delta arrived, reading was not stopped, and some
        // non-SSE text exists. Example: a server that ignores stream=true and returns one JSON
        // object leaves every line in bodyText, and full then extracts its text.
        if (!gotDelta && !sink.stopped() && bodyText.length() > 0) {
            String[] fr = full(kind, bodyText.toString());
            if (fr[1] != null && fr[1].length() > 0) sink.think(fr[1]);
            if (fr[0] != null && fr[0].length() > 0) sink.text(fr[0]);
        }
    }

    /** Дотоод (127.0.0.1) сервер — OpenAI дүрэмт, Bearer-гүй. */
    public static void runLocal(int port, JSONArray msgs, double temp, int maxTokens,
                                Sink sink, java.util.concurrent.atomic.AtomicReference<HttpURLConnection> holder,
                                StringBuilder out) throws Exception {
        // Streams from an openai-style server on the loopback port with no auth, fixed sampling
        // values and thinking switched off. Unlike run it has no retries, no full-body fallback
        // and no stopped() check on exceptions.
        JSONObject root = new JSONObject();
        root.put("messages", msgs);
        root.put("stream", true);
        root.put("max_tokens", maxTokens);
        root.put("temperature", temp);
        root.put("top_p", 0.9);
        root.put("top_k", 20);
        root.put("repeat_penalty", 1.1);
        root.put("chat_template_kwargs", new JSONObject().put("enable_thinking", false));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/v1/chat/completions").openConnection();
        holder.set(c);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setConnectTimeout(10000);
        c.setReadTimeout(600000);
        c.setDoOutput(true);
        try {
            OutputStream os = c.getOutputStream();
            os.write(root.toString().getBytes("UTF-8"));
            os.close();
            int code = c.getResponseCode();
            if (code >= 400) throw new Exception(describe(c, readAll(c.getErrorStream())));
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while (!sink.stopped() && (line = reader.readLine()) != null) {
                if (!line.startsWith("data:")) {
                    // Non-blank non-data lines are joined with spaces into out for the caller, and
                    // appending stops once out reaches 600 characters. Empty data lines reach
                    // chunk, which returns two nulls for them.
                    if (!line.trim().isEmpty() && out.length() < 600) out.append(line.trim()).append(' ');
                    continue;
                }
                String data = line.substring(5).trim();
                if (data.equals("[DONE]")) break;
                String[] cr = chunk("openai", data);
                if (cr[1] != null && cr[1].length() > 0) sink.think(cr[1]);
                if (cr[0] != null && cr[0].length() > 0) sink.text(cr[0]);
            }
        } finally {
            try { c.disconnect(); } catch (Exception ignored) {}
        }
    }
}
