package mn.bata.studio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import mn.bata.studio.ApiClient.Profile;

/** ApiClient against a server on 127.0.0.1 that records each request and answers from a queue. */
class ApiClientTest {

    HttpServer server;
    /** Each request: uri, body and the headers under lower-case names. */
    final List<JSONObject> seen = new ArrayList<>();
    /** Replies in order: {status, body}. */
    final Deque<Object[]> replies = new ArrayDeque<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, and base() reads that port back, so tests never
        // clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            JSONObject r = new JSONObject().put("uri", ex.getRequestURI().toString())
                    .put("body", new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // The header names are lowercased so that assertions can look up names such as
            // "x-api-key" whatever case the server's header map uses. Only the first value of each
            // header is kept.
            ex.getRequestHeaders().forEach((k, v) -> r.put(k.toLowerCase(), v.get(0)));
            seen.add(r);
            Object[] reply = replies.remove();
            byte[] b = ((String) reply[1]).getBytes(UTF_8);
            // Passing the exact byte count sends a fixed-length body. The /drop handler below
            // passes 0 instead, which makes the response stream in chunks.
            ex.sendResponseHeaders((int) reply[0], b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    Profile profile(String kind, String url, String model) {
        // Every profile built here carries the key "k1", which is why the auth-header assertions
        // expect "k1" or "Bearer k1".
        return Profile.from(new JSONObject().put("kind", kind).put("url", url).put("key", "k1").put("model", model));
    }

    void reply(int status, String body) {
        replies.add(new Object[]{status, body});
    }

    /**
     * Builds one SSE data event per argument. For example, sse("a","b") gives "data: a\n\ndata:
     * b\n\n", with a blank line ending each event.
     */
    static String sse(String... events) {
        StringBuilder b = new StringBuilder();
        for (String e : events) b.append("data: ").append(e).append("\n\n");
        return b.toString();
    }

    /**
     * Reads the arguments as role/content pairs, so an odd count throws on the missing content.
     * With no arguments it gives an empty array.
     */
    static JSONArray msgs(String... roleContent) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < roleContent.length; i += 2)
            a.put(new JSONObject().put("role", roleContent[i]).put("content", roleContent[i + 1]));
        return a;
    }

    JSONObject body(int i) {
        return new JSONObject(seen.get(i).getString("body"));
    }

    /** Records what reaches the Sink as "think:…" and "text:…". */
    static class Rec implements ApiClient.Sink {
        final List<String> got = new ArrayList<>();
        public void text(String c) { got.add("text:" + c); }
        public void think(String c) { got.add("think:" + c); }
        public boolean stopped() { return false; }
    }

    /**
     * The fixed temperature 0.7 and token limit 64 used here are the values that later tests find
     * again in the request bodies.
     */
    List<String> run(Profile p, JSONArray m) throws Exception {
        Rec sink = new Rec();
        ApiClient.run(p, m, 0.7, 64, sink, new AtomicReference<>());
        return sink.got;
    }

    @Test
    void profileFromSavedJson() {
        // This JSON has no kind and no key. The expected string shows that kind defaults to
        // "openai" and key to an empty string, which is the empty slot between the url and the
        // model.
        Profile p = Profile.from(new JSONObject("{\"id\":\"p1\",\"name\":\"Mine\",\"url\":\"http://h/v1\",\"model\":\"m\",\"headers\":\"A: b\"}"));
        assertEquals("p1|Mine|openai|http://h/v1||m|A: b",
                String.join("|", p.id, p.name, p.kind, p.url, p.key, p.model, p.headers));
        assertEquals("openai", Profile.from(null).kind);
    }

