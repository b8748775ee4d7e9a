/*
 * Stand-in for the ACS server, the comic server that the Server tab talks to and that cannot be
 * had here: a small HTTP server on 127.0.0.1 that serves real folders of this machine with the
 * protocol AcsClient speaks. It lists folders (folders, zip/cbz archives, images) and zip/cbz
 * archives (their images) in natural order, searches, sends image bytes, and keeps the recent list
 * that image requests fill.
 * Every request must carry the Authorization header that AcsClient builds from the user and the
 * password's hash; every answer other than 200 is {"rcode": N}.
 *
 * Start: java -cp <classes and gson> acsstub.AcsServer PORT USER PASSWORD FOLDER [FOLDER...]
 */
package acsstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import pe.valtatra.aircomicviewer.AlphanumComparator;

public class AcsServer {
    private static final String VERSION = "0.9.1";
    private static final int MAX_HISTORY = 20;
    private static final int DIRECTORY = 1;
    private static final int ARCHIVE = 2;
    private static final int IMAGE = 3;
    private static final int ARCHIVED_IMAGE = 5;
    private static final int NO_RESULT = 8;

    private final HttpServer server;
    private final List<File> roots = new ArrayList<>();
    private final String authorization;
    /** The recent list, newest first. */
    private final List<Map<String, Object>> history = new ArrayList<>();
    private final Gson gson = new Gson();

    /** Port 0 takes a free one. */
    public AcsServer(int port, String user, String password, List<File> folders) throws IOException {
        for (File folder : folders) {
            roots.add(folder.getAbsoluteFile());
        }
        String credentials = (user == null || user.isEmpty() ? "defaultUser" : user) + ":"
                + (password == null || password.isEmpty() ? "" : String.valueOf(password.hashCode()));
        authorization = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/list/init", exchange -> handle(exchange, this::init));
        server.createContext("/v1/list/parent", exchange -> handle(exchange, this::parent));
        server.createContext("/v1/list/search", exchange -> handle(exchange, this::search));
        server.createContext("/v1/list", exchange -> handle(exchange, this::list));
        server.createContext("/v1/image", exchange -> handle(exchange, this::image));
    }

