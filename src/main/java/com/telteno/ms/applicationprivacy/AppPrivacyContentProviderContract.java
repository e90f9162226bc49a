/*
 * Holds the URIs and column names shared by the privacy provider and its clients. Each column
 * array lists, in row order, the columns of one kind of cursor the provider builds. The category
 * strings serve both as path segments for permission queries and as values of the rating type
 * column.
 */
package com.telteno.ms.applicationprivacy;

import android.net.Uri;
import android.provider.BaseColumns;

public class AppPrivacyContentProviderContract {

    /**
     * Private constructors on both classes keep these constant holders from being instantiated.
     */
    private AppPrivacyContentProviderContract() {}

    /**
     * Implementing BaseColumns supplies _ID, which every column array here puts first.
     */
    public static final class Ratings implements BaseColumns {
        public static final Uri RATINGS_URI = Uri
                .parse("content://com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider/ratings");

        public static final Uri ALL_URI = Uri.parse("content://com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider/all");

        public static final Uri DETAILS_URI = Uri.parse(
                "content://com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider/details");

        public static final Uri PERMISSIONS_URI = Uri.parse(
                "content://com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider/permissions");

        public static final String RATING_VALUE = "column_rating";

        public static final String RATING_VALUE_STRING = "column_rating_string";

        /**
         * Columns for rating counts: _id is the rating from 0 to 3, and RATING_VALUE is the number
         * of apps with that rating.
         */
        public static final String[] ratingColumns = {
                BaseColumns._ID,
                RATING_VALUE
        };

        /**
         * Columns for labelled counts: RATING_VALUE holds the rating, and RATING_VALUE_STRING
         * holds a display string that includes its count.
         */
        public static final String[] ratingWithStringColumns = {
                BaseColumns._ID,
                Ratings.RATING_VALUE,
                Ratings.RATING_VALUE_STRING,
        };

        public static final String APP_PACKAGENAME = "column_package_name";

        public static final String APP_LABEL = "column_application_name";

        public static final String APP_PERMISSION_COUNT = "column_application_permission_count";

        /**
         * Columns for one app row: package, label, rating, and how many permissions the app
         * requests.
         */
        public static final String[] appRatingColumns = {
                BaseColumns._ID,
                Ratings.APP_PACKAGENAME,
                Ratings.APP_LABEL,
                Ratings.RATING_VALUE,
                Ratings.APP_PERMISSION_COUNT
        };

        /**
         * These category keys end a permissions URI and fill RATING_TYPE in category rows.
         */
        public static final String RATING_CAT_KNOWS_LOCATION = "rating_cat_knows_location";
        public static final String RATING_CAT_READS_MESSAGES = "rating_cat_reads_messages";
        public static final String RATING_CAT_SEES_AND_LISTENS = "rating_cat_sees_and_listens";
        public static final String RATING_OTHER = "rating_other";

        public static final String RATING_TYPE = "column_rating_type";

        public static final String RATING_TYPE_STRING = "column_rating_type_string";

        public static final String RATING_TYPE_NAME = "column_rating_name";

        public static final String RATING_TYPE_DESCRIPTION = "column_rating_description";

        public static final String[] ratingTypeColumns = {
                BaseColumns._ID,
                Ratings.RATING_TYPE,
                Ratings.RATING_TYPE_STRING
        };

        /**
         * Columns for one permission: category key, display name and description.
         */
        public static final String[] ratingTypeDetailColumns = {
                BaseColumns._ID,
                Ratings.RATING_TYPE,
                Ratings.RATING_TYPE_NAME,
                Ratings.RATING_TYPE_DESCRIPTION
        };

        private Ratings() {
        }
    }

}
