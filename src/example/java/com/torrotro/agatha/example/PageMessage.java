package com.torrotro.agatha.example;

import com.torrotro.agatha.crawlers.messages.CrawlerMessage;

/** The example crawler's job: a path below the credentials package's endpoint. */
public class PageMessage extends CrawlerMessage<PageMessage> {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
