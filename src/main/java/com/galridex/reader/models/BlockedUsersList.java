/*
 * Keeps the given set itself, not a copy, so later changes to it show through contains; a null set
 * throws on the first lookup.
 */
package com.galridex.reader.models;

import java.util.Set;

/**
 * The ids of the users the current user has blocked; the feed hides their posts.
 */
public class BlockedUsersList {

    private final Set<String> userIds;

    public BlockedUsersList(Set<String> userIds) {
        this.userIds = userIds;
    }

    public boolean contains(String userId) {
        return userIds.contains(userId);
    }
}
