// Stand-in for the web server that the uploader applets send their files to.
// It takes their multipart/form-data POSTs, saves the file part in FOLDER and answers 200, or the
// status that de.pritedex.uploader.util.Uploader knows for what it found wrong: 400 (not multipart,
// no file part), 403 (appletid differs from APPLETID), 412 (file over MAXBYTES), 500 (not saved).
// Usage: java UploadServer.java PORT FOLDER [APPLETID [MAXBYTES]]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[1]);
        folder.mkdirs();
        final String appletId = args.length > 2 ? args[2] : null;
        final long maxBytes = args.length > 3 ? Long.parseLong(args[3]) : Long.MAX_VALUE;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
                    answer(exchange, 400, "not multipart/form-data");
                    return;
                }
                // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
                String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
                String[] pieces = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(delimiter), -1);
                Map<String, String> fields = new HashMap<String, String>();
                String fileName = null;
                String fileData = null;
                // Only parts followed by a delimiter are whole, and the last delimiter must close the body.
                boolean closed = pieces[pieces.length - 1].startsWith("--");
                for (int i = 1; closed && i < pieces.length - 1; i++) {
                    int end = pieces[i].indexOf("\r\n\r\n");
                    // Part headers, file names among them, are UTF-8.
                    String headers = new String(pieces[i].substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    String value = pieces[i].substring(end + 4, pieces[i].length() - 2);
                    if (attribute(headers, "filename") != null) {
                        fileName = attribute(headers, "filename");
                        fileData = value;
                    } else {
                        fields.put(attribute(headers, "name"), value);
                    }
                }
                if (fileName == null) {
                    answer(exchange, 400, "no file part");
                } else if (appletId != null && !appletId.equals(fields.get("appletid"))) {
                    answer(exchange, 403, "wrong appletid " + fields.get("appletid"));
                } else if (fileData.length() > maxBytes) {
                    answer(exchange, 412, fileName + " has more than " + maxBytes + " bytes");
                } else {
                    File file = new File(folder, new File(URLDecoder.decode(fileName, "UTF-8")).getName());
                    try {
                        Files.write(file.toPath(), fileData.getBytes(StandardCharsets.ISO_8859_1));
                        answer(exchange, 200, "saved " + file + " (" + fileData.length() + " bytes)");
                    } catch (IOException e) {
                        answer(exchange, 500, "could not save " + file + ": " + e);
                    }
                }
            }
        });
        server.start();
        System.out.println("upload server on http://localhost:" + args[0] + "/, saving to " + folder.getAbsolutePath());
    }

    /** The quoted value of key in a part's headers, or null. */
    private static String attribute(String headers, String key) {
        int start = headers.indexOf("; " + key + "=\"");
        if (start < 0) {
            return null;
        }
        start += key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        System.out.println(status + " " + exchange.getRequestURI() + ": " + text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
