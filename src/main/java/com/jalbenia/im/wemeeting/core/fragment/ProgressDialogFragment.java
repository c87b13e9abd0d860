package com.jalbenia.im.wemeeting.core.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.R;

/**
 * The app's one modal "please wait" dialog. It is kept in the fragment manager under a fixed tag,
 * so show adds it once and hide removes it from whichever screen put it there. Back does not close
 * it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String TAG = ProgressDialogFragment.class.getSimpleName();
    private static final String ARG_MESSAGE_ID = "message_id";

    public static void show(FragmentManager fragmentManager) {
        show(fragmentManager, R.string.dlg_wait);
    }

    public static void show(FragmentManager fragmentManager, @StringRes int messageId) {
        // A dialog that is already showing stays; a second one is not stacked on it.
        Fragment existing = fragmentManager.findFragmentByTag(TAG);
        if (existing == null) {
            ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE_ID, messageId);
            dialogFragment.setArguments(args);
            fragmentManager.beginTransaction().add(dialogFragment, TAG).commitNowAllowingStateLoss();
        }
    }

    public static void hide(FragmentManager fragmentManager) {
        Fragment existing = fragmentManager.findFragmentByTag(TAG);
        if (existing instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) existing).dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE_ID)));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        setCancelable(false);
        return dialog;
    }
}
