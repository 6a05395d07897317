/*
 * Tracks which agreement configuration the app must present and which one the user has accepted,
 * keyed by agreement region. load() seeds the session config from a locally cached server copy, or
 * in the CN region type from a built-in default of four documents, and fetchAgreementConfig()
 * replaces it with the server's answer. checkAgreement() compares that session config with the
 * signed record kept in the "new_agreement_cache_config" store, shows a dialog when needed and
 * keeps an acceptance only in memory. agreementConfirmAndSavedSignedStatus() later persists and
 * uploads that acceptance, while clearStatusWhenLogout() drops the stored and in-memory signed
 * state. load() or a successful fetch must run before checkAgreement(), otherwise the session
 * config is null and the check reports that no dialog is needed.
 */
package com.xd.intl.common.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.text.TextUtils;

import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGAgreement;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.AgreementCallback;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.entities.AgreementCheckResult;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.entities.AgreementConfirmParam;
import com.xd.intl.common.entities.AgreementConfirmResult;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.Api;
import com.xd.intl.common.net.CommonParameterManager;
import com.xd.intl.common.tracker.aliyun.AgreementLogger;
import com.xd.intl.common.tracker.aliyun.CloudLogHelper;
import com.xd.intl.common.ui.AgreementDialogFragment;
import com.xd.intl.common.ui.KRAgreementDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance holds the two session fields, and every public entry point reads or writes
 * them.
 */
public class XDAgreementManager {

    /* === 国内隐私协议 === */
    public static final String BASE_CN_AGREEMENT_REGION = "DF";
    /**
     * A stored signed record carrying this placeholder version is never treated as outdated by
     * checkAgreementStatus, and fetchAgreementConfig rewrites it to the server's real version.
     */
    public static final String BASE_CN_AGREEMENT_VERSION = "latest";

    /**
     * Type keys paired with document links, used only by load() to build the CN fallback config.
     */
    private static final String BASE_CN_TYPE_1 = "terms-of-service";
    private static final String BASE_CN_URL_1 = "https://protocol.agreements.example/sdk-agreement-1.0.html";
    private static final String BASE_CN_TYPE_2 = "privacy-policy";
    private static final String BASE_CN_URL_2 = "https://protocol.agreements.example/sdk-privacy-1.0.html";
    private static final String BASE_CN_TYPE_3 = "sharing-checklist";
    private static final String BASE_CN_URL_3 = "https://protocol.agreements.example/sdk-share-1.0.html";
    private static final String BASE_CN_TYPE_4 = "children-protection-rules";
    private static final String BASE_CN_URL_4 = "https://protocol.agreements.example/sdk-child-protection-1.0.html";

    /**
     * Stores written by older agreement dialogs, read only for migration: any entry at all counts
     * as signed, and checkAgreementStatus clears the store once it has moved that status into the
     * new store.
     */
    private static final String SP_NAME_FOR_OLD_CN_PROTOCOL = "protocol_config";
    private static final String SP_NAME_FOR_OLD_GLOBAL_PROTOCOL = "privacy_preference";

    /**
     * Each signed config is saved as JSON under this prefix plus its region, e.g. region "KR"
     * gives key "key_for_new_agreement_KR", so there is one record per region and a later save
     * overwrites it.
     */
    private static final String SP_NAME_FOR_NEW_AGREEMENT = "new_agreement_cache_config";
    private static final String KEY_FRO_NEW_AGREEMENT = "key_for_new_agreement_";

    /**
     * volatile is needed for the double-checked locking in getInstance so other threads never see
     * a half-built instance.
     */
    private static volatile XDAgreementManager sInstance;
    /**
     * 当前会话缓存的协议配置
     */
    private AgreementConfig curSessionAgreementConfig;
    /**
     * 当前会话中用户已经同意的协议配置
     */
    private AgreementConfig curSessionUserSignedAgreementConfig;

    private XDAgreementManager() { }

    public static XDAgreementManager getInstance() {
        // The second null check inside the lock stops two threads that both saw null from creating
        // two instances.
        if (sInstance == null) {
            synchronized (XDAgreementManager.class) {
                if (sInstance == null) {
                    sInstance = new XDAgreementManager();
                }
            }
        }
        return sInstance;
    }

