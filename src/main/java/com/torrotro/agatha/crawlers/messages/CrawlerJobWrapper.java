/*
 * Immutable holder that ties a read job message to the id it is acknowledged by, its tenant and
 * the credentials package to crawl it with. The bound M extends CrawlerMessage<M> lets a crawler
 * such as PageCrawler get its own message type back from getMessage without a cast.
 */
package com.torrotro.agatha.crawlers.messages;

import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;

/** A polled job: its message, the id to ack it by, and the credentials to crawl it with. */
public class CrawlerJobWrapper<M extends CrawlerMessage<M>> {
    private final String messageId;
    private final String tenantId;
    private final M message;
    private final CrawlerCredentialsPackage credentialsPackage;

    public CrawlerJobWrapper(String messageId, String tenantId, M message, CrawlerCredentialsPackage credentialsPackage) {
        this.messageId = messageId;
        this.tenantId = tenantId;
        this.message = message;
        this.credentialsPackage = credentialsPackage;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public M getMessage() {
        return message;
    }

    public CrawlerCredentialsPackage getCredentialsPackage() {
        return credentialsPackage;
    }
}
