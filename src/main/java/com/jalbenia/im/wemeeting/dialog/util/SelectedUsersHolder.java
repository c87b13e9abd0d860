/*
 * Keeps one shared set of selected users, keyed by their id, so several screens can work with the
 * same selection. Adding or removing a user first updates the map. It then tells the size listener
 * the new count, and after that tells the user listener which user changed. Only one listener of
 * each kind is held, and clear() detaches both along with the users.
 */
package com.jalbenia.im.wemeeting.dialog.util;

import android.util.Log;

import com.jalbenia.im.contacts.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectedUsersHolder {
    private static SelectedUsersHolder instance;
    /**
     * Keyed by user id, so putting a user whose id is already held replaces that entry and leaves
     * the count unchanged.
     */
    private HashMap<String, QBUser> qbUserSparseArray;

    private OnSizeChangeListener onSizeChangeListener;
    private OnUserChangeListener onUserChangeListener;

    public interface OnUserChangeListener{
        void onUserAdd(QBUser user);
        void onUserRemove(QBUser user);
    }

    public interface OnSizeChangeListener{
        void onSizeChange(int usersSize);
    }

    /**
     * Synchronized so that two threads calling it first at the same moment cannot create two
     * instances.
     */
    public static synchronized SelectedUsersHolder getInstance(){
        if(instance == null){
            instance = new SelectedUsersHolder();
        }
        return instance;
    }

    private SelectedUsersHolder() {
        qbUserSparseArray = new HashMap<>();
    }

    public boolean contains(QBUser user){
        return getUserById(user.getId()) != null;
    }

    public boolean contains(String k){
        return getUserById(k) != null;
    }

    public void putUsers(List<QBUser> QBUsers){
        for (QBUser user : QBUsers) {
            putUser(user);
        }
    }

    /**
     * Listeners fire even when the id was already present, so re-putting a user reports onUserAdd
     * with an unchanged size.
     */
    public void putUser(QBUser QBUser){
        qbUserSparseArray.put(QBUser.getId(),QBUser);
        Log.w("putuser","size==="+qbUserSparseArray.size());
        Log.w("putuser","isNUll?==="+(onSizeChangeListener==null));
        if(onSizeChangeListener != null){
            onSizeChangeListener.onSizeChange(size());
        }
        if(onUserChangeListener != null){
            onUserChangeListener.onUserAdd(QBUser);
        }
    }

    /**
     * Removal goes by id, and both listeners are notified even if no such user was held.
     */
    public void removeUser(QBUser QBUser){
        qbUserSparseArray.remove(QBUser.getId());
        Log.w("putuser","2size==="+qbUserSparseArray.size());
        Log.w("putuser","2isNUll?==="+(onSizeChangeListener==null));
        if(onSizeChangeListener != null){
            onSizeChangeListener.onSizeChange(size());
        }
        if(onUserChangeListener != null){
            onUserChangeListener.onUserRemove(QBUser);
        }
    }

    public QBUser getUserById(String id){
        return qbUserSparseArray.get(id);
    }

    /**
     * Keeps the order of ids and skips ids with no selected user, so an empty or unmatched list
     * gives an empty result.
     */
    public List<QBUser> getUsersByIds(List<String> ids){
        List<QBUser> users = new ArrayList<>();
        for (String id : ids) {
            QBUser user = getUserById(id);

            if(user != null){
                users.add(user);
            }
        }
        return users;
    }

    public List<QBUser> getSelectedUsers() {
        List<QBUser> list = new ArrayList<>();
        for (Map.Entry<String, QBUser> entry : qbUserSparseArray.entrySet()) {
            QBUser QBUser = entry.getValue();
            if(QBUser != null){
                list.add(QBUser);
            }
        }
        return list;
    }

    /**
     * Counts non-null values by building a fresh list on every call.
     */
    public int size(){
        return getSelectedUsers().size();
    }

    /**
     * Also drops both listeners, unlike clearQbUserSparseArray, which keeps them; neither method
     * notifies anyone.
     */
    public void clear(){
        qbUserSparseArray.clear();
        onSizeChangeListener = null;
        onUserChangeListener = null;
    }

    public void clearQbUserSparseArray(){
        qbUserSparseArray.clear();
    }

    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        this.onSizeChangeListener = onSizeChangeListener;
    }

    public void setOnUserChangeListener(OnUserChangeListener onUserChangeListener) {
        this.onUserChangeListener = onUserChangeListener;
    }

}
