/*
 * Lets the user type a time on a keypad of card views and returns it as epoch milliseconds plus a
 * 24-hour hour and minute. Each key press goes through onClick, which adds a digit to inputDigits
 * or removes the last one. updateDisplay then formats those raw digits as H:MM or HH:MM and
 * enables only the keys that can plausibly extend them. Confirming reads the time back from the
 * display text, not from inputDigits. It converts 12-hour input using isAm, checks the range and
 * writes hour and minute onto a Calendar seeded from timeInMillis before calling the callback.
 * initViews must run first, since every later step uses the views and the indexed digitViews list
 * it builds.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class RTimePickerDialog extends DialogFragment implements View.OnClickListener {

    private ITimePickerCallBack callBack;
    /**
     * Raw digits in typing order with no separator; the keypad locks the digit keys once four are
     * typed, so it never grows past four.
     */
    private String inputDigits = "";
    private TextView timeDisplay;
    private Button amPmButton;
    private int hour;
    private int minute;
    /**
     * Read only in 12-hour mode, by confirmTime, to shift PM hours by 12 and to map 12 AM to hour
     * 0.
     */
    private boolean isAm;
    /**
     * Supplies the date, seconds and milliseconds of the result, and when positive also the
     * starting hour used to choose AM or PM.
     */
    private long timeInMillis;
    private boolean is24Hour;
    // Digit cards 0-9, followed by the delete card (index 10) and the confirm card (index 11)
    private List digitViews;
    private String title;
    private int disabledTextColor;
    private int enabledTextColor;

    private void toggleAmPm() {
        // XOR with true flips the flag; only the flag and the button label change, and the typed
        // digits are interpreted with it at confirm time.
        isAm ^= true;
        amPmButton.setText(getActivity().getString(isAm ? 2131951659 : 2131952157));
    }

    private void disableDigit(View view) {
        view.setEnabled(false);
        ((TextView) ((CardView) view).getChildAt(0)).setTextColor(disabledTextColor);
    }

    private void enableDigit(View view) {
        view.setEnabled(true);
        ((TextView) ((CardView) view).getChildAt(0)).setTextColor(enabledTextColor);
    }

    /**
     * Despite the name, the listed indexes end up disabled: with the flag set every key is first
     * enabled, then each listed key is turned off, e.g. (true, 10, 11) leaves all ten digits on
     * and delete and confirm off.
     */
    private void setDigitsEnabled(boolean clearOtherEnabled, int... indexes){
        if(clearOtherEnabled){
            for(Object view : digitViews){
                enableDigit((View) view);
            }
        }
        if(indexes != null && indexes.length >0){
            for(int index : indexes) {
                disableDigit((View) digitViews.get(index));
            }
        }
    }

    /**
     * Mirror of setDigitsEnabled: with the flag set every key is first disabled, then only the
     * listed indexes are re-enabled, e.g. (true, 10, 11) leaves just delete and confirm usable.
     */
    private void setDigitsDisabled(boolean clearOtherDisabled, int... indexes){
        if(clearOtherDisabled){
            for(Object view : digitViews){
                disableDigit((View) view);
            }
        }
        if(indexes != null && indexes.length >0){
            for(int index : indexes) {
                enableDigit((View) digitViews.get(index));
            }
        }
    }

    private void confirmTime() {
        try {
            // Parsing the formatted display rather than inputDigits means the colon position
            // chosen by the update methods decides the hour/minute split; a display of ":" makes
            // parseInt fail and lands in the catch.
            String hourText = timeDisplay.getText().toString();
            int selectedHour = Integer.parseInt(hourText.substring(0, hourText.indexOf(":")));
            int selectedMinute = Integer.parseInt(hourText.substring(hourText.indexOf(":") + 1, hourText.length()));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            // Example in 12-hour mode: "7:55" with PM becomes 19:55, "12:30" with AM becomes 0:30,
            // and "12:30" with PM stays 12.
            if (!is24Hour) {
                if (isAm) {
                    if (selectedHour == 12) {
                        selectedHour = 0;
                    }
                } else {
                    if (selectedHour != 12) {
                        selectedHour = selectedHour + 12;
                    }
                }
            }

            // Catches combinations the keypad still allows, such as a 24-hour display of "0:96",
            // which a lenient Calendar would otherwise roll into the next hour.
            if (selectedHour < 0 || selectedHour > 23 || selectedMinute < 0 || selectedMinute > 59) {
                showError();
                return;
            }

            // Only hour and minute are replaced; the date stays as timeInMillis had it.
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);

            callBack.onTimeSelected(calendar.getTimeInMillis(), selectedHour, selectedMinute);
            dismiss();
        } catch (Throwable e) {
            // Any parse failure, and any exception thrown from the callback, ends here with the
            // same toast and the dialog left open.
            showError();
        }
    }

    private void updateDisplay() {
        if (Utils.isEmpty(inputDigits)) {
            timeDisplay.setText(":");
            // Empty input: every digit is usable, but delete and confirm are switched off so
            // neither acts on nothing.
            setDigitsEnabled(true, 10, 11);
        } else {
            if (is24Hour) {
                updateDisplay24Hour();
            } else {
                updateDisplay12Hour();
            }
        }
    }

    private void updateDisplay12Hour() {
        try {
            int digits = Integer.parseInt(inputDigits);
            if (inputDigits.length() == 1) {
                // A leading 0 must be followed by 1-9, so 0 and confirm are off while delete stays
                // on.
                if (digits == 0) {
                    setDigitsEnabled(true, 0, 11);
                } else {
                    // Any other first digit leaves only 0-5 and delete usable, so "1" can become
                    // 10-15 and for 2-9 the next digit is read as the tens of the minutes.
                    setDigitsDisabled(true, 0, 1, 2, 3, 4, 5, 10);
                }
                timeDisplay.setText(inputDigits + ":");
            } else if (inputDigits.length() == 2) {
                // Two digits with a leading zero, e.g. "07", are a full hour, and only a minute
                // tens digit 0-5 may follow.
                if (digits < 10) {
                    setDigitsDisabled(true, 0, 1, 2, 3, 4, 5, 10);
                    timeDisplay.setText(inputDigits + ":");
                } else {
                    // 10-12 can be an hour or 1:0-1:2, so confirm is on and the next digit is
                    // limited to 0-5; 13 and above, e.g. "75", show as "7:5" with every key open
                    // for a last minute digit.
                    if (digits < 13) {
                        setDigitsDisabled(true, 0, 1, 2, 3, 4, 5, 10, 11);
                        timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                    } else {
                        setDigitsEnabled(true);
                        timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                    }
                }
            } else if (inputDigits.length() == 3) {
                // Three-digit examples: "012" shows "01:2"; "755" is above 129 so it shows "7:55"
                // and locks the digits; "105" shows "1:05" but still allows a fourth digit,
                // turning it into e.g. "10:52".
                if (digits < 100) {
                    setDigitsEnabled(true);
                    timeDisplay.setText(inputDigits.substring(0, 2) + ":" + inputDigits.substring(2, 3));
                } else if (digits > 129) {
                    setDigitsDisabled(true, 10, 11);
                    timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 3));
                } else {
                    setDigitsEnabled(true);
                    timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 3));
                }
            } else if (inputDigits.length() == 4) {
                // Four digits are always HH:MM and complete, so only delete and confirm remain.
                setDigitsDisabled(true, 10, 11);
                timeDisplay.setText(inputDigits.substring(0, 2) + ":" + inputDigits.substring(2, 4));
            }
        } catch (Throwable exc) {
            RLogger.d(exc, "refreshIs12() RTimePickerDialog");
        }
    }

    private void updateDisplay24Hour() {
        try {
            int digits = Integer.parseInt(inputDigits);
            if (inputDigits.length() == 1) {
                // Any first digit leaves all digit keys and delete open and only confirm off; both
                // branches do the same.
                if (digits == 0) {
                    setDigitsEnabled(true, 11);
                } else {
                    setDigitsEnabled(true, 11);
                }
                timeDisplay.setText(inputDigits + ":");
            } else if (inputDigits.length() == 2) {
                // A leading zero, e.g. "05", shows "0:5" and allows only 0-5 next.
                if (digits < 10) {
                    setDigitsDisabled(true, 0, 1, 2, 3, 4, 5, 10);
                    timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                } else {
                    int firstDigit = Integer.parseInt(inputDigits.substring(0,1));
                    int secondDigit = Integer.parseInt(inputDigits.substring(1,2));

                    // For 16-19 only 0-5, delete and confirm stay on; 10-15 could still become
                    // H:MM or HH:M, so every key stays open.
                    if (firstDigit == 1) {
                        if (secondDigit < 6) {
                            setDigitsEnabled(true);
                            timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                        } else {
                            setDigitsDisabled(true, 0, 1, 2, 3, 4, 5, 10, 11);
                            timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                        }
                    } else if (firstDigit == 2) {
                        // With a leading 2-9, a second digit of 6 or more can't start a minute
                        // tens place, so input stops at H:M, e.g. "26" confirms as 2:06; only
                        // delete and confirm stay on.
                        if (secondDigit < 6) {
                            setDigitsEnabled(true);
                            timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                        } else {
                            setDigitsDisabled(true, 10, 11);
                            timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                        }
                    } else {
                        if (secondDigit < 6) {
                            setDigitsEnabled(true);
                            timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                        } else {
                            setDigitsDisabled(true, 10, 11);
                            timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 2));
                        }
                    }
                }
            } else if (inputDigits.length() == 3) {
                int firstTwoDigits = Integer.parseInt(inputDigits.substring(0,2));
                int thirdDigit = Integer.parseInt(inputDigits.substring(2,3));
                int lastTwoDigits = Integer.parseInt(inputDigits.substring(1,3));

                // Examples: "123" shows "1:23"; "175" shows "17:5" because 16-19 is taken as an
                // hour; "070" shows "07:0" because 70 is no minute; "096" shows "0:96" with the
                // digits locked since 6 can't lead a minute.
                if(thirdDigit <= 5 && firstTwoDigits <= 23) {
                    if(firstTwoDigits > 15 && firstTwoDigits <  20){
                        setDigitsEnabled(true);
                        timeDisplay.setText(inputDigits.substring(0, 2) + ":" + inputDigits.substring(2, 3));
                    } else if(lastTwoDigits > 59){
                        setDigitsEnabled(true);
                        timeDisplay.setText(inputDigits.substring(0, 2) + ":" + inputDigits.substring(2, 3));
                    } else{
                        setDigitsEnabled(true);
                        timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 3));
                    }
                } else{
                    setDigitsDisabled(true, 10, 11);
                    timeDisplay.setText(inputDigits.substring(0, 1) + ":" + inputDigits.substring(1, 3));
                }
            } else if (inputDigits.length() == 4) {
                setDigitsDisabled(true, 10, 11);
                timeDisplay.setText(inputDigits.substring(0, 2) + ":" + inputDigits.substring(2, 4));
            }
        } catch (Throwable exc) {
            RLogger.d(exc, "refreshIs12() RTimePickerDialog");
        }
    }


    private void removeLastDigit() {
        try {
            // On an empty string substring(0, -1) throws; the catch logs it and leaves the input
            // empty, so callers need not check the length first.
            inputDigits = inputDigits.substring(0, inputDigits.length() - 1);
        } catch (Throwable exc) {
            RLogger.d(exc, "removeLastChar(): " + inputDigits);
        }
    }

    private void clearInput() {
        inputDigits = "";
        // Refreshing right away puts the display back to ":" and restores the empty-input key
        // states.
        updateDisplay();
    }

    private void initViews(View view) {
        // Colors are read once here; disableDigit and enableDigit expect every key to be a
        // CardView whose first child is its label TextView.
        disabledTextColor = Utils.getColor(getActivity(), 2131099777);
        enabledTextColor = Utils.getColor(getActivity(), 2131100469);
        timeDisplay = (TextView) view.findViewById(2131362237);
        amPmButton = (Button) view.findViewById(2131361889);
        amPmButton.setOnClickListener(this);
        if (is24Hour) {
            amPmButton.setVisibility(View.GONE);
        } else {
            amPmButton.setVisibility(View.VISIBLE);
        }
        // List order defines the indexes used by the enable/disable helpers: the ten digit cards
        // first, then the delete card, then the confirm card.
        digitViews = new ArrayList<>();
        digitViews.add(view.findViewById(2131361980));
        digitViews.add(view.findViewById(2131361981));
        digitViews.add(view.findViewById(2131361982));
        digitViews.add(view.findViewById(2131361983));
        digitViews.add(view.findViewById(2131361984));
        digitViews.add(view.findViewById(2131361985));
        digitViews.add(view.findViewById(2131361986));
        digitViews.add(view.findViewById(2131361987));
        digitViews.add(view.findViewById(2131361988));
        digitViews.add(view.findViewById(2131361989));
        digitViews.add(view.findViewById(2131361991));
        digitViews.add(view.findViewById(2131361990));
        for (Object digitView : digitViews) {
            ((View) digitView).setOnClickListener(this);
        }
        // Long press on delete clears the whole input
        view.findViewById(2131361991).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearInput();
                return false;
            }
        });
        ((TextView) view.findViewById(2131362223)).setText(title);
        // A time of 0 or below leaves hour and minute at their current field values.
        if (timeInMillis > 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        if (!is24Hour) {
            int currentHour = hour;
            // Maps a 0-23 hour to the 12-hour clock: 0 (or 24) becomes 12 AM, 12 stays 12 PM, and
            // e.g. 15 becomes 3 PM.
            if (currentHour != 24 && currentHour != 0) {
                if (currentHour > 12) {
                    hour = currentHour - 12;
                    isAm = false;
                } else if (currentHour == 12) {
                    hour = 12;
                    isAm = false;
                } else {
                    isAm = true;
                }
            } else {
                hour = 12;
                isAm = true;
            }
            amPmButton.setText(getActivity().getString(isAm ? 2131951659 : 2131952157));
        }
        new StringBuilder().append(hour < 10 ? "0" : "").append(hour).append(minute >= 10 ? "" : "0").append(minute);
        // The keypad starts empty whatever the initial time; only isAm and the button label carry
        // it forward.
        inputDigits = "";
        updateDisplay();
    }

    private void showError() {
        Toast.makeText(getActivity(), getString(2131951737), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Delete and confirm are CardViews too, so their id checks must come before the generic
        // CardView branch, or their label text would be appended as digits.
        if (v.getId() == 2131361991) {
            removeLastDigit();
            updateDisplay();
        } else if (v.getId() == 2131361990) {
            confirmTime();
        } else if (v.getId() == 2131361889) {
            toggleAmPm();
        } else if (v instanceof CardView) {
            // The card's label text is what gets appended, so each digit card's first child must
            // hold exactly its digit.
            inputDigits = inputDigits + ((TextView) ((CardView) v).getChildAt(0)).getText();
            updateDisplay();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Views are inflated and wired before the AlertDialog is built, so the keypad state exists
        // by the time the dialog shows.
        View view = getActivity().getLayoutInflater().inflate(2131558502, null);
        initViews(view);
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    public interface ITimePickerCallBack {
        /**
         * hour is always 0-23 regardless of mode, and flagTimeInMillis carries the date from
         * timeInMillis with that hour and minute applied.
         */
        void onTimeSelected(long flagTimeInMillis, int hour, int minute);
    }
    
}
