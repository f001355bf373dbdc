/*
 * Shows a preference row with a seek bar whose range depends on the preference key. Dragging
 * changes nothing. When the finger lifts, the value goes through the change listener, is
 * persisted, and OverlayConstants.updateAction is broadcast locally so receivers can apply the new
 * setting. lastSavedProgress lets a rejected value roll back.
 */
package jp.garlevio.mukacho.overlaybutton.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.intent.OverlayConstants;

import jp.garlevio.mukacho.overlaybutton.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Value shown on the bar; also the fallback for getPersistedInt when restoring.
     */
    private int progress;
    private int lastSavedProgress;
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_widget_seekbar); // カスタムレイアウトの指定
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Disables the onClick event.
        holder.itemView.setClickable(false);

        // Gets and sets SeekBar.
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.pref_seekbar);
        if (seekBar != null) {
            String key = getKey(); // クリックされたPreferenceを識別するキーを取得
            // The key must be set, because switching on a null String throws NullPointerException.
            switch (key) {
                case "OBJECT_STROKE_WIDTH":
                    seekBar.setMax(10);
                    break;
                case "OBJECT_SIZE":
                    seekBar.setMax(50);
                    break;
                case "OBJECT_POSITION":
                    seekBar.setMax(100);
                    break;
                default:
                    seekBar.setMax(100);
                    break;
            }
            // Set after the range, so a recycled bar's smaller maximum does not clamp it.
            seekBar.setProgress(progress);
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Gives 50 when the XML attribute is absent.
        return a.getInteger(index, 50);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            // Restoring reads the stored int and keeps the current value if none is stored;
            // otherwise the default is stored at once.
            progress = getPersistedInt(progress);
        } else {
            progress = (Integer)defaultValue;
            persistInt(progress);
        }
        lastSavedProgress = progress;
    }
    /* Interface: OnSeekBarChangeListener */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Falls back to the last saved value when the change listener rejects the new one.
        int p = seekBar.getProgress();
        if(!callChangeListener(p)) {
            p = lastSavedProgress;
            seekBar.setProgress(p);
        }
        progress = p;
        persistInt(progress);
        lastSavedProgress = progress;
        // Sent on every release, even when the value was rolled back.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(OverlayConstants.updateAction));
    }
}
