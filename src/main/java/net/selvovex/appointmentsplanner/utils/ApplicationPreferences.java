package net.selvovex.appointmentsplanner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem;
import net.selvovex.appointmentsplanner.firebase.SettingsProfileCloudItem;
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem;
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.theme.Theme;
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kotlin.Pair;

/**
 * The app's settings, kept in one private SharedPreferences file. Simple values are stored under
 * their own key; lists, maps and cloud items are stored as JSON text. Only the colour labels and
 * the cached group work schedules are held in memory, because callers change those maps in place
 * and then ask for them to be saved.
 */
public class ApplicationPreferences {

    /** Appointments a free user may keep; the same limit BillingUtils.isFreeLimitReached uses. */
    private static final int FREE_APPOINTMENTS_LIMIT = 20;
    /** Appointments a premium user may keep (NewAppointmentActivity's limit dialog shows it). */
    private static final int PREMIUM_APPOINTMENTS_LIMIT = 100000;

    /**
     * Stored time-slot format of each position of the slot lists (R.array.preferences_array_day
     * and R.array.array_week_days_short): 10, 15, 20, 30 and 60 minutes. Stored formats are the
     * ones the day views read: 0 one hour, 1 15 minutes, 2 30, 3 20 and 4 10 minutes.
     */
    private static final int[] SLOT_FORMAT_OF_POSITION = {4, 1, 3, 2, 0};

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final Gson GSON = new Gson();

    private static ApplicationPreferences instance;

    private final Context context;
    private final SharedPreferences preferences;
    private Map<String, HashMap<String, ColorLabelCloudItem>> colorLabels;
    private Map<String, WorkScheduleCloudItem> cloudWorkSchedules;

    private ApplicationPreferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized ApplicationPreferences getInstance() {
        if (instance == null) {
            instance = new ApplicationPreferences(MainApplication.applicationContext);
        }
        return instance;
    }

    // region Plain values by key

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // endregion

    // region Account

    public String getUserEmail() {
        return getString("user_email", null);
    }

    public void setUserEmail(String email) {
        putString("user_email", email);
    }

    public String getLastFcmTokenPosted() {
        return getString("last_fcm_token_posted", null);
    }

    public void setLastFcmTokenPosted(String token) {
        putString("last_fcm_token_posted", token);
    }

    public boolean isAcceptedPrivacyPolicy() {
        return getBoolean("accepted_privacy_policy", false);
    }

    public void setAcceptedPrivacyPolicy(boolean accepted) {
        putBoolean("accepted_privacy_policy", accepted);
    }

    public boolean isAutoBackup() {
        return getBoolean("auto_backup", false);
    }

    public void setAutoBackup(boolean autoBackup) {
        putBoolean("auto_backup", autoBackup);
    }

    public boolean isAutoBackupOnlyWifi() {
        return getBoolean("auto_backup_only_wifi", false);
    }

    public void setAutoBackupOnlyWifi(boolean onlyWifi) {
        putBoolean("auto_backup_only_wifi", onlyWifi);
    }

    public void updateLastBackupTime() {
        putLong("last_backup_time", System.currentTimeMillis());
    }

    public boolean isCloudSyncInfoShown() {
        return getBoolean("cloud_sync_info_shown", false);
    }

    public void setCloudSyncInfoShown(boolean shown) {
        putBoolean("cloud_sync_info_shown", shown);
    }

    /** Null until remote config has delivered the address. */
    public String getDeleteDataUrl() {
        return getString("delete_data_url", null);
    }

    public void setDeleteDataUrl(String url) {
        putString("delete_data_url", url);
    }

    // endregion

    // region Groups

    /** The user's cloud groups, as last loaded. */
    public List<MyGroupItem> getMyGroups() {
        return readJson("my_groups", "[]", TypeToken.getParameterized(ArrayList.class, MyGroupItem.class).getType());
    }

    public void setMyGroups(List<MyGroupItem> groups) {
        writeJson("my_groups", groups);
    }

    public void clearMyGroups() {
        putString("my_groups", null);
    }

    /**
     * The groups the user works in: the default group first, then every cloud group the user
     * owns or has accepted. Pending invitations are left out.
     */
    public List<MyGroupItem> getGroups() {
        List<MyGroupItem> groups = new ArrayList<>();
        groups.add(MyGroupItem.createDefault());
        String email = getUserEmail();
        for (MyGroupItem group : getMyGroups()) {
            if (Boolean.TRUE.equals(group.getAccepted()) || (email != null && email.equalsIgnoreCase(group.getCreatedBy()))) {
                groups.add(group);
            }
        }
        return groups;
    }

    public boolean hasMultipleGroups() {
        return getGroups().size() > 1;
    }

    /** Null when no group of the user has this id. */
    public MyGroupItem findGroupById(String groupId) {
        for (MyGroupItem group : getGroups()) {
            if (groupId != null && groupId.equals(group.getGroupId())) {
                return group;
            }
        }
        return null;
    }

    /** The default group's name for a blank or default id, "" for a group the user is not in. */
    public String getGroupName(String groupId) {
        MyGroupItem group = findGroupById(groupId);
        if (group != null) {
            return group.getName();
        }
        if (Utils.isBlank(groupId)) {
            return MyGroupItem.createDefault().getName();
        }
        return "";
    }

