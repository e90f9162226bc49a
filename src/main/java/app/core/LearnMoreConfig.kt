/*
 * Gathers static helpers around an Executor whose execute posts each command to the main thread
 * through DefaultTaskExecutor's current delegate. The helpers check a permission together with its
 * app op, build a validated language tag from the device locale, call platform methods through
 * reflection, and extract jar entries under a prefix into a directory while keeping every output
 * inside it. Others copy rows between SQLite tables, encrypting chosen columns, and encrypt the
 * matching arguments of a where clause. The Parcel writers share one sequence: write a field
 * header with a zero length, remember the position, write the payload, seek back four bytes to
 * patch in the payload size, then return to the end; nothing else may write to the parcel in
 * between.
 */
package app.core

import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.http.SslCertificate
import android.net.wifi.WifiConfiguration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.BulletSpan
import android.view.ContextMenu
import android.view.Menu
import android.webkit.CookieManager
import android.webkit.WebView

import com.telteno.ms.engine.MobileSecurityApplication

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.Collections
import java.util.Enumeration
import java.util.Locale
import java.util.Vector
import java.util.concurrent.Executor
import java.util.jar.JarFile
import java.util.zip.ZipEntry

import junit.framework.Assert

class LearnMoreConfig internal constructor() : Executor {
    companion object {
        /**
         * Returns 0 when granted, -1 when checkPermission reports denied or no package can be
         * found for the uid, and -2 when the permission is held but the app op mapped to it does
         * not return 0; permissions without a mapped op skip the op check.
         */
        fun checkPermissionAndOp(context: Context?, str: String?): Int {
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            var myPackageName = context!!.packageName
            if (context.checkPermission(
                    str!!,
                    myPid,
                    myUid
                ) == -1
            ) {
                return -1
            }
            val opForPermission = PackageUtils2.getOpForPermission(str)
            if (opForPermission != null) {
                // Falls back to the first package registered for this uid.
                if (myPackageName == null) {
                    val packagesForUid = context.packageManager.getPackagesForUid(myUid)
                    if (packagesForUid == null || packagesForUid.size <= 0) {
                        return -1
                    }
                    myPackageName = packagesForUid[0]
                }
                if (PackageUtils2.checkOp(
                        context,
                        opForPermission,
                        myPackageName
                    ) != 0
                ) {
                    return -2
                }
            }
            return 0
        }

        fun canCreateFile(str: String?): Boolean {
            try {
                // Creating and at once closing the file is the whole test; any of the three
                // exceptions below makes the result false, and on success the file exists
                // afterwards.
                MobileSecurityApplication.getAppContext().openFileOutput(str, 32769).close()
                return true
            } catch (e: FileNotFoundException) {
                val msg = e.message
            } catch (e2: IOException) {
                val msg = e2.message
            } catch (e3: SecurityException) {
                val msg = e3.message
            }
            return false
        }

        /**
         * Builds a language tag (for example `en`, `en-US`) from the device locale.
         * Falls back to `en-US` when the locale language is not a valid tag.
         *
         * @param  context
         * @return language/country tag of the device locale
         */
        @JvmStatic
        fun getLocaleTag(context: Context): String {
            val stringBuffer = StringBuffer()
            val configuration = context.resources.configuration
            val locale = configuration.locale
            // isAlphaTag with limit 3 accepts two or three letters, so an empty or four-letter
            // language yields "en-US".
            val lowerCase = locale.language.lowercase(Locale.ROOT)
            if (lowerCase == null || lowerCase.isEmpty() || !isAlphaTag(lowerCase, 3)) {
                return "en-US"
            }
            stringBuffer.append(lowerCase)
            // The country is kept as two letters or as a three-digit region: "US" and "419" are
            // appended, while a missing country leaves just "en".
            val upperCase = locale.country.uppercase(Locale.ROOT)
            if (upperCase != null && !upperCase.isEmpty() && (isAlphaTag(upperCase, 2) || isNumericRegion(
                    upperCase
                ))
            ) {
                stringBuffer.append("-").append(upperCase)
            }
            // Only a variant that passes normalizeVariant is appended, so en_US_POSIX becomes
            // "en-US-POSIX".
            val normalizeVariant = normalizeVariant(locale.variant)
            if (normalizeVariant != null && !normalizeVariant.isEmpty()) {
                stringBuffer.append("-").append(normalizeVariant)
            }
            return stringBuffer.toString()
        }

        /**
         * Checks that the tag has between 2 and [i] ASCII letters.
         */
        private fun isAlphaTag(str: String, i: Int): Boolean {
            val length = str.length
            // The upper bound is inclusive; for example ("deu", 3) passes and ("de1", 3) fails at
            // the digit.
            if (length < 2 || length > i) {
                return false
            }
            for (i2 in 0 until length) {
                val charAt = str[i2]
                if (charAt < 'a' || charAt > 'z') {
                    if (charAt < 'A' || charAt > 'Z') {
                        return false
                    }
                }
            }
            return true
        }

        private fun isNumericRegion(str: String): Boolean {
            if (str.length != 3) {
                return false
            }
            for (i in 0..2) {
                val charAt = str[i]
                if (charAt < '0' || charAt > '9') {
                    return false
                }
            }
            return true
        }

        /**
         * Each '_'-separated segment must be 5–8 ASCII letters or digits, or exactly 4 starting
         * with a digit; one bad segment rejects the whole variant as "". For example "1901-posix"
         * returns "1901_posix", while "a__b" fails because its empty middle segment has length 0.
         */
        private fun normalizeVariant(str: String?): String? {
            if (str == null || str.isEmpty()) {
                return ""
            }
            // Hyphens become underscores first, so both separators split the same way and the
            // value returned uses underscores.
            val replace = str.replace('-', '_')
            for (str2 in replace.split("_".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()) {
                if (str2.length < 5 || str2.length > 8) {
                    if (str2.length != 4) {
                        return ""
                    }
                    val charAt = str2[0]
                    if (charAt < '0' || charAt > '9') {
                        return ""
                    }
                    if (!isAlphanumeric(str2)) {
                        return ""
                    }
                } else if (!isAlphanumeric(str2)) {
                    return ""
                }
            }
            return replace
        }

        private fun isAlphanumeric(str: String): Boolean {
            for (i in 0 until str.length) {
                val charAt = str[i]
                if (charAt < 'a' || charAt > 'z') {
                    if (charAt < 'A' || charAt > 'Z') {
                        if (charAt < '0' || charAt > '9') {
                            return false
                        }
                    }
                }
            }
            return true
        }

        @JvmStatic
        fun appendBulletLine(builder: SpannableStringBuilder?, str: String?) {
            // The span covers the whole inserted text with an 8-pixel gap and is exclusive at both
            // ends, so text appended later is not bulleted; both arguments must be non-null.
            val spannableString = SpannableString(str)
            spannableString.setSpan(
                BulletSpan(8),
                0,
                str!!.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder!!.append(spannableString as CharSequence)
            builder.append('\n')
        }

        /**
         * The reflection helpers below catch nothing: a missing method surfaces as
         * NoSuchMethodException, and one that throws arrives as InvocationTargetException. Here
         * any non-Boolean result becomes null, and below API 28 the answer is FALSE without a
         * call.
         */
        @TargetApi(28)
        @JvmStatic
        fun isBackgroundRestricted(activityManager: ActivityManager): Boolean? {
            return if (Build.VERSION.SDK_INT >= 28) activityManager.javaClass.getMethod("isBackgroundRestricted")
                .invoke(activityManager) as? Boolean else java.lang.Boolean.FALSE
        }

        fun getCookie(cookieManager: CookieManager, url: String?, z: Boolean): String? {
            // Finds the overload by its exact parameter types (String, boolean) and boxes z to
            // match.
            return cookieManager.javaClass.getMethod(
                "getCookie",
                String::class.java,
                java.lang.Boolean.TYPE
            ).invoke(cookieManager, url, java.lang.Boolean.valueOf(z)) as? String
        }

        fun setCurrentMenuInfo(menu: Menu?, menuItemInfo: ContextMenu.ContextMenuInfo?) {
            // The menu must be an instance of the class loaded by name, or invoke rejects it with
            // IllegalArgumentException.
            Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getMethod("setCurrentMenuInfo", ContextMenu.ContextMenuInfo::class.java)
                .invoke(menu, menuItemInfo)
        }

        fun getDigest(
            sslCertificate: SslCertificate,
            x509Certificate: X509Certificate,
            str: String
        ): String =
            sslCertificate.javaClass.getDeclaredMethod(
                "getDigest",
                X509Certificate::class.java,
                String::class.java
            ).run {
                this.isAccessible = true
                this.invoke(sslCertificate, x509Certificate, str)
            } as String


        fun getStateDrawableIndex(stateListDrawable: StateListDrawable, iArr: IntArray?): Int {
            // The hard Int cast unboxes the result, so a null return throws.
            return stateListDrawable.javaClass.getMethod(
                "getStateDrawableIndex",
                IntArray::class.java
            ).invoke(stateListDrawable, iArr) as Int
        }

        fun getStateDrawable(stateListDrawable: StateListDrawable?, index: Int): Drawable? {
            val invoke =
                stateListDrawable!!.javaClass.getMethod("getStateDrawable", Int::class.java)
                    .invoke(stateListDrawable, Integer.valueOf(index))
            // Any result that is not a Drawable, including null, comes back as null.
            return if (invoke is Drawable) invoke else null
        }

        fun getTouchIconUrl(webView: WebView): String? {
            return webView.javaClass.getMethod("getTouchIconUrl")
                .invoke(webView) as? String
        }

        @JvmStatic
        fun getPrintableSsid(wifiConfiguration: WifiConfiguration): String {
            // The hard String cast throws if the method returns null.
            return wifiConfiguration.javaClass.getMethod("getPrintableSsid")
                .invoke(wifiConfiguration) as String
        }

        @Throws(IOException::class)
        @JvmStatic
        fun extractJarEntries(
            zipArchiveFile: String?,
            path: String?,
            contentPath: String?
        ): Vector<String>? {
            // A null target directory returns null before the archive is opened.
            if (contentPath == null) {
                return null
            }
            val vector = Vector<String>()
            val targetDir = File(contentPath, "")
            var zipFile: JarFile? = null
            try {
                val jarFile = JarFile(zipArchiveFile)
                zipFile = jarFile
                // Only entries whose names start with path are extracted; an empty path selects
                // every entry.
                val zipEntries: Vector<ZipEntry> = listEntriesWithPrefix(jarFile, path!!)
                val length = path.length
                val elements: Enumeration<*> = zipEntries.elements()
                while (elements.hasMoreElements()) {
                    val zipEntry = elements.nextElement() as ZipEntry
                    // Strips the prefix, so with path "assets/" the entry "assets/a/b.txt" lands
                    // at contentPath/a/b.txt; every selected name starts with path, so the
                    // substring never runs past the end.
                    val substring = zipEntry.name.substring(length)
                    val file = File(contentPath, substring)
                    // Checked before any mkdirs or delete, so an entry such as "assets/../x" stops
                    // the whole extraction with IOException without touching files outside; files
                    // written before it stay on disk.
                    if (!isInsideDirectory(targetDir, file)) {
                        throw IOException("Entry is outside of the target directory: " + zipEntry.name)
                    }
                    if (zipEntry.isDirectory) {
                        file.mkdirs()
                        continue
                    }
                    // Creates missing parents, because an archive may hold a file without entries
                    // for its directories.
                    file.parentFile.mkdirs()
                    if (file.exists()) {
                        zipEntry.crc
                        DefaultTaskExecutor.PostingExecutor.computeCrc32(FileInputStream(file))
                    }
                    file.absolutePath
                    file.delete()
                    var fileOutputStream: FileOutputStream? = null
                    var inputStream: InputStream? = null
                    try {
                        fileOutputStream = FileOutputStream(file)
                        inputStream = jarFile.getInputStream(zipEntry)
                        // The path is added only after the copy returns, so the result lists
                        // finished files in entry order; both streams are closed in the finally
                        // block and close failures are ignored.
                        copyStream(inputStream, fileOutputStream)
                        vector.add(file.absolutePath)
                    } finally {
                        try {
                            inputStream?.close()
                        } catch (e: IOException) {
                            val msg = e.message
                        }
                        try {
                            fileOutputStream?.close()
                        } catch (e2: IOException) {
                            val msg = e2.message
                        }
                    }
                }
            } finally {
                try {
                    // Closes the jar on every exit, including the IOException thrown for an
                    // escaping entry.
                    zipFile?.close()
                } catch (e3: IOException) {
                }
            }
            return vector
        }

        /**
         * Canonical paths resolve "..", and the trailing separator keeps a sibling such as
         * "/data/app2" from matching "/data/app". The target itself (an entry named exactly by the
         * prefix, extracted to that file) is inside.
         */
        @Throws(IOException::class)
        private fun isInsideDirectory(dir: File, file: File): Boolean {
            val dirPath = dir.canonicalPath
            val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
            return file.canonicalPath.startsWith(prefix) || file.canonicalPath == dirPath
        }

        private fun listEntriesWithPrefix(file: JarFile, str: String): Vector<ZipEntry> {
            // Scans all entries in the jar's own order and keeps those whose name starts with str.
            val vector = Vector<ZipEntry>()
            val entries = file.entries()
            while (entries.hasMoreElements()) {
                val nextElement = entries.nextElement()
                if (nextElement.name.startsWith(str)) {
                    vector.add(nextElement)
                }
            }
            return vector
        }

        @Throws(IOException::class)
        private fun copyStream(inputStream: InputStream, fileOutputStream: FileOutputStream) {
            // Copies 8 KB at a time until read returns -1, flushes, then closes the buffered
            // stream, which also closes the FileOutputStream beneath it; a failing close is
            // ignored.
            val buffer = ByteArray(8192)
            val bufferedOutputStream: BufferedOutputStream =
                BufferedOutputStream(fileOutputStream, 8192)
            try {
                var read = inputStream.read(buffer, 0, 8192)
                while (read != -1) {
                    bufferedOutputStream.write(buffer, 0, read)
                    read = inputStream.read(buffer, 0, 8192)
                }
                bufferedOutputStream.flush()
            } finally {
                try {
                    bufferedOutputStream.close()
                } catch (e: IOException) {
                    val msg = e.message
                }
            }
        }

        /**
         * Reads every row of table str and inserts it into str2, keeping only columns named in
         * map, renamed to their mapped names. Values are read with getString, so numbers arrive as
         * text. For example, with map {"pwd" -> "password"} and the set {"password"}, a row with
         * pwd "x" is inserted as password = encrypt("x").
         */
        @JvmStatic
        fun copyTable(
            sQLiteDatabase: SQLiteDatabase?,
            str: String,
            str2: String,
            map: Map<String, String>,
            rd1: StringCipher?,
            hashSet: Set<String>?
        ) {
            val query: Cursor? = sQLiteDatabase!!.query(str, null, null, null, null, null, null)
            try {
                if (query != null && query.moveToFirst()) {
                    val columnCount = query.columnCount

                    do {
                        val contentValues: ContentValues = ContentValues()

                        for (i3 in 0 until columnCount) {
                            val columnName = query.getColumnName(i3)
                            val str5: String? = map.get(columnName)
                            if (str5 != null) {
                                val str6: String? = query.getString(i3)
                                var str7 = str6
                                // Encryption is keyed by the destination name, and it happens only
                                // when both the cipher and the set are given.
                                if (rd1 != null && hashSet != null && hashSet.contains(str5)) {
                                    str7 = rd1.encrypt(str6 as String?)
                                }

                                contentValues.put(str5, str7)
                                arrayOf(columnName, str6, str5, str7)
                            }
                        }
                        // A row with no mapped columns is skipped rather than inserted empty.
                        if (contentValues.size() > 0 && sQLiteDatabase.insert(
                                str2,
                                null,
                                contentValues
                            ) == -1L
                        ) {
                            // Assert.fail throws, so copying stops at the first failed insert; the
                            // finally block still closes the cursor, and rows inserted earlier
                            // remain.
                            Assert.fail("insert failed")
                            throw SQLiteException()
                        }
                    } while (query.moveToNext())
                }
            } finally {
                if (query != null) {
                    query.close()
                }
            }

        }

        /**
         * Encrypts the arguments whose placeholders compare a column in hashSet and returns them
         * in a copy, leaving whereArgs untouched. For example, "name = ? AND (age > ?)" with
         * ["bob", "3"] and the set {"name"} splits into "name=?" and "age>?", so only "bob" is
         * encrypted.
         */
        @JvmStatic
        fun transformWhereArgs(
            rd1: StringCipher,
            hashSet: Set<String>,
            whereClause: String,
            whereArgs: Array<String>
        ): Array<String> {
            val split =
                whereClause.split("(?i) AND | OR ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            for (entry in hashSet) {
            }
            val copyOf = whereArgs.clone()
            var i3 = 0
            for (str3 in split) {
                // Whitespace and parentheses are removed so that the operator and "?" sit at the
                // very end.
                var str: String = str3.replace("\\s+|[()]".toRegex(), "")
                var endsWithSingleArg = false;
                var length = 0;

                // Three-character operators are tested first; otherwise "<=?" would match "=?" and
                // leave "col<" as the column name.
                if (!str.endsWith("==?") && !str.endsWith("<>?") && !str.endsWith("!=?") && !str.endsWith(
                        "<=?"
                    ) && !str.endsWith(">=?")
                ) {
                    if (str.endsWith("=?") || str.endsWith(">?") || str.endsWith("<?")) {
                        endsWithSingleArg = true;
                        length = 2;
                    }
                } else {
                    endsWithSingleArg = true;
                    length = 3;
                }
                // Only a piece ending in an operator followed by ? consumes an argument; pieces
                // such as "x IS NULL" leave the index where it is.
                if (endsWithSingleArg) {
                    val i4 = i3 + 1
                    val substring: String = str.substring(0, str.length - length)
                    // The size check keeps the index in range when the clause has more
                    // placeholders than there are arguments.
                    if (hashSet.contains(substring) && i3 < copyOf.size) {
                        copyOf[i3] = rd1.encrypt(copyOf[i3])
                    }
                    i3 = i4
                }
            }
            return copyOf
        }

        /**
         * These guards throw on failure and otherwise return their argument unchanged, so they can
         * wrap an expression inline; a null message object becomes the text "null".
         */
        fun <T> checkNotNull(t: T?): T {
            if (t == null)
                throw NullPointerException("null reference")

            return t
        }

        fun checkNotEmpty(str: String): String {
            if (TextUtils.isEmpty(str))
                throw IllegalArgumentException("Given String is empty or null")

            return str
        }

        fun <T> checkNotNullWithMessage(t: T?, obj: Any?): T {
            if (t == null)
                throw NullPointerException(obj.toString())

            return t
        }

        fun checkNonZero(i: Int): Int {
            if (i == 0)
                throw IllegalArgumentException("Given Integer is zero")

            return i
        }

        fun checkState(z: Boolean) {
            if (!z)
                throw IllegalStateException()
        }

        fun checkStateWithMessage(z: Boolean, obj: Any?) {
            if (!z)
                throw IllegalStateException(obj.toString())
        }

        fun checkArgumentWithMessage(z: Boolean, obj: Any?) {
            if (!z)
                throw IllegalArgumentException(obj.toString())
        }

        fun checkArgument(z: Boolean) {
            if (!z)
                throw IllegalArgumentException()
        }

        fun checkMainThread(str: String) {
            // A thread with no Looper gets null from myLooper, which never equals the main looper,
            // so it fails too.
            if (Looper.getMainLooper() != Looper.myLooper())
                throw IllegalStateException(str)

        }

        /**
         * The field id goes in the low 16 bits and must stay below 65536. A size under 65535
         * shares the int, so id 2 with size 4 writes 0x00040002; a larger size sets the high half
         * to 0xffff and follows as its own int, so size 70000 writes 0xffff0002 and then 70000.
         */
        fun writeHeader(parcel: Parcel, i: Int, i4: Int) {
            if (i4 >= 65535) {
                parcel.writeInt(0xffff0000.toInt() or i)
                parcel.writeInt(i4)
                return
            }
            parcel.writeInt(i4 shl 16 or i)

        }

        /**
         * Writes a marker and a zero length, then returns the position after them; pass that value
         * to finishObjectHeader once the body is written.
         */
        fun beginObjectHeader(parcel: Parcel): Int {
            parcel.writeInt(-45243)
            parcel.writeInt(0)
            return parcel.dataPosition()

        }

        /**
         * Patches the length four bytes before the saved position with the number of bytes written
         * since, then moves back to the end.
         */
        fun finishObjectHeader(parcel: Parcel, i: Int) {
            val dataPosition = parcel.dataPosition()
            val i2 = dataPosition - i
            parcel.setDataPosition(i - 4)
            parcel.writeInt(i2)
            parcel.setDataPosition(dataPosition)

        }

        fun writeBoolean(parcel: Parcel, i: Int, z: Boolean) {
            // The boolean is stored as a four-byte int, 1 or 0.
            writeHeader(parcel, i, 4)
            parcel.writeInt(if (z) 1 else 0)

        }

        fun writeInt(parcel: Parcel, i: Int, i2: Int) {
            writeHeader(parcel, i, 4)
            parcel.writeInt(i2)

        }

        fun writeLong(parcel: Parcel, i: Int, j: Long) {
            writeHeader(parcel, i, 8)
            parcel.writeLong(j)

        }

        /**
         * A null value writes nothing at all, so the field is simply absent; the same holds for
         * the object, string, binder, parcelable, bundle, array and list writers below.
         */
        fun writeLongObject(parcel: Parcel, i: Int, l: Long?, z: Boolean) {
            if (l != null) {
                writeHeader(parcel, i, 8)
                parcel.writeLong(l as Long)

            }
        }

        fun writeFloatObject(parcel: Parcel, i: Int, f: Float?, z: Boolean) {

        }

        fun writeDoubleObject(parcel: Parcel, i: Int, d: Double?, z: Boolean) {
            if (d != null) {
                writeHeader(parcel, i, 8)
                parcel.writeDouble(d as Double)

            }
        }

        /**
         * The payload size is unknown beforehand, so the long header form is always used with a
         * zero size, which is patched afterwards: a payload from position 100 to 120 seeks to 96,
         * writes 20, and returns to 120.
         */
        fun writeString(parcel: Parcel, i: Int, str: String?, z: Boolean) {
            if (str != null) {
                parcel.writeInt(0xffff0000.toInt() or i)
                parcel.writeInt(0)
                val dataPosition = parcel.dataPosition()
                parcel.writeString(str)
                val dataPosition2 = parcel.dataPosition()
                val i3 = dataPosition2 - dataPosition
                parcel.setDataPosition(dataPosition - 4)
                parcel.writeInt(i3)
                parcel.setDataPosition(dataPosition2)

            }

        }

        fun writeBinder(parcel: Parcel, i: Int, iBinder: IBinder?) {
            if (iBinder != null) {
                parcel.writeInt(0xffff0000.toInt() or i)
                parcel.writeInt(0)
                val dataPosition = parcel.dataPosition()
                // Uses the same back-patched header as writeString.
                parcel.writeStrongBinder(iBinder)
                val dataPosition2 = parcel.dataPosition()
                val i3 = dataPosition2 - dataPosition
                parcel.setDataPosition(dataPosition - 4)
                parcel.writeInt(i3)
                parcel.setDataPosition(dataPosition2)

            }
        }
        fun writeParcelable(
            parcel: Parcel,
            i: Int,
            parcelable: Parcelable?,
            i2: Int,
            z: Boolean
        ) {
            if (parcelable != null) {
                parcel.writeInt(0xffff0000.toInt() or i)
                parcel.writeInt(0)
                val dataPosition = parcel.dataPosition()
                // The flags i2 are passed straight to the parcelable's own writer inside the
                // back-patched header.
                parcelable.writeToParcel(parcel, i2)
                val dataPosition2 = parcel.dataPosition()
                val i4 = dataPosition2 - dataPosition
                parcel.setDataPosition(dataPosition - 4)
                parcel.writeInt(i4)
                parcel.setDataPosition(dataPosition2)

            }
        }

        fun writeBundle(parcel: Parcel, i: Int, bundle: Bundle?, z: Boolean) {
            if (bundle != null) {
                parcel.writeInt(0xffff0000.toInt() or i)
                parcel.writeInt(0)
                val dataPosition = parcel.dataPosition()
                // Uses the same back-patched header as writeString.
                parcel.writeBundle(bundle)
                val dataPosition2 = parcel.dataPosition()
                val i3 = dataPosition2 - dataPosition
                parcel.setDataPosition(dataPosition - 4)
                parcel.writeInt(i3)
                parcel.setDataPosition(dataPosition2)

            }

        }

        fun <T : Parcelable?> writeParcelableArray(
            parcel: Parcel,
            i: Int,
            tArr: Array<T>?,
            i2: Int
        ) {
            if (tArr == null) {
                return
            }
            parcel.writeInt(0xFFFF0000.toInt() or i)
            parcel.writeInt(0)
            val dataPosition = parcel.dataPosition()
            val length = tArr.size
            // Writes the element count, then for each element either 0 for null or a size-prefixed
            // item, and finally patches the total size.
            parcel.writeInt(length)
            for (i3 in 0 until length) {
                val t = tArr[i3]
                if (t == null) {
                    parcel.writeInt(0)
                } else {
                    writeParcelableItem(parcel, t as Parcelable, i2)
                }
            }
            val dataPosition2 = parcel.dataPosition()
            val i4 = dataPosition2 - dataPosition
            parcel.setDataPosition(dataPosition - 4)
            parcel.writeInt(i4)
            parcel.setDataPosition(dataPosition2)

        }

        fun <T : Parcelable?> writeParcelableList(
            parcel: Parcel,
            i: Int,
            list: List<T>?
        ) {
            if (list != null) {
                parcel.writeInt(0xFFFF0000.toInt() or i)
                parcel.writeInt(0)
                val dataPosition = parcel.dataPosition()
                val size = list.size
                parcel.writeInt(size)
                for (i2 in 0 until size) {
                    val t = list.get(i2)
                    if (t == null) {
                        parcel.writeInt(0)
                    } else {
                        // Items in a list are always written with flags 0.
                        writeParcelableItem(parcel, t as Parcelable, 0)
                    }
                }

                val dataPosition2 = parcel.dataPosition()
                val i3 = dataPosition2 - dataPosition
                parcel.setDataPosition(dataPosition - 4)
                parcel.writeInt(i3)
                parcel.setDataPosition(dataPosition2)

            }
        }

        private fun <T : Parcelable> writeParcelableItem(
            parcel: Parcel,
            parcelable: T?,
            i: Int
        ) {
            val dataPosition = parcel.dataPosition()
            // The 1 reserves the slot while the payload is written, and is then overwritten with
            // the payload's byte size.
            parcel.writeInt(1)
            val dataPosition2 = parcel.dataPosition()
            parcelable!!.writeToParcel(parcel, i)
            val dataPosition3 = parcel.dataPosition()
            parcel.setDataPosition(dataPosition)
            parcel.writeInt(dataPosition3 - dataPosition2)
            parcel.setDataPosition(dataPosition3)

        }

        fun <T> contains(tArr: Array<T>?, t: T): Boolean {
            if (tArr == null) {
                return false
            }
            // Compares with ==, which is equals, and returns false for a null array.
            return tArr.any { it == t }
        }

        fun <T> withoutElement(tArr: Array<T>?, vararg tArr2: T): Array<T>? {
            if (tArr == null) {
                return null
            }
            // Removes every element equal to the first vararg value; at least one vararg value is
            // required, and the result takes its type from the vararg array. [a, b, a] without a
            // becomes [b], trimmed by copyOf.
            val newInstance =
                java.lang.reflect.Array.newInstance(tArr2.javaClass.componentType, tArr.size) as Array<T>
            var i = 0
            for (t in tArr) {
                if (tArr2[0] != t) {
                    newInstance[i++] = t
                }
            }

            return if (i != newInstance.size) java.util.Arrays.copyOf<T>(
                newInstance,
                i
            ) else newInstance
        }

        fun <T> singletonList(t: T): List<T> {
            return Collections.singletonList(t)
        }

        fun <T> unmodifiableListOf(vararg tArr: T): List<T> {
            // The returned list cannot be modified through this reference.
            return Collections.unmodifiableList(Arrays.asList(*tArr))
        }

        fun generateRsaKeyPair(): KeyPair {
            return try {
                // Any platform must provide RSA, so a NoSuchAlgorithmException is raised as an
                // AssertionError instead of a checked error.
                val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
                keyPairGenerator.initialize(2048)
                keyPairGenerator.generateKeyPair()
            } catch (e2: NoSuchAlgorithmException) {
                throw AssertionError(e2)
            }
        }

    }

    override fun execute(command: Runnable) {
        // The main-thread delegate is looked up on every call, so a replaced executor is used
        // immediately.
        DefaultTaskExecutor.getInstance().executor.postToMainThread(command)
    }
}
