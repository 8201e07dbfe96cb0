/*
 * The library's one short example, run with java's source launcher:
 *
 *     java -cp "target/classes:target/dependency/*" example/Chat.java example/profile.json
 *         the profile's models, one a line (listModels)
 *     java -cp "target/classes:target/dependency/*" example/Chat.java example/profile.json Hello there
 *         a streamed reply to "Hello there" (run): text to standard output, reasoning to standard error
 *     java -cp "target/classes:target/dependency/*" example/Chat.java 8080 Hello there
 *         the same from the local server on 127.0.0.1:8080 (runLocal)
 */

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import mn.bata.studio.ApiClient;

public class Chat {

    /** Текстийг stdout, бодлыг stderr-рүү ирэх бүрт нь хэвлэнэ. */
    static class Printer implements ApiClient.Sink {
        boolean gotText, gotThink;
        public void text(String chunk) { gotText = true; System.out.print(chunk); System.out.flush(); }
        public void think(String chunk) { gotThink = true; System.err.print(chunk); System.err.flush(); }
        public boolean stopped() { return false; }
    }

    public static void main(String[] args) {
        try {
            if (args.length == 0) throw new Exception("usage: Chat.java PROFILE.json|PORT [MESSAGE...]");
            JSONArray msgs = new JSONArray().put(new JSONObject().put("role", "user")
                    .put("content", String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
            Printer sink = new Printer();
            AtomicReference<HttpURLConnection> holder = new AtomicReference<>();
            if (args[0].matches("\\d+")) {
                StringBuilder out = new StringBuilder();
                ApiClient.runLocal(Integer.parseInt(args[0]), msgs, 0.7, 512, sink, holder, out);
                if (!sink.gotText) System.out.print(out);
            } else {
                ApiClient.Profile p = ApiClient.Profile.from(new JSONObject(Files.readString(Path.of(args[0]))));
                if (args.length == 1) {
                    for (String m : ApiClient.listModels(p)) System.out.println(m);
                    return;
                }
                ApiClient.run(p, msgs, 0.7, 512, sink, holder);
            }
            if (sink.gotThink) System.err.println();
            System.out.println();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
