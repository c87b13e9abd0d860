package com.jalbenia.im.contacts.model;

import java.util.List;

/**
 * The users who invited the current user, and the users recommended to them:
 * {"inviter":[user...],"recommendation":[user...]}.
 */
public class QBRegistInvite {

    private List<QBUser> inviter;
    private List<QBUser> recommendation;

    public List<QBUser> getInviter() {
        return inviter;
    }

    public List<QBUser> getRecommendation() {
        return recommendation;
    }
}
