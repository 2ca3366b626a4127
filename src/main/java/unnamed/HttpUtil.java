/*
 * Fetches a URL over HTTP or HTTPS and returns its UTF-8 body, capped at 4 MB, following redirects
 * by hand so each hop can be checked. fetchWithRedirects loops: it parses optional headers from a
 * '|' suffix, validates the URL and sends it with redirectClient. It then either resolves the
 * Location header into the next URL or reads the body. Both clients have automatic redirects
 * turned off, which this loop needs in order to see 3xx responses, and isSameOrigin decides
 * whether credential headers survive a hop.
 */
package unnamed;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class HttpUtil {
   public static final OkHttpClient defaultClient;
   public static final OkHttpClient redirectClient;

   /**
    * Returns null, after a warning, on too many redirects, a suffix header containing CR or LF, or
    * an unparsable or non-HTTP URL. It throws IOException on a redirect without a usable Location,
    * an HTTPS-to-HTTP hop, a non-2xx status, a missing body or an oversized body.
    */
   public static HttpResponse fetchWithRedirects(String url, Map<String, String> baseHeaders) throws IOException {
      // Mutable copy of the caller's map, so the credential stripping below never touches
      // baseHeaders but does carry over to every later hop.
      LinkedHashMap<String, String> headers = new LinkedHashMap(baseHeaders);
      String requestUrl = url;
      int attempt = 0;

      while(true) {
         // Attempts 0 through 8 make up to nine requests; if the ninth response is still a
         // redirect, the next pass ends here.
         if (attempt > 8) {
            Warnings.warn("Quá nhiều redirect");
            return null;
         }

         // Extra request headers may follow the URL after '|' as URL-encoded key=value pairs joined by '&'
         String[] urlAndHeaders = requestUrl.trim().split("\\|", 2);
         // Rebuilt from headers on each pass, so headers taken from a '|' suffix apply only to the
         // URL string that carried them.
         Map<String, String> headerLocal = new LinkedHashMap(headers);
         if (urlAndHeaders.length > 1) {
            String[] pairs = urlAndHeaders[1].split("&");
            int pairCount = pairs.length;

            for(int j = 0; j < pairCount; ++j) {
               String pair = pairs[j];
               String[] kv = pair.split("=", 2);
               if (kv.length == 2) {
                  String name;
                  try {
                     name = URLDecoder.decode(kv[0], "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                     throw new AssertionError(e);
                  }

                  String value;
                  try {
                     value = URLDecoder.decode(kv[1], "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                     throw new AssertionError(e);
                  }

                  if (name.contains("\n") || name.contains("\r") || value.contains("\n") || value.contains("\r")) {
                     Warnings.warn("Header không hợp lệ");
                     return null;
                  }

                  // Removes any existing header whose name differs only in case, so the suffix
                  // value replaces it instead of sitting beside it.
                  headerLocal.keySet().removeIf((k) -> {
                     return k.equalsIgnoreCase(name);
                  });
                  headerLocal.put(name, value);
               }
            }
         }

         URI uri;
         try {
            uri = URI.create(urlAndHeaders[0]);
         } catch (IllegalArgumentException e) {
            Warnings.warn("Chỉ hỗ trợ URL HTTP/HTTPS hợp lệ");
            return null;
         }
         // Rejects schemes other than http and https, URLs with no host, and URLs carrying user
         // info such as user:pass@host.
         if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            Warnings.warn("Chỉ hỗ trợ URL HTTP/HTTPS hợp lệ");
            return null;
         }

         String currentUrl = uri.toString();
         Map<String, String> reqHeaders = Collections.unmodifiableMap(new LinkedHashMap(headerLocal));
         Request.Builder reqBuilder = new Request.Builder();
         reqBuilder.url(currentUrl);
         reqHeaders.forEach(reqBuilder::header);
         Request request = reqBuilder.build();
         Response response = redirectClient.newCall(request).execute();
         Throwable responseError = null;

         try {
            Request sentRequest = response.request();
            int code = response.code();
            // These 3xx codes are treated as redirects; 304 falls to the else branch, where any
            // code that is not 2xx throws.
            if (code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
               String location = response.header("Location");
               HttpUrl next;
               if (location != null) {
                  HttpUrl base = sentRequest.url();
                  HttpUrl.Builder urlBuilder;
                  try {
                     urlBuilder = base.newBuilder(location);
                     } catch (IllegalArgumentException e) {
                     urlBuilder = null;
                  }

                  next = urlBuilder != null ? urlBuilder.build() : null;
               } else {
                  next = null;
               }

               if (next == null) {
                  throw new IOException("Redirect thiếu URL");
               }

               HttpUrl current = sentRequest.url();
               if (current.isHttps() && !next.isHttps()) {
                  throw new IOException("Không chấp nhận redirect HTTPS xuống HTTP");
               }

               // Authorization and Cookie are dropped from the persistent headers when a hop
               // changes scheme, host or port, and they stay dropped for the rest of the chain
               // even if it returns to the first origin.
               if (!isSameOrigin(current, next)) {
                  headers.keySet().removeIf((k) -> {
                     return k.equalsIgnoreCase("Authorization") || k.equalsIgnoreCase("Cookie");
                  });
               }

               requestUrl = next.toString();
            } else {
               if (!response.isSuccessful()) {
                  throw new IOException("HTTP " + code);
               }

               ResponseBody body = response.body();
               if (body == null) {
                  throw new IOException("Phản hồi rỗng");
               }

               InputStream in = body.byteStream();
               Throwable inError = null;

               HttpResponse result;
               try {
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  Throwable outError = null;

                  try {
                     byte[] buf = new byte[8192];

                     int n;
                     while((n = in.read(buf)) != -1) {
                        // Checked before writing, so the body can reach exactly 4194304 bytes but
                        // never exceed it.
                        if (out.size() + n > 4194304) {
                           throw new IOException("Nội dung vượt 4 MB");
                        }

                        out.write(buf, 0, n);
                     }

                     // The result carries the untrimmed URL string of the final request, including
                     // any '|' suffix, and the persistent headers without the suffix headers.
                     result = new HttpResponse(requestUrl, new String(out.toByteArray(), StandardCharsets.UTF_8), headers);
                  } catch (Throwable e) {
                     outError = e;
                     throw e;
                  } finally {
                     // Same close pattern as try-with-resources: a close failure after an earlier
                     // error is attached as suppressed instead of hiding that error.
                     if (outError != null) {
                        try {
                           out.close();
                        } catch (Throwable closeError) {
                           outError.addSuppressed(closeError);
                        }
                     } else {
                        out.close();
                     }

                  }
               } catch (Throwable e) {
                  inError = e;
                  throw e;
               } finally {
                  if (inError != null) {
                     try {
                        in.close();
                     } catch (Throwable closeError) {
                        inError.addSuppressed(closeError);
                     }
                  } else {
                     in.close();
                  }

               }

               return result;
            }
         } catch (Throwable e) {
            responseError = e;
            throw e;
         } finally {
            if (responseError != null) {
               try {
                  response.close();
               } catch (Throwable closeError) {
                  responseError.addSuppressed(closeError);
               }
            } else {
               response.close();
            }

         }

         // Reached only after a redirect; every other outcome has returned or thrown, and the
         // finally block has already closed the response.
         ++attempt;
      }
   }

   public static boolean isSameOrigin(HttpUrl a, HttpUrl b) {
      return a.scheme().equals(b.scheme()) && a.host().equals(b.host()) && a.port() == b.port();
   }

   static {
      // Builds both clients once, at class load.
      OkHttpClient.Builder defaultBuilder = new OkHttpClient.Builder();
      TimeUnit unit = TimeUnit.SECONDS;
      defaultBuilder.connectTimeout(15L, unit);
      defaultBuilder.readTimeout(20L, unit);
      defaultBuilder.callTimeout(35L, unit);
      defaultBuilder.followRedirects(false);
      defaultBuilder.followSslRedirects(false);
      defaultClient = defaultBuilder.build();
      OkHttpClient.Builder redirectBuilder = new OkHttpClient.Builder();
      redirectBuilder.connectTimeout(8L, unit);
      redirectBuilder.readTimeout(10L, unit);
      redirectBuilder.callTimeout(12L, unit);
      // Only this client sets retryOnConnectionFailure; the two clients also differ in their
      // three timeouts (8/10/12 s here against 15/20/35 s).
      redirectBuilder.retryOnConnectionFailure(true);
      redirectBuilder.followRedirects(false);
      redirectBuilder.followSslRedirects(false);
      redirectClient = redirectBuilder.build();
   }
}
