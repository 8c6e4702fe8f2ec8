/*
 * Keeps one ongoing status notification for each connected, undocked headband, and raises
 * dismissible notices and sounds for headband events. onCreate registers a content observer on the
 * whole provider tree and a receiver for five headband broadcasts. Any provider change calls
 * updateNotifications, which rereads headbands, open sleep records and the earliest alarm into
 * HeadbandNotification entries keyed by headband id; each entry then posts or cancels its own
 * notification. NotificationFormatting is built once: it copies the system title and text styles
 * and tints the icon bitmaps to match.
 */
package com.melmevo.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.alarm.Alarms;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.views.HypnogramView;

public class ZeoNotificationService extends Service {

    /**
     * Both kinds of notification use the headband id as their id. The tag is what stops the
     * ongoing notification and the disconnect notice for one headband from replacing each other.
     */
    private static final String ONGOING_NOTIFICATION_TAG = "ongoing";
    private static final String TRANSIENT_NOTIFICATION_TAG = "transient";

    /**
     * Vibration length in milliseconds that accompanies event sounds.
     */
    private static final int VIBRATION_MSEC = 300;

    private NotificationManager mNotificationManager;

    /**
     * Fallback sound URI, used only by the undock event when no preference is set.
     */
    private static final String DEFAULT_NOTIFICATION = "content://settings/system/notification_sound";

    private NotificationFormatting mFormatting;

    private SharedPreferences mPreferences;

    private AudioManager mAudioManager;
    private Vibrator mVibrator;

    private static final String TAG = ZeoNotificationService.class.getSimpleName();

    private ContentObserver mContentObserver;

