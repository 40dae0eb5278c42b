// Stand-in for the quote server that the app downloads its titles and price series from (the real
// server cannot be had). It serves the two pages the app posts to, from the data file that it reads
// again on every request: java stubs/ChartServer.java PORT [DATAFILE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartServer {
    static final byte RELOGIN = 100;
    static Path dataFile;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/quotes.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/JCX/jchartMini.cgi", ex -> reply(ex, series(query(ex))));
        server.createContext("/cgi-bin/JCX/jchartList.cgi", ex -> reply(ex, titles(query(ex))));
        server.start();
        System.out.println("quote server stand-in on port " + port + ", data " + dataFile);
    }

    /** The body's value after "set=". */
    static String query(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            return body.startsWith("set=") ? body.substring(4) : body;
        }
    }

    static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** Title lines (ITEM|GROUP|CHARTID|SERIAL|PREFIX|TAG|HASH), each with its bars in file order. */
    static Map<String, List<String>> readData() throws IOException {
        Map<String, List<String>> data = new LinkedHashMap<>();
        List<String> bars = null;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.ISO_8859_1)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.indexOf('|') >= 0) {
                bars = new ArrayList<>();
                data.put(line, bars);
            } else if (bars != null) {
                bars.add(line);
            }
        }
        return data;
    }

    /** The titles page: the title lines as raw text between braces. */
    static byte[] titles(String client) throws IOException {
        if (client.isEmpty()) {
            return new byte[]{RELOGIN};
        }
        return ("{" + String.join("\n", readData().keySet()) + "}").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** PREFIX/GROUP/CHARTID-XT-SERIAL-RESULT-TAG-HASH-CLIENT: the bars from the date RESULT on. */
    static byte[] series(String query) throws IOException {
        String[] path = query.split("/", 3);
        String[] f = path.length == 3 ? path[2].split("-", -1) : new String[0];
        if (f.length < 7) {
            return null;
        }
        if (f[6].isEmpty()) {
            return new byte[]{RELOGIN};
        }
        for (Map.Entry<String, List<String>> title : readData().entrySet()) {
            String[] t = title.getKey().split("\\|");
            if (t[1].equals(path[1]) && t[2].equals(f[0])) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StringBuilder columns = new StringBuilder();
                String last = "";
                for (String bar : title.getValue()) {
                    String date = bar.substring(0, bar.indexOf(','));
                    if (f[3].isEmpty() || Long.parseLong(date) >= Long.parseLong(f[3])) {
                        columns.append(bar).append('|');
                        last = date;
                    }
                }
                encode(last, out);
                out.write('~');
                encode(columns.toString(), out);
                return out.toByteArray();
            }
        }
        return null;
    }

    /**
     * The inverse of the app's byte decoding: a byte 0..99 is two digits, 100+d is "d,", 110+d is
     * ",d", 120 is ",", 121 is ",," and 124 is "|". Each field of digits is cut into pairs; an odd
     * one takes its comma with its first digit, or with its last where no comma stands before it.
     */
    static void encode(String text, ByteArrayOutputStream out) {
        int i = 0;
        boolean comma = false;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '|' || c == ',') {
                if (comma) {
                    out.write(c == ',' ? 121 : 120);
                    if (c == '|') {
                        out.write(124);
                    }
                    comma = false;
                } else if (c == '|') {
                    out.write(124);
                } else {
                    comma = true;
                }
                i++;
                continue;
            }
            int end = i;
            while (end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            if (end == i) {
                throw new IllegalArgumentException("not encodable: " + c);
            }
            if ((end - i) % 2 == 1) {
                if (comma) {
                    out.write(110 + text.charAt(i++) - '0');
                    comma = false;
                } else if (end < text.length() && text.charAt(end) == ',') {
                    for (; i < end - 1; i += 2) {
                        out.write(Integer.parseInt(text.substring(i, i + 2)));
                    }
                    out.write(100 + text.charAt(i) - '0');
                    i = end + 1;
                    continue;
                } else {
                    throw new IllegalArgumentException("odd field at end: " + text.substring(i, end));
                }
            }
            if (comma) {
                out.write(120);
                comma = false;
            }
            for (; i < end; i += 2) {
                out.write(Integer.parseInt(text.substring(i, i + 2)));
            }
        }
        if (comma) {
            out.write(120);
        }
    }
}
