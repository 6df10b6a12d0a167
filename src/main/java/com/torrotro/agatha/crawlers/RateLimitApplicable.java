package com.torrotro.agatha.crawlers;

import com.google.common.cache.Cache;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials;

/** Implemented by a crawler whose source limits its rate per credentials. */
public interface RateLimitApplicable {

    /** How long, in ms, the source's rate limit lasts. */
    long waitDurationForRateLimit();

    /** The credentials that hit the rate limit, while it lasts. */
    Cache<CrawlerCredentials, Boolean> getBlockedCredentials();
}
