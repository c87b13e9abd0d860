/*
 * Drives a voice-recording dialog. showRecordingDialog inflates the layout and caches its icon,
 * voice-level and label views, and the other methods switch those views between the recording,
 * cancel and too-short states or swap the level image. Every state method first checks that the
 * dialog exists and is showing, so calls before showRecordingDialog or after dismissDialog do
 * nothing. dismissDialog drops the dialog reference, so the next recording must start with
 * showRecordingDialog again.
 */
package com.jalbenia.im.wemeeting.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;

public class DialogManager {


    private ImageView mIcon;
    private ImageView mVoice;
    private TextView mLabel;
    private Dialog mDialog;
    private Context mContext;

    public DialogManager(Context context) {
        mContext = context;
    }

    public void showRecordingDialog() {
        // Each call builds a new Dialog and overwrites mDialog without dismissing any earlier one,
        // and the cached views below then belong to this new dialog.
        mDialog = new Dialog(mContext, R.style.Theme_AudioDialog);
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dialog_audio_recorder, null);
        mDialog.setContentView(view);

        mIcon = (ImageView) mDialog.findViewById(R.id.id_recorder_dialog_icon);
        mVoice = (ImageView) mDialog.findViewById(R.id.id_recorder_dialog_voice);
        mLabel = (TextView) mDialog.findViewById(R.id.id_recorder_dialog_label);

        mDialog.show();
    }

    public void recording() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.VISIBLE);
            mLabel.setVisibility(View.VISIBLE);

            mIcon.setImageResource(R.drawable.recorder);
            mLabel.setText("手指上滑，取消发送");
            // Resource 0 removes the label background, which undoes the red background set by
            // wantToCancel.
            mLabel.setBackgroundResource(0);
        }
    }

    /**
     * don't want to send voice
     */
    public void wantToCancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.GONE);
            mLabel.setVisibility(View.VISIBLE);

            mIcon.setImageResource(R.drawable.cancel);
            mLabel.setText("松开手指，取消发送");
            mLabel.setBackgroundResource(R.drawable.bg_corner_red_rect);
        }
    }

    /**
     * record time too short
     */
    public void tooShort() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.GONE);
            mLabel.setVisibility(View.VISIBLE);

            mIcon.setImageResource(R.drawable.voice_to_short);
            // The label background is not reset here, so a red background set earlier by
            // wantToCancel stays visible.
            mLabel.setText("录音时间过短");
        }
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Nulling the field makes every later state call a no-op until showRecordingDialog
            // builds a new dialog.
            mDialog = null;
        }
    }

    /**
     *
     * @param level 1-7
     */
    public void updateVoiceLevel(int level) {
        if (mDialog != null && mDialog.isShowing()) {

            // Clamps level into 1..7, so 9 becomes 7 and 0 becomes 1, and the drawable name built
            // below is always one of v1 to v7.
            if(level > 7) {
                level = 7;
            } else if(level < 1) {
                level = 1;
            }

            Log.e("DialogManger", "VoiceLevel=" + level);
            // Looks up the drawable by its name at run time; getIdentifier returns 0 when no
            // drawable of that name exists.
            int resId = mContext.getResources().getIdentifier("v" + level, "drawable", mContext.getPackageName());
            mVoice.setImageResource(resId);
        }
    }
}