    @Test
    void listModelsOpenaiKeepsChatModelsSorted() throws Exception {
        // The reply contains a duplicate gpt-4o, a "models/" prefix, and embedding, realtime and
        // whisper ids. Only three ids survive, with the prefix stripped and no duplicate, in
        // sorted order.
        reply(200, "{\"data\":[{\"id\":\"gpt-4o\"},{\"id\":\"text-embedding-3-small\"},{\"id\":\"models/o3-mini\"},"
                + "{\"id\":\"GPT-4.1\"},{\"id\":\"gpt-4o\"},{\"id\":\"gpt-4o-realtime\"},{\"id\":\"whisper-1\"}]}");
        assertEquals(List.of("GPT-4.1", "gpt-4o", "o3-mini"), ApiClient.listModels(profile("openai", base() + "/v1", "")));
        assertEquals("/v1/models", seen.get(0).getString("uri"));
    }

    @Test
    void listModelsAnthropicAndGemini() throws Exception {
        reply(200, "{\"data\":[{\"id\":\"claude-b\"},{\"id\":\"claude-a\"}]}");
        // The "/messages" part of the anthropic URL is replaced by the models path with limit=100,
        // and the key is sent in x-api-key rather than as a bearer token.
        assertEquals(List.of("claude-a", "claude-b"), ApiClient.listModels(profile("anthropic", base() + "/v1/messages", "")));
        assertEquals("/v1/models?limit=100", seen.get(0).getString("uri"));
        assertEquals("k1", seen.get(0).getString("x-api-key"));

        reply(200, "{\"models\":[{\"name\":\"models/gemini-pro\",\"supportedGenerationMethods\":[\"generateContent\"]},"
                + "{\"name\":\"models/gemini-embed\",\"supportedGenerationMethods\":[\"embedContent\"]},"
                + "{\"name\":\"models/gemini-2.5-flash-tts\"},{\"name\":\"models/gemini-flash\"}]}");
        // gemini-embed is dropped because it lacks generateContent, and the tts model is dropped
        // too. gemini-flash stays even though it lists no methods. The model-specific URL is
        // reduced to the v1beta models list with pageSize=200.
        assertEquals(List.of("gemini-flash", "gemini-pro"),
                ApiClient.listModels(profile("gemini", base() + "/models/gemini-pro:streamGenerateContent", "")));
        assertEquals("/v1beta/models?pageSize=200", seen.get(1).getString("uri"));
        assertEquals("k1", seen.get(1).getString("x-goog-api-key"));
    }

    @Test
    void runOpenaiStreamsReasoningThenText() throws Exception {
        // The leading ": comment" line is an SSE comment and must produce nothing. The [DONE]
        // event ends the stream without adding output.
        reply(200, ": comment\n" + sse("{\"choices\":[{\"delta\":{\"reasoning_content\":\"hmm\"}}]}",
                "{\"choices\":[{\"delta\":{\"content\":\"Hel\"}}]}", "{\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}",
                "[DONE]"));
        Profile p = profile("openai", base() + "/v1/", "gpt-4o");
        // Of these custom header lines, only "X-Team: blue" is a valid header. The line without a
        // colon and the trailing newline must not break the request.
        p.headers = "X-Team: blue\r\nnot a header\n";
        assertEquals(List.of("think:hmm", "text:Hel", "text:lo"), run(p, msgs("system", "be brief", "user", "hi")));
        JSONObject req = seen.get(0);
        assertEquals("/v1/chat/completions", req.getString("uri"));
        assertEquals("Bearer k1", req.getString("authorization"));
        assertEquals("blue", req.getString("x-team"));
        JSONObject b = body(0);
        assertEquals("gpt-4o", b.getString("model"));
        assertTrue(b.getBoolean("stream"));
        assertEquals(64, b.getInt("max_tokens"));
        assertEquals(0.7, b.getDouble("temperature"));
        // For openai the system message stays inside messages, so both messages are sent.
        assertEquals(2, b.getJSONArray("messages").length());
    }

