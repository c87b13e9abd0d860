/*
 * Shows the users of one dialog as a scrollable list with a letter side bar. The user ids and the
 * dialog id arrive in the arguments bundle built by newInstance and are read in onCreate. Building
 * the view shows a progress dialog and starts a background RecipientUsersLoader, whose results
 * reach the screen through RecipientUsersHandler. The package-private fields are shared state that
 * those helper classes and the click and side-bar listeners read and write.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.adapter.UsersAdapter;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;

import java.util.ArrayList;
import java.util.List;

public class RecipientFragment extends Fragment {

    private static final String TAG = RecipientFragment.class.getSimpleName();
    /**
     * Package-private so the loader thread can look users up by id.
     */
    QbUsersDbManager dbManager;
    private QbDialogDbManager dialogDbManager;
    List<String> users;
    private ArrayList<String> indexString = new ArrayList<>();
    private SideBar sideBar;
    private TextView dialog;
    ListView userListView;
    /**
     * Users collected so far. Entries are added only by runnables the loader posts to the handler,
     * and the handler copies them into the displayed list.
     */
    ArrayList<QBUser> qbUsers = new ArrayList<>();
    String dialogId;
    Context context;
    UsersAdapter adapter;

    /**
     * The keys "users" and "dialogId" must match the ones onCreate reads back.
     */
    public static RecipientFragment newInstance(ArrayList<String> users, String dialogId) {
        RecipientFragment recipientFragment = new RecipientFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("users", users);
        bundle.putString("dialogId",dialogId);
        recipientFragment.setArguments(bundle);
        return recipientFragment;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        context = getActivity();
        dbManager = QbUsersDbManager.getInstance(context.getApplicationContext());
        dialogDbManager = QbDialogDbManager.getInstance(context.getApplicationContext());
        Bundle bundle = getArguments();
        // Without arguments, users and dialogId stay null.
        if(bundle!=null){
            users = bundle.getStringArrayList("users");
            dialogId = bundle.getString("dialogId");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipient, container, false);
        initViews(view);
        return view;
    }


    private void initViews(View view) {
        // The progress dialog stays up until RecipientUsersHandler handles its first refresh
        // message and hides it.
        ProgressDialogFragment.show(getChildFragmentManager());

        userListView = (ListView) view.findViewById(R.id.list_users);
        sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        dialog = (TextView) view.findViewById(R.id.dialog);
        sideBar.setOnTouchingLetterChangedListener(new RecipientSideBarListener(this));
        buildUsersList();
    }

    private void buildUsersList() {
        // Starts empty. The same list object goes to the adapter, the click listener and the
        // handler, and the handler refills it in place rather than swapping it.
        ArrayList<QBUser> usersFromDb = new ArrayList<>();
        // The adapter also gets the dialog looked up by dialogId.
        adapter = new UsersAdapter(context, usersFromDb, null,dialogDbManager.getDialogById(dialogId));
        userListView.setAdapter(adapter);
        userListView.setOnItemClickListener(new RecipientItemClickListener(this, usersFromDb));
        // Created here on the main thread, so its messages and posted runnables are handled on the
        // main thread.
        RecipientUsersHandler uiHandler = new RecipientUsersHandler(this, usersFromDb);
        // users are loaded off the main thread and handed back through the handler
        new Thread(new RecipientUsersLoader(this, uiHandler)).start();
    }

}
