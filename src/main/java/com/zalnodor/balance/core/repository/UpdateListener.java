/*
 * Receives the start, per-file results, final count or failure of a repository update.
 */
package com.zalnodor.balance.core.repository;

import java.util.List;

public interface UpdateListener {

    void onStart();
    void onFinished(int resultsCount);
    void onResults(List<String> addedList, List<String> updatedList);
    void onError();

}