    @Test
    void runAnthropicAndGeminiStreams() throws Exception {
        // The "event:" line and the message_start and message_stop events give no output. Only
        // thinking_delta and text_delta reach the sink.
        reply(200, "event: message_start\n" + sse("{\"type\":\"message_start\"}",
                "{\"type\":\"content_block_delta\",\"delta\":{\"type\":\"thinking_delta\",\"thinking\":\"why\"}}",
                "{\"type\":\"content_block_delta\",\"delta\":{\"type\":\"text_delta\",\"text\":\"Hi\"}}",
                "{\"type\":\"message_stop\"}"));
        assertEquals(List.of("think:why", "text:Hi"), run(profile("anthropic", base(), "claude-x"), msgs("user", "hi")));
        assertEquals("/v1/messages", seen.get(0).getString("uri"));
        assertEquals("k1", seen.get(0).getString("x-api-key"));
        assertEquals("2023-06-01", seen.get(0).getString("anthropic-version"));

        // A part marked "thought":true goes to think(), while the parts without it go to text(),
        // in stream order.
        reply(200, sse("{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"so\",\"thought\":true},{\"text\":\"A\"}]}}]}",
                "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"B\"}]}}]}"));
        // The "models/" prefix of the model name is not doubled in the path, and a bare base URL
        // gets the v1beta path and alt=sse.
        assertEquals(List.of("think:so", "text:A", "text:B"), run(profile("gemini", base(), "models/gemini-pro"), msgs("user", "hi")));
        assertEquals("/v1beta/models/gemini-pro:streamGenerateContent?alt=sse", seen.get(1).getString("uri"));
        assertEquals("k1", seen.get(1).getString("x-goog-api-key"));
    }

    @Test
    void endpointForEachKind() {
        // Surrounding spaces and trailing slashes are trimmed. A URL that already ends in the
        // endpoint path is kept as it is, query included.
        assertEquals("http://h/v1/chat/completions", ApiClient.endpoint(profile("openai", " http://h/v1// ", ""), "m"));
        assertEquals("http://h/v1/chat/completions?x=1", ApiClient.endpoint(profile("openai", "http://h/v1/chat/completions?x=1", ""), "m"));
        assertEquals("http://h/v1/messages", ApiClient.endpoint(profile("anthropic", "http://h/v1/", ""), "m"));
        assertEquals("http://h/v1/messages?beta=1", ApiClient.endpoint(profile("anthropic", "http://h/v1/messages?beta=1", ""), "m"));
        // A bare host gets the whole "/v1/messages" path appended.
        assertEquals("http://h/v1/messages", ApiClient.endpoint(profile("anthropic", "http://h", ""), "m"));
        assertEquals("http://h/v1beta/models/g:streamGenerateContent?alt=sse", ApiClient.endpoint(profile("gemini", "http://h/", ""), "models/g"));
        // An explicit /v1 is kept instead of the default v1beta. The existing query "key=a" stays,
        // and alt=sse is joined to it with "&".
        assertEquals("http://h/v1/models/g:streamGenerateContent?key=a&alt=sse", ApiClient.endpoint(profile("gemini", "http://h/v1?key=a", ""), "g"));
    }

    @Test
    void buildBodyReshapesForAnthropicAndGemini() throws Exception {
        // Two system messages sit between other roles, to check that both are gathered and the
        // rest keep their order.
        JSONArray m = msgs("system", "one", "user", "hi", "system", "two", "assistant", "yo");
        // The model " c " is trimmed to "c", and the temperature 1.5 comes back as 1.0 in the
        // anthropic body.
        JSONObject a = new JSONObject(ApiClient.buildBody(profile("anthropic", "", " c "), m, 1.5, 10, false, true));
        assertEquals("c", a.getString("model"));
        // The system texts are joined with a blank line and taken out of messages, leaving only
        // the user and assistant turns.
        assertEquals("one\n\ntwo", a.getString("system"));
        assertEquals(1.0, a.getDouble("temperature"));
        assertEquals(10, a.getInt("max_tokens"));
        assertEquals("[{\"role\":\"user\",\"content\":\"hi\"},{\"role\":\"assistant\",\"content\":\"yo\"}]",
                a.getJSONArray("messages").toString());

        // With these arguments, generationConfig holds only maxOutputTokens, and the model travels
        // in the URL rather than in the body.
        JSONObject g = new JSONObject(ApiClient.buildBody(profile("gemini", "", "g"), m, 1.5, 10, false, false));
        assertEquals("one\n\ntwo", g.query("/systemInstruction/parts/0/text"));
        // The assistant role is renamed to model in the gemini contents.
        assertEquals("user|model", g.query("/contents/0/role") + "|" + g.query("/contents/1/role"));
        assertEquals("yo", g.query("/contents/1/parts/0/text"));
        assertEquals("{\"maxOutputTokens\":10}", g.getJSONObject("generationConfig").toString());
        assertFalse(g.has("model"));
    }

