/*
 * An immutable pair of a repository id and the md5 of its provider list, both fixed by the
 * constructor.
 */
package com.zalnodor.balance.core.model;

/**
 * A repository listed in the server's catalog, with the md5 of its provider list.
 */
public final class RepoEntry {
    private final String id;
    private final String md5;

    public RepoEntry(String id, String md5) {
        this.id = id;
        this.md5 = md5;
    }

    public String getId() {
        return id;
    }

    public String getMd5() {
        return md5;
    }
}
