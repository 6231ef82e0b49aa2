package net.selvovex.appointmentsplanner.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.billing.BillingManager;

/**
 * Static face of {@link BillingManager}: premium state, owned plans, prices and change listeners.
 * The premium state is the one BillingManager persists (IS_FULL_PREMIUM / ACTIVE_SKU), so the
 * grace period decisions of GracePeriodManager, which write the same keys, are seen at once.
 */
public class BillingUtils {

    /**
     * Implemented by screens that redraw when the premium state changes.
     */
    public interface IBillingUpdates {
        void onBillingChanged();
    }

    private static final String KEY_IS_FULL_PREMIUM = "IS_FULL_PREMIUM";

    /** Appointments a free user may keep; the limit dialogs show the same 20. */
    private static final int FREE_APPOINTMENTS_LIMIT = 20;
    /** Shared groups (besides the default one) a free user may be in, as for invited emails. */
    private static final int FREE_GROUPS_LIMIT = 1;
    /** Shared groups a premium user may be in, as for invited emails. */
    private static final int PREMIUM_GROUPS_LIMIT = 49;

    private static final Set<IBillingUpdates> listeners = new CopyOnWriteArraySet<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static BillingManager getManager() {
        return BillingManager.Companion.getInstance();
    }

    /**
     * Creates the billing manager at app start; it restores the stored premium state and connects
     * to the store.
     */
    public static void setupHelper() {
        getManager();
    }

    /**
     * Connects to the store again if needed and re-reads purchases and products.
     */
    public static void startBillingSetup() {
        getManager().ensureFetched();
    }

    public static void refreshPurchases() {
        getManager().ensureFetched();
    }

    /**
     * Drops the registered listeners when the main screen goes away.
     */
    public static void release() {
        listeners.clear();
    }

    public static boolean isPremium() {
        return ApplicationPreferences.getInstance().getBoolean(KEY_IS_FULL_PREMIUM, false);
    }

    /**
     * Premium that rests on an owned plan.
     */
    public static boolean hasActiveSubscription() {
        return isPremium() && !getPurchasedSkus().isEmpty();
    }

    /**
     * An owned plan whose purchases were all read from the store and none renews any more.
     */
    public static boolean isSubscriptionCanceled() {
        if (!hasActiveSubscription()) {
            return false;
        }
        Set<Purchase> purchases = getPurchases();
        if (purchases.isEmpty()) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase.isAutoRenewing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An owned plan that still renews.
     */
    public static boolean isSubscribed() {
        return hasActiveSubscription() && !isSubscriptionCanceled();
    }

    /**
     * A free user at the appointments limit.
     */
    public static boolean isFreeLimitReached() {
        return !isPremium() && NewAppointmentsManager.Companion.getOrCreateInstance().countAppointments() >= FREE_APPOINTMENTS_LIMIT;
    }

    /**
     * Shared group sync stops for a free user at the appointments limit.
     */
    public static boolean isSyncDisabled() {
        return isFreeLimitReached();
    }

    /**
     * The user is in as many shared groups as the plan allows.
     */
    public static boolean isContactLimitReached() {
        int sharedGroups = 0;
        for (MyGroupItem group : ApplicationPreferences.getInstance().getGroups()) {
            if (!group.isDefault()) {
                sharedGroups++;
            }
        }
        return sharedGroups >= (isPremium() ? PREMIUM_GROUPS_LIMIT : FREE_GROUPS_LIMIT);
    }

    /**
     * The plans the user owns.
     */
    public static Set<String> getPurchasedSkus() {
        return getManager().getActiveSkus();
    }

    /**
     * The acknowledged purchases read from the store in this session.
     */
    public static Set<Purchase> getPurchases() {
        return new HashSet<>(getManager().getSuccessPurchases());
    }

    /**
     * Formatted price per product id, or null while no product was read from the store.
     */
    public static HashMap<String, String> getSkuPrices() {
        HashMap<String, String> prices = getManager().getPriceMap();
        return prices.isEmpty() ? null : prices;
    }

    /**
     * Fills the one, three, six and twelve month price labels found in the view.
     */
    public static void setPriceTexts(View view) {
        HashMap<String, String> prices = getSkuPrices();
        if (prices == null) {
            return;
        }
        setPriceText(view, R.id.textTheme, prices.get("net.selvovex.appointments.one.month"));
        setPriceText(view, R.id.textColor, prices.get("net.selvovex.appointments.three.months"));
        setPriceText(view, R.id.textSound, prices.get("net.selvovex.appointments.siz.months"));
        setPriceText(view, R.id.textPro, prices.get("net.selvovex.appointments.one.year"));
    }

    private static void setPriceText(View view, int id, String price) {
        TextView textView = view.findViewById(id);
        if (textView != null && price != null && !price.isEmpty()) {
            textView.setText(price);
        }
    }

    /**
     * Starts the store purchase flow for the product id given as the button tag.
     */
    public static void purchase(Activity activity, Object sku) {
        getManager().startPurchaseFlow(activity, sku.toString());
    }

    /**
     * The billing library reports purchases through its listener, never through activity results,
     * so no result is consumed here.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Billing state for support mails.
     */
    public static String getBillingInfo() {
        return getManager().toDebugString();
    }

    public static void addListener(IBillingUpdates listener) {
        listeners.add(listener);
    }

    public static void removeListener(IBillingUpdates listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every registered screen, on the main thread, that the premium state changed.
     */
    public static void notifyBillingUpdates() {
        mainHandler.post(() -> {
            for (IBillingUpdates listener : listeners) {
                listener.onBillingChanged();
            }
        });
    }
}