    @Test
    void retryDropsRefusedOptionsButNotForGemini() throws Exception {
        // Three replies are queued. The first 400 names max_tokens, so the client retries with
        // max_completion_tokens. The second 400 refuses temperature, so the client retries without
        // it. The third succeeds, which makes three requests in all.
        reply(400, "{\"error\":{\"message\":\"Unsupported parameter: 'max_tokens'; use 'max_completion_tokens'.\"}}");
        reply(400, "{\"error\":{\"message\":\"Unsupported value: 'temperature'.\"}}");
        reply(200, sse("{\"choices\":[{\"delta\":{\"content\":\"ok\"}}]}"));
        assertEquals(List.of("text:ok"), run(profile("openai", base() + "/v1", "o3-mini"), msgs("user", "hi")));
        assertEquals(3, seen.size());
        assertEquals(64, body(1).getInt("max_completion_tokens"));
        assertFalse(body(1).has("max_tokens"));
        assertTrue(body(1).has("temperature"));
        assertFalse(body(2).has("temperature"));

        // For gemini the same kind of 400 is not retried. One request is made, seen grows from 3
        // to 4, and the exception reads "status reason: message".
        reply(400, "{\"error\":{\"message\":\"temperature out of range\"}}");
        Exception e = assertThrows(Exception.class, () -> run(profile("gemini", base(), "g"), msgs("user", "hi")));
        assertEquals("400 Bad Request: temperature out of range", e.getMessage());
        assertEquals(4, seen.size());
    }

    @Test
    void errorsReadAsMessages() throws Exception {
        // The error body here is an array that wraps the error object. Its message is still found
        // and is prefixed with the status line.
        reply(404, "[{\"error\":{\"code\":404,\"message\":\"model not found\"}}]");
        Exception e = assertThrows(Exception.class, () -> run(profile("anthropic", base(), "x"), msgs("user", "hi")));
        assertEquals("404 Not Found: model not found", e.getMessage());

        // An error event inside a 200 stream becomes an exception whose message is just the error
        // text.
        reply(200, sse("{\"error\":{\"message\":\"overloaded\"}}"));
        e = assertThrows(Exception.class, () -> run(profile("openai", base(), "m"), msgs("user", "hi")));
        assertEquals("overloaded", e.getMessage());

        e = assertThrows(Exception.class, () -> run(profile("openai", " ", "m"), msgs()));
        assertEquals("API хаяг (URL) хоосон байна.", e.getMessage());
        e = assertThrows(Exception.class, () -> ApiClient.listModels(profile("openai", "", "m")));
        assertEquals("API хаяг (URL) хоосон байна.", e.getMessage());
        e = assertThrows(Exception.class, () -> run(profile("openai", base(), " "), msgs()));
        assertEquals("Загварын нэр хоосон байна.", e.getMessage());
        assertEquals(2, seen.size());
    }

