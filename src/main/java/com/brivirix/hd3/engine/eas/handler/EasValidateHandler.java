/*
 * Validates an Exchange ActiveSync host configuration and adds extra details to the result.
 * validate() runs an EasValidate check and retries it once with a plain-text query on protocol
 * 12.1 or later when the server answered with an HTTP 4xx/5xx code or a provisioning failure. Only
 * results with code -1 or 7 go on to two later steps: an NFAL token registration, and, for
 * protocol 16 or later, an EWS FindPeople lookup of the user's display name and photo. Both steps
 * need an EWS URL, which findEWsUrlFromRemote tries to get by autodiscovery and which otherwise
 * falls back to a default built from the host address. The shared hostAuth is changed along the
 * way: its temp email address and its NFAL token.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.ops.EasValidate;
import com.brivirix.hd3.api.base.ops.ValidateOperation;
import com.brivirix.hd3.api.ews.ops.EWSAutoDiscover;
import com.brivirix.hd3.api.ews.ops.EWSFindPeople;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.NFALException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.LicenseManager;
import com.brivirix.hd3.domain.manager.NFALManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.domain.model.nfal.NFALTokenResult;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EasValidateHandler implements ValidateOperation {
    private static final String TAG = "validate";

    private Context context;
    private HostAuthEntity hostAuth;
    private CommandAlarm commandAlarm;
    private final DomainFactory domainFactory;

    public EasValidateHandler(Context context,
                              HostAuthEntity hostAuth,
                              CommandAlarm commandAlarm,
                              final DomainFactory domainFactory) {
        this.context = context;
        this.hostAuth = hostAuth;
        this.commandAlarm = commandAlarm;
        this.domainFactory = domainFactory;
    }

    @Nullable
    @Override
    public ValidateResult validate(@NotNull String email, long accountId) {

        // The given email is stored only when hostAuth has none yet, so an address already set
        // there wins, and every later step reads it back from hostAuth.
        if (TextUtils.isEmpty(hostAuth.getTempEmailAddress())) {
            hostAuth.setTempEmailAddress(email);
        }

        EasValidate easValidate = new EasValidate(context, hostAuth, commandAlarm, domainFactory);
        ValidateResult result = easValidate.validate(accountId);
        if (result != null) {
            try {
                // -1 stands for "no error code", so it falls outside both range checks below.
                int httpCode = -1;
                if (result.getErrorCode() != null) {
                    httpCode = result.getErrorCode();
                }

                String serverProtocol = result.getProtocolVersion();
                double serverProtocolVersion = EASVersion.getProtocolVersionDouble(serverProtocol);
                // For example, a version string that parses to 14.1 with httpCode 401 triggers the
                // retry, while 12.0 does not. The retry uses a new EasValidate and replaces
                // result, which may now be null.
                if (serverProtocolVersion >= 12.1 &&
                        ((httpCode >= 400 && httpCode < 600) || httpCode == EasCommonException.STATUS_PROVISIONING_FAILED)) {

                    LogTimber.tag(TAG).i("retry validate");
                    easValidate = new EasValidate(context, hostAuth, commandAlarm, domainFactory);
                    result = easValidate.validateWithPlainTextQuery(accountId);
                }

                // A null result, or a missing result code, is returned as it is, with no further
                // steps.
                if (result == null || result.getResultCode() == null) {
                    LogTimber.tag(TAG).i("Oops!!!!");
                    return result;
                }

                int resultCode = result.getResultCode();

                // Any result code other than -1 and 7 is returned without the NFAL or EWS steps.
                if (resultCode != -1 && resultCode != 7) {
                    return result;
                }

                final NFALManager nfalManager = domainFactory.getNFALManager();
                final LicenseManager licenseManager = domainFactory.getLicenseManager();
                final boolean canRegisterNFALAccount = licenseManager.canRegisterAccountSilentMode();
                String ewsUrl = null;
                // Autodiscovery runs only for servers that are not Outlook, with a temp email
                // present and accountId zero or negative; otherwise ewsUrl stays null.
                if (!ServerType.isOutlookServer(result.getServerType())) {
                    if (hostAuth.getTempEmailAddress() != null && accountId <= 0L) {
                        ewsUrl = findEWsUrlFromRemote(hostAuth, hostAuth.getTempEmailAddress());
                    }
                }

                if (canRegisterNFALAccount && nfalManager.isActive()) {
                    try {
                        if (TextUtils.isEmpty(ewsUrl)) {
                            ewsUrl = "https://" + hostAuth.getAddress() + "/EWS/Exchange.asmx";
                        }

                        NFALTokenResult nfalInfo = nfalManager.registerNFALIfNeed(accountId, ewsUrl, hostAuth);
                        if (nfalInfo != null) {
                            hostAuth.setNfalToken(nfalInfo.toToken());
                            result.setNfalValue(nfalInfo.getValue());
                        }
                    } catch (NFALException ee) {
                        ee.printStackTrace();
                        LogTimber.tag(TAG).wtf(ee, "checkSettings\n");
                        result.setResultCode(ee.toMessagingException().getExceptionType());
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogTimber.wtf(e);
                        result.setResultCode(107);
                        return result;
                    }
                }

                // This requires accountId to be exactly -1, which is narrower than the
                // zero-or-negative test used for autodiscovery.
                if (!ServerType.isOutlookServer(result.getServerType()) &&
                        serverProtocolVersion >= 16.0 &&
                        hostAuth != null &&
                        accountId == -1L &&
                        !TextUtils.isEmpty(hostAuth.getTempEmailAddress())) {

                    if (TextUtils.isEmpty(ewsUrl)) {
                        ewsUrl = "https://" + hostAuth.getAddress() + "/EWS/Exchange.asmx";
                    }

                    EWSFindPeople findPeople = new EWSFindPeople(context, hostAuth, ewsUrl, hostAuth.getTempEmailAddress(), "", commandAlarm, domainFactory);
                    try {
                        // The EWS URL is stored only when FindPeople succeeds. On failure the
                        // error is just logged, and result keeps its earlier fields without the
                        // profile data.
                        EWSFindPeople.Task.Result r = findPeople.execute();
                        result.setDisplayName(r.getDisplayName());
                        result.setPersonaId(r.getPersonaId());
                        result.setPhotoData(r.getPhotoData());
                        result.setEwsUrl(ewsUrl);
                    } catch (Exception e) {
                        LogTimber.wtf(e);
                        e.printStackTrace();
                    }
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
        }

        return result;
    }

    /**
     * Runs EWS autodiscovery on an IO-scheduler thread and blocks the caller until it finishes or
     * six seconds pass. It returns the service URL, or null on timeout, interruption or failure.
     */
    private String findEWsUrlFromRemote(HostAuthEntity hostAuth, String email) {
        // A one-element array lets the lambda hand its value back, because captured locals must be
        // effectively final.
        final String[] ewsUrls = new String[1];
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        Completable.fromAction(() -> {
            LogTimber.tag(TAG).i("EWSAutodiscover: " + email);
            try {
                EWSAutoDiscover autodiscover = new EWSAutoDiscover(context, hostAuth, email, "", commandAlarm, domainFactory);
                EWSAutoDiscover.Task.Result r = autodiscover.execute();
                String ewsUrl = r.getServiceUrl();
                LogTimber.tag(TAG).i("EWSAutodiscover (result): " + ewsUrl);
                ewsUrls[0] = ewsUrl;
            } catch (Exception e) {
                LogTimber.tag(TAG).wtf(e);
                e.printStackTrace();
            } finally {
                // Counting down in finally releases the waiting caller even when autodiscovery
                // throws.
                countDownLatch.countDown();
            }
        }).subscribeOn(Schedulers.io()).subscribe();

        try {
            // On timeout await returns false and null is returned. The background task keeps
            // running, and any URL it finds later is ignored.
            boolean status = countDownLatch.await(6, TimeUnit.SECONDS);
            if (!status) {
                return null;
            }
            return ewsUrls[0];
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers higher up can still see the interruption.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return null;
    }

}
