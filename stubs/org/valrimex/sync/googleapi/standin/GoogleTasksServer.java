// Stand-in for the Google Tasks API server, which cannot be reached here: a small working server kept in memory,
// for tests and for trying the app by hand. It speaks JSON over HTTP on localhost and answers the calls this
// client makes: task lists list/insert/get/update/delete at tasks/v1/users/@me/lists[/{id}] and tasks
// list/insert/get/update/delete at tasks/v1/lists/{list}/tasks[/{task}] ("@default" is the first list), with
// paging (maxResults, pageToken) and partial responses (fields=items/id,nextPageToken). Ids, etags and `updated`
// times are made by the server; like Google it keeps only the date of `due`, stamps `completed`, refuses
// over-long titles and notes, will not delete the default list and leaves out empty `items`. It holds one
// user's lists, starting with "My Tasks", and takes any Bearer token (sign-in is not checked here).
// Start (after mvn -B compile): java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.6/gson-2.8.6.jar
// org.valrimex.sync.googleapi.standin.GoogleTasksServer <port>, then set the app's "Google Tasks server"
// setting (_google_tasks_root_url) to http://<this machine>:<port>/
package org.valrimex.sync.googleapi.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * An in-memory HTTP server. Every request goes through handle, which checks the Authorization
 * header, parses the query and an optionally gzipped JSON body, and then calls route. Route works
 * on the shared lists and tasks maps under one lock. Its result is trimmed by the fields parameter
 * and written out, or written as Google-style error JSON if a Failure was thrown.
 */
public class GoogleTasksServer {
    private static final Pattern LIST_PATH = Pattern.compile("/tasks/v1/users/@me/lists(?:/([^/]+))?");
    private static final Pattern TASK_PATH = Pattern.compile("/tasks/v1/lists/([^/]+)/tasks(?:/([^/]+))?");
    private static final List<String> LIST_FIELDS = Arrays.asList("title");
    private static final List<String> TASK_FIELDS = Arrays.asList("title", "notes", "status", "due", "completed");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final Map<String, JsonObject> lists = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> tasks = new HashMap<>();
    private long lastUpdated;

    public GoogleTasksServer(int port) throws IOException {
        JsonObject first = new JsonObject();
        first.addProperty("title", "My Tasks");
        insertList(first);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/tasks/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Google Tasks stand-in on " + new GoogleTasksServer(Integer.parseInt(args[0])).rootUrl());
    }

    public String rootUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** An error answer in Google's form. */
    static class Failure extends Exception {
        final int code;
        final String reason;