    public AgreementConfig getCurSessionAgreementConfig() {
        return curSessionAgreementConfig;
    }

    /**
     * 加载本地缓存的服务端协议配置
     */
    public void load() {
        // The cache is empty on a first launch; outside the CN region type the session config then
        // stays null until a fetch succeeds.
        AgreementConfig agreementConfig = LocalCacheManager.getServerAgreementConfigCache();
        //如果没有拿到服务端的协议配置，中文区，使用内置的默认配置
        if (agreementConfig == null && XDConfigManager.getInstance().isRegionTypeCN()) {
            agreementConfig = new AgreementConfig();
            agreementConfig.agreementRegion = BASE_CN_AGREEMENT_REGION;
            agreementConfig.agreementVersion = BASE_CN_AGREEMENT_VERSION;
            agreementConfig.agreementUrl = "https://protocol.agreements.example/sdk/merger.html"; //合并协议链接
            // Starting as not uploaded lets agreementConfirmAndSavedSignedStatus send the
            // acceptance once the user signs.
            agreementConfig.isUserAgreementUploaded = false;
            List<XDGAgreement> agreements = new ArrayList<>(4);
            agreements.add(new XDGAgreement(BASE_CN_TYPE_1, BASE_CN_URL_1));
            agreements.add(new XDGAgreement(BASE_CN_TYPE_2, BASE_CN_URL_2));
            agreements.add(new XDGAgreement(BASE_CN_TYPE_3, BASE_CN_URL_3));
            agreements.add(new XDGAgreement(BASE_CN_TYPE_4, BASE_CN_URL_4));
            agreementConfig.agreements = agreements;
        }
        // load() replaces any earlier value, but because a successful fetch also writes the cache,
        // calling load afterwards yields that same server config.
        this.curSessionAgreementConfig = agreementConfig;
    }

