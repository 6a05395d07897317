/*
 * Shows a consent dialog with three required items (user agreement, privacy policy, age) and two
 * optional push items (day and night), each a row with a check box, plus a check-all toggle and
 * agree and disagree buttons. newInstance puts the AgreementConfig into the arguments and sets the
 * callback. initView looks up the views and reads the config, then setupCheckBox wires the row
 * clicks and builds each title through setAgreementTitleText, where the two policy names become
 * links that open a WebViewDialogFragment. A row toggle runs checkCheckBoxStatus, which derives
 * the three-state check-all icon and the agree button's look from the five boxes, and
 * curCheckStatus keeps that state for the next check-all tap. Agreeing with all required boxes
 * checked saves both push choices, reports them to the callback as one string and dismisses;
 * disagreeing opens a confirmation dialog whose confirm is forwarded to the callback.
 */
package com.xd.intl.common.ui

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.xd.intl.common.R
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.callback.AgreementCallback
import com.xd.intl.common.entities.AgreementConfig
import com.xd.intl.common.utils.ActivityUtils
import com.xd.intl.common.utils.CurrentSessionDataManager
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.widget.TDSToastManager
import com.xd.intl.common.widget.WebViewDialogFragment

import java.util.Locale

class KRAgreementDialogFragment : BaseDialogFragment() {

    /**
     * Receives onAgree and onDisagreeConfirm. Every call on it is null-safe, so with a null
     * callback agreeing still saves the push choices and dismisses.
     */
    var mAgreementCallback: AgreementCallback? = null

    /**
     * States of the check-all icon: none, some, or all of the five boxes checked. Mid comes only
     * from checkCheckBoxStatus; a check-all tap sets only Checked or UnCheck.
     */
    private sealed class CheckStatus {
        object UnCheck : CheckStatus()
        object Mid : CheckStatus()
        object Checked : CheckStatus()
    }

    private var llUserAgreement: LinearLayout? = null
    private var cbUserAgreement: CheckBox? = null
    private var tvUserAgreementTitle: TextView? = null
    private var llPrivacyPolicy: LinearLayout? = null
    private var cbPrivacyPolicy: CheckBox? = null
    private var tvPrivacyPolicyTitle: TextView? = null
    private var llUserAge: LinearLayout? = null
    private var cbUserAge: CheckBox? = null
    private var tvUserAgeTitle: TextView? = null
    private var llDayPush: LinearLayout? = null
    private var cbDayPush: CheckBox? = null
    private var tvDayPushTitle: TextView? = null
    private var llNightPush: LinearLayout? = null
    private var cbNightPush: CheckBox? = null
    private var tvNightPushTitle: TextView? = null
    private var tvCheckAll: TextView? = null
    private var btnAgree: Button? = null

    /**
     * Read from the arguments in initView before setupCheckBox, which takes the user agreement and
     * privacy policy link targets from it. If it is null, the names are still coloured as links
     * but tapping them opens nothing.
     */
    private var mAgreementConfig: AgreementConfig? = null

    private var userAgreementSelectionStart = -1
    private var userAgreementSelectionEnd = -1
    private var privacyPolicySelectionStart = -1
    private var privacyPolicySelectionEnd = -1

    /**
     * The check-all state starts as UnCheck, as the boxes do, so the first tap on check-all checks
     * all five.
     */
    private var curCheckStatus: CheckStatus = CheckStatus.UnCheck

    override fun getLayoutResId(): Int {
        return R.layout.xdg_dialog_kr_agreement
    }

