/*
 * Builds the SQL list of the network statuses under which an account may update over a given
 * connection type.
 */
package com.zalnodor.balance.core.content;

/**
 * An account's update network status is a mask of the connection types it may update on (1 mobile,
 * 2 Wi-Fi); 0 sets no limit.
 */
public final class UpdateStatusClause {

    /**
     * The SQL list of the status values from 0 to maxStatus that allow the connection type, e.g.
     * build(3, 2) gives "(0,2,3)".
     */
    public static String build(int maxStatus, int connectionType) {
        // 0 is always in the list because it sets no limit; a maxStatus below 1 gives just "(0)".
        StringBuilder list = new StringBuilder("(0");
        for (int status = 1; status <= maxStatus; status++) {
            if ((status & connectionType) != 0) {
                list.append(',').append(status);
            }
        }
        return list.append(')').toString();
    }
}
