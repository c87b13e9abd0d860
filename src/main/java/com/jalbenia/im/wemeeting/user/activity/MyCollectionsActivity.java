/*
 * Shows the user's saved favorites in a swipe-to-delete list, filled either from the local
 * CollectionsDbManager store or by paging them from the server. onCreate shows a progress dialog,
 * builds the views and calls initData. When the SharedPreferencesUtil flag asks for loading,
 * initData starts getUserFavorites, which fetches pages of 50, parses each item's data into a
 * QBChatMessage, saves the page to the store and calls itself until a short page arrives, then
 * rebuilds the sorted list from the store. Deletion by a single swipe or by the selection kept in
 * the SelectCollectionsHodler and SelectMessagesHodler singletons goes through
 * WMUser.deleteUserFavorites, then drops the entries from the store, the holders and the shown
 * list.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBChatMessageDeserializer;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.GetUserFavoritesResponseModel;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.ui.util.SelectCollectionsHodler;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView.SwipeMenu;
import com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView.SwipeMenuCreator;
import com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView.SwipeMenuItem;
import com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView.SwipeMenuListView;
import com.jalbenia.im.wemeeting.user.adapter.MyCollectionsAdapter;
import com.jalbenia.im.wemeeting.user.util.WMUserFavoritesComparator;
import com.google.gson.GsonBuilder;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyCollectionsActivity extends SwipeBackBaseActivity {

    private View vMore;
    private SwipeMenuListView collectionsList;

    private View vSearch;

    private View vForward;

    private View vDelete;

    /**
     * Backing list of the adapter, handed over in initView, so it is only cleared and refilled in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    List<WMUserFavorites> myCollectionMessages = new ArrayList<>();
    /**
     * Working buffer: while paging it holds only the current page's parsed items for saving; after
     * a load it holds the full sorted set read from the store, which is then copied into the shown
     * list.
     */
    List<WMUserFavorites> myCollectionMessagesOrign = new ArrayList<>();

    /**
     * Reused for each single swipe delete and cleared first, so the request carries exactly one
     * id.
     */
    List<String> deleteIds = new ArrayList<>();

    /**
     * Static, so every instance and any code reading it see one value; setEditMode switches it
     * together with the bottom bar and title.
     */
    public static boolean EDIT_MODE = false;

    /**
     * Set once initData has run, so onResume reloads only after a first load; onDestroy resets it.
     */
    private boolean canRefresh = false;

    CollectionsDbManager collectionsDbManager;

    MyCollectionsAdapter myCollectionsAdapter;

    @Override
    public void onViewPositionChanged(float swipeProgress, float swipeOffset) {
        super.onViewPositionChanged(swipeProgress, swipeOffset);

    }

    /**
     * The store is fetched before initData reads it, and initView runs first because initData
     * calls notifyDataSetChanged on the adapter that initView creates.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        collectionsDbManager = CollectionsDbManager.getInstance(this);
        ProgressDialogFragment.show(getSupportFragmentManager());
        initView();
        initData();
    }


    public static void start(Context context) {
        context.startActivity(new Intent(context, MyCollectionsActivity.class));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Selections are singletons that outlive this screen, so they are emptied when leaving to
        // avoid carrying picks into the next visit.
        SelectMessagesHodler.getInstance().clearMessages();
        SelectCollectionsHodler.getInstance().clearCollections();
    }


    protected void onDestroy() {
        super.onDestroy();
        canRefresh = false;
        SelectMessagesHodler.getInstance().clearMessages();
        SelectCollectionsHodler.getInstance().clearCollections();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list on return from another screen, then leaves edit mode, which also clears
        // any selection.
        if (canRefresh) {
            initData();
        }
        setEditMode(false);
    }

    /**
     * Page numbers start at 1 with 50 items per page. With 120 stored items initData asks for page
     * 3; if it returns 20 items they are saved and, being fewer than 50, the list is rebuilt from
     * the store.
     */
    final void getUserFavorites(final int page) {
        WMUser.getUserFavorites(page, 50, new WMEntityCallback<GetUserFavoritesResponseModel>() {

            @Override
            public void onSuccess(GetUserFavoritesResponseModel result, Bundle params) {
                // An empty or missing page ends paging. Only page 1 switches to the empty view;
                // on later pages the earlier pages are already stored and the list is rebuilt.
                if((result == null || result.getData() == null || result.getData().size() <= 0) && page == 1){
                    ProgressDialogFragment.hide(getSupportFragmentManager());
                    showNoCollectionView();
                    return;
                }
                // Local list for this page only; the field of the same name is reached through
                // MyCollectionsActivity.this.
                List<WMUserFavorites> myCollectionMessages = new ArrayList<>();
                if(result != null && result.getData() != null){
                    myCollectionMessages.addAll(result.getData());
                }
                hideLoadingView();
                // Emptied per page so the save below stores only this page's items, not earlier
                // ones again.
                myCollectionMessagesOrign.clear();
                for (int i = 0; i < myCollectionMessages.size(); i++) {

                    // Only items with a non-null keyword are parsed and kept; the rest are neither
                    // saved nor shown. A parse failure shows a toast and skips just that item.
                    if(myCollectionMessages.get(i).getKeyWord() != null){
                        try {
                            // A Gson built with the custom QBChatMessage deserializer turns the
                            // item's JSON data into the message kept as its data bean.
                            GsonBuilder gson = new GsonBuilder();
                            gson.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
                            QBChatMessage wmUserFavoritesData = gson.create().fromJson(myCollectionMessages.get(i).getData(), QBChatMessage.class);
                            myCollectionMessages.get(i).setDataBean(wmUserFavoritesData);
                            myCollectionMessagesOrign.add(myCollectionMessages.get(i));
                        } catch (Exception e) {
                            Toaster.shortToast("数据格式错误！");
                        }

                    }
                }

                collectionsDbManager.saveAllCollections(myCollectionMessagesOrign);

                // a full page means there may be more to fetch
                if(myCollectionMessages.size() == 50){
                    getUserFavorites(page + 1);
                }else {
                    // Last page reached: the shown list becomes everything in the store, sorted by
                    // WMUserFavoritesComparator, and the flag is cleared so later loads read the
                    // store only.
                    myCollectionMessagesOrign.clear();
                    MyCollectionsActivity.this.myCollectionMessages.clear();
                    myCollectionMessagesOrign.addAll(collectionsDbManager.getAllCollections());
                    Collections.sort(myCollectionMessagesOrign, new WMUserFavoritesComparator());
                    MyCollectionsActivity.this.myCollectionMessages.addAll(myCollectionMessagesOrign);
                    myCollectionsAdapter.notifyDataSetChanged();
                    ProgressDialogFragment.hide(getSupportFragmentManager());
                    SharedPreferencesUtil.saveNeedLoading(false);
                }


            }

            @Override
            public void onError(WMResponseException exception, Bundle params) {
                // Leaves the shown list as initData left it, already cleared, and switches to the
                // empty view.
                Toaster.shortToast("加载出错！");
                showNoCollectionView();
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }
        });
    }

    /**
     * Both lists are cleared first so neither path below appends to old contents.
     */
    private void initData() {
        canRefresh = true;
        myCollectionMessagesOrign.clear();
        myCollectionMessages.clear();

        // Flag off: no network call, the list comes straight from the store, or the empty view if
        // it holds nothing.
        if( ! SharedPreferencesUtil.isNeedLoading()){
            if(collectionsDbManager.getAllCollections() != null && collectionsDbManager.getAllCollections().size() > 0){
                hideLoadingView();
                myCollectionMessagesOrign.addAll(collectionsDbManager.getAllCollections());
                Collections.sort(myCollectionMessagesOrign, new WMUserFavoritesComparator());
                myCollectionMessages.addAll(myCollectionMessagesOrign);
                myCollectionsAdapter.notifyDataSetChanged();
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }else {
                showNoCollectionView();
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }

        }else {
            if(collectionsDbManager.getAllCollections() != null && collectionsDbManager.getAllCollections().size() > 0){
                Log.e("getAllCollections==",String.valueOf(collectionsDbManager.getAllCollections().size()));
                // Resumes after what is stored: 100 items gives 100 / 50 + 1 = 3, since pages 1
                // and 2 are already held; an empty store starts at page 1.
                getUserFavorites(collectionsDbManager.getAllCollections().size() / 50 +1);
            }else {
                getUserFavorites(1);
            }
        }
    }

    private void initView() {
        initTitle("收藏", true);
        collectionsList = (SwipeMenuListView) _findViewById(R.id.list_collections);

        vSearch = _findViewById(R.id.layout_view_search);
        vMore = _findViewById(R.id.v_more);
        vForward = _findViewById(R.id.v_forward);
        vDelete = _findViewById(R.id.v_delete);

        // The bottom bar with forward and delete stays hidden until setEditMode(true).
        vMore.setVisibility(View.GONE);
        vSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectionSearchActivity.start(MyCollectionsActivity.this);
            }
        });

        // Adapter and list share myCollectionMessages, so every change to it must be followed by
        // notifyDataSetChanged.
        myCollectionsAdapter = new MyCollectionsAdapter(this, myCollectionMessages);

        collectionsList.setAdapter(myCollectionsAdapter);
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(80));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // set a icon
                deleteItem.setIcon(R.drawable.bg_delete);

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        collectionsList.setMenuCreator(creator);

