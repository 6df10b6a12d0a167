/*
 * Base of all job messages: the tenant, plug-in, run metadata and data source travel with each
 * concrete job through its JSON form. The self-referencing type M lets setMetadata return the
 * concrete subclass, so calls can be chained.
 */
package com.torrotro.agatha.crawlers.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A crawler job. Its JSON names its concrete class, so that a crawler reads back the message type
 * that was sent.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class CrawlerMessage<M extends CrawlerMessage<M>> {
    private String tenantId;
    private String pluginId;
    /**
     * Starts with an empty metadata object, so a new job has zero failures, no delay and is not
     * incremental, and getMetadata is non-null until it is replaced.
     */
    private CrawlerJobMetadata metadata = new CrawlerJobMetadata();
    private DataSourceDetails dataSourceDetails;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public CrawlerJobMetadata getMetadata() {
        return metadata;
    }

    @SuppressWarnings("unchecked")
    public M setMetadata(CrawlerJobMetadata metadata) {
        this.metadata = metadata;
        // The unchecked cast holds only when a subclass names itself as M, as PageMessage does.
        return (M) this;
    }

    public DataSourceDetails getDataSourceDetails() {
        return dataSourceDetails;
    }

    public void setDataSourceDetails(DataSourceDetails dataSourceDetails) {
        this.dataSourceDetails = dataSourceDetails;
    }

    /** Where a job's data comes from. */
    public static class DataSourceDetails {
        private String dataSourceId;
        private String networkId;

        public String getDataSourceId() {
            return dataSourceId;
        }

        public void setDataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
        }

        public String getNetworkId() {
            return networkId;
        }

        public void setNetworkId(String networkId) {
            this.networkId = networkId;
        }
    }
}
