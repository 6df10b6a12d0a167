package com.torrotro.agatha.crawlers.exceptions;

/** Thrown by a crawler when its source asks it to wait, e.g. on a rate limit. */
public class CrawlerDelayWorkException extends CrawlerWorkException {

    public CrawlerDelayWorkException(String message) {
        super(message);
    }
}
