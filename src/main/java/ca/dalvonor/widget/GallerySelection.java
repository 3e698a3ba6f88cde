/*
 * Checks what a gallery pick is allowed to be and returns the URIs it produced. imagesOnly decides
 * whether a requested type filter names only images. read gathers URIs from both the clip data and
 * the single data field, removes duplicates in order, and enforces a count of 10 or 1. Each URI
 * passes through add, which throws on a disallowed source.
 */
package ca.dalvonor.widget;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;

final class GallerySelection {
  static boolean imagesOnly(String[] types) {
    if (types == null) return false;
    boolean accepted = false;
    for (String type : types) if (type != null)
      for (String part : type.split(",")) {
        String cleaned = part.trim().toLowerCase(Locale.ROOT);
        if (cleaned.isEmpty()) continue;
        // matches() tests the whole entry, so ".jpg" passes but "photo.jpg" does not.
        if (!cleaned.startsWith("image/") && !cleaned.matches("\\.(jpe?g|png|webp|gif|bmp|heic|heif|avif)")) return false;
        accepted = true;
      }
    return accepted;
  }

  static Uri[] read(Intent data, boolean multiple) throws IOException {
    // The ordered set keeps pick order and drops a URI that appears in both the clip data and
    // getData.
    LinkedHashSet<Uri> selected = new LinkedHashSet<>();
    if (data != null) { ClipData clip = data.getClipData();
      if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) add(selected, clip.getItemAt(i).getUri());
      add(selected, data.getData()); }
    if (selected.isEmpty()) throw new IOException("La galerie n’a retourné aucune photo. Réessaie avec une photo enregistrée sur le téléphone.");
    // With multiple set, 11 distinct photos throw; without it, any second photo throws.
    int limit = multiple ? 10 : 1;
    if (selected.size() > limit) throw new IOException(multiple ? "Choisis au maximum 10 photos à la fois." : "Choisis une seule photo dans ce formulaire.");
    return selected.toArray(new Uri[0]);
  }

  // Only content URIs from other providers are accepted; the app's own camera and print providers are rejected.
  private static void add(LinkedHashSet<Uri> target, Uri uri) throws IOException {
    if (uri == null) return;
    String authority = uri.getAuthority();
    if (!"content".equals(uri.getScheme()) || authority == null || authority.isEmpty()
        || authority.equals("ca.dalvonor.widget.camera") || authority.equals("ca.dalvonor.widget.print"))
      throw new IOException("Ce fichier ne provient pas d’une galerie autorisée.");
    target.add(uri);
  }
}
