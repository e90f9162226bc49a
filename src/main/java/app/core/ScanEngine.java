/*
 * Turns files into scan targets and turns server-scored hash lists into verdicts. createTarget
 * picks a ScanTarget subtype, and collectHashes gathers the hashes to look up for an APK. evaluate
 * maps the returned ScanItem scores to a ScannerService result, and applyVerdict writes a
 * detection name and severity into the Infection. Scores 0–9 and 101 mean clean, 10–89 a
 * potentially unwanted app, and 90–100 malware. Score 2 additionally marks an entry tied to a
 * signing certificate and permission patterns.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ufo.Infection;
import com.google.android.gms.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class ScanEngine {

    /**
     * Pairs a verdict with a level saying whether it came from a score-101 entry, a scanbox entry,
     * or neither.
     */
    public static final class ScanResult {
        public enum ResultLevel {
            NORMAL(1),
            _101(2),
            SCANBOX(3);

            public final int code;

            ResultLevel(int code) {
                this.code = code;
            }
        };

        public final ScannerService.ScanResult verdict;
        public final ResultLevel level;

        public ScanResult(ScannerService.ScanResult verdict, ResultLevel level) {
            this.verdict = verdict;
            this.level = level;
        }
    }

    public SettingsClient client;

    public ScanEngine() { }

    /**
     * Fails fast on a null URL or auth client, with the parameter name as the message. Settings
     * persist in a PrefStore keyed by a fixed identifier string.
     */
    public ScanEngine(Context context, String cosmosUrl, AuthProvider ccrClient, String userAgent) {
        if (cosmosUrl == null)
            throw new NullPointerException("cosmosUrl");
        if (ccrClient == null)
            throw new NullPointerException("ccrClient");

        final String guid = "053c11b8-30ee-4ce6-bfc0-2b3cd6c3d011";
        final PrefStore<SettingsClient.SettingsKey> prefStore = new PrefStore<SettingsClient.SettingsKey>(context, guid);
        final TlsConnectionFactory tlsFactory = TlsConnectionFactory.getInstance();

        client = new SettingsClient(cosmosUrl, ccrClient, prefStore, tlsFactory,
                                    userAgent, new R.aux());
    }

    protected static ScanTarget createTarget(File file, boolean autos, List<ScanDefinition> sDefs) {

        if (sDefs != null) {
            sDefs.size();
            file.getPath();
            for (Object addy : sDefs) {
            }
        }

        // With autos set, only an existing, readable regular file gets a target. The DEX check
        // runs before the APK check, and other file types go to FileTypes only when scan
        // definitions exist.
        if (autos) {
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                return null;
            }

            if (FileTypes.isDexFile(file)) {
                return new DexFile(file);
            }

            if (FileTypes.isApk(file)) {
                // skipSignatures is the inverse of FileTypes.shouldCheckSignatures.
                return new ApkFile(file, !FileTypes.shouldCheckSignatures(file));
            }

            if (sDefs == null || sDefs.size() <= 0) {
                return null;
            }

            return FileTypes.createTarget(file, sDefs);
        }

        // Without autos, the file is treated as an APK whatever its content.
        return new ApkFile(file, !FileTypes.shouldCheckSignatures(file));
    }

    /**
     * Collects the file's own hash first, then, unless skipSignatures is set, certificate hashes
     * and manifest digests. The 512 check runs before each addition in both loops, so the list
     * never exceeds 512 items. For example, with the file hash plus 600 candidates, only 511 more
     * are added.
     */
    public static ArrayList<ScanItem> collectHashes(ApkFile apkFile) {
        ArrayList<ScanItem> result = new ArrayList<ScanItem>();

        String fileHash = apkFile.getSha1();
        if (fileHash != null) {
            result.add(new ScanItem(fileHash));
        }

        if (apkFile.skipSignatures) {
            return result;
        }

        Set<ApkFile.SignatureInfo> signatureSet = apkFile.loadSignatures();
        if (signatureSet != null) {
            for (Iterator<ApkFile.SignatureInfo> it = signatureSet.iterator();
                    it.hasNext() && result.size() < 512; ) {
                ApkFile.SignatureInfo signatureInfo = it.next();
                result.add(new ScanItem(signatureInfo.hash));
            }
        }

        Set<String> shaDigests = apkFile.readDigests();
        if (shaDigests != null) {
            for (Iterator<String> it = shaDigests.iterator();
                    it.hasNext() && result.size() < 512; ) {
                String hash = it.next();
                result.add(new ScanItem(hash));
            }
        }

        return result;
    }

    /**
     * Only package and script targets are judged. A null target or list, or any other type such as
     * a DEX target, gives UNKNOWN.
     */
    public static ScanResult evaluate(ScanTarget apkFile, List<ScanItem> obligations, Infection result) {
        if (apkFile == null || obligations == null) {
            return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ResultLevel.NORMAL);
        }

        if (apkFile.getType() == ScanTarget.ScanTargetType.PACKAGE_TYPE) {
            return evaluatePackage((ApkFile) apkFile, obligations, result);
        }

        if (apkFile.getType() == ScanTarget.ScanTargetType.SCRIPT_TYPE) {
            return evaluateHashes(obligations, result);
        }

        return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ResultLevel.NORMAL);
    }

    /**
     * The first item whose score falls in a known band decides, in list order. Items outside every
     * band, such as -1 or 150, are skipped. For example, scores [-1, 50, 95] give INFECTED_PUA
     * because 50 comes before 95.
     */
    private static ScanResult evaluateHashes(List<ScanItem> obligations, Infection result) {
        for (ScanItem obligation : obligations) {
            if (obligation.score >= 90 && obligation.score <= 100) {
                ScanEngine.applyVerdict(result, obligation.sha1, obligation.details, true);
                return new ScanResult(ScannerService.ScanResult.INFECTED, ScanResult.ResultLevel.NORMAL);
            }

            if (obligation.score >= 10 && obligation.score <= 89) {
                ScanEngine.applyVerdict(result, obligation.sha1, obligation.details, false);
                return new ScanResult(ScannerService.ScanResult.INFECTED_PUA, ScanResult.ResultLevel.NORMAL);
            }

            if (obligation.score == 101 || (obligation.score >= 0 && obligation.score <= 9)) {
                return new ScanResult(ScannerService.ScanResult.CLEAN, ScanResult.ResultLevel.NORMAL);
            }
        }
        return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ResultLevel.NORMAL);
    }

    private static ScanResult evaluatePackage(ApkFile apkFile, List<ScanItem> obligations, Infection result) {
        // Pre-processing
        for (ScanItem obligation : obligations) {
            // A score-2 entry whose sha1 is not one of this APK's certificate hashes is downgraded
            // to 0, so later stages treat it as an ordinary clean-band entry.
            if (obligation.score != 2) {
                continue;
            }
            if (!apkFile.matchesSignature(obligation.sha1)) {
                obligation.score = 0;
            }
        }

        int score;
        for (ScanItem obligation : obligations) {
            // Only the first entry that matchesSha1 accepts is classified. If that entry's score
            // is outside every band, such as -1, the break below ends this stage.
            if (!apkFile.matchesSha1(obligation.sha1)) {
                continue;
            }

            score = obligation.score;
            // Score 101 is checked before scanbox, so it always yields the _101 level.
            if ((score >= 0 && score <= 9) || score == 101) {
                if (score == 101) {
                    return new ScanResult(ScannerService.ScanResult.CLEAN,
                                          ScanResult.ResultLevel._101);
                }

                if (obligation.scanbox) {
                    return new ScanResult(ScannerService.ScanResult.CLEAN,
                                          ScanResult.ResultLevel.SCANBOX);
                }

                return new ScanResult(ScannerService.ScanResult.CLEAN,
                                      ScanResult.ResultLevel.NORMAL);
            }

            if (score >= 90 && score <= 100) {
                ScanEngine.applyVerdict(result, obligation.sha1, obligation.details, true);
                return new ScanResult(ScannerService.ScanResult.INFECTED,
                                      obligation.scanbox ? ScanResult.ResultLevel.SCANBOX :
                                                           ScanResult.ResultLevel.NORMAL);
            }

            if (score >= 10 && score <= 89) {
                ScanEngine.applyVerdict(result, obligation.sha1, obligation.details, false);
                return new ScanResult(ScannerService.ScanResult.INFECTED_PUA,
                                      obligation.scanbox ? ScanResult.ResultLevel.SCANBOX :
                                                           ScanResult.ResultLevel.NORMAL);
            }
            break;
        }

        boolean allow = true;
        boolean skipped = true;
        // Every entry whose sha1 is a certificate hash must be a score-2 rule whose permission
        // patterns all miss. Only then, and only if at least one such entry exists, is the APK
        // clean. Any other score on a certificate hash fails permissionMatches and sends control
        // to the fallbacks.
        for (ScanItem obligation : obligations) {
            if (!apkFile.matchesSignature(obligation.sha1)) {
                continue;
            }

            skipped = false;
            if (!permissionMatches(obligation.score, apkFile.getPermissions(), obligation.permissionsJson)) {
                allow = false;
                break;
            }
        }
        if (allow && !skipped)
            return new ScanResult(ScannerService.ScanResult.CLEAN,
                                  ScanResult.ResultLevel.NORMAL);

        // The fallbacks scan all entries, whether or not they match this APK. They take the first
        // malware band, then any negative score, then the first PUA band.
        for (ScanItem obligation : obligations) {
            score = obligation.score;
            if (score >= 90 && score <= 100) {
                ScanEngine.applyVerdict(result, obligation.sha1, obligation.details, true);
                return new ScanResult(ScannerService.ScanResult.INFECTED,
                                      obligation.scanbox ? ScanResult.ResultLevel.SCANBOX :
                                                           ScanResult.ResultLevel.NORMAL);
            }
        }

        for (ScanItem obligation : obligations) {
            if (obligation.score < 0) {
                return new ScanResult(ScannerService.ScanResult.UNKNOWN_PARTIAL,
                                      obligation.scanbox ? ScanResult.ResultLevel.SCANBOX :
                                                           ScanResult.ResultLevel.NORMAL);
            }
        }


        for (ScanItem obligation : obligations) {
            score = obligation.score;
            if (score >= 10 && score <= 89) {
                ScanEngine.applyVerdict(result, obligation.sha1, obligation.details, false);
                return new ScanResult(ScannerService.ScanResult.INFECTED_PUA,
                                      obligation.scanbox ? ScanResult.ResultLevel.SCANBOX :
                                                           ScanResult.ResultLevel.NORMAL);
            }
        }

        return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ResultLevel.NORMAL);
    }

    // Fails when any requested permission matches one of the listed patterns.
    private static boolean permissionMatches(int score, Set<String> permissions, String permissionsJson) {
        // Entries with any score other than 2 always fail. An empty pattern list, or an APK with
        // no known permissions, passes. Patterns are lowercased and used as regular expressions
        // against normalized names, so "read_.*" fails an APK that requests
        // android.permission.READ_CONTACTS. Malformed JSON fails.
        if (score != 2) {
            return false;
        }

        if (TextUtils.isEmpty(permissionsJson)) {
            return true;
        }

        if (permissions == null) {
            return true;
        }

        if (permissions.isEmpty()) {
            return true;
        }

        try {
            JSONArray permissionList = new JSONArray(permissionsJson);

            for (int i = 0; i < permissionList.length(); i++) {
                String desiredPermission = permissionList.get(i).toString().toLowerCase();
                if (TextUtils.isEmpty(desiredPermission)) {
                    continue;
                }

                boolean found = false;
                for (String realPermission : permissions) {
                    if (normalizePermission(realPermission).matches(desiredPermission)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    return false;
                }
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Lowercases the name and strips the 19-character "android.permission." prefix.
     * "android.permission.INTERNET" becomes "internet", while "custom.permission.FOO" becomes
     * "custom.permission.foo".
     */
    private static String normalizePermission(String permission) {
        String permission2 = permission.toLowerCase();
        try {
            if (permission2.startsWith("android.permission.")) {
                permission2 = permission2.substring(19);
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return permission2;
    }

    /**
     * Writes a detection name and a severity into result: 1 for malware, 2 otherwise. A [sha1]
     * placeholder in any letter case is replaced by the first 10 characters of sha1, so sha1 needs
     * at least 10. If any bracketed text remains, or details are empty, a generic name is used
     * instead, such as "Trojan:Android/Generic.0123456789!Online" for a malware hit.
     */
    public static void applyVerdict(Infection result, String sha1, String details, boolean malware) {
        if (details != null) {
            details = details.trim();
        }

        if (details != null && !"".equals(details)) {
            details = details.replaceAll("\\[[sS][hH][aA]1\\]", sha1.substring(0, 10));
            if (details.matches(".*\\[.*\\].*")) {
                details = null;
            }
        }

        if (details == null || "".equals(details)) {
            String fmt;
            if (malware) {
                fmt = "Trojan:Android/Generic.[sha1]!Online";
            } else {
                fmt = "Application:Android/Generic.[sha1]!Online";
            }
            details = fmt.replaceAll("\\[[sS][hH][aA]1\\]", sha1.substring(0, 10));
        }

        int severity;
        if (malware) {
            severity = 1;
        } else {
            severity = 2;
        }

        result.details = details;
        result.severity = severity;
    }

}
