/*
 * Rates installed apps by the privacy-sensitive permissions they request. classifyApp sorts each
 * requested permission into messaging, location, media or other, and an app's rating is how many
 * of the first three categories appear, from 0 to 3. queryRatings scans installed packages,
 * skipping system apps and this app, and collects one AppRatingResult per package with a count per
 * rating, reporting each rating to tracking. getAppPermissions returns the sorted permission lists
 * of one package for detail views.
 */
package com.telteno.ms.applicationprivacy;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.DeviceCipherProvider;

public final class ApplicationPrivacyContentProviderUtility {

    /**
     * Fixed lookup sets, filled once when the class loads and only read after that.
     */
    private static Set<String> smsPermissions;
    private static Set<String> locationPermissions;
    private static Set<String> audioVideoPermissions;

    static {
        smsPermissions = new HashSet<String>(Arrays.asList(new String[] {
                "android.permission.READ_SMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.RECEIVE_MMS",
                "android.permission.READ_SOCIAL_STREAM"
        }));

        locationPermissions = new HashSet<String>(Arrays.asList(new String[] {
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
        }));

        audioVideoPermissions = new HashSet<String>(Arrays.asList(new String[] {
                "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA"
        }));

    }

    private ApplicationPrivacyContentProviderUtility() {}

    static RatingQueryResult queryAllRatings() {
        // A null filter means every eligible package is rated.
        return queryRatings(null);
    }

