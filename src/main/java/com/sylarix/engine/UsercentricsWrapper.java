/*
 * Bridges native engine code to the Usercentrics consent SDK through static entry points that each
 * take an opaque native callback handle as a long. Each asynchronous outcome, success or failure,
 * ends in onRequestResult, which posts nativeOnRequestResult onto the GL thread with a result
 * code, a message and an optional Consent array. Banner display is run on the UI thread, while the
 * other requests call the SDK directly and rely on initialize having been called first. Consent
 * values that the SDK stores under the IABTCF_ prefix are read back from the default shared
 * preferences.
 */
package com.sylarix.engine;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.usercentrics.sdk.BannerSettings;
import com.usercentrics.sdk.BuildKonfig;
import com.usercentrics.sdk.GeneralStyleSettings;
import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.UsercentricsBanner;
import com.usercentrics.sdk.UsercentricsConsentUserResponse;
import com.usercentrics.sdk.UsercentricsOptions;
import com.usercentrics.sdk.UsercentricsReadyStatus;
import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.UsercentricsUserInteraction;
import com.usercentrics.sdk.errors.UsercentricsError;
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;

import java.util.List;

import kotlin.Unit;

public class UsercentricsWrapper {

	/**
	 * Codes 0 to 2 report session and readiness outcomes, 10 to 13 report banner interactions, and
	 * 20 reports a successful language change; the native side has to decode the same numbers.
	 */
	private static final int RESULT_ERROR				= 0;
	private static final int RESULT_REQUIRED_CONSENT	= 1;
	private static final int RESULT_NOT_REQUIRED_CONSENT= 2;

	private static final int RESULT_SUCCESS				= 20;

	private static final int RESULT_ACCEPT_ALL			= 10;
	private static final int RESULT_DENY_ALL			= 11;
	private static final int RESULT_GRANULAR			= 12;
	private static final int RESULT_NO_INTERACTION		= 13;

	/**
	 * getConsentValue prepends this, so the name "gdprApplies" becomes the key
	 * "IABTCF_gdprApplies".
	 */
	private static final String CONSENT_PREFIX			= "IABTCF_";
	/**
	 * Stored as int 1 when enabled and removed otherwise, so an absent key means disabled.
	 */
	private static final String ENABLE_ADVERTISER_CONSENT_MODE = "IABTCF_EnableAdvertiserConsentMode";

	/**
	 * Flat copy of one service consent with public fields, handed to native code as an element of
	 * the array passed to nativeOnRequestResult.
	 */
	public static class Consent {
		public boolean status					= false;
		public String templateId				= null;
		public String dataProcessor				= null;
		public String version					= null;
	}

	/**
	 * callback is returned exactly as it was passed to the public method; consents is null on
	 * errors, for an empty consent list and for language changes.
	 */
	private native static void nativeOnRequestResult(long callback, int result, String msg, Consent[] consents);

	public static String getSdkVersion() {
		return BuildKonfig.INSTANCE.getSdk_version();
	}

	/**
	 * The rule set ID is applied only when non-empty, and the advertiser flag is written to
	 * preferences before Usercentrics.initialize runs.
	 */
	public static void initialize(String settingsId, String ruleSetId, boolean isConsentMediation, boolean enableAdvertiserConsentMode, boolean isDebug) {
		UsercentricsOptions options = new UsercentricsOptions(settingsId);
		if(!TextUtils.isEmpty(ruleSetId)) {
			options.setRuleSetId(ruleSetId);
		}
		if (isDebug) {
			options.setLoggerLevel(UsercentricsLoggerLevel.DEBUG);
		}
		options.setConsentMediation(isConsentMediation);
		if(enableAdvertiserConsentMode) {
			Engine.putSharedPreferencesInt(ENABLE_ADVERTISER_CONSENT_MODE, 1);
		}
		else {
			Engine.removeSharedPreferencesValue(ENABLE_ADVERTISER_CONSENT_MODE);
		}
		Usercentrics.initialize(Engine.getContext(), options);
	}

