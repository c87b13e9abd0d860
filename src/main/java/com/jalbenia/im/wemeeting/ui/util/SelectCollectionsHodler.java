/*
 * Holds one process-wide selection of favorites as two parallel lists, the favorites and their
 * ids, which putCollection and removeCollection update together. getCollections and
 * getCollectionsIds return the stored lists themselves, not copies.
 */
package com.jalbenia.im.wemeeting.ui.util;

import com.jalbenia.im.server.user.model.WMUserFavorites;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录选择的收藏
 */

public class SelectCollectionsHodler{

    private static SelectCollectionsHodler instance;
    private List<WMUserFavorites> collections = new ArrayList<>();
    private List<String> collectionsIds = new ArrayList<>();

    private SelectCollectionsHodler() {
    }

    public static synchronized SelectCollectionsHodler getInstance(){
        if (instance == null){
            instance = new SelectCollectionsHodler();
        }
        return instance;
    }

    public boolean containsCollection(WMUserFavorites collection){
        boolean flag = false;
        if (collections != null&&collections .size()>0){
           flag=  collections.contains(collection);
        }
        return flag;
    }

    /**
     * Duplicates are not checked, so a favorite added twice is listed twice in both lists.
     */
    public void putCollection(WMUserFavorites collection){
        collections.add(collection);
        collectionsIds.add(collection.getId());
    }

    /**
     * Each list drops only its first match: the favorites list by the favorite's equals, the ids
     * list by string equality.
     */
    public void removeCollection(WMUserFavorites collection){
        if (collections != null&&collections .size()>0){
            collections.remove(collection);
        }
        if (collectionsIds != null && collectionsIds.size() > 0){
            collectionsIds.remove(collection.getId());
        }
    }

    public void removeCollections(List<WMUserFavorites> messages){

        for(WMUserFavorites collection : messages){
            if (collections != null&&collections .size()>0) {
                removeCollection(collection);
            }
        }
    }

    public List<WMUserFavorites> getCollections(){
        return collections;
    }

    public List<String> getCollectionsIds() {
        return collectionsIds;
    }


    /**
     * Empties both lists but keeps the same list objects, so lists handed out earlier become empty
     * too.
     */
    public void clearCollections(){
        if(collections!=null){
            collections.clear();
        }
        if (collectionsIds != null){
            collectionsIds.clear();
        }
    }

}
