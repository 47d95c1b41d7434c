/*
 * Builds an HMAC-SHA256 signature over the current time in seconds, a random nonce, the method and
 * the path. It keeps the last timestamp, nonce and signature in static fields so the caller can
 * read them through the getters after sign returns.
 */
package demo;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiSigner {
    private ApiSigner() {}

    /**
     * Overwritten by each sign call that has a secret and left untouched when the secret is
     * missing, so the getters must be read right after the matching sign.
     */
    private static String sTimestamp = "";
    private static String sNonce = "";
    private static String sSign = "";

    
    public static String sign(String appSecret, String method, String path) {
        if (appSecret == null || appSecret.isEmpty()) return "";
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        // The first 16 hex characters of a random UUID with its dashes removed.
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // Colon-joined as ts:nonce:method:path. A null method or path appears as "null".
        String payload = ts + ":" + nonce + ":" + method + ":" + path;
        String sign = hmacSha256(appSecret, payload);
        sTimestamp = ts;
        sNonce = nonce;
        sSign = sign;
        return sign;
    }

    public static String getTimestamp() { return sTimestamp; }
    public static String getNonce() { return sNonce; }
    public static String getSign() { return sSign; }

    private static String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, so the 32-byte MAC gives 64 characters.
            for (byte b : raw) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            return "";
        }
    }
}
