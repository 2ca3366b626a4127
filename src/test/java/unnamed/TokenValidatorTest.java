/*
 * Checks TokenValidator.isValid against tokens built here: base64url JSON holding exp, then a dot,
 * then an RSA SHA-256 signature over the encoded payload. The one test covers a valid token, a
 * changed payload, an expired token, an empty string and the wrong key, then checks what
 * AuthManager.verifyLicense keeps in its storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tokens signed with a key pair made here; the app's own key is never used. */
@RunWith(RobolectricTestRunner.class)
public class TokenValidatorTest {
    /**
     * URL-safe alphabet with no line breaks and no '=' padding, used for both parts of the token.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static String token(KeyPair keys, long exp) throws Exception {
        String payload = Base64.encodeToString(("{\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8), FLAGS);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The signature covers the encoded payload text, not the raw JSON, so the signed bytes are
        // exactly the part before the dot.
        signer.update(payload.getBytes(StandardCharsets.US_ASCII));
        return payload + "." + Base64.encodeToString(signer.sign(), FLAGS);
    }

    @Test
    public void acceptsOnlyAnUnexpiredTokenSignedForTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // Expiry one hour from now, in milliseconds as System.currentTimeMillis gives them.
        long future = System.currentTimeMillis() + 3_600_000;
        String valid = token(keys, future);

        assertTrue(TokenValidator.isValid(valid, publicKey));
        // Puts in a payload whose exp is one millisecond later but keeps the old signature (the
        // text from the dot on), so only the signature check can reject it.
        String tampered = Base64.encodeToString(("{\"exp\":" + (future + 1) + "}").getBytes(StandardCharsets.UTF_8), FLAGS) + valid.substring(valid.indexOf('.'));
        assertFalse(TokenValidator.isValid(tampered, publicKey));
        // Correctly signed but already expired, so only the exp check can reject it.
        assertFalse(TokenValidator.isValid(token(keys, System.currentTimeMillis() - 1), publicKey));
        assertFalse(TokenValidator.isValid("", publicKey));
        // A well-formed token checked against a different public key must fail.
        assertFalse(TokenValidator.isValid(valid, com.vxm.sport.MainActivity.PUBLIC_KEY));

        // verifyLicense stores the licence only when its token verifies.
        AuthManager auth = new AuthManager(RuntimeEnvironment.getApplication(), "", publicKey);
        assertFalse(auth.verifyLicense(new JSONObject().put("token", tampered).put("key", "K1")));
        assertEquals("", auth.storage.read("key"));
        assertTrue(auth.verifyLicense(new JSONObject().put("token", valid).put("key", "K1")));
        assertEquals("K1", auth.storage.read("key"));
        assertEquals(valid, auth.storage.read("token"));
    }
}
