/*
 * Runs the example PageCrawler end to end against the IngestionStandIn queue service and the local
 * HTTP server from CrawlerTestSupport. The tests check the base crawler's queue rotation, probing,
 * retries and dead-lettering, pushes with version checks, follow-up jobs, rate limits, token
 * refresh and small helpers. Each test builds its crawler through newCrawler, which gives it a
 * fresh tenant id and so queues of its own. Queues and stored artefacts are then inspected through
 * the support helpers.
 */
package com.torrotro.agatha.crawlers;

import com.torrotro.agatha.crawlers.messages.BaseProbeMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.example.PageCrawler;
import com.torrotro.agatha.example.PageMessage;
import com.torrotro.agatha.shared.grpc.services.DataSourceType;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerData;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerUMMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.KnownArtefactRequestDescription;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.ProbeResultMetadata;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrawlerJobsTest extends CrawlerTestSupport {

    @Test
    void loopCrawlsEachQueueInTurnAndAcksUntilStopped() throws Exception {
        PageCrawler crawler = newCrawler();
        // Seeds one job each on PRIORITY and NORMAL, plus a RETRIES job delayed an hour ahead that
        // must not be crawled in this round.
        seed(crawler, Queue.PRIORITY, message(crawler, "first"));
        seed(crawler, Queue.NORMAL, message(crawler, "second"));
        PageMessage delayed = message(crawler, "later");
        delayed.getMetadata().setDelayUntil(System.currentTimeMillis() + 3600000);
        seed(crawler, Queue.RETRIES, delayed);

        // One round means three single loops, one for each queue.
        loop(crawler, 1);

        // Artefact ids are username/path. The expected ids show that NORMAL is crawled first with
        // the first credentials and PRIORITY next with the second ones, so credentials rotate from
        // job to job.
        assertEquals("page /second", body(crawler, "alice/second"), "NORMAL first, with the first credentials");
        assertEquals("page /first", body(crawler, "bob/first"), "then PRIORITY, with the next ones");
        assertTrue(queue(crawler, Queue.PRIORITY).isEmpty());
        assertTrue(queue(crawler, Queue.NORMAL).isEmpty());
        assertEquals(1, queue(crawler, Queue.RETRIES).size());
        // The delayed retry job was neither crawled nor removed, and its delay time became the
        // retry queue's hold.
        assertNull(standIn.stored(crawler.tenantId, PLUGIN, crawler.tenantId, DataSourceType.GENERIC, "alice/later"));
        assertEquals(new Date(delayed.getMetadata().getDelayUntil()), crawler.retryQueueDelayedUntil);
        // Forcing the active queue back to NORMAL checks that the next switch skips RETRIES while
        // that hold lies in the future.
        crawler.activeQueue = Queue.NORMAL;
        crawler.switchActiveQueue();
        assertEquals(Queue.PRIORITY, crawler.activeQueue, "the retry queue is skipped while delayed");

        // After stop, run is expected to return without crawling and to shut the gRPC channel
        // down.
        crawler.stop();
        crawler.run();
        assertTrue(crawler.grpcChannel.isShutdown());
    }

    @Test
    void probeReportsOneResultPerCredentialEvenWhenItsPushIsRefusedOnce() throws Exception {
        // The first probe call expires the service's tokens, so the probe result push is first
        // refused and has to be sent again after authenticating anew. The flag limits this to one
        // expiry.
        AtomicBoolean tokenExpired = new AtomicBoolean();
        PageCrawler crawler = newCrawler(() -> new PageCrawler() {
            @Override
            protected ProbeResultMetadata.Builder probe(CrawlerJobWrapper<PageMessage> crawlerJob) {
                if (!tokenExpired.getAndSet(true)) {
                    standIn.expireTokens();
                }
                return super.probe(crawlerJob);
            }
        });
        BaseProbeMessage probe = new BaseProbeMessage();
        probe.setTenantId(crawler.tenantId);
        probe.setPluginId(PLUGIN);
        // Borrows the data source details a page job would carry, so the probe targets the same
        // data source as the page tests.
        probe.setDataSourceDetails(message(crawler, "").getDataSourceDetails());
        // The tenant id doubles as the probe id, so standIn.probe can find the results by it.
        probe.setProbeId(crawler.tenantId);
        seed(crawler, Queue.NORMAL, probe);

        loop(crawler, 1);

        List<String> usernames = standIn.probe(crawler.tenantId).getResultsList().stream()
                .map(ProbeResultMetadata::getUsername).sorted().collect(Collectors.toList());
        // One result for each of the two credentials, even though one push was refused.
        assertEquals(List.of("alice", "bob"), usernames);
        assertTrue(queue(crawler, Queue.NORMAL).isEmpty());
        assertTrue(queue(crawler, Queue.RETRIES).isEmpty(), "a probe that went through is not retried");
    }

    @Test
    void failedJobsAreRetriedThenBuried() throws Exception {
        PageCrawler crawler = newCrawler();
        // Both jobs request /missing, which the local server answers with 404. A job at 3
        // failures, the default max retry, is expected back on RETRIES, while one already at 4
        // goes to the DLQ.
        PageMessage atLimit = message(crawler, "missing");
        atLimit.getMetadata().setFailures(3);
        seed(crawler, Queue.NORMAL, atLimit);
        PageMessage exhausted = message(crawler, "missing");
        exhausted.getMetadata().setFailures(4);
        seed(crawler, Queue.PRIORITY, exhausted);
        // An empty body and plain text cannot be read as jobs; they are expected in the DLQ right
        // after the buried page job.
        seed(crawler, Queue.NORMAL, "");
        seed(crawler, Queue.NORMAL, "not a job");
        Date earlierRetryDue = new Date(System.currentTimeMillis() + 30000);
        // A retry hold that is due in 30 seconds; the later delay from this run's failure must not
        // replace it.
        crawler.retryQueueDelayedUntil = earlierRetryDue;

        // Two rounds make six single loops.
        loop(crawler, 2);

        List<String> retries = queue(crawler, Queue.RETRIES);
        assertEquals(1, retries.size());
        PageMessage retried = read(crawler, retries.get(0));
        // The earlier 3 failures plus this one give 4. The 404 is kept in the error message, and
        // the retry is held until a future time.
        assertEquals(4, retried.getMetadata().getFailures());
        assertTrue(retried.getMetadata().getErrorMessage().contains("404"));
        assertTrue(retried.getMetadata().getDelayUntil() > System.currentTimeMillis());
        List<String> buried = queue(crawler, Queue.DLQ);
        assertEquals(4, read(crawler, buried.get(0)).getMetadata().getFailures());
        assertEquals(List.of("", "not a job"), buried.subList(1, 3));
        assertTrue(queue(crawler, Queue.NORMAL).isEmpty());
        assertTrue(queue(crawler, Queue.PRIORITY).isEmpty());
        assertEquals(earlierRetryDue, crawler.retryQueueDelayedUntil, "a later failure does not put off a retry already due sooner");
    }

    @Test
    void packageWithoutCredentialsIsRetried() throws Exception {
        PageCrawler crawler = newCrawler();
        // A poll response built by hand with no credentials package. The job is expected not to be
        // handed out for crawling, and to go to RETRIES with one failure.
        PollCrawlerUMMessageResponse poll = PollCrawlerUMMessageResponse.newBuilder()
                .setMessageId("m1").setTenantId(crawler.tenantId)
                .setMessage(CrawlerUMMessage.newBuilder().setId("m1")
                        .setJson(crawler.getMapper().writeValueAsString(message(crawler, "page"))))
                .build();

        assertTrue(crawler.handlePollResponse(poll).isEmpty());

        assertEquals(1, read(crawler, queue(crawler, Queue.RETRIES).get(0)).getMetadata().getFailures());
    }

    @Test
    void pushOneArtefactDecidesWhetherToGoOn() throws Exception {
        PageCrawler crawler = newCrawler();
        PageMessage incremental = message(crawler, "a");
        incremental.getMetadata().setIncremental(true).setRunTimestamp(100);
        // Ten characters over CHUNK_SIZE, so this push cannot fit in one chunk, yet it must still
        // be stored whole.
        String big = "x".repeat(AbstractCrawler.CHUNK_SIZE + 10);

        // Stored data is the JSON form of the value, so the string small is kept with its quotes.
        assertTrue(crawler.sendCrawledDataAndDecideToContinue(incremental, "small", DataSourceType.GENERIC, "a", "v1", false));
        assertEquals("\"small\"", standIn.stored(crawler.tenantId, PLUGIN, crawler.tenantId, DataSourceType.GENERIC, "a").getData());
        // Without the trailing false, a push of version v1, which is already stored for id "a", is
        // expected to return false. The new data is still stored, as the next asserts show.
        assertFalse(crawler.sendCrawledDataAndDecideToContinue(incremental, big, DataSourceType.GENERIC, "a", "v1"));
        CrawlerData stored = standIn.stored(crawler.tenantId, PLUGIN, crawler.tenantId, DataSourceType.GENERIC, "a");
        assertEquals("\"" + big + "\"", stored.getData());
        // An incremental job records its run timestamp, 100, in the incremental field.
        assertEquals(100, stored.getDedupeMetadata().getIncrementalRunTimestamp());
        // Before crawling, a stored version equal to the offered one means skip; a different one,
        // v2, means go on.
        assertFalse(crawler.decideToContinueBeforeCrawling(incremental, "v1", "a", DataSourceType.GENERIC));
        assertTrue(crawler.decideToContinueBeforeCrawling(incremental, "v2", "a", DataSourceType.GENERIC));

        PageMessage full = message(crawler, "b");
        // A full run stores its timestamp, 200, as the non-incremental one. The same version is
        // skipped within run 200 but is crawled again once the run is 300.
        full.getMetadata().setRunTimestamp(200);
        crawler.sendCrawledDataAndDecideToContinue(full, "b", DataSourceType.GENERIC, "b", "v1", false);
        assertEquals(200, standIn.stored(crawler.tenantId, PLUGIN, crawler.tenantId, DataSourceType.GENERIC, "b")
                .getDedupeMetadata().getNonIncrementalRunTimestamp());
        assertFalse(crawler.decideToContinueBeforeCrawling(full, "v1", "b", DataSourceType.GENERIC));
        full.getMetadata().setRunTimestamp(300);
        assertTrue(crawler.decideToContinueBeforeCrawling(full, "v1", "b", DataSourceType.GENERIC));
    }

    @Test
    void pushManyArtefactsCountsTheKnownOnes() throws Exception {
        PageCrawler crawler = newCrawler();
        PageMessage message = message(crawler, "many");
        message.getMetadata().setIncremental(true).setRunTimestamp(100);
        // A LinkedHashMap keeps x before y in push order.
        Map<String, AbstractCrawler.VersionAndData> data = new LinkedHashMap<>();
        data.put("x", new AbstractCrawler.VersionAndData<>("v1", "one"));
        data.put("y", new AbstractCrawler.VersionAndData<>("v1", "two"));

        // First push of both ids: neither was known, so the count is 0.
        assertEquals(0, crawler.sendMultipleCrawledDataAndDecideToContinue(message, data, DataSourceType.GENERIC));
        // In a full run, y gets a new version while x stays at v1, so only x counts as known and
        // the expected count is 1.
        data.put("y", new AbstractCrawler.VersionAndData<>("v2", "three"));
        message.getMetadata().setIncremental(false).setRunTimestamp(200);
        assertEquals(1, crawler.sendMultipleCrawledDataAndDecideToContinue(message, data, DataSourceType.GENERIC));
        CrawlerData stored = standIn.stored(crawler.tenantId, PLUGIN, crawler.tenantId, DataSourceType.GENERIC, "y");
        assertEquals("\"three\"", stored.getData());
        // The new push keeps the incremental timestamp 100 of the earlier push and adds the
        // full-run timestamp 200.
        assertEquals(100, stored.getDedupeMetadata().getIncrementalRunTimestamp(), "the dedupe metadata of the earlier push is kept");
        assertEquals(200, stored.getDedupeMetadata().getNonIncrementalRunTimestamp());

        // x was pushed earlier; z never was.
        Map<String, Boolean> known = crawler.getKnownArtefacts(List.of(
                KnownArtefactRequestDescription.newBuilder().setArtefactId("x").build(),
                KnownArtefactRequestDescription.newBuilder().setArtefactId("z").build()),
                crawler.tenantId, DataSourceType.GENERIC);
        assertEquals(Map.of("x", true, "z", false), known);
    }

    @Test
    void followUpJobsGoToTheirQueueWithTheOldJobsDetails() throws Exception {
        PageCrawler crawler = newCrawler();
        PageMessage old = message(crawler, "old");
        old.getMetadata().setRunTimestamp(42);

        // The new job is expected to copy tenant, plug-in, run timestamp and data source from the
        // old one, as the asserts below check.
        PageMessage next = crawler.generateNewMessage(PageMessage.class, old);
        next.setPath("next");
        // Sent twice: without a queue argument it lands on NORMAL, then explicitly on PRIORITY.
        crawler.sendCrawlerTaskMessage(next);
        crawler.sendCrawlerTaskMessage(next, Queue.PRIORITY);

        PageMessage sent = read(crawler, queue(crawler, Queue.NORMAL).get(0));
        assertEquals("next", sent.getPath());
        assertEquals(crawler.tenantId, sent.getTenantId());
        assertEquals(PLUGIN, sent.getPluginId());
        assertEquals(42, sent.getMetadata().getRunTimestamp());
        assertEquals(crawler.tenantId, sent.getDataSourceDetails().getDataSourceId());
        assertEquals(1, queue(crawler, Queue.PRIORITY).size());
    }

    @Test
    void rateLimitBlocksCredentialsAndRequeuesTheJob() throws Exception {
        RateLimitedCrawler crawler = newCrawler(RateLimitedCrawler::new);
        seed(crawler, Queue.NORMAL, message(crawler, "limited"));

        // RateLimitedCrawler answers every job with a delay exception, so one single loop is
        // enough.
        crawler.executeSingleLoop();

        CrawlerCredentials alice = credentialsPackage.getCredentials(0);
        // The first credentials, used for this job, are expected in the blocked cache.
        assertEquals(Boolean.TRUE, crawler.getBlockedCredentials().getIfPresent(alice));
        assertEquals(1, queue(crawler, Queue.NORMAL).size(), "the job is queued again and the polled one acked");
        assertTrue(queue(crawler, Queue.RETRIES).isEmpty());
    }

    @Test
    void refusedCallAuthenticatesAgainAndWrongApiCredentialsFail() throws Exception {
        PageCrawler crawler = newCrawler();
        // With tokens expired, the send is expected to authenticate again and go through, which
        // leaves one job on NORMAL.
        standIn.expireTokens();

        crawler.sendCrawlerTaskMessage(message(crawler, "after-refresh"));

        assertEquals(1, queue(crawler, Queue.NORMAL).size());
        standIn.expireTokens();
        assertTrue(crawler.pollWorkQueue().isPresent(), "a poll refused for its token is made again");
        // A wrong API password makes the constructor throw, with the service's refusal as the
        // cause. The property is cleared in finally so that later crawlers use the default again.
        System.setProperty("agatha.api.password", "wrong");
        try {
            RuntimeException e = assertThrows(RuntimeException.class, PageCrawler::new);
            assertEquals("Wrong username or password", e.getCause().getMessage());
        } finally {
            System.clearProperty("agatha.api.password");
        }
    }

    @Test
    void crawlerHelpers() throws Exception {
        PageCrawler crawler = newCrawler();
        // Sets the package and the current credentials by hand, because no job was polled.
        crawler.crawlerCredentialsPackage = credentialsPackage;
        crawler.setCredentials("alice", "a-secret");

        // Ids join the current username, the id and the suffix, and a null suffix is written as
        // "null".
        assertEquals("alice/a/null", crawler.generateDataId("a", null));
        // Filter values come from the package's filters, and an unknown key gives null.
        assertEquals(List.of("main"), crawler.getFilterValues("branches").getFilterList());
        assertNull(crawler.getFilterValues("none"));
        // With the default max-years-back of 1, the oldest valid date must lie between one year
        // ago and one year ago plus a minute; before is taken first, so oldest cannot be earlier.
        Date before = new org.joda.time.DateTime().minusYears(1).toDate();
        Date oldest = crawler.getOldestValidDate();
        assertFalse(oldest.before(before));
        assertTrue(oldest.before(new org.joda.time.DateTime().minusYears(1).plusMinutes(1).toDate()));
        // A JSON round trip through the base type gets PageMessage back via the @class property,
        // and setMetadata returns that same concrete type.
        CrawlerMessage<?> parsed = crawler.getMapper().readValue(
                crawler.getMapper().writeValueAsString(message(crawler, "p")), CrawlerMessage.class);
        assertInstanceOf(PageMessage.class, parsed);
        assertSame(PageMessage.class, parsed.setMetadata(parsed.getMetadata()).getClass());
    }
}
