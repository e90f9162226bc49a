/*
 * Holds the single Doorman instance, which carries service-lookup credentials and token listeners,
 * and defines TimeLimitRule, a validated per-weekday usage rule. Constructing Doorman registers it
 * as the static instance. requestServiceInformation packs the URL, credentials, user agent and
 * service name and version pairs into an intent queued for HandlerService, and broadcast pushes a
 * token change to every registered listener. TimeLimitRule parses "hhmm-hhmm" slot lists, sorts
 * them by start, rejects overlaps, and bounds limits by the 86,400,000 milliseconds of a day.
 */
package app.core

import android.content.Context
import android.content.Intent
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import junit.framework.Assert

class Doorman(private val context: Context, private val services: HashMap<String, Int>, private val doormanUrl: String,
				 private val userAgent: String, private val simpleUsername: String, private val simplePassword: String) {
	@JvmField
	val listeners: MutableList<TokenListener> = ArrayList()

	init {
		// A second construction fails this assertion because instance is already set, so only one
		// Doorman can be created.
		Assert.assertNull("Doorman instance already created previously", instance)
		instance = this
	}

	/**
	 * Listeners run on the caller's thread in the order they were added; adding or removing a
	 * listener inside the loop makes the ArrayList iterator throw ConcurrentModificationException.
	 */
	fun broadcast(authToken: String?) {
		for (l in listeners) {
			l.onTokenChanged(authToken)
		}
	}

	fun requestServiceInformation() {
		val intent = Intent(context, HandlerService::class.java)
		intent.action = "action_get_service_information"
		intent.putExtra("key_doorman_url", doormanUrl)
		intent.putExtra("key_simple_username", simpleUsername)
		intent.putExtra("key_simple_password", simplePassword)
		intent.putExtra("key_user_agent", userAgent)
		// HashMap keys and values iterate in the same order, so index i of the name array matches
		// index i of the version array.
		val serviceNames = services.keys
		val serviceVersions = services.values
		intent.putExtra("key_service_names", serviceNames.toTypedArray())
		intent.putExtra("key_service_versions", serviceVersions.toIntArray())
		BaseIntentService.enqueueWork(context, HandlerService::class.java, 9000, intent)
	}

	class TimeLimitRule : Comparator<TimeSlot> {
		@JvmField
		var day: Int = 0
		@JvmField
		var timeLimits: ArrayList<TimeSlot>? = null
		@JvmField
		var dailyLimit: Int = 0
		@JvmField
		var adHocTime: Int = 0
		@JvmField
		var hasAdHoc: Boolean = false

		/** Rule without time slots, with a full-day daily limit and no ad-hoc time.
		 */
		@Throws(SettingsException::class)
		constructor(day: Int) : this(day, null, 24 * 60 * 60 * 1000, false, 0)

		/** Rule without time slots, with the given daily limit.
		 */
		@Throws(SettingsException::class)
		constructor(day: Int, dailyLimit: Int) : this(day, parseTimeLimits(null), dailyLimit, true, 0)

		/**
		 * setTimeLimits sorts and validates first, so a bad slot list throws before dailyLimit or
		 * adHocTime is checked.
		 */
		@Throws(SettingsException::class)
		constructor(day: Int, timeLimits: ArrayList<TimeSlot>?, dailyLimit: Int, hasAdHoc: Boolean, adhoc: Int) {
			if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
				throw SettingsException("Invalid parameter: Day")
			}
			this.day = day
			setTimeLimits(timeLimits)
			setDailyLimit(dailyLimit)
			this.hasAdHoc = hasAdHoc
			if (adhoc < 0 || adhoc > 24 * 60 * 60 * 1000) {
				throw SettingsException("Invalid parameter: AdHocTime")
			}
			adHocTime = adhoc
		}

		@Throws(SettingsException::class)
		fun setTimeLimits(timeLimits: ArrayList<TimeSlot>?) {
			if (timeLimits != null) {
				// Sorts the caller's list in place and stores that same object, so the rule and
				// the caller share one list.
				Collections.sort(timeLimits, this)
				validateTimeLimits(timeLimits)
				this.timeLimits = timeLimits
			} else {
				this.timeLimits = ArrayList()
			}
		}

		@Throws(SettingsException::class)
		fun setDailyLimit(dailyLimit: Int) {
			if (dailyLimit < 0 || dailyLimit > 24 * 60 * 60 * 1000) {
				throw SettingsException("Invalid parameter: DailyLimit")
			}
			this.dailyLimit = dailyLimit
		}

		override fun compare(slot1: TimeSlot, slot2: TimeSlot): Int {
			return Integer.compare(slot1.start, slot2.start)
		}

		companion object {

			/**
			 * @param doc comma-separated list of "hhmm-hhmm" slots
			 * @return null, if no time limits are given,
			 * else the list of time slots sorted by start
			 * @throws SettingsException if an entry is malformed or the slots overlap
			 */
			@JvmStatic
			@Throws(SettingsException::class)
			fun parseTimeLimits(doc: String?): ArrayList<TimeSlot>? {
				if (doc == null) {
					return null
				}
				val timeLimits = ArrayList<TimeSlot>()
				for (item in ",".toPattern().split(doc)) {
					val slot = "-".toPattern().split(item)
					var start: String
					var end: String
					if (slot.size == 2) {
						// Trimming allows spaces around each time, so " 0830 - 1200" is accepted,
						// but each side must then be exactly four characters.
						start = slot[0].trim { it <= ' ' }
						end = slot[1].trim { it <= ' ' }
					} else {
						throw SettingsException("Invalid parameter:$item")
					}
					if (start.length != 4 || end.length != 4) {
						throw SettingsException("Invalid parameter:$item")
					}
					val st = TimeSlot.parseTime(start)
					val et = TimeSlot.parseTime(end)
					timeLimits.add(TimeSlot(st, et))
				}
				// The comparator reads only start times, so day 2, which passes the
				// Sunday-to-Saturday check, just builds a throwaway instance.
				Collections.sort(timeLimits, TimeLimitRule(2))
				validateTimeLimits(timeLimits)
				return timeLimits
			}

			/** Checks that the slots are sorted by start and do not overlap. */
			@Throws(SettingsException::class)
			private fun validateTimeLimits(timeLimits: ArrayList<TimeSlot>) {
				var last_start = -1
				var last_end = -1
				for (slot in timeLimits) {
					if (last_start > slot.start) {
						throw SettingsException("TimeLimits are not sorted")
					}
					if (last_start == slot.start) {
						throw SettingsException("Overlapping timelimits")
					}
					// Adjacent slots are rejected as well: in "0800-1000,1000-1200" the second
					// start equals the previous end, so this throws.
					if (last_end >= slot.start) {
						throw SettingsException("Overlapping timelimits")
					}
					last_start = slot.start
					last_end = slot.end
				}
			}

		}

	}

	companion object {

		/**
		 * Reading config before it is assigned throws UninitializedPropertyAccessException.
		 */
		lateinit var config: AuthProvider

		var instance: Doorman? = null
			private set

	}

}