    /**
     * Entries are added when a headband row first appears and are never removed here. A headband
     * whose row disappears keeps its entry, and its notification is cancelled because
     * mHeadbandUpdated stays false.
     */
    SparseArray<HeadbandNotification> mHeadbandNotifications = new SparseArray<HeadbandNotification>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The Handler is created in onCreate on the main thread, so onChange, and with it every
        // refresh, runs there.
        mContentObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                updateNotifications();
            }
        };

        mFormatting = new NotificationFormatting();
        // Builds notifications for the existing state once, because the observer only fires on
        // later changes.
        updateNotifications();
        // notifyForDescendants is true, so a change anywhere under the base URI, headbands or
        // sleep records alike, triggers a full refresh.
        getContentResolver().registerContentObserver(ZeoContract.BASE_CONTENT_URI, true, mContentObserver);
        IntentFilter iFilter = new IntentFilter("com.melmevo.android.headband.action.HEADBAND_BUTTON_PRESS");
        iFilter.addAction("com.melmevo.android.headband.action.HEADBAND_DISCONNECTED");
        iFilter.addAction("com.melmevo.android.headband.action.HEADBAND_CONNECTED");
        iFilter.addAction("com.melmevo.android.headband.action.HEADBAND_DOCKED");
        iFilter.addAction("com.melmevo.android.headband.action.HEADBAND_UNDOCKED");

        registerReceiver(mReceiver, iFilter);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        getContentResolver().unregisterContentObserver(mContentObserver);
        // Removes every notification this service posted, both ongoing and transient.
        mNotificationManager.cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The start
        // intent carries nothing this service reads.
        return Service.START_STICKY;
    }

    /**
     * Every notification opens HomeActivity on tab 0. NEW_TASK is required when starting an
     * activity from a service. Request code 0 with FLAG_UPDATE_CURRENT makes all callers share one
     * PendingIntent whose extras are refreshed.
     */
    private PendingIntent buildPendingIntent() {
        Intent newIntent = new Intent(ZeoNotificationService.this, HomeActivity.class);
        newIntent.putExtra("tab", 0);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ZeoNotificationService.this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns a cursor already positioned on the headband's row, or null when the id is -1 or no
     * row matches. The caller must close any cursor it gets back.
     */
    private EnhancedCursor findHeadbandData(long headbandId) {
        if (headbandId == -1) {
            Log.w(TAG, "Cannot get headband data with null address.");
            return null;
        }
        Cursor cursor = getContentResolver().query(ZeoContract.Headband.CONTENT_URI, null,
                "_id =? ", new String[] { headbandId + "" }, null);
        if (cursor.moveToFirst()) {
            return new EnhancedCursor(cursor);
        }
        cursor.close();
        return null;
    }

    /**
     * An empty preference value means silent, and then there is neither sound nor vibration.
     * Vibration follows the system notification-vibrate setting and happens even if the ringtone
     * could not be loaded.
     */
    private void playNotification(String preference, String fallbackPreference) {
        Log.v("Playing preference sound");
        String pref = mPreferences.getString(preference, fallbackPreference);
        if (!pref.equals("")) {
            Ringtone rt = RingtoneManager.getRingtone(ZeoNotificationService.this, Uri.parse(pref));
            if (rt != null) {
                rt.play();
            } else {
                Log.w(TAG, "Failed to play notification sound");
            }
            if (mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
                mVibrator.vibrate(VIBRATION_MSEC);
            }
        }
    }

    /**
     * Headband columns that updateNotifications reads by name through EnhancedCursor.
     */
    static final String[] HEADBAND_PROJECTION = { "_id",
            "connected",
            "docked",
            "on_head",
            "algorithm_mode",
            "bluetooth_friendly_name",
            "last_connected_timestamp",
    };

    /**
     * Sleep-record columns: the owning headband, the score, and the hypnogram bytes drawn into the
     * notification.
     */
    static final String[] SLEEP_PROJECTION = { "headband_id",
            "zq_score",
            "display_hypnogram",
    };

    /**
     * Rebuilds all ongoing notifications in four passes: reset every known entry, refill entries
     * from headband rows, overlay records still in progress (end_reason=1), then post or cancel
     * each one. synchronized keeps two refreshes from interleaving on the shared SparseArray.
     */
    private synchronized void updateNotifications() {
        Cursor activeHeadbandCursor = getContentResolver().query(ZeoContract.Headband.CONTENT_URI,
                HEADBAND_PROJECTION, null, null, null);
        EnhancedCursor activeHeadbands = new EnhancedCursor(activeHeadbandCursor);

        Cursor activeRecordCursor = getContentResolver().query(ZeoContract.SleepRecord.CONTENT_URI,
                SLEEP_PROJECTION, "end_reason=1", null, null);
        EnhancedCursor activeRecords = new EnhancedCursor(activeRecordCursor);

        // Fetched once and shared by every headband. The notification shows it only when it falls
        // within the next 24 hours.
        Alarm upcomingAlarm = Alarms.queryForAlarm(this, Alarm.CONTENT_URI_EARLIEST);

        for (int i = 0; i < mHeadbandNotifications.size(); ++i) {
            HeadbandNotification hbn = mHeadbandNotifications.valueAt(i);
            // Resetting here means an entry with no idle latest record and no open record shows a
            // score of 0 and no graph.
            hbn.mHeadbandUpdated = false;
            hbn.mHypnogramData = null;
            hbn.mZq = 0;
            hbn.mTentativeIdle = false;
            hbn.mAlarm = upcomingAlarm;
        }

        for (activeHeadbands.moveToFirst(); !activeHeadbands.isAfterLast(); activeHeadbands.moveToNext()) {
            int headbandId = activeHeadbands.getInt("_id");
            HeadbandNotification hbn = mHeadbandNotifications.get(headbandId);
            if (hbn == null) {
                hbn = new HeadbandNotification();
                hbn.mAlarm = upcomingAlarm;
                mHeadbandNotifications.put(headbandId, hbn);
            }
            hbn.mHeadbandUpdated = true;
            hbn.mHeadbandId = headbandId;
            hbn.mConnected = activeHeadbands.getBoolean("connected");
            hbn.mOnDock = activeHeadbands.getBoolean("docked");
            hbn.mOnHead = activeHeadbands.getBoolean("on_head");
            hbn.mName = activeHeadbands.getString("bluetooth_friendly_name");
            hbn.mConnectedTime = activeHeadbands.getLong("last_connected_timestamp");
            int algorithm = activeHeadbands.getInt("algorithm_mode");

            // Tentatively idle: show the latest record
            if (algorithm == ZeoContract.Headband.ALGO_MODE_TENTATIVE_IDLE) {
                Cursor sleepRecord = getContentResolver().query(
                        Uri.withAppendedPath(
                                ZeoContract.Headband.buildUri(headbandId),
                                "latest_sleep_record"),
                                SLEEP_PROJECTION, null, null, null);
                if (sleepRecord.moveToFirst()) {
                    hbn.mTentativeIdle = true;

                    hbn.mZq = sleepRecord.getInt(sleepRecord.getColumnIndex("zq_score"));
                    hbn.mHypnogramData = sleepRecord.getBlob(sleepRecord.getColumnIndex("display_hypnogram"));
                }
                sleepRecord.close();
            }
        }

        // Open records are applied after the idle pass, so for the same headband they overwrite
        // the latest-record score and graph.
        for (activeRecords.moveToFirst(); !activeRecords.isAfterLast(); activeRecords.moveToNext()) {
            int headbandId = activeRecords.getInt("headband_id");
            HeadbandNotification hbn = mHeadbandNotifications.get(headbandId);
            hbn.mZq = activeRecords.getInt("zq_score");
            hbn.mHypnogramData = activeRecords.getBlob("display_hypnogram");
        }

        for (int i = 0; i < mHeadbandNotifications.size(); ++i) {
            HeadbandNotification hbn = mHeadbandNotifications.valueAt(i);
            hbn.updateNotification();
        }
        activeHeadbandCursor.close();

        activeRecordCursor.close();
    }

    /**
     * Holds one headband's state and a reused Notification. updateNotifications fills the fields,
     * then updateNotification turns them into a posted or cancelled notification.
     */
    private class HeadbandNotification {
        int mHeadbandId;
        /**
         * True only when the headband appeared in the latest refresh. False leads to cancellation.
         */
        boolean mHeadbandUpdated;
        byte[] mHypnogramData;
        int mZq;
        Alarm mAlarm;
        boolean mTentativeIdle;
        boolean mConnected;
        boolean mOnDock;
        boolean mOnHead;
        long mConnectedTime;
        String mName;

        Notification mNotification = new Notification();

        public HeadbandNotification() {
            mNotification.icon = R.drawable.icon;
            mNotification.contentIntent = buildPendingIntent();
            // Ongoing and no-clear, so the user cannot swipe it away. Only the cancel below or
            // onDestroy removes it.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }

        void updateNotification() {
            // Shown only for a headband present in the latest query that is connected and off the
            // dock. Any other state cancels it.
            if (mHeadbandUpdated && mConnected && !mOnDock) {
                RemoteViews views = new RemoteViews("com.melmevo.android", R.layout.notification);
                // Applies the system styles copied by NotificationFormatting. A style that was not
                // found leaves the layout's own.
                mFormatting.formatTextView(R.id.notification_name, views, mFormatting.title);
                mFormatting.formatTextView(R.id.notification_alarm, views, mFormatting.description);
                mFormatting.formatTextView(R.id.notification_zq, views, mFormatting.description);
                mFormatting.formatTextView(R.id.notification_zq_label, views, mFormatting.description);
                if (mTentativeIdle) {
                    views.setViewVisibility(R.id.notification_cursor, View.GONE);
                }
                HypnogramView hypnogram = new HypnogramView(ZeoNotificationService.this);
                // The view is never attached to a window. It is sized by hand below and drawn
                // off-screen into a bitmap for the RemoteViews.
                hypnogram.setBarSpecs(new float[] { 0f, 1f, .75f, .5f, .25f, 1f }, HypnogramView.getZeoColorsLight(ZeoNotificationService.this));
                // The notification's time shows when the headband last connected.
                mNotification.when = mConnectedTime;
                mNotification.icon = mOnHead ? R.drawable.notification_jeb_on : R.drawable.notification_jeb_off;
                views.setImageViewBitmap(R.id.notification_jeb, mOnHead ? mFormatting.jebOn : mFormatting.jebOff);
                if (mHypnogramData != null && mHypnogramData.length > 0) {
                    float scale = getResources().getDisplayMetrics().density;
                    // Bars are 2 dp wide but never under 2 px. At density 1.5 that gives 3 px; at
                    // density 0.75 it still gives 2 px.
                    int barWidth = (int) Math.max(2f, 2f * scale);
                    int numBars;

                    // A one-byte array is kept even when it is zero, so at least one bar is drawn.
                    // For example, {1,2,0} becomes {1,2} and numBars is 2.
                    if (mHypnogramData.length > 1 && mHypnogramData[mHypnogramData.length - 1] == 0) {
                        // Drop a trailing zero value
                        byte[] hypnogramDataTruncated = new byte[mHypnogramData.length - 1];
                        System.arraycopy(mHypnogramData, 0, hypnogramDataTruncated, 0, mHypnogramData.length - 1);
                        hypnogram.setData(hypnogramDataTruncated);
                        numBars = mHypnogramData.length - 1;
                    } else {
                        hypnogram.setData(mHypnogramData);
                        numBars = mHypnogramData.length;
                    }

                    hypnogram.setBarWidth(barWidth);
                    // A spacing ratio of 1/barWidth with (barWidth+1) px per bar leaves a
                    // one-pixel gap. With 3 px bars and 2 bars the view is 8 px wide and 20 px
                    // tall.
                    hypnogram.setBarSpacingRatio(1f / (float) barWidth);
                    hypnogram.layout(0, 0, (barWidth + 1) * numBars, 20);
                    // Calling layout and then buildDrawingCache renders the view without a parent.
                    // getDrawingCache returns the bitmap handed to the remote view.
                    hypnogram.buildDrawingCache();
                    views.setImageViewBitmap(R.id.notification_hypnogram, hypnogram.getDrawingCache());
                }

                long now = System.currentTimeMillis();
                // The alarm shows only if it lies strictly in the future and less than 86,400,000
                // ms (24 h) away. An alarm 25 h out gets the muted icon and empty text.
                if (mAlarm == null || mAlarm.getTimestamp() <= now || (mAlarm.getTimestamp() - now) >= (24 * 60 * 60 * 1000)) {
                    views.setTextViewText(R.id.notification_alarm, "");
                    views.setImageViewBitmap(R.id.notification_alarm_icon, mFormatting.alarmOff);
                } else {
                    views.setTextViewText(R.id.notification_alarm, Alarms.formatTime(ZeoNotificationService.this, mAlarm));
                    views.setImageViewBitmap(R.id.notification_alarm_icon, mFormatting.alarmOn);
                }

                views.setTextViewText(R.id.notification_name, mName);
                views.setTextViewText(R.id.notification_zq, Integer.toString(mZq));
                mNotification.contentView = views;
                // The same tag and id replace this headband's previous ongoing notification
                // instead of adding another.
                mNotificationManager.notify(ONGOING_NOTIFICATION_TAG, mHeadbandId, mNotification);
            } else {
                mNotificationManager.cancel(ONGOING_NOTIFICATION_TAG, mHeadbandId);
            }
        }

    }

    /**
     * Captures the system notification text styles and builds tinted icons once per service
     * instance.
     */
    private class NotificationFormatting {
        /**
         * Marker strings placed into a stock notification so that findFormat can tell the title
         * view from the text view.
         */
        private static final String TITLE_MARKER = "t";
        private static final String DESCRIPTION_MARKER = "d";
        LinearLayout group;
        ViewGroup event;
        NotificationFormatting.TextFormat title;
        NotificationFormatting.TextFormat description;

        Bitmap alarmOn, alarmOff, jebOn, jebOff;

        private class TextFormat {
            float size;
            int color;
            TextFormat(float textSize, int textColor) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager systemWM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display systemDisplay = systemWM.getDefaultDisplay();
                systemDisplay.getMetrics(metrics);
                // getTextSize returns pixels, and dividing by scaledDensity gives sp. For example,
                // 27 px at scaledDensity 1.5 becomes 18.
                this.size = textSize / metrics.scaledDensity;
                this.color = textColor;
            }
        }

        public NotificationFormatting() {
            // Inflate a stock notification with marker texts to learn the system text styles
            Notification notification = new Notification();
            // setLatestEventInfo fills contentView with the platform's standard layout. Applying
            // it into a detached LinearLayout inflates real views that can be inspected.
            notification.setLatestEventInfo(ZeoNotificationService.this, TITLE_MARKER, DESCRIPTION_MARKER, buildPendingIntent());
            group = new LinearLayout(ZeoNotificationService.this);
            event = (ViewGroup) notification.contentView.apply(ZeoNotificationService.this, group);

            title = findFormat(event, TITLE_MARKER);
            description = findFormat(event, DESCRIPTION_MARKER);
            // Black is used for tinting when no description style was found.
            int textColor = description != null ? description.color : Color.BLACK;

            Bitmap baseAlarmOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_alarm_notification);
            Bitmap baseAlarmOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_alarm_mute_notification);
            Bitmap baseJebOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_jeb_on_notification);
            Bitmap baseJebOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_jeb_off_notification);

            alarmOn = Bitmap.createBitmap(baseAlarmOn.getWidth(), baseAlarmOn.getWidth(), Bitmap.Config.ARGB_8888);
            alarmOff = Bitmap.createBitmap(baseAlarmOff.getWidth(), baseAlarmOff.getWidth(), Bitmap.Config.ARGB_8888);
            jebOn = Bitmap.createBitmap(baseJebOn.getWidth(), baseJebOn.getWidth(), Bitmap.Config.ARGB_8888);
            jebOff = Bitmap.createBitmap(baseJebOff.getWidth(), baseJebOff.getWidth(), Bitmap.Config.ARGB_8888);

            // Tint the icons with the notification text color
            Paint paint = new Paint();
            // SRC_IN keeps each icon's alpha shape and replaces its colour with the text colour.
            paint.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));
            new Canvas(alarmOn).drawBitmap(baseAlarmOn, 0, 0, paint);
            new Canvas(alarmOff).drawBitmap(baseAlarmOff, 0, 0, paint);
            new Canvas(jebOn).drawBitmap(baseJebOn, 0, 0, paint);
            new Canvas(jebOff).drawBitmap(baseJebOff, 0, 0, paint);
        }

        /**
         * Depth-first search for the first TextView whose text equals the marker. It returns that
         * view's pixel size and default colour, or null when none matches.
         */
        private NotificationFormatting.TextFormat findFormat(ViewGroup gp, String searchText) {
            int count = gp.getChildCount();
            for(int i=0;i<count;i++) {
                View cView = gp.getChildAt(i);
                if (cView instanceof TextView) {
                    TextView text = (TextView) cView;
                    String s = text.getText().toString();
                    if (searchText.equals(s)) {
                        return new NotificationFormatting.TextFormat(text.getTextSize(), text.getTextColors().getDefaultColor());
                    }
                } else if (cView instanceof ViewGroup) {
                    NotificationFormatting.TextFormat f = findFormat((ViewGroup) cView, searchText);
                    if (f != null) return f;
                }
            }
            return null;
        }

        /**
         * A null format is ignored, so the view keeps the layout's styling.
         */
        private void formatTextView(int id, RemoteViews views, NotificationFormatting.TextFormat format) {
            if (format == null) {
                return;
            }
            views.setTextColor(id, format.color);
            // setFloat calls setTextSize(float) on the inflated view, which treats the value as
            // sp, matching the conversion in TextFormat.
            views.setFloat(id, "setTextSize", format.size);
        }
    }


    /**
     * Handles the five actions registered in onCreate. Each broadcast must carry a long
     * headband_id extra, otherwise nothing happens.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The extra is a long but notification ids are int, so it is narrowed. -1 marks a
            // missing extra.
            int headbandId = (int) intent.getLongExtra("headband_id", -1);
            if (headbandId == -1) {
                Log.w(TAG, "Failure to extract headband ID from the intent. Aborting notification.");
                return;
            }
            if ("com.melmevo.android.headband.action.HEADBAND_CONNECTED".equals(action)) {
                // Reconnecting clears any disconnect notice for that headband.
                mNotificationManager.cancel(TRANSIENT_NOTIFICATION_TAG, headbandId);
            } else if ("com.melmevo.android.headband.action.HEADBAND_DISCONNECTED".equals(action)) {
                Notification notification = new Notification();
                // Unlike the ongoing notification, this notice is dismissed when tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.icon = R.drawable.icon;
                EnhancedCursor cursor = findHeadbandData(headbandId);
                // Nothing is posted when the headband row is missing or the headband is docked.
                if (cursor != null && !cursor.getBoolean("docked")) {
                    long deathTime = cursor.getLong("last_battery_died_timestamp");
                    long connectedTime = cursor.getLong("last_connected_timestamp");
                    // A battery-death time later than the last connection is reported as a dead
                    // battery; otherwise the notice reports a lost connection.
                    if (deathTime > connectedTime) {
                        notification.setLatestEventInfo(ZeoNotificationService.this,
                                cursor.getString("bluetooth_friendly_name"),
                                getString(R.string.headband_battery_died_description),
                                buildPendingIntent());
                    } else {
                        notification.setLatestEventInfo(ZeoNotificationService.this,
                                cursor.getString("bluetooth_friendly_name"),
                                getString(R.string.headband_lost_connection_description),
                                buildPendingIntent());

                    }
                    mNotificationManager.notify(TRANSIENT_NOTIFICATION_TAG, headbandId, notification);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else if ("com.melmevo.android.headband.action.HEADBAND_BUTTON_PRESS".equals(action)) {
                playNotification("button_sound", "");
            } else if ("com.melmevo.android.headband.action.HEADBAND_DOCKED".equals(action)) {
                playNotification("dock_sound", "");
            } else if ("com.melmevo.android.headband.action.HEADBAND_UNDOCKED".equals(action)) {
                // Only undock has a default sound. Button and dock events stay silent unless the
                // user sets a preference.
                playNotification("undock_sound", DEFAULT_NOTIFICATION);
            }
        }
    };


}
