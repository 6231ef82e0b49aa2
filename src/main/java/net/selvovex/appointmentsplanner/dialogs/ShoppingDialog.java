/*
 * Builds and shows the full-screen subscription store dialog: it fills four plan buttons with
 * store price texts and per-month savings, marks which plans are already owned, and on a tap
 * either starts a purchase or, when a live subscription exists, explains the current plan instead.
 * parsePriceInfo turns price strings into micro-units, and showSavings compares each longer plan
 * against the one-month price. The open dialog is kept in the static currentDialog and the
 * caller's tag in source while it shows. Closing the dialog clears currentDialog.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.billingclient.api.Purchase;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.Utils;
import net.selvovex.appointmentsplanner.utils.billing.BillingManager;

/**
 * Holds only static members; each call to show builds a fresh Dialog.
 */
public class ShoppingDialog {

    /**
     * A parsed store price: the amount in millionths of a currency unit, a three-letter currency
     * code, and the original text as received.
     */
    private static class PriceInfo {
        long priceMicros;
        String currencyCode;
        String formattedText;

        PriceInfo(long priceMicros, String currencyCode, String formattedText) {
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
            this.formattedText = formattedText;
        }
    }

    /**
     * Turns a store price string into a PriceInfo, or returns null for null, empty or unparseable
     * text; showSavings treats null as nothing to compare.
     */
    private static PriceInfo parsePriceInfo(String priceText) {
        if (priceText == null || priceText.isEmpty()) return null;

        try {
            // Keeps only digits, dots and commas, so symbols, spaces and currency letters drop
            // out: "US$1,299.00" becomes "1,299.00".
            String cleanPrice = priceText.replaceAll("[^\\d.,]", "");

            // With both separators present, commas are taken as thousands separators and removed:
            // "1,299.00" becomes "1299.00".
            if (cleanPrice.contains(",") && cleanPrice.contains(".")) {
                cleanPrice = cleanPrice.replace(",", "");
            } else if (cleanPrice.contains(",")) {
                // A comma followed by exactly two digits is treated as the decimal separator
                int commaPos = cleanPrice.indexOf(",");
                // Example: "4,99" has length 4 and the comma at index 1, giving 3, so it becomes
                // "4.99"; "1,299" gives 4, so the comma is dropped for "1299".
                if (cleanPrice.length() - commaPos == 3) {
                    cleanPrice = cleanPrice.replace(",", ".");
                } else {
                    cleanPrice = cleanPrice.replace(",", "");
                }
            }

            // Throws NumberFormatException for an empty result or several dots, which the catch
            // turns into null.
            double value = Double.parseDouble(cleanPrice);
            // Scaled to micros and truncated toward zero, so 4.99 gives 4990000; the long form
            // keeps the later division and comparisons in integers.
            long micros = (long)(value * 1000000);

            // The code is the first run of three capital letters in the original text, not the
            // cleaned one; without such a run, USD is assumed.
            Pattern currencyPattern = Pattern.compile("[A-Z]{3}");
            Matcher matcher = currencyPattern.matcher(priceText);
            String currencyCode = "USD";

            if (matcher.find()) {
                currencyCode = matcher.group();
            }

            return new PriceInfo(micros, currencyCode, priceText);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caller-supplied tag saying where the store was opened from; overwritten on each show.
     */
    public static String source = "";
    /**
     * The store dialog currently open, or null; set just before show and cleared when it closes.
     */
    public static Dialog currentDialog;

    /**
     * Shows the store with no cancel callback.
     */
    public static void show(Activity activity, String source) {
        showWithCancelListener(activity, source, null);
    }

    /**
     * Builds, wires and shows the store; a purchase refresh is started before any of the ownership
     * checks below.
     */
    public static void showWithCancelListener(Activity activity, String source, DialogInterface.OnCancelListener cancelListener) {
        BillingUtils.refreshPurchases();
        ShoppingDialog.source = source;

        Dialog dialog = new Dialog(activity, R.style.AlertDialogTheme);
        dialog.setCancelable(true);

        // A back press or outside tap is forwarded to the caller's listener when one was given.
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> {
                    if (cancelListener != null) {
                        cancelListener.onCancel(dialogInterface);
                    }
        });

        // Runs on every way the dialog closes, clears currentDialog, and also passes the close on
        // to the caller's cancel listener.
        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
                    if (currentDialog != null) {
                        currentDialog = null;
                    }
                if (cancelListener != null) {
                    cancelListener.onCancel(dialogInterface);
                }
        });


