/*
 * Shared fixtures for the crawler tests. Once per test class they start a local HTTP server that
 * answers every path and an IngestionStandIn service that holds queues and stored artefacts. They
 * then point the crawler configuration at both through system properties, before any test builds a
 * crawler. The helpers build crawlers with a fresh tenant, build and seed page jobs, read queues
 * and stored data back, and drive loops. stopServers shuts both servers down after the class's
 * tests.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.agatha.crawlers.exceptions.CrawlerDelayWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.shared.grpc.services.DataSourceType;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;
import com.torrotro.agatha.example.PageCrawler;
import com.torrotro.agatha.example.PageMessage;
import com.torrotro.agatha.stubs.IngestionStandIn;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** The stand-in ingestion service and a local HTTP server, for the example crawler plug-in. */
abstract class CrawlerTestSupport {
    static final String PLUGIN = "example";
    static final String NETWORK = "local";
    static IngestionStandIn standIn;
    static HttpServer http;
    /**
     * Authorization header of the latest HTTP request; volatile because the server's handler
     * thread writes it while a test thread may read it.
     */
    static volatile String lastAuthorization;
    static CrawlerCredentialsPackage credentialsPackage;

    @BeforeAll
    static void startServers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the endpoint.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = ("page " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Page", "yes");
            // Each path gets "page " plus the path, with a 404 status only for /missing, which the
            // retry test relies on.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Two username/password credentials, so rotation from job to job can be seen, and one
        // filter key for the helper test. The endpoint ends in "/", so PageCrawler's appended
        // paths stay single-slashed.
        credentialsPackage = CrawlerCredentialsPackage.newBuilder()
                .setEndpoint("http://127.0.0.1:" + http.getAddress().getPort() + "/")
                .addCredentials(CrawlerCredentials.newBuilder().setUsername("alice").setPassword("a-secret"))
                .addCredentials(CrawlerCredentials.newBuilder().setUsername("bob").setPassword("b-secret"))
                .putFilters("branches", CrawlerFilters.newBuilder().addFilter("main").build())
                .build();
        standIn = new IngestionStandIn(credentialsPackage, 60000);
        // start(0) returns the port actually bound, which the crawlers then read as the ingestion
        // port.
        System.setProperty("agatha.ingestion.port", String.valueOf(standIn.start(0)));
        System.setProperty("agatha.ingestion.trust-self-signed", "true");
        // A zero crawler sleep keeps single loops in the tests from waiting.
        System.setProperty("agatha.crawler.sleep-ms", "0");
    }

    @AfterAll
    static void stopServers() {
        standIn.stop();
        http.stop(0);
    }

    /** A crawler with a tenant of its own, so that each test has its own queues. */
    static <T extends AbstractCrawler<?, ?>> T newCrawler(Supplier<T> crawler) {
        // Set before get(), so the crawler built next takes this tenant, and each crawler's queues
        // are kept apart from other tests'.
        System.setProperty("agatha.tenant-id", UUID.randomUUID().toString());
        return crawler.get();
    }

    static PageCrawler newCrawler() {
        return newCrawler(PageCrawler::new);
    }

    static PageMessage message(AbstractCrawler<?, ?> crawler, String path) {
        PageMessage message = new PageMessage();
        message.setTenantId(crawler.tenantId);
        message.setPluginId(PLUGIN);
        CrawlerMessage.DataSourceDetails details = new CrawlerMessage.DataSourceDetails();
        // The data source id equals the tenant id, which is why stored artefacts are looked up
        // with the tenant id given twice.
        details.setDataSourceId(crawler.tenantId);
        details.setNetworkId(NETWORK);
        message.setDataSourceDetails(details);
        message.setPath(path);
        return message;
    }

    static void seed(AbstractCrawler<?, ?> crawler, Queue queue, Object message) throws JsonProcessingException {
        // Strings are pushed as they are, so tests can seed text that is no valid job. Other
        // objects are written as JSON with the crawler's mapper, including the @class property.
        standIn.push(crawler.tenantId, PLUGIN, NETWORK, queue,
                message instanceof String ? (String) message : crawler.getMapper().writeValueAsString(message));
    }

    static List<String> queue(AbstractCrawler<?, ?> crawler, Queue queue) {
        return standIn.messages(crawler.tenantId, PLUGIN, NETWORK, queue);
    }

    /** The body of a page that the example crawler pushed. */
    static String body(AbstractCrawler<?, ?> crawler, String artefactId) throws JsonProcessingException {
        return crawler.getMapper().readTree(
                standIn.stored(crawler.tenantId, PLUGIN, crawler.tenantId, DataSourceType.GENERIC, artefactId).getData()).get("body").asText();
    }

    static PageMessage read(AbstractCrawler<?, ?> crawler, String json) throws JsonProcessingException {
        // Reads through the base type so that the @class property picks PageMessage; JSON naming
        // another class would fail the cast.
        return (PageMessage) crawler.getMapper().readValue(json, CrawlerMessage.class);
    }

    /** Runs a loop for each queue, as many times as given. */
    static void loop(AbstractCrawler<?, ?> crawler, int rounds) {
        // Three single loops per round, matching the three work queues the loop test sees crawled
        // or skipped in turn.
        for (int i = 0; i < rounds * 3; i++) {
            crawler.executeSingleLoop();
        }
    }

    /** A crawler whose source always asks it to wait. */
    static class RateLimitedCrawler extends PageCrawler implements RateLimitApplicable {
        /**
         * An unbounded cache with no expiry, so a blocked credential stays there for the life of
         * the crawler unless it is removed.
         */
        final Cache<CrawlerCredentials, Boolean> blocked = CacheBuilder.newBuilder().build();

        @Override
        protected CrawlerJobResult crawlItem(CrawlerJobWrapper<PageMessage> crawlerJob) {
            // Never fetches; every job goes straight to the base class's handling with a delay
            // exception.
            return handleCrawlerException(crawlerJob, new CrawlerDelayWorkException("429 Too Many Requests"));
        }

        @Override
        public long waitDurationForRateLimit() {
            return 1;
        }

        @Override
        public Cache<CrawlerCredentials, Boolean> getBlockedCredentials() {
            return blocked;
        }
    }
}
