// Stand-in for the online high-score server (a game's server, not a part of the game). Run it with the
// JDK alone: java stubs/ScoreServer.java PORT. It listens on 127.0.0.1, takes the game's POST for
// /rxscadd.php, keeps and prints each score, and answers as ScoreSubmitter reads it: three digits, a
// space, a message. Start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT to reach it.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    static Vector scores = new Vector();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/rxscadd.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Hashtable form = new Hashtable();
                String pairs[] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&");
                for (int i = 0; i < pairs.length; i++) {
                    int eq = pairs[i].indexOf('=');
                    if (eq > 0)
                        form.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                }
                String answer = "200 score kept";
                String needed[] = {"gid", "cid", "cpw", "pid", "score"};
                for (int i = 0; i < needed.length; i++)
                    if (!form.containsKey(needed[i]))
                        answer = "400 missing " + needed[i];
                if (answer.startsWith("200")) {
                    scores.addElement(form);
                    System.out.println("score " + form.get("score") + " by " + form.get("pid") + " (game " + form.get("gid")
                            + ", level " + form.get("scp") + "), " + scores.size() + " kept");
                }
                byte body[] = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }
}