	public static void clearUserSession(final long nativeCallback) {
		try {
			Usercentrics.getInstance().clearUserSession(
				(UsercentricsReadyStatus resultStatus) -> {
					// shouldCollectConsent true gives code 1 and false gives code 2, with the
					// message left empty.
					onRequestResult(nativeCallback, resultStatus.getShouldCollectConsent() ? RESULT_REQUIRED_CONSENT : RESULT_NOT_REQUIRED_CONSENT, "", MakeConsents(resultStatus.getConsents()));
					return Unit.INSTANCE;
				},
				(UsercentricsError error) -> {
					onRequestResult(nativeCallback, RESULT_ERROR, error.getMessage(), null);
					return Unit.INSTANCE;
				}
			);
		}
		catch(Exception e) {
			// Exceptions thrown synchronously by getInstance or the request itself are reported
			// with the error code instead of propagating to the caller.
			onRequestResult(nativeCallback, RESULT_ERROR, e.getMessage(), null);
		}

	}

	/**
	 * Same result mapping as clearUserSession, but uses the static isReady rather than the
	 * instance.
	 */
	public static void isReady(final long nativeCallback) {
		try {
			Usercentrics.isReady(
				(UsercentricsReadyStatus resultStatus) -> {
					onRequestResult(nativeCallback, resultStatus.getShouldCollectConsent() ? RESULT_REQUIRED_CONSENT : RESULT_NOT_REQUIRED_CONSENT, "", MakeConsents(resultStatus.getConsents()));
					return Unit.INSTANCE;
				},
				(UsercentricsError error) -> {
					onRequestResult(nativeCallback, RESULT_ERROR, error.getMessage(), null);
					return Unit.INSTANCE;
				}
			);
		}
		catch(Exception e) {
			onRequestResult(nativeCallback, RESULT_ERROR, e.getMessage(), null);
		}
	}

	/**
	 * Returns an empty string when the SDK throws, so callers can't tell a failure from an empty
	 * ID.
	 */
	public static String getControllerId() {
		String controllerId = "";
		try {
			controllerId = Usercentrics.getInstance().getControllerId();
		}
		catch(Exception e) {
		}
		return controllerId;
	}

	/**
	 * Reports through the same ready-status mapping as isReady.
	 */
	public static void restoreUserSession(final long nativeCallback, String controllerId) {
		try {
			Usercentrics.getInstance().restoreUserSession(controllerId,
				(UsercentricsReadyStatus resultStatus) -> {
					onRequestResult(nativeCallback, resultStatus.getShouldCollectConsent() ? RESULT_REQUIRED_CONSENT : RESULT_NOT_REQUIRED_CONSENT, "", MakeConsents(resultStatus.getConsents()));
					return Unit.INSTANCE;
				},
				(UsercentricsError error) -> {
					onRequestResult(nativeCallback, RESULT_ERROR, error.getMessage(), null);
					return Unit.INSTANCE;
				}
			);
		}
		catch(Exception e) {
			onRequestResult(nativeCallback, RESULT_ERROR, e.getMessage(), null);
		}
	}

	public static void showFirstLayer(final long nativeCallback) {
		// The banner is built on the UI thread; a throw inside the runnable is reported through
		// the callback, since this method has already returned.
		Engine.runOnUiThread(() -> {
			try {
				UsercentricsBanner firstLayerBanner = new UsercentricsBanner(Engine.getActivity(), makeBannerSettings());
				firstLayerBanner.showFirstLayer((UsercentricsConsentUserResponse response) -> {
					onShowRequestResult(nativeCallback, response);
					return Unit.INSTANCE;
				});
			} catch (Exception e) {
				onRequestResult(nativeCallback, RESULT_ERROR, e.getMessage(), null);
			}
		});
	}

