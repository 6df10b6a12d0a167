/*
 * Base class for crawlers that fetch over HTTP through one OkHttp client per crawler.
 * initOrUpdateClient builds the client on its first call, with an interceptor that puts an
 * Authorization header on every request; later calls only swap the credentials inside that
 * interceptor. Each successful call through getResponseAsEntity reads the body into a char array
 * capped at MAX_DOWNLOAD_BYTES and feeds the round-trip latency into an adaptive delay. ackMessage
 * then sleeps for that delay after each acknowledgement, so the pace of requests follows server
 * latency scaled by the throttle factor.
 */
package com.torrotro.agatha.crawlers;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;

import java.io.IOException;
import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpCrawler<M extends CrawlerMessage<M>> extends AbstractCrawler<OkHttpClient, M> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpCrawler.class);
    /**
     * Caps the body at this many chars, which is 200 in the MB figure logged on truncation.
     */
    private static final int MAX_DOWNLOAD_BYTES = 200000000;
    /**
     * Bounds for the adaptive delay in milliseconds, applied before the throttle factor, so the
     * actual sleep can fall outside them.
     */
    private static final int SLEEP_MS_MAX = 20000;
    private static final int SLEEP_MS_MIN = 100;
    private static final int CONCURRENCY = AgathaConfiguration.getCrawlerThreads();

    public enum AuthenticationTypes {
        AUTH_USERNAME_PASSWORD, AUTH_TOKEN;

        public boolean isTokenBased() {
            return this.equals(AUTH_TOKEN);
        }
    }

    private final AuthenticationTypes authenticationType;
    private PreAuthenticatingInterceptor authenticator;
    /**
     * Last smoothed delay in ms; it starts at 0, so the first response sets it from its own
     * latency alone.
     */
    private double oldDelay;
    /**
     * Sleep used by ackMessage; it stays 0, so there is no sleep, until a successful response has
     * been measured.
     */
    private int calculatedSleepTime;
    protected boolean autoThrottleEnabled = true;

    public AbstractHttpCrawler(String pluginId, AuthenticationTypes authenticationType) {
        super(pluginId);
        this.authenticationType = authenticationType;
    }

    @Override
    public void initOrUpdateClient() {
        // The first call creates the client. Later calls keep the same client and interceptor
        // instance and only replace the header value, so a credential change takes effect on the
        // next request without building a new client.
        if (client == null) {
            authenticator = authenticationType.isTokenBased() ? new PreAuthenticatingInterceptor(passwordOrToken) : new PreAuthenticatingInterceptor(username, passwordOrToken);
            client = createHttpClient(authenticator);
        } else {
            if (authenticationType.isTokenBased()) {
                authenticator.updateCredentials(passwordOrToken);
            } else {
                authenticator.updateCredentials(username, passwordOrToken);
            }
        }

        // Runs on every call, so an updated credentials package also refreshes the throttle factor
        // used by applyThrottleFactor.
        setThrottleFactor(crawlerCredentialsPackage.getThrottleFactor());
    }

    protected OkHttpClient createHttpClient(Interceptor authInterceptor) {
        // Reads may take up to 180 s, much longer than connect or write, so large bodies can
        // finish downloading.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .addInterceptor(authInterceptor);
        // Any exception in this block is rethrown unchecked, so createHttpClient declares no
        // checked exceptions.
        if (AgathaConfiguration.isSelfSignedCertsTrustedWhileCrawling()) {
            try {
                // Create a trust manager that does not validate certificate chains
                TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                                           String authType) throws CertificateException {
                            }

                            @Override
                            public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                                           String authType) throws CertificateException {
                            }

                            @Override
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                return new java.security.cert.X509Certificate[0];
                            }
                        }
                };

                // Install the all-trusting trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

                // Create an ssl socket factory with our all-trusting manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                clientBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
                clientBuilder.hostnameVerifier((hostname, session) -> true);
            } catch (Exception e) {
                throw new RuntimeException("Error creating HTTP client trusting all certs: " + e);
            }
        }
        return clientBuilder.build();
    }


    // -- Helper methods to get a string/characters representation of the response body from a request
    public String getResponseBody(final Request request) throws CrawlerWorkException {
        return getResponseAsEntity(request).asString();
    }

    public char[] getResponseBodyAsChars(final Request request) throws CrawlerWorkException {
        return getResponseAsEntity(request).getChars();
    }

    public ResponseEntity getResponseAsEntity(final Request request) throws CrawlerWorkException {
        try {
            // try-with-resources closes the response, and with it the body stream, on every path,
            // including the non-2xx throw.
            try (final Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new CrawlerWorkException(String.format("Error in HTTP call [%s] | Response status: %s", request, response.code()));
                }

                // Reached only for successful responses. Latency is the client-side
                // send-to-receive time in ms.
                calculateAndSetDelay(response.receivedResponseAtMillis() - response.sentRequestAtMillis(), response.isSuccessful());

                final BufferedSource source = response.body().source();
                final Reader charReader = response.body().charStream();
                final char[] out;

                // request() returns true only if at least MAX_DOWNLOAD_BYTES bytes can be
                // buffered, meaning the body is at least that large. Otherwise the source was
                // exhausted, so its buffer holds the whole body.
                if (source.request(MAX_DOWNLOAD_BYTES)) {
                    logger.warn("Response body is bigger than max allowed size, truncating to {}MBs..", MAX_DOWNLOAD_BYTES / 1000000);
                    char[] buffer = new char[MAX_DOWNLOAD_BYTES];
                    // read() returns -1 at end of stream. Math.max turns that into an empty array,
                    // and copyOf trims the buffer to the number of chars actually read.
                    out = Arrays.copyOf(buffer, Math.max(0, charReader.read(buffer, 0, MAX_DOWNLOAD_BYTES)));
                } else {
                    // Sized by byte count. A decoded text never has more chars than bytes, so the
                    // whole body fits.
                    char[] buffer = new char[(int) source.buffer().size()];
                    out = Arrays.copyOf(buffer, Math.max(0, charReader.read(buffer)));
                }

                return new ResponseEntity(out, response.headers());
            }
        } catch (IOException | ArithmeticException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * The delay rises at once to the latency share per thread but falls only halfway toward it per
     * call. With 4 threads and 800 ms latency, target = 200 and old 0 averages to 100, so max
     * gives 200. Had old been 1000, the average 600 wins. The result is then clamped to [100,
     * 20000], and a throttle factor of 1.5 turns 200 into a 300 ms sleep.
     */
    private void calculateAndSetDelay(final long latency, final boolean isSuccess) {
        double targetDelay = (double) latency / CONCURRENCY;
        double newDelay = ((oldDelay + targetDelay) / 2);
        newDelay = Math.max(targetDelay, newDelay);
        newDelay = Math.min(Math.max(SLEEP_MS_MIN, newDelay), SLEEP_MS_MAX);

        if (isSuccess || (newDelay > oldDelay)) {
            oldDelay = newDelay;
            calculatedSleepTime = Math.toIntExact(Math.round(applyThrottleFactor(newDelay)));
        }
    }

    private double applyThrottleFactor(final double time) {
        // throttleFactor is the inherited value set in initOrUpdateClient. A factor of 0 yields a
        // sleep of 0, which disables sleeping.
        return (time * throttleFactor);
    }

    @Override
    protected void ackMessage(String messageId, String tenantId, String pluginId, String networkId) {
        // The message is acknowledged before the sleep, so the pause delays only the next piece of
        // work.
        super.ackMessage(messageId, tenantId, pluginId, networkId);

        if (autoThrottleEnabled && (calculatedSleepTime != 0)) {
            try {
                logger.info("[Auto-Throttle Mode] Sleeping for {}ms", calculatedSleepTime);
                Thread.sleep(calculatedSleepTime);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                logger.error("Thread interrupted", e);
            }
        }
    }

    public static class PreAuthenticatingInterceptor implements Interceptor {
        /**
         * Full header value: Basic-encoded user and password, or the token exactly as given with
         * no scheme prefix added.
         */
        private String authHeader;

        public PreAuthenticatingInterceptor(final String user, final String password) {
            authHeader = Credentials.basic(user, password);
        }

        public PreAuthenticatingInterceptor(final String token) {
            authHeader = token;
        }

        public void updateCredentials(final String user, final String password) {
            authHeader = Credentials.basic(user, password);
        }

        public void updateCredentials(final String token) {
            authHeader = token;
        }

        @Override
        public Response intercept(@Nonnull Chain chain) throws IOException {
            // header() replaces any Authorization header already on the request rather than adding
            // a second one.
            final Request preAuthRequest = chain.request().newBuilder().header("Authorization", authHeader).build();

            return chain.proceed(preAuthRequest);
        }
    }
}
