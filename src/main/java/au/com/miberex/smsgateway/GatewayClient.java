/*
 * Makes the gateway HTTP calls: fetching the next SMS to send and posting a status report for one
 * delivery. Both go through request, which authenticates with a bearer token, returns the parsed
 * body only for a 2xx response whose JSON has ok true, and throws otherwise.
 */
package au.com.miberex.smsgateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GatewayClient {
    /**
     * Carries the HTTP status so callers can tell authentication rejections from other failures.
     */
    public static final class HttpFailure extends IOException {
        public final int status;
        public HttpFailure(int status) { super("Server returned HTTP " + status); this.status = status; }
    }

    private JSONObject request(String server, String token, String path, JSONObject payload) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(ProfileStore.normalizeServer(server) + path).openConnection();
        // A 3xx response is not followed and ends in HttpFailure like any other non-2xx status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Example-SMS-Gateway/1.1.0");
        try {
            connection.setRequestMethod(payload == null ? "GET" : "POST");
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The body is sent with Content-Length equal to its UTF-8 byte count.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new HttpFailure(code);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // A response body of 65,537 bytes or more throws instead of being parsed.
                    if (bytes.size() + read > 64 * 1024) throw new IOException("Server response too large");
                    bytes.write(buffer, 0, read);
                }
                JSONObject result = new JSONObject(bytes.toString("UTF-8"));
                // An absent ok field counts as false, so a 2xx response can still fail here.
                if (!result.optBoolean("ok")) throw new IOException("Server rejected request");
                return result;
            }
        } finally { connection.disconnect(); }
    }

    public JSONObject claim(JSONObject profile) throws Exception
    {
        JSONObject result = request(profile.getString("server"), profile.getString("token"), "/api/sms-gateway/claim.php", null);
        // null tells the caller there is nothing to send.
        if (result.optBoolean("queue_empty") || result.isNull("message")) return null;
        JSONObject message = result.getJSONObject("message");
        // Accepts 8 to 15 digits with an optional leading plus and a body of 1 to 8000 characters;
        // anything else rejects the whole claim.
        if (message.getLong("id") < 1 || !message.getString("to").matches("\\+?[0-9]{8,15}") || message.getString("body").isEmpty() || message.getString("body").length() > 8000) throw new IOException("Invalid SMS claim");
        return message;
    }

    public void report(JSONObject record) throws Exception
    {
        // The provider message id comes from the local id, so every report for one delivery
        // carries the same value.
        JSONObject payload = new JSONObject().put("message_id", record.getLong("message_id")).put("status", record.getString("status")).put("provider_message_id", "android-" + record.getString("local_id"));
        if (!record.isNull("error")) payload.put("error", record.getString("error"));
        request(record.getString("server"), record.getString("token"), "/api/sms-gateway/status.php", payload);
    }
}
