package com.torrotro.agatha.crawlers.messages;

/** A job that asks the crawler to probe each credential of its package. */
public class BaseProbeMessage extends CrawlerMessage<BaseProbeMessage> {
    private String probeId;

    public String getProbeId() {
        return probeId;
    }

    public void setProbeId(String probeId) {
        this.probeId = probeId;
    }
}
