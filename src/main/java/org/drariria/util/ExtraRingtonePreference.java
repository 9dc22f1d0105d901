package org.drariria.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * A RingtonePreference whose summary shows the title of the stored ringtone.
 */
public class ExtraRingtonePreference extends RingtonePreference {

    /**
     * The two-argument constructor lets the preference be inflated from XML.
     */
    public ExtraRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The stored tone shows as soon as the screen opens, not only after a new choice.
        showTitle(onRestoreRingtone());
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        // Stores the choice first, so the summary matches what was saved.
        super.onSaveRingtone(ringtoneUri);
        showTitle(ringtoneUri);
    }

    private void showTitle(Uri ringtoneUri) {
        Ringtone ringtone = ringtoneUri == null ? null : RingtoneManager.getRingtone(getContext(), ringtoneUri);
        // A null URI means silent was picked; a URI that no longer resolves to a tone shows the
        // same text.
        setSummary(ringtone == null ? "Lautlos" : ringtone.getTitle(getContext()));
    }
}