    public static void main(String[] args) throws IOException {
        List<File> folders = new ArrayList<>();
        for (String folder : Arrays.asList(args).subList(3, args.length)) {
            folders.add(new File(folder));
        }
        AcsServer server = new AcsServer(Integer.parseInt(args[0]), args[1], args[2], folders);
        server.start();
        System.out.println("ACS stand-in on 127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private interface Request {
        /** A Map answers as JSON, a byte[] as the bytes themselves. */
        Object answer(Map<String, String> query) throws IOException;
    }

    private static class Failure extends IOException {
        final int status;
        final int rcode;

        Failure(int status, int rcode) {
            this.status = status;
            this.rcode = rcode;
        }
    }

    private void handle(HttpExchange exchange, Request request) throws IOException {
        int status = 200;
        byte[] body;
        try {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.trim().equals(authorization)) {
                throw new Failure(401, 401);
            }
            Object answer = request.answer(query(exchange.getRequestURI().getRawQuery()));
            body = answer instanceof byte[] ? (byte[]) answer : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Failure f) {
            status = f.status;
            body = gson.toJson(Collections.singletonMap("rcode", f.rcode)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException e) {
            status = 500;
            body = gson.toJson(Collections.singletonMap("rcode", 500)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private Object init(Map<String, String> query) {
        if ("true".equals(query.get("clearHistory"))) {
            history.clear();
        }
        String deleted = query.get("deleteHistoryItem");
        if (deleted != null) {
            history.removeIf(row -> deleted.equals(row.get("path")));
        }
        return initAnswer();
    }

    private Map<String, Object> initAnswer() {
        List<Map<String, Object>> files = new ArrayList<>();
        for (File root : roots) {
            files.add(item(DIRECTORY, root.getPath()));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("serverVersion", VERSION);
        answer.put("files", files);
        answer.put("history", new ArrayList<>(history));
        return answer;
    }

    private Object list(Map<String, String> query) throws IOException {
        File path = served(query.get("path"));
        return listAnswer(path, Integer.parseInt(query.getOrDefault("position", "-1")));
    }

    private Map<String, Object> listAnswer(File path, int position) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("currentPath", path.getPath());
        answer.put("position", position);
        answer.put("files", listing(path));
        return answer;
    }

    private Object parent(Map<String, String> query) throws IOException {
        File path = served(query.get("path"));
        if (roots.contains(path)) {
            Map<String, Object> answer = initAnswer();
            answer.put("initList", true);
            return answer;
        }
        Map<String, Object> answer = listAnswer(path.getParentFile(), -1);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> files = (List<Map<String, Object>>) answer.get("files");
        for (int i = 0; i < files.size(); i++) {
            if (path.getName().equals(files.get(i).get("name"))) {
                answer.put("position", i);
            }
        }
        return answer;
    }

    private Object search(Map<String, String> query) throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        search(served(query.get("path")), query.getOrDefault("keyword", "").toLowerCase(Locale.US), files);
        if (files.isEmpty()) {
            Map<String, Object> none = item(NO_RESULT, "No results");
            none.put("path", "");
            files.add(none);
        }
        return Collections.singletonMap("files", files);
    }

    private void search(File folder, String keyword, List<Map<String, Object>> files) {
        for (File f : sortedChildren(folder)) {
            int type = typeOf(f);
            if ((type == DIRECTORY || type == ARCHIVE) && f.getName().toLowerCase(Locale.US).contains(keyword)) {
                Map<String, Object> hit = item(type, f.getName());
                hit.put("path", folder.getPath());
                files.add(hit);
            }
            if (type == DIRECTORY) {
                search(f, keyword, files);
            }
        }
    }

    private Object image(Map<String, String> query) throws IOException {
        boolean compressed = Boolean.parseBoolean(query.get("isInCompressed"));
        File path = served(query.get("path"));
        String name = compressed ? query.get("filename") : path.getName();
        byte[] bytes;
        if (compressed) {
            try (ZipFile zip = new ZipFile(path)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    throw new Failure(404, 404);
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
            }
        } else {
            bytes = Files.readAllBytes(path.toPath());
        }
        if (!isImage(name, bytes)) {
            throw new Failure(400, 1000);
        }

        String historyPath = compressed ? path.getPath() : path.getParent();
        history.removeIf(row -> historyPath.equals(row.get("path")));
        Map<String, Object> row = item(compressed ? ARCHIVE : IMAGE, name);
        row.put("path", historyPath);
        row.put("curPage", Integer.parseInt(query.getOrDefault("position", "0")));
        row.put("totalPage", Integer.parseInt(query.getOrDefault("totalNumber", "0")));
        row.put("ltr", Boolean.parseBoolean(query.getOrDefault("directRight", "true")));
        history.add(0, row);
        if (history.size() > MAX_HISTORY) {
            history.remove(MAX_HISTORY);
        }
        return bytes;
    }

    /** The file that a request names, if it lies in a served folder and exists. */
    private File served(String path) throws Failure {
        if (path == null) {
            throw new Failure(404, 404);
        }
        File file = new File(path).getAbsoluteFile().toPath().normalize().toFile();
        for (File root : roots) {
            if (file.toPath().startsWith(root.toPath()) && file.exists()) {
                return file;
            }
        }
        throw new Failure(404, 404);
    }

    private List<Map<String, Object>> listing(File path) throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        if (path.isDirectory()) {
            for (int type : new int[]{DIRECTORY, ARCHIVE, IMAGE}) {
                for (File f : sortedChildren(path)) {
                    if (typeOf(f) == type) {
                        files.add(item(type, f.getName()));
                    }
                }
            }
        } else if (typeOf(path) == ARCHIVE) {
            List<String> names = new ArrayList<>();
            try (ZipFile zip = new ZipFile(path)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (!entry.isDirectory() && typeOf(new File(entry.getName())) == IMAGE) {
                        names.add(entry.getName());
                    }
                }
            }
            names.sort(new AlphanumComparator());
            for (String name : names) {
                files.add(item(ARCHIVED_IMAGE, name));
            }
        } else {
            throw new Failure(500, 500);
        }
        return files;
    }

    private static List<File> sortedChildren(File folder) {
        File[] children = folder.listFiles();
        List<File> list = children == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(children));
        list.sort(Comparator.comparing(File::getName, new AlphanumComparator()));
        return list;
    }

    private static int typeOf(File f) {
        String name = f.getName().toLowerCase(Locale.US);
        if (f.isDirectory()) {
            return DIRECTORY;
        } else if (name.matches(".*\\.(zip|cbz)")) {
            return ARCHIVE;
        } else if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp)")) {
            return IMAGE;
        }
        return 0;
    }

    private static boolean isImage(String name, byte[] bytes) throws IOException {
        if (typeOf(new File(name)) != IMAGE) {
            return false;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            return ImageIO.getImageReaders(in).hasNext();
        }
    }

    private static Map<String, Object> item(int type, String name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("name", name);
        return item;
    }
}
