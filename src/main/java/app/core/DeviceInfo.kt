/*
 * Builds small JSON objects describing the operating system, a fixed SDK name and version, and the
 * calling app's package, version name and label. The secondary constructor wraps a binder in a
 * mount-service interface through reflection. The three create methods are independent static
 * helpers that each return a new JSONObject and swallow JSONException, so a failed put leaves
 * fewer keys instead of throwing.
 */
package app.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

class DeviceInfo {
    @JvmField
    var mountService: IInterface? = null

    constructor()

    /**
     * Resolves the static asInterface method of IMountService.Stub by reflection and invokes it on
     * the given binder; reflective exceptions propagate out of the constructor.
     */
    constructor(service: IBinder) {
        val mountServiceStub = Class.forName("android.os.storage.IMountService\$Stub")
        val asInterface = mountServiceStub.getMethod("asInterface", IBinder::class.java)
        val result = asInterface.invoke(mountServiceStub, service)

        mountService = result as IInterface
    }

    companion object {

        @JvmStatic
        fun createOsInfo(): JSONObject {
            val osObj = JSONObject()
            try {
                osObj.put("name", "Android")
                osObj.put("version", Build.VERSION.RELEASE)
            } catch (e: JSONException) {
                e.message
            }

            return osObj
        }

        @JvmStatic
        fun createSdkInfo(): JSONObject {
            val sdkObj = JSONObject()
            try {
                sdkObj.put("name", "Ultralight-SDK")
                sdkObj.put("version", "1.3.244500")
            } catch (e: JSONException) {
                e.message
            }

            return sdkObj
        }

        @JvmStatic
        fun createAppInfo(context: Context): JSONObject {
            val appObj = JSONObject()
            val packageName = context.packageName
            // Both values stay "na" when the package lookup or the re-encoding fails, because
            // those exceptions are caught and ignored.
            var appname = "na"
            var version = "na"

            try {
                val pm = context.packageManager
                val info = pm.getPackageInfo(packageName, 0)
                // The version name is encoded to ISO-8859-1 bytes and decoded again with the
                // platform default charset; a null versionName keeps "na".
                info.versionName?.let { version = String(it.toByteArray(charset("ISO-8859-1"))) }

                if (info.applicationInfo != null) {
                    appname = info.applicationInfo!!.loadLabel(pm).toString()
                }

            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: UnsupportedEncodingException) {
            }


            try {
                appObj.put("package", packageName)
                appObj.put("version", version)
                appObj.put("name", appname)
            } catch (e: JSONException) {
                e.message
            }

            return appObj
        }
    }
}
