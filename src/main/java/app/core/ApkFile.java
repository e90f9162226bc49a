/*
 * Represents an APK under scan and lazily gathers what the verdict logic needs from it: package
 * metadata from PackageManager archive parsing, the hashes of its signing certificates, and
 * SHA1-Digest values from the JAR manifest. Each piece is loaded on first request and cached in a
 * field, and infoMissing and digestFailed stop repeated work once a lookup has run. readDigests
 * depends on the signature set: it loads the set first and gives up when none can be read.
 * ScanEngine drives these through collectHashes and evaluatePackage.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ApkFile extends ScanTarget {

    /**
     * Set once readDigests has run, whether or not it succeeded, so later calls just return the
     * cached sha1Digests.
     */
    private boolean digestFailed = false;
    /**
     * True when the last loadPackageInfo got no parsable archive info, so the lazy getters stop
     * retrying.
     */
    public boolean infoMissing = false;
    /**
     * When true, ScanEngine.collectHashes sends only the file hash and leaves out the signature
     * and manifest digests.
     */
    public final boolean skipSignatures;
    private Set<String> sha1Digests;
    private Set<SignatureInfo> signatureSet;
    public String label;
    private String packageName;
    public String versionName;
    private String installer;
    private Set<String> permissions;
    /**
     * Core entries whose manifest digests readDigests takes first when they are present, before
     * lib/ entries fill the remaining room.
     */
    private static final String[] REQUIRED_ENTRIES = {
            "AndroidManifest.xml",
            "classes.dex",
            "resources.arsc"
    };

    public ApkFile(File file) {
        super(file);
        this.sha1Digests = null;
        this.signatureSet = null;
        this.packageName = null;
        this.skipSignatures = false;
    }

    public ApkFile(File file, boolean skipSignatures) {
        super(file);
        this.sha1Digests = null;
        this.signatureSet = null;
        this.packageName = null;
        this.skipSignatures = skipSignatures;
    }

    @Override
    public final int getType() {
        return ScanTarget.ScanTargetType.PACKAGE_TYPE;
    }

    /**
     * Loads package info on the first call. After a failed load, infoMissing keeps this returning
     * null without another PackageManager lookup.
     */
    public final String getPackageName() {
        if (this.packageName == null && !this.infoMissing) {
            this.loadPackageInfo();
        }
        return this.packageName;
    }

    public final String getInstaller() {
        if (this.installer == null && !this.infoMissing) {
            this.loadPackageInfo();
        }
        return this.installer;
    }

    /**
     * When the archive requests no permissions, the field stays null while infoMissing is false,
     * so each call repeats loadPackageInfo and still returns null.
     */
    public final Set<String> getPermissions() {
        if (this.permissions == null && !this.infoMissing) {
            this.loadPackageInfo();
        }
        return this.permissions;
    }

    /**
     * Parses the archive file itself rather than querying installed packages, so it also works for
     * APKs that are not installed.
     */
    public final void loadPackageInfo() {
        boolean success = false;
        String apkPath = this.file.getAbsolutePath();
        PackageManager pm = ScannerService.getContext().getPackageManager();
        if (pm != null) {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 4096);
            if (packageInfo != null) {
                success = true;
                this.packageName = packageInfo.packageName;
                this.versionName = packageInfo.versionName;
                // Pointing both source dirs at the archive lets loadLabel read the label from the
                // APK's own resources, which an uninstalled file otherwise has no path to.
                packageInfo.applicationInfo.sourceDir = apkPath;
                packageInfo.applicationInfo.publicSourceDir = apkPath;
                this.label = packageInfo.applicationInfo.loadLabel(pm).toString();

                final String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    permissions = new HashSet<String>();
                    for (final String permission : requestedPermissions) {
                        permissions.add(permission);
                    }
                }

                // getInstallerPackageName throws IllegalArgumentException for a package that is
                // not installed, which gives "NotInstalled". An installed package with no recorded
                // installer gives "Unknown".
                try {
                    this.installer = pm.getInstallerPackageName(this.packageName);
                    if (this.installer == null) {
                        this.installer = "Unknown";
                    }
                } catch (IllegalArgumentException e) {
                    this.installer = "NotInstalled";
                }

            }
        }

        // This is also reached when the PackageManager is null, which leaves every field
        // untouched.
        this.infoMissing = !success;
    }

    /**
     * Reports whether sha1 equals the hash of any signing certificate, ignoring case, so "AB12"
     * matches a stored "ab12". A null input or an unreadable signature set gives false.
     */
    protected final boolean matchesSignature(String sha1) {
        if (sha1 == null) {
            return false;
        }

        if (signatureSet == null) {
            if (loadSignatures() == null) {
                return false;
            }
        }

        for (final SignatureInfo signatureInfo : signatureSet) {
            if (sha1.equalsIgnoreCase(signatureInfo.hash)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a set of at most 512 hex digests from the JAR manifest, covering the three core
     * entries plus lib/ files. It needs an AndroidManifest.xml entry and a readable signature set.
     * Without them it marks failure and returns sha1Digests as it stands, which is null if it was
     * never built.
     */
    protected final Set<String> readDigests() {
        if (digestFailed || this.digestFailed) {
            return this.sha1Digests;
        }

        getSha1();

        JarFile jar = null;
        try {
            jar = new JarFile(this.file);
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");

            boolean manifestFound = entry != null;
            if (!manifestFound) {
                this.digestFailed = true;
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (IOException e) {
                    }
                }
                return this.sha1Digests;
            }

            // Signatures are loaded here, so an archive whose certificates cannot be read yields
            // no digest set at all.
            if (this.signatureSet == null) {
                loadSignatures();
            }

            if (this.signatureSet == null) {
                this.digestFailed = true;
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (IOException e) {
                    }
                }
                return this.sha1Digests;
            }

            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Map<String, Attributes> map = manifest.getEntries();

                sha1Digests = new HashSet<String>();
                for (int idx = 0; idx < REQUIRED_ENTRIES.length; ++idx) {
                    Attributes attribs = map.get(REQUIRED_ENTRIES[idx]);
                    if (attribs != null) {
                        // The manifest holds each digest in Base64. Converting it to hex lets it
                        // be compared against the other hex hashes.
                        String hash = Digests2.hexFromBase64(attribs.getValue("SHA1-Digest"));
                        sha1Digests.add(hash);

                        map.remove(REQUIRED_ENTRIES[idx]);
                    }
                }
                
                // The size check runs before each step, so the set stops growing at 512 even when
                // more lib/ entries remain. Entries outside lib/ are ignored.
                for (Iterator<Entry<String,Attributes>> it = map.entrySet().iterator();
                        it.hasNext() && (sha1Digests.size() < 512); ) {

                    Entry<String,Attributes> entry2 = it.next();

                    if (entry2.getKey().startsWith("lib/")) {
                        Attributes a = entry2.getValue();
                        String hash = Digests2.hexFromBase64(a.getValue("SHA1-Digest"));
                        this.sha1Digests.add(hash);
                    }
                }
            }
        } catch (NegativeArraySizeException e) {
            this.digestFailed = true;
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e2) {
                }
            }
        } catch (IOException e) {
            this.digestFailed = true;
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e2) {
                }
            }
        } catch (Exception e) {
            this.digestFailed = true;
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e2) {
                }
            }
        } finally {
            // This finally block runs on every path, including success, so digestFailed ends true
            // after any call and the jar is closed even if a catch block already closed it.
            this.digestFailed = true;
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                }
            }
        }

        return this.sha1Digests;
    }

    /**
     * Reads the archive's signing certificates once and caches them as SignatureInfo entries. Each
     * entry holds a hash from Digests2.sha1Bytes and the Base64 of the raw certificate, written
     * without line breaks. If the archive yields no signatures, the field stays null and the next
     * call tries again.
     */
    public final Set<SignatureInfo> loadSignatures() {
        if (signatureSet == null) {
            PackageManager pm = ScannerService.getContext().getPackageManager();
            if (pm != null) {
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0x40);
                if (pkgInfo != null) {
                    this.signatureSet = null;
                    if (pkgInfo.signatures != null) {
                        this.signatureSet = new HashSet<SignatureInfo>(pkgInfo.signatures.length);
                        for (Signature signature : pkgInfo.signatures) {
                            byte[] signatureBytes = signature.toByteArray();
                            signatureSet.add(
                                new SignatureInfo(Digests2.sha1Bytes(signatureBytes),
                                                  Base64.encodeToString(signatureBytes, Base64.NO_WRAP)));
                        }
                    }
                }
            }
        }

        return signatureSet;
    }

    /**
     * Pairs a certificate hash with its Base64 encoding and keeps the ApkFile it came from. It
     * does not override equals, so the HashSet in loadSignatures compares entries by identity.
     */
    public final class SignatureInfo {
        public final String hash;
        public final String signature;
        private ApkFile owner;

        public SignatureInfo(String hash, String signature) {
            this.owner = ApkFile.this;
            this.hash = hash;
            this.signature = signature;
        }
    }

}
