/*
 * Describes one repository entry as a mutable bean filled through setters: categories,
 * subcategories and providers share this type and differ only in what their fields hold. parentId
 * ties an entry to the one above it and repoId to its repository, while type names the source of
 * the XML with one of the four enum values.
 */
package com.zalnodor.balance.core.model;

/**
 * An entry of the provider repository: a category, a subcategory or a provider with its XML
 * script and icon.
 */
public class Provider {

    /**
     * The lowercase constant names are what name() and valueOf() use, so text stored or read
     * through those calls must match them exactly, e.g. "assets".
     */
    public enum ProviderType { xml, sd, internal, assets }

    private String id;
    private String parentId;
    private String repoId;
    private String name;
    private String md5;
    private ProviderType type;
    private String xml;
    private String icon;
    private int order;
    private int flag;
    private long updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The id of an entry whose catalog line gives none: its name.
     */
    public String getDefaultId() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public ProviderType getType() {
        return type;
    }

    public void setType(ProviderType type) {
        this.type = type;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * 1 for an entry of the SD card repository (custom icon and XML), otherwise 0.
     */
    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