        Failure(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer "))
                throw new Failure(401, "required", "Login Required.");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JsonObject body = null;
            // the client sends its bodies gzipped
            try (InputStream in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!text.isEmpty())
                    body = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException | IOException e) {
                throw new Failure(400, "parseError", "Parse Error");
            }
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body);
            if (answer == null)
                status = 204;
            else if (query.containsKey("fields"))
                answer = select(answer, Arrays.asList(query.get("fields").split(",")));
        } catch (Failure f) {
            status = f.code;
            JsonObject detail = new JsonObject();
            detail.addProperty("message", f.getMessage());
            detail.addProperty("domain", "global");
            detail.addProperty("reason", f.reason);
            JsonArray errors = new JsonArray();
            errors.add(detail);
            JsonObject error = new JsonObject();
            error.addProperty("code", f.code);
            error.addProperty("message", f.getMessage());
            error.add("errors", errors);
            JsonObject outer = new JsonObject();
            outer.add("error", error);
            answer = outer;
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonElement route(String method, String path, Map<String, String> query, JsonObject body)
            throws Failure {
        Matcher m = LIST_PATH.matcher(path);
        if (m.matches()) {
            if (m.group(1) == null) {
                if (method.equals("GET"))
                    return page("tasks#taskLists", lists.values(), query);
                if (method.equals("POST") && length(need(body), "title") > 1024)
                    throw new Failure(400, "invalid", "Invalid Value");
                if (method.equals("POST"))
                    return insertList(need(body));
            } else {
                JsonObject list = list(m.group(1));
                String id = list.get("id").getAsString();
                if (method.equals("GET"))
                    return list;
                if (method.equals("PUT"))
                    return touch(replace(list, need(body), LIST_FIELDS));
                if (method.equals("DELETE")) {
                    if (id.equals(lists.keySet().iterator().next()))
                        throw new Failure(400, "invalid", "Invalid Value");
                    lists.remove(id);
                    tasks.remove(id);
                    return null;
                }
            }
            // Only GET, POST, PUT and DELETE are served, here and for tasks; Google also accepts
            // PATCH for partial updates, which gets 405 here.
            throw new Failure(405, "httpMethodNotAllowed", "Method Not Allowed");
        }
        m = TASK_PATH.matcher(path);
        // Paths that go past a task id, such as Google's move call, and paths like Google's clear
        // call at lists/{list}/clear do not match and get 404 here.
        if (!m.matches())
            throw new Failure(404, "notFound", "Not Found");
        Map<String, JsonObject> items = tasks.get(list(m.group(1)).get("id").getAsString());
        if (m.group(2) == null) {
            // Query filters such as showCompleted, showHidden or updatedMin are ignored here,
            // while Google filters the listed tasks by them.
            if (method.equals("GET"))
                return page("tasks#tasks", items.values(), query);
            if (method.equals("POST")) {
                JsonObject task = taskFields(body);
                task.addProperty("kind", "tasks#task");
                // Tasks get no position, parent or selfLink here, fields that Google adds to each
                // task.
                task.addProperty("id", newId());
                items.put(task.get("id").getAsString(), task);
                return stampTask(task);
            }
        } else {
            JsonObject task = items.get(m.group(2));
            if (task == null)
                throw new Failure(404, "notFound", "Not Found");
            if (method.equals("GET"))
                return task;
            if (method.equals("PUT"))
                return stampTask(replace(task, taskFields(body), TASK_FIELDS));
            if (method.equals("DELETE")) {
                // The task is removed outright; Google keeps a deleted task that list calls can
                // still return with showDeleted.
                items.remove(m.group(2));
                return null;
            }
        }
        throw new Failure(405, "httpMethodNotAllowed", "Method Not Allowed");
    }

    private static JsonObject need(JsonObject body) throws Failure {
        if (body == null)
            throw new Failure(400, "required", "Required");
        return body;
    }

    private JsonObject list(String id) throws Failure {
        JsonObject list = id.equals("@default") ? lists.values().iterator().next() : lists.get(id);
        if (list == null)
            throw new Failure(404, "notFound", "Not Found");
        return list;
    }

    private JsonObject insertList(JsonObject body) {
        JsonObject list = replace(new JsonObject(), body, LIST_FIELDS);
        list.addProperty("kind", "tasks#taskList");
        list.addProperty("id", newId());
        lists.put(list.get("id").getAsString(), list);
        tasks.put(list.get("id").getAsString(), new LinkedHashMap<>());
        return touch(list);
    }

    /** Puts the writable fields of body in place of the resource's (an update sends the whole resource). */
    private static JsonObject replace(JsonObject resource, JsonObject body, List<String> writable) {
        for (String f : writable) {
            resource.remove(f);
            if (body.has(f) && !body.get(f).isJsonNull())
                resource.add(f, body.get(f));
        }
        return resource;
    }

    /** The writable fields of a task sent by the client, checked as Google checks them. */
    private static JsonObject taskFields(JsonObject body) throws Failure {
        JsonObject task = replace(new JsonObject(), need(body), TASK_FIELDS);
        if (length(task, "title") > 1024 || length(task, "notes") > 8192)
            throw new Failure(400, "invalid", "Invalid Value");
        if (task.has("due")) {
            try {
                // only the date of the due time is kept
                String date = OffsetDateTime.parse(task.get("due").getAsString()).toLocalDate().toString();
                task.addProperty("due", date + "T00:00:00.000Z");
            } catch (RuntimeException e) {
                throw new Failure(400, "invalid", "Invalid value for: due");
            }
        }
        return task;
    }

    private JsonObject stampTask(JsonObject task) {
        touch(task);
        if (!task.has("status") || !task.get("status").getAsString().equals("completed")) {
            task.addProperty("status", "needsAction");
            task.remove("completed");
        } else if (!task.has("completed")) {
            task.add("completed", task.get("updated"));
        }
        return task;
    }

    private static int length(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsString().length() : 0;
    }

    /** A new `updated` time (never the same twice) and etag for a changed resource. */
    private JsonObject touch(JsonObject resource) {
        lastUpdated = Math.max(System.currentTimeMillis(), lastUpdated + 1);
        resource.addProperty("updated", RFC3339.format(Instant.ofEpochMilli(lastUpdated)));
        resource.addProperty("etag", "\"" + Base64.getEncoder().encodeToString(
                (resource.get("id").getAsString() + lastUpdated).getBytes(StandardCharsets.UTF_8)) + "\"");
        return resource;
    }

    private static String newId() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static JsonObject page(String kind, Collection<JsonObject> all, Map<String, String> query) throws Failure {
        int max, from;
        try {
            max = Math.min(Integer.parseInt(query.getOrDefault("maxResults", "20")), 100);
            // The page token is a plain decimal offset into the items, while Google's page tokens
            // are opaque strings.
            from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        } catch (NumberFormatException e) {
            throw new Failure(400, "invalid", "Invalid Value");
        }
        List<JsonObject> items = new ArrayList<>(all);
        JsonObject page = new JsonObject();
        page.addProperty("kind", kind);
        page.addProperty("etag", "\"" + Integer.toHexString(items.toString().hashCode()) + "\"");
        if (from + max < items.size())
            page.addProperty("nextPageToken", String.valueOf(from + max));
        if (from < items.size()) {
            JsonArray array = new JsonArray();
            for (JsonObject item : items.subList(from, Math.min(from + max, items.size())))
                array.add(item);
            page.add("items", array);
        }
        return page;
    }

    /** The parts of a response that a fields list such as "items/id,nextPageToken" names. */
    private static JsonElement select(JsonElement e, List<String> paths) {
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray())
                out.add(select(x, paths));
            return out;
        }
        if (!e.isJsonObject() || paths.contains("*"))
            return e;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
            List<String> rest = new ArrayList<>();
            for (String p : paths) {
                String[] parts = p.trim().split("/", 2);
                if (parts[0].equals(field.getKey()))
                    rest.add(parts.length > 1 ? parts[1] : "*");
            }
            if (!rest.isEmpty())
                out.add(field.getKey(), select(field.getValue(), rest));
        }
        return out;
    }
}
