/*
 * Stand-in for the vendor's support server (Protocol.POST_URL, ".../api/client"), which is not
 * reachable from here. It answers what the app sends there, written from the app's callers
 * (Protocol, PostData, HttpPostLog, UpdateHelper, VersionPullParser): a POST, form-urlencoded or
 * multipart, with the fields data = DES(JSON, key) in Base64, hash = md5hex(data + key + ts), type
 * and ts, plus an optional "file" part.
 * - a missing field or a wrong hash: HTTP 400 {"state":-1};
 * - type 4 (update check): the version file's XML when its <version> is newer than the JSON's
 *   app_version, else {"state":0}; "${server}" in the file becomes this server's address;
 * - type 3 (feedback) and type 1 (usage report): the decrypted JSON and the attached file are
 *   stored in the store folder as <type>-<n>.json and <type>-<n>-<file name>; {"state":1};
 * - GET /app.apk: the APK file it is given, with a Content-Length.
 * Plain Java (JDK http server). Start: java -cp target/classes com.pelnemex.supportserver.SupportServer
 *   <port> <version.xml> <apk> <store dir>
 */
package com.pelnemex.supportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SupportServer implements HttpHandler {
    /** The key the app's Protocol signs and encrypts with. */
    public static final String KEY = "PRIVATE_KEY_PLACEHOLDER";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private final HttpServer server;
    private final File versionFile;
    private final File apk;
    private final File storeDir;
    private int stored;

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public SupportServer(int port, File versionFile, File apk, File storeDir) throws IOException {
        this.versionFile = versionFile;
        this.apk = apk;
        this.storeDir = storeDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address for Protocol.POST_URL. */
    public String url() {
        return base() + "/api/client";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && apk != null && path.equals("/app.apk")) {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length());
                OutputStream out = ex.getResponseBody();
                Files.copy(apk.toPath(), out);
                out.close();
            } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/client")) {
                answerPost(ex);
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void answerPost(HttpExchange ex) throws Exception {
        byte[] body = readAll(ex.getRequestBody());
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        Map<String, String> fileNames = new HashMap<String, String>();
        if (contentType.startsWith("multipart/")) {
            parseMultipart(body, contentType, fields, fileNames);
        } else {
            for (String pair : new String(body, LATIN1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(UTF8));
                }
            }
        }
        String data = text(fields.get("data"));
        String hash = text(fields.get("hash"));
        String type = text(fields.get("type"));
        String ts = text(fields.get("ts"));
        if (data == null || hash == null || type == null || ts == null || !hash.equals(md5(data + KEY + ts))) {
            reply(ex, 400, "application/json", "{\"state\":-1}");
            return;
        }
        String json = decrypt(data);
        if (type.equals("4")) {
            String xml = new String(Files.readAllBytes(versionFile.toPath()), UTF8).replace("${server}", base());
            String latest = find(xml, "<version>\\s*([^<]*?)\\s*</version>");
            String current = find(json, "\"app_version\"\\s*:\\s*\"([^\"]*)\"");
            if (isNewer(latest, current)) {
                reply(ex, 200, "text/xml; charset=utf-8", xml);
            } else {
                reply(ex, 200, "application/json", "{\"state\":0}");
            }
        } else if (type.equals("3") || type.equals("1")) {
            synchronized (this) {
                String name = type + "-" + (++stored);
                storeDir.mkdirs();
                Files.write(new File(storeDir, name + ".json").toPath(), json.getBytes(UTF8));
                if (fields.containsKey("file")) {
                    String fileName = new File(String.valueOf(fileNames.get("file"))).getName();
                    Files.write(new File(storeDir, name + "-" + fileName).toPath(), fields.get("file"));
                }
            }
            reply(ex, 200, "application/json", "{\"state\":1}");
        } else {
            reply(ex, 400, "application/json", "{\"state\":-1}");
        }
    }

    /** Splits a multipart/form-data body into its parts by name (bytes kept as sent). */
    private static void parseMultipart(byte[] body, String contentType, Map<String, byte[]> fields,
                                       Map<String, String> fileNames) {
        String boundary = find(contentType, "boundary=\"?([^\";]+)\"?");
        String all = new String(body, LATIN1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String name = find(head, "name=\"([^\"]*)\"");
            if (name == null) {
                continue;
            }
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            fields.put(name, content.getBytes(LATIN1));
            String fileName = find(head, "filename=\"([^\"]*)\"");
            if (fileName != null) {
                fileNames.put(name, fileName);
            }
        }
    }

    /** DES/CBC/PKCS5Padding, key and IV = first 8 UTF-8 bytes of KEY, Base64 input. */
    static String decrypt(String data) throws Exception {
        byte[] key = Arrays.copyOf(KEY.getBytes(UTF8), 8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(key));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), UTF8);
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Dotted numbers, part by part; a missing part counts as 0. */
    static boolean isNewer(String latest, String current) {
        if (latest == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            long latestPart = i < latestParts.length ? number(latestParts[i]) : 0;
            long currentPart = i < currentParts.length ? number(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, UTF8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: SupportServer <port> <version.xml> <apk> <store dir>");
            System.exit(2);
        }
        SupportServer server = new SupportServer(Integer.parseInt(args[0]), new File(args[1]),
                new File(args[2]), new File(args[3]));
        System.out.println("support server stand-in at " + server.url() + " (app: -Dsupport.url="
                + server.url() + ")");
    }
}
