/*
 * Runs the settings screen: it loads stored preferences into switches, seek bars and radio
 * buttons, and writes each change straight back through PreferenceStore, except for the work and
 * relax lengths. Those two lengths live in fields, are changed by the seek bars and the ±1/±5
 * buttons, and are saved only in onPause. The activity is also its own billing listener. It
 * connects in onCreate, looks up the remove-ads product once setup succeeds, and starts the
 * purchase from the button, from the consent form, or from a launch request that waits until the
 * product has arrived. The public methods that take a View act on that view's id.
 */
package org.dalbenix.the30_30schedule.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope

import app.consent.ConsentManager.instance as ConsentManager
import app.notification.NotificationHelper
import app.notification.PreferenceStore.instance as PreferenceStore
import app.purchase.PurchaseHandler

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.ads.consent.ConsentInformation
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics

import org.dalbenix.the30_30schedule.R
import org.dalbenix.the30_30schedule.R.id as ViewIds
import org.dalbenix.the30_30schedule.receiver.AlertReceiver

class SettingsActivity : AppCompatActivity(), BillingClientStateListener, PurchasesUpdatedListener,
        SkuDetailsResponseListener {

    /**
     * Created and connected in onCreate; every billing callback and purchase launch below uses it,
     * so none of them may run before onCreate.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays null until onSkuDetailsResponse finds the product whose sku equals
     * R.string.billing_remove_ads_sku; removeAds shows an error toast while it is null.
     */
    private var removeAdsProduct: SkuDetails? = null
    /**
     * Set when the launch intent asks for the purchase before the product is known;
     * onSkuDetailsResponse clears it and starts the purchase once the product arrives.
     */
    private var removeAdsPending: Boolean = false
    /**
     * Minutes in the range 1..90, matching seek bar progress 0..89; the default of 30 is replaced
     * from PreferenceStore in onCreate and written back in onPause.
     */
    private var workMinutes: Int = 30
    private var relaxMinutes: Int = 30

    private fun setViewHidden(view: View, hidden: Boolean) {
        view.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * The consent row is only ever shown here, never hidden in this branch, so outside the
     * EEA-or-unknown case it keeps whatever visibility it already had.
     */
    private fun updateStateOfAdsOptions() {
        if (PreferenceStore.isExemptFromAds(this)) {
            findViewById<LinearLayout>(ViewIds.ll_ads_heading).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.ll_revoke_change_ads_consent).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.ll_remove_ads).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.ll_ads_heading).visibility = View.VISIBLE
            val consentInformation = ConsentInformation.getInstance(this)
            if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                findViewById<LinearLayout>(ViewIds.ll_revoke_change_ads_consent).visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(ViewIds.ll_remove_ads).visibility = View.VISIBLE
        }
    }

    private fun updateAlertStyleOptions() {
        // Any stored value other than "alert_type_notification" counts as alarm style, so an unset
        // or unknown value shows the alarm options.
        when (PreferenceStore.getAlertType(this)) {
            "alert_type_notification" -> {
                findViewById<RadioButton>(ViewIds.rb_alert_type_notification).isChecked = true
                for (settingsOption in findViewById<LinearLayout>(ViewIds.ll_alarm_style_settings).children) {
                    settingsOption.visibility = View.GONE
                }
            }
            else -> {
                findViewById<RadioButton>(ViewIds.rb_alert_type_alarm).isChecked = true
                for (settingsOption in findViewById<LinearLayout>(ViewIds.ll_alarm_style_settings).children) {
                    settingsOption.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Asks for the permissions on every radio click, then stores the style only if the clicked
     * button ended up checked. Any checked button other than the alarm one stores notification
     * style.
     */
    fun changeAlertStyle(view: View) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.VIBRATE,
                    Manifest.permission.WAKE_LOCK), 3)
        val rb_alert_type = view as RadioButton
        if (rb_alert_type.isChecked) {
            when (rb_alert_type.getId()) {
                R.id.rb_alert_type_alarm -> PreferenceStore.setAlertType(this, "alert_type_alarm")
                else -> PreferenceStore.setAlertType(this, "alert_type_notification")
            }
        }
        updateAlertStyleOptions()
    }

    /**
     * Adds the clicked button's step to the matching length and clamps it to 1..90. The seek bar
     * is then set to minutes minus one. Example: work at 88 with +5 gives 93, clamped to 90,
     * progress 89. Relax at 3 with −5 gives −2, clamped to 1, progress 0. Any other view id
     * throws.
     */
    fun changeTimeByIncrement(view: View) {
        val workButtonIds = intArrayOf(
                R.id.bt_time_for_work_minus_5,
                R.id.bt_time_for_work_minus_1,
                R.id.bt_time_for_work_plus_5,
                R.id.bt_time_for_work_plus_1
        )
        val relaxButtonIds = intArrayOf(
                R.id.bt_time_for_relax_minus_5,
                R.id.bt_time_for_relax_minus_1,
                R.id.bt_time_for_relax_plus_5,
                R.id.bt_time_for_relax_plus_1
        )
        val minus5ButtonIds = intArrayOf(
                R.id.bt_time_for_work_minus_5,
                R.id.bt_time_for_relax_minus_5
        )
        val minus1ButtonIds = intArrayOf(
                R.id.bt_time_for_work_minus_1,
                R.id.bt_time_for_relax_minus_1
        )
        val plus1ButtonIds = intArrayOf(
                R.id.bt_time_for_work_plus_1,
                R.id.bt_time_for_relax_plus_1
        )
        val plus5ButtonIds = intArrayOf(
                R.id.bt_time_for_work_plus_5,
                R.id.bt_time_for_relax_plus_5
        )
        val seekBar : SeekBar = when (view.id) {
            in workButtonIds -> findViewById<SeekBar>(ViewIds.sb_time_for_work)
            in relaxButtonIds -> findViewById<SeekBar>(ViewIds.sb_time_for_relax)
            else -> throw IllegalArgumentException("Invalid view passed to changeTimeByIncrement")
        }
        val increment  = when (view.id) {
            in minus5ButtonIds -> -5
            in minus1ButtonIds -> -1
            in plus1ButtonIds -> 1
            in plus5ButtonIds -> 5
            else -> {
                throw IllegalArgumentException("Invalid view passed to changeTimeByIncrement")
            }
        }
        val isWorkSeekbar = seekBar.id == findViewById<SeekBar>(ViewIds.sb_time_for_work).id
        // The field, not the seek bar, is the base. Setting progress later passes fromUser false,
        // so the seek bar listener keeps the clamped field and only refreshes the label.
        var progress: Int = (increment  +  if (isWorkSeekbar) workMinutes else relaxMinutes)
        if (progress > 90) progress = 90
        if (progress < 1) progress = 1
        if (isWorkSeekbar) workMinutes = progress else relaxMinutes = progress
        seekBar.progress = progress - 1
    }

    /**
     * Stateless singleton, so one instance can serve as the cancel button of every dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Hands all purchase results to PurchaseHandler, with updateStateOfAdsOptions passed as a
     * callback that can refresh the ad rows.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        PurchaseHandler.handlePurchases(this, lifecycleScope, billingClient, billingResult, purchases,
                ::updateStateOfAdsOptions)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // The SKU query runs only after a successful setup.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(listOf(getString(R.string.billing_remove_ads_sku)))
                    .build()
            billingClient.querySkuDetailsAsync(skuDetailsParams, this)
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Keeps only the entry whose sku matches the remove-ads string; a null or non-matching list
     * leaves the product null, and a pending request then stays pending.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
        removeAdsProduct = skuDetailsList?.firstOrNull {
            it.sku == getString(R.string.billing_remove_ads_sku)
        }
        if (removeAdsPending && removeAdsProduct != null) {
            removeAdsPending = false
            // Passing null is allowed because removeAds ignores its view.
            removeAds(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Throws if the theme gives no action bar.
        supportActionBar!!.setTitle(R.string.settings)

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        // Connection is asynchronous: onBillingSetupFinished and then onSkuDetailsResponse arrive
        // later, so the product may still be null when the code below checks it.
        billingClient.startConnection(this)

        when {
            // Dark theme selection is handled by OS in Android 10 (API level 29) and above.
            Build.VERSION.SDK_INT >= 29 -> {
                findViewById<SwitchMaterial>(ViewIds.setting_use_dark_theme).visibility = View.GONE
                findViewById<View>(ViewIds.setting_use_dark_theme_divider).visibility = View.GONE
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            // A stored colour scheme of 1 means dark; the listener writes 1 or 0 and switches the
            // night mode at once. Checked state is set before the listener is attached, so loading
            // the stored value does not write it back; every switch below follows this order.
            PreferenceStore.getColourScheme(this) == 1 -> {
                findViewById<SwitchCompat>(ViewIds.setting_use_dark_theme).isChecked = true
                findViewById<SwitchMaterial>(ViewIds.setting_use_dark_theme).setOnCheckedChangeListener { _, isChecked ->
                    PreferenceStore.setColourScheme(this,
                            if (isChecked) 1 else
                                0)
                    AppCompatDelegate.setDefaultNightMode(if (isChecked) AppCompatDelegate.MODE_NIGHT_YES else
                            AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
            else -> {
                findViewById<SwitchCompat>(ViewIds.setting_use_dark_theme).isChecked = false
                findViewById<SwitchMaterial>(ViewIds.setting_use_dark_theme).setOnCheckedChangeListener { _, isChecked ->
                    PreferenceStore.setColourScheme(this,
                            if (isChecked) 1 else
                                0)
                    AppCompatDelegate.setDefaultNightMode(if (isChecked) AppCompatDelegate.MODE_NIGHT_YES else
                        AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_show_cycle_running_notifications).isChecked =
                PreferenceStore.isShowCycleRunningNotifications(this)
        findViewById<SwitchMaterial>(ViewIds.setting_show_cycle_running_notifications).setOnCheckedChangeListener { _, isChecked ->
            PreferenceStore.setShowCycleRunningNotifications(this, isChecked)
            // Only the off direction acts on the notification itself; the on direction changes the
            // stored flag and tells the user.
            if (!isChecked) {
                // Turning this off removes the running notification at once. Turning it on only
                // shows a note, because it applies from a later cycle.
                NotificationHelper.cancelRunningNotification(this)
            } else {
                Toast.makeText(this, R.string.show_cycle_running_changes_effect,
                        Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<SwitchCompat>(ViewIds.setting_keep_screen_on).isChecked =
                PreferenceStore.isKeepScreenOnWhenCycleRunning(this)
        findViewById<SwitchMaterial>(ViewIds.setting_keep_screen_on).setOnCheckedChangeListener { _, isChecked ->
            PreferenceStore.setKeepScreenOnWhenCycleRunning(this, isChecked)
        }
        workMinutes = PreferenceStore.getTimeForWork(this)
        relaxMinutes = PreferenceStore.getTimeForRelax(this)
        // progress 0..89 stands for 1..90 minutes
        findViewById<SeekBar>(ViewIds.sb_time_for_work).max = 89
        findViewById<SeekBar>(ViewIds.sb_time_for_relax).max = 89
        // With fromUser false (progress set in code) the field is left alone and only the label is
        // redrawn from it. This keeps the clamped value from changeTimeByIncrement and the loaded
        // value from onCreate.
        findViewById<SeekBar>(ViewIds.sb_time_for_work).setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, i: Int, fromUser: Boolean) {
                        if (fromUser) {
                            // Progress 0..89 becomes 1..90 minutes, e.g. progress 29 gives 30.
                            workMinutes = i + 1
                        }
                        findViewById<TextView>(ViewIds.tv_current_time_for_work).text = String.format("%d %s",
                                workMinutes, resources.getString(R.string.minutes))
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
        findViewById<SeekBar>(ViewIds.sb_time_for_relax).setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, i: Int, fromUser: Boolean) {
                        if (fromUser) {
                            relaxMinutes = i + 1
                        }
                        findViewById<TextView>(ViewIds.tv_current_time_for_relax).text = String.format("%d %s",
                                relaxMinutes, resources.getString(R.string.minutes))
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
        // The listeners are attached first so these assignments also refresh the labels.
        findViewById<SeekBar>(ViewIds.sb_time_for_work).progress = workMinutes - 1
        findViewById<SeekBar>(ViewIds.sb_time_for_relax).progress = relaxMinutes - 1
        // The labels are set directly as well, because assigning the progress a seek bar already
        // has fires no change callback, e.g. a stored length of 1 maps to progress 0.
        findViewById<TextView>(ViewIds.tv_current_time_for_work).text = String.format("%d %s", workMinutes,
                resources.getString(R.string.minutes))
        findViewById<TextView>(ViewIds.tv_current_time_for_relax).text = String.format("%d %s", relaxMinutes,
                resources.getString(R.string.minutes))

        findViewById<SwitchCompat>(ViewIds.setting_continuous_cycles).isChecked =
                PreferenceStore.isContinuousCycling(this)
        findViewById<SwitchMaterial>(ViewIds.setting_continuous_cycles).setOnCheckedChangeListener { _, isChecked ->
            PreferenceStore.setContinuousCycling(this, isChecked)
        }
        updateAlertStyleOptions()
        findViewById<SwitchCompat>(ViewIds.setting_vibrate_only_alarms).isChecked =
                PreferenceStore.isVibrateOnlyAlarms(this)
        // Alarm tone choice is hidden while alarms are vibrate-only, both at load time and
        // whenever that switch changes.
        setViewHidden(findViewById<SwitchMaterial>(ViewIds.setting_use_system_alarm_tone),
                findViewById<SwitchMaterial>(ViewIds.setting_vibrate_only_alarms).isChecked)
        findViewById<SwitchMaterial>(ViewIds.setting_vibrate_only_alarms).setOnCheckedChangeListener { _, isChecked ->
            PreferenceStore.setVibrateOnlyAlarms(this, isChecked)
            setViewHidden(findViewById<SwitchMaterial>(ViewIds.setting_use_system_alarm_tone), isChecked)
        }
        findViewById<SwitchCompat>(ViewIds.setting_use_system_alarm_tone).isChecked =
                PreferenceStore.isUseSystemAlarmTone(this)
        findViewById<SwitchMaterial>(ViewIds.setting_use_system_alarm_tone).setOnCheckedChangeListener { _, isChecked ->
            PreferenceStore.setUseSystemAlarmTone(this, isChecked)
        }
        // The sign-out row appears only when the launch intent carries true under the key "1001".
        if (intent.getBooleanExtra(1001.toString(), false)) {
            findViewById<LinearLayout>(ViewIds.ll_sign_out)
                    .visibility = View.VISIBLE
        }
        updateStateOfAdsOptions()
        // A purchase request from the launch intent (key "1003"). It launches now only if the
        // product is already known; otherwise onSkuDetailsResponse starts it once the query
        // returns.
        if (intent.getBooleanExtra(1003.toString(), false)) {
            if (removeAdsProduct == null) {
                removeAdsPending = true
            } else {
                removeAds(null)
            }
        }
    }

    override fun onPause() {
        // The lengths are saved on every pause, which also covers a finish from the sign-out
        // dialog, rather than on each seek bar move.
        PreferenceStore.setTimeForWork(this, workMinutes)
        PreferenceStore.setTimeForRelax(this, relaxMinutes)
        super.onPause()
    }

    /**
     * Shows an error toast while the product is unknown; otherwise opens the billing flow, whose
     * result comes back through onPurchasesUpdated.
     */
    fun removeAds(view: View?) {
        if (removeAdsProduct == null) {
            Toast.makeText(this, R.string.generic_error_try_again_later, Toast.LENGTH_LONG).show()
        } else {
            val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(removeAdsProduct!!)
                    .build()
            billingClient.launchBillingFlow(this, flowParams)
        }
    }

    fun revokeOrChangeAdsConsent(view: View) {
        // When the consent form's callback runs, it starts the remove-ads purchase, with the same
        // null-product toast as the button.
        ConsentManager.showConsentForm(this, null) {
            removeAds(null)
        }
    }

    /**
     * Nothing happens until the user confirms. Confirming logs an analytics event, returns result
     * code 1002 to the caller and closes the screen. Cancel only dismisses.
     */
    fun signOutOfPlayGames(view: View) {
        AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.sign_out_of_google_play_games_message)
                .setIcon(R.drawable.ic_warning_amber_24dp)
                .setCancelable(true)
                .setPositiveButton(R.string.sign_out_of_google_play_games_confirm) { di, _ ->
                    di.dismiss()
                    FirebaseAnalytics.getInstance(this).logEvent("manually_signed_out", null)
                    setResult(1002)
                    finish()
                }
                .setNegativeButton(android.R.string.cancel, DismissClickListener)
                .show()
    }

    fun testAlert(view: View) {
        // The finished button sends true and the relax button sends false. Any other id throws.
        val testIsCycleFinished = when (view.id) {
            R.id.bt_test_finished_alert -> true
            R.id.bt_test_relax_alert -> false
            else -> throw IllegalStateException("testAlert must only be called from one of the test buttons")
        }
        // The alert is triggered by broadcasting straight to AlertReceiver, so no schedule has to
        // be running.
        val intent = Intent(applicationContext, AlertReceiver::class.java)
        intent.putExtra("extra_cycle_finished", testIsCycleFinished)
        sendBroadcast(intent)
        // Only in alarm style is a note shown; it uses the same string comparison as
        // updateAlertStyleOptions.
        if (PreferenceStore.getAlertType(this) == "alert_type_alarm") {
            Toast.makeText(this, R.string.test_fullscreen_note, Toast.LENGTH_LONG).show()
        }
    }
}
