/*
 * Reads and writes app settings, counters and the saved cycle session in the default
 * SharedPreferences. Some keys are literal strings and others come from string resources, so a
 * setter and its getter must use the same key source to meet. Every write goes through apply(),
 * which updates the in-memory values at once and persists them asynchronously. A session is stored
 * as its toString text and rebuilt with CycleSession.Companion.fromString. The total session count
 * feeds shouldOfferRating.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import app.cycle.CycleSession;

import kotlin.jvm.internal.Intrinsics;

import org.dalbenix.the30_30schedule.R;

public final class PreferenceStore {
	public final static PreferenceStore instance = new PreferenceStore();

	private PreferenceStore() {
	}

	public boolean isShowCycleRunningNotifications(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Off until it has been set explicitly.
		return preferenceManager.getBoolean("show_cycle_running_notifications", false);
	}

	public void saveSession(Context context, CycleSession session) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(session, "session");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Overwrites any earlier session. The text must be in a form that
		// CycleSession.Companion.fromString can parse back in getSession.
		preferenceManager.edit()
		                 .putString("session", session.toString())
		                 .apply();
	}

	public boolean isUseSystemAlarmTone(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// The key comes from a string resource, matching setUseSystemAlarmTone.
		return preferenceManager.getBoolean(
				context.getString(R.string.prefv2_use_system_alarm_tone), false);
	}

	public boolean isVibrateOnlyAlarms(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return preferenceManager.getBoolean(context.getString(R.string.prefv2_vibrate_only_alarms),
		                                    false);
	}

	public boolean isContinuousCycling(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return preferenceManager.getBoolean(
				context.getString(R.string.prefv2_continuous_cycling), false);
	}

	public void decrementSessionsCompletedSinceAchievements(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Read, change and write are separate steps, and the new value goes to the same key that
		// the increment and reset methods use.
		int currentCount = preferences.getInt(
				"sessions_completed_since_achievements_incremented", 0);
		// There is no lower bound: a count of 0 becomes -1.
		int newCount = currentCount - 1;
		preferences.edit()
		        .putInt("sessions_completed_since_achievements_incremented", newCount)
		        .apply();
	}

	public String getAlertType(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		final String preference = preferenceManager.getString(
				"alert_type",
				"alert_type_alarm");
		// The default is non-null and SharedPreferences cannot store a null string, so this check
		// sees either the stored value or "alert_type_alarm".
		Intrinsics.checkNotNull(preference);
		return preference;
	}

	public int getColourScheme(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no scheme has been saved.
		return preferenceManager.getInt("colour_scheme", 0);
	}

	public int getSessionsCompletedSinceAchievements(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("sessions_completed_since_achievements_incremented", 0);
	}

	public CycleSession getSession(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		CycleSession savedSession = null;
		// Without this check, a missing session would reach fromString as the empty default; with
		// it, the method returns null instead.
		if (preferenceManager.contains("session")) {
			String sessionText = preferenceManager.getString("session", "");
			Intrinsics.checkNotNull(sessionText);
			Intrinsics.checkNotNullExpressionValue(sessionText, "currentInstance.getString(SESSION, \"\")!!");
			savedSession = CycleSession.Companion.fromString(sessionText);
		}
		return savedSession;
	}

	public int getTimeForRelax(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Both durations default to 30 when unset; the setters name the unit as minutes.
		return preferenceManager.getInt("time_for_relax", 30);
	}

	public int getTimeForWork(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return preferenceManager.getInt("time_for_work", 30);
	}

	public boolean isExemptFromAds(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(context.getString(R.string.prefv2_exempt_from_ads), false);
	}

	public void incrementSessionsCompletedSinceAchievements(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		int currentCount = preferences.getInt(
				"sessions_completed_since_achievements_incremented", 0);
		// For example, a stored 4 becomes 5. A missing key counts as 0, so the first call stores
		// 1.
		int newCount = currentCount + 1;
		preferences.edit()
		        .putInt("sessions_completed_since_achievements_incremented", newCount)
		        .apply();
	}

	public void incrementNumberOfSessions(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		int currentCount = preferences.getInt("number_of_sessions", 0);
		int newCount = currentCount + 1;
		// This is the count that shouldOfferRating compares against 15.
		preferences.edit().putInt("number_of_sessions", newCount).apply();
	}

	public void setExemptFromAds(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Only ever set to true here; this class has no method that writes false to this key.
		editor.putBoolean(context.getString(R.string.prefv2_exempt_from_ads), true);
		editor.apply();
	}

	public void clearSession(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// After removal, getSession returns null until saveSession runs again.
		preferenceManager.edit().remove("session").apply();
	}

	public void resetSessionsCompletedSinceAchievements(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// Writes 0 outright, whatever the current count is.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putInt("sessions_completed_since_achievements_incremented", 0)
				.apply();
	}

	public void setAlertType(Context context, String value) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(value, "value");
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
		                        .edit()
		                        .putString("alert_type", value)
		                        .apply();
	}

	public void setColourScheme(Context context, int colourScheme) {
		Intrinsics.checkNotNullParameter(context, "context");
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
		                        .edit()
		                        .putInt("colour_scheme", colourScheme)
		                        .apply();
	}

	public void setContinuousCycling(Context context, boolean value) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(context.getString(R.string.prefv2_continuous_cycling),
		                  value);
		editor.apply();
	}

	public void setRatingOffered(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// Once set, shouldOfferRating returns false from then on, whatever the session count.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rating_offered", true).apply();
	}

	public void setKeepScreenOnWhenCycleRunning(Context context, boolean value) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Same resource key that isKeepScreenOnWhenCycleRunning reads.
		editor.putBoolean(context.getString(R.string.prefv2_keep_screen_on_when_cycle_running), value);
		editor.apply();
	}

	public void setShowCycleRunningNotifications(Context context, boolean value) {
		Intrinsics.checkNotNullParameter(context, "context");
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("show_cycle_running_notifications", value)
				.apply();
	}

	public void setTimeForRelax(Context context, int minutes) {
		Intrinsics.checkNotNullParameter(context, "context");
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putInt("time_for_relax", minutes)
				.apply();
	}

	public void setTimeForWork(Context context, int minutes) {
		Intrinsics.checkNotNullParameter(context, "context");
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putInt("time_for_work", minutes)
				.apply();
	}

	public void setUseSystemAlarmTone(Context context, boolean value) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(context.getString(R.string.prefv2_use_system_alarm_tone),
		                  value);
		editor.apply();
	}

	public void setVibrateOnlyAlarms(Context context, boolean value) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(context.getString(R.string.prefv2_vibrate_only_alarms),
		                  value);
		editor.apply();
	}

	public boolean isKeepScreenOnWhenCycleRunning(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferenceManager = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return preferenceManager.getBoolean(
				context.getString(R.string.prefv2_keep_screen_on_when_cycle_running), false);
	}

	public boolean shouldOfferRating(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

		boolean ratingOffered = preferences.getBoolean("rating_offered", false);
		int prefValue = preferences.getInt("number_of_sessions", 0);
		// For example, 16 sessions with no offer yet gives true, while exactly 15 sessions gives
		// false.
		return !ratingOffered && prefValue > 15;
	}
}
