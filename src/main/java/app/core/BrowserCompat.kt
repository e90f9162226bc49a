/*
 * Reads the browser history projection, its column indices and the bookmark column constants from
 * android.provider.Browser through reflection. Each property getter looks up a public static field
 * by name on every access, with no caching. It then casts the value to the expected type, and a
 * missing field surfaces as NoSuchFieldException.
 */
package app.core

import android.provider.Browser

class BrowserCompat {
    companion object {
        val historyProjection: Array<String>
            get() {
                // getField finds only public fields, and because the field is static the argument
                // passed to get is ignored.
                val field = Browser::class.java.getField("HISTORY_PROJECTION")
                return field.get(Browser::class.java) as Array<String>
            }

        val historyTitleIndex: Int
            get() {
                val field = Browser::class.java.getField("HISTORY_PROJECTION_TITLE_INDEX")
                return field.get(Browser::class.java) as Int
            }

        val historyUrlIndex: Int
            get() {
                val field = Browser::class.java.getField("HISTORY_PROJECTION_URL_INDEX")
                return field.get(Browser::class.java) as Int
            }

        val historyDateIndex: Int
            get() {
                val field = Browser::class.java.getField("HISTORY_PROJECTION_DATE_INDEX")
                return field.get(Browser::class.java) as Int
            }

        val historyVisitsIndex: Int
            get() {
                val field = Browser::class.java.getField("HISTORY_PROJECTION_VISITS_INDEX")
                return field.get(Browser::class.java) as Int
            }

        fun getBookmarkColumn(column: String): Any {
            // The nested class is loaded by its binary name, so an absent class throws
            // ClassNotFoundException, and callers must cast the returned value themselves.
            val browserBookmarkColumnsClass = Class.forName(Browser::class.java.name + "\$BookmarkColumns")
            val field = browserBookmarkColumnsClass.getField(column)
            return field.get(browserBookmarkColumnsClass)
        }
    }
}