    /**
     * 通过接口获取协议配置
     */
    public void fetchAgreementConfig(Callback<AgreementConfig> callback) {
        // Without a parsed config no request is sent, and the callback gets a code -1 error right
        // away on the calling thread.
        if (XDConfigManager.getInstance().getXdConfig() != null) {
            // The request runs on the io scheduler and its answer is delivered on the main thread,
            // so the field writes and the callback happen there.
            Api.getInstance().getCommonApiService()
                    .fetchAgreementConfig()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetRespObserver<>(new OnNetReqResultListener<AgreementConfig>() {
                        @Override
                        public void onSuccess(AgreementConfig result) {
                            if (result != null) {
                                // Cached before the session field is set, so the next load()
                                // starts from this server copy.
                                LocalCacheManager.saveServerAgreementConfig(result);
                                curSessionAgreementConfig = result;
                                //中文区服务端协议版本更新时，同步更新本地已签署配置中的协议版本号
                                if (XDConfigManager.getInstance().isRegionTypeCN()) {
                                    //本地缓存的用户已签署协议配置
                                    AgreementConfig savedConfig = getUserSignedAgreementConfigCacheByRegion(BASE_CN_AGREEMENT_REGION);
                                    if (savedConfig != null) {
                                        //只有在Config里面的协议版本号是固定值“latest”的时候才需要进行替换
                                        if (BASE_CN_AGREEMENT_VERSION.equals(savedConfig.agreementVersion)) {
                                            savedConfig.agreementVersion = result.agreementVersion;
                                            saveUserSignedAgreementConfigCache(savedConfig);
                                        }
                                    }
                                    //当前会话中用户已经同意的协议配置
                                    if (curSessionUserSignedAgreementConfig != null) {
                                        if (BASE_CN_AGREEMENT_VERSION.equals(curSessionUserSignedAgreementConfig.agreementVersion)) {
                                            curSessionUserSignedAgreementConfig.agreementVersion = result.agreementVersion;
                                        }
                                    }
                                }
                                if (callback != null) {
                                    callback.onCallback(result, null);
                                }
                            } else {
                                if (callback != null) {
                                    // A successful reply with an empty body is reported as a code
                                    // -1 error and leaves the session config and cache untouched.
                                    callback.onCallback(null, new XDGError(-1, "agreementConfig is null"));
                                }
                            }
                        }

                        @Override
                        public void onFailure(int code, XDGError xdgError) {
                            // On failure nothing is replaced, so whatever load() set remains in
                            // use for the session.
                            TDSLogger.e("failed: " + code + ", xdgError: " + xdgError);
                            if (callback != null) {
                                callback.onCallback(null, xdgError);
                            }
                        }
                    }));
        } else {
            if (callback != null) {
                callback.onCallback(null, new XDGError(-1, "can't parse XDConfig data, please check!"));
            }
        }
    }

    /**
     * True when a signed record with a non-empty version exists for the region; outside the CN
     * region type any logged-in user also counts as signed even without a record.
     */
    public boolean isGlobalAgreementSigned(String regionType) {
        boolean isSigned = isNewAgreementSigned(regionType);
        if (!isSigned && !XDConfigManager.getInstance().isRegionTypeCN()) {
            XDGUser currentXDUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
            //非中文区已登录用户默认视为已同意协议
            if (currentXDUser != null) {
                isSigned = true;
            }
        }
        return isSigned;
    }

    /**
     * Checks the "DF" record first; in the CN region type any entry in the old CN store also
     * counts, and that store is only read here, never cleared.
     */
    public boolean isCNAgreementSigned() {
        boolean isSigned = isNewAgreementSigned(BASE_CN_AGREEMENT_REGION);
        //兼容旧版协议弹框的本地记录
        if (!isSigned && XDConfigManager.getInstance().isRegionTypeCN()) {
            Map<String, ?> values = SP.getSP(SP_NAME_FOR_OLD_CN_PROTOCOL).getAll();
            if (values != null && values.size() > 0) {
                isSigned = true;
            }
        }
        return isSigned;
    }

    /**
     * A stored record whose version is empty counts as unsigned, just like a missing one.
     */
    private boolean isNewAgreementSigned(String agreementRegion) {
        AgreementConfig signedAgreementConfig = getUserSignedAgreementConfigCacheByRegion(agreementRegion);
        return signedAgreementConfig != null && !TextUtils.isEmpty(signedAgreementConfig.agreementVersion);
    }

    /**
     * Returns needShow false when no session config exists or the agreement UI is disabled;
     * firstCheck marks a prompt with no usable earlier signature.
     */
    private AgreementCheckResult checkAgreementStatus() {
        AgreementCheckResult checkResult = new AgreementCheckResult();
        AgreementConfig currentConfig = curSessionAgreementConfig;
        if (currentConfig != null) {
            if (EnvHelper.isAgreementUIEnable()) {
                boolean needShow = false;
                //本地缓存的用户已签署协议配置
                AgreementConfig savedConfig = getUserSignedAgreementConfigCacheByRegion(currentConfig.agreementRegion);
                if (EnvHelper.isLogDebuggable()) {
                    TDSLogger.d("savedConfig: " + (savedConfig != null ? savedConfig.toString() : "null")
                            + "\n currentConfig: " + currentConfig.toString());
                }
                if (savedConfig != null) {
                    // Example: saved "1.0" and current "2.0" give needShow true; saved "2.0" and
                    // current "2.0" give false; a saved "latest" gives false whatever the current
                    // version is.
                    needShow = !BASE_CN_AGREEMENT_VERSION.equals(savedConfig.agreementVersion)
                            && !currentConfig.agreementVersion.equals(savedConfig.agreementVersion);
                    checkResult.firstCheck = TextUtils.isEmpty(savedConfig.agreementVersion);
                } else { //兼容老协议弹框的逻辑 ，如果有老协议，就保存为最新的版本
                    Map<String, ?> values = null;
                    SP spOldLogic = null;
                    if (XDConfigManager.getInstance().isRegionTypeCN()) {
                        spOldLogic = SP.getSP(SP_NAME_FOR_OLD_CN_PROTOCOL);
                        values = spOldLogic.getAll();
                    } else {
                        //国外是根据地区和userId存储
                        XDGUser currentXDUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
                        if (currentXDUser != null) {
                            // The old non-CN store is named per region and user id, e.g.
                            // "privacy_preference_KR_123"; with no logged-in user there is nothing
                            // to read, so the user is prompted as on a first check.
                            spOldLogic = SP.getSP(SP_NAME_FOR_OLD_GLOBAL_PROTOCOL + "_"
                                    + currentConfig.agreementRegion + "_" + currentXDUser.getId());
                            values = spOldLogic.getAll();
                        }
                    }
                    if (values != null && values.size() > 0) {
                        saveUserSignedAgreementConfigCache(currentConfig);
                        // Clearing the old store after saving makes the migration happen once;
                        // later checks find the new record instead.
                        spOldLogic.clear();
                        needShow = false;
                    } else {
                        needShow = true;
                        checkResult.firstCheck = true;
                    }
                }
                checkResult.needShow = needShow;
            } else {
                checkResult.needShow = false;
            }
        } else {
            checkResult.needShow = false;
        }
        return checkResult;
    }

    /**
     * When no dialog is needed the callback gets true at once; otherwise it fires only after the
     * user answers the dialog, which needs a non-null activity.
     */
    public void checkAgreement(Activity activity, Callback<Boolean> resultCallback) {
        final AgreementCheckResult checkResult = checkAgreementStatus();
        final AgreementConfig currentConfig = curSessionAgreementConfig;
        // Left empty when nobody is logged in; the id is used only in the logger calls.
        String userId = "";
        XDGUser currentXDUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        if (currentXDUser != null) {
            userId = currentXDUser.getId();
        }
        if (checkResult.needShow && currentConfig != null) {
            final DialogFragment dialogFragment;
            final String account = userId;
            final String currentRegionType = currentConfig.agreementRegion;
            final int agreementTimes;
            // Value handed to both logger calls: 2 for "KR", 3 for "US" and 1 for every other
            // region.
            if ("KR".equals(currentRegionType)) {
                agreementTimes = 2;
            } else if ("US".equals(currentRegionType)) {
                agreementTimes = 3;
            } else {
                agreementTimes = 1;
            }
            AgreementCallback callback = new AgreementCallback() {
                @Override
                public void onAgree(String remark) {
                    //用户同意协议
                    curSessionUserSignedAgreementConfig = currentConfig;
                    // Common parameters and device properties are set up only after consent is
                    // given.
                    CommonParameterManager.getInstance().initAfterAgreementAgreed();
                    CloudLogHelper.initImmutableDeviceProperties();
                    AgreementLogger.getInstance().loginAgreePrivacy(agreementTimes, account, currentRegionType,
                            currentConfig.agreementVersion, remark);
                    if (resultCallback != null) {
                        resultCallback.onCallback(true, null);
                    }
                }

                @Override
                public void onDisagreeConfirm() {
                    if (resultCallback != null) {
                        // Refusal is reported as false plus an error; what happens next is up to
                        // the caller.
                        resultCallback.onCallback(false, new XDGError(-1, "User disagree agreement, you should exit System."));
                    }
                }
            };
            //PS：需要对韩国地区进行特殊处理，显示的UI需要与其他国家的不同
            if (EnvHelper.isSpecialKRAgreementUI()) {
                dialogFragment = KRAgreementDialogFragment.newInstance(currentConfig, callback);
            } else {
                dialogFragment = AgreementDialogFragment.newInstance(checkResult.firstCheck, currentConfig, callback);
            }
            dialogFragment.show(activity.getFragmentManager(), "AgreementDialogFragment");
            // The prompt is logged as soon as the dialog is shown, before any answer.
            AgreementLogger.getInstance().loginAskPrivacy(agreementTimes, account,
                    currentConfig.agreementRegion, currentConfig.agreementVersion);
        } else {
            if (resultCallback != null) {
                resultCallback.onCallback(true, null);
            }
        }
    }

    /**
     * Does nothing unless the user agreed in this session and the acceptance is not yet uploaded;
     * saving before the request keeps the signed status even if the upload fails.
     */
    public void agreementConfirmAndSavedSignedStatus(XDGUser user) {
        final AgreementConfig curSessionUserSignedConfig = curSessionUserSignedAgreementConfig;
        if (curSessionUserSignedConfig != null && !curSessionUserSignedConfig.isUserAgreementUploaded) {
            saveUserSignedAgreementConfigCache(curSessionUserSignedConfig);
            Map<String, Object> extraParams = null;
            //PS：需要对韩国地区进行特殊处理，显示的UI需要与其他国家的不同。
            //且韩国地区的协议弹框增加了两个选项，此处我们要把用户选择个结果上传服务端
            if (EnvHelper.isSpecialKRAgreementUI()) {
                extraParams = new HashMap<>(2);
                extraParams.put("push_agreement_day", CurrentSessionDataManager.getInstance().isKrOptionalDayPushSelected());
                extraParams.put("push_agreement_night", CurrentSessionDataManager.getInstance().isKrOptionalNightPushSelected());
            } else if ("KR".equalsIgnoreCase(curSessionUserSignedConfig.agreementRegion)) {
                extraParams = Collections.singletonMap("push_agreement", CurrentSessionDataManager.getInstance().isKrOptionalRuleSelected());
            }
            final AgreementConfirmParam param = new AgreementConfirmParam(XDConfigManager.getInstance().getXDClientId(),
                    CurrentSessionDataManager.getInstance().getGuestUniqueID(), curSessionUserSignedConfig.agreementRegion,
                    curSessionUserSignedConfig.agreementVersion, user == null ? "" : user.getId(), extraParams);
            Api.getInstance().getCommonApiService()
                    .uploadAgreementConfirm(param)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetRespObserver<>(new OnNetReqResultListener<AgreementConfirmResult>() {
                        @Override
                        public void onSuccess(AgreementConfirmResult result) {
                            TDSLogger.i("uploadAgreementConfirm result: " + (result != null ? result.toString() : "null"));
                            // A null result leaves both flags false, so a later call in the same
                            // session uploads again; a failure below behaves the same way.
                            if (result != null) {
                                // Marks the session's config and the stored copy uploaded, so later
                                // calls skip the upload.
                                curSessionUserSignedConfig.isUserAgreementUploaded = true;
                                AgreementConfig signedConfig = getUserSignedAgreementConfigCacheByRegion(curSessionUserSignedConfig.agreementRegion);
                                // null when a logout cleared the store before the answer came
                                if (signedConfig != null) {
                                    signedConfig.isUserAgreementUploaded = true;
                                    saveUserSignedAgreementConfigCache(signedConfig);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int failureCode, XDGError xdgError) {
                            TDSLogger.e("uploadAgreementConfirm result error: " + failureCode + ", " + xdgError);
                        }
                    }));
        }
    }

    /**
     * Clears the whole store, so every region's signed record goes, not only the current one,
     * while the session config stays loaded for the next check.
     */
    public void clearStatusWhenLogout() {
        SP.getSP(SP_NAME_FOR_NEW_AGREEMENT).clear();
        curSessionUserSignedAgreementConfig = null;
    }

    /**
     * A null config is ignored; otherwise the region's record is overwritten as JSON.
     */
    private void saveUserSignedAgreementConfigCache(AgreementConfig curSessionConfig) {
        if (curSessionConfig != null) {
            SP sp = SP.getSP(SP_NAME_FOR_NEW_AGREEMENT);
            sp.putString(KEY_FRO_NEW_AGREEMENT + curSessionConfig.agreementRegion, GsonUtils.obj2Json(curSessionConfig));
            if (EnvHelper.isLogDebuggable()) {
                TDSLogger.d("updateSavedCurrentAgreement: " + curSessionConfig
                        + ", SP value: " + sp.getString(KEY_FRO_NEW_AGREEMENT + curSessionConfig.agreementRegion, "empty"));
            }
        }
    }

    /**
     * Each call reads and parses the store again, and changes to the result are kept only once
     * passed to saveUserSignedAgreementConfigCache, as fetchAgreementConfig and the upload
     * callback do.
     */
    public AgreementConfig getUserSignedAgreementConfigCacheByRegion(String agreementRegion) {
        return GsonUtils.json2Obj(SP.getSP(SP_NAME_FOR_NEW_AGREEMENT).getString(KEY_FRO_NEW_AGREEMENT + agreementRegion, ""), AgreementConfig.class);
    }
}
