package net.selvovex.appointmentsplanner.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.R;

/**
 * Mobile Ads start-up and the interstitial frequency counter. Ads are only requested for users
 * without premium and once the consent state allows it.
 */
public class AdsUtils {

    /** Screen exits counted towards the next interstitial; kept across restarts. */
    private static final String KEY_AD_COUNTER = "AD_COUNTER";
    /** Exits between two interstitials. */
    private static final int EXITS_PER_INTERSTITIAL = 5;

    public static void initAds(Context context) {
        if (!GoogleMobileAdsConsentManager.Companion.getInstance(context).canRequestAds()) {
            return;
        }
        MobileAds.initialize(context, AdsUtils::logInitializationStatus);
    }

    private static void logInitializationStatus(InitializationStatus status) {
        RLogger.log("initializationStatus: " + status.toString());
    }

    /**
     * Sets the exit counter; a negative value delays the first interstitial by that many exits.
     */
    public static void setAdCounter(int count) {
        ApplicationPreferences.getInstance().putInt(KEY_AD_COUNTER, count);
    }

    private static int getAdCounter() {
        return ApplicationPreferences.getInstance().getInt(KEY_AD_COUNTER, 0);
    }

    public static void incrementExitCount() {
        setAdCounter(getAdCounter() + 1);
    }

    public static boolean shouldShowInterstitial() {
        return !BillingUtils.isPremium()
                && getAdCounter() >= EXITS_PER_INTERSTITIAL
                && GoogleMobileAdsConsentManager.Companion.getInstance(MainApplication.applicationContext).canRequestAds();
    }

    /**
     * Loads an interstitial and shows it as soon as it is loaded; the counter starts over.
     * onDone (may be null) runs when the ad is closed or could not be loaded.
     */
    public static void showInterstitial(Activity activity, Runnable onDone) {
        setAdCounter(0);
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                RLogger.log("Interstitial failed to load " + errorCode);
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onAdClosed() {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
