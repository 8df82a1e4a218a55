/*
 * An immutable id and name for one page of the account list, fixed by the constructor and only
 * read afterwards.
 */
package com.zalnodor.balance.core.model;

/**
 * A named group of accounts; each group is one page of the account list.
 */
public final class Group {
    private final int id;
    private final String name;

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