    /** The selected group; the default group when none is selected or it is gone. */
    public MyGroupItem getCurrentGroup() {
        String groupId = getString("selected_group_id", null);
        MyGroupItem group = groupId == null ? null : findGroupById(groupId);
        return group != null ? group : MyGroupItem.createDefault();
    }

    /** A group is selected; the default group counts as one. */
    public boolean isCategorySelected() {
        return getCurrentGroup() != null;
    }

    public boolean isDefaultGroup() {
        return getCurrentGroup().isDefault();
    }

    public void selectGroup(MyGroupItem group, Runnable onSelected) {
        putString("selected_group_id", group.getGroupId());
        if (onSelected != null) {
            onSelected.run();
        }
    }

    public void resetSelectedGroup() {
        putString("selected_group_id", null);
    }

    /** Stores the selection again as it resolves now, so a group that is gone falls back to default. */
    public void reselectCurrentGroup() {
        selectGroup(getCurrentGroup(), null);
    }

    // endregion

    // region Permissions and limits

    /**
     * New appointments need the selected group's permission to create them and room under the
     * plan's limit: 20 appointments for a free user, 100000 for a premium one.
     */
    public boolean canAddAppointments() {
        if (!getCurrentGroup().canCreateAppointments()) {
            return false;
        }
        int limit = BillingUtils.isPremium() ? PREMIUM_APPOINTMENTS_LIMIT : FREE_APPOINTMENTS_LIMIT;
        return NewAppointmentsManager.Companion.getOrCreateInstance().countAppointments() < limit;
    }

    /** Editing, status changes included, in the selected group. */
    public boolean canEditAppointment(Appointment appointment) {
        MyGroupItem group = getCurrentGroup();
        if (group.canEditAppointments()) {
            return true;
        }
        EmailItem member = findMember(group);
        return member != null && isCreatedByUser(appointment) && member.allowEditHisAppointments;
    }

    /** A null appointment stands for appointments of anyone (deleting by range). */
    public boolean canDeleteAppointment(Appointment appointment) {
        MyGroupItem group = getCurrentGroup();
        if (group.isDefault() || Boolean.TRUE.equals(group.getCanEdit()) || isOwner(group)) {
            return true;
        }
        EmailItem member = findMember(group);
        if (member == null) {
            return false;
        }
        if (member.allowDeleteOthersAppointments) {
            return true;
        }
        return isCreatedByUser(appointment) && member.allowDeleteHisAppointments;
    }

    private boolean isOwner(MyGroupItem group) {
        String email = getUserEmail();
        return email != null && email.equalsIgnoreCase(group.getCreatedBy());
    }

    private boolean isCreatedByUser(Appointment appointment) {
        String email = getUserEmail();
        return appointment != null && email != null && email.equalsIgnoreCase(appointment.getCreatedBy());
    }

    /** The user's own entry in the group's member list, or null. */
    private EmailItem findMember(MyGroupItem group) {
        String email = getUserEmail();
        if (group == null || email == null || group.getEmails() == null) {
            return null;
        }
        for (EmailItem item : group.getEmails()) {
            if (email.equalsIgnoreCase(item.getEmail())) {
                return item;
            }
        }
        return null;
    }

    // endregion

    // region Confidential fields: hidden from a member when the group's owner set them so

    public boolean isTitleConfidential(MyGroupItem group) {
        EmailItem member = findMember(group);
        return member != null && !isOwner(group) && member.isTitleConfidential;
    }

    public boolean isNumberConfidential(MyGroupItem group) {
        EmailItem member = findMember(group);
        return member != null && !isOwner(group) && member.isNumberConfidential;
    }

    public boolean isDescriptionConfidential(MyGroupItem group) {
        EmailItem member = findMember(group);
        return member != null && !isOwner(group) && member.isDescriptionConfidential;
    }

    public boolean isPriceConfidential(MyGroupItem group) {
        EmailItem member = findMember(group);
        return member != null && !isOwner(group) && member.isPriceConfidential;
    }

    public boolean isAddressConfidential(MyGroupItem group) {
        EmailItem member = findMember(group);
        return member != null && !isOwner(group) && member.isAddressConfidential;
    }

    public boolean hasAnyConfidentialField(MyGroupItem group) {
        return isTitleConfidential(group) || isNumberConfidential(group) || isDescriptionConfidential(group)
                || isPriceConfidential(group) || isAddressConfidential(group);
    }

    public boolean isTitleConfidential() {
        return isTitleConfidential(getCurrentGroup());
    }

    public boolean isNumberConfidential() {
        return isNumberConfidential(getCurrentGroup());
    }

    public boolean isDescriptionConfidential() {
        return isDescriptionConfidential(getCurrentGroup());
    }

    public boolean isPriceConfidential() {
        return isPriceConfidential(getCurrentGroup());
    }

    public boolean isAddressConfidential() {
        return isAddressConfidential(getCurrentGroup());
    }

    public boolean hasAnyConfidentialField() {
        return hasAnyConfidentialField(getCurrentGroup());
    }

    // endregion

    // region Holidays

