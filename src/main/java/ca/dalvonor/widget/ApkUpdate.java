/*
 * Runs an APK update download on a background thread and publishes the result to the shared
 * Downloads collection. start checks the link with ApkDownload.allowed, takes the process-wide
 * busy flag, reads the WebView cookie for the link, then fetches into a cache file, checks package
 * name, version code, signers and requested version name, and copies the file into a pending
 * MediaStore entry that is published last. The finally block deletes the cache file, removes an
 * unpublished entry and releases the flag before the outcome is shown on the UI thread as a dialog
 * or, if the activity is closing, a toast.
 */
package ca.dalvonor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

final class ApkUpdate {
    /**
     * Set while a download thread runs; compareAndSet lets only one start call through until that
     * thread's finally clears it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    static boolean handles(String value) { return ApkDownload.allowed(value); }

    static void start(Activity activity, String value, String userAgent) {
        if (!handles(value)) return;
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(activity, "Mise à jour déjà en téléchargement.", Toast.LENGTH_LONG).show();
            return;
        }
        Context context = activity.getApplicationContext();
        // Read on the calling thread; a null or empty cookie makes fetch fail with a reconnect
        // message.
        String cookie = CookieManager.getInstance().getCookie(value);
        Toast.makeText(activity, "Téléchargement de Dé/axé… Garde l’application ouverte.", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            // These are assigned inside try so finally and the UI callback can tell how far the
            // work got.
            File temporary = null;
            Uri destination = null;
            String failure = null;
            String savedName = "";
            // Set once the download entry is confirmed; otherwise the entry is removed.
            boolean saved = false;
            try {
                temporary = File.createTempFile("modulfab-update-", ".apk", context.getCacheDir());
                ApkDownload.fetch(value, cookie, userAgent, temporary);
                PackageManager manager = context.getPackageManager();
                PackageInfo download = manager.getPackageArchiveInfo(temporary.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // The downloaded archive must parse, carry this app's package name, have a version
                // code not lower than the installed one, and have exactly the same set of signing
                // certificates; HashSet makes that comparison ignore order.
                if (download == null || !context.getPackageName().equals(download.packageName)
                        || download.getLongVersionCode() < installed.getLongVersionCode()
                        || download.signingInfo == null || installed.signingInfo == null
                        || !new HashSet<>(Arrays.asList(download.signingInfo.getApkContentsSigners()))
                            .equals(new HashSet<>(Arrays.asList(installed.signingInfo.getApkContentsSigners()))))
                    throw new IOException("La signature ou la version du fichier ne correspond pas à Dé/axé.");
                // Also rejects a file whose version name is below the version requested in the
                // link's query, for example 1.4 when v=1.5 was asked.
                if (!ApkDownload.meetsRequestedVersion(value, download.versionName))
                    throw new IOException("Le fichier reçu est plus ancien que la mise à jour demandée. Actualise l’application et réessaie.");
                // versionName has passed the numeric pattern check by now, so only digits and dots
                // sit between the prefix and the extension.
                savedName = "Deaxe-" + download.versionName + ".apk";
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, savedName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 hides the entry from other apps while it is being written.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                destination = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (destination == null) throw new IOException("Impossible d’enregistrer dans Téléchargements.");
                try (InputStream input = new FileInputStream(temporary);
                        OutputStream output = resolver.openOutputStream(destination)) {
                    if (output == null) throw new IOException("Stockage indisponible.");
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the file; anything other than exactly one updated
                // row counts as failure, so the entry gets deleted in finally.
                if (resolver.update(destination, values, null, null) != 1) throw new IOException("Enregistrement non confirmé.");
                saved = true;
            } catch (Exception error) {
                // IOException messages are already user-facing French text; any other exception,
                // such as a missing installed package, gets a generic message.
                failure = error instanceof IOException ? error.getMessage() : "Impossible de terminer le téléchargement. Réessaie depuis Dé/axé ou Chrome.";
            } finally {
                // The cache file is removed whether or not the copy succeeded.
                if (temporary != null) //noinspection ResultOfMethodCallIgnored
                    temporary.delete();
                if (destination != null && !saved) {
                    try { context.getContentResolver().delete(destination, null, null); } catch (Exception ignored) {}
                }
                // Released before the result is posted, so a new start can begin while the dialog
                // is still showing.
                busy.set(false);
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            String message = failure;
            String name = savedName;
            activity.runOnUiThread(() -> {
                // A dialog needs a live activity, so a closing one gets a toast through the
                // application context instead.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    Toast.makeText(context, message == null ? "Dé/axé téléchargé : ouvre " + name + " dans Mes fichiers → Téléchargements." : message, Toast.LENGTH_LONG).show();
                } else if (message != null) {
                    new AlertDialog.Builder(activity).setTitle("Mise à jour non téléchargée").setMessage(message).setPositiveButton("OK", null).show();
                } else {
                    new AlertDialog.Builder(activity).setTitle("Téléchargement terminé")
                        .setMessage("Ouvre " + name + " dans Téléchargements et confirme la mise à jour Android. Ne désinstalle pas Dé/axé.")
                        .setPositiveButton("Ouvrir Téléchargements", (dialog, choice) -> {
                            // Some devices have no activity for the Downloads view, so the toast
                            // tells the user where to look instead.
                            try { activity.startActivity(new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS)); }
                            catch (ActivityNotFoundException missing) { Toast.makeText(activity, "Ouvre Mes fichiers → Téléchargements.", Toast.LENGTH_LONG).show(); }
                        }).setNegativeButton("Plus tard", null).show();
                }
            });
        }, "modulfab-apk-download").start();
    }
}
