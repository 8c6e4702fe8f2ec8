package com.melmevo.android.alarm;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.melmevo.android.Log;

/**
 * A preference type that allows a user to choose an audio file and also
 * create a playback interface from which a user can test their selected 
 * audio file.
 *
 */
public class AudioPreference extends DialogPreference {
    
    /**
     * Ringtone Uris are built by appending the row id to the Uri column
     * of the RingtoneManager cursor.
     */
    private static final int URI_GEN_METHOD_OLD = 0;
    
    /**
     * Ringtone Uris are taken directly from the Uri column of the
     * RingtoneManager cursor, for example content://media/internal/audio/media/46
     */
    private static final int URI_GEN_METHOD_NEW = 1;
    
    /**
     * Uris with this authority are played and stopped through RingtoneManager. Any authority other
     * than this or ZeoMusic's is ignored by startPlaying and stopPlaying.
     */
    private static final String ANDROID_MEDIA_CONTENT_AUTHORITY = "media";

    private static final String TAG = AudioPreference.class.getSimpleName();
    
    /**
     * The owner context
     */
    private final Context mContext;
    
    /**
     * The ringtone manager
     */
    private final RingtoneManager mRingtoneManager;
    
    /**
     * Entries for display in dialog
     */
    private final CharSequence[] mEntries;
    
    /**
     * Audio that corresponds to displayed entries.
     */
    private final Uri[] mEntryValues;
    
    /**
     * The Audio that is currently selected or previously selected.
     */
    private Uri mSelected;
    
    /**
     * The value assigned to the preference.
     */
    private Uri mValue;
    
    /**
     * The ringtone object for playing back system, alarm or notification sounds
     */
    private Ringtone mRingtone;
    
    /**
     * The actual song object for playing back Zeo's included music
     */
    private ZeoMusic mZeoMusic;
    
    /**
     * @param context The Context this is associated with.
     */
    public AudioPreference(Context context) {
        this(context, null);
    }
    
    /**
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the 
     * view.
     */
    public AudioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;  
        
        /* Setup the two data entries in the list (but don't assign any values to them) */
        final String[] zeoEntries = new String[ZeoMusic.TITLES.length];
        // Each included title gets ZeoMusic.CONTENT_URI with its array index appended, so the
        // third title maps to .../2.
        final Uri[] zeoEntryValues = new Uri[ZeoMusic.TITLES.length];
        
        /* Set the title for display of the included sounds (at top of list) */
        System.arraycopy(ZeoMusic.TITLES, 0, zeoEntries, 0, zeoEntries.length);
        for (int i = 0; i < zeoEntries.length; i++) {
            zeoEntryValues[i] = ZeoMusic.CONTENT_URI.buildUpon().appendPath(Long.toString(i)).build();
        }

        /* This is the data the RingtoneManager provides */
        String[] ringtoneEntries = null;
        Uri[] ringtoneEntryValues = null;
    
        /* Setup the ringtone manager for grabbing RingtoneManager */
        mRingtoneManager = new RingtoneManager(context);
        
        /* Include all ringtone types */
        mRingtoneManager.setType(RingtoneManager.TYPE_ALL);
        
        /* 
         * The RingtoneManager contains both the actual Uri AND another Uri. The
         * id contained in the cursor's Uri column is not always the correct
         * one; in that case the correct ID is found by appending the col id.
         */
        Cursor cursor = mRingtoneManager.getCursor();
        
        // An empty cursor leaves both ringtone arrays null, so only the included titles are
        // listed.
        if (cursor.moveToFirst()) {
            int uriGenMethod = URI_GEN_METHOD_NEW;
            
            // Row 0 is the reference. Whichever Uri form reproduces it is then applied to every
            // row.
            Uri actualUri = mRingtoneManager.getRingtoneUri(0);
            
            Uri computedUri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
            
            try {
                // This throws NumberFormatException when the last path segment is not a number,
                // meaning the Uri column holds only a base path.
                ContentUris.parseId(computedUri);
            } catch (NumberFormatException e) {
                /* Apparently we were wrong, this Uri is older and requires 
                 * additional appending to the col. If this fails too, the
                 * system ringtones are not used. */
                uriGenMethod = URI_GEN_METHOD_OLD;
                computedUri = ContentUris.withAppendedId(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)),cursor.getLong(RingtoneManager.ID_COLUMN_INDEX));
                
