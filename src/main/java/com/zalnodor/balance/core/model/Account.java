/*
 * A plain serializable record of one account row: fields with getters and setters, a few checks
 * derived from them, and the defaults a new account starts with. Nothing here validates or stores
 * it; callers fill it and save it. The two balance lists differ: balances holds every balance and
 * is read by the statistics table, while monitoredBalances holds only those shown on the card and
 * is read by position through getBalance.
 */
package com.zalnodor.balance.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An account at a provider: its login, update schedule and the balances of its last update. A
 * sub-account is a row of its own whose parent is the account that reported it.
 */
public class Account implements Serializable {

    private int id;
    private String providerId;
    private String login;
    private String password;
    private int status;
    /**
     * All three start at -1; for interval 1 that means a new account has periodic updates off.
     */
    private int refreshInterval1 = -1;
    private int refreshInterval2 = -1;
    private int refreshInterval3 = -1;
    /**
     * Starts at 0, so a new account has no hour bits set.
     */
    private int refreshInterval4;
    /**
     * 0 by default, a mask with no connection type set, which UpdateStatusClause always includes.
     */
    private int updateNetworkStatus;
    /**
     * -1 when the account has no parent account.
     */
    private int parentAccountId = -1;
    private String subAccountId;
    /**
     * 1 by default, the same group NewAccountActivity falls back to when its intent names none.
     */
    private int group = 1;
    private String iconId;
    private String name;
    private String tariffPlan;
    private long updateTime;
    /**
     * Boxed, so these stay null until their setters are called, unlike updateTime, which starts at
     * 0; the setters take a primitive and cannot set them back to null.
     */
    private Long realUpdateTime;
    private Long nextUpdateTime;
    private int orderIndex;
    private String errorMessage;
    private String repositoryParentId;
    /**
     * The setters store the list they are given, so the caller and this account share it.
     */
    private List<Balance> monitoredBalances = new ArrayList<>();
    private List<Balance> balances = new ArrayList<>();
    /**
     * Preference name to value; it starts empty, so get on a missing key gives null.
     */
    private Map<String, String> properties = new HashMap<>();
    /**
     * These fields are only written through setters; nothing in this class reads them.
     */
    private int flags;
    private int balanceCount;
    private String caption;
    private String token;
    private int visible;
    private int deleted;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 0 new, 1 updated, 2 and 21 queued (21: asked for by the user), 3 updating, 100 error,
     * 102 ignored sub-account, 103 provider missing, 104 sub-account updated through its parent.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Seconds between updates; -1 turns periodic updates off.
     */
    public int getRefreshInterval1() {
        return refreshInterval1;
    }

    public void setRefreshInterval1(int refreshInterval1) {
        this.refreshInterval1 = refreshInterval1;
    }

    public int getRefreshInterval2() {
        return refreshInterval2;
    }

    public void setRefreshInterval2(int refreshInterval2) {
        this.refreshInterval2 = refreshInterval2;
    }

    public int getRefreshInterval3() {
        return refreshInterval3;
    }

    public void setRefreshInterval3(int refreshInterval3) {
        this.refreshInterval3 = refreshInterval3;
    }

    /**
     * Bit mask of the hours of the day at which the account is updated.
     */
    public int getRefreshInterval4() {
        return refreshInterval4;
    }

    public void setRefreshInterval4(int refreshInterval4) {
        this.refreshInterval4 = refreshInterval4;
    }

    public int getUpdateNetworkStatus() {
        return updateNetworkStatus;
    }

    public void setUpdateNetworkStatus(int updateNetworkStatus) {
        this.updateNetworkStatus = updateNetworkStatus;
    }

    public int getParentAccountId() {
        return parentAccountId;
    }

    public void setParentAccountId(int parentAccountId) {
        this.parentAccountId = parentAccountId;
    }

    public String getSubAccountId() {
        return subAccountId;
    }

    /**
     * Null and the empty string both count as no sub-account.
     */
    public boolean hasSubAccount() {
        return subAccountId != null && !subAccountId.isEmpty();
    }

    public void setSubAccountId(String subAccountId) {
        this.subAccountId = subAccountId;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTariffPlan() {
        return tariffPlan;
    }

    public void setTariffPlan(String tariffPlan) {
        this.tariffPlan = tariffPlan;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * An updateTime of 0 means the account was never updated, so this and isFirstUpdatePending are
     * opposites for any non-negative time; a negative time makes both false.
     */
    public boolean hasUpdateTime() {
        return updateTime > 0;
    }

    public boolean isFirstUpdatePending() {
        return updateTime == 0;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getRealUpdateTime() {
        return realUpdateTime;
    }

    public void setRealUpdateTime(long realUpdateTime) {
        this.realUpdateTime = realUpdateTime;
    }

    public Long getNextUpdateTime() {
        return nextUpdateTime;
    }

    public void setNextUpdateTime(long nextUpdateTime) {
        this.nextUpdateTime = nextUpdateTime;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * An empty message counts as no error, just as null does.
     */
    public boolean hasError() {
        return errorMessage != null && !errorMessage.isEmpty();
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRepositoryParentId(String repositoryParentId) {
        this.repositoryParentId = repositoryParentId;
    }

    /**
     * The balances shown on the account's card, in card order.
     */
    public void setMonitoredBalances(List<Balance> monitoredBalances) {
        this.monitoredBalances = monitoredBalances;
    }

    /**
     * The card balance at the given place, or null.
     */
    public Balance getBalance(int index) {
        // Only the upper bound is checked: an index at or past the number of card balances gives
        // null.
        return index < monitoredBalances.size() ? monitoredBalances.get(index) : null;
    }

    public List<Balance> getBalances() {
        return balances;
    }

    public void setBalances(List<Balance> balances) {
        this.balances = balances;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * SIM slot the account is bound to; this version binds none.
     */
    public int getSimSlot() {
        // Always -1; no field lies behind it.
        return -1;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setBalanceCount(int balanceCount) {
        this.balanceCount = balanceCount;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
