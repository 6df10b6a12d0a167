/*
 * Fetches one page per job from the credentials package's endpoint and pushes its body to
 * ingestion, and checks that endpoint when asked to probe. crawlItem appends the job's path to the
 * endpoint. It pushes a "page" record with the path and body, keyed by generateDataId(path) and
 * versioned by the body's SHA-256 hex digest. Crawler errors go to handleCrawlerException, and
 * JSON errors become a plain failure. probe requests the bare endpoint and records either success
 * or the error message. main starts as many threads as configured, each with its own PageCrawler
 * instance.
 */
package com.torrotro.agatha.example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.hash.Hashing;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerDataWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.shared.grpc.services.DataSourceType;
import com.torrotro.agatha.shared.grpc.services.ingest.ProbeResultMetadata;

import java.nio.charset.StandardCharsets;

import okhttp3.Request;

/** An example crawler plug-in: fetches a page below the endpoint and pushes it. */
public class PageCrawler extends AbstractHttpCrawler<PageMessage> {

    public PageCrawler() {
        // Passes the plug-in id "example" and username/password authentication to the base class;
        // the tests use the same id to find this crawler's queues.
        super("example", AuthenticationTypes.AUTH_USERNAME_PASSWORD);
    }

    @Override
    protected CrawlerJobResult crawlItem(CrawlerJobWrapper<PageMessage> crawlerJob) {
        String path = crawlerJob.getMessage().getPath();
        try {
            // The path is appended to the endpoint string as is. With an endpoint ending in "/", a
            // path "second" fetches "/second", which the local test server answers with "page
            // /second".
            String body = getResponseBody(new Request.Builder().url(getEndpoint() + path).build());
            sendCrawledDataAndDecideToContinue(crawlerJob.getMessage(),
                    CrawlerDataWrapper.forType("page").setValue("path", path).setValue("body", body),
                    DataSourceType.GENERIC,
                    generateDataId(path),
                    Hashing.sha256().hashString(body, StandardCharsets.UTF_8).toString());
            return CrawlerJobResult.success();
        } catch (CrawlerWorkException e) {
            // Crawler errors such as a 404 go to the base class, which decides how the job is
            // retried; only JSON errors fail directly here.
            return handleCrawlerException(crawlerJob, e);
        } catch (JsonProcessingException e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    @Override
    protected ProbeResultMetadata.Builder probe(CrawlerJobWrapper<PageMessage> crawlerJob) {
        // Endpoint and username are set before the request, so a failed probe result carries them
        // too.
        ProbeResultMetadata.Builder result = ProbeResultMetadata.newBuilder()
                .setEndpoint(getEndpoint().toString())
                .setUsername(getUsername());
        try {
            // The body is thrown away; only whether the request throws decides the result.
            getResponseBody(new Request.Builder().url(getEndpoint()).build());
            return result.setIsSuccess(true).setReason("OK");
        } catch (CrawlerWorkException e) {
            return result.setIsSuccess(false).setReason(e.getMessage());
        }
    }

    public static void main(String[] args) {
        // getCrawlerThreads never returns less than 1, so at least one crawler thread is always
        // started.
        for (int i = 0; i < AgathaConfiguration.getCrawlerThreads(); i++) {
            new Thread(new PageCrawler(), "example-crawler-" + i).start();
        }
    }
}
