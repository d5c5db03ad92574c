/*
 * Stand-in for the app's backend: the WordPress site with its JSON user API and the celebrity's
 * scripts under private/ and vimeo/. It serves the calls of IApi on 127.0.0.1 from in-memory state
 * loaded from /seed/seed.json; images are generated solid-colour JPEGs with computed blurred copies.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendStandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=UTF-8", JPEG = "image/jpeg", MP4 = "video/mp4";
    private static final Set<String> COOKIE_CHECKED = new HashSet<>(Arrays.asList(
            "wp/api/user/get_user_meta/", "wp/api/user/update_user_meta_vars/", "wp/api/user/post_comment/",
            "private/addLike.php", "vimeo/upload/index.php", "vimeo/upload/modifyPost.php", "private/setAvatar.php",
            "private/qandaView.php", "private/qandaRequest.php", "private/qandaAnswer.php"));

    static class User {
        int id, level, subscribed;
        String username, password, email, first, last, displayname;
    }

    static class Comment {
        int id;
        String user, date, text;
    }

    static class Post {
        int id, cat;
        String date, text, color, video, videoId;
        List<String> likes = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    /** Serialised as it is: the field names are those of the qanda JSON. */
    static class Question {
        int id, answered;
        String username, celebrity, type, cost = "", daterequest, dateanswer = "", rtext, atext = "",
                rthumb = "", rphoto = "", rvideo = "", athumb = "", aphoto = "", avideo = "", videoURLQ = "", videoURLA = "";
    }

    static class Seed {
        String author, upload_token;
        List<User> users;
        List<Post> posts;
        List<List<String>> questions;
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] data;

        Reply(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }
    }

    static class Blob {
        final byte[] data;
        final String type;
        final boolean needsCookie;

        Blob(byte[] data, String type, boolean needsCookie) {
            this.data = data;
            this.type = type;
            this.needsCookie = needsCookie;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    private final byte[] placeholderVideo;
    private final List<Question> questions = new ArrayList<>();
    private final Map<String, User> cookies = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Blob> files = new HashMap<>();
    private final List<String[]> purchases = new ArrayList<>();
    private int nextUserId, nextPostId, nextCommentId = 1, nextQuestionId = 1, nextVideoId = 700001;

    public static BackendStandIn start(int port) throws IOException {
        return new BackendStandIn(port);
    }

    private BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (Reader r = new InputStreamReader(BackendStandIn.class.getResourceAsStream("/seed/seed.json"), StandardCharsets.UTF_8);
             InputStream v = BackendStandIn.class.getResourceAsStream("/seed/media/placeholder.mp4")) {
            seed = GSON.fromJson(r, Seed.class);
            placeholderVideo = v.readAllBytes();
        }
        for (User u : seed.users) {
            nextUserId = Math.max(nextUserId, u.id + 1);
            if (u.displayname == null) u.displayname = u.username;
        }
        for (Post post : seed.posts) {
            nextPostId = Math.max(nextPostId, post.id + 1);
            for (Comment c : post.comments) c.id = nextCommentId++;
            storeImage("post" + post.id + ".jpg", jpeg(solid(Color.decode(post.color))));
            if ("lookup".equals(post.video)) post.videoId = registerVideo(placeholderVideo);
            if ("direct".equals(post.video)) files.put("media/video/post" + post.id + ".mp4", new Blob(placeholderVideo, MP4, false));
        }
        for (List<String> e : seed.questions) {
            Question q = newQuestion(user(e.get(0)), seed.author, e.get(1), e.get(3));
            q.daterequest = e.get(2);
            if (!"text".equals(q.type)) attach(q, false, seedMedia(q));
            if (e.size() > 4) {
                q.dateanswer = e.get(4);
                q.atext = e.get(5);
                q.answered = 1;
                if (!"text".equals(q.type)) attach(q, true, seedMedia(q));
            }
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The payments reported so far: buyer, celebrity and the store's purchase JSON. */
    public synchronized List<String[]> payments() {
        return new ArrayList<>(purchases);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> uploads = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Form fields in a POST's body count as the query's, as they do for the server's scripts.
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                raw = (raw == null ? "" : raw + "&") + new String(body, StandardCharsets.US_ASCII);
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
            if (type != null && type.startsWith("multipart/form-data")) multipart(body, type, p, uploads);
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath().substring(1), p, uploads.get("file"));
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(reply.data);
        }
    }

    private Reply route(String path, Map<String, String> p, byte[] file) throws IOException {
        User me = cookies.get(p.containsKey("cookie") ? p.get("cookie") : p.get("auth_cookie"));
        if (me == null && COOKIE_CHECKED.contains(path)) return error(401, "Invalid cookie.");
        switch (path) {
            case "config/conf.php": {
                User a = user(seed.author);
                return json(200, map("author_id", String.valueOf(a.id), "author_username", a.username,
                        "author_displayname", a.displayname, "upload_token", seed.upload_token));
            }
            case "wp/api/get_nonce/": {
                String nonce = hex(10);
                // Nonces issued here are never removed and are not tied to an action or a user, so
                // one nonce serves any number of register and sign-in calls; WordPress nonces are
                // bound to their action and lapse within a day by default.
                nonces.add(nonce);
                return json(200, map("status", "ok", "nonce", nonce));
            }
            case "wp/api/user/register/": {
                if (!nonces.contains(p.get("nonce"))) return error(400, "Invalid access, unverifiable nonce value.");
                String name = p.get("username"), email = p.get("email");
                if (name == null || !name.matches("[A-Za-z0-9_.@-]{3,60}")) return error(400, "Username is invalid.");
                for (User x : seed.users) if (x.username.equalsIgnoreCase(name)) return error(400, "Username already exists.");
                for (User x : seed.users) if (x.email.equalsIgnoreCase(email)) return error(400, "E-mail address is already in use.");
                User u = new User();
                u.id = nextUserId++;
                u.username = name;
                u.email = email;
                u.password = p.get("user_pass");
                u.first = p.get("first_name");
                u.last = p.get("last_name");
                u.displayname = p.getOrDefault("display_name", name);
                seed.users.add(u);
                return json(200, map("status", "ok", "cookie", newCookie(u), "user_id", u.id));
            }
            case "wp/api/user/generate_auth_cookie/": {
                if (!nonces.contains(p.get("nonce"))) return error(400, "Invalid access, unverifiable nonce value.");
                User u = user(p.get("username"));
                if (u == null || u.password == null || !u.password.equals(p.get("password")))
                    return error(200, "Invalid username/email and/or password.");
                return json(200, map("status", "ok", "cookie", newCookie(u), "user", map("id", u.id, "username", u.username,
                        "email", u.email, "firstname", u.first, "lastname", u.last, "displayname", u.displayname)));
            }
            case "wp/api/user/retrieve_password/":
                if (user(p.get("user_login")) == null) return error(400, "Invalid username and/or email.");
                return json(200, map("status", "ok", "msg", "Link for password reset has been emailed to you. Please check your email."));
            case "wp/api/user/get_user_meta/":
                return json(200, map("status", "ok", "wpkk_user_level", me.level, "subscribed", me.subscribed));
            case "wp/api/user/update_user_meta_vars/":
                if (p.containsKey("first_name")) me.first = p.get("first_name");
                if (p.containsKey("last_name")) me.last = p.get("last_name");
                if (p.containsKey("subscribed")) me.subscribed = Integer.parseInt(p.get("subscribed"));
                return json(200, map("status", "ok"));
            case "wp/": {
                if (!"get_author_posts".equals(p.get("json"))) break;
                List<Post> all = new ArrayList<>(seed.posts);
                all.sort(Comparator.comparing((Post x) -> x.date).thenComparingInt(x -> x.id).reversed());
                int count = num(p, "count", 10);
                List<Object> out = new ArrayList<>();
                for (Post post : slice(all, count, num(p, "page", 1))) out.add(postJson(post));
                User a = user(seed.author);
                return json(200, map("status", "ok", "count", out.size(), "pages", (all.size() + count - 1) / count,
                        "author", map("id", a.id, "nickname", a.username, "first_name", a.first, "last_name", a.last), "posts", out));
            }
            case "wp/wp-json/wp/v2/comments/": {
                Post post = post(p.get("post"));
                List<Comment> all = post == null ? new ArrayList<>() : new ArrayList<>(post.comments);
                Collections.reverse(all);
                List<Object> out = new ArrayList<>();
                // This stub puts no cap on per_page and sends no X-WP-Total or X-WP-TotalPages
                // headers, whereas the WordPress REST API rejects a per_page above 100 and reports
                // those totals in headers.
                for (Comment c : slice(all, num(p, "per_page", 10), num(p, "page", 1)))
                    out.add(map("id", c.id, "author_name", c.user, "date", c.date.replace(' ', 'T'), "content", map("rendered", para(c.text))));
                return json(200, out);
            }
            case "wp/api/user/post_comment/": {
                Post post = post(p.get("post_id"));
                if (post == null) return error(404, "Post not found.");
                Comment c = new Comment();
                c.id = nextCommentId++;
                c.user = me.username;
                c.date = now();
                c.text = p.get("content");
                post.comments.add(c);
                return json(200, map("status", "ok", "comment_id", c.id));
            }
            case "private/addLike.php": {
                Post post = post(p.get("postId"));
                if (post == null) return error(404, "Post not found.");
                if (!post.likes.remove(String.valueOf(me.id))) post.likes.add(String.valueOf(me.id));
                return json(200, map("status", "ok", "likes", post.likes.size()));
            }
            case "vimeo/upload/index.php": {
                if (!seed.upload_token.equals(p.get("token")) || !me.username.equals(seed.author)) return error(403, "Not allowed.");
                Post post = new Post();
                post.id = nextPostId++;
                post.cat = Integer.parseInt(p.get("postCategory"));
                post.date = now();
                post.text = p.get("postContent");
                if ("1".equals(p.get("isVideo"))) {
                    post.video = "lookup";
                    post.videoId = registerVideo(file);
                    storeImage("post" + post.id + ".jpg", jpeg(solid(Color.DARK_GRAY)));
                } else {
                    storeImage("post" + post.id + ".jpg", file);
                }
                seed.posts.add(post);
                return json(200, map("status", "ok", "post_id", post.id));
            }
            case "vimeo/upload/modifyPost.php":
                if (!me.username.equals(seed.author)) return error(403, "Not allowed.");
                if (!seed.posts.remove(post(p.get("postId")))) return error(404, "Post not found.");
                return json(200, map("status", "ok"));
            case "vimeo/proxyapicors.php": {
                Matcher m = Pattern.compile("/video/([^/]+)/config").matcher(String.valueOf(p.get("crossurl")));
                String video = "vimeo/video/" + (m.find() ? m.group(1) : "") + ".mp4";
                if (!files.containsKey(video)) return error(404, "Video not found.");
                return json(200, map("request", map("files", map("progressive", list(map("profile", 165, "url", base + video))))));
            }
            case "private/setAvatar.php": {
                if (!seed.upload_token.equals(p.get("token"))) return error(403, "Not allowed.");
                String avatar = "private/avatars/" + me.username + ".jpg";
                files.put(avatar, new Blob(file, JPEG, false));
                return json(200, map("avatar", base + avatar));
            }
            case "private/qandaView.php": {
                boolean celebrity = me.username.equals(p.get("celebrity"));
                int answered = num(p, "answered", 2), count = num(p, "count", 10);
                List<Question> all = new ArrayList<>();
                for (Question q : questions)
                    if (q.celebrity.equals(p.get("celebrity")) && (celebrity || q.username.equals(me.username)) && (answered == 2 || q.answered == answered))
                        all.add(q);
                all.sort(Comparator.comparing((Question x) -> x.daterequest).thenComparingInt(x -> x.id).reversed());
                return json(200, map("data", map("totResults", all.size(), "totPages", (all.size() + count - 1) / count,
                        "qanda", slice(all, count, num(p, "page", 1)))));
            }
            case "private/qandaRequest.php": {
                Question q = newQuestion(me, p.get("celebrity"), p.get("type"), p.get("rtext"));
                q.cost = p.get("cost");
                q.daterequest = now();
                if (file != null) attach(q, false, file);
                return json(200, map("result", 1));
            }
            case "private/qandaAnswer.php": {
                Question q = null;
                for (Question x : questions) if (String.valueOf(x.id).equals(p.get("id"))) q = x;
                if (q == null || !me.username.equals(q.celebrity)) return json(200, map("result", 0));
                q.atext = p.get("atext");
                q.dateanswer = now();
                q.answered = 1;
                if (file != null) attach(q, true, file);
                return json(200, map("result", 1));
            }
            case "private/callbackGoogleInAppPayment.php":
                purchases.add(new String[]{p.get("username"), p.get("celebrity"), p.get("purchase")});
                return json(200, map("status", "ok"));
            default: {
                Blob b = files.get(path);
                if (b == null) break;
                if (b.needsCookie && me == null) return error(401, "Invalid cookie.");
                return new Reply(200, b.type, b.data);
            }
        }
        return error(404, "Not found.");
    }

    private Map<String, Object> postJson(Post post) {
        String image = "post" + post.id + ".jpg";
        Map<String, Object> fields = map("post_likes", list(String.valueOf(post.likes.size())), "user_likes", post.likes,
                "postType", list(post.video == null ? "image" : "video"), "imageURL", list(base + "media/" + image),
                "imageURLOriginal", list(base + "media/original/" + image), "imageURLBlurred", list(base + "media/blurred/" + image));
        if ("direct".equals(post.video)) fields.put("videoURL", list(base + "media/video/post" + post.id + ".mp4"));
        if (post.videoId != null) fields.put("videoId", list(post.videoId));
        List<Object> comments = new ArrayList<>();
        for (Comment c : post.comments) comments.add(map("id", c.id, "name", c.user, "date", c.date, "content", para(c.text)));
        String title = post.cat == 2 ? "Free" : post.cat == 3 ? "Premium" : post.cat == 13 ? "Exclusive" : "";
        return map("id", post.id, "date", post.date, "content", para(post.text), "categories", list(map("id", post.cat, "title", title)),
                "comment_count", post.comments.size(), "comments", comments, "custom_fields", fields);
    }

    private Question newQuestion(User from, String celebrity, String type, String text) {
        Question q = new Question();
        q.id = nextQuestionId++;
        q.username = from.username;
        q.celebrity = celebrity;
        q.type = type;
        q.rtext = text;
        questions.add(q);
        return q;
    }

    /** Stores a question's or answer's media; a video also gets a lookup id and a placeholder thumbnail. */
    private void attach(Question q, boolean answer, byte[] data) throws IOException {
        String name = q.id + (answer ? "a" : "q"), image = base + "private/qanda/" + name + ".jpg";
        if ("video".equals(q.type)) {
            files.put("media/video/qanda" + name + ".mp4", new Blob(data, MP4, false));
            files.put("private/qanda/" + name + ".jpg", new Blob(jpeg(solid(Color.DARK_GRAY)), JPEG, false));
            String direct = base + "media/video/qanda" + name + ".mp4", vimeo = "https://vimeo.com/" + registerVideo(data);
            if (answer) {
                q.avideo = vimeo;
                q.videoURLA = direct;
                q.athumb = image;
            } else {
                q.rvideo = vimeo;
                q.videoURLQ = direct;
                q.rthumb = image;
            }
        } else {
            files.put("private/qanda/" + name + ".jpg", new Blob(data, JPEG, false));
            if (answer) q.aphoto = q.athumb = image;
            else q.rphoto = q.rthumb = image;
        }
    }

    private byte[] seedMedia(Question q) throws IOException {
        return "video".equals(q.type) ? placeholderVideo : jpeg(solid(Color.getHSBColor(q.id * 0.17f, 0.5f, 0.9f)));
    }

    private String registerVideo(byte[] data) {
        String id = String.valueOf(nextVideoId++);
        files.put("vimeo/video/" + id + ".mp4", new Blob(data, MP4, false));
        return id;
    }

    private void storeImage(String name, byte[] data) throws IOException {
        files.put("media/" + name, new Blob(data, JPEG, true));
        files.put("media/original/" + name, new Blob(data, JPEG, true));
        files.put("media/blurred/" + name, new Blob(blur(data), JPEG, false));
    }

    private String newCookie(User u) {
        String cookie = u.username + "|" + hex(16);
        cookies.put(cookie, u);
        return cookie;
    }

    /** The user with this login name or e-mail address. */
    private User user(String login) {
        for (User u : seed.users) if (login != null && (login.equals(u.username) || login.equalsIgnoreCase(u.email))) return u;
        return null;
    }

    private Post post(String id) {
        for (Post post : seed.posts) if (String.valueOf(post.id).equals(id)) return post;
        return null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static BufferedImage solid(Color color) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        return image;
    }

    /** Downscales by 8, box-blurs (edges fade to black) and scales back up. */
    private static byte[] blur(byte[] data) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        if (src == null) src = solid(Color.GRAY);
        float[] kernel = new float[25];
        Arrays.fill(kernel, 1f / 25);
        BufferedImage small = scale(src, Math.max(1, src.getWidth() / 8), Math.max(1, src.getHeight() / 8));
        return jpeg(scale(new ConvolveOp(new Kernel(5, 5, kernel), ConvolveOp.EDGE_ZERO_FILL, null).filter(small, null),
                src.getWidth(), src.getHeight()));
    }

    private static BufferedImage scale(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to params. */
    private static void multipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (int at = s.indexOf(boundary); at >= 0 && !s.startsWith("--", at + boundary.length()); ) {
            int head = s.indexOf("\r\n\r\n", at), next = s.indexOf("\r\n" + boundary, head);
            if (head < 0 || next < 0) break;
            String headers = s.substring(at, head), name = attribute(headers, "name");
            byte[] data = Arrays.copyOfRange(body, head + 4, next);
            if (attribute(headers, "filename") != null) files.put(name, data);
            else params.put(name, new String(data, StandardCharsets.UTF_8));
            at = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static <T> List<T> slice(List<T> all, int count, int page) {
        int from = Math.min(all.size(), Math.max(0, (page - 1) * count));
        return all.subList(from, Math.min(all.size(), from + count));
    }

    private static int num(Map<String, String> p, String key, int fallback) {
        return p.containsKey(key) ? Integer.parseInt(p.get(key)) : fallback;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String para(String text) {
        return "<p>" + text + "</p>\n";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        return json(code, map("status", "error", "error", message));
    }
}
