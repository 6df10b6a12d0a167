/*
 * Checks the HTTP helpers of AbstractHttpCrawler and the JSON form of CrawlerDataWrapper.
 * httpCrawler builds a crawler against the shared credentials package and its endpoint, get forms
 * requests to that endpoint, and the assertions read lastAuthorization to see which Authorization
 * header the crawler sent.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerDataWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.example.PageMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.ProbeResultMetadata;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.Request;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpAndDataTest extends CrawlerTestSupport {

    /**
     * Both abstract methods return null because these tests call only the HTTP helpers and never
     * crawl or probe.
     */
    private static AbstractHttpCrawler<PageMessage> httpCrawler(AbstractHttpCrawler.AuthenticationTypes type, String user, String secret) {
        AbstractHttpCrawler<PageMessage> crawler = newCrawler(() -> new AbstractHttpCrawler<PageMessage>(PLUGIN, type) {
            @Override
            protected CrawlerJobResult crawlItem(CrawlerJobWrapper<PageMessage> crawlerJob) {
                return null;
            }

            @Override
            protected ProbeResultMetadata.Builder probe(CrawlerJobWrapper<PageMessage> crawlerJob) {
                return null;
            }
        });
        // The package is assigned and the credentials are set before initOrUpdateClient, and the
        // test later repeats setCredentials and initOrUpdateClient to switch users.
        crawler.crawlerCredentialsPackage = credentialsPackage;
        crawler.setCredentials(user, secret);
        crawler.initOrUpdateClient();
        return crawler;
    }

    /**
     * The path is appended to the endpoint as given, with no slash added.
     */
    private static Request get(String path) {
        return new Request.Builder().url(credentialsPackage.getEndpoint() + path).build();
    }

    @Test
    void preAuthenticationAndResponses() throws Exception {
        AbstractHttpCrawler<PageMessage> crawler = httpCrawler(AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD, "alice", "a-secret");

        // The non-ASCII path "é" should come back unchanged in the body "page /é".
        assertEquals("page /é", crawler.getResponseBody(get("é")));
        // Credentials.basic gives "Basic " followed by the Base64 of "alice:a-secret".
        assertEquals(Credentials.basic("alice", "a-secret"), lastAuthorization);
        // Only after this second initOrUpdateClient is bob's header expected on the next request.
        crawler.setCredentials("bob", "b-secret");
        crawler.initOrUpdateClient();
        assertArrayEquals("page /two".toCharArray(), crawler.getResponseBodyAsChars(get("two")));
        assertEquals(Credentials.basic("bob", "b-secret"), lastAuthorization);
        ResponseEntity entity = crawler.getResponseAsEntity(get("three"));
        assertEquals("page /three", entity.asString());
        assertEquals("yes", entity.getHeaders().get("X-Page"));
        // A missing page must raise CrawlerWorkException with the status 404 in its message.
        CrawlerWorkException e = assertThrows(CrawlerWorkException.class, () -> crawler.getResponseBody(get("missing")));
        assertTrue(e.getMessage().contains("404"));

        // With AUTH_TOKEN the secret is expected verbatim as the header, so "Bearer t1" carries
        // its own prefix.
        AbstractHttpCrawler<PageMessage> tokenCrawler = httpCrawler(AbstractHttpCrawler.AuthenticationTypes.AUTH_TOKEN, "alice", "Bearer t1");
        tokenCrawler.getResponseBody(get("token"));
        assertEquals("Bearer t1", lastAuthorization);
    }

    @Test
    void dataWrapperJson() throws Exception {
        CrawlerDataWrapper data = CrawlerDataWrapper.forType("page")
                .setValue("raw", "{\"a\":1}".getBytes(StandardCharsets.UTF_8))
                .setValue("chars", "c\"d".toCharArray())
                .setValue("list", List.of("x", 2))
                .setValue("other", Map.of("k", 3));

        ObjectMapper mapper = new ObjectMapper();
        Map<?, ?> json = mapper.readValue(mapper.writeValueAsString(data), Map.class);

        // The raw bytes are expected as nested JSON ({"a":1}), not as a string, while the chars
        // come back as a string with the quote intact, and "type" holds the forType value.
        assertEquals(Map.of("type", "page", "raw", Map.of("a", 1), "chars", "c\"d",
                "list", List.of("x", 2), "other", Map.of("k", 3)), json);
    }
}
