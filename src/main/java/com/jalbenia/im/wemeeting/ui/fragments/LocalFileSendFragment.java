/*
 * Offers two entry points for picking a local file to send in a dialog. Tapping the phone-memory
 * view opens LocalFileActivity at the device data directory with mode 1, and tapping the SD-card
 * view opens it at external storage with mode 2; both pass REQUEST_CODE_FILE and the dialog id.
 * newInstance stores tabType and dialogId in the arguments, onCreateView reads them back and finds
 * both views, and onActivityCreated then attaches the click listeners.
 */
package com.jalbenia.im.wemeeting.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.activity.LocalFileActivity;

/**
 * 本地文件发送界面
 *
 */
public class LocalFileSendFragment extends Fragment {

    private Context context;

    private LinearLayout vPhoneMemory;
    private LinearLayout vSDCard;
    /**
     * Both entry points pass this same code; they differ only in root path and the final 1 or 2
     * argument.
     */
    private static final int REQUEST_CODE_FILE = 1002;

    private int tabType = 0;
    /**
     * Like tabType, this is kept in the arguments bundle and read back from it in onCreateView.
     */
    String dialogId = "";

    public static LocalFileSendFragment newInstance(int tabType, String dialogId) {
        LocalFileSendFragment fragment = new LocalFileSendFragment();
        // Set directly as well as in the bundle; after the fragment is recreated only the bundle
        // copy survives, and onCreateView restores the field from it.
        fragment.dialogId = dialogId;
        Bundle bundle = new Bundle();
        bundle.putInt("tabType", tabType);
        bundle.putString("dialogId", dialogId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();

        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.localfile_fragment, container, false);
        tabType = getArguments().getInt("tabType", 0);
        dialogId = getArguments().getString("dialogId", "");

        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here because initViews in onCreateView has already looked up both
        // views.
        vPhoneMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rootPath = Environment.getDataDirectory().getAbsolutePath();
                LocalFileActivity.startForResult(getActivity(), REQUEST_CODE_FILE, dialogId, rootPath, 1);
            }
        });

        vSDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                LocalFileActivity.startForResult(getActivity(), REQUEST_CODE_FILE, dialogId, rootPath, 2);
            }
        });
    }

    private void initViews(View view) {
        vPhoneMemory = (LinearLayout) view.findViewById(R.id.layout_phone_file);
        vSDCard = (LinearLayout)view.findViewById(R.id.layout_sdcard_file);
    }

}
