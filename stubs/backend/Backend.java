// アプリのバックエンドサーバーの代用品（本物は入手できないため）。
// ユーザーと未配信のプッシュはメモリ上に保持する。プッシュ通知は /pushes.php で取り出す。
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    private final Map<String, String> users = new HashMap<>();        // 名前 -> 登録ID
    private final Map<String, List<String>> pushes = new HashMap<>(); // 登録ID -> 未取得メッセージ

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Backend listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** 127.0.0.1 の指定ポート（0 = 空きポート）で起動して返す。 */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Backend backend = new Backend();
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String page = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = parse(body);
            String reply;
            if (page.equals("/pushes.php")) {
                reply = takePushes(parse(ex.getRequestURI().getRawQuery()).getOrDefault("id", ""));
            } else {
                reply = answer(page, p);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private synchronized String answer(String page, Map<String, String> p) {
        String name = p.getOrDefault("name", "");
        switch (page) {
            case "/kakunin.php":
                if (name.isEmpty()) return "blank";
                return users.containsKey(name) ? "already" : "OK";
            case "/reregister.php": // その名前の旧ID(pid)を新ID(id)で置き換える
                if (!p.getOrDefault("pid", "").equals(users.get(name))) return "error";
                users.put(name, p.getOrDefault("id", ""));
                return "OK";
            case "/register.php":
                users.put(name, p.getOrDefault("id", ""));
                return "OK";
            case "/send.php":
                return push(p.get("receiver"), name + "," + p.getOrDefault("lat", "") + "," + p.getOrDefault("log", ""));
            case "/launch.php":
                return push(p.get("sender"), name + ",launch");
            case "/launchreturn.php":
                return push(p.get("receiver"), name + ",launchreturn," + p.getOrDefault("result", ""));
            default:
                return null;
        }
    }

    // Google のプッシュサービスの代わりに、宛先の登録IDごとのキューに積む
    private String push(String target, String message) {
        String regId = target == null ? null : users.get(target);
        if (regId == null) return "error";
        pushes.computeIfAbsent(regId, k -> new ArrayList<>()).add(message);
        return "OK";
    }

    private synchronized String takePushes(String regId) {
        StringBuilder sb = new StringBuilder();
        List<String> list = pushes.remove(regId);
        if (list != null) for (String m : list) sb.append(m).append('\n');
        return sb.toString();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
