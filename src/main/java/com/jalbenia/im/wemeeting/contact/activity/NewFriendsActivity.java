/*
 * Shows the current user's friend requests and recommendations from the local request store and
 * keeps the list current from incoming "Ntf:friend" chat notifications. When the screen is left,
 * it reports the number of pending requests to the caller. onCreate reads the user id and database
 * managers, then initViews binds newFriendAdapter to allList. initData rebuilds a sorted copy of
 * the stored requests and swaps it into allList on the UI thread. The message listener is added
 * only after onSessionCreated reports success and is removed in onDestroy. Because initViews
 * clears isFirstComeIn during onCreate, onResume calls initData on every resume, including the
 * first.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.adapter.NewFriendAdapter;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.activity.PermissionsActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.jalbenia.im.wemeeting.utils.RequestTimeComparator;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewFriendsActivity extends SwipeBackBaseActivity {
    /**
     * Set by a "validate" notification to the embedded applicant or an empty QBUser, then replaced
     * by the fetched profile if a lookup succeeds.
     */
    QBUser applicationUser;
    static final String TAG="NewFriendsActivity";
    /**
     * Intent extra key written by start and startForResult and read back in onCreate.
     */
    private static final String USER_ID = "userId";
    private ListView lv,lv_search;
    private View search;
    /**
     * Id of the viewing user; a request counts as incoming when this equals its userId but not its
     * applicantUserId.
     */
    String userId;
    NewFriendAdapter newFriendAdapter;
    /**
     * Backing list of newFriendAdapter, refilled only inside initData's UI-thread runnable; it is
     * also the source for the result count and for search.
     */
    List<QBFriendsRequest.FriendRequestDatasBean> allList=new ArrayList<>();
    /**
     * Scratch list that initData clears and refills on each call before copying it for the UI.
     */
    private List<QBFriendsRequest.FriendRequestDatasBean> allListInter=new ArrayList<>();
    private List<QBFriendsRequest.FriendRequestDatasBean> allListInter1=new ArrayList<>();
    private List<QBFriendsRequest.FriendRequestDatasBean> allListLocal=new ArrayList<>();
    /**
     * Backing list for searchAdapter, rebuilt on every search call.
     */
    private List<QBFriendsRequest.FriendRequestDatasBean> searchResult=new ArrayList<>();
    private NewFriendAdapter searchAdapter;
    private SimpleToolBar toolBar;
    QbUsersDbManager usersDbManager;
    QbFriendsRequestDbManager friendsRequestDbManager;
    private LocalContactsDbManager contactsDbManager;
    private PermissionsChecker checker;
    /**
     * Cleared in initViews, so it is already false by the first onResume.
     */
    private boolean isFirstComeIn=true;
    Context context;

    /**
     * 监听滑动事件
     */
    @Override
    public void onViewPositionChanged(float fractionScreen, float fractionAnchor) {
        super.onViewPositionChanged(fractionScreen, fractionAnchor);
        // Only a complete swipe-off (fraction exactly 1.0) sets the result, which gives the caller
        // the same count and first pending request as onBackPressed.
        if (fractionScreen == 1.0f) {
            int newRequest = 0;
            QBFriendsRequest.FriendRequestDatasBean single=null;
            if (allList.size() > 0&&allList!=null) {
                for (QBFriendsRequest.FriendRequestDatasBean bean : allList) {
                    // Counts incoming requests still in status "0". For example, with two
                    // unanswered requests to userId from others and one request sent by userId,
                    // newRequest is 2 and single is the first of the two in sorted order.
                    if (!bean.getApplicantUserId().equals(userId) && bean.getUserId().equals(userId) && bean.getStatusX().equals("0")) {
                        newRequest++;
                        if (single==null){
                            single=bean;
                        }
                    }
                }
                // The result is set only when allList is non-empty; an empty list leaves no result
                // intent.
                Intent intent = new Intent();
                intent.putExtra("new_request_num", newRequest);
                intent.putExtra("new_request", single);
                setResult(RESULT_OK, intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friends);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        context=this;
        checker=new PermissionsChecker(getApplicationContext());
        // Launches PermissionsActivity with request code 3 when any of Consts.PERMISSIONS is
        // missing; setup continues either way.
        checkPermission();
        userId=getIntent().getStringExtra(USER_ID);
        contactsDbManager=LocalContactsDbManager.getInstance(getApplicationContext());
        usersDbManager= QbUsersDbManager.getInstance(getApplicationContext());
        friendsRequestDbManager=QbFriendsRequestDbManager.getInstance(getApplicationContext());
        // initViews must run before initData because the UI runnable in initData uses
        // newFriendAdapter; initViews already calls initData once itself.
        initViews();
        initData();
    }

    private void checkPermission(){
        if (checker.lacksPermissions(Consts.PERMISSIONS)) {
            startPermissionsActivity();
        }
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivity(this, 3, Consts.PERMISSIONS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is only added in onSessionCreated on success, so it is removed only under
        // the session flag.
        if (isAppSessionActive) {
            unregisterQbChatListeners();
        }
    }

    private void registerQbChatListeners() {
        IMManager.getInstance().addMessageListener(messageListener);
    }

    private void unregisterQbChatListeners() {
        IMManager.getInstance().removeMessageListener(messageListener);
    }

    @Override
    public void onBackPressed() {
        int newRequest=0;
        QBFriendsRequest.FriendRequestDatasBean single=null;
        // Uses the same counting rule as onViewPositionChanged, so a back press and a full swipe
        // report identical results.
        if (allList.size() > 0&&allList!=null) {
            for (QBFriendsRequest.FriendRequestDatasBean bean : allList) {
                if (!bean.getApplicantUserId().equals(userId) && bean.getUserId().equals(userId) && bean.getStatusX().equals("0")) {
                    newRequest++;
                    if (single==null){
                        single=bean;
                    }
                }
            }
            Intent intent = new Intent();
            intent.putExtra("new_request_num", newRequest);
            intent.putExtra("new_request", single);
            setResult(RESULT_OK, intent);
        }
        // The result must be set before the screen finishes.
        super.onBackPressed();
    }

    MessageListener messageListener=new MessageListener() {
        @Override
        public void onMessage(String s, String s1, QBChatMessage qbChatMessage, String s2, JSONObject o) {
            // s1 carries the notification type; only friend notifications are handled, and each
            // branch ends by reloading the list.
            if (s1.equals("Ntf:friend")){
                QBFriendsRequest.FriendRequestDatasBean singleRequest= WeMeetingContactsManager.getInstance().buildRequestDataFromJSONObject(o);
                // An incoming request: the applicant id is filled from the embedded applicant
                // user, and the current user becomes the target before storing.
                if (singleRequest.getOpration().equals("validate")){
                    if (singleRequest.getApplicantUserX()!=null) {
                        singleRequest.setApplicantUserId(singleRequest.getApplicantUserX().getId());
                    }
                    singleRequest.setUserId(IMManager.getCurrentUser().getId());
                    singleRequest.setUserX(IMManager.getCurrentUser());
                    // 15*24*60*60*1000L is 1,296,000,000 ms, or fifteen days. When
                    // needToShowRedPoint returns true, the request is also recorded as the
                    // new-request bean; it is saved in both cases.
                    if (friendsRequestDbManager.needToShowRedPoint(singleRequest, 15*24*60*60*1000L)){
                        NewRequestNumUtil.setNewRequestBean(singleRequest);
                        friendsRequestDbManager.saveRequsest(singleRequest);
                    }else {
                        friendsRequestDbManager.saveRequsest(singleRequest);
                    }
                    applicationUser=singleRequest.getApplicantUserX()!=null?singleRequest.getApplicantUserX():new QBUser();
                    // If the applicant is missing or unnamed, the profile is fetched
                    // asynchronously. The code below still saves the current applicationUser and
                    // reloads at once, and a successful fetch updates that user, keeps its stored
                    // memo and reloads again.
                    if (singleRequest.getApplicantUserX()==null|| TextUtils.isEmpty(singleRequest.getApplicantUserX().getFullName())){
                        WMUser.getUserInfo(singleRequest.getApplicantUserId(), new WMEntityCallback<UserInfoResponseModel>() {
                            @Override
                            public void onSuccess(UserInfoResponseModel userInfoResponseModel, Bundle bundle) {
                                if(userInfoResponseModel!=null) {
                                    applicationUser = userInfoResponseModel.getUser();
                                    String remark=usersDbManager.getUserMemo(applicationUser.getId());
                                    applicationUser.setMemo(remark);
                                    usersDbManager.updateUser(applicationUser);
                                    usersDbManager.updateUserStatus(applicationUser.getId(), QBUserType.WAITING);
                                    initData();
                                }
                            }
                            @Override
                            public void onError(WMResponseException e, Bundle bundle) {
                                // Error code 10004 logs the user out; any other error is shown as
                                // a toast.
                                if (e.getErrorCode()==10004) {
                                    UserManager.logout(App.context,TAG);
                                } else {
                                    Toaster.shortToast(e.getMessage());
                                }
                                ProgressDialogFragment.hide(getSupportFragmentManager());
                            }
                        });
                    }
                    usersDbManager.saveUser(applicationUser);
                    usersDbManager.updateUserStatus(singleRequest.getApplicantUserId(), QBUserType.WAITING);
                    initData();
                }else if (singleRequest.getOpration().equals("consent")){
                    singleRequest.setApplicantUserX(IMManager.getCurrentUser());
                    singleRequest.setApplicantUserId(IMManager.getCurrentUser().getId());
                    singleRequest.setUserId(singleRequest.getUserX().getId());
                    friendsRequestDbManager.receiveAccept(singleRequest);
                    usersDbManager.updateUserStatus(singleRequest.getUserX().getId(),QBUserType.FRIEND);
                    LocalContactsDbManager.getInstance(context).updateUserStatus(singleRequest.getUserX().getId(), QBUserType.FRIEND.getCode());
                    Log.d("consent","收到对方接受的消息");
                    initData();
                }else if (singleRequest.getOpration().equals("Recommendation")){
                    singleRequest.setApplicantUserX(IMManager.getCurrentUser());
                    singleRequest.setApplicantUserId(IMManager.getCurrentUser().getId());
                    singleRequest.setUserId(singleRequest.getUserX().getId());
                    friendsRequestDbManager.saveRecommend(singleRequest);
                    NewRequestNumUtil.setNewRequestBean(singleRequest);
                    usersDbManager.saveUser(singleRequest.getUserX());
                    initData();
                }
            }
        }
    };

    @Override
    public void onSessionCreated(boolean success) {
        if (success) {
            registerQbChatListeners();
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Reloads every stored request, attaches user objects, sorts with RequestTimeComparator and
     * hands a copy to the UI thread. The copy keeps the runnable from reading allListInter, which
     * the next call clears. runOnUiThread lets this method be called from the listener and network
     * callbacks whichever thread they run on.
     */
    final void initData(){
        allListInter.clear();
        for (QBFriendsRequest.FriendRequestDatasBean request:friendsRequestDbManager.getAllFriendsRequest()){
            // User objects are attached only when both ids resolve in the users table; otherwise
            // the request keeps whatever user objects it was loaded with.
            if (usersDbManager.getUserById(request.getApplicantUserId())!=null&&usersDbManager.getUserById(request.getUserId())!=null) {
                request.setApplicantUserX(usersDbManager.getUserById(request.getApplicantUserId()));
                request.setUserX(usersDbManager.getUserById(request.getUserId()));
            }
            allListInter.add(request);
            Log.d("newFriendsRequest1",request.getApplicantUserX().getFullName()+"---"+request.getUserX().getFullName());
        }
        Collections.sort(allListInter,new RequestTimeComparator());
        final List<QBFriendsRequest.FriendRequestDatasBean> sorted=new ArrayList<>(allListInter);
        Log.d("newFriendsRequest",sorted.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                allList.clear();
                allList.addAll(sorted);
                // An empty list shows the no-data view; otherwise the loading view is hidden
                // before the adapter is notified.
                if (allList.size()==0){
                    showNoDataView();
                }else {
                    hideLoadingView();
                }
                newFriendAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFirstComeIn){
            initData();
        }
    }

    public static void start(Context context,String userId){
        Intent intent=new Intent(context,NewFriendsActivity.class);
        intent.putExtra(USER_ID,userId);
        context.startActivity(intent);
    }

    /**
     * result is the request code; the caller gets new_request_num and new_request back through
     * onActivityResult.
     */
    public static void startForResult(Activity activity,int result,String userId){
        Intent intent=new Intent(activity,NewFriendsActivity.class);
        intent.putExtra(USER_ID,userId);
        activity.startActivityForResult(intent,result);
    }

    private void initViews() {
        isFirstComeIn=false;
        toolBar=_findViewById(R.id.toolbar);
        toolBar.setMainTitle("新的朋友");
        toolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolBar.setRightTitleText("添加好友");
        toolBar.setRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendActivity.start(NewFriendsActivity.this,userId);
            }
        });
        lv=(ListView)findViewById(R.id.lv_friend);
        lv_search=(ListView)findViewById(R.id.lv_friend_search);
        search =_findViewById(R.id.view_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFriendActivity.start(NewFriendsActivity.this,userId);
            }
        });
        newFriendAdapter=new NewFriendAdapter(this,allList,userId);
        lv.setAdapter(newFriendAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the profile of the other party: the target when the current user sent the
                // request, otherwise the applicant.
                if(allList.get(position).getApplicantUserId().equals(userId)){
                    UserInfoActivity.start(NewFriendsActivity.this,allList.get(position).getUserId());
                }else {
                    UserInfoActivity.start(NewFriendsActivity.this,allList.get(position).getApplicantUserId());
                }
            }
        });
        initData();
    }

    /**
     * Filters allList by name into searchResult and attaches a new adapter to lv_search on every
     * call. An empty keyword matches every bean, because contains("") is always true.
     */
    private void search(String keyword) {
        searchResult.clear();
        for (QBFriendsRequest.FriendRequestDatasBean bean:allList){
            // && binds tighter than ||, so the applicant's name is checked when an applicant is
            // present, and the target's name only when the applicant is null.
            if (bean.getApplicantUserX()!=null&&bean.getApplicantUserX().getFullName().contains(keyword)||(bean.getApplicantUserX()==null&&bean.getUserX().getFullName().contains(keyword))){
                searchResult.add(bean);
            }
        }
        searchAdapter=new NewFriendAdapter(this,searchResult,userId);
        lv_search.setAdapter(searchAdapter);
        if (searchResult.size()==0){
            showNoDataView();
        }else {
            hideLoadingView();
        }
        searchAdapter.notifyDataSetChanged();
    }
}