    /**
     * The width and height passed in are not used; the size comes from the orientation. Landscape
     * gives 400dp wide and the screen height minus 48dp tall, and portrait gives the screen width
     * minus 40dp wide and 312dp tall.
     */
    override fun setupDialogSize(width: Int, height: Int) {
        val width: Int
        val height: Int
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = UIUtils.dp2px(400f)
            height = Res.getScreenHeight(activity) - UIUtils.dp2px(48f)
        } else {
            width = Res.getScreenWidth(activity) - UIUtils.dp2px(40f)
            height = UIUtils.dp2px(312f)
        }
        super.setupDialogSize(width, height)
    }

    override fun initView(view: View) {
        view.apply {
            // The visible strings come from Res.getStringValue by key, not from the layout.
            findViewById<TextView>(R.id.tv_agreement_title).text = Res.getStringValue(activity, "xdg_special_kr_agreement_title")
            findViewById<TextView>(R.id.tv_tips).text = Res.getStringValue(activity, "xdg_special_kr_agreement_tips")
            tvCheckAll = findViewById<TextView>(R.id.tv_check_all).apply {
                text = Res.getStringValue(activity, "xdg_special_kr_agreement_agree_all_title")
            }

            llUserAgreement = findViewById<LinearLayout>(R.id.ll_user_agreement)
            cbUserAgreement = findViewById<CheckBox>(R.id.cb_user_agreement)
            tvUserAgreementTitle = findViewById<TextView>(R.id.tv_user_agreement_title)

            llPrivacyPolicy = findViewById<LinearLayout>(R.id.ll_privacy_policy)
            cbPrivacyPolicy = findViewById<CheckBox>(R.id.cb_privacy_policy)
            tvPrivacyPolicyTitle = findViewById<TextView>(R.id.tv_privacy_policy_title)

            llUserAge = findViewById<LinearLayout>(R.id.ll_user_age)
            cbUserAge = findViewById<CheckBox>(R.id.cb_user_age)
            tvUserAgeTitle = findViewById<TextView>(R.id.tv_user_age_title)

            llDayPush = findViewById<LinearLayout>(R.id.ll_day_push)
            cbDayPush = findViewById<CheckBox>(R.id.cb_day_push)
            tvDayPushTitle = findViewById<TextView>(R.id.tv_day_push_title)

            llNightPush = findViewById<LinearLayout>(R.id.ll_night_push)
            cbNightPush = findViewById<CheckBox>(R.id.cb_night_push)
            tvNightPushTitle = findViewById<TextView>(R.id.tv_night_push_title)

            // The agree button is never disabled, because updateButtonStatus only swaps its
            // background. This handler therefore repeats the same three-box check and shows a
            // toast when any required box is unchecked.
            btnAgree = findViewById<Button>(R.id.btn_agree).apply {
                text = Res.getStringValue(activity, "xdg_special_kr_agreement_btn_agree")
                setOnClickListener {
                    if (cbUserAgreement?.isChecked == true && cbPrivacyPolicy?.isChecked == true &&
                        cbUserAge?.isChecked == true) {
                        // Both optional choices are written to the local cache and to the current
                        // session before the callback runs; a missing box counts as false.
                        LocalCacheManager.setCurrentKRDayPushServiceEnable(cbDayPush?.isChecked ?: false)
                        LocalCacheManager.setCurrentKRNightPushServiceEnable(cbNightPush?.isChecked ?: false)
                        CurrentSessionDataManager.getInstance().setKrOptionalDayPushSelected(cbDayPush?.isChecked ?: false)
                        CurrentSessionDataManager.getInstance().setKrOptionalNightPushSelected(cbNightPush?.isChecked ?: false)
                        // For example, day push checked and night push unchecked gives
                        // "kr_day_push_enable, kr_night_push_disable".
                        val pushAction = String.format("kr_day_push_%s, kr_night_push_%s",
                            if (cbDayPush?.isChecked == true) "enable" else "disable",
                            if (cbNightPush?.isChecked == true) "enable" else "disable")
                        mAgreementCallback?.onAgree(pushAction)
                        // dismissAllowingStateLoss lets the dismiss go through even after the
                        // host's state has been saved.
                        dismissAllowingStateLoss()
                    } else {
                        TDSToastManager.instance().showShortMessage(activity, Res.getStringValue(activity, "xdg_special_kr_agreement_required_tips"))
                    }
                }
            }
            findViewById<Button>(R.id.btn_disagree).apply {
                text = Res.getStringValue(activity, "xdg_special_kr_agreement_btn_disagree")
                setOnClickListener {
                    // Disagreeing leaves this dialog open and only shows a confirmation. The
                    // callback hears of it only when the user confirms there through onDisagree.
                    if (ActivityUtils.isActivityAlive(activity)) {
                        val fragment = AgreementDisagreeTipsDialogFragment.newInstance(
                            object : AgreementDisagreeTipsDialogFragment.IButtonClickListener {
                                override fun onDisagree() {
                                    mAgreementCallback?.onDisagreeConfirm()
                                }

                                override fun onCheck() {
                                }

                            })
                        if (!fragment.isAdded) {
                            fragment.show(
                                activity!!.fragmentManager,
                                "AgreementDisagreeTipsDialogFragment"
                            )
                        }
                    }
                }
            }

            // Must be read before setupCheckBox, which passes the config's link targets to
            // setAgreementTitleText.
            mAgreementConfig = arguments?.getParcelable(EXTRA_AGREEMENT_CONFIG)
            setupCheckBox()

            // From Checked, a tap switches all five boxes off; from UnCheck or Mid, it switches
            // all five on, so a tap from a partly checked state checks everything. The state is
            // set here directly because setting isChecked in code does not run the row click
            // listeners that call checkCheckBoxStatus.
            tvCheckAll?.setOnClickListener {
                if (curCheckStatus is CheckStatus.Checked) {
                    cbUserAgreement?.isChecked = false
                    cbPrivacyPolicy?.isChecked = false
                    cbUserAge?.isChecked = false
                    cbDayPush?.isChecked = false
                    cbNightPush?.isChecked = false
                    setCheckAllStatus(CheckStatus.UnCheck)
                } else {
                    cbUserAgreement?.isChecked = true
                    cbPrivacyPolicy?.isChecked = true
                    cbUserAge?.isChecked = true
                    cbDayPush?.isChecked = true
                    cbNightPush?.isChecked = true
                    setCheckAllStatus(CheckStatus.Checked)
                }
                updateButtonStatus()
            }
        }
    }

    /**
     * Each row or title click toggles its box and recomputes the check-all state. The user age and
     * both push items listen only on the row, while the two policy items also listen on their
     * title, which carries the link.
     */
    private fun setupCheckBox() {
        // A click that selected text inside a title (a link) does not toggle the box
        llUserAgreement?.setOnClickListener {
            if (it is TextView && it.selectionStart != -1 && it.selectionEnd != -1) {
                return@setOnClickListener
            }
            cbUserAgreement?.isChecked = !cbUserAgreement?.isChecked!!
            checkCheckBoxStatus()
        }
        tvUserAgreementTitle?.setOnClickListener {
            if (it is TextView && it.selectionStart != -1 && it.selectionEnd != -1) {
                return@setOnClickListener
            }
            cbUserAgreement?.isChecked = !cbUserAgreement?.isChecked!!
            checkCheckBoxStatus()
        }
        llPrivacyPolicy?.setOnClickListener {
            if (it is TextView && it.selectionStart != -1 && it.selectionEnd != -1) {
                return@setOnClickListener
            }
            cbPrivacyPolicy?.isChecked = !cbPrivacyPolicy?.isChecked!!
            checkCheckBoxStatus()
        }
        tvPrivacyPolicyTitle?.setOnClickListener {
            if (it is TextView && it.selectionStart != -1 && it.selectionEnd != -1) {
                return@setOnClickListener
            }
            cbPrivacyPolicy?.isChecked = !cbPrivacyPolicy?.isChecked!!
            checkCheckBoxStatus()
        }
        llUserAge?.setOnClickListener {
            cbUserAge?.isChecked = !cbUserAge?.isChecked!!
            checkCheckBoxStatus()
        }
        llDayPush?.setOnClickListener {
            cbDayPush?.isChecked = !cbDayPush?.isChecked!!
            checkCheckBoxStatus()
        }
        llNightPush?.setOnClickListener {
            cbNightPush?.isChecked = !cbNightPush?.isChecked!!
            checkCheckBoxStatus()
        }

        // Only the two policy titles get a name to match and a link target. The other three are
        // plain titles, and the two push titles get the optional tag instead of the required one.
        setAgreementTitleText(
            tvUserAgreementTitle,
            true,
            Res.getStringValue(activity, "xdg_special_kr_agreement_user_agreement_title"),
            Res.getStringValue(activity, "xdg_special_kr_agreement_user_agreement_name"),
            mAgreementConfig?.userAgreement)
        setAgreementTitleText(
            tvPrivacyPolicyTitle,
            true,
            Res.getStringValue(activity, "xdg_special_kr_agreement_privacy_policy_title"),
            Res.getStringValue(activity, "xdg_special_kr_agreement_privacy_policy_name"),
            mAgreementConfig?.privacyPolicy)
        setAgreementTitleText(
            tvUserAgeTitle,
            true,
            Res.getStringValue(activity, "xdg_special_kr_agreement_user_age_title"))
        setAgreementTitleText(
            tvDayPushTitle,
            false,
            Res.getStringValue(activity, "xdg_special_kr_agreement_day_push_title"))
        setAgreementTitleText(
            tvNightPushTitle,
            false,
            Res.getStringValue(activity, "xdg_special_kr_agreement_day_night_title"))
    }

    /**
     * Builds "(tag) content", where tag is the required or optional label, greys the tag and turns
     * the first occurrence of matchStr into a link. For example, with tag text X, content "Agree
     * to Terms" and matchStr "Terms", titleContent is "(X) Agree to Terms", the grey span covers 0
     * to 3 and the link covers 13 to 18.
     */
    private fun setAgreementTitleText(
        tv: TextView?,
        isRequired: Boolean,
        content: String,
        matchStr: String? = null,
        hyperlinkStr: String? = null) {
        val requiredTag = String.format(
            Locale.US,
            "(%s)",
            Res.getStringValue(activity, if (isRequired) "xdg_common_required" else "xdg_common_optional"))
        val titleContent = String.format(Locale.US, "%s %s", requiredTag, content)
        // titleContent begins with requiredTag, so this is 0 and the span block below runs.
        val requiredTagIndex = titleContent.indexOf(requiredTag)
        // indexOf returns the first occurrence, so if the name also appears earlier in the text,
        // that earlier copy is the one linked.
        val matchIndex = if (matchStr == null) -1 else titleContent.indexOf(matchStr)
        val textContent = SpannableString(titleContent)
        if (requiredTagIndex >= 0) {
            try {
                textContent.setSpan(
                    ForegroundColorSpan(activity.resources.getColor(R.color.xdg_color_888888)),
                    requiredTagIndex,
                    requiredTagIndex + requiredTag.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // A matchIndex of -1 means there is no matchStr or no match, and the title stays
                // plain apart from the grey tag.
                if (matchIndex >= 0) {
                    if (cbUserAgreement == tv) {
                        userAgreementSelectionStart = matchIndex
                        userAgreementSelectionEnd = matchIndex + (matchStr?.length ?: 0)
                    }
                    if (cbPrivacyPolicy == tv) {
                        privacyPolicySelectionStart = matchIndex
                        privacyPolicySelectionEnd = matchIndex + (matchStr?.length ?: 0)
                    }
                    // The span paints the name in the accent colour without an underline. On tap
                    // it opens hyperlinkStr in a WebViewDialogFragment, and does nothing when
                    // hyperlinkStr is null.
                    textContent.setSpan(object : ClickableSpan() {
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = activity.resources.getColor(R.color.xdg_color_15c5ce)
                            ds.isUnderlineText = false
                        }

                        override fun onClick(widget: View) {
                            hyperlinkStr?.let {
                                with(this@KRAgreementDialogFragment) {
                                    val fragment = WebViewDialogFragment.newInstance("", it)
                                    if (!fragment.isAdded) {
                                        fragment.show(
                                            activity!!.fragmentManager,
                                            WebViewDialogFragment.TAG
                                        )
                                    }
                                }
                            }
                        }
                    }, matchIndex, matchIndex + (matchStr?.length ?: 0), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } catch (e: Exception) {
                // A failure while building spans is only logged; the text is still set below with
                // whatever spans were already applied.
                TDSLogger.e("set span error: ${e.message}")
            }
        }
        tv?.text = textContent
        // LinkMovementMethod is what lets the ClickableSpan receive taps; titles without a link
        // keep their current movement method.
        if (matchIndex >= 0) {
            tv?.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * All five checked gives Checked, and none checked gives UnCheck (a null box counts as
     * unchecked); anything else gives Mid. For example, the three required boxes on and both push
     * boxes off gives Mid, while the agree button shows as enabled.
     */
    private fun checkCheckBoxStatus() {
        if (cbUserAgreement?.isChecked == true && cbPrivacyPolicy?.isChecked == true &&
            cbUserAge?.isChecked == true && cbDayPush?.isChecked == true &&
            cbNightPush?.isChecked == true) {
            setCheckAllStatus(CheckStatus.Checked)
        } else if (cbUserAgreement?.isChecked != true && cbPrivacyPolicy?.isChecked != true &&
                   cbUserAge?.isChecked != true && cbDayPush?.isChecked != true &&
                   cbNightPush?.isChecked != true) {
            setCheckAllStatus(CheckStatus.UnCheck)
        } else {
            setCheckAllStatus(CheckStatus.Mid)
        }
        updateButtonStatus()
    }

    /**
     * Only the three required boxes decide the button's look; the push boxes never affect it.
     */
    private fun updateButtonStatus() {
        if (cbUserAgreement?.isChecked == true && cbPrivacyPolicy?.isChecked == true &&
            cbUserAge?.isChecked == true) {
            btnAgree?.setBackgroundResource(R.drawable.xdg_agreement_positive_enable_button_bg)
        } else {
            btnAgree?.setBackgroundResource(R.drawable.xdg_agreement_positive_disable_button_bg)
        }
    }

    /**
     * Stores the state for the next check-all tap and shows the matching icon on the start side of
     * the check-all text.
     */
    private fun setCheckAllStatus(status: CheckStatus) {
        curCheckStatus = status
        val drawableCheck: Drawable? = when (status) {
            CheckStatus.UnCheck -> resources?.getDrawable(R.drawable.icon_agreement_checkbox_rectangle_uncheck)
            CheckStatus.Mid -> resources?.getDrawable(R.drawable.icon_agreement_checkbox_rectangle_check_mid_status)
            CheckStatus.Checked -> resources?.getDrawable(R.drawable.icon_agreement_checkbox_rectangle_checked)
        }
        // setCompoundDrawablesRelative draws with the bounds already on the drawable, so they are
        // set to 16dp square first. Start placement follows the layout direction.
        val size = UIUtils.dp2px(16f)
        drawableCheck?.setBounds(0, 0, size, size)
        tvCheckAll?.setCompoundDrawablesRelative(drawableCheck, null, null, null)
    }

    /**
     * Called from newInstance. mAgreementCallback can also be set directly, since it is public.
     */
    private fun setAgreementCallback(agreementCallback: AgreementCallback?) {
        this.mAgreementCallback = agreementCallback
    }

    companion object {

        private const val EXTRA_AGREEMENT_CONFIG = "xd_extra_agreement_config"

        /**
         * The config goes into the arguments bundle and so survives the fragment being recreated.
         * The callback is kept only in a field, so a recreated instance starts without it.
         */
        @JvmStatic
        fun newInstance(agreementConfig: AgreementConfig, agreementCallback: AgreementCallback?): KRAgreementDialogFragment {
            val fragment = KRAgreementDialogFragment()
            val args = Bundle()
            args.putParcelable(EXTRA_AGREEMENT_CONFIG, agreementConfig)
            fragment.arguments = args
            fragment.setAgreementCallback(agreementCallback)
            return fragment
        }
    }
}
