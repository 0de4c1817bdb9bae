/*
 * Sends a game score to a score server as an HTTP POST on a background thread. Callers set the
 * game id, client id and client password through the static setters, call prepareSubmission to
 * build the payload and target URL, then call start, which runs run on a new thread. run posts the
 * payload once, reads the whole reply into response, closes everything and sets finished so a
 * caller can poll for completion. All configuration and result state is static, so every instance
 * shares it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter implements Runnable {
    public boolean finished;
    private static Thread worker;
    private static boolean running;
    private static String baseUrl = "http://www.scores.example/";
    private static String targetUrl;
    private static String response;
    public static String payload;

    /**
     * -99 marks an unset id; while the game or client id is -99, prepareSubmission builds nothing.
     */
    private static int gameId = -99;
    private static int sgdId = -99;
    private static int clientId = -99;

    private static String clientPassword = "";
    private static String dump = "";

    private static String protocolVersion = "11";

    public ScoreSubmitter() {
        this.worker = null;
    }

    public static final void setGameId(int gId) {
        gameId = gId;
    }

    public static final void setClientId(int cId) {
        clientId = cId;
    }

    public static final void setClientPassword(String cPass) {
        clientPassword = cPass;
    }

    public static final void setDump(String dmp) {
        dump = dmp;
    }

    /**
     * Clearing worker makes startThread always create a new thread; finished stays false until
     * run's finally block.
     */
    public final void start() {
        finished = false;
        worker = null;
        startThread();
    }

    private final void startThread() {
        if (worker == null) {
            worker = new Thread(this);
            this.running = true;
            worker.start();
        }
    }

    /**
     * If a check fails, targetUrl and payload keep their previous values. With no earlier
     * successful call, payload is null and run's getBytes throws, which the outer catch absorbs.
     */
    public static final void prepareSubmission(String playerId, int score, String scoreId) {
        String data;

        // Nothing is prepared unless the client id, client password
        // and game id have been set.
        if (clientId == -99) return;
        if (clientPassword == "") return;
        if (gameId == -99) return;

        // Assemble the form data that is posted to the score server.
        data = "gid=" + gameId;
        data += "&cid=" + clientId;
        data += "&cpw=" + clientPassword;
        // The sgd field is added only when sgdId is zero or more, so at -99 it is left out.
        if (sgdId >= 0) data += "&sgd=" + sgdId;
        data += "&pid=" + playerId;
        data += "&score=" + Integer.toString(score);
        data += "&scp=" + scoreId;
        data += "&rxv=" + protocolVersion;
        data += "&dump=" + dump;

        targetUrl = baseUrl + "rxscadd.php";
        payload = data;
    }

    public final void run() {
        HttpConnection hc = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        int ch;
        StringBuffer iReceived = new StringBuffer();

        response = "";
        Thread me = Thread.currentThread();
        // The body runs at most once, because the finally block clears running.
        while (worker == me && running) {
            try {
                byte[] request_body = payload.getBytes();

                // We then open a request connection in the POST method:
                hc = (HttpConnection)Connector.open(targetUrl);
                hc.setRequestMethod(HttpConnection.POST);

                //Send request headers:
                hc.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                // Send the data:
                out = hc.openDataOutputStream();
                out.write(request_body);
                // Closing the output first completes the request body before the reply is read.
                out.close();

                // Bring in the response from the server.
                in = new DataInputStream(hc.openInputStream());

                // Read the response
                while ((ch = in.read()) != -1) {
                    // Each byte becomes one char, so multibyte characters are not decoded.
                    iReceived.append((char) ch);
                }

                response = iReceived.toString();

                // Also get the response code, which should be the first 3 characters:
                try {
                    if (response != "") {
                        Integer.parseInt(response.substring(0, 3));
                        response.substring(4, response.length());
                    }
                }
                catch (Exception ignore) {
                    // A malformed response is disregarded
                }
            }
            catch (Exception ignore) {
                this.running = false;
            }
            finally {
                try {
                    if (hc != null) {
                        hc.close();
                        hc = null;
                    }
                }
                catch (IOException ignore) {
                }

                try {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                }
                catch (IOException ignore) {
                }

                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                }
                catch (IOException ignore) {
                }

                this.running = false;
                // finished is set on success and on failure alike; if the call failed before the
                // read, response stays empty.
                this.finished = true;
            }
        }
    }
}