    @Test
    void wholeBodyFallbackWhenNoEventCame() throws Exception {
        // This body is plain JSON with no "data:" lines, so it is parsed as one whole reply.
        // Reasoning still comes before text.
        reply(200, "{\"choices\":[{\"message\":{\"reasoning_content\":\"r\",\"content\":\"whole\"}}]}");
        assertEquals(List.of("think:r", "text:whole"), run(profile("openai", base(), "m"), msgs("user", "hi")));
        // The two anthropic text blocks "A" and "B" reach the sink as a single chunk, "AB".
        reply(200, "{\"content\":[{\"type\":\"thinking\",\"thinking\":\"t\"},{\"type\":\"text\",\"text\":\"A\"},{\"type\":\"text\",\"text\":\"B\"}]}");
        assertEquals(List.of("think:t", "text:AB"), run(profile("anthropic", base(), "m"), msgs("user", "hi")));
    }

    @Test
    void stopEndsTheReplyInProgress() throws Exception {
        reply(200, sse("{\"choices\":[{\"delta\":{\"content\":\"one\"}}]}", "{\"choices\":[{\"delta\":{\"content\":\"two\"}}]}"));
        // stopped() turns true once the first chunk is recorded, so "two" must never be delivered
        // even though the server sent it.
        Rec sink = new Rec() {
            public boolean stopped() { return !got.isEmpty(); }
        };
        AtomicReference<HttpURLConnection> holder = new AtomicReference<>();
        ApiClient.run(profile("openai", base() + "/v1", "m"), msgs("user", "hi"), 0.7, 64, sink, holder);
        assertEquals(List.of("text:one"), sink.got);
        // run stores the open connection in holder, which gives a caller a handle on the request
        // in progress.
        assertEquals(base() + "/v1/chat/completions", holder.get().getURL().toString());
    }

    @Test
    void runLocalTurnsThinkingOffAndCollectsOtherLines() throws Exception {
        // "retry: 100" is neither data, event nor comment. runLocal hands such lines to out, each
        // followed by a space.
        reply(200, "retry: 100\n" + sse("{\"choices\":[{\"delta\":{\"content\":\"local\"}}]}", "[DONE]"));
        Rec sink = new Rec();
        StringBuilder out = new StringBuilder();
        ApiClient.runLocal(server.getAddress().getPort(), msgs("user", "hi"), 0.5, 32, sink, new AtomicReference<>(), out);
        assertEquals(List.of("text:local"), sink.got);
        assertEquals("retry: 100 ", out.toString());
        assertEquals("/v1/chat/completions", seen.get(0).getString("uri"));
        // runLocal asks the local server to turn thinking off and sends no authorization header.
        assertFalse(body(0).getJSONObject("chat_template_kwargs").getBoolean("enable_thinking"));
        assertEquals(32, body(0).getInt("max_tokens"));
        assertFalse(seen.get(0).has("authorization"));
    }

    @Test
    void aFailedReadAfterStopIsNoError() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        AtomicBoolean stop = new AtomicBoolean();
        // The more specific /drop context takes these requests instead of "/". It streams one
        // event with chunked length, waits until the sink has seen that event, pauses 200 ms, sets
        // stop, and then throws so the connection breaks mid-stream.
        server.createContext("/drop", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(sse("{\"choices\":[{\"delta\":{\"content\":\"one\"}}]}").getBytes(UTF_8));
            ex.getResponseBody().flush();
            try {
                first.await(5, TimeUnit.SECONDS);
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            stop.set(true);
            throw new RuntimeException("connection dropped");
        });
        Rec sink = new Rec() {
            // Counting down on the first text lets the server thread know the chunk arrived before
            // it breaks the connection.
            public void text(String c) { super.text(c); first.countDown(); }
            public boolean stopped() { return stop.get(); }
        };
        // run must return normally: a read that fails after stopped() has become true is not
        // reported as an error.
        ApiClient.run(profile("openai", base() + "/drop", "m"), msgs("user", "hi"), 0.7, 64, sink, new AtomicReference<>());
        assertEquals(List.of("text:one"), sink.got);
    }
}