        // Must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_shopping, null, false);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rect_contour_rounded_narrow_gray_green);
        // Stretches the dialog over the whole screen and lets it draw behind a transparent status
        // bar.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Dark theme clears the light-status-bar flag so status icons stay light; light theme sets
        // it for dark icons. A failure is logged and the icons keep their default look.
        try {
            View decorView = dialog.getWindow().getDecorView();
            int systemUiVisibility = decorView.getSystemUiVisibility();
            if (ApplicationPreferences.getInstance().isDarkTheme()) {
                systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(systemUiVisibility);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        BillingUtils.setPriceTexts(view);

        // Maps each SKU id to its display price text; when null, the price labels and savings
        // cards are left as the layout has them.
        HashMap<String, String> currencies = BillingUtils.getSkuPrices();

        // Shared by all four plan buttons. A holder of an active, non-canceled subscription gets
        // an info dialog about the current plan instead of a second purchase; anyone else starts a
        // purchase of the SKU stored in the tapped button's tag.
        View.OnClickListener addToCartListener = (View view13) -> {
                if (BillingUtils.hasActiveSubscription() && !BillingUtils.isSubscriptionCanceled()) {
                    String sku = "";

                    // Only the last SKU the loop visits is kept, so with several purchases the
                    // chosen title depends on the set's iteration order.
                    Set<String> skus = BillingUtils.getPurchasedSkus();
                    for (String s : skus) {
                        sku = s;
                    }

                    // Default title when the SKU matches no plan; each plan is recognized under
                    // three different SKU ids.
                    String title = activity.getString(R.string.friendly_billing_info_4);
                    if ("subscribe_one_month_cheaper".equals(sku) || "net.selvovex.appointments.one.month".equals(sku) || "subscribe_one_month_new".equals(sku)) {
                        title = activity.getString(R.string.friendly_billing_info_4);
                    } else if ("subscribe_three_months_cheaper".equals(sku) || "net.selvovex.appointments.three.months".equals(sku) || "subscribe_three_months_new".equals(sku)) {
                        title = activity.getString(R.string.friendly_billing_info_5);
                    } else if ("subscribe_six_months_cheaper".equals(sku) || "net.selvovex.appointments.siz.months".equals(sku) || "subscribe_six_months_new".equals(sku)) {
                        title = activity.getString(2131951657);
                    } else if ("subscribe_one_year_cheaper".equals(sku) || "net.selvovex.appointments.one.year".equals(sku) || "subscribe_one_year_new".equals(sku)) {
                        title = activity.getString(R.string.friendly_billing_info_6);
                    }


                    InfoDialog.showFullDialog(activity, activity.getString(R.string.weekly_recurring_debt),
                            title + "\n\n" +
                                    activity.getString(R.string.cancel_anytime_plus_auto_restore),
                            activity.getString(R.string.cancel), activity.getString(R.string.privacy_policy), (View viewCancel) -> {
                            }, (View viewPrivacy) -> {
                                Utils.openPrivacyPolicy(activity);
                            });
                } else {
                    // The tag set on each button below is the SKU id to buy.
                    Object object = view13.getTag();
                    BillingUtils.purchase(activity, object);
                }
        };

        // Each tag holds the SKU id that addToCartListener reads, and the same ids are the keys
        // into the price map.
        View btnOneMonth = dialog.findViewById(R.id.btnOneMonth);
        btnOneMonth.setTag("net.selvovex.appointments.one.month");
        btnOneMonth.setOnClickListener(addToCartListener);
        View btnThreeMonth = dialog.findViewById(R.id.btnThreeMonth);
        btnThreeMonth.setTag("net.selvovex.appointments.three.months");
        btnThreeMonth.setOnClickListener(addToCartListener);
        View btnSixMonth = dialog.findViewById(R.id.btnSixMonth);
        btnSixMonth.setTag("net.selvovex.appointments.siz.months");
        btnSixMonth.setOnClickListener(addToCartListener);
        View btnYear = dialog.findViewById(R.id.btnOneYear);
        btnYear.setTag("net.selvovex.appointments.one.year");
        btnYear.setOnClickListener(addToCartListener);

        // Each plan label shows the store's raw price text, while the savings cards compare the 3,
        // 6 and 12 month prices against the one-month price.
        if (currencies != null) {
            PriceInfo onePrice = parsePriceInfo(currencies.get("net.selvovex.appointments.one.month"));
            TextView textTheme = (TextView) dialog.findViewById(R.id.textTheme);
            textTheme.setText(currencies.get("net.selvovex.appointments.one.month"));
            CardView cardSavingsOne = (CardView) dialog.findViewById(R.id.cardSavingsOne);
            TextView textSavingsOne = (TextView) dialog.findViewById(R.id.textSavingsOne);
            // The one-month plan is the baseline, so its own savings card is always hidden.
            cardSavingsOne.setVisibility(View.GONE);

            TextView textColor = (TextView) dialog.findViewById(R.id.textColor);
            textColor.setText(currencies.get("net.selvovex.appointments.three.months"));
            CardView cardSavingsThree = (CardView) dialog.findViewById(R.id.cardSavingsThree);
            TextView textSavings3 = (TextView) dialog.findViewById(R.id.textSavings3);
            PriceInfo threePrice = parsePriceInfo(currencies.get("net.selvovex.appointments.three.months"));
            showSavings(activity, onePrice, threePrice, 3, cardSavingsThree, textSavings3);

            TextView textSound = (TextView) dialog.findViewById(R.id.textSound);
            textSound.setText(currencies.get("net.selvovex.appointments.siz.months"));
            CardView cardSavingsSix = (CardView) dialog.findViewById(R.id.cardSavingsSix);
            TextView textSavings6 = (TextView) dialog.findViewById(R.id.textSavings6);
            PriceInfo sixPrice = parsePriceInfo(currencies.get("net.selvovex.appointments.siz.months"));
            showSavings(activity, onePrice, sixPrice, 6, cardSavingsSix, textSavings6);

            TextView textPro = (TextView) dialog.findViewById(R.id.textPro);
            textPro.setText(currencies.get("net.selvovex.appointments.one.year"));
            CardView cardSavingsYear = (CardView) dialog.findViewById(R.id.cardSavingsYear);
            TextView textSavingsYear = (TextView) dialog.findViewById(R.id.textSavingsYear);
            PriceInfo yearPrice = parsePriceInfo(currencies.get("net.selvovex.appointments.one.year"));
            showSavings(activity, onePrice, yearPrice, 12, cardSavingsYear, textSavingsYear);
        }

        // First pass over active SKUs: any of the three six-month ids sets the flag checked below.
        Set<String> purchasedSet = BillingManager.Companion.getInstance().getActiveSkus();

        boolean isPlusHigherPurchased = false;

        for (String item : purchasedSet) {
            if (item != null && item.length() > 0) {
                if ("subscribe_six_months_cheaper".equals(item) ||
                        "net.selvovex.appointments.siz.months".equals(item) || "subscribe_six_months_new".equals(item)) {
                    isPlusHigherPurchased = true;
                }
            }
        }

        // The six-month option stays visible only when it is already among the purchases
        if (!isPlusHigherPurchased) {
            dialog.findViewById(R.id.btnSixMonth).setVisibility(View.GONE);
            dialog.findViewById(R.id.btnYear).setVisibility(View.GONE);
        }

        // Reveals the ownership label of each plan found among the active SKUs, switching its text
        // to the refund notice when the subscription is canceled.
        for (String item : purchasedSet) {
            if (item == null || item.length() <= 0) continue;

            if ("subscribe_one_month_cheaper".equals(item) || "net.selvovex.appointments.one.month".equals(item) || "subscribe_one_month_new".equals(item)) {
                dialog.findViewById(R.id.textPurchasesOne).setVisibility(View.VISIBLE);
                if (BillingUtils.isSubscriptionCanceled()) {
                    ((TextView) dialog.findViewById(R.id.textPurchasesOne)).setText(dialog.getContext().getString(R.string.subscription_canceled_refund));
                }
            } else if ("subscribe_three_months_cheaper".equals(item) || "net.selvovex.appointments.three.months".equals(item) || "subscribe_three_months_new".equals(item)) {
                dialog.findViewById(R.id.textPurchasesThree).setVisibility(View.VISIBLE);
                if (BillingUtils.isSubscriptionCanceled()) {
                    ((TextView) dialog.findViewById(R.id.textPurchasesThree)).setText(dialog.getContext().getString(R.string.subscription_canceled_refund));
                }
            } else if ("subscribe_six_months_cheaper".equals(item) || "net.selvovex.appointments.siz.months".equals(item) || "subscribe_six_months_new".equals(item)) {
                dialog.findViewById(R.id.textPurchasesSix).setVisibility(View.VISIBLE);
                if (BillingUtils.isSubscriptionCanceled()) {
                    ((TextView) dialog.findViewById(R.id.textPurchasesSix)).setText(dialog.getContext().getString(R.string.subscription_canceled_refund));
                }
            } else if ("subscribe_one_year_cheaper".equals(item) || "net.selvovex.appointments.one.year".equals(item) || "subscribe_one_year_new".equals(item)) {
                dialog.findViewById(R.id.textPurchasesYear).setVisibility(View.VISIBLE);
                if (BillingUtils.isSubscriptionCanceled()) {
                    ((TextView) dialog.findViewById(R.id.textPurchasesYear)).setText(dialog.getContext().getString(R.string.subscription_canceled_refund));
                }
            }
        }

        // Reads the active SKUs again, sets each matching plan's ownership label to the active
        // text and makes it visible.
        Set<String> skus = BillingManager.Companion.getInstance().getActiveSkus();
        for (String item : skus) {
            if (item == null || item.length() <= 0) continue;

            if ("subscribe_one_month_cheaper".equals(item) || "net.selvovex.appointments.one.month".equals(item) || "subscribe_one_month_new".equals(item)) {
                ((TextView) dialog.findViewById(R.id.textPurchasesOne)).setText(activity.getString(R.string.active));
                dialog.findViewById(R.id.textPurchasesOne).setVisibility(View.VISIBLE);
            } else if ("subscribe_three_months_cheaper".equals(item) || "net.selvovex.appointments.three.months".equals(item) || "subscribe_three_months_new".equals(item)) {
                ((TextView) dialog.findViewById(R.id.textPurchasesThree)).setText(activity.getString(R.string.active));
                dialog.findViewById(R.id.textPurchasesThree).setVisibility(View.VISIBLE);
            } else if ("subscribe_six_months_cheaper".equals(item) || "net.selvovex.appointments.siz.months".equals(item) || "subscribe_six_months_new".equals(item)) {
                ((TextView) dialog.findViewById(R.id.textPurchasesSix)).setText(activity.getString(R.string.active));
                dialog.findViewById(R.id.textPurchasesSix).setVisibility(View.VISIBLE);
            } else if ("subscribe_one_year_cheaper".equals(item) || "net.selvovex.appointments.one.year".equals(item) || "subscribe_one_year_new".equals(item)) {
                ((TextView) dialog.findViewById(R.id.textPurchasesYear)).setText(activity.getString(R.string.active));
                dialog.findViewById(R.id.textPurchasesYear).setVisibility(View.VISIBLE);
            }
        }

        // Dismisses the dialog; the dismiss listener above also clears currentDialog, so this
        // check repeats that step.
        dialog.findViewById(R.id.activity_common_toolbar_close_button).setOnClickListener((View viewClose) -> {
            dialog.dismiss();
            if (currentDialog != null) {
                currentDialog = null;
            }
        });

        // Published before show so other code can reach the open store.
        currentDialog = dialog;

        // The subscriptions card is shown only when there are at least two purchases and at least
        // one is auto-renewing. Any failure leaves the card hidden.
        try {
            View viewSubs = dialog.findViewById(R.id.cardSubscriptions);
            viewSubs.setVisibility(View.GONE);

            Set<Purchase> purchases = BillingUtils.getPurchases();
            if (purchases != null && purchases.size() > 1) {

                int count = 0;
                // Counts purchases that are auto-renewing; null entries are skipped.
                for (Purchase purchase : purchases) {
                    if (purchase != null) {
                        if (purchase.isAutoRenewing()) {
                            count += 1;
                        }
                    }
                }

                if (count > 0) {
                    viewSubs.setVisibility(View.VISIBLE);
                    // Opens the platform subscription settings using the dialog's context.
                    viewSubs.findViewById(R.id.btnSubscriptions).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openSubscriptionSettings(dialog.getContext());
                        }
                    });

                }
            }


        } catch (Throwable ignored) {}

        // Shown only after every view and listener is in place.
        dialog.show();
    }

    /**
     * Fills a plan's savings card from its price and the one-month price. The card is hidden when
     * either price is missing, months is 1 or less, the per-month cost is not lower, or the
     * rounded percentage is 0.
     */
    private static void showSavings(Activity activity, PriceInfo usdPrice, PriceInfo otherPrice, int months,
                                   CardView cardSavings, TextView textSavings) {
        if (usdPrice == null || otherPrice == null || months <= 1) {
            cardSavings.setVisibility(View.GONE);
            return;
        }

        // Integer division truncates: 11990000 / 3 gives 3996666.
        long perMonthMicros = otherPrice.priceMicros / months;

        if (perMonthMicros >= usdPrice.priceMicros) {
            cardSavings.setVisibility(View.GONE);
            return;
        }

        long savingsMicros = usdPrice.priceMicros - perMonthMicros;
        // Example: one month at 4990000 and 3996666 per month give savings of 993334, and 99333400
        // / 4990000 is about 19.9, which rounds to 20.
        int savingsPercent = (int) Math.round((savingsMicros * 100.0) / usdPrice.priceMicros);

        if (savingsPercent > 0) {
            double displayPrice = perMonthMicros / 1000000.0;

            String formattedPrice;
            try {
                // Formats in the default locale with the plan's currency and exactly two decimals,
                // so 3.996666 shows as 4.00. Currency.getInstance throws for an unknown code, and
                // the fallback then prints the amount followed by the code.
                Currency currency = Currency.getInstance(otherPrice.currencyCode);
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                format.setCurrency(currency);
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                formattedPrice = format.format(displayPrice);
            } catch (Exception e) {
                formattedPrice = String.format("%.2f %s", displayPrice, otherPrice.currencyCode);
            }

            // The text is the per-month price, then the monthly-payment string, then the savings
            // percentage in parentheses.
            textSavings.setText(formattedPrice + activity.getString(R.string.monthly_payment) +
                    " (" + activity.getString(R.string.savings_percentage, String.valueOf(savingsPercent)) + ")");
            cardSavings.setVisibility(View.VISIBLE);
        } else {
            cardSavings.setVisibility(View.GONE);
        }
    }
}
