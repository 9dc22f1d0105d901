package org.drariria.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * A RingtonePreference whose summary shows the title of the chosen ringtone.
 */
public class ExtraRingtonePreference extends RingtonePreference {

    public ExtraRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        super.onSaveRingtone(ringtoneUri);
        Ringtone ringtone = ringtoneUri == null ? null : RingtoneManager.getRingtone(getContext(), ringtoneUri);
        setSummary(ringtone == null ? "Lautlos" : ringtone.getTitle(getContext()));
    }
}