    /** The user's own holidays (default group). */
    public List<HolidayItem> getHolidays() {
        return readJson("holidays", "[]", TypeToken.getParameterized(ArrayList.class, HolidayItem.class).getType());
    }

    public void setHolidays(List<HolidayItem> holidays) {
        writeJson("holidays", holidays);
    }

    /** Stores holiday in place of old (old may be null for a new one). */
    public void replaceHoliday(HolidayItem old, HolidayItem holiday) {
        List<HolidayItem> holidays = getHolidays();
        if (old != null) {
            holidays.remove(old);
        }
        holidays.add(holiday);
        setHolidays(holidays);
    }

    public void removeHoliday(HolidayItem holiday) {
        List<HolidayItem> holidays = getHolidays();
        holidays.remove(holiday);
        setHolidays(holidays);
    }

    public boolean getShouldPostHolidayBackup() {
        return getBoolean("should_post_holiday_backup", false);
    }

    public void setShouldPostHolidayBackup(boolean shouldPost) {
        putBoolean("should_post_holiday_backup", shouldPost);
    }

    /** Every member's holidays of each cloud group, by group id. */
    public Map<String, List<HolidayItem>> getCloudHolidays() {
        return readJson("cloud_holidays", "{}", new TypeToken<HashMap<String, List<HolidayItem>>>() {}.getType());
    }

    private void saveCloudHolidays(Map<String, List<HolidayItem>> map) {
        writeJson("cloud_holidays", map);
    }

    public void setGroupHolidays(List<HolidayItem> holidays, String groupId) {
        Map<String, List<HolidayItem>> map = getCloudHolidays();
        map.put(groupId, holidays);
        saveCloudHolidays(map);
    }

    /** Drops the cached holidays of one group. */
    public void removeGroupData(String groupId) {
        Map<String, List<HolidayItem>> map = getCloudHolidays();
        map.remove(groupId);
        saveCloudHolidays(map);
    }

    public void clearCloudHolidays() {
        putString("cloud_holidays", null);
    }

    /** When set, only the user's own holidays of a group are listed and marked. */
    public boolean isShowAllHolidaysFromGroup() {
        return getBoolean("show_all_holidays_from_group", false);
    }

    public void setShowAllHolidaysFromGroup(boolean show) {
        putBoolean("show_all_holidays_from_group", show);
    }

    /** The user's holiday covering time: an own holiday, or the user's entry in the group's list. */
    public HolidayItem getHolidayAt(long time) {
        for (HolidayItem holiday : getHolidays()) {
            if (covers(holiday, time)) {
                return holiday;
            }
        }
        if (!isDefaultGroup()) {
            String email = getUserEmail();
            List<HolidayItem> groupHolidays = getCloudHolidays().get(getCurrentGroup().getGroupId());
            if (groupHolidays != null && email != null) {
                for (HolidayItem holiday : groupHolidays) {
                    if (email.equalsIgnoreCase(holiday.getCreatedBy()) && covers(holiday, time)) {
                        return holiday;
                    }
                }
            }
        }
        return null;
    }

    public boolean hasHolidayAt(long time) {
        return getHolidayAt(time) != null;
    }

    /** Another member's holiday in the selected group covering time. */
    public HolidayItem getHolidayForGroup(long time) {
        if (isDefaultGroup() || isShowAllHolidaysFromGroup()) {
            return null;
        }
        String email = getUserEmail();
        List<HolidayItem> groupHolidays = getCloudHolidays().get(getCurrentGroup().getGroupId());
        if (groupHolidays != null) {
            for (HolidayItem holiday : groupHolidays) {
                boolean own = email != null && email.equalsIgnoreCase(holiday.getCreatedBy());
                if (!own && covers(holiday, time)) {
                    return holiday;
                }
            }
        }
        return null;
    }

    public boolean hasHolidayForGroup(long time) {
        return getHolidayForGroup(time) != null;
    }

    /** From the start of its first day to the end of its last day. */
    private static boolean covers(HolidayItem holiday, long time) {
        return time >= Utils.getStartOfDay(holiday.getStartTime()) && time < Utils.getStartOfDay(holiday.getEndTime()) + DAY_MILLIS;
    }

    // endregion

    // region Work schedule

    /** The user's own schedule (default group); an empty schedule until one is saved. */
    public WorkScheduleCloudItem getWorkSchedule() {
        WorkScheduleCloudItem item = readJson("work_schedule", null, WorkScheduleCloudItem.class);
        return item != null ? item : new WorkScheduleCloudItem();
    }

    public void setWorkSchedule(WorkScheduleCloudItem item) {
        writeJson("work_schedule", item);
    }

    public boolean getShouldPostWorkScheduleBackup() {
        return getBoolean("should_post_work_schedule_backup", false);
    }

    public void setShouldPostWorkScheduleBackup(boolean shouldPost) {
        putBoolean("should_post_work_schedule_backup", shouldPost);
    }

    /** The user's schedules of the cloud groups, by group id; saveCloudWorkSchedules stores changes. */
    public Map<String, WorkScheduleCloudItem> getCloudWorkSchedules() {
        if (cloudWorkSchedules == null) {
            cloudWorkSchedules = readJson("cloud_work_schedules", "{}", new TypeToken<HashMap<String, WorkScheduleCloudItem>>() {}.getType());
        }
        return cloudWorkSchedules;
    }

