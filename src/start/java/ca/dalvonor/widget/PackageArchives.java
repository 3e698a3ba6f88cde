/*
 * Host stand-in for the device's package archive parser: getPackageArchiveInfo answers a package
 * file's name and versions, read by Robolectric's package parser, and its signers, verified by
 * apksig's ApkVerifier; null for a file that does not parse or verify.
 */
package ca.dalvonor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageParser;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageArchives extends ShadowApplicationPackageManager {
  @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    try {
      ApkVerifier.Result verified = new ApkVerifier.Builder(new File(path)).build().verify();
      if (!verified.isVerified()) return null;
      PackageParser.Package parsed = ShadowPackageParser.callParsePackage(new File(path).toPath());
      PackageInfo info = new PackageInfo();
      info.packageName = parsed.packageName;
      info.setLongVersionCode(parsed.getLongVersionCode());
      info.versionName = parsed.mVersionName;
      info.signingInfo = signedBy(verified.getSignerCertificates());
      return info;
    } catch (Exception broken) {
      return null;
    }
  }

  /** The signing info of a package signed with those certificates. */
  static SigningInfo signedBy(List<X509Certificate> certificates) throws Exception {
    Signature[] signers = new Signature[certificates.size()];
    for (int index = 0; index < signers.length; index++) signers[index] = new Signature(certificates.get(index).getEncoded());
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(signers);
    return info;
  }
}
