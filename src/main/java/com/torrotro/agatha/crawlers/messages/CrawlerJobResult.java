/*
 * Immutable success-or-failure value returned from a crawl. The private constructor leaves the two
 * factories as the only way to make one, and a success always carries a null error message.
 */
package com.torrotro.agatha.crawlers.messages;

/** The outcome of a crawler job. */
public final class CrawlerJobResult {
    private final boolean success;
    private final String errorMessage;

    private CrawlerJobResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static CrawlerJobResult success() {
        return new CrawlerJobResult(true, null);
    }

    public static CrawlerJobResult fail(String errorMessage) {
        return new CrawlerJobResult(false, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
