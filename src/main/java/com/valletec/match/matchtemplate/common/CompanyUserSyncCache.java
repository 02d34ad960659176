/*
 * Process-wide static cache mapping a company id to the list of users cached for it, backed by a
 * ConcurrentHashMap that flush swaps for a fresh one.
 */
package com.valletec.match.matchtemplate.common;

import com.valletec.match.matchtemplate.models.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanyUserSyncCache implements Serializable {
    private static Map<Integer, List> companyUserCache;

    static {
        companyUserCache = create();
    }

    private static Map create() {
        return new ConcurrentHashMap<Integer, List>();
    }

    /**
     * Appends to the company's existing list, or starts a new one, then stores it back; a null
     * companyId throws because ConcurrentHashMap rejects null keys.
     */
    public static void cacheUser(Integer companyId, User user) {
        if(companyUserCache == null)
            companyUserCache = create();

        List<User> users = companyUserCache.get(companyId);
        if(users == null)
            users = new ArrayList<>();
        users.add(user);

        companyUserCache.put(companyId, users);
    }

    public static void cacheUsers(Integer companyId, List<User> users) {
        companyUserCache.put(companyId, users);
    }

    /**
     * Returns the live map itself, so later changes show through it.
     */
    public static Map fetchAll() {
        return companyUserCache;
    }

    /**
     * Replaces the map with a new, empty one.
     */
    public static void flush() {
        companyUserCache = create();
    }

    public static void flushByCompanyId(Integer companyId) {
        companyUserCache.remove(companyId);
    }
}
