/*
 * Checks HTTPS hostnames by handing each call to the platform's default HostnameVerifier, so its
 * answer is whatever that verifier decides.
 */
package app.stats;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kotlin.Lazy;

public final class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        Lazy instance = ConfigUpdater.defaultInstance;
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
