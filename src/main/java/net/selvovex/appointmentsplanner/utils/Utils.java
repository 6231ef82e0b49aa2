/*
 * Holds the app-wide static helpers. They format dates and durations according to
 * ApplicationPreferences, export clients and appointments as CSV, TSV, HTML, JSON or plain text,
 * and fill message templates that use parenthesised placeholders. They also launch SMS, WhatsApp,
 * dialer, map, mail, store and widget-update intents. Every Exporter method reads the same Map of
 * option keys and calls formatDate, formatHour and the preferences singleton for labels, statuses
 * and colour labels. Several helpers read MainApplication.applicationContext, so that field must
 * be set before they run. Most launchers catch failures and report them through a toast, RLogger
 * or a false return rather than throwing.
 */
package net.selvovex.appointmentsplanner.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper.Person;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.widgets.NextAppointmentsWidget;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Formatters are built once, when the class loads, with the default locale of that moment, so
     * month abbreviations and AM/PM markers follow that locale. formatDate and formatDateTime
     * upper-case whatever these produce.
     */
    public static final SimpleDateFormat dayFirstDateFormat = new SimpleDateFormat("dd/MMM/yyyy");
    private static final SimpleDateFormat monthFirstDateFormat = new SimpleDateFormat("MMM/dd/yyyy");
    private static final SimpleDateFormat twelveHourTimeFormat = new SimpleDateFormat("hh:mm a");
    private static final SimpleDateFormat twentyFourHourTimeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Puts the 12-hour hour and its AM/PM marker on two separate lines.
     */
    private static final SimpleDateFormat stackedHourFormat = new SimpleDateFormat("hh\na");
    /**
     * Two-digit 24-hour hour only, with no minutes.
     */
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    /**
     * Date-time layouts put the time first and the date after it; formatDateTime picks one of
     * these four from the month-first and 24-hour flags.
     */
    private static final SimpleDateFormat twentyFourHourMonthFirstDateTimeFormat = new SimpleDateFormat("HH:mm MMM/dd/yyyy");
    private static final SimpleDateFormat twelveHourMonthFirstDateTimeFormat = new SimpleDateFormat("hh:mm a MMM/dd/yyyy");
    public static final SimpleDateFormat twentyFourHourDayFirstDateTimeFormat = new SimpleDateFormat("HH:mm dd/MMM/yyyy");
    private static final SimpleDateFormat twelveHourDayFirstDateTimeFormat = new SimpleDateFormat("hh:mm a dd/MMM/yyyy");

    /**
     * Parsed once into an ARGB int; each channel is 66, which isDarkColor classifies as dark.
     */
    public static final int darkGrayColor = Color.parseColor("#424242");

    //region WhatsApp Helper Methods

    /**
     * Check if a package is installed on the device
     */
    private static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        // A blank package name returns false at once. Otherwise getPackageInfo throws
        // NameNotFoundException when the package is absent, and that exception is mapped to false.
        if (isBlank(packageName)) return false;
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //endregion

    //region Device Related Methods
    public static class Device {

        /**
         * Builds text of the form "Android <release> - SDK <level>" from the running build;
         * contactDeveloper puts it in the mail body.
         */
        public static String getOsVersion() {
            return "Android " + Build.VERSION.RELEASE + " - SDK " + Build.VERSION.SDK_INT;
        }

        /**
         * Joins manufacturer and model with a space; contactDeveloper also uses this in the mail
         * body.
         */
        public static String getDeviceName() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
    }
    //endregion

    //region Network Helper Methods
    public static class Network {

        /**
         * Returns true only when an active network exists and reports itself connected; no active
         * network, as in airplane mode, gives false.
         */
        public static boolean isNetworkAvailable(Context context) {
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

    }
    //endregion

    //region Export Helper Methods

    /**
     * Export clients and appointments in several text formats
     */
    public static class Exporter {
        /**
         * CSV variant: delegates to exportClientsDelimited with a comma as the column separator.
         */
        public static String personsToCsv(Context context, List<Person> clientsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            return exportClientsDelimited(context, ",", clientsToExport, exportedDataTitle, exportOptions);
        }

        /**
         * Builds a delimited client table: a title line, a header row, then one row per client. A
         * column appears only when its key ("name", "number" or "address") maps to Boolean.TRUE,
         * so a missing key or a null value counts as off. Every cell, the last one included, is
         * followed by the delimiter, so each line ends with a trailing delimiter.
         */
        public static String exportClientsDelimited(Context context, String columnDelimiter, List<Person> clientsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            StringBuilder clientsListString = new StringBuilder();
            // The title line is written even when the title is empty, unlike the appointment
            // export, which drops a blank title.
            clientsListString.append(exportedDataTitle).append(columnDelimiter).append("\n");
            clientsListString.append(context.getString(R.string.column_number)).append(columnDelimiter);
            if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                clientsListString.append(context.getString(R.string.column_name)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                clientsListString.append(context.getString(R.string.column_number_header)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                clientsListString.append(context.getString(R.string.column_address)).append(columnDelimiter);
            }
            clientsListString.append("\n");

            // Row numbers start at 1. With only "name" on, two clients give the lines "1,<name>,"
            // and "2,<name>,".
            int row = 1;
            for (Person person : clientsToExport) {
                clientsListString.append(row++).append(columnDelimiter);
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    // Values come from Person's masked getters rather than its raw fields, in
                    // every client export.
                    clientsListString.append(person.getMaskedName()).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                    clientsListString.append(person.getMaskedNumber()).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    clientsListString.append(person.getMaskedAddress()).append(columnDelimiter);
                }
                clientsListString.append("\n");
            }

            return clientsListString.toString();
        }

        /**
         * Builds a standalone HTML page: an inline stylesheet, then one table captioned with the
         * title, holding a header row and one row per client. Columns are chosen by the same
         * option keys as the delimited export.
         */
        public static String personsToHtml(Context context, List<Person> clientsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            StringBuilder clientsListString = new StringBuilder();
            clientsListString.append("<html>");
            clientsListString.append("<head>");
            clientsListString.append("<style>");
            clientsListString.append("table, th, td{");
            clientsListString.append("border: 1px solid black;");
            clientsListString.append("border-collapse: collapse;");
            clientsListString.append("}");
            clientsListString.append("th {");
            clientsListString.append("padding: 5px;");
            clientsListString.append("text-align: center;");
            clientsListString.append("background-color: #f1f1c1;");
            clientsListString.append("}");
            // Odd rows, the header row included, get a light grey background, which stripes the
            // table.
            clientsListString.append("tr:nth-child(odd) {");
            clientsListString.append("background: #F5F5F5;");
            clientsListString.append("}");
            clientsListString.append("td {");
            clientsListString.append("padding: 5px;");
            clientsListString.append("}");
            clientsListString.append("</style>");
            clientsListString.append("</head>");
            clientsListString.append("<body>");
            clientsListString.append("<table style=\"width:100%\">");
            clientsListString.append("<caption>").append(exportedDataTitle).append("</caption>");
            clientsListString.append("<tr>");
            clientsListString.append("<th>").append(context.getString(R.string.column_number)).append("</th>");
            if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                clientsListString.append("<th>").append(context.getString(R.string.column_name)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                clientsListString.append("<th>").append(context.getString(R.string.column_number_header)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                clientsListString.append("<th>").append(context.getString(R.string.column_address)).append("</th>");
            }
            clientsListString.append("</tr>");
            // The counter starts at 0 and is pre-incremented inside the cell, so the first client
            // is still numbered 1.
            int row = 0;
            for (Person person : clientsToExport) {
                clientsListString.append("<tr>");
                clientsListString.append("<td>").append(++row).append("</td>");
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    clientsListString.append("<td>").append(person.getMaskedName()).append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                    clientsListString.append("<td>").append(person.getMaskedNumber()).append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    clientsListString.append("<td>").append(person.getMaskedAddress()).append("</td>");
                }
                clientsListString.append("</tr>");
            }
            clientsListString.append("</table>");
            clientsListString.append("</body>");
            clientsListString.append("</html>");

            return clientsListString.toString();
        }

        /**
         * Builds {"clients":[...]} with one object per client. The keys are the localised column
         * strings, so key names change with the app language. Any exception, including one from a
         * JSON put, is logged and yields an empty string.
         */
        public static String personsToJson(Context context, List<Person> clientsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject;
                int row = 0;
                for (Person person : clientsToExport) {
                    jsonObject = new JSONObject();
                    jsonObject.put(context.getString(R.string.column_number), ++row);
                    if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                        jsonObject.put(context.getString(R.string.column_name), person.getMaskedName());
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                        jsonObject.put(context.getString(R.string.column_number_header), person.getMaskedNumber());
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                        jsonObject.put(context.getString(R.string.column_address), person.getMaskedAddress());
                    }
                    jsonArray.put(jsonObject);
                }

                JSONObject finalRoot = new JSONObject();
                finalRoot.put("clients", jsonArray);
                return finalRoot.toString();
            } catch (Throwable t) {
                RLogger.logExceptionWithMessage(t, "Exception exporting clients to JSON");
                return "";
            }
        }

        /**
         * TSV variant: the same output as the CSV export, with a tab between columns.
         */
        public static String personsToTsv(Context context, List<Person> clientsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            return exportClientsDelimited(context, "\t", clientsToExport, exportedDataTitle, exportOptions);
        }

        /**
         * Plain-text client listing. An optional title line comes first, then each client gets a
         * block of "Label: value" lines followed by a blank line. The row-number line is always
         * written; the other lines follow the option keys.
         */
        public static String personsToTxt(Context context, List<Person> clientsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            StringBuilder clientsListString = new StringBuilder();
            // A blank or whitespace-only title is dropped, so the first client block opens the
            // text.
            if (!isBlank(exportedDataTitle)) {
                clientsListString.append(exportedDataTitle).append("\n");
            }
            int row = 0;
            for (Person person : clientsToExport) {
                clientsListString.append(context.getString(R.string.column_number)).append(": ").append(++row).append("\n");
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    clientsListString.append(context.getString(R.string.column_name)).append(": ").append(person.getMaskedName()).append("\n");
                }
                if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                    clientsListString.append(context.getString(R.string.column_number_header)).append(": ").append(person.getMaskedNumber()).append("\n");
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    clientsListString.append(context.getString(R.string.column_address)).append(": ").append(person.getMaskedAddress()).append("\n");
                }
                clientsListString.append("\n");
            }

            return clientsListString.toString();
        }

        /**
         * CSV variant: delegates to exportAppointmentsDelimited with a comma as the column
         * separator.
         */
        public static String exportAppointmentsCsv(Context context, List<Appointment> appointmentsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            return exportAppointmentsDelimited(context, ",", appointmentsToExport, exportedDataTitle, exportOptions);
        }

        /**
         * Wraps a cell in double quotes, doubling inner quotes, when it holds the delimiter, a quote
         * or a line break.
         */
        private static String quoteCell(String value, String delimiter) {
            if (value == null) return value;
            if (value.contains(delimiter) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                return "\"" + value.replace("\"", "\"\"") + "\"";
            }
            return value;
        }

        /**
         * Builds the delimited appointment table: an optional title line, a header row, one row
         * per appointment and, when "totalAmount" is on, a totals row. The header, the data rows
         * and the totals row all check the option keys in the same order: name, number,
         * description, service, notes, address, date, hour, status, price. Changing that order in
         * only one place shifts cells under the wrong headers.
         */
        public static String exportAppointmentsDelimited(Context context, String columnDelimiter, List<Appointment> appointmentsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            StringBuilder appointmentsListString = new StringBuilder();
            // A blank or whitespace-only title writes no title line, so the header row becomes the
            // first line.
            if (!isBlank(exportedDataTitle)) {
                appointmentsListString.append(exportedDataTitle).append(columnDelimiter).append("\n");
            }
            appointmentsListString.append(context.getString(R.string.column_number)).append(columnDelimiter);
            if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                appointmentsListString.append(context.getString(R.string.column_name)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                appointmentsListString.append(context.getString(R.string.column_number_header)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                appointmentsListString.append(context.getString(R.string.column_description)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("service"))) {
                appointmentsListString.append(context.getString(R.string.column_service)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                appointmentsListString.append(context.getString(R.string.column_notes)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                appointmentsListString.append(context.getString(R.string.column_address)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                appointmentsListString.append(context.getString(R.string.column_date)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                appointmentsListString.append(context.getString(R.string.column_hour)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                appointmentsListString.append(context.getString(R.string.column_status)).append(columnDelimiter);
            }
            if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                appointmentsListString.append(context.getString(R.string.column_price)).append(columnDelimiter);
            }
            appointmentsListString.append("\n");

            // currency and totalPrice change only when "totalAmount" is on; the totals row after
            // the loop reads them.
            int row = 1;
            String currency = "";
            double totalPrice = 0;
            for (Appointment appointment : appointmentsToExport) {
                appointmentsListString.append(row++).append(columnDelimiter);
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    appointmentsListString.append(quoteCell(appointment.getTitleConfidentialAware(), columnDelimiter)).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                    // A non-null number is written as ="<number>", so spreadsheet programs read it
                    // as a text formula and keep leading zeros or a leading plus sign. A null
                    // number leaves the cell empty.
                    appointmentsListString
                            .append(appointment.getNumber() == null ? "" : "=\"" + appointment.getNumberConfidentialAware() + "\"")
                            .append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                    appointmentsListString.append(appointment.getDescription() == null ? "" : quoteCell(appointment.getDescriptionConfidentialAware(), columnDelimiter)).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("service"))) {
                    // The service cell shows the label of the colour-label entry found for the
                    // appointment's colour. No colour, no entry or a blank label leaves the cell
                    // empty, but the delimiter below is still written, so the columns stay
                    // aligned.
                    if (appointment.getColor() != null) {
                        ColorLabelCloudItem colorLabel = ApplicationPreferences.getInstance().getColorLabel(appointment.getColor());
                        if (colorLabel != null && colorLabel.getLabel() != null && !colorLabel.getLabel().isEmpty()) {
                            appointmentsListString.append(quoteCell(colorLabel.getLabel(), columnDelimiter));
                        } else {
                            appointmentsListString.append("");
                        }
                    } else {
                        appointmentsListString.append("");
                    }
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                    appointmentsListString.append(appointment.getNotes() == null ? "" : quoteCell(appointment.getNotes(), columnDelimiter)).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    appointmentsListString.append(appointment.getAddress() == null ? "" : quoteCell(appointment.getAddressConfidentialAware(), columnDelimiter)).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                    // Date and hour both come from the start time. For a start time of zero or
                    // less, formatDate and formatHour return the column header text instead,
                    // provided the application context is set.
                    appointmentsListString.append(Utils.formatDate(appointment.getStartTime())).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                    appointmentsListString.append(Utils.formatHour(appointment.getStartTime())).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                    appointmentsListString.append(ApplicationPreferences.getInstance().getStatusText(appointment.getStatus(), context)).append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                    // The price cell reads "<currency> <price>", so currency EUR and price 12.5
                    // give "EUR 12.5".
                    appointmentsListString.append(appointment.getCurrency()).append(" ").append(appointment.getPriceConfidentialAware()).append(columnDelimiter);
                }
                // Keeps a running total. The last non-blank currency seen wins, and only
                // appointments with a non-null price add to the sum. For a price of 10 in EUR
                // followed by 15.5 with a blank currency, the totals read EUR and 25.5.
                if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                    currency = appointment.getCurrency() == null || appointment.getCurrency().trim().isEmpty() ? currency : appointment.getCurrency();
                    if (appointment.getPrice() != null) {
                        totalPrice += appointment.getPriceConfidentialAware();
                    }
                }
                appointmentsListString.append("\n");
            }
            // Totals row: a leading delimiter fills the row-number column, then every enabled
            // column gets a cell, so the sum lands under the price header.
            if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                appointmentsListString.append(columnDelimiter);
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    // The Total label goes under the name column. When no price column exists, the
                    // amount is appended here, as in "Total: EUR 25.5", because no other cell
                    // would show it.
                    appointmentsListString.append(context.getString(R.string.total));
                    if (!Boolean.TRUE.equals(exportOptions.get("price"))) {
                        appointmentsListString.append(": ").append(currency).append(" ").append(totalPrice);
                    }
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("service"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                    appointmentsListString.append(columnDelimiter);
                }
                if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                    // With the price column on, the sum appears here under the price header, as
                    // "<currency> <total>".
                    appointmentsListString.append(currency).append(" ").append(totalPrice).append(columnDelimiter);
                }
            }

            return appointmentsListString.toString();
        }

        /**
         * HTML form of the appointment table. It uses the same column rules and running total as
         * the delimited export, and adds a final totals row when "totalAmount" is on. A null
         * number, description, notes or address gives an empty cell rather than text.
         */
        public static String exportAppointmentsHtml(Context context, List<Appointment> appointmentsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            StringBuilder appointmentsListString = new StringBuilder();
            appointmentsListString.append("<html>");
            appointmentsListString.append("<head>");
            appointmentsListString.append("<style>");
            appointmentsListString.append("table, th, td{");
            appointmentsListString.append("border: 1px solid black;");
            appointmentsListString.append("border-collapse: collapse;");
            appointmentsListString.append("}");
            appointmentsListString.append("th {");
            appointmentsListString.append("padding: 5px;");
            appointmentsListString.append("text-align: center;");
            appointmentsListString.append("background-color: #f1f1c1;");
            appointmentsListString.append("}");
            appointmentsListString.append("tr:nth-child(odd) {");
            appointmentsListString.append("background: #F5F5F5;");
            appointmentsListString.append("}");
            appointmentsListString.append("td {");
            appointmentsListString.append("padding: 5px;");
            appointmentsListString.append("}");
            appointmentsListString.append("</style>");
            appointmentsListString.append("</head>");
            appointmentsListString.append("<body>");
            appointmentsListString.append("<table style=\"width:100%\">");
            appointmentsListString.append("<caption>").append(exportedDataTitle).append("</caption>");
            appointmentsListString.append("<tr>");
            appointmentsListString.append("<th>").append(context.getString(R.string.column_number)).append("</th>");
            if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_name)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_number_header)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_description)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("service"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_service)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_notes)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_address)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_date)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_hour)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_status)).append("</th>");
            }
            if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                appointmentsListString.append("<th>").append(context.getString(R.string.column_price)).append("</th>");
            }
            appointmentsListString.append("</tr>");
            int row = 0;
            String currency = "";
            double totalPrice = 0;
            for (Appointment appointment : appointmentsToExport) {
                appointmentsListString.append("<tr>");
                appointmentsListString.append("<td>").append(++row).append("</td>");
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    appointmentsListString.append("<td>").append(appointment.getTitleConfidentialAware()).append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                    appointmentsListString.append("<td>");
                    if (appointment.getNumberConfidentialAware() != null) {
                        appointmentsListString.append(appointment.getNumberConfidentialAware());
                    }
                    appointmentsListString.append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                    appointmentsListString.append("<td>");
                    if (appointment.getDescriptionConfidentialAware() != null) {
                        appointmentsListString.append(appointment.getDescriptionConfidentialAware());
                    }
                    appointmentsListString.append("</td>");
                }
                // The service cell is always opened and closed, so a missing colour or label still
                // yields an empty td and the columns stay aligned.
                if (Boolean.TRUE.equals(exportOptions.get("service"))) {
                    appointmentsListString.append("<td>");
                    if (appointment.getColor() != null) {
                        ColorLabelCloudItem colorLabel = ApplicationPreferences.getInstance().getColorLabel(appointment.getColor());
                        if (colorLabel != null && colorLabel.getLabel() != null && !colorLabel.getLabel().isEmpty()) {
                            appointmentsListString.append(colorLabel.getLabel());
                        }
                    }
                    appointmentsListString.append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                    appointmentsListString.append("<td>");
                    if (appointment.getNotes() != null) {
                        appointmentsListString.append(appointment.getNotes());
                    }
                    appointmentsListString.append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    appointmentsListString.append("<td>");
                    if (appointment.getAddressConfidentialAware() != null) {
                        appointmentsListString.append(appointment.getAddressConfidentialAware());
                    }
                    appointmentsListString.append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                    appointmentsListString.append("<td>").append(Utils.formatDate(appointment.getStartTime()))
                            .append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                    appointmentsListString.append("<td>").append(Utils.formatHour(appointment.getStartTime()))
                            .append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                    appointmentsListString.append("<td>").append(ApplicationPreferences.getInstance().getStatusText(appointment.getStatus(), context)).append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                    appointmentsListString.append("<td>").append(appointment.getCurrency()).append(" ").append(appointment.getPriceConfidentialAware()).append("</td>");
                }
                // Same running total as the delimited export; the totals row below reads currency
                // and totalPrice.
                if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                    currency = appointment.getCurrency() == null || appointment.getCurrency().trim().isEmpty() ? currency : appointment.getCurrency();
                    if (appointment.getPrice() != null) {
                        totalPrice += appointment.getPriceConfidentialAware();
                    }
                }
                appointmentsListString.append("</tr>");
            }
            // Totals row: an empty first cell, then the Total label under name, with the amount
            // only when price is off. The other enabled columns get empty cells, and the sum goes
            // under price.
            if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                appointmentsListString.append("<tr>");
                appointmentsListString.append("<td>").append("").append("</td>");
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    appointmentsListString.append("<td>");
                    appointmentsListString.append(context.getString(R.string.total));
                    if (!Boolean.TRUE.equals(exportOptions.get("price"))) {
                        appointmentsListString.append(": ").append(currency).append(" ").append(totalPrice);
                    }
                    appointmentsListString.append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("service"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                    appointmentsListString.append("<td>").append("").append("</td>");
                }
                if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                    appointmentsListString.append("<td>").append(currency).append(" ").append(totalPrice).append("</td>");
                }
                appointmentsListString.append("</tr>");
            }
            appointmentsListString.append("</table>");
            appointmentsListString.append("</body>");
            appointmentsListString.append("</html>");

            return appointmentsListString.toString();
        }

        /**
         * Builds {"appointments":[...]} with localised keys: one object per appointment plus, when
         * "totalAmount" is on, a trailing totals object. org.json drops a key whose value is null,
         * so a missing number or notes value simply has no entry.
         */
        public static String exportAppointmentsJson(Context context, List<Appointment> appointmentsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject;
                int row = 0;
                String currency = "";
                double totalPrice = 0;
                for (Appointment appointment : appointmentsToExport) {
                    jsonObject = new JSONObject();
                    jsonObject.put(context.getString(R.string.column_number), ++row);
                    if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                        jsonObject.put(context.getString(R.string.column_name), appointment.getTitleConfidentialAware());
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                        jsonObject.put(context.getString(R.string.column_number_header), appointment.getNumberConfidentialAware());
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                        jsonObject.put(context.getString(R.string.column_description), appointment.getDescriptionConfidentialAware());
                    }
                    // The service key is added only when the appointment has a colour whose label
                    // is non-blank, so rows without a colour carry no service entry.
                    if (appointment.getColor() != null) {
                        ColorLabelCloudItem colorLabel = ApplicationPreferences.getInstance().getColorLabel(appointment.getColor());
                        if (Boolean.TRUE.equals(exportOptions.get("service")) && colorLabel != null && colorLabel.getLabel() != null && !colorLabel.getLabel().isEmpty()) {
                            jsonObject.put(context.getString(R.string.column_service), colorLabel.getLabel());
                        }
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                        jsonObject.put(context.getString(R.string.column_notes), appointment.getNotes());
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                        jsonObject.put(context.getString(R.string.column_address), appointment.getAddressConfidentialAware());
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                        jsonObject.put(context.getString(R.string.column_status), ApplicationPreferences.getInstance().getStatusText(appointment.getStatus(), context));
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                        // The price value is the text "<currency> <price>", not a JSON number.
                        jsonObject.put(context.getString(R.string.column_price), appointment.getCurrency() + " " + appointment.getPriceConfidentialAware());
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                        jsonObject.put(context.getString(R.string.column_date), Utils.formatDate(appointment.getStartTime()));
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                        jsonObject.put(context.getString(R.string.column_hour), Utils.formatHour(appointment.getStartTime()));
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                        currency = appointment.getCurrency() == null || appointment.getCurrency().trim().isEmpty() ? currency : appointment.getCurrency();
                        if (appointment.getPrice() != null) {
                            totalPrice += appointment.getPriceConfidentialAware();
                        }
                    }
                    jsonArray.put(jsonObject);
                }
                // Totals object: an empty row number, and the Total text under the name key, with
                // the amount only when price is off. The other enabled keys get empty strings, and
                // the price key gets "<currency> <total>".
                if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                    jsonObject = new JSONObject();
                    jsonObject.put(context.getString(R.string.column_number), "");
                    if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                        if (!Boolean.TRUE.equals(exportOptions.get("price"))) {
                            jsonObject.put(context.getString(R.string.column_name), context.getString(R.string.total) + ": " + currency + " " + totalPrice);
                        } else {
                            jsonObject.put(context.getString(R.string.column_name), context.getString(R.string.total));
                        }
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                        jsonObject.put(context.getString(R.string.column_number_header), "");
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                        jsonObject.put(context.getString(R.string.column_description), "");
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("service"))) {
                        jsonObject.put(context.getString(R.string.column_service), "");
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                        jsonObject.put(context.getString(R.string.column_notes), "");
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                        jsonObject.put(context.getString(R.string.column_address), "");
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                        jsonObject.put(context.getString(R.string.column_status), "");
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                        jsonObject.put(context.getString(R.string.column_price), currency + " " + totalPrice);
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                        jsonObject.put(context.getString(R.string.column_date), "");
                    }
                    if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                        jsonObject.put(context.getString(R.string.column_hour), "");
                    }
                    jsonArray.put(jsonObject);
                }

                JSONObject finalRoot = new JSONObject();
                finalRoot.put("appointments", jsonArray);
                // Every comma in the serialised text, including any inside values, is followed by
                // a newline, which spreads the output over many lines. An exception anywhere above
                // returns an empty string instead.
                return finalRoot.toString().replace(",", ",\n");
            } catch (Throwable t) {
                RLogger.logExceptionWithMessage(t, "Exception exporting to JSON");
                return "";
            }
        }

        /**
         * TSV variant: the same output as the CSV export, with a tab between columns.
         */
        public static String exportAppointmentsTsv(Context context, List<Appointment> appointmentsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            return exportAppointmentsDelimited(context, "\t", appointmentsToExport, exportedDataTitle, exportOptions);
        }

        /**
         * Plain-text appointment listing. Each entry starts with its row number, continues with
         * tab-indented "Label: value" lines and ends with a blank line. The total, when requested,
         * is a single line at the end.
         */
        public static String exportAppointmentsText(Context context, List<Appointment> appointmentsToExport, String exportedDataTitle, Map<String, Boolean> exportOptions) {
            StringBuilder appointmentsListString = new StringBuilder();
            if (!isBlank(exportedDataTitle)) {
                appointmentsListString.append(exportedDataTitle).append("\n");
            }
            double totalPrice = 0;
            String currency = "";
            int row = 0;
            for (Appointment appointment : appointmentsToExport) {
                appointmentsListString.append(++row);
                if (Boolean.TRUE.equals(exportOptions.get("name"))) {
                    // The ".\t" after the row number is written only with the name option; without
                    // it, the number stands alone before the first indented line.
                    appointmentsListString.append(".\t").append(context.getString(R.string.column_name));
                    appointmentsListString.append(": ").append(appointment.getTitleConfidentialAware());
                }
                // Number, description and notes are skipped when blank, even with their option on.
                // Address, date, hour, status and price are written whenever their option is on.
                if (!isBlank(appointment.getNumber())) {
                    if (Boolean.TRUE.equals(exportOptions.get("number"))) {
                        appointmentsListString.append("\n\t").append(context.getString(R.string.column_number_header));
                        appointmentsListString.append(": ").append(appointment.getNumberConfidentialAware());
                    }
                }
                if (!isBlank(appointment.getDescription())) {
                    if (Boolean.TRUE.equals(exportOptions.get("description"))) {
                        appointmentsListString.append("\n\t").append(context.getString(R.string.column_description));
                        appointmentsListString.append(": ").append(appointment.getDescriptionConfidentialAware());
                    }
                }
                // The service line is written only when the appointment has a colour, the option
                // is on and the found label is non-blank.
                if (appointment.getColor() != null) {
                    ColorLabelCloudItem colorLabel = ApplicationPreferences.getInstance().getColorLabel(appointment.getColor());
                    if (Boolean.TRUE.equals(exportOptions.get("service")) && colorLabel != null && colorLabel.getLabel() != null && !colorLabel.getLabel().isEmpty()) {
                        appointmentsListString.append("\n\t").append(context.getString(R.string.column_service));
                        appointmentsListString.append(": ").append(colorLabel.getLabel());
                    }
                }
                if (!isBlank(appointment.getNotes())) {
                    if (Boolean.TRUE.equals(exportOptions.get("notes"))) {
                        appointmentsListString.append("\n\t").append(context.getString(R.string.column_notes));
                        appointmentsListString.append(": ").append(appointment.getNotes());
                    }
                }
                if (Boolean.TRUE.equals(exportOptions.get("address"))) {
                    appointmentsListString.append("\n\t").append(context.getString(R.string.column_address));
                    appointmentsListString.append(": ").append(appointment.getAddressConfidentialAware());
                }
                if (Boolean.TRUE.equals(exportOptions.get("date"))) {
                    appointmentsListString.append("\n\t").append(context.getString(R.string.column_date));
                    appointmentsListString.append(": ").append(Utils.formatDate(appointment.getStartTime()));
                }
                if (Boolean.TRUE.equals(exportOptions.get("hour"))) {
                    appointmentsListString.append("\n\t").append(context.getString(R.string.column_hour));
                    appointmentsListString.append(": ").append(Utils.formatHour(appointment.getStartTime()));
                }
                if (Boolean.TRUE.equals(exportOptions.get("status"))) {
                    appointmentsListString.append("\n\t").append(context.getString(R.string.column_status));
                    appointmentsListString.append(": ").append(ApplicationPreferences.getInstance().getStatusText(appointment.getStatus(), context));
                }
                if (Boolean.TRUE.equals(exportOptions.get("price"))) {
                    appointmentsListString.append("\n\t").append(context.getString(R.string.column_price));
                    appointmentsListString.append(": ").append(appointment.getCurrency()).append(" ").append(appointment.getPriceConfidentialAware());
                }
                if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                    currency = appointment.getCurrency() == null || appointment.getCurrency().trim().isEmpty() ? currency : appointment.getCurrency();
                    if (appointment.getPrice() != null) {
                        totalPrice += appointment.getPriceConfidentialAware();
                    }
                }
                appointmentsListString.append("\n").append("\n");
            }
            // Unlike the table exports, the total line always carries its amount, because this
            // format has no price column to hold it.
            if (Boolean.TRUE.equals(exportOptions.get("totalAmount"))) {
                appointmentsListString.append("\t").append(context.getString(R.string.total));
                appointmentsListString.append(": ").append(currency);
                appointmentsListString.append(" ").append(totalPrice).append("\n").append("\n");
            }
            return appointmentsListString.toString();
        }

    }

    //endregion

    //region Utils Methods
    public static int getThemeColor(Context context, int colorId) {
        // Resolves the colour resource against the context's theme, so theme-dependent colours
        // take the current theme's value.
        return context.getResources().getColor(colorId, context.getTheme());
    }

    /**
     * Computes weighted luminance (0.299 R + 0.587 G + 0.114 B), scales it to 0..1 and inverts it
     * into darkness. Any colour with luminance 153 or less, which is darkness 0.4 or more, counts
     * as dark. darkGrayColor has 66 in each channel, so its darkness is about 0.74 and it is dark;
     * white gives 0 and is light.
     */
    public static boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness < 0.4);
    }

    /**
     * Returns the full display width in pixels from the application resources, not the width of a
     * particular window. MainApplication.applicationContext must be set.
     */
    public static int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Context applicationContext = MainApplication.applicationContext;
        Resources resources = applicationContext.getResources();
        displaymetrics = resources.getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        return screenWidth;
    }

    /**
     * Height counterpart of getScreenWidth, also in pixels from the application resources.
     */
    public static int getScreenHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Context applicationContext = MainApplication.applicationContext;
        Resources resources = applicationContext.getResources();
        displaymetrics = resources.getDisplayMetrics();
        int screenHeight = displaymetrics.heightPixels;
        return screenHeight;
    }

    /**
     * Opens the store's subscription management page through a view intent; any failure, such as
     * no app to handle it, ends in a toast.
     */
    public static void openSubscriptionSettings(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            context.startActivity(intent);
        } catch (Throwable t) {
            MainApplication.showToast("Error trying to open the browser");
        }
    }

    /**
     * Returns false for null and for a list of size zero.
     */
    public static boolean isNotEmpty(List list) {
        return !(list == null || list.size() <= 0);
    }

    /**
     * Scales dp by the horizontal physical dpi over the 160 dpi baseline and rounds to the nearest
     * pixel. With an xdpi of 320, a value of 10 becomes 20.
     */
    public static int dpToPx(Context ctx, int dp) {
        int px = dp;
        float dpi = ctx.getApplicationContext().getResources().getDisplayMetrics().xdpi;
        px = Math.round(px * (dpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Three-way comparison returning -1, 0 or 1, for use in comparators over long timestamps.
     */
    public static int compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Null, zero-length and whitespace-only text all count as empty, so "  " is empty.
     */
    public static boolean isBlank(CharSequence str) {
        return (str == null || str.length() == 0 || str.toString().trim().length() == 0);
    }

    /**
     * Replaces characters with stand-ins; reversed by decodeKey
     */
    public static String encodeKey(String text) {
        // Swaps ':', '?', '|', ';' and '+' for '.', '#', '$', '[' and ']' in turn; blank input
        // returns an empty string. No replacement output is a character that a later replace looks
        // for, so the order of the calls does not matter. A round trip through decodeKey
        // restores the text only when it held none of the five output characters beforehand.
        if (isBlank(text))
            return "";
        return text.replace(":", ".").replace("?", "#").replace("|", "$").replace(";", "[").replace("+", "]");
    }

    /**
     * Maps back every '.', '#', '$', '[' and ']', whether or not encodeKey produced it.
     * Blank input returns an empty string.
     */
    public static String decodeKey(String text) {
        if (isBlank(text))
            return "";
        return text.replace(".", ":").replace("#", "?").replace("$", "|").replace("[", ";").replace("]", "+");
    }

    /**
     * A cursor with at least one row returns false and stays open for the caller. Any other cursor
     * is closed and true is returned, and a null cursor also yields true, because every exception
     * is swallowed.
     */
    public static boolean closeEmptyCursor(Cursor cursor) {
        try {
            if (cursor != null && cursor.getCount() > 0) {
                return false;
            }
            cursor.close();
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Compares the year and day-of-year fields, each read in its own calendar's time zone.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * Returns local midnight at the start of the same day.
     */
    public static long getStartOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Sets the time to 23:59:59.000 local, so an instant at 23:59:59.500 lies after this value.
     * getEndOfDayInclusive uses .999 instead.
     */
    public static long getEndOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the last representable millisecond of the local day, 23:59:59.999, so every instant
     * of that day compares as less than or equal to it.
     */
    public static long getEndOfDayInclusive(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Produces the same value as getStartOfDay: local midnight of the given day.
     */
    public static long clearTimeOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Truncates the current time to the whole minute, so 10:42:37.512 becomes 10:42:00.000.
     */
    public static long getCurrentMinuteMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Receives 3 integers representing year, month and day and converts it to millis
     **/
    public static long buildDateMillis(int year, int month, int day, long previousTimeInMillis, boolean resetHours) {
        // Keeps the time of day of previousTimeInMillis and replaces only the date fields, unless
        // resetHours is set. month is zero-based as in Calendar, so 0 is January. The default
        // lenient calendar rolls out-of-range days forward: month 1 with day 30 lands in March.
        // Any exception returns previousTimeInMillis unchanged.
        long result = previousTimeInMillis;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(previousTimeInMillis);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            if (resetHours) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            result = calendar.getTimeInMillis();
        } catch (Throwable t) {

        }
        return result;
    }

    /**
     * Adds calendar days in the local zone, so a step across a daylight-saving change keeps the
     * wall-clock time instead of adding exactly 24 hours. A negative count moves backwards.
     */
    public static long addDays(long timeInMillis, int numberOfDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.add(Calendar.DATE, numberOfDays);
        return calendar.getTimeInMillis();
    }

    /**
     * Splits seconds into whole hours and leftover whole minutes, dropping any remaining seconds,
     * so 3725 gives (1, 2). Negative input gives (-1, -1) and zero gives (0, 0).
     */
    public static Pair<Long, Long> splitToHoursMinutes(long durationInSeconds) {
        if (durationInSeconds < 0)
            return new Pair<Long, Long>(-1L, -1L);
        else if (durationInSeconds == 0)
            return new Pair<Long, Long>(0L, 0L);
        else {
            long hours = durationInSeconds / 3600;
            long minutes = (durationInSeconds % 3600) / 60;
            return new Pair<Long, Long>(hours, minutes);
        }
    }

    /**
     * Picks the largest unit that divides the duration exactly, checking weeks, days, hours,
     * minutes and then seconds. 14 days gives the weeks text with 2. 90 minutes is not a whole
     * hour, so it becomes the minutes text with 90. A null context returns the raw number, and
     * anything below 1 ms returns the flexible-duration text.
     */
    public static String formatDurationMillis(Context context, long durationInMillis) {
        if (context == null)
            return String.valueOf(durationInMillis);
        if (durationInMillis < 1) {
            return context.getString(R.string.flexible_duration);
        }

        // Each unit is a truncated total, not a remainder, so 90 minutes gives hours 1 and minutes
        // 90.
        long weeks = TimeUnit.MILLISECONDS.toDays(durationInMillis) / 7;
        long days = TimeUnit.MILLISECONDS.toDays(durationInMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(durationInMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationInMillis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);

        if (weeks >= 1 && durationInMillis % TimeUnit.DAYS.toMillis(7) == 0) {
            if (weeks == 1) {
                return context.getString(R.string.one_week);
            } else {
                return context.getString(R.string.X_weeks, String.valueOf(weeks));
            }
        } else if (days >= 1 && durationInMillis % TimeUnit.DAYS.toMillis(1) == 0) {
            if (days == 1) {
                return context.getString(R.string.one_day);
            } else {
                return context.getString(R.string.X_days, String.valueOf(days));
            }
        } else if (hours >= 1 && durationInMillis % TimeUnit.HOURS.toMillis(1) == 0) {
            if (hours == 1) {
                return context.getString(R.string.one_hour);
            } else {
                return context.getString(R.string.X_hours, String.valueOf(hours));
            }
        } else if (minutes >= 1 && durationInMillis % TimeUnit.MINUTES.toMillis(1) == 0) {
            // There is no singular minute string here, so 60000 ms gives the X-minutes text with
            // 1.
            return context.getString(R.string.X_minutes, String.valueOf(minutes));
        } else if (seconds >= 1 && durationInMillis % TimeUnit.SECONDS.toMillis(1) == 0) {
            if (seconds == 1) {
                return context.getString(R.string.one_second);
            } else {
                return context.getString(R.string.X_seconds, String.valueOf(seconds));
            }
        } else if (durationInMillis > 0) {
            // Reached only when the duration is not a whole number of seconds. The count is
            // truncated, and anything under a second still reads as one second: 1500 ms gives one
            // second and 2500 ms gives 2 seconds.
            if (seconds == 1)
                return context.getString(R.string.one_second);
            else
                return seconds > 1 ? context.getString(R.string.X_seconds, String.valueOf(seconds)) : context.getString(R.string.one_second);
        } else
            return context.getString(R.string.flexible_duration);
    }

    /**
     * Chooses among minutes-only, hours-only and hours-plus-minutes strings. Under one hour only
     * minutes are shown, so hours 0 and minutes 45 give the 45-minutes text. The singular-hour
     * string still receives the hour count as its first argument.
     */
    public static String formatHoursAndMinutes(Context context, int hours, int minutes) {
        if (hours < 1)
            return context.getString(R.string.duration_X_minutes, String.valueOf(minutes));
        if (minutes == 0)
            return hours == 1 ? context.getString(R.string.duration_one_hour) : context.getString(R.string.duration_X_hours, String.valueOf(hours));
        else if (hours == 1)
            return context.getString(R.string.one_hour_X_minutes, String.valueOf(hours), String.valueOf(minutes));
        else
            return context.getString(R.string.X_hours_Y_minutes, String.valueOf(hours), String.valueOf(minutes));
    }

    /**
     * Splits the seconds with splitToHoursMinutes, then narrows both parts to int for the selection
     * above.
     */
    public static String formatHoursAndMinutes(Context context, long durationInSeconds) {
        Pair<Long, Long> hours_minutes = splitToHoursMinutes(durationInSeconds);
        return formatHoursAndMinutes(context, hours_minutes.first.intValue(), hours_minutes.second.intValue());
    }

    /**
     * A time of zero or less returns the date column header instead of a date, as long as the
     * application context is set. Otherwise the preference picks the month-first or day-first
     * layout, and the result is upper-cased so the month abbreviation is in capitals.
     */
    public static String formatDate(long timeInMilli) {
        if (timeInMilli <= 0 && MainApplication.applicationContext != null) {
            return MainApplication.applicationContext.getString(R.string.column_date);
        } else
            return ApplicationPreferences.getInstance().isFirstMonth() ? monthFirstDateFormat.format(new Date(timeInMilli)).toUpperCase() : dayFirstDateFormat.format(new Date(timeInMilli)).toUpperCase();

    }

    /**
     * Formats an hour in 0..24 and a minute as zero-padded hh:mm, adding " AM" or " PM" in 12-hour
     * mode. Hour 24 is treated as 0 and shows as 12 AM; 13 becomes "01:xx PM", and 12 stays 12
     * with PM. In 24-hour mode, hour 9 and minute 5 give "09:05".
     */
    public static String formatTime(int hour, int minute, boolean is24HourView) {
        String AM_PM;
        if (!is24HourView) {
            if (hour == 24)
                hour = 0;
            if (hour == 0) {
                hour = 12;
                AM_PM = " AM";
            } else if (hour > 12) {
                hour -= 12;
                AM_PM = " PM";
            } else if (hour == 12) {
                AM_PM = " PM";
            } else {
                AM_PM = " AM";
            }
        } else
            AM_PM = "";
        StringBuilder sb = new StringBuilder();
        sb.append((hour < 10) ? "0" : "").append(hour).append(":").append((minute < 10) ? "0" : "").append(minute).append(AM_PM);
        return sb.toString();
    }

    /**
     * A time of zero or less gives the hour column header when the application context exists.
     * Otherwise the 24-hour preference picks between the two time formatters.
     */
    public static String formatHour(long timeInMilli) {
        if (timeInMilli <= 0) {
            Context context = MainApplication.applicationContext;
            if (context != null) {
                return context.getString(R.string.column_hour);
            }
        }
        return ApplicationPreferences.getInstance().is24HourFormat() ? twentyFourHourTimeFormat.format(new Date(timeInMilli)) : twelveHourTimeFormat.format(new Date(timeInMilli));
    }

    /**
     * Reads the month-first and 24-hour preferences, then formats with the matching one of the
     * four date-time layouts.
     */
    public static String formatDateTime(long timeInMilli) {
        return formatDateTimeWithOptions(timeInMilli,
                ApplicationPreferences.getInstance().isFirstMonth(),
                ApplicationPreferences.getInstance().is24HourFormat()
        );
    }

    /**
     * Selects one of four fixed layouts: time first, then the date in month-first or day-first
     * order, in 24-hour or 12-hour form, always upper-cased.
     */
    public static String formatDateTimeWithOptions(long timeInMilli, boolean isMonthFirst, boolean is24HourView) {
        return isMonthFirst ?
                (is24HourView ? twentyFourHourMonthFirstDateTimeFormat.format(new Date(timeInMilli)).toUpperCase() : twelveHourMonthFirstDateTimeFormat.format(new Date(timeInMilli)).toUpperCase()) :
                (is24HourView ? twentyFourHourDayFirstDateTimeFormat.format(new Date(timeInMilli)).toUpperCase() : twelveHourDayFirstDateTimeFormat.format(new Date(timeInMilli)).toUpperCase());
    }

    /**
     * Substitutes (name), (number), (description), (address), (price), (service), (date) and
     * (hour) in the template, turning null arguments into empty text. A blank template returns
     * null, and any exception during substitution returns the template unchanged. The first time
     * value fills (date) and the second fills (hour).
     */
    public static String replacePlaceholders(String statusMessage, String name, String number, String description, String addressFormatted, String priceFormatted, String serviceFormatted, long dateTimeInMilli1, long dateTimeInMilli2) {
        try {
            if (isBlank(statusMessage))
                return null;
            String result = statusMessage.replace("(name)", name != null ? name : "")
                    .replace("(number)", number != null ? number : "")
                    .replace("(description)", description != null ? description : "")
                    .replace("(address)", addressFormatted != null ? addressFormatted : "")
                    .replace("(price)", priceFormatted != null ? priceFormatted : "")
                    .replace("(service)", serviceFormatted != null ? serviceFormatted : "")
                    .replace("(date)", formatDate(dateTimeInMilli1))
                    .replace("(hour)", formatHour(dateTimeInMilli2));
            return result;
        } catch (java.lang.Throwable t) {

        }
        return statusMessage;
    }

    public static String fillAppointmentTemplate(String customMessage, Appointment appointment) {
        return fillAppointmentTemplate(customMessage, appointment, false);
    }

    /**
     * Decides which confidentiality view the appointment's values pass through. An appointment
     * with no group id, or with the default creator id, has no group. In that case, unless
     * ignoreConfidential is set, the default-group path runs. Otherwise the group that was found,
     * possibly null, is passed to each ConfidentialAware getter.
     */
    public static String fillAppointmentTemplate(String customMessage, Appointment appointment, boolean ignoreConfidential) {
        try {
            MyGroupItem myGroupItem = isBlank(appointment.getGroupId()) || MyGroupItem.Companion.getDEFAULT_CREATED_BY().equals(appointment.getGroupId()) ?
                    null :
                    ApplicationPreferences.getInstance().findGroupById(appointment.getGroupId());
            if (myGroupItem == null && !ignoreConfidential)
                return formatMessageForDefaultGroup(customMessage, appointment);
            String serviceActivityLabel = "";
            if (appointment.getColor() != null) {
                // The colour label is looked up in the appointment's own group, or in the
                // currently selected group when the appointment has none.
                String currentGroupId = ApplicationPreferences.getInstance().getCurrentGroup().getGroupId();
                String groupId = appointment.getGroupId() != null ? appointment.getGroupId() : currentGroupId;
                ColorLabelCloudItem colorLabel = ApplicationPreferences.getInstance().findColorLabel(appointment.getColor(), groupId);
                if (colorLabel != null && colorLabel.getLabel() != null && !colorLabel.getLabel().isEmpty()) {
                    serviceActivityLabel = colorLabel.getLabel();
                }
            }

            return replacePlaceholders(customMessage, appointment.getTitleConfidentialAware(myGroupItem), appointment.getNumberConfidentialAware(myGroupItem), appointment.getDescriptionConfidentialAware(myGroupItem), appointment.getAddressConfidentialAware(myGroupItem), appointment.getPriceStringConfidentialAware(myGroupItem), serviceActivityLabel, appointment.getStartTime(), appointment.getStartTime());
        } catch (Exception e) {
            // Any exception, for example from the group lookups, falls back to default-group
            // formatting after the stack trace is printed.
            e.printStackTrace();
            return formatMessageForDefaultGroup(customMessage, appointment);
        }
    }

    /**
     * Fills (prevdate) and (prevhour) from the start time of the appointment being rescheduled; a
     * blank message or a null appointment is returned as is. The other placeholders are left for
     * fillAppointmentTemplate.
     */
    public static String replacePreviousDateTime(String customMessage, Appointment appointmentToReschedule) {
        return isBlank(customMessage) || appointmentToReschedule == null ?
                customMessage :
                customMessage
                        .replace("(prevdate)", formatDate(appointmentToReschedule.getStartTime()))
                        .replace("(prevhour)", formatHour(appointmentToReschedule.getStartTime()));
    }

    /**
     * Formats with the parameterless ConfidentialAware getters. The colour label is looked up
     * under the appointment's group id, or under the fixed id "-0" when it has none.
     */
    public static String formatMessageForDefaultGroup(String customMessage, Appointment appointment) {
        String serviceActivityLabel = "";
        if (appointment.getColor() != null) {
            String groupId = appointment.getGroupId() != null ? appointment.getGroupId() : "-0";
            ColorLabelCloudItem colorLabel = ApplicationPreferences.getInstance().findColorLabel(appointment.getColor(), groupId);
            if (colorLabel != null && colorLabel.getLabel() != null && !colorLabel.getLabel().isEmpty()) {
                serviceActivityLabel = colorLabel.getLabel();
            }
        }

        return replacePlaceholders(customMessage, appointment.getTitleConfidentialAware(), appointment.getNumberConfidentialAware(), appointment.getDescriptionConfidentialAware(), appointment.getAddressConfidentialAware(), appointment.getPriceStringConfidentialAware(), serviceActivityLabel, appointment.getStartTime(), appointment.getStartTime());
    }

    /**
     * A null or empty code gives the device default. Otherwise a Locale is built from the code as
     * a language; if that throws, forLanguageTag is tried, and the default is the last resort.
     */
    public static Locale getLocale(String localeLanguageCode) {
        Locale locale = null;
        try {
            if (localeLanguageCode == null || localeLanguageCode.isEmpty()) {
                locale = Locale.getDefault();
            } else {
                locale = new Locale(localeLanguageCode);
            }
        } catch (Throwable t) {
            try {
                locale = Locale.forLanguageTag(localeLanguageCode);
            } catch (Throwable t2) {
                locale = Locale.getDefault();
            }
        }
        return locale;
    }

    /**
     * Opens the URI in whatever activity handles a view intent; any exception, including no
     * handler, is swallowed.
     */
    public static void openUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {

        }
    }

    /**
     * Parses the text into a Uri and passes it to openUri, which already swallows launch failures.
     */
    public static void openUrl(Context context, String url) {
        try {
            openUri(context, Uri.parse(url));
        } catch (ActivityNotFoundException anfe) {

        }
    }

    /**
     * Opens the privacy policy page, the same address the settings screen opens, through openUrl.
     */
    public static void openPrivacyPolicy(Context context) {
        openUrl(context, "https://planner.example/privacy.html");
    }

    /**
     * Starts the launcher activity in a new task that replaces the current one, so every screen is
     * built again with the current settings. The process keeps running; a failure is thrown to the
     * caller.
     */
    public static void restartApplication(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
    }

    /**
     * Tries the store app first through a market URI. When no activity handles that, the same page
     * is opened as a web address. The flags keep the store screen out of the history and let it
     * start in a task of its own.
     */
    public static void openAppInStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Logs one analytics event whose name and only parameter share the same string; failures are
     * only logged.
     */
    public static void sendSmsAnalyticsEvent() {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.applicationContext);
            Bundle bundle = new Bundle();
            bundle.putString("is_using_send_sms", "is_using_send_sms");
            firebaseAnalytics.logEvent("is_using_send_sms", bundle);
        } catch (Throwable t) {
            RLogger.logExceptionWithMessage(t, "sendAlanyticsIsUseingSendSMS FirebaseEventUtil");
        }
    }

    /**
     * Sends the text directly through SmsManager, split into parts with divideMessage. A blank
     * number or message returns false, and missing SEND_SMS permission shows a toast and returns
     * false. If sending throws, the method retries with per-part PendingIntents and then as one
     * plain text message; it returns false only when every attempt throws. true means SmsManager
     * accepted the message, not that it was delivered.
     */
    public static boolean sendSms(Context context, String phoneNumber, String message) {

        try {
            if (isBlank(phoneNumber) || isBlank(message))
                return false;
            if (!PermissionsUtil.hasPermission(context, Manifest.permission.SEND_SMS)) {
                Toast.makeText(context, context.getString(R.string.you_must_allow_permission_to_send_sms_from), Toast.LENGTH_LONG).show();
                return false;
            }
            // Get the default instance of the SmsManager
            SmsManager smsManager = SmsManager.getDefault();
            if (message.length() > 0) {
                // if the text is longer than the limit, break it down into multiple parts
                ArrayList<String> parts = smsManager.divideMessage(message);
                int partsCount = parts.size();
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, new ArrayList<PendingIntent>(partsCount), new ArrayList<PendingIntent>(partsCount));
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
        } catch (Throwable t) {
            // Second attempt: rebuilds the parts and passes sent and delivery lists that hold one
            // PendingIntent per part.
            try {
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> parts = smsManager.divideMessage(message);

                int partsCount = parts.size();

                ArrayList<PendingIntent> sentPI = new ArrayList<>();
                ArrayList<PendingIntent> deliPI = new ArrayList<>();
                for (int i = 0; i < partsCount; i++) {
                    sentPI.add(PendingIntent.getService(context, 0, null, 0));
                    deliPI.add(PendingIntent.getService(context, 0, null, 0));
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentPI, deliPI);
            } catch (Throwable t2) {
                try {
                    // Last resort: a single sendTextMessage with no callbacks.
                    SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, null, null);
                } catch (Throwable t3) {
                    RLogger.logOrReportException(t3, "Exception in sendSMS", true);
                    Toast.makeText(context, context.getString(R.string.you_must_allow_permission_to_send_sms_from), Toast.LENGTH_LONG).show();
                    // When permission is held and every attempt still failed, the preference flag
                    // for asking about phone state is set.
                    if (PermissionsUtil.hasPermission(context, Manifest.permission.SEND_SMS)) {
                        ApplicationPreferences.getInstance().setShouldAskPhoneState(true);
                    }
                    return false;
                }
            }
            // Reached after a fallback succeeded. The first exception is still reported, and the
            // method goes on to return true.
            RLogger.logOrReportException(t, "Exception in showMessageIntent in Utils", true);
        }
        return true;
    }

    /**
     * Opens the user's SMS app with the number and body filled in, through an smsto: SENDTO
     * intent, instead of sending directly. Returns false only when starting the activity throws.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static boolean sendSmsIntent(Context context, String phoneNumber, String message) {
        boolean success = true;

        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sms_body", message);
            context.startActivity(intent);
        } catch (Throwable t) {
            success = false;
        }

        return success;
    }

    /**
     * Alias that goes straight to sendSmsIntent.
     */
    public static boolean sendAlternativeSms(Context context, String phoneNumber, String message) {
        return sendSmsIntent(context, phoneNumber, message);
    }

    /**
     * Sends through a WhatsApp web link. The number is validated against the saved country code
     * with PhoneUtils, and the link is built from the formatted number and the URL-encoded text.
     * The installed WhatsApp apps are tried in the preferred order before any handler may open the
     * link. Every failure shows a toast, logs an analytics event and returns false; true means an
     * activity was started.
     */
    public static boolean sendWhatsAppMessage(Context context, String phoneNumber, String message) {
        try {
            if (isBlank(phoneNumber) || isBlank(message)) {
                Toast.makeText(context, context.getString(R.string.phone_is_missing), Toast.LENGTH_SHORT).show();
                return false;
            }

            // Get the country code
            String countryCode = ApplicationPreferences.getInstance().getCountryCode();
            // A saved country code is required, because validatePhoneNumber takes it to interpret
            // numbers that lack one.
            if (isBlank(countryCode)) {
                Toast.makeText(context, context.getString(R.string.country_code_missing_for_whatsapp), Toast.LENGTH_LONG).show();
                AnalyticsManager.INSTANCE.logWhatsAppMissingCountryCode();
                return false;
            }

            // Validate and format the phone number
            PhoneValidationResult validationResult =
                    PhoneUtils.INSTANCE.validatePhoneNumber(phoneNumber, countryCode);

            if (!validationResult.isValid()) {
                Toast.makeText(context, context.getString(R.string.invalid_phone_number_cannot_send_whatsapp_without_their_country_code), Toast.LENGTH_LONG).show();
                AnalyticsManager.INSTANCE.logWhatsAppInvalidPhone();
                return false;
            }

            // Get the formatted number
            String formattedPhoneNumber = validationResult.getFormattedNumber();
            // A valid result with a blank formatted number is logged to analytics the same way as
            // an invalid phone.
            if (isBlank(formattedPhoneNumber)) {
                Toast.makeText(context, context.getString(R.string.error_formatting_phone_number), Toast.LENGTH_SHORT).show();
                AnalyticsManager.INSTANCE.logWhatsAppInvalidPhone();
                return false;
            }

            // Remove '+' from formatted number for WhatsApp URL
            String whatsappNumber = formattedPhoneNumber.replace("+", "");

            // Encode the message for URL
            String encodedMessage = Uri.encode(message);

            // Build the wa.me link
            String whatsappUrl = "https://wa.me/" + whatsappNumber + "?text=" + encodedMessage;

            // Create intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(whatsappUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = context.getPackageManager();
            // These are the consumer and business app packages; the preference below decides which
            // one is tried first.
            boolean isWhatsAppInstalled = isPackageInstalled(packageManager, "com.whatsapp");
            boolean isWhatsAppBusinessInstalled = isPackageInstalled(packageManager, "com.whatsapp.w4b");

            // Build list of packages to try based on preference
            List<String> packagesToTry = new ArrayList<>();
            String preferredPackage = ApplicationPreferences.getInstance().getPreferredWhatsAppPackage();

            // "standard" tries the consumer app first and "business" tries the business app first.
            // Only installed apps enter the list.
            if ("standard".equals(preferredPackage)) {
                if (isWhatsAppInstalled) packagesToTry.add("com.whatsapp");
                if (isWhatsAppBusinessInstalled) packagesToTry.add("com.whatsapp.w4b");
            } else if ("business".equals(preferredPackage)) {
                if (isWhatsAppBusinessInstalled) packagesToTry.add("com.whatsapp.w4b");
                if (isWhatsAppInstalled) packagesToTry.add("com.whatsapp");
            } else {
                // Any other preference: prefer Business if available, else Standard
                if (isWhatsAppBusinessInstalled) packagesToTry.add("com.whatsapp.w4b");
                if (isWhatsAppInstalled) packagesToTry.add("com.whatsapp");
            }

            // If list is empty, fallback to whatever is installed
            if (packagesToTry.isEmpty()) {
                if (isWhatsAppInstalled) packagesToTry.add("com.whatsapp");
                if (isWhatsAppBusinessInstalled && !packagesToTry.contains("com.whatsapp.w4b")) packagesToTry.add("com.whatsapp.w4b");
            }

            // Try to launch WhatsApp (or WhatsApp Business if enabled/available)
            for (String packageName : packagesToTry) {
                // The same intent is pinned to each package in turn, and the first package with an
                // activity that resolves the link is started.
                intent.setPackage(packageName);
                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivity(intent);
                    return true;
                }
            }

            // If no WhatsApp is installed, try with no specific package (will open browser or app chooser)
            intent.setPackage(null);
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent);
                return true;
            }

            // Reached only when nothing at all resolves the link, not even without a package.
            Toast.makeText(context, context.getString(R.string.whatsapp_is_not_installed), Toast.LENGTH_LONG).show();
            AnalyticsManager.INSTANCE.logWhatsAppNotInstalled();
            return false;

        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error_sending_whatsapp_message), Toast.LENGTH_SHORT).show();
            AnalyticsManager.INSTANCE.logWhatsAppSendError();
            RLogger.logExceptionWithMessage(e, "Exception in sendWhatsApp in Utils");
            return false;
        }
    }

    /**
     * Opens the messaging app on the number through an sms: view intent; failures show a toast and
     * are logged.
     */
    public static void sendMessage(Context context, String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(context, "Error sending the message", Toast.LENGTH_SHORT).show();
            RLogger.logExceptionWithMessage(t, "Exception in showMessageIntent in Utils");
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer, so the user still presses call and no call permission
     * is needed.
     */
    public static void dialNumber(Context context, String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(context, "Error calling the number", Toast.LENGTH_SHORT).show();
            RLogger.logExceptionWithMessage(t, "Exception in showMessageIntent in Utils");
        }
    }

    /**
     * Shows the system share chooser for plain text. There is no try block, so an exception from
     * startActivity reaches the caller.
     */
    public static void shareText(Context context, String message) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
    }

    public static void openMap(Context context, String place) {
        try {
            // URL-encoding turns spaces into '+', and the text becomes the query of a geo:0,0 URI
            // for map apps to search. Every failure is silently ignored.
            String query = URLEncoder.encode(place, "UTF-8");
            String uriString = String.format("geo:0,0?q=%s", query);
            Uri intentUri = Uri.parse(uriString);
            // Create an Intent from action, URI
            Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
            context.startActivity(intent);

        } catch (Throwable t) {

        }
    }

    /**
     * SENDTO with a bare mailto: URI limits the handlers to email apps, while recipients, subject
     * and body travel as extras. With no handler, a toast is shown.
     */
    public static void sendEmail(Context context, String[] emails, String subject, String messageBody) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, messageBody);
            context.startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(context, "You don't have any email client to handle this operation", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Composes a mail to the configured developer address, with the app version formatted into the
     * subject. The body holds device, OS and billing details, after two blank lines left for the
     * user's text.
     */
    public static void contactDeveloper(Context context) {
        try {
            sendEmail(context, new String[]{context.getString(R.string.developer_email)},
                    String.format(context.getString(R.string.contact_developer_subject), "6.2.3"),
                    "\n\n" + Device.getDeviceName() + "\n" + Device.getOsVersion() + " " + BillingUtils.getBillingInfo());
        } catch (Throwable t) {
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
            RLogger.logExceptionWithMessage(t, "Exception while showing contact the developer!");
        }
    }

    /**
     * Refreshes every NextAppointmentsWidget instance. It first tells the widget manager that the
     * widget_appointments_list_view collection data changed, then broadcasts ACTION_APPWIDGET_UPDATE with all ids
     * so the provider rebuilds each widget. Both steps use the ids fetched first, and failures are
     * only logged.
     */
    public static void updateNextAppointmentsWidget(Context context) {
        try {
            Intent intent = new Intent(context, NextAppointmentsWidget.class);

            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            int[] ids = AppWidgetManager.getInstance(context.getApplicationContext())
                    .getAppWidgetIds(new ComponentName(context.getApplicationContext(), NextAppointmentsWidget.class));

            AppWidgetManager.getInstance(context.getApplicationContext())
                    .notifyAppWidgetViewDataChanged(ids, R.id.widget_appointments_list_view);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            RLogger.logErrorWithTagAndCause("Android!!!", "updateWidgetError", t);
        }
    }

    //endregion
}
