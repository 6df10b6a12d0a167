package com.torrotro.agatha.crawlers.exceptions;

/** The ingestion service refused the crawler's API credentials. */
public class CrawlerAuthenticationException extends Exception {

    public CrawlerAuthenticationException(String cause) {
        super(cause);
    }
}
