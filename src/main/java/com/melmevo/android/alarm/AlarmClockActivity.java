/*
 * Lists the alarms from one cursor over Alarm.CONTENT_URI, which is opened in onCreate and closed
 * in onDestroy; FLAG_AUTO_REQUERY refreshes the list whenever the alarm rows change. Each row is
 * built by AlarmAdapter from an Alarm read off the cursor. Editing opens SetAlarmActivity with the
 * alarm id, or -1 for a new alarm. Enabling and deleting go through Alarms, which also re-arms the
 * next alert.
 */
package com.melmevo.android.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevo.android.R;

/**
 * The alarm list: every alarm with its time, label, repeat days and on/off state. A tap edits an
 * alarm, the check box turns it on or off, a long press offers enable, edit and delete, and the top
 * row adds one.
 */
public class AlarmClockActivity extends Activity {
    /**
     * Read by SetAlarmActivity, where -1 or an absent extra means a new alarm.
     */
    static final String EXTRA_ALARM_ID = "alarm_id";

    private Cursor mCursor;

    private class AlarmAdapter extends CursorAdapter {
        AlarmAdapter(Context context, Cursor c) {
            super(context, c, FLAG_AUTO_REQUERY);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.alarm_time, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // A new Alarm on each bind; the listener keeps this row's alarm, so a reused view gets
            // a fresh listener every time it is bound.
            final Alarm alarm = new Alarm(cursor);
            ((TextView) view.findViewById(R.id.timeDisplay)).setText(Alarms.formatTime(context, alarm));
            ((TextView) view.findViewById(R.id.label)).setText(alarm.label);
            ((TextView) view.findViewById(R.id.daysOfWeek)).setText(alarm.daysOfWeek.toString(context, false));
            CheckBox onOff = (CheckBox) view.findViewById(R.id.clock_onoff);
            onOff.setChecked(alarm.enabled);
            onOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box's state after the click is the state being asked for.
                    enable(alarm.id, ((CheckBox) v).isChecked());
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        mCursor = getContentResolver().query(Alarm.CONTENT_URI, Alarm.QUERY_COLUMNS, null, null,
                Alarm.DEFAULT_SORT);
        ListView list = (ListView) findViewById(R.id.alarms_list);
        list.setAdapter(new AlarmAdapter(this, mCursor));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list id is the row's _id from the cursor, narrowed to the int alarm id.
                edit((int) id);
            }
        });
        registerForContextMenu(list);
        findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(-1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        mCursor.close();
        super.onDestroy();
    }

    private void edit(int id) {
        startActivity(new Intent(this, SetAlarmActivity.class).putExtra(EXTRA_ALARM_ID, id));
    }

    private void enable(int id, boolean enabled) {
        // enableAlarm returns the next ring time, or 0 when the alarm is off or no longer exists;
        // the toast appears only when the alarm is turned on.
        long time = Alarms.enableAlarm(this, id, enabled);
        if (enabled) {
            SetAlarmActivity.popAlarmSetToast(this, time);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.alarm_edit_menu, menu);
        // The menu's view is the list itself, so the long-pressed row is taken from the menu
        // info's position, and the cursor is moved to that row.
        Cursor c = (Cursor) ((ListView) view).getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        Alarm alarm = new Alarm(c);
        menu.setHeaderTitle(Alarms.formatTime(this, alarm));
        if (alarm.enabled) {
            // The enable item reads as disable for an alarm that is on; the actual toggle is
            // worked out again when the item is chosen.
            menu.findItem(R.id.enable_alarm).setTitle(R.string.disable_alarm);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = (int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        switch (item.getItemId()) {
        case R.id.enable_alarm:
            // Queried again rather than read from the list, so the toggle uses the stored enabled
            // state.
            Alarm alarm = Alarms.queryForAlarm(this, Alarm.buildUri(id));
            enable(id, !alarm.enabled);
            return true;
        case R.id.edit_alarm:
            edit(id);
            return true;
        case R.id.delete_alarm:
            // Deletes only after the user confirms; Alarms.deleteAlarm also drops a snooze on this
            // alarm and re-arms the next alert.
            new AlertDialog.Builder(this).setTitle(R.string.delete_alarm).setMessage(R.string.delete_alarm_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Alarms.deleteAlarm(AlarmClockActivity.this, id);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        }
        // Any other item gets the default handling.
        return super.onContextItemSelected(item);
    }
}
