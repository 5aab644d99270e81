/*
 * A small working replacement, on 127.0.0.1, of the services the library talks to: the object
 * storage (buckets named by the Host header "<bucket>.cos.<region>.myqcloud.com"; PUT, GET and
 * DELETE of objects kept in memory; the multipart calls; a signature check against the key pair
 * it was started with; XML errors with Code, Message and RequestId), the temporary keys that
 * SessionCredentialProvider asks for (GET /sts on any other host), and sign-in: WeChat's
 * /sns/oauth2/access_token, /sns/oauth2/refresh_token and /sns/userinfo and QQ's
 * /user/get_user_info, answering from the codes and tokens it issued, with errors as
 * {"errcode", "errmsg"} and a 200 status (QQ: {"ret", "msg"} and a 400 status). Standing in for
 * what the WeChat and QQ apps get from their servers, /app/wechat/code?appid=&user= issues a code
 * and /app/qq/login?appid=&user= issues a QQ open id and access token.
 *
 * Run: java standin.StandInServer PORT [SECRET_ID SECRET_KEY]; without a key pair every request
 * is let through. Point the client at it with -Dqcloud.http.redirect=http://127.0.0.1:PORT.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tencent.qcloud.core.http.HttpTask;

public class StandInServer implements HttpHandler {

    /**
     * Names of the request headers kept with an object and replayed on its GET; storedHeaders
     * compares them with case ignored.
     */
    private static final String[] STORED_HEADERS = {"Content-Type", "Cache-Control", "Content-Disposition",
            "Content-Encoding", "Content-Language", "Expires"};

    /** An object: its bytes and the headers that were stored with it. */
    static final class StoredObject {
        /**
         * The bytes exactly as received in one PUT, or the parts of a multipart upload joined in
         * the order the completion body listed them.
         */
        final byte[] data;
        /**
         * Header name to value; for a multipart object these come from the initiating POST, not
         * from the parts.
         */
        final Map<String, String> headers;

        StoredObject(byte[] data, Map<String, String> headers) {
            this.data = data;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    /**
     * Both null when the server was started without a key pair, which turns checkSignature off.
     */
    private final String secretId;
    private final String secretKey;
    /** Temporary secret id to {secret key, session token, expiry in seconds}. */
    private final Map<String, String[]> temporaryKeys = new ConcurrentHashMap<>();
    /**
     * Keyed by bucket plus path: bucket "b" and path "/dir/a.txt" give "b/dir/a.txt". A second PUT
     * to the same name replaces the first.
     */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** Upload id to "bucket/key" and its parts by number. */
    private final Map<String, String> uploads = new ConcurrentHashMap<>();
    /**
     * Part number to bytes for each upload id; the TreeMap lists parts in ascending number
     * whatever order they were sent in.
     */
    private final Map<String, TreeMap<Integer, byte[]>> parts = new ConcurrentHashMap<>();
    /**
     * Headers taken at initiation and handed to the object when the upload completes.
     */
    private final Map<String, Map<String, String>> uploadHeaders = new ConcurrentHashMap<>();

    private StandInServer(int port, String secretId, String secretKey) throws IOException {
        this.secretId = secretId;
        this.secretKey = secretKey;
        // Bound to the loopback address only. Port 0 lets the system pick a free port, which
        // port() then reports; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        // A cached pool runs requests on several threads at once, which is why every map here is a
        // ConcurrentHashMap.
        server.setExecutor(Executors.newCachedThreadPool());
        // The server is already answering when the constructor returns.
        server.start();
    }

    public static StandInServer start(int port, String secretId, String secretKey) throws IOException {
        return new StandInServer(port, secretId, secretKey);
    }

    public static void main(String[] args) throws IOException {
        // The key pair is used only when both SECRET_ID and SECRET_KEY are given; with just one
        // extra argument the server runs with no key pair and lets every request through. A
        // missing or non-numeric PORT ends main with an exception.
        StandInServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("stand-in server on http://127.0.0.1:" + server.port());
    }

    public int port() {
        // Reads the bound address, so it gives the chosen port even when 0 was asked for.
        return server.getAddress().getPort();
    }

    public void stop() {
        // Zero delay: exchanges still running are not waited for.
        server.stop(0);
    }

    /** The address for the client's qcloud.http.redirect setting. */
    public String address() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // The port is cut off, so "b.cos.r.myqcloud.com:8080" routes as
            // "b.cos.r.myqcloud.com".
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // Routing goes by host before path: a host containing ".cos." is storage whatever its
            // path, so "/sts" on a bucket host is an object key. A host that starts with ".cos."
            // gives index 0, names no bucket and falls through to the other routes.
            int cos = host.indexOf(".cos.");
            if (cos > 0) {
                storage(exchange, host.substring(0, cos), path, query);
            } else if (path.equals("/sts")) {
                temporaryKeys(exchange);
            } else if (SIGN_IN_PATHS.contains(path)) {
                signIn(exchange, path, query);
            } else {
                send(exchange, 404, "application/json", "{\"errcode\":404,\"errmsg\":\"no such api\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            // Closing in finally ends the exchange even when a handler threw before answering.
            exchange.close();
        }
    }

    /**
     * A path not listed here, on a host that is not storage, gets the 404 JSON answer.
     */
    private static final List<String> SIGN_IN_PATHS = java.util.Arrays.asList("/app/wechat/code", "/app/qq/login",
            "/sns/oauth2/access_token", "/sns/oauth2/refresh_token", "/sns/userinfo", "/user/get_user_info");
    /**
     * Access tokens last two hours; refresh tokens last 30 days, that is 2,592,000 seconds.
     */
    private static final long TOKEN_SECONDS = 7200;
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;

    /** Code to {app id, open id}, used once. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Access or refresh token to {app id, open id, expiry in ms}. */
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
    /**
     * Same layout as accessTokens. A refresh token is looked up, not removed, so it can be used
     * again until it expires.
     */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    /** Open id to the user's name. */
    private final Map<String, String> users = new ConcurrentHashMap<>();

    /**
     * The WeChat flow: /app/wechat/code issues a code, /sns/oauth2/access_token trades it for an
     * access and refresh token, refresh_token renews them and /sns/userinfo reads the user. The QQ
     * flow: /app/qq/login issues an open id and access token that /user/get_user_info accepts.
     */
    private void signIn(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        // QQ's user-info call names the app with oauth_consumer_key, the others with appid; when
        // both are present appid wins.
        String appId = query.containsKey("appid") ? query.get("appid") : query.get("oauth_consumer_key");
        String[] grant;
        switch (path) {
            case "/app/wechat/code": {
                // A random UUID without its dashes: 32 hex characters.
                String code = UUID.randomUUID().toString().replace("-", "");
                // The open id depends only on the app id and the user, so the same user gets the
                // same open id on each sign-in.
                codes.put(code, new String[]{appId, openId(appId, query.get("user"))});
                send(exchange, 200, "application/json", "{\"code\":\"" + code + "\"}");
                return;
            }
            case "/app/qq/login": {
                String openId = openId(appId, query.get("user"));
                // The QQ login hands out an access token at once, with no code and no refresh
                // token.
                send(exchange, 200, "application/json", "{\"openid\":\"" + openId + "\",\"access_token\":\""
                        + issue(accessTokens, appId, openId, TOKEN_SECONDS) + "\",\"expires_in\":" + TOKEN_SECONDS + "}");
                return;
            }
            case "/sns/oauth2/access_token":
                // String.valueOf turns a missing parameter into the text "null", because
                // ConcurrentHashMap throws on a null key; no code is ever "null". The code is
                // removed before the app id and secret are checked, so even a failed exchange uses
                // it up.
                grant = codes.remove(String.valueOf(query.get("code")));
                // The secret only has to be present and non-empty; its value is not compared.
                if (grant == null || !grant[0].equals(appId) || isEmpty(query.get("secret"))) {
                    weChatError(exchange, 40029, "invalid code");
                } else {
                    tokens(exchange, appId, grant[1]);
                }
                return;
            case "/sns/oauth2/refresh_token":
                grant = refreshTokens.get(String.valueOf(query.get("refresh_token")));
                if (grant == null || !grant[0].equals(appId)) {
                    weChatError(exchange, 40030, "invalid refresh_token");
                } else if (Long.parseLong(grant[2]) < System.currentTimeMillis()) {
                    weChatError(exchange, 42002, "refresh_token expired");
                } else {
                    // Each refresh issues a new access token and a new refresh token; the earlier
                    // ones stay valid until their own expiry.
                    tokens(exchange, appId, grant[1]);
                }
                return;
            case "/sns/userinfo":
                grant = accessTokens.get(String.valueOf(query.get("access_token")));
                // This call checks the token and that the open id is the one it was issued for;
                // the app id is not looked at here.
                if (grant == null || !grant[1].equals(query.get("openid"))) {
                    weChatError(exchange, 40001, "invalid credential, access_token is invalid");
                } else if (Long.parseLong(grant[2]) < System.currentTimeMillis()) {
                    weChatError(exchange, 42001, "access_token expired");
                } else {
                    // The nickname comes from users, which openId fills; the avatar url is built
                    // from the open id.
                    send(exchange, 200, "application/json", "{\"openid\":\"" + grant[1] + "\",\"nickname\":\""
                            + users.get(grant[1]) + "\",\"headimgurl\":\"https://wx.qlogo.cn/" + grant[1] + ".png\"}");
                }
                return;
            default:
                // Only /user/get_user_info reaches this branch, because handle passes only the
                // listed paths.
                grant = accessTokens.get(String.valueOf(query.get("access_token")));
                // Unlike the WeChat calls, every failure here, whether an unknown token, another
                // app, another open id or expiry, gives the same 400 answer.
                if (grant == null || !grant[0].equals(appId) || !grant[1].equals(query.get("openid"))
                        || Long.parseLong(grant[2]) < System.currentTimeMillis()) {
                    send(exchange, 400, "application/json", "{\"ret\":100016,\"msg\":\"access token check failed\"}");
                } else {
                    send(exchange, 200, "application/json", "{\"ret\":0,\"msg\":\"\",\"nickname\":\"" + users.get(grant[1])
                            + "\",\"figureurl_qq_1\":\"https://q.qlogo.cn/" + grant[1] + "/40\",\"figureurl_qq_2\":\"https://q.qlogo.cn/"
                            + grant[1] + "/100\"}");
                }
        }
    }

    /**
     * Called once a code or a refresh token has been accepted; the scope answered is always
     * snsapi_userinfo.
     */
    private void tokens(HttpExchange exchange, String appId, String openId) throws IOException {
        send(exchange, 200, "application/json", "{\"access_token\":\"" + issue(accessTokens, appId, openId, TOKEN_SECONDS)
                + "\",\"expires_in\":" + TOKEN_SECONDS + ",\"refresh_token\":\"" + issue(refreshTokens, appId, openId, REFRESH_SECONDS)
                + "\",\"openid\":\"" + openId + "\",\"scope\":\"snsapi_userinfo\"}");
    }

    /**
     * Expiry is now plus the lifetime in milliseconds: 7200 seconds adds 7,200,000 ms.
     */
    private static String issue(Map<String, String[]> tokens, String appId, String openId, long seconds) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{appId, openId, String.valueOf(System.currentTimeMillis() + seconds * 1000)});
        return token;
    }

    private String openId(String appId, String user) {
        // "o" plus the first 24 hex digits of the MD5 of "appid/user", 25 characters in all; the
        // quotes that etag adds are stripped first.
        String openId = "o" + etag((appId + "/" + user).getBytes(StandardCharsets.UTF_8)).replace("\"", "").substring(0, 24);
        // Quotes and backslashes are dropped so the name can sit between quotes in the JSON
        // answers without escaping.
        users.put(openId, user.replaceAll("[\"\\\\]", ""));
        return openId;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void weChatError(HttpExchange exchange, int code, String message) throws IOException {
        // WeChat-style errors go out with status 200, so a client learns of the failure only from
        // errcode.
        send(exchange, 200, "application/json", "{\"errcode\":" + code + ",\"errmsg\":\"" + message + "\"}");
    }

    private void temporaryKeys(HttpExchange exchange) throws IOException {
        String id = "tmp-" + UUID.randomUUID();
        String key = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        // This expiry is in seconds since the epoch, unlike the sign-in tokens, which keep
        // milliseconds; checkSignature compares it with seconds. 1800 seconds is 30 minutes.
        long expiry = System.currentTimeMillis() / 1000 + 1800;
        temporaryKeys.put(id, new String[]{key, token, String.valueOf(expiry)});
        // Any method on /sts gets a fresh triple; no credentials are asked for.
        send(exchange, 200, "application/json", "{\"credentials\":{\"tmpSecretId\":\"" + id + "\",\"tmpSecretKey\":\""
                + key + "\",\"sessionToken\":\"" + token + "\"},\"expiredTime\":" + expiry + "}");
    }

    /**
     * The branches are tried in order: a request carrying uploadId is sent to the multipart
     * branches before the plain PUT and GET ones.
     */
    private void storage(HttpExchange exchange, String bucket, String key, Map<String, String> query) throws IOException {
        String method = exchange.getRequestMethod();
        // The port is stripped as in handle, so the host a client signs must be the name without
        // its port.
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        // The body is read first, so a refused client is not cut off while it sends.
        byte[] body = read(exchange.getRequestBody());
        // Checked before any routing, so with a key pair set every storage call, reads and
        // multipart steps included, needs a valid signature.
        String refusal = checkSignature(exchange, method, key, host);
        if (refusal != null) {
            // Only a missing header is AccessDenied; an unknown id, an expired time and a wrong
            // signature all report SignatureDoesNotMatch.
            error(exchange, 403, refusal.startsWith("Missing") ? "AccessDenied" : "SignatureDoesNotMatch", refusal, key);
            return;
        }
        // key is the path with its leading slash, so name reads "bucket/path".
        String name = bucket + key;
        String uploadId = query.get("uploadId");
        // An uploadId must belong to this very bucket and path, or the answer is NoSuchUpload
        // whatever the method.
        if (uploadId != null && !name.equals(uploads.get(uploadId))) {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.", key);
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            uploads.put(id, name);
            parts.put(id, new TreeMap<Integer, byte[]>());
            uploadHeaders.put(id, storedHeaders(exchange));
            xml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT") && uploadId != null) {
            byte[] data = body;
            // A missing or non-numeric partNumber throws and becomes a 500; sending the same
            // number again replaces that part.
            parts.get(uploadId).put(Integer.valueOf(query.get("partNumber")), data);
            // This ETag is what the completion body must quote back for the part.
            exchange.getResponseHeaders().add("ETag", etag(data));
            send(exchange, 200, null, "");
        } else if (method.equals("GET") && uploadId != null) {
            StringBuilder list = new StringBuilder("<ListPartsResult><UploadId>" + uploadId + "</UploadId>");
            for (Map.Entry<Integer, byte[]> part : parts.get(uploadId).entrySet()) {
                list.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>")
                        .append(etag(part.getValue())).append("</ETag><Size>").append(part.getValue().length).append("</Size></Part>");
            }
            xml(exchange, 200, list.append("</ListPartsResult>").toString());
        } else if (method.equals("POST") && uploadId != null) {
            complete(exchange, name, key, uploadId, new String(body, StandardCharsets.UTF_8));
        } else if (method.equals("PUT")) {
            byte[] data = body;
            String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
            // Content-MD5 is compared as the base64 of the raw 16-byte digest, not as hex; when
            // the header is absent no check is made.
            if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(md5(data)))) {
                error(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what was received.", key);
                return;
            }
            // The headers come from this PUT alone and replace those of any earlier object under
            // the name.
            objects.put(name, new StoredObject(data, storedHeaders(exchange)));
            exchange.getResponseHeaders().add("ETag", etag(data));
            send(exchange, 200, null, "");
        } else if (method.equals("GET")) {
            StoredObject object = objects.get(name);
            if (object == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            for (Map.Entry<String, String> header : object.headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().add("ETag", etag(object.data));
            send(exchange, 200, null, object.data);
        } else if (method.equals("DELETE")) {
            objects.remove(name);
            // 204 with no body whether or not the object existed.
            send(exchange, 204, null, new byte[0]);
        } else {
            // HEAD, and a POST with neither uploads nor uploadId, end here.
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.", key);
        }
    }

    /** The request's headers that are kept with an object: its type, caching and x-cos-meta-*. */
    private static Map<String, String> storedHeaders(HttpExchange exchange) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String headerName = header.getKey();
            // Meta headers match by prefix with case ignored.
            boolean stored = headerName.toLowerCase().startsWith("x-cos-meta-");
            for (String storedName : STORED_HEADERS) {
                stored |= storedName.equalsIgnoreCase(headerName);
            }
            if (stored) {
                // A repeated header becomes one value, joined with commas.
                headers.put(headerName, String.join(",", header.getValue()));
            }
        }
        return headers;
    }

    private void complete(HttpExchange exchange, String name, String key, String uploadId, String body) throws IOException {
        // Parts are taken in the order they appear in the body, not sorted, and the pattern needs
        // each PartNumber followed directly by its ETag.
        Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>").matcher(body);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        TreeMap<Integer, byte[]> uploaded = parts.get(uploadId);
        while (part.find()) {
            byte[] data = uploaded.get(Integer.valueOf(part.group(1)));
            // ETags may arrive with &quot; for their quotes; after that replacement they must
            // equal the stored part's quoted MD5. A listed part that was never uploaded also
            // fails.
            if (data == null || !etag(data).equals(part.group(2).replace("&quot;", "\""))) {
                error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.", key);
                // Returning here leaves the upload and its parts in place, so the completion can
                // be sent again.
                return;
            }
            // Parts that were uploaded but not listed are left out of the object.
            whole.write(data);
        }
        // A body that lists no parts stores an empty object.
        byte[] data = whole.toByteArray();
        objects.put(name, new StoredObject(data, uploadHeaders.remove(uploadId)));
        uploads.remove(uploadId);
        parts.remove(uploadId);
        // The ETag is the MD5 of the joined bytes, the same form as for a single PUT.
        xml(exchange, 200, "<CompleteMultipartUploadResult><Key>" + key + "</Key><ETag>" + etag(data)
                + "</ETag></CompleteMultipartUploadResult>");
    }

    /** Null when the request may go on, else why it is refused. */
    private String checkSignature(HttpExchange exchange, String method, String path, String host) {
        if (secretId == null) {
            return null;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            return "Missing Authorization header.";
        }
        // The Authorization header is read as &-separated name=value pairs, like a query string;
        // only ak, time and signature are used.
        Map<String, String> fields = query(authorization);
        String id = fields.get("ak");
        String key = null;
        // The permanent id is tried first. A temporary id counts only when x-cos-security-token
        // carries its session token and its expiry, in seconds, is still ahead.
        if (secretId.equals(id)) {
            key = secretKey;
        } else if (id != null && temporaryKeys.containsKey(id)) {
            String[] temporary = temporaryKeys.get(id);
            if (temporary[1].equals(exchange.getRequestHeaders().getFirst("x-cos-security-token"))
                    && Long.parseLong(temporary[2]) > System.currentTimeMillis() / 1000) {
                key = temporary[0];
            }
        }
        String time = fields.get("time");
        // A temporary id with the wrong token or a past expiry also ends here, since key stays
        // null.
        if (key == null || time == null) {
            return "The secret id is not valid.";
        }
        long now = System.currentTimeMillis() / 1000;
        String[] range = time.split(";");
        // time is "start;end" in seconds. The start may be up to 60 s ahead of the server clock
        // and the end must not be past: with now at 1000, "1050;1200" passes while "1061;1200" and
        // "900;999" are refused.
        if (range.length != 2 || Long.parseLong(range[0]) > now + 60 || Long.parseLong(range[1]) < now) {
            return "The signature has expired.";
        }
        // The signed text is the method, the path, the host without port and the time field,
        // joined by newlines: a GET of "/a.txt" on b.cos.r.myqcloud.com with time "1000;1600"
        // signs "GET\n/a.txt\nb.cos.r.myqcloud.com\n1000;1600".
        String expected = HttpTask.hmacSha1(key, method + "\n" + path + "\n" + host + "\n" + time);
        return expected.equals(fields.get("signature")) ? null : "The request signature we calculated does not match the signature you provided.";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        // A null or empty string gives an empty map.
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    // A pair without '=' maps its name to ""; a repeated name keeps its last
                    // value; URLDecoder turns '+' into a space.
                    values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String resource) throws IOException {
        // The same id goes in the response header and in the XML body.
        String requestId = UUID.randomUUID().toString();
        exchange.getResponseHeaders().add("x-cos-request-id", requestId);
        xml(exchange, status, "<?xml version='1.0' encoding='utf-8' ?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Resource>" + resource + "</Resource><RequestId>" + requestId + "</RequestId></Error>");
    }

    private static void xml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "application/xml", xml);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // Text bodies go out as UTF-8.
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            // With a null type no Content-Type is set, as for the PUT replies.
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // A length of -1 tells HttpExchange there is no body; so an empty string or array answers
        // with headers only.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            // Closing the body stream completes the response.
            out.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream, keeping the whole body in memory.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The MD5 as lowercase hex inside double quotes, 34 characters in all.
     */
    private static String etag(byte[] data) {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : md5(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.append('"').toString();
    }
}
