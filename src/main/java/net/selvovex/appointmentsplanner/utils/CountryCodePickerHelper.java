package net.selvovex.appointmentsplanner.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import net.selvovex.appointmentsplanner.R;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

/**
 * A list of all countries for choosing the country code that WhatsApp numbers are read with.
 * Codes are ISO 3166 region codes such as "ES", the form PhoneUtils expects.
 */
public class CountryCodePickerHelper {

    public interface OnCountryPickedListener {
        void onCountryPicked(String countryCode);
    }

    /**
     * Countries are listed by name in the current language, each followed by its code. The
     * chosen code is saved as the app's country code before the listener is called; closing the
     * list without a choice changes nothing.
     */
    public static void showCountryPicker(Context context, OnCountryPickedListener listener) {
        final String[] codes = Locale.getISOCountries();
        final Collator collator = Collator.getInstance();
        Arrays.sort(codes, (a, b) -> collator.compare(countryName(a), countryName(b)));
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = countryName(codes[i]) + " (" + codes[i] + ")";
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_country)
                .setItems(names, (dialog, which) -> {
                    ApplicationPreferences.getInstance().setCountryCode(codes[which]);
                    listener.onCountryPicked(codes[which]);
                })
                .show();
    }

    private static String countryName(String code) {
        return new Locale("", code).getDisplayCountry();
    }
}
