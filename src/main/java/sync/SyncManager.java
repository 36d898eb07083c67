package sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brarono.sleeptracker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.sleep.util.SleepUtils;
import callback.ResultCallback;

/**
 * Pushes this device's profile (gender, birthday, conditions) to the remote profile store, under
 * the user's key made from the Android id.
 */
public class SyncManager {

    private static final String FIELD_GENDER = "gender";
    private static final String FIELD_BIRTHDAY = "birthday";
    private static final String FIELD_CONDITIONS = "conditions";

    private static final SyncManager instance = new SyncManager();

    // The preferences watched by registerEventBus and their listener, held strongly because
    // SharedPreferences keeps its listeners only weakly.
    private SharedPreferences watchedPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public static SyncManager getInstance() {
        return instance;
    }

    public void pushGender(Context context, String gender, ResultCallback callback) {
        push(context, FIELD_GENDER, gender, callback);
    }

    public void pushBirthday(Context context, String birthday, ResultCallback callback) {
        push(context, FIELD_BIRTHDAY, birthday, callback);
    }

    /**
     * Pushes the stored conditions as a sorted list.
     */
    public void pushConditions(Context context, ResultCallback callback) {
        push(context, FIELD_CONDITIONS, getConditions(context), callback);
    }

    /**
     * Pushes gender, birthday and conditions together; success reports a map of the three.
     */
    public void pushAll(Context context, ResultCallback callback) {
        String userKey = getUserKey(context);
        if (userKey == null) {
            if (callback != null) callback.onFailure("no user key");
            return;
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put(FIELD_GENDER, SleepUtils.getGender(context));
        profile.put(FIELD_BIRTHDAY, SleepUtils.getBirthday(context));
        profile.put(FIELD_CONDITIONS, getConditions(context));
        RemoteProfileStore store = RemoteProfileStore.getInstance();
        for (Map.Entry<String, Object> field : profile.entrySet()) {
            store.put(userKey, field.getKey(), field.getValue());
        }
        if (callback != null) callback.onSuccess(profile);
    }

    /**
     * Called as the home screen starts: brings the remote profile up to date with this device.
     */
    public void registerListener(Activity activity) {
        pushAll(activity, new ResultCallback() {
            @Override
            public void onSuccess(Object resultObj) {
                Log.d("SYNC", "profile pushed");
            }

            @Override
            public void onFailure(Object resultObj) {
                Log.d("SYNC", "profile not pushed: " + resultObj);
            }
        });
    }

    /**
     * Watches the default preferences and pushes gender, birthday or conditions whenever their
     * stored value changes. Registering again for the same preferences does nothing.
     */
    public void registerEventBus(Context context) {
        final Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs == watchedPrefs) {
            return;
        }
        if (watchedPrefs != null) {
            watchedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        final String genderKey = appContext.getString(R.string.key_gender);
        final String birthdayKey = appContext.getString(R.string.key_birthday);
        final String conditionsKey = appContext.getString(R.string.key_condition_list);
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (genderKey.equals(key)) {
                    pushGender(appContext, SleepUtils.getGender(appContext), null);
                } else if (birthdayKey.equals(key)) {
                    pushBirthday(appContext, SleepUtils.getBirthday(appContext), null);
                } else if (conditionsKey.equals(key)) {
                    pushConditions(appContext, null);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        watchedPrefs = prefs;
    }

    /**
     * Stores one field for this user; without a user key nothing is stored.
     */
    private void push(Context context, String field, Object value, ResultCallback callback) {
        String userKey = getUserKey(context);
        if (userKey == null) {
            if (callback != null) callback.onFailure("no user key");
            return;
        }
        RemoteProfileStore.getInstance().put(userKey, field, value);
        if (callback != null) callback.onSuccess(value);
    }

    /**
     * The user's key from the Android id, or null when there is no usable id.
     */
    private static String getUserKey(Context context) {
        String androidId = SleepUtils.getAndroidId(context);
        if (androidId == null) {
            return null;
        }
        String key = SleepUtils.sanitizeKey(androidId);
        return key.isEmpty() ? null : key;
    }

    @SuppressWarnings("unchecked")
    private static List<String> getConditions(Context context) {
        List<String> conditions = new ArrayList<>(SleepUtils.getConditionList(context));
        Collections.sort(conditions);
        return conditions;
    }
}
