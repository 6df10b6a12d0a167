package com.torrotro.agatha.crawlers.messages;

/** How a job has fared so far, and which run it belongs to. */
public class CrawlerJobMetadata {
    private int failures;
    private String errorMessage;
    private long delayUntil;
    private boolean incremental;
    private long runTimestamp;

    public int getFailures() {
        return failures;
    }

    public CrawlerJobMetadata setFailures(int failures) {
        this.failures = failures;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public CrawlerJobMetadata setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /** Epoch ms before which a retried job is not to be crawled. */
    public long getDelayUntil() {
        return delayUntil;
    }

    public CrawlerJobMetadata setDelayUntil(long delayUntil) {
        this.delayUntil = delayUntil;
        return this;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public CrawlerJobMetadata setIncremental(boolean incremental) {
        this.incremental = incremental;
        return this;
    }

    public long getRunTimestamp() {
        return runTimestamp;
    }

    public CrawlerJobMetadata setRunTimestamp(long runTimestamp) {
        this.runTimestamp = runTimestamp;
        return this;
    }
}
