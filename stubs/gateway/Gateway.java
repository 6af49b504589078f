/*
 * Stand-in for the mail and web gateway that EmailViewer speaks to; it is not the real service.
 * Mailboxes live in memory, each with the folders INBOX and Sent, for the users listed in the
 * file "users" beside this one (user password email per line). Web targets are answered from the
 * files under pages/<host>/<path>, with {NAME} in a page replaced by the request's parameter NAME.
 *
 * Run: java stubs/gateway/Gateway.java [PORT]   (8080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges each request's query and form body into one parameter map, and its url parameter chooses
 * among sending a message, running a mailbox command, or serving a page file. Handling runs under
 * one lock on the class, so the shared users and boxes maps are changed by one request at a time,
 * and main fills them and sets home before the server starts. A sent message is copied into the
 * sender's Sent folder and each known recipient's INBOX, where a copy's uid is one past that
 * folder's last. Mailbox replies are small XML documents of MAIL_TYPE, except DISPLAY, which
 * returns HTML; a RuntimeException becomes a 500 carrying its text.
 */
public class Gateway {
    static final String MAIL_TYPE = "application/reqwireless-email";

    static Path home;

    /** user name to { password, email } */
    static final Map<String, String[]> users = new HashMap<>();

    /** email to folder name to messages, oldest first */
    static final Map<String, Map<String, List<Message>>> boxes = new HashMap<>();

    static class Message {
        int uid;
        boolean isNew;
        Map<String, String> headers = new LinkedHashMap<>();
        String body;
    }