// step 2. listener item click event
        collectionsList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // The menu built above has a single item, so index 0 is the delete button.
                switch (index) {
                    case 0:
                        deleteIds.clear();
                        // Captured at swipe time, so the callback works on this item even if
                        // positions shift before the server answers.
                        final WMUserFavorites item = myCollectionMessages.get(position);
                        deleteIds.add(item.getId());
                        WMUser.deleteUserFavorites(deleteIds, new WMEntityCallback() {
                            @Override
                            public void onSuccess(Object result, Bundle params) {
                                Toaster.shortToast("删除成功！");
                                // The item captured when the row was swiped is removed from the
                                // holders and the store, and from the list by id, as the list may
                                // have been reloaded meanwhile.
                                SelectMessagesHodler.getInstance().removeMessage(item.getDataBean());
                                SelectCollectionsHodler.getInstance().removeCollection(item);
                                collectionsDbManager.deleteCollectionById(item.getId());
                                // Stops right after removing one match, as continuing the for-each
                                // over a list just changed would throw
                                // ConcurrentModificationException.
                                for (WMUserFavorites userFavorites : myCollectionMessages) {
                                    if (userFavorites.getId().equals(item.getId())) {
                                        myCollectionMessages.remove(userFavorites);
                                        break;
                                    }
                                }
                                myCollectionsAdapter.notifyDataSetChanged();
                                if(myCollectionMessages == null || myCollectionMessages.size() == 0){
                                    showNoCollectionView();
                                }
                            }

                            @Override
                            public void onError(WMResponseException exception, Bundle params) {
                                Toaster.shortToast("删除失败！");

                            }
                        });

                        break;
                }
                return false;
            }
        });//删除
        vForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding needs at least one selected message; messages of type 2 are split off
                // and shown in a confirm dialog first.
                if(SelectMessagesHodler.getInstance().getMessages() != null && SelectMessagesHodler.getInstance().getMessages().size() > 0){
                    List<QBChatMessage> list = new ArrayList<>();
                    for (QBChatMessage chatMessage:SelectMessagesHodler.getInstance().getMessages()) {
                        if(chatMessage.getType() == 2){
                            list.add(chatMessage);
                        }
                    }
                    if(list != null && list.size() > 0){
                        showForwardTip(list);
                    }else {
                        // Always true here, as the outer check already passed, so the whole
                        // selection is forwarded directly.
                        if(SelectMessagesHodler.getInstance().getMessages() != null && SelectMessagesHodler.getInstance().getMessages().size() > 0){
                            ForwardMessageActivity.startCollectionForward(MyCollectionsActivity.this,true,null,2);
                        }
                    }

                }else {
                    Toaster.shortToast("消息条数不能为0");
                }
            }
        });

        // Deletes every selected favorite by id in one request, or shows a toast when nothing is
        // selected.
        vDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SelectCollectionsHodler.getInstance().getCollections() != null && SelectCollectionsHodler.getInstance().getCollections().size() > 0){
                    delete(SelectCollectionsHodler.getInstance().getCollectionsIds());
                }else {
                    Toaster.shortToast("消息条数不能为0");
                }
            }
        });
    }

    /**
     * Confirming removes the listed messages from the selection and forwards only what remains; if
     * nothing remains no forward starts. The negative button gets no listener here.
     */
    public void showForwardTip(final List<QBChatMessage> list){
        final CommonDialog dialog = new CommonDialog(this, R.layout.change_userinfo_dialog);
        dialog.setTitle("所选择消息中，语音消息暂不支持转发");
        dialog.setPositiveBtnTxt("转发");
        dialog.setNegativeBtnTxt("取消");
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                SelectMessagesHodler.getInstance().removeMessages(list);
                if(SelectMessagesHodler.getInstance().getMessages() != null && SelectMessagesHodler.getInstance().getMessages().size() > 0){
                    ForwardMessageActivity.startCollectionForward(MyCollectionsActivity.this,true,null,2);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Each id removes at most its first match in the shown list; ids not found are skipped. The
     * loop breaks after removal for the same reason as the swipe delete.
     */
    public void delete(final List<String> list){
        WMUser.deleteUserFavorites(list, new WMEntityCallback() {
            @Override
            public void onSuccess(Object result, Bundle params) {
                Toaster.shortToast("删除成功！");
                for (String id:list) {
                    for (WMUserFavorites userFavorites:myCollectionMessages) {
                        if(userFavorites.getId().equals(id)){
                            // The message selection is trimmed per item here; the collection
                            // selection is cleared later by setEditMode(false).
                            SelectMessagesHodler.getInstance().removeMessage(userFavorites.getDataBean());
                            collectionsDbManager.deleteCollectionById(userFavorites.getId());
                            myCollectionMessages.remove(userFavorites);
                            break;
                        }
                    }
                }

                if(myCollectionMessages == null || myCollectionMessages.size() == 0){
                    showNoCollectionView();
                }
                myCollectionsAdapter.notifyDataSetChanged();
                // Leaving edit mode also hides the bar and clears both selection holders.
                setEditMode(false);
            }

            @Override
            public void onError(WMResponseException exception, Bundle params) {
                Toaster.shortToast("删除失败！");

            }
        });
    }

    /**
     * On true, the title's left button becomes a cancel that clears selections and calls this
     * method with false. On false, the title is restored, selections are cleared and the bar
     * hides; both branches refresh the adapter.
     */
    public void setEditMode(boolean isSetEditMode) {
        if (isSetEditMode) {
            EDIT_MODE = true;
            myCollectionsAdapter.notifyDataSetChanged();
            hideTitleLeft();
            setLeftCancel(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EDIT_MODE = false;
                    SelectMessagesHodler.getInstance().clearMessages();
                    SelectCollectionsHodler.getInstance().clearCollections();
                    setEditMode(false);
                }
            });
            vMore.setVisibility(View.VISIBLE);

        } else {
            EDIT_MODE = false;
            showTitleLeft();
            initTitle("收藏", true);
            SelectMessagesHodler.getInstance().clearMessages();
            SelectCollectionsHodler.getInstance().clearCollections();
            myCollectionsAdapter.notifyDataSetChanged();
            vMore.setVisibility(View.GONE);

        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        // Returns null, so no anchor view is supplied.
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    /**
     * Exposes the list's scroll position to callers holding this activity.
     */
    public int getFirstVisiblePosition() {
        return collectionsList.getFirstVisiblePosition();
    }


    /**
     * The float result is truncated by the cast, e.g. 80 dp at density 1.5 gives 120 px.
     */
    final int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


}