                /* Try to trip the exception again */
                try {
                    ContentUris.parseId(computedUri);
                } catch (NumberFormatException e2) {
                    // A null here fails the match below, so no system ringtones are offered.
                    computedUri = null;
                }
            }
            
            /*
             * When finished, check that the actual Uri and the one that was derived
             * through some additional processing actually match.
             */
            if (actualUri != null && computedUri != null && uriContentEqual(actualUri,computedUri)) {
                /*
                 * We'll assume that the Ringtone Manager captures all types of 
                 * available ringtones.
                 */
                ringtoneEntries = new String[cursor.getCount()];
                // The arrays are sized from getCount and filled from the first row onward. Entry i
                // is cursor row i.
                ringtoneEntryValues = new Uri[cursor.getCount()];
                int i = 0;
                /* Loop through each entry and set them */
                do {
                    /* The 1 column index provides the title of the system ringtone */
                    ringtoneEntries[i] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    
                    /* 
                     * Depending on which uri gen method returned the correct
                     * id, will determine how to setup the Uri (one required 
                     * use col id and the other does not).
                     */
                    if (uriGenMethod == URI_GEN_METHOD_OLD) {
                        ringtoneEntryValues[i] = ContentUris.withAppendedId(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)),cursor.getLong(RingtoneManager.ID_COLUMN_INDEX));
                    } else {
                        ringtoneEntryValues[i] = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
                    }
                    i++;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        
        /* 
         * Only concatenate the two arrays if we actually can get system ringtones.
         */
        if (ringtoneEntries != null && ringtoneEntryValues != null) {
            /* Join the two melded arrays */
            mEntries = new String[zeoEntries.length + ringtoneEntries.length];
            // The included titles come first and the ringtones follow at offset zeoEntries.length,
            // so a name and its Uri share an index. With 2 titles and 10 ringtones, the first
            // ringtone is at index 2 of 12.
            mEntryValues = new Uri[zeoEntryValues.length + ringtoneEntryValues.length];
            System.arraycopy(zeoEntries, 0, mEntries, 0, zeoEntries.length);
            System.arraycopy(zeoEntryValues, 0, mEntryValues, 0, zeoEntryValues.length);
            System.arraycopy(ringtoneEntries, 0, mEntries, zeoEntries.length, ringtoneEntries.length);
            System.arraycopy(ringtoneEntryValues, 0, mEntryValues, zeoEntryValues.length, ringtoneEntryValues.length);
        } else {
            /* Just use the ZeoMusic.TITLES array only */
            mEntries = zeoEntries;
            mEntryValues = zeoEntryValues;
        }
    }
    
    /**
     * Playback of the current selection begins when the dialog view is built. onDialogClosed stops
     * it.
     */
    @Override
    protected View onCreateDialogView() {
        /* Start playing back the selected audio file */
        startPlaying(mSelected);
        
        /* Do everything else that the parent says should be done */
        return super.onCreateDialogView();
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // This stops the last Uri started from a click, or the one started when the view was
        // built.
        super.onDialogClosed(positiveResult);
        
        /* Stop playing back the selected audio file */
        stopPlaying(mSelected);
        
        /* If positive, then the audio has been saved */
        if (positiveResult) {
            // mValue is updated whatever callChangeListener returns.
            mValue = mSelected;
            callChangeListener(mValue);
        } else {
            /* Reset the selected value */
            mSelected = mValue;
        }
    }
    
    @Override
    protected void showDialog(Bundle state) {
        // getDialog() only returns the dialog after super.showDialog has created it. Volume keys
        // then adjust the alarm stream, the same stream playback uses.
        super.showDialog(state);
        
        /* Set the volume control stream to alarm */
        getDialog().setVolumeControlStream(AudioManager.STREAM_ALARM);
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        /* Sanity check for list selection */
        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException(
                    "AudioDialogPreference requires an entries array and an entryValues array.");
        }
        
        /* When creating the dialog, set the current pos at the previously saved audio. */
        int currentPos = 0;
        // If mValue is null or matches no entry, the first included title is checked. Uri.equals
        // compares the whole Uri, so a different form of the same sound does not match.
        if (mValue != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (mEntryValues[i].equals(mValue)) {
                    currentPos = i;
                    break;
                }
            }            
        }
        
        /* Set the dialog display entries and add this class' on click listener */
        builder.setSingleChoiceItems(mEntries, currentPos, new DialogInterface.OnClickListener() {
            // which indexes both mEntries and mEntryValues. Clicking the entry already selected
            // does not restart it.
            public void onClick(DialogInterface dialog, int which) {
                /* Capture the actual clicked item */
                Uri newEntry = mEntryValues[which];
                
                /* Check if this is the same as the one playing */
                if ((mSelected == null) || ((mSelected != null && !mSelected.equals(newEntry)))) {
                    /* Stop playing the current and start playing the new audio */
                    stopPlaying(mSelected);
                    // Stop must come before start. startPlaying replaces mRingtone or mZeoMusic,
                    // and stopping afterwards would leave the old player running.
                    startPlaying(newEntry);
                    mSelected = newEntry;
                }
            }
        });
    }
    
    /**
     * Get the audio the user has selected in the dialog
     * @return The audio selected in the dialog
     */
    public Uri getAudio() {
        return mValue;
    }
    
    /**
     * Set the audio to be displayed in the dialog and make it the default selected in case
     * the user doesn't change it
     * @param audio The audio to be displayed in Dialog
     */
    public void setAudio(Uri audio) {
        // Both are set so the dialog opens on this audio and a cancel reverts to it.
        mValue = mSelected = audio;
    }
    
    /**
     * Start playing the audio
     */
    public void startPlaying() {
        /* Start playing whatever was last in the mSelected */
        startPlaying(mSelected);
    }
    
    /**
     * Stop playing the audio
     */
    public void stopPlaying() {
        /* Stop playing whatever was last in the mSelected */
        stopPlaying(mSelected);
    }
    
    /**
     * Actually start the playback of the selected audio
     * @param ringtoneUri The audio selected to playback
     */
    private void startPlaying(Uri ringtoneUri) {
        /* Check to make sure we have some kind of Uri */
        if (ringtoneUri == null) {
            // A null Uri means nothing is played. This happens when no audio has been set and
            // nothing has been clicked.
            Log.w(TAG, "Can't play a non-existent URI.");
            return;
        }
        
        /* Start playing back the selected alarm sound */
        String authority = ringtoneUri.getAuthority();
        
        /* If ringtone is a generic ringtone from the Media thingy */
        if (ANDROID_MEDIA_CONTENT_AUTHORITY.equals(authority)) {
            /*
             * Grab the best ringtone we have.  Note, media has a lot of support for
             * multiple ringtones (they call an alerts) so we can't assume it's a 
             * ringtone yet, so use RingtoneManger instead of MediaStore.
             */
            mRingtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
            /* If manger didn't return null then attempt playback */
            if (mRingtone != null) {
                /* Set stream as alarm sound */
                mRingtone.setStreamType(AudioManager.STREAM_ALARM);
                
                /* Actually start playing the selected sound bite */
                mRingtone.play();
            } else {
                 // getRingtone returned null, so nothing plays and mRingtone stays null.
                 Log.w(TAG, "Could not get ringtone from uri: " + ringtoneUri);
            }
        } else if (ZeoMusic.CONTENT_AUTHORITY.equals(authority)) {
            /* User has selected one of Zeo's included music */
            mZeoMusic = new ZeoMusic(mContext, ringtoneUri);
            // This uses the alarm stream, the same as system ringtones, so both kinds play at the
            // alarm volume.
            mZeoMusic.setStreamType(AudioManager.STREAM_ALARM);
            mZeoMusic.startSample();
        } 
    }
    
    /**
     * Stop playing the audio.
     * @param currentRingtoneUri Audio that is currently playing.
     */
    private void stopPlaying(Uri currentRingtoneUri) {
        /* Check to make sure we have some kind of Uri */
        if (currentRingtoneUri == null) {
            Log.v(TAG, "Can't stop playing a non-existent URI.");
            return;
        }
        
        /* Stop playing back the selected alarm sound */
        String authority = currentRingtoneUri.getAuthority();
        
        /* If ringtone is a generic ringtone from the Media thingy */
        if (ANDROID_MEDIA_CONTENT_AUTHORITY.equals(authority)) {
            /* We have a ringtone object that was used to play back */
            if (mRingtone != null) {
                // Only the player last created for this authority is stopped. The Uri decides
                // which field to use, not which sound.
                mRingtone.stop();
            }
        } else if (ZeoMusic.CONTENT_AUTHORITY.equals(authority)) {
            /* User has selected one of Zeo's included music, make sure not null */
            if (mZeoMusic != null) {
                mZeoMusic.stop();
            }
        } 
    }
    
    /**
     * Check if this Uri is equal to the passed in Uri
     * @param ringtoneUri1 The first Uri to compare
     * @param ringtoneUri2 The second Uri to compare
     * @return TRUE if Uris are equal, else FALSE
     */
    private static boolean uriContentEqual(Uri ringtoneUri1, Uri ringtoneUri2) {
        boolean flag = false;
        /* Check that authorities are the same */
        if (ringtoneUri1.getAuthority().equals(ringtoneUri2.getAuthority())) {
            /* Get the individual segments from each uri */
            String segments1[] = ringtoneUri1.getPathSegments().toArray(new String[1]);
            String segments2[] = ringtoneUri2.getPathSegments().toArray(new String[1]);
            
            /* 
             * Iterate through each one, checking to see if all but last
             * item is equal. This allows the formatting of the Uri to be different 
             * but still be equal to one another. A second Uri too short for that
             * is not equal.
             */
            if (segments2.length < segments1.length - 1) {
                return flag;
            }
            for (int i = 0; i < segments1.length - 1; i++) {
                // The loop runs over segments1's length. With no path segments, only the
                // authorities are compared.
                if (!segments1[i].equals(segments2[i])) {
                    return flag;
                }
            }
            
            /* Most of the Uri matched, so make sure they are done and were both equal. */
            flag = true;
        } else {
            Log.w(TAG, "authority not equal.");
        }
        return flag;
    }
}
