/*
 * Validates update links against one fixed https host and two APK paths, compares a downloaded
 * version name with the minimum version carried in the link's query, and streams the APK to a file
 * under a size cap. fetch calls allowed before any network access, and meetsRequestedVersion calls
 * it again before parsing the query, so both rely on its query pattern. The only shared value is
 * MAX_BYTES, which fetch applies both to the declared length and to the bytes actually read.
 */
package ca.dalvonor.widget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/** Bounded in-app fetch for the fixed Dé/axé APK update path. */
final class ApkDownload {
    /**
     * Upper bound of 50 MiB (52,428,800 bytes), enforced on the Content-Length header and on the
     * running byte count.
     */
    static final long MAX_BYTES = 50L * 1024 * 1024;

    /**
     * Accepts only an exact https URL with no explicit port, user info or fragment, one of two raw
     * paths, and either no query or a query such as v=2.10.3 with two to four numeric parts; v=1
     * alone fails because at least one dot is required. Any parse error, including a null value,
     * yields false.
     */
    static boolean allowed(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                && "updates.example".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null
                && uri.getFragment() == null
                && ("/modulfab/widget/ModulfabWidget.apk".equals(uri.getRawPath())
                    || "/app/widget/ModulfabWidget.apk".equals(uri.getRawPath()))
                && (uri.getRawQuery() == null || uri.getRawQuery().matches("v=[0-9]{1,4}(\\.[0-9]{1,4}){1,3}"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true when actual is at least the version in the link's query, or when the link has
     * no query; false for an unallowed link or an actual value that is not two to four
     * dot-separated numbers.
     */
    static boolean meetsRequestedVersion(String value, String actual) {
        if (!allowed(value) || actual == null || !actual.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}")) return false;
        try {
            String requested = new URI(value).getRawQuery();
            if (requested == null) return true;
            // substring(2) drops the v= prefix, which allowed has already guaranteed is present.
            String[] expected = requested.substring(2).split("\\.");
            String[] effective = actual.split("\\.");
            // Missing parts count as zero, so requested 1.2 against actual 1.2.1 reaches index 2
            // with minimum 0 and current 1 and returns true, while actual 1.1.9 stops at index 1
            // with 1 below 2 and returns false.
            for (int i = 0; i < Math.max(expected.length, effective.length); i++) {
                int minimum = i < expected.length ? Integer.parseInt(expected[i]) : 0;
                int current = i < effective.length ? Integer.parseInt(effective[i]) : 0;
                // The first differing part decides; fully equal versions fall through to true.
                if (current != minimum) return current > minimum;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requires an allowed link and a non-empty session cookie, then writes the response body to
     * output; on any failure the partial file is deleted and the error rethrown.
     */
    static void fetch(String value, String cookie, String userAgent, File output) throws IOException {
        if (!allowed(value)) throw new IOException("Lien de mise à jour non autorisé.");
        if (cookie == null || cookie.isEmpty()) throw new IOException("Reconnecte-toi dans Dé/axé, puis réessaie la mise à jour.");
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        try {
            // Redirects are not followed, so only the URL checked by allowed is contacted; a 3xx
            // answer ends in the non-200 error below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
                throw new IOException("Connexion refusée. Reconnecte-toi dans Dé/axé, puis réessaie.");
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("Téléchargement indisponible (" + code + "). Réessaie plus tard.");
            String contentType = connection.getContentType();
            // Only the media type before any ';' parameter is compared, case-insensitively, so
            // "application/octet-stream; charset=binary" passes.
            if (contentType == null || (!contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/vnd.android.package-archive")
                    && !contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/octet-stream")))
                throw new IOException("Le serveur n’a pas renvoyé un fichier APK.");
            // This is -1 when the server sends no length, in which case only the streaming cap
            // applies and the final length check is skipped.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_BYTES) throw new IOException("Fichier trop volumineux.");
            // The first four bytes are read up front so the ZIP local-header magic P, K, 3, 4 can
            // be checked before anything else is written; read may return fewer bytes than asked,
            // hence the loop.
            byte[] signature = new byte[4];
            try (InputStream input = connection.getInputStream();
                    OutputStream out = new FileOutputStream(output)) {
                int have = 0;
                while (have < 4) {
                    int read = input.read(signature, have, 4 - have);
                    if (read < 0) throw new IOException("Téléchargement incomplet.");
                    have += read;
                }
                if (signature[0] != 'P' || signature[1] != 'K' || signature[2] != 3 || signature[3] != 4)
                    throw new IOException("Fichier APK invalide.");
                out.write(signature);
                long total = 4;
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // The count is checked before writing, so the file on disk never grows past
                    // MAX_BYTES.
                    if (total > MAX_BYTES) throw new IOException("Fichier trop volumineux.");
                    out.write(buffer, 0, read);
                }
                // Catches truncated transfers when the server declared a length.
                if (declared >= 0 && total != declared) throw new IOException("Téléchargement incomplet. Réessaie.");
            }
        } catch (Throwable failure) {
            // Catching Throwable and rethrowing it still lets the method declare only IOException;
            // the partial file is removed so callers never see a half-written APK.
            connection.disconnect();
            //noinspection ResultOfMethodCallIgnored
            output.delete();
            throw failure;
        }
        // The success path disconnects here because the catch block only handles the failure path.
        connection.disconnect();
    }
}