	public static void showSecondLayer(final long nativeCallback) {
		Engine.runOnUiThread(() -> {
			try {
				UsercentricsBanner secondLayerBanner = new UsercentricsBanner(Engine.getActivity(), makeBannerSettings());
				secondLayerBanner.showSecondLayer((UsercentricsConsentUserResponse response) -> {
					onShowRequestResult(nativeCallback, response);
					return Unit.INSTANCE;
				});
			} catch (Exception e) {
				onRequestResult(nativeCallback, RESULT_ERROR, e.getMessage(), null);
			}
		});
	}

	/**
	 * Success is reported as code 20 with a null message and no consents.
	 */
	public static void setLanguage(final long nativeCallback, String language) {
		try {
			Usercentrics.getInstance().changeLanguage(language,
					() -> {
						onRequestResult(nativeCallback, RESULT_SUCCESS, null, null);
						return Unit.INSTANCE;
					},
					(UsercentricsError error) -> {
						onRequestResult(nativeCallback, RESULT_ERROR, error.getMessage(), null);
						return Unit.INSTANCE;
					});
		}
		catch(Exception e) {
			onRequestResult(nativeCallback, RESULT_ERROR, e.getMessage(), null);
		}
	}

	/**
	 * Returns a String, an Integer or null. Shared preferences throw when the stored type doesn't
	 * match the getter, so getString is tried first and getInt only after it fails; a value of any
	 * other type, such as a boolean, falls through both and yields null.
	 */
	public static Object getConsentValue(String name) {

		String key = CONSENT_PREFIX+name;
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Engine.getContext());

		if ( !sharedPreferences.contains(key) ) {
			return null;
		}

		// The stored value may be either a string or an int
		try {
			return sharedPreferences.getString(key, null);
		}
		catch (Exception e) {
		}

		try {
			return new Integer(sharedPreferences.getInt(key, 0));
		}
		catch (Exception e) {
		}

		return null;

	}

	private static Consent[] MakeConsents(List<UsercentricsServiceConsent> consents) {
		// An empty list yields null rather than a zero-length array, so the native side must
		// handle null consents on success too.
		if(consents == null || consents.isEmpty()) {
			return null;
		}
		int size = consents.size();
		Consent[] array = new Consent[size];
		for (int i = 0; i < size; ++i) {
			array[i] = MakeConsent(consents.get(i));
		}
		return array;
	}

	private static Consent MakeConsent(UsercentricsServiceConsent consent) {
		Consent result = new Consent();
		result.status = consent.getStatus();
		result.templateId = consent.getTemplateId();
		result.dataProcessor = consent.getDataProcessor();
		result.version = consent.getVersion();
		return result;
	}

	private static int MakeShowResult(UsercentricsUserInteraction interaction) {
		switch (interaction) {
			case ACCEPT_ALL:
				return RESULT_ACCEPT_ALL;
			case DENY_ALL:
				return RESULT_DENY_ALL;
			case GRANULAR:
				return RESULT_GRANULAR;
			case NO_INTERACTION:
				return RESULT_NO_INTERACTION;
			// Catches any interaction value not listed above, reporting it as an error.
			default:
				return RESULT_ERROR;
		}
	}

	private static void onShowRequestResult(final long nativeCallback, UsercentricsConsentUserResponse response) {
		if(response != null) {
			onRequestResult(nativeCallback, MakeShowResult(response.getUserInteraction()), "", MakeConsents(response.getConsents()));
		} else {
			// A missing response is reported as an error with the message "null response".
			onRequestResult(nativeCallback, RESULT_ERROR, "null response", null);
		}
	}

	private static void onRequestResult(final long nativeCallback, final int code, final String msg, final Consent[] consents) {
		// Callbacks arrive on SDK or UI threads; posting here means the native result handler
		// always runs on the GL thread.
		Engine.runOnGLThread(() -> nativeOnRequestResult(nativeCallback, code, msg, consents));
	}

	private static BannerSettings makeBannerSettings() {
		// Built fresh for every banner show; every style argument is null except the last, which
		// is true, and the remaining BannerSettings arguments are null as well.
		GeneralStyleSettings generalStyleSettings =
				new GeneralStyleSettings(null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						true);

		return new BannerSettings(generalStyleSettings,null,null,null);
	}

}