    public static void main(String[] args) throws IOException {
        home = Path.of(System.getProperty("jdk.launcher.sourcefile")).toAbsolutePath().getParent();
        for (String line : Files.readAllLines(home.resolve("users"))) {
            String[] word = line.trim().split("\\s+");
            if (word.length == 3) {
                users.put(word[0], new String[] { word[1], word[2] });
                Map<String, List<Message>> box = new LinkedHashMap<>();
                box.put("INBOX", new ArrayList<>());
                box.put("Sent", new ArrayList<>());
                boxes.put(word[2].toLowerCase(), box);
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Gateway::handle);
        server.start();
        System.out.println("Gateway on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, List<String>> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String target = first(params, "url");
            synchronized (Gateway.class) {
                if (target == null) {
                    reply(exchange, 400, "text/plain", "no url");
                } else if (target.startsWith("mailto:")) {
                    reply(exchange, 200, MAIL_TYPE, send(params));
                } else if (target.startsWith("pop://") || target.startsWith("imap://")) {
                    mail(exchange, target, params);
                } else {
                    page(exchange, target, params);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    static void parse(String query, Map<String, List<String>> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq == -1 ? pair : pair.substring(0, eq));
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(eq == -1 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A web target: host/path, with any query after '?'. A path ending in '/' reads index.html. */
    static void page(HttpExchange exchange, String target, Map<String, List<String>> params) throws IOException {
        String path = target.replaceFirst("[?#].*", "");
        if (path.endsWith("/")) {
            path += "index.html";
        }
        Path file = home.resolve("pages").resolve(path).normalize();
        if (!file.startsWith(home.resolve("pages")) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "Not found: " + target);
        } else if (path.endsWith(".png")) {
            reply(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            Matcher m = Pattern.compile("\\{([\\w.]+)\\}").matcher(Files.readString(file));
            StringBuilder text = new StringBuilder();
            while (m.find()) {
                List<String> values = params.get(m.group(1));
                m.appendReplacement(text, Matcher.quoteReplacement(values == null ? "" : escape(String.join(", ", values))));
            }
            m.appendTail(text);
            reply(exchange, 200, "text/html; charset=utf-8", text.toString());
        }
    }

    /** The email of each address in "email (Name), email". */
    static List<String> emails(String list) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (String address : list.split(",")) {
                String email = address.replaceFirst("\\(.*\\)", "").trim();
                if (!email.isEmpty()) {
                    result.add(email);
                }
            }
        }
        return result;
    }

    static String send(Map<String, List<String>> params) {
        List<String> from = emails(first(params, "From"));
        Map<String, List<Message>> senderBox = from.isEmpty() ? null : boxes.get(from.get(0).toLowerCase());
        if (senderBox == null) {
            return "<reply status=\"confirmed\"/>";
        }
        Message message = new Message();
        for (String name : new String[] { "From", "To", "Cc", "Subject" }) {
            if (first(params, name) != null) {
                message.headers.put(name, first(params, name));
            }
        }
        message.headers.put("Date", ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME));
        message.body = first(params, "Body") == null ? "" : first(params, "Body");
        deliver(senderBox.get("Sent"), message, false);
        List<String> recipients = new ArrayList<>();
        for (String field : new String[] { "To", "Cc", "Bcc" }) {
            recipients.addAll(emails(first(params, field)));
        }
        for (String recipient : recipients) {
            Map<String, List<Message>> box = boxes.get(recipient.toLowerCase());
            if (box != null) {
                deliver(box.get("INBOX"), message, true);
            }
        }
        return "<reply status=\"sent\"/>";
    }

    static void deliver(List<Message> folder, Message original, boolean isNew) {
        Message copy = new Message();
        // Numbers run on within each folder, as the client's paging expects.
        copy.uid = folder.isEmpty() ? 1 : folder.get(folder.size() - 1).uid + 1;
        copy.isNew = isNew;
        copy.headers.putAll(original.headers);
        copy.body = original.body;
        folder.add(copy);
    }

    /** pop://USER@SERVER or imap://USER@SERVER with COMMAND, NUM, FOLDER, FILTER and PASSWORD. */
    static void mail(HttpExchange exchange, String target, Map<String, List<String>> params) throws IOException {
        String login = target.substring(target.indexOf("//") + 2);
        String[] user = users.get(decode(login.substring(0, Math.max(login.lastIndexOf('@'), 0))));
        String command = first(params, "COMMAND");
        if (user == null || !user[0].equals(first(params, "PASSWORD"))) {
            String error = "Login failed: wrong user name or password";
            if ("DISPLAY".equals(command)) {
                reply(exchange, 200, "text/html; charset=utf-8", "<html><body><p>" + error + "</p></body></html>");
            } else {
                reply(exchange, 200, MAIL_TYPE, "<reply num=\"0\"><x-reqwireless-email-error>" + error
                        + "</x-reqwireless-email-error></reply>");
            }
            return;
        }
        Map<String, List<Message>> box = boxes.get(user[1].toLowerCase());
        String folderName = target.startsWith("pop://") ? "INBOX" : first(params, "FOLDER");
        List<Message> folder = folderName == null ? null : box.get(folderName);
        String num = first(params, "NUM");
        if ("SUMMARY".equals(command)) {
            reply(exchange, 200, MAIL_TYPE, folderName == null ? folders(box) : summary(folder, folderName, num,
                    first(params, "FILTER")));
        } else if ("DISPLAY".equals(command)) {
            Message message = find(folder, Integer.parseInt(num));
            StringBuilder page = new StringBuilder("<html><body>");
            if (message == null) {
                page.append("<p>This message no longer exists.</p>");
            } else {
                message.isNew = false;
                for (Map.Entry<String, String> header : message.headers.entrySet()) {
                    page.append("<p>").append(header.getKey()).append(": ").append(escape(header.getValue())).append("</p>");
                }
                for (String line : message.body.split("\r?\n")) {
                    page.append("<p>").append(escape(line)).append("</p>");
                }
            }
            reply(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
        } else if ("DELETE".equals(command)) {
            boolean deleted = false;
            for (String uid : num.split(",")) {
                deleted |= folder != null && folder.remove(find(folder, Integer.parseInt(uid.trim())));
            }
            reply(exchange, 200, MAIL_TYPE, deleted ? "<reply status=\"deleted\"/>" : "<reply/>");
        } else {
            reply(exchange, 400, "text/plain", "Unknown command " + command);
        }
    }

    static Message find(List<Message> folder, int uid) {
        if (folder != null) {
            for (Message message : folder) {
                if (message.uid == uid) {
                    return message;
                }
            }
        }
        return null;
    }

    static String folders(Map<String, List<Message>> box) {
        StringBuilder reply = new StringBuilder("<reply num=\"" + box.size() + "\" type=\"folders\">");
        for (String name : box.keySet()) {
            reply.append("<entry><x-reqwireless-email-folder>").append(name).append("</x-reqwireless-email-folder></entry>");
        }
        return reply.append("</reply>").toString();
    }

    /** NUM "-1/-N" lists the newest N messages, "A/B" with A >= 0 the uids A down to B; newest first. */
    static String summary(List<Message> folder, String folderName, String num, String filter) {
        List<Message> listed = new ArrayList<>();
        if (folder != null) {
            int first = Integer.parseInt(num.substring(0, num.indexOf('/')));
            int last = Integer.parseInt(num.substring(num.indexOf('/') + 1));
            for (int i = folder.size() - 1; i >= 0; --i) {
                Message message = folder.get(i);
                if (first < 0 ? listed.size() < -last : message.uid <= first && message.uid >= last) {
                    listed.add(message);
                }
            }
        }
        String wanted = ":" + (filter == null ? "" : filter.toLowerCase());
        StringBuilder reply = new StringBuilder("<reply num=\"" + listed.size() + "\" type=\"messages\" folder=\""
                + escape(folderName) + "\">");
        for (Message message : listed) {
            reply.append("<entry num=\"").append(message.uid).append(message.isNew ? "\" new=\"1\">" : "\">");
            for (Map.Entry<String, String> header : message.headers.entrySet()) {
                String name = header.getKey();
                if (!wanted.contains(":" + name.toLowerCase() + ":")) {
                    continue;
                }
                // Each address is sent as email,Name in an element of its own.
                List<String> values = List.of(header.getValue());
                if (!name.equals("Subject") && !name.equals("Date")) {
                    values = new ArrayList<>();
                    for (String address : header.getValue().split(",")) {
                        Matcher m = Pattern.compile("\\s*([^(]*?)\\s*(?:\\((.*)\\))?\\s*").matcher(address);
                        m.matches();
                        values.add(m.group(2) == null ? m.group(1) : m.group(1) + "," + m.group(2));
                    }
                }
                for (String value : values) {
                    reply.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
                }
            }
            reply.append("</entry>");
        }
        return reply.append("</reply>").toString();
    }
}
