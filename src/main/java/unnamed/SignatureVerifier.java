/*
 * Hashes each signing certificate of the running package with SHA-256 and compares the lowercase
 * hex digest with one fixed value. A single match accepts; no signatures, no match or any
 * exception rejects.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Accepts the app only when it is signed with the release certificate.
 */
public final class SignatureVerifier {
    public static final String RELEASE_SHA256 = "462173baf98b9792fa9c7234adf9b5c44b6f0c11d0d8423839d8a11b2e7d8005";

    public static boolean isValid(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return false;
            }
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    // %02x keeps leading zeros, so each byte gives exactly two lowercase digits
                    // and the 64-character result can equal the constant.
                    hex.append(String.format("%02x", b));
                }
                if (RELEASE_SHA256.equals(hex.toString())) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Gives the same answer as isValid.
     */
    public static boolean isTrusted(Context context) {
        return isValid(context);
    }
}