    public void saveCloudWorkSchedules() {
        writeJson("cloud_work_schedules", getCloudWorkSchedules());
    }

    public void clearCloudWorkSchedules() {
        cloudWorkSchedules = null;
        putString("cloud_work_schedules", null);
    }

    /** The selected group's schedule, or null when a cloud group has none cached. */
    private WorkScheduleCloudItem getCurrentWorkSchedule() {
        if (isDefaultGroup()) {
            return getWorkSchedule();
        }
        return getCloudWorkSchedules().get(getCurrentGroup().getGroupId());
    }

    /** Start and end of work on that day in seconds after midnight; DAY_OFF for a day off. */
    private Pair<Long, Long> getDayWorkTimes(WorkScheduleCloudItem item, long dayMillis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayMillis);
        int week = WorkScheduleUtils.INSTANCE.getWeekParity(isStartWeekWithSunday(), item, day);
        return WorkScheduleUtils.INSTANCE.getWorkTimes(item, day.get(Calendar.DAY_OF_WEEK), week);
    }

    /**
     * Break start and end of that day in seconds after midnight; (0, 0) when none is set. The day
     * views shade it and fold its slots into one row.
     */
    public Pair<Long, Long> getWorkTimeRange(long dayMillis) {
        WorkScheduleCloudItem item = getCurrentWorkSchedule();
        if (item == null || getDayWorkTimes(item, dayMillis).getFirst() == WorkScheduleCloudItem.DAY_OFF) {
            return new Pair<>(0L, 0L);
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayMillis);
        int week = WorkScheduleUtils.INSTANCE.getWeekParity(isStartWeekWithSunday(), item, day);
        return WorkScheduleUtils.INSTANCE.getBreakTimes(item, day.get(Calendar.DAY_OF_WEEK), week);
    }

    /** Work start and end of that day in seconds after midnight; (0, 0) when none is set. */
    private Pair<Long, Long> getWorkTimes(long dayMillis) {
        WorkScheduleCloudItem item = getCurrentWorkSchedule();
        if (item == null) {
            return new Pair<>(0L, 0L);
        }
        Pair<Long, Long> times = getDayWorkTimes(item, dayMillis);
        if (times.getFirst() == WorkScheduleCloudItem.DAY_OFF || times.getSecond() == WorkScheduleCloudItem.DAY_OFF) {
            return new Pair<>(0L, 0L);
        }
        return times;
    }

    /**
     * ((start hour, start minute), (end hour, end minute)) of that day's work. (0, 0) twice when
     * no work time is set, and a minute of -1 on a day off.
     */
    public Pair<Pair<Long, Long>, Pair<Long, Long>> getWorkTimeRangeWithOvernight(long dayMillis) {
        WorkScheduleCloudItem item = getCurrentWorkSchedule();
        if (item != null && getDayWorkTimes(item, dayMillis).getFirst() == WorkScheduleCloudItem.DAY_OFF) {
            return new Pair<>(new Pair<>(0L, -1L), new Pair<>(0L, -1L));
        }
        Pair<Long, Long> range = getWorkTimes(dayMillis);
        long start = range.getFirst();
        long end = range.getSecond();
        return new Pair<>(new Pair<>(start / 3600, (start % 3600) / 60), new Pair<>(end / 3600, (end % 3600) / 60));
    }

    /** False only on a day the schedule marks as a day off. */
    public boolean hasWorkScheduled(long time) {
        WorkScheduleCloudItem item = getCurrentWorkSchedule();
        return item == null || getDayWorkTimes(item, time).getFirst() != WorkScheduleCloudItem.DAY_OFF;
    }

    /** True when that day has no work times set, or time falls between them (overnight allowed). */
    public boolean isWithinWorkHours(long time) {
        Pair<Long, Long> range = getWorkTimes(time);
        long start = range.getFirst();
        long end = range.getSecond();
        if (start == 0 && end == 0) {
            return true;
        }
        long seconds = (time - Utils.getStartOfDay(time)) / 1000;
        if (end > start) {
            return seconds >= start && seconds < end;
        }
        return seconds >= start || seconds < end;
    }

    // endregion

    // region Colour labels (services)

    /** Labels of every group by group id, then by colour; saveColorLabels stores changes. */
    public Map<String, HashMap<String, ColorLabelCloudItem>> getColorLabels() {
        if (colorLabels == null) {
            colorLabels = readJson("color_labels", "{}", new TypeToken<HashMap<String, HashMap<String, ColorLabelCloudItem>>>() {}.getType());
        }
        return colorLabels;
    }

    public void saveColorLabels() {
        writeJson("color_labels", getColorLabels());
    }

    private HashMap<String, ColorLabelCloudItem> getColorLabelsOf(String groupId) {
        Map<String, HashMap<String, ColorLabelCloudItem>> all = getColorLabels();
        HashMap<String, ColorLabelCloudItem> map = all.get(groupId);
        if (map == null) {
            map = new HashMap<>();
            all.put(groupId, map);
        }
        return map;
    }

    /** The selected group's labels, changed in place by callers. */
    public HashMap<String, ColorLabelCloudItem> getColorLabelsForGroup() {
        return getColorLabelsOf(getCurrentGroup().getGroupId());
    }

    /** The user's own labels (default group), the ones backed up to the account. */
    public HashMap<String, ColorLabelCloudItem> getLocalColorLabels() {
        return getColorLabelsOf(MyGroupItem.createDefault().getGroupId());
    }

    public void saveLocalColorLabels(Map<String, ColorLabelCloudItem> labels) {
        HashMap<String, ColorLabelCloudItem> local = getLocalColorLabels();
        if (labels != local) {
            local.clear();
            local.putAll(labels);
        }
        saveColorLabels();
    }

    /** Loads the selected group's labels before the colour picker reads them. */
    public void prepareColorPicker() {
        getColorLabelsForGroup();
    }

    /** The selected group's label of that colour, or null. */
    public ColorLabelCloudItem getColorLabel(String color) {
        return findLabel(getColorLabelsForGroup(), color);
    }

    /** A group's label of that colour, or null; a null group id means the default group. */
    public ColorLabelCloudItem findColorLabel(String color, String groupId) {
        return findLabel(getColorLabelsOf(groupId != null ? groupId : MyGroupItem.createDefault().getGroupId()), color);
    }

    /** Colours are hex text, stored in upper case by the editor; the match ignores case. */
    private static ColorLabelCloudItem findLabel(Map<String, ColorLabelCloudItem> labels, String color) {
        if (color == null) {
            return null;
        }
        ColorLabelCloudItem label = labels.get(color);
        if (label != null) {
            return label;
        }
        for (Map.Entry<String, ColorLabelCloudItem> entry : labels.entrySet()) {
            if (color.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Colours of the user's own labels changed since the last backup. */
    public Set<String> getChangedColorLabels() {
        return new HashSet<>(preferences.getStringSet("changed_color_labels", new HashSet<>()));
    }

    public void addColorToUpload(String color) {
        Set<String> colors = getChangedColorLabels();
        colors.add(color);
        preferences.edit().putStringSet("changed_color_labels", colors).apply();
    }

    public void clearChangedColorLabels() {
        preferences.edit().remove("changed_color_labels").apply();
    }

    public boolean shouldShowColorsInfo() {
        return getBoolean("show_colors_info", true);
    }

    public void setShouldShowColorsInfo(boolean show) {
        putBoolean("show_colors_info", show);
    }

    // endregion

    // region Calendar and day view

    public int getMyHolidayColor() {
        return getInt("my_holiday_color", Color.parseColor("#E57373"));
    }

    public void setMyHolidayColor(int color) {
        putInt("my_holiday_color", color);
    }

    public int getOthersHolidayColor() {
        return getInt("others_holiday_color", Color.parseColor("#FFB74D"));
    }

    public void setOthersHolidayColor(int color) {
        putInt("others_holiday_color", color);
    }

    public int getNoWorkingDayColor() {
        return getInt("no_working_day_color", Color.parseColor("#9E9E9E"));
    }

    public void setNoWorkingDayColor(int color) {
        putInt("no_working_day_color", color);
    }

    public int getAppointmentsCountColor() {
        return getInt("appointments_count_color", Color.parseColor(Appointment.DEFAULT_COLOR));
    }

    public void setAppointmentsCountColor(int color) {
        putInt("appointments_count_color", color);
    }

    /** Follows the device's clock setting until the user picks one. */
    public boolean is24HourFormat() {
        return getBoolean("time_format_24", android.text.format.DateFormat.is24HourFormat(context));
    }

    public void set24HourFormat(boolean format24) {
        putBoolean("time_format_24", format24);
    }

    /** Dates written month first. */
    public boolean isFirstMonth() {
        return getBoolean("first_month", false);
    }

    public void setFirstMonth(boolean firstMonth) {
        putBoolean("first_month", firstMonth);
    }

    public boolean isStartWeekWithSunday() {
        return getBoolean("start_week_with_sunday", false);
    }

    public void setStartWeekWithSunday(boolean sunday) {
        putBoolean("start_week_with_sunday", sunday);
    }

    /** Time-slot format of the day views: 0 one hour, 1 15 minutes, 2 30, 3 20 and 4 10 minutes. */
    public int getAppDifferenceFormat() {
        return getInt("app_difference_format", 0);
    }

    public void setAppDifferenceFormat(int format) {
        putInt("app_difference_format", format);
    }

    /** The stored format of a position in the slot list. */
    public int mapWeekPosition(int position) {
        if (position < 0 || position >= SLOT_FORMAT_OF_POSITION.length) {
            return 0;
        }
        return SLOT_FORMAT_OF_POSITION[position];
    }

    /** The position in the slot list of a stored format; the inverse of mapWeekPosition. */
    public int toWeekdayIndex(int appDifferenceFormat) {
        for (int position = 0; position < SLOT_FORMAT_OF_POSITION.length; position++) {
            if (SLOT_FORMAT_OF_POSITION[position] == appDifferenceFormat) {
                return position;
            }
        }
        return toWeekdayIndex(0);
    }

    /** Row height of the day view: 0 small, 1 medium, 2 large. */
    public int getDailySize() {
        return getInt("daily_size", 1);
    }

    public void setDailySize(int size) {
        putInt("daily_size", size);
    }

    public boolean isOldStyleEnabled() {
        return getBoolean("old_style", false);
    }

    public void setOldStyleEnabled(boolean oldStyle) {
        putBoolean("old_style", oldStyle);
    }

    public boolean isTimeSlotChosen() {
        return getBoolean("time_slot_chosen", false);
    }

    public void setTimeSlotChosen(boolean chosen) {
        putBoolean("time_slot_chosen", chosen);
    }

    public boolean isThreeDayViewEnabled() {
        return getBoolean("three_day_view", false);
    }

    public void setThreeDayViewEnabled(boolean enabled) {
        putBoolean("three_day_view", enabled);
    }

    public int getScheduleHourFrom() {
        return getInt("schedule_hour_from", 8);
    }

    public void setScheduleHourFrom(int hour) {
        putInt("schedule_hour_from", hour);
    }

    public int getScheduleHourTo() {
        return getInt("schedule_hour_to", 20);
    }

    public void setScheduleHourTo(int hour) {
        putInt("schedule_hour_to", hour);
    }

    // endregion

    // region Theme and language

    /** Stored by its int value; follows the system until chosen. */
    public Theme getTheme() {
        return themeFromCode(getInt("theme", Theme.SYSTEM.getValue()));
    }

    public void setTheme(Theme theme) {
        putInt("theme", theme.getValue());
    }

    public Theme themeFromCode(int code) {
        for (Theme theme : Theme.values()) {
            if (theme.getValue() == code) {
                return theme;
            }
        }
        return Theme.SYSTEM;
    }

    public boolean isDarkTheme() {
        Theme theme = getTheme();
        if (theme == Theme.SYSTEM) {
            int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return nightMode == Configuration.UI_MODE_NIGHT_YES;
        }
        return theme == Theme.DARK;
    }

    /** The chosen language (a code of R.array.array_language_locales); the device's until chosen. */
    public Locale getLocale() {
        String code = getString("locale", null);
        if (Utils.isBlank(code)) {
            return Locale.getDefault();
        }
        // "pt-rBR" (resource style), "pt-BR" and "pt_BR" all give language pt, country BR.
        String[] parts = code.split("[-_]");
        if (parts.length < 2) {
            return new Locale(parts[0]);
        }
        String country = parts[1].length() == 3 && parts[1].startsWith("r") ? parts[1].substring(1) : parts[1];
        return new Locale(parts[0], country);
    }

    public void setLocale(String localeCode) {
        putString("locale", localeCode);
    }

    // endregion

    // region Appointment editor fields

    public boolean isShowNotesField() {
        return getBoolean("show_notes_field", false);
    }

    public void setShowNotesField(boolean show) {
        putBoolean("show_notes_field", show);
    }

    public boolean isShowAddress() {
        return getBoolean("show_address", false);
    }

    public void setShowAddress(boolean show) {
        putBoolean("show_address", show);
    }

    public boolean isAllowTwoReminders() {
        return getBoolean("allow_two_reminders", false);
    }

    public void setAllowTwoReminders(boolean allow) {
        putBoolean("allow_two_reminders", allow);
    }

    public boolean isShowNotificationField() {
        return getBoolean("show_notification_field", true);
    }

    public void setShowNotificationField(boolean show) {
        putBoolean("show_notification_field", show);
    }

    public boolean isShowStatusField() {
        return getBoolean("show_status_field", false);
    }

    public void setShowStatusField(boolean show) {
        putBoolean("show_status_field", show);
    }

    public boolean isShowSmsField() {
        return getBoolean("show_sms_field", true);
    }

    public void setShowSmsField(boolean show) {
        putBoolean("show_sms_field", show);
    }

    public boolean isShowConfirmSmsField() {
        return getBoolean("show_confirm_sms_field", false);
    }

    public void setShowConfirmSmsField(boolean show) {
        putBoolean("show_confirm_sms_field", show);
    }

    public boolean isShowDurationField() {
        return getBoolean("show_duration_field", true);
    }

    public void setShowDurationField(boolean show) {
        putBoolean("show_duration_field", show);
    }

    public boolean isShowColorField() {
        return getBoolean("show_color_field", true);
    }

    public void setShowColorField(boolean show) {
        putBoolean("show_color_field", show);
    }

    public boolean isShowPriceField() {
        return getBoolean("show_price_field", false);
    }

    public void setShowPriceField(boolean show) {
        putBoolean("show_price_field", show);
    }

    public boolean isShowRecurringField() {
        return getBoolean("show_recurring_field", true);
    }

    public void setShowRecurringField(boolean show) {
        putBoolean("show_recurring_field", show);
    }

    /** The editor's alternative (short) time and repeat labels. */
    public boolean useShortLabels() {
        return getBoolean("use_short_labels", false);
    }

    /** Clients of every group are offered, not only the selected group's. */
    public boolean isShowAllClients() {
        return getBoolean("show_all_clients", false);
    }

    public void setShowAllClients(boolean show) {
        putBoolean("show_all_clients", show);
    }

    /** Text of an appointment status (Appointment.STATUS_*); "" for no status. */
    public String getStatusText(Integer status, Context context) {
        if (status == null) {
            return "";
        }
        if (status == Appointment.STATUS_PENDING) {
            return context.getString(R.string.pending);
        } else if (status == Appointment.STATUS_CANCELED) {
            return context.getString(R.string.canceled);
        } else if (status == Appointment.STATUS_COMPLETED) {
            return context.getString(R.string.complete);
        } else if (status == Appointment.STATUS_MISSED_APPOINTMENT) {
            return context.getString(R.string.incomplete);
        }
        return "";
    }

    // endregion

    // region Reminders and messages

    /** "sms" or "whatsapp". */
    public String getReminderMethod() {
        return getString("reminder_method", "sms");
    }

    public void setReminderMethod(String method) {
        putString("reminder_method", method);
    }

    public boolean isWhatsAppReminder() {
        return "whatsapp".equals(getReminderMethod());
    }

    /** "auto", "standard" or "business". */
    public String getPreferredWhatsAppPackage() {
        return getString("preferred_whatsapp_package", "auto");
    }

    public void setPreferredWhatsAppPackage(String whatsAppPackage) {
        putString("preferred_whatsapp_package", whatsAppPackage);
    }

    public String getCountryCode() {
        return getString("country_code", "");
    }

    public void setCountryCode(String countryCode) {
        putString("country_code", countryCode);
    }

    public boolean hasCountryCode() {
        return !Utils.isBlank(getCountryCode());
    }

    public boolean isAlternativeSmsEnabled() {
        return getBoolean("alternative_sms", false);
    }

    public String getShareText() {
        return getString("share_text", "");
    }

    public void setShareText(String text) {
        putString("share_text", text);
    }

    public String getCancelSmsConfirmText() {
        return getString("cancel_sms_confirm_text", "");
    }

    public void setCancelSmsConfirmText(String text) {
        putString("cancel_sms_confirm_text", text);
    }

    public boolean isShowSmsBanner() {
        return getBoolean("show_sms_banner", true);
    }

    public void setShowSmsBanner(boolean show) {
        putBoolean("show_sms_banner", show);
    }

    /** The confirmation before saving an appointment with SMS reminders. */
    public boolean isShowSmsReminderDialog() {
        return getBoolean("show_sms_reminder_dialog", true);
    }

    public void setShouldShowSmsReminderDialog(boolean show) {
        putBoolean("show_sms_reminder_dialog", show);
    }

    /** Offer "don't show again" in that confirmation. */
    public boolean isShowSmsReminderDialogAnymore() {
        return getBoolean("show_sms_reminder_dialog_anymore", false);
    }

    public void setShouldShowSmsReminderDialogAnymore(boolean show) {
        putBoolean("show_sms_reminder_dialog_anymore", show);
    }

    /** Sending an SMS failed although permission was held, so phone-state permission is asked. */
    public boolean shouldAskPhoneState() {
        return getBoolean("should_ask_phone_state", false);
    }

    public void setShouldAskPhoneState(boolean ask) {
        putBoolean("should_ask_phone_state", ask);
    }

    public boolean isErrorOnReminders() {
        return getBoolean("error_on_reminders", false);
    }

    public void setErrorOnReminders(boolean error) {
        putBoolean("error_on_reminders", error);
    }

    public long getLastTimeScheduledAppointment() {
        return getLong("last_time_scheduled_appointment", 0L);
    }

    public void setLastTimeScheduledAppointment(long time) {
        putLong("last_time_scheduled_appointment", time);
    }

    /** The store is open and can be written. */
    public boolean isReady() {
        return preferences != null;
    }

    // endregion

    // region One-time tips and dialogs

    public boolean isLimitInfoHidden() {
        return getBoolean("limit_info_hidden", false);
    }

    public boolean consumeCustomizeTutorial() {
        return consume("customize_tutorial");
    }

    public boolean consumeShareWorkTooltip() {
        return consume("share_work_tooltip");
    }

    public void clearShareWorkTooltip() {
        putBoolean("share_work_tooltip", false);
    }

    public boolean consumeShareWorkTutorial() {
        return consume("share_work_tutorial");
    }

    public void clearShareWorkTutorial() {
        putBoolean("share_work_tutorial", false);
    }

    public boolean shouldShowGroupsTip() {
        return getBoolean("groups_tip", true);
    }

    public void clearGroupsTip() {
        putBoolean("groups_tip", false);
    }

    /** The subscribed user has still to be told about the group database. */
    public boolean isSubscribedCheck() {
        return getBoolean("should_inform_user_database", false);
    }

    public void clearShouldInformUserDatabase() {
        putBoolean("should_inform_user_database", false);
    }

    public boolean shouldShowBatteryManager() {
        return getBoolean("show_battery_manager", true);
    }

    public void disableBatteryManagerDialog() {
        putBoolean("show_battery_manager", false);
    }

    public boolean shouldShowBatteryOptimizerDialog() {
        return getBoolean("show_battery_optimizer", true);
    }

    public void hideBatteryOptimizerDialog() {
        putBoolean("show_battery_optimizer", false);
    }

    /** True the first time only. */
    private boolean consume(String key) {
        boolean pending = getBoolean(key, true);
        if (pending) {
            putBoolean(key, false);
        }
        return pending;
    }

    // endregion

    // region Export

    /** Keys of the fields last chosen for an export. */
    public Set<String> getSelectedFields() {
        return new HashSet<>(preferences.getStringSet("selected_export_fields", new HashSet<>(Arrays.asList("name", "number", "date", "hour"))));
    }

    public void setSelectedFields(Set<String> fields) {
        preferences.edit().putStringSet("selected_export_fields", new HashSet<>(fields)).apply();
    }

    public String getLastExportExtension() {
        return getString("last_export_extension", null);
    }

    public void setLastExportExtension(String extension) {
        putString("last_export_extension", extension);
    }

    public String getLastPageFormat() {
        return getString("last_page_format", null);
    }

    public void setLastPageFormat(String format) {
        putString("last_page_format", format);
    }

    public String getLastPageOrientation() {
        return getString("last_page_orientation", null);
    }

    public void setLastPageOrientation(String orientation) {
        putString("last_page_orientation", orientation);
    }

    // endregion

    // region Settings profile (cloud copy of the settings)

    public boolean getSettingsProfileLoaded() {
        return getBoolean("settings_profile_loaded", false);
    }

    public void setSettingsProfileLoaded(boolean loaded) {
        putBoolean("settings_profile_loaded", loaded);
    }

    public long getSettingsProfilePostTime() {
        return getLong("settings_profile_post_time", 0L);
    }

    public void setSettingsProfilePostTime(long time) {
        putLong("settings_profile_post_time", time);
    }

    public SettingsProfileCloudItem getLastPostedSettingsProfile() {
        return readJson("last_posted_settings_profile", null, SettingsProfileCloudItem.class);
    }

    public void setLastPostedSettingsProfile(SettingsProfileCloudItem profile) {
        writeJson("last_posted_settings_profile", profile);
    }

    /** The current settings as a profile. */
    public SettingsProfileCloudItem getSettingsProfile() {
        SettingsProfileCloudItem profile = new SettingsProfileCloudItem();
        profile.setLanguage(getLocale().getLanguage());
        profile.set24Format(is24HourFormat());
        profile.setFirstMonth(isFirstMonth());
        profile.setAppDifferenceFormat(getAppDifferenceFormat());
        profile.setScheduleHourFrom(getScheduleHourFrom());
        profile.setScheduleHourTo(getScheduleHourTo());
        profile.setAutoBackup(isAutoBackup());
        profile.setAutoBackupOnlyWifi(isAutoBackupOnlyWifi());
        profile.setShowAddress(isShowAddress());
        profile.setShowNotes(isShowNotesField());
        profile.setShowPrice(isShowPriceField());
        profile.setShowStatus(isShowStatusField());
        profile.setShowNotificationField(isShowNotificationField());
        profile.setShowSmsField(isShowSmsField());
        profile.setShowSmsConfirmationField(isShowConfirmSmsField());
        profile.setShowDurationField(isShowDurationField());
        profile.setShowColorField(isShowColorField());
        profile.setShowRecurringField(isShowRecurringField());
        profile.setAllowTwoReminders(isAllowTwoReminders());
        profile.setShowOnlyYourHolidays(isShowAllHolidaysFromGroup());
        profile.setStartWeekWithSunday(isStartWeekWithSunday());
        profile.setOldStyle(isOldStyleEnabled());
        profile.setTimeSlotChosen(isTimeSlotChosen());
        profile.setDailySize(getDailySize());
        profile.setMyHolidayColor(colorText(getMyHolidayColor()));
        profile.setOthersHolidayColor(colorText(getOthersHolidayColor()));
        profile.setNotWorkingDayColor(colorText(getNoWorkingDayColor()));
        profile.setAppointmentsCountColor(colorText(getAppointmentsCountColor()));
        profile.setShowAllClients(isShowAllClients());
        TimeZone timeZone = TimeZone.getDefault();
        profile.setTimeZoneId(timeZone.getID());
        profile.setTimeZoneDisplayName(timeZone.getDisplayName());
        profile.setTimeZoneRawOffset(timeZone.getRawOffset());
        profile.setTimeZoneDstSavings(timeZone.getDSTSavings());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            profile.setVersionName(info.versionName);
            profile.setVersionCode(info.versionCode);
        } catch (Exception e) {
            RLogger.logException(e);
        }
        profile.setReminderMethod(getReminderMethod());
        profile.setCountryCode(getCountryCode());
        profile.setPreferredWhatsAppPackage(getPreferredWhatsAppPackage());
        return profile;
    }

    /** "#AARRGGBB", which Color.parseColor reads back. */
    private static String colorText(int color) {
        return String.format(Locale.US, "#%08X", color);
    }

    // endregion

    // region JSON storage of cloud items

    /** The stored JSON of the key, or the fallback text when none. */
    private <T> T readJson(String key, String fallback, Type type) {
        return GSON.fromJson(getString(key, fallback), type);
    }

    private void writeJson(String key, Object value) {
        putString(key, value == null ? null : GSON.toJson(value));
    }

    // endregion
}