    static RatingQueryResult queryRatings(String filterByPackage) {

        String ownPackage = MobileSecurityApplication.getAppContext().getPackageName();

        PackageManager pm = MobileSecurityApplication.getAppContext().getPackageManager();

        List<PackageInfo> packages = null;

        packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        Set<AppRatingResult> appRatings = new HashSet<AppRatingResult>();

        int[] counts = new int[] { 0, 0, 0, 0 };

        for (PackageInfo pi : packages) {

            // search is true for packages to skip: system or updated system apps, this app itself
            // and, when filtering, every other package.
            boolean search = ((pi.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM |
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 ||
                    pi.packageName.equals(ownPackage) ||
                    (filterByPackage != null && !pi.packageName.equals(filterByPackage)));

            if (search) {
                continue;
            }

            ApplicationRatingResult currentRating = classifyApp(pi, null, null, null, null);

            // The rating counts the sensitive categories present: an app requesting READ_SMS and
            // CAMERA scores 1 + 0 + 1 = 2, so counts[2] goes up by one.
            int r = (currentRating.hasReadPermission ? 1 : 0)
                    + (currentRating.hasLocationPermission ? 1 : 0)
                    + (currentRating.hasMediaPermission ? 1 : 0);

            String appLabel = pm.getApplicationLabel(pi.applicationInfo).toString();

            String packageName = pi.packageName;

            // Sends a tracking event that carries the package name, encrypted with the device
            // cipher, together with the rating.
            TrackingHelper.getInstance().onEvent(33,
                    DeviceCipherProvider.getInstance(MobileSecurityApplication.getAppContext()).encryptString(packageName), r);

            counts[r] = counts[r] + 1;

            // This hash serves as the row _id in the provider and as the set hash; equality uses
            // the package name, so a repeated package is stored once.
            int id = packageName.hashCode();
            appRatings.add(new AppRatingResult(id, packageName, appLabel, r,
              currentRating.requestedPermissionCount));

            if (filterByPackage != null) {
                // With a filter only one package can match, so the scan stops after rating it.
                break;
            }
        }

        // counts has four entries indexed by rating, and they sum to the number of apps rated.
        return new RatingQueryResult(appRatings, counts);
    }

    static AppPermissionsResult getAppPermissions(String packageName) {

        PackageManager pm = MobileSecurityApplication.getAppContext()
                .getPackageManager();

        PackageInfo pi = null;

        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            ArrayList<String> sms = new ArrayList<String>();
            ArrayList<String> location = new ArrayList<String>();
            ArrayList<String> medias = new ArrayList<String>();
            ArrayList<String> others = new ArrayList<String>();
            classifyApp(pi, sms, location, medias, others);
            
            return new AppPermissionsResult(sms, location, medias, others);

        } catch (PackageManager.NameNotFoundException e) {
            // For an unknown package the stack trace is printed and null is returned, which
            // callers treat as no data.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Puts each requested permission in the first matching set, checked in the order messaging,
     * location, media, and otherwise in other. Each list is filled only when non-null, so
     * queryRatings passes nulls to get just the flags. permissionCount counts every requested
     * entry, including those in no sensitive set, and is 0 when the package requests none.
     */
    private static ApplicationRatingResult classifyApp(PackageInfo info,
      List<String> sms, List<String> location, List<String> medias, List<String> others) {

        boolean readsMessages = false;
        boolean knowsLocation = false;
        boolean listensOrSees = false;
        final int permissionCount = (info.requestedPermissions != null) ? info.requestedPermissions.length : 0;

        
        if(info.requestedPermissions != null) {
            List<String> permissions = Arrays.asList(info.requestedPermissions);
            
            for (final String s : permissions) {
                
                final boolean isSMS = smsPermissions.contains(s);
                
                if (isSMS) {
                    readsMessages = true;
                    if(sms != null)
                        sms.add(s);
                } else {
                    
                    boolean isLocation = locationPermissions.contains(s);
                    
                    if (isLocation) {
                        knowsLocation = true;
                        if(location != null)
                            location.add(s);
                    } else {
                        
                        boolean isMedia = audioVideoPermissions.contains(s);
                        if (isMedia) {
                            listensOrSees = true;
                            if(medias != null)
                                medias.add(s);
                        } else {
                            if (others != null) {
                                others.add(s);
                            }
                        }
                    }
                }
            }
        }
        
        return new ApplicationRatingResult(readsMessages, knowsLocation, listensOrSees, permissionCount);
    }

    static class AppPermissionsResult {
        List<String> smsPermissions;
        List<String> locationPermissions;
        List<String> mediaPermissions;
        List<String> otherPermissions;

        public AppPermissionsResult(List<String> sms, List<String> location, List<String> media,
          List<String> other) {
            smsPermissions = sms;
            locationPermissions = location;
            mediaPermissions = media;
            otherPermissions = other;
        }
    }

    /**
     * countsByRating has four entries, one for each rating from 0 to 3.
     */
    static class RatingQueryResult {
        Set<AppRatingResult> apps;
        final int[] countsByRating;

        public RatingQueryResult(Set<AppRatingResult> apps, int[] counts) {
            this.apps = apps;
            countsByRating = counts;
        }
    }

    static class AppRatingResult {
        String packageName;
        String label;
        int rating;
        int id;
        int permissionCount;

        AppRatingResult(int id, String packageName, String label, int rating, int permissionCount) {
            this.packageName = packageName;
            this.label = label;
            this.rating = rating;
            this.id = id;
            this.permissionCount = permissionCount;
        }

        /**
         * Returns the id, which queryRatings sets to the package name's hash, so equal package
         * names land in the same bucket.
         */
        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public boolean equals(Object object) {

            if (this == object)
                return true;

            if (object == null)
                return false;

            if (getClass() != object.getClass())
                return false;

            AppRatingResult other = (AppRatingResult) object;

            if (packageName == null) {
                if (other.packageName != null)
                    return false;
            } else if (!packageName.equals(other.packageName))
                return false;

            return true;
        }
    }

    /**
     * Flags for the three sensitive categories plus the total number of requested permissions, as
     * returned by classifyApp.
     */
    static class ApplicationRatingResult {
        boolean hasReadPermission = false;
        boolean hasLocationPermission = false;
        boolean hasMediaPermission = false;
        int requestedPermissionCount;

        public ApplicationRatingResult(boolean readPerm, boolean locationPerm, boolean mediaPerm,
          int permissionCount) {
            hasReadPermission = readPerm;
            hasLocationPermission = locationPerm;
            hasMediaPermission = mediaPerm;
            requestedPermissionCount = permissionCount;
        }
    }
}
