/*
 * Turns id lists into the text of an SQL IN list, which is put into the query text rather than
 * bound as arguments.
 */
package com.zalnodor.balance.core.content;

import java.util.List;

/**
 * Writes id lists as literal SQL lists for IN clauses.
 */
public final class IdListSql {

    /**
     * [1, 2, 3] gives "(1,2,3)"; an empty list gives "()", which matches nothing.
     */
    public static String toSql(List<Integer> ids) {
        StringBuilder sql = new StringBuilder("(");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sql.append(',');
            // intValue unboxes the id, so a null id throws NullPointerException.
            sql.append(ids.get(i).intValue());
        }
        return sql.append(')').toString();
    }

    /**
     * ["a", "b'c"] gives "('a','b''c')": each id quoted, its quotes doubled.
     */
    public static String toInClause(List<String> ids) {
        StringBuilder sql = new StringBuilder("(");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sql.append(',');
            // String.valueOf turns a null id into the quoted text null.
            sql.append('\'').append(String.valueOf(ids.get(i)).replace("'", "''")).append('\'');
        }
        return sql.append(')').toString();
    }
}
