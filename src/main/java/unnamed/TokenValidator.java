/*
 * Checks a two-part licence token against an RSA public key given as base64 X.509 bytes. The
 * signature is verified over the first part's ASCII text before its decoded JSON is read for
 * expiry; any malformed input or exception yields false.
 */
package unnamed;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * A licence token is base64url(payload JSON) "." base64url(SHA256withRSA signature of the first
 * part); it is valid while the payload's exp (ms) lies in the future.
 */
public final class TokenValidator {
    public static boolean isValid(String token, String publicKey) {
        try {
            // split drops trailing empty strings, so a token ending in a dot gives one part and is
            // rejected.
            String[] parts = token.split("\\.");
            if (parts.length != 2) {
                return false;
            }
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(Base64.decode(parts[1], flags))) {
                return false;
            }
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[0], flags), StandardCharsets.UTF_8));
            // optLong gives 0 when exp is absent or not numeric, so such a payload always counts
            // as expired.
            return payload.optLong("exp") > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }
}
