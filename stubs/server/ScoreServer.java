/*
 * Stand-in for the game's score server, which cannot be had here. It listens on localhost at the
 * port given on the command line, takes the posted local tables (an int count, then count pairs of
 * UTF name and int score), merges them into the global table it keeps in memory (the best ten,
 * highest first) and answers that table as ten UTF/int pairs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new ScoreServer().start(Integer.parseInt(args[0]));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                merge(in.readUTF(), in.readInt());
            }
            answer = table();
        } catch (IOException e) {
            status = 400;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Puts the entry in score order, after equal scores; an entry already listed is kept once. */
    synchronized void merge(String name, int score) {
        int at = 0;
        while (at < scores.size() && scores.get(at) >= score) {
            if (scores.get(at) == score && names.get(at).equals(name)) {
                return;
            }
            at++;
        }
        names.add(at, name);
        scores.add(at, score);
        if (names.size() > 10) {
            names.remove(10);
            scores.remove(10);
        }
    }

    /** The ten best entries, padded with empty rows while fewer are known. */
    synchronized byte[] table() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 10; i++) {
            out.writeUTF(i < names.size() ? names.get(i) : "-");
            out.writeInt(i < scores.size() ? scores.get(i) : 0);
        }
        return bytes.toByteArray();
    }
}
