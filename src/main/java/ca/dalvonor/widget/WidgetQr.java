/*
 * Turns a photographed QR code into a project and photo reference: decode reads the QR text from a
 * pixel array, and parse checks that the text is an accepted scan link and pulls two query values
 * out of it. Both reject by throwing an Exception with a user-facing message.
 */
package ca.dalvonor.widget;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class WidgetQr {
    /**
     * Only QR codes are tried, with TRY_HARDER for a slower, fuller search; pixels must hold width
     * × height colour values. Only a not-found result becomes the friendly message, and other
     * decoder exceptions pass through.
     */
    static String decode(int[] pixels, int width, int height) throws Exception {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
            Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try { return new MultiFormatReader().decode(bitmap, hints).getText(); }
        catch (NotFoundException missing) {
            throw new Exception("QR non détecté. Rapproche-toi et photographie tout le carré.");
        }
    }

    static String[] parse(String text) throws Exception {
        URI uri = new URI(text.trim());
        // && binds tighter than ||, so the link must be https on the default port or 443 and be
        // either the first host with path /modulfab/ or the second host with path exactly /.
        boolean allowed = "https".equalsIgnoreCase(uri.getScheme())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && ("scan-host.example".equalsIgnoreCase(uri.getHost())
                && "/modulfab/".equals(uri.getPath())
                || "tracking-host.example"
                    .equalsIgnoreCase(uri.getHost()) && "/".equals(uri.getPath()));
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String part : uri.getRawQuery().split("&")) {
                String[] pair = part.split("=", 2);
                String key = URLDecoder.decode(pair[0], "UTF-8");
                // For a repeated key the first value wins, and a key without = maps to an empty
                // string.
                if (!query.containsKey(key)) query.put(key,
                    pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        String project = query.get("chantier"), photo = query.get("photo");
        // vue must be scan, chantier a lowercase slug of 1 to 100 characters, and photo either a
        // 36-character hex-and-dash id or drive: followed by 10 to 160 id characters; links with
        // user info are refused.
        if (!allowed || uri.getUserInfo() != null || !"scan".equals(query.get("vue"))
                || project == null || !project.matches("[a-z0-9-]{1,100}") || photo == null
                || !photo.matches("(?i)[0-9a-f]{8}-[0-9a-f-]{27}|drive:[A-Za-z0-9_-]{10,160}"))
            throw new Exception("Ce QR ne correspond pas à une photo de mesures Dé/axé.");
        return new String[] { project, photo };
    }
}
