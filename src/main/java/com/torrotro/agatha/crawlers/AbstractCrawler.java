/*
 * Runs a crawler worker loop against an ingestion service over gRPC. The constructor opens a TLS
 * channel and authenticates, and run() then keeps polling one of three work queues in rotation.
 * Each polled message is parsed from JSON into a job, a credential is picked from the job's
 * package, and the job goes to the subclass's crawlItem or probe. Results are acknowledged,
 * rescheduled on the retry queue with a delay, or sent to the dead-letter queue once failures pass
 * the configured limit. Subclasses push crawled data through the send methods, which attach dedupe
 * metadata and report whether crawling should continue. The active queue, the credential index and
 * the retry delay are instance state kept across loop passes.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerAuthenticationException;
import com.torrotro.agatha.crawlers.exceptions.CrawlerDelayWorkException;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.BaseProbeMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobMetadata;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.shared.grpc.security.JwtCallCredential;
import com.torrotro.agatha.shared.grpc.services.DataSourceType;
import com.torrotro.agatha.shared.grpc.services.ingest.AckCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.CheckWhichUMArtefactsAreKnownRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerData;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerProbeResult;
import com.torrotro.agatha.shared.grpc.services.ingest.DedupeMetadata;
import com.torrotro.agatha.shared.grpc.services.ingest.KnownArtefactRequestDescription;
import com.torrotro.agatha.shared.grpc.services.ingest.KnownArtefactResponseDescription;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.ProbeResultMetadata;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushMultipleCrawlerUMDataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushMultipleCrawlerUMDataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushProbeUMStatusRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NegotiationType;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Description of an Agatha crawler.
 *
 * <p>The implementing classes are individual implementations of crawlers.
 */
public abstract class AbstractCrawler<C, M extends CrawlerMessage<M>> implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCrawler.class);

    private final String pluginId;
    /**
     * Cleared by stop(); run() checks it only before each pass, so the loop ends after the current
     * poll-and-process pass has finished.
     */
    protected final AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Raised only while handleRateLimit sleeps because none of the job's credentials is usable any
     * more, and lowered after that sleep.
     */
    protected final AtomicBoolean shouldBlockAllThreads = new AtomicBoolean(false);
    /**
     * Maximum number of characters per streamed chunk when data is pushed in chunks. A
     * 4,500,000-character JSON string goes out as three requests of 2,000,000, 2,000,000 and
     * 500,000 characters.
     */
    protected final static int CHUNK_SIZE = 2000000;
    protected final String tenantId;
    /**
     * A single instance is attached to both ingestion stubs, and refreshAuthToken replaces its JWT
     * in place, so the stubs built in setupGrpcChannel need no rebuilding after a refresh. It
     * starts with an empty token until the first authentication.
     */
    protected JwtCallCredential callCredentials = new JwtCallCredential("");
    /**
     * Position of the next credential to use in the current job's list. It persists across jobs,
     * and switchCredentials wraps it to 0 when it reaches or passes the list size.
     */
    protected int currentCredentialsIndex;

    /**
     * Used both to parse polled messages and to serialize everything pushed, so the settings from
     * createMapper apply in both directions.
     */
    protected final ObjectMapper mapper = createMapper();
    /**
     * Read once from configuration; getOldestValidDate subtracts this many years from the current
     * date.
     */
    protected final int yearsBack;

    protected CrawlerEndpointServiceGrpc.CrawlerEndpointServiceBlockingStub ingestionEndpoint;
    protected CrawlerEndpointServiceGrpc.CrawlerEndpointServiceStub asyncIngestionEndpoint;
    protected AuthenticationEndpointServiceGrpc.AuthenticationEndpointServiceBlockingStub authenticationEndpoint;
    protected ManagedChannel grpcChannel;
    /**
     * Pause in milliseconds that sleep() applies when a whole queue rotation returned no message.
     */
    protected int sleepMs;
    /**
     * Minutes added to the current time to compute when a failed message becomes eligible again on
     * the retry queue.
     */
    protected int retryDelayMin;

    /**
     * Built by the subclass in initOrUpdateClient from endpoint, username and passwordOrToken.
     */
    protected C client;
    /**
     * Holds the credentials, endpoint and filters of the job being handled. It is replaced at the
     * start of each job and read by getFilterValues.
     */
    protected CrawlerCredentialsPackage crawlerCredentialsPackage;
    protected URL endpoint;
    protected String username;
    protected String networkId;
    protected String passwordOrToken;
    protected double throttleFactor = 1.0;
    /**
     * Queue of the most recent poll. ackMessage reads it, so it must still name the message's
     * source queue when a job is acknowledged. It starts at PRIORITY, so the first poll goes to
     * NORMAL.
     */
    protected Queue activeQueue = Queue.PRIORITY;
    /**
     * Set true when rotation leaves PRIORITY and reset whenever a poll returns a message. If it is
     * still true at the next departure from PRIORITY, a full cycle yielded nothing and the thread
     * sleeps.
     */
    private boolean noMessagesInQueues;
    /**
     * Holds the earliest delay of a message scheduled for retry, or the delay of a retry message
     * seen too early. While the current time is before it, rotation skips the RETRIES queue.
     */
    protected Date retryQueueDelayedUntil;

    /**
     * Pairs an artefact's version with its payload for sendMultipleCrawledDataAndDecideToContinue,
     * where the map key is the artefact ID.
     */
    public static class VersionAndData<D> {
        private String version;
        private D data;

        public VersionAndData(String version, D data) {
            this.version = version;
            this.data = data;
        }

        public String getVersion() {
            return version;
        }

        public D getData() {
            return data;
        }
    }

    /**
     * Status strings written into the crawlerStatus field of push requests; only OK is sent by the
     * code here.
     */
    enum CrawlerStatus {
        OK("OK"),
        ERROR("ERROR");
        String value;

        CrawlerStatus(String value) {
            this.value = value;
        }
    }

    /**
     * Reads network, tenant, history depth, sleep time and retry delay from configuration, then
     * opens the channel and authenticates. setupGrpcChannel runs here before any subclass
     * constructor body, and an authentication failure surfaces from the constructor as a
     * RuntimeException.
     */
    public AbstractCrawler(String pluginId) {
        this.pluginId = pluginId;
        this.networkId = AgathaConfiguration.getNetworkId();
        this.tenantId = AgathaConfiguration.getTenantId();
        this.yearsBack = AgathaConfiguration.getCrawlMaxYearsBack();
        this.sleepMs = AgathaConfiguration.getCrawlerSleepMs();
        this.retryDelayMin = AgathaConfiguration.getCrawlerRetryDelayMin();
        setupGrpcChannel();
    }

    /**
     * True when the concrete crawler implements RateLimitApplicable; only then is a delay
     * exception handled as a rate limit.
     */
    private boolean isRateLimitApplicable() {
        return this instanceof RateLimitApplicable;
    }

    /**
     * Unknown JSON properties are ignored, so messages carrying extra fields still parse. The
     * protobuf module lets protobuf types inside messages be read and written as JSON.
     */
    protected ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new ProtobufModule());
        return mapper;
    }

    /**
     * Does nothing if a channel already exists. Otherwise it builds a TLS channel to the
     * configured ingestion host and port and authenticates on it. Only then does it create the
     * ingestion stubs, which carry the shared call credentials.
     */
    protected void setupGrpcChannel() {
        if (grpcChannel == null) {

            NettyChannelBuilder channelBuilder =
                    NettyChannelBuilder.forAddress(
                                    AgathaConfiguration.getIngestionHost(),
                                    AgathaConfiguration.getIngestionPort())
                            .negotiationType(NegotiationType.TLS);

            // When self-signed certificates are configured as trusted, the client uses a trust
            // manager that accepts any server certificate chain without verification. Otherwise
            // GrpcSslContexts' default trust setup is used.
            if (AgathaConfiguration.isSelfSignedCertsTrusted()) {
                try {
                    SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();
                    sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
                    channelBuilder.sslContext(sslContextBuilder.build());
                } catch (SSLException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();
                    channelBuilder.sslContext(sslContextBuilder.build());
                } catch (SSLException e) {
                    throw new RuntimeException(e);
                }
            }

            grpcChannel = channelBuilder.build();

            // The authentication stub carries no call credentials and has to exist before
            // refreshAuthToken, which is called next.
            authenticationEndpoint =
                    AuthenticationEndpointServiceGrpc.newBlockingStub(grpcChannel);

            try {
                refreshAuthToken();
            } catch (CrawlerAuthenticationException e) {
                throw new RuntimeException(e);
            }

            // Both stubs attach callCredentials to every call, so a token refreshed later applies
            // to calls through either of them.
            ingestionEndpoint =
                    CrawlerEndpointServiceGrpc.newBlockingStub(grpcChannel)
                            .withCallCredentials(callCredentials);
            asyncIngestionEndpoint = CrawlerEndpointServiceGrpc.newStub(grpcChannel)
                    .withCallCredentials(callCredentials);

        }
    }

    public void setCredentials(String username, String passwordOrToken) {
        this.username = username;
        this.passwordOrToken = passwordOrToken;
    }

    public void setThrottleFactor(double throttleFactor) {
        this.throttleFactor = throttleFactor;
    }

    /**
     * Restores the interrupt flag instead of swallowing it, so code further up can still see the
     * interruption.
     */
    protected void sleep() {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Exception while trying to sleep: {}", e);
        }
    }

    /**
     * Round-robin choice: uses the credential at the current index, then advances the index. With
     * three credentials and the index at 3, the index wraps to 0, credential 0 is used and the
     * index becomes 1. Expects a non-empty list; handleValidMessage rejects empty ones before
     * calling this.
     */
    protected void switchCredentials(List<CrawlerCredentials> credentialsList)
            throws CrawlerWorkException {
        currentCredentialsIndex =
                (currentCredentialsIndex >= credentialsList.size())
                        ? 0
                        : currentCredentialsIndex;
        CrawlerCredentials credentials = credentialsList.get(currentCredentialsIndex);
        setCredentials(credentials.getUsername(), credentials.getPassword());
        currentCredentialsIndex++;
    }

    /**
     * A delay exception from a rate-limited crawler becomes a requeue. Any other exception becomes
     * a failed result carrying the exception's message.
     */
    protected CrawlerJobResult handleCrawlerException(CrawlerJobWrapper<M> crawlerJob, CrawlerWorkException e) {

        if (isRateLimitException(e)) {
            return handleRateLimit(crawlerJob,e);
        }

        return CrawlerJobResult.fail(e.getMessage());

    }

    /**
     * Both conditions are needed, because handleRateLimit and getAvailableCredentialsStream cast
     * this crawler to RateLimitApplicable.
     */
    private boolean isRateLimitException(CrawlerWorkException e) {
        return (e instanceof CrawlerDelayWorkException && isRateLimitApplicable());
    }

    /**
     * Blocks the current username and password in the crawler's blocked-credentials cache, puts
     * the job's message back on the active queue and acknowledges the original. It returns null so
     * execute neither acknowledges nor retries a second time. If an interruption or a failed
     * requeue is caught, it falls through to a failed result instead.
     */
    private CrawlerJobResult handleRateLimit(CrawlerJobWrapper<M> crawlerJob, CrawlerWorkException e) {
        try {
            RateLimitApplicable rateLimitApplicable = (RateLimitApplicable)this;
            logger.warn(
                    "{} rate limit reached, blocking current credentials [user - {}] until rate limit timeout ({} ms)..",
                    this.getClass().getSimpleName(),
                    this.username,
                    rateLimitApplicable.waitDurationForRateLimit());
            rateLimitApplicable.getBlockedCredentials().put(CrawlerCredentials.newBuilder()
                    .setUsername(this.username)
                    .setPassword(this.passwordOrToken)
                    .build(), true);
            // Requeueing before the ack means the message already sits on a queue when the
            // original is acknowledged.
            this.sendCrawlerTaskMessage(crawlerJob.getMessage(), this.activeQueue);

            ackMessage(crawlerJob);

            // If the block just added leaves none of the job's credentials usable, this thread
            // waits out the rate-limit duration before polling again. shouldBlockAllThreads stays
            // raised for the length of that wait.
            if (getAvailableCredentialsStream(crawlerJob.getCredentialsPackage().getCredentialsList()).count() == 0) {
                logger.warn("No credentials left to use, sleeping thread for {} ms..", rateLimitApplicable.waitDurationForRateLimit());
                shouldBlockAllThreads.set(true);
                Thread.sleep(rateLimitApplicable.waitDurationForRateLimit());
                shouldBlockAllThreads.set(false);
            }

            return null;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            logger.warn("Exception while trying to sleep: {}", ie);
        } catch (CrawlerWorkException we) {
            logger.error("Exception while sending task[{}] to queue: {}", crawlerJob.getMessage(), we);
        }
        return CrawlerJobResult.fail(e.getMessage());
    }

    /**
     * Keeps the credentials that are not in the blocked cache; getIfPresent returning null means
     * not blocked. The cast runs immediately and throws ClassCastException if this crawler does
     * not implement RateLimitApplicable.
     */
    protected Stream<CrawlerCredentials> getAvailableCredentialsStream(List<CrawlerCredentials> credentialsList) {
        RateLimitApplicable rateLimitApplicable = (RateLimitApplicable)this;
        return credentialsList.stream().filter(
                c -> rateLimitApplicable.getBlockedCredentials().getIfPresent(c) == null
        );
    }

    /**
     * Loops until stop() clears isRunning, then shuts down the gRPC channel. The MDC entry tags
     * this thread's log lines with its name until execute replaces it with a job-specific one.
     */
    @Override
    public void run() {
        MDC.put("crawlerName", Thread.currentThread().getName());
        while (isRunning.get()) {
            executeSingleLoop();
        }
        shutdown();
    }

    /**
     * One pass: poll the next queue in rotation, turn the response into a job and process it.
     * Every exception is logged and dropped here so one bad job never ends the run loop. The job
     * appears in the log only if parsing had already produced it.
     */
    protected void executeSingleLoop() {
        try {
            Optional<CrawlerJobWrapper<M>> crawlerJob = Optional.empty();
            try {
                Optional<PollCrawlerUMMessageResponse> pollResponse = pollWorkQueue();
                if (pollResponse.isPresent()) {
                    crawlerJob =
                            handlePollResponse(
                                    pollResponse.get());
                    if (crawlerJob.isPresent()) {
                        handleValidMessage(crawlerJob.get());
                    }
                }
            } catch (CrawlerWorkException e) {
                if (crawlerJob.isPresent()) {
                    logger.error("Error while processing job [{}]: {}", crawlerJob.get(), e);
                } else {
                    logger.error("Severe error: {}", e);
                }
            }
        } catch (Exception e) {
            logger.error("Uncatched exception: [{}]", e);
        }
    }

    /**
     * Order matters: the credentials package and endpoint must be set and a credential chosen
     * before initOrUpdateClient, which builds the client from them. An empty credential list or a
     * malformed endpoint URL ends the job with a CrawlerWorkException, and nothing here
     * acknowledges, retries or buries it.
     */
    private void handleValidMessage(CrawlerJobWrapper<M> crawlerJob) throws CrawlerWorkException {
        crawlerCredentialsPackage = crawlerJob.getCredentialsPackage();
        if (crawlerCredentialsPackage.getCredentialsList().isEmpty()) {
            throw new CrawlerWorkException("Crawler credentials wrapper doesn't include any credentials!");
        }
        try {
            endpoint = new URL(crawlerCredentialsPackage.getEndpoint());
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
        switchCredentials(crawlerCredentialsPackage.getCredentialsList());
        initOrUpdateClient();
        execute(crawlerJob);
    }

    /**
     * Widens the log context with tenant, plugin, network and data source, so every line of this
     * job carries them. Probe messages go to handleProbeMessage and all others to the subclass's
     * crawlItem. A null result means the job was already resolved, by a rate-limit requeue or by a
     * re-run after a token refresh, so nothing more is sent.
     */
    protected void execute(CrawlerJobWrapper<M> crawlerJob) throws CrawlerWorkException {
        MDC.put("crawlerName", Thread.currentThread().getName() + "-" + tenantId + "-" + pluginId + "-" + networkId + "-" + crawlerJob.getMessage().getDataSourceDetails().getDataSourceId());
        CrawlerJobResult jobResult;
        if (crawlerJob.getMessage() instanceof BaseProbeMessage) {
            jobResult = handleProbeMessage(crawlerJob);
        } else {
            jobResult = this.crawlItem(crawlerJob);
        }

        if (jobResult == null) {
            return;
        }

        if (jobResult.isSuccess()) {
            successJobResult(crawlerJob);
        } else {
            failureJobResult(crawlerJob, jobResult);
        }
    }

    /**
     * On a gRPC status error, refreshes the token once and repeats retryOrBuryMessage once; an
     * error on the second attempt propagates to the caller.
     */
    private void failureJobResult(CrawlerJobWrapper<M> crawlerJob, CrawlerJobResult jobResult) throws CrawlerWorkException {
        try {
            retryOrBuryMessage(crawlerJob, jobResult.getErrorMessage());
        } catch (StatusRuntimeException e) {
            logger.warn("Got unauthorized, refreshing token..");
            try {
                refreshAuthToken();
            } catch (CrawlerAuthenticationException e1) {
                throw new CrawlerWorkException(e1);
            }
            retryOrBuryMessage(crawlerJob, jobResult.getErrorMessage());
        }
    }

    /**
     * Acknowledges a successful job. A gRPC status error triggers one token refresh and one
     * repeated ack.
     */
    private void successJobResult(CrawlerJobWrapper<M> crawlerJob) throws CrawlerWorkException {
        try {
            ackMessage(crawlerJob);
        } catch (StatusRuntimeException e) {
            logger.warn("Got unauthorized, refreshing token..");
            try {
                refreshAuthToken();
            } catch (CrawlerAuthenticationException e1) {
                throw new CrawlerWorkException(e1);
            }
            ackMessage(crawlerJob);
        }
    }

    /**
     * Probes once per credential, rotating after each probe. With three credentials and the index
     * starting at 0, handleValidMessage leaves credential 0 active, so this probes credentials 0,
     * 1 and 2 and ends with credential 0 active again. All results then go to the ingestion
     * service in one status push under the probe's ID.
     */
    private CrawlerJobResult handleProbeMessage(CrawlerJobWrapper<M> crawlerJob)
            throws CrawlerWorkException {
        CrawlerProbeResult.Builder probeResultsBuilder = CrawlerProbeResult.newBuilder();

        for (int i = 0; i < crawlerJob.getCredentialsPackage().getCredentialsList().size(); i++) {
            probeResultsBuilder.addResults(
                    this.probe(crawlerJob)
            );

            switchCredentials(crawlerJob.getCredentialsPackage().getCredentialsList());
            initOrUpdateClient();
        }

        try {
            ingestionEndpoint.pushProbeUMStatus(
                    PushProbeUMStatusRequest.newBuilder()
                            .setTenantId(crawlerJob.getTenantId())
                            .setProbeId(((BaseProbeMessage) crawlerJob.getMessage()).getProbeId())
                            .setProbeStatus(probeResultsBuilder)
                            .setPluginId(pluginId)
                            .setDataSourceId(
                                    crawlerJob.getMessage().getDataSourceDetails().getDataSourceId())
                            .build());
            return CrawlerJobResult.success();
        } catch (StatusRuntimeException e) {
            // On an expired token the whole job is executed again after the refresh, so every
            // credential is probed again. Returning null tells the outer execute that this inner
            // run already handled the result.
            if (e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                logger.warn("Got unauthorized, refreshing token..");
                try {
                    refreshAuthToken();
                } catch (CrawlerAuthenticationException e1) {
                    throw new CrawlerWorkException(e1);
                }
                this.execute(crawlerJob);
                return null;
            } else {
                throw new CrawlerWorkException(e);
            }
        }
    }

    /**
     * A message whose metadata counts more failures than the configured maximum goes to the
     * dead-letter queue. Otherwise it is rescheduled on the retry queue with its failure count
     * raised by one. With a maximum of 3, a message with 3 recorded failures is retried and pushed
     * with 4, and on its next failure it is buried.
     */
    protected void retryOrBuryMessage(CrawlerJobWrapper<M> crawlerJob, String errorMessage) throws CrawlerWorkException {
        try {
            if (crawlerJob.getMessage().getMetadata().getFailures() > AgathaConfiguration.getCrawlerMaxRetry()) {
                logger.error("Error while processing job, too much failures, sending to DLQ [{}]: {}", crawlerJob.getMessage(), errorMessage);
                buryMessage(crawlerJob);
            } else {
                logger.error(
                        "Error while processing job, failure count did not exceed threshold, sending to retry queue [{}]: {}",
                        crawlerJob.getMessage(),
                        errorMessage);

                // The message becomes eligible again retryDelayMin minutes from now; with 10
                // minutes, a failure at 12:00 becomes eligible at 12:10.
                Date delayUntil = new DateTime(new Date())
                        .plusMinutes(this.retryDelayMin)
                        .toDate();
                scheduleRetryForMessage(
                        crawlerJob,
                        errorMessage,
                        delayUntil);

                // Keeps the earliest pending delay, so rotation resumes polling RETRIES as soon as
                // any scheduled message could be due.
                if (this.retryQueueDelayedUntil == null || delayUntil.before(this.retryQueueDelayedUntil)) {
                    this.retryQueueDelayedUntil = delayUntil;
                }

            }
        } catch (JsonProcessingException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Rotates from PRIORITY to NORMAL to RETRIES and back to PRIORITY, going straight from NORMAL
     * to PRIORITY while retryQueueDelayedUntil lies in the future. Because pollWorkQueue advances
     * before polling, each poll targets the queue after the previous poll's.
     */
    protected void switchActiveQueue() {
        switch (activeQueue) {
            case PRIORITY:
                activeQueue = Queue.NORMAL;
                if(this.noMessagesInQueues) {
                    logger.debug("No message in queue [{}], sleeping for {}ms..", activeQueue, sleepMs);
                    this.sleep();
                }
                // Marks the start of a new cycle; any poll that returns a message clears it before
                // the rotation comes back here.
                this.noMessagesInQueues = true;
                break;
            case NORMAL:
                // Skip the retry queue while its messages are still delayed
                activeQueue = retryQueueDelayedUntil != null && new Date().before(retryQueueDelayedUntil)
                        ? Queue.PRIORITY
                        : Queue.RETRIES;
                break;
            case RETRIES:
                activeQueue = Queue.PRIORITY;
                break;
            default:
                // Reached only for a Queue value outside the three rotated ones, such as DLQ.
                throw new RuntimeException("Active queue shouldn't be " + activeQueue + " in any circumstance!");
        }
    }

    /**
     * Authenticates with the default API account from configuration, not with the crawler's own
     * credentials. The returned token goes into the shared call credentials, so later calls on
     * both ingestion stubs send it. A negative answer raises CrawlerAuthenticationException with
     * the cause the service gave.
     */
    protected void refreshAuthToken() throws CrawlerAuthenticationException {
        AuthenticationResponse response = authenticationEndpoint.authenticate(
                AuthenticationRequest.newBuilder()
                        .setUsername(AgathaConfiguration.getDefaultApiUsername())
                        .setPassword(AgathaConfiguration.getDefaultApiPassword())
                        .build());
        if (!response.getIsAuthenticated()) {
            throw new CrawlerAuthenticationException(response.getCause());
        }
        logger.info("Authenticated successfully");
        callCredentials.setJwt(response.getToken());
    }

    /**
     * Advances the queue rotation, then polls that queue. A response is returned even when it
     * holds no message; handlePollResponse checks for one. On an unauthenticated error it
     * refreshes the token and calls itself, which advances the rotation once more, so the second
     * attempt polls the following queue. Other errors are logged and give an empty result.
     */
    protected Optional<PollCrawlerUMMessageResponse> pollWorkQueue() {
        switchActiveQueue();
        try {
            logger.debug("Polling {} queue for messages..", activeQueue.name());
            PollCrawlerUMMessageRequest pollRequest =
                    PollCrawlerUMMessageRequest.newBuilder()
                            .setQueue(activeQueue)
                            .setPluginId(pluginId)
                            .setNetworkId(networkId)
                            .setTenantId(tenantId)
                            .build();
            PollCrawlerUMMessageResponse response = ingestionEndpoint.pollUMMessage(pollRequest);
            if(response.hasMessage()) {
                this.noMessagesInQueues = false;
            }
            return Optional.of(response);
        } catch (StatusRuntimeException e) {
            if (e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                logger.warn("Got unauthorized, refreshing token..");
                try {
                    refreshAuthToken();
                } catch (CrawlerAuthenticationException e1) {
                    logger.error("Authentication error: {}", e1);
                    return Optional.empty();
                }
                return pollWorkQueue();
            } else {
                logger.error("Error in GRPC call [Queue: {}]: {}", activeQueue, e);
            }
        }
        return Optional.empty();
    }

    protected Optional<CrawlerJobWrapper<M>> handlePollResponse(PollCrawlerUMMessageResponse pollWrapper)
            throws CrawlerWorkException {
        // Empty or unparsable JSON cannot become a job, so the raw payload is sent to the
        // dead-letter queue and acknowledged. The JSON is read against the CrawlerMessage base
        // type and cast to M without a runtime check.
        if (pollWrapper.hasMessage()) {
            M message;
            if (pollWrapper.getMessage().getJson().isEmpty()) {
                logger.warn("Got empty message from Ingestion API with id {}", pollWrapper.getMessage().getId());
                buryMessage(pollWrapper);
                return Optional.empty();
            }
            try {
                message = (M) mapper.readValue(
                        pollWrapper.getMessage().getJson(),
                        CrawlerMessage.class);
            } catch (IOException e) {
                logger.error(
                        "Error while parsing received message from Ingestion API with ID [{}]: {}",
                        pollWrapper.getMessageId(),
                        pollWrapper.getMessage().getJson());
                buryMessage(pollWrapper);
                return Optional.empty();
            }
            // A retry message polled before its delay expires is dropped as no job, without an
            // ack. Its delay becomes the new retryQueueDelayedUntil, so rotation skips RETRIES
            // until then.
            if (this.activeQueue == Queue.RETRIES &&
                    new Date().before(new Date(message.getMetadata().getDelayUntil()))) {
                logger.warn(
                        "Got a retry message earlier than expected, omitting message for now [{}]",
                        message);
                this.retryQueueDelayedUntil = new Date(message.getMetadata().getDelayUntil());
                return Optional.empty();

            }

            // Without credentials the job cannot run. It goes through the retry-or-bury path with
            // a null credentials package, a path that reads only the message, tenant and message
            // ID.
            CrawlerCredentialsPackage credentialsPackage =
                    pollWrapper.getCredentialsPackage();
            if (credentialsPackage.getCredentialsList().isEmpty()) {
                logger.error("Credentials list from Ingestion API is empty!");
                retryOrBuryMessage(
                        new CrawlerJobWrapper<>(
                                pollWrapper.getMessageId(),
                                pollWrapper.getTenantId(),
                                message,
                                null),
                        "Credentials list from Ingestion API is empty!");
                return Optional.empty();
            } else {
                logger.info("Got a [{}] message from queue[{}]", message.getClass().getSimpleName(), activeQueue);
                return Optional.of(
                        new CrawlerJobWrapper<>(
                                pollWrapper.getMessageId(),
                                pollWrapper.getTenantId(),
                                message,
                                credentialsPackage));
            }
        }
        return Optional.empty();
    }

    /**
     * @param message     The original crawler job message
     * @param data        The data to be pushed
     * @param type        {@link DataSourceType}
     * @param artefactId  ID of the artefact to crawl/send
     * @param version     Version of the artefact.
     * @param isChunked   Are we sending data in chunks?
     * @return true if crawling should continue, false otherwise
     */
    public <D> boolean sendCrawledDataAndDecideToContinue(
            final M message,
            final D data,
            final DataSourceType type,
            final String artefactId,
            final String version,
            final boolean isChunked)
            throws JsonProcessingException, CrawlerWorkException {
        // Dedupe metadata is fetched before the push, so the final decideToContinue compares
        // against the stored state from before this version was sent.
        ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi =
                ingestionEndpoint.getArtefactDedupeUMMetadata(
                        ArtefactDedupeUMMetadataRequest.newBuilder()
                                .setTenantId(message.getTenantId())
                                .setPluginId(message.getPluginId())
                                .addArtefactId(artefactId)
                                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                                .setDataSourceType(type)
                                .build());

        // Starts from the first stored metadata entry if there is one, keeping its other fields,
        // then overwrites version and artefact ID with the values being sent.
        final DedupeMetadata.Builder newDedupeMetadataBuilder =
                (dedupeMetadatasFromApi.getDataCount() > 0
                        ? DedupeMetadata.newBuilder(dedupeMetadatasFromApi.getData(0))
                        : DedupeMetadata.newBuilder())
                        .setVersion(version)
                        .setArtefactId(artefactId);

        // Only the timestamp matching the run's mode is replaced; the other keeps whatever the
        // stored entry held.
        if (message.getMetadata().isIncremental()) {
            newDedupeMetadataBuilder.setIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        } else {
            newDedupeMetadataBuilder.setNonIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        }

        // Chunked mode streams the serialized JSON in CHUNK_SIZE pieces over one client-streaming
        // call, each piece repeating the same version and dedupe metadata. The server's completion
        // or error releases the latch, and isFailed records which of the two happened.
        if (isChunked) {
            AtomicBoolean isFailed = new AtomicBoolean(false);
            CountDownLatch finishLatch = new CountDownLatch(1);

            StreamObserver<PushCrawlerUMDataResponse> responseObserver = new StreamObserver<PushCrawlerUMDataResponse>() {
                @Override
                public void onNext(PushCrawlerUMDataResponse response) {
                    logger.debug(
                            "Pushed crawled data with ID [{}] and version [{}] in chunks | Was data known?: {}",
                            artefactId,
                            version,
                            response.getIsKnown()
                    );
                }

                @Override
                public void onError(Throwable t) {
                    Status status = Status.fromThrowable(t);
                    logger.warn("gRPC send data async failed: {}", status);
                    isFailed.set(true);
                    finishLatch.countDown();
                }

                @Override
                public void onCompleted() {
                    finishLatch.countDown();
                }
            };

            StreamObserver<PushCrawlerUMDataRequest> requestObserver = asyncIngestionEndpoint.pushUMDataStream(responseObserver);
            try {
                for (String chunk : Splitter.fixedLength(CHUNK_SIZE).split(mapper.writeValueAsString(data))) {
                    requestObserver.onNext(
                            PushCrawlerUMDataRequest.newBuilder()
                                    .setPluginId(message.getPluginId())
                                    .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                                    .setTenantId(message.getTenantId())
                                    .setDataSourceType(type)
                                    .setCrawlerStatus(
                                            CrawlerStatus.OK.value
                                    )
                                    .setArtefact(
                                            CrawlerData.newBuilder()
                                                    .setData(chunk)
                                                    .setVersion(version)
                                                    .setDedupeMetadata(newDedupeMetadataBuilder.build())
                                                    .build()
                                    )
                                    .build()
                    );
                    // The latch only reaches zero while chunks are still being sent if the server
                    // has already completed or failed the call, so sending stops.
                    if (finishLatch.getCount() == 0) {
                        throw new CrawlerWorkException(String.format("Async send data unexpected state for data [%s]", data));
                    }
                }
            } catch (RuntimeException e) {
                // Cancel RPC
                requestObserver.onError(e);
                throw new CrawlerWorkException(e);
            }
            // Mark the end of requests
            requestObserver.onCompleted();

            // Receiving happens asynchronously
            try {
                // Waits at most one minute for the server to finish. A timeout or a reported error
                // fails the push with a CrawlerWorkException.
                if (!finishLatch.await(1, TimeUnit.MINUTES)) {
                    throw new CrawlerWorkException("1 minute await reached");
                }

                if (isFailed.get()) {
                    throw new CrawlerWorkException(String.format("Failed sending async push data in chunks; artifact: [%s] - version: [%s]", artefactId, version));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("Thread error in async gRPC call: {}", e);
                throw new CrawlerWorkException(e);
            }
        } else {
            // Unchunked mode sends the whole JSON in one blocking call; the isKnown flag in the
            // answer is only logged.
            PushCrawlerUMDataResponse pushDataResponse =
                    ingestionEndpoint.pushUMData(
                            PushCrawlerUMDataRequest.newBuilder()
                                    .setPluginId(message.getPluginId())
                                    .setDataSourceId(
                                            message.getDataSourceDetails().getDataSourceId())
                                    .setTenantId(message.getTenantId())
                                    .setDataSourceType(type)
                                    .setCrawlerStatus(
                                            CrawlerStatus.OK.value
                                    )
                                    .setArtefact(
                                            CrawlerData.newBuilder()
                                                    .setData(mapper.writeValueAsString(data))
                                                    .setVersion(version)
                                                    .setDedupeMetadata(newDedupeMetadataBuilder.build())
                                                    .build()
                                    )
                                    .build());

            logger.debug(
                    "Pushed crawled data with ID [{}] and version [{}] | Was data known?: {}",
                    artefactId,
                    version,
                    pushDataResponse.getIsKnown()
            );

        }

        return decideToContinue(message, version, dedupeMetadatasFromApi);
    }

    /**
     * Continues when no stored entry has this version. With a matching version, incremental runs
     * stop, and non-incremental runs continue only if the stored non-incremental timestamp is
     * older than this run's. Stored 100 with run 200 gives true; stored 200 with run 200 gives
     * false.
     */
    private boolean decideToContinue(M message, String version, ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi) {
        if (dedupeMetadatasFromApi.getDataCount() > 0) {
            Optional<DedupeMetadata> match = dedupeMetadatasFromApi.getDataList().stream()
                    .filter(d -> d.getVersion().equals(version)).findAny();

            if (match.isPresent()) {
                if (message.getMetadata().isIncremental()) {
                    logger.debug("Incremental mode - found known item - returning false");
                    return false;
                } else {
                    logger.debug("Making decision on non-incremental deduping: got dedupe metadata with getNonIncrementalRunTimestamp = [{}], and in message we have getRunTimestamp = [{}], returning [{}]",
                            match.get().getNonIncrementalRunTimestamp(),
                            message.getMetadata().getRunTimestamp(),
                            (match.get().getNonIncrementalRunTimestamp() < message.getMetadata().getRunTimestamp()) ? "true" : "false");
                    return (match.get().getNonIncrementalRunTimestamp() < message.getMetadata().getRunTimestamp());
                }
            } else {
                logger.debug("No dedupe metadata with matching version found");
                return true;
            }
        } else {
            logger.debug("No dedupe metadata received");
            return true;
        }
    }

    /**
     * Makes the same decision as after a push but sends no data, so a crawler can skip fetching an
     * artefact whose version is already stored.
     */
    public boolean decideToContinueBeforeCrawling(
            final M message,
            final String version,
            final String artefactId,
            final DataSourceType type) {
        ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi =
                ingestionEndpoint.getArtefactDedupeUMMetadata(
                        ArtefactDedupeUMMetadataRequest.newBuilder()
                                .setTenantId(message.getTenantId())
                                .setPluginId(message.getPluginId())
                                .addArtefactId(artefactId)
                                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                                .setDataSourceType(type)
                                .build());

        return decideToContinue(message, version, dedupeMetadatasFromApi);
    }

    /**
     * @param message     The original crawler job message
     * @param data        The data to be pushed
     * @param type        {@link DataSourceType}
     * @return Number of known artifacts
     */
    public int sendMultipleCrawledDataAndDecideToContinue(
        final M message,
        final Map<String, VersionAndData> data,
            final DataSourceType type)
            throws JsonProcessingException, CrawlerWorkException {
        // One dedupe lookup covers every artefact ID in the map. Results are indexed by artefact
        // ID, and a later entry for the same ID replaces an earlier one.
        ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi =
                ingestionEndpoint.getArtefactDedupeUMMetadata(
                        ArtefactDedupeUMMetadataRequest.newBuilder()
                                .setTenantId(message.getTenantId())
                                .setPluginId(message.getPluginId())
                                .addAllArtefactId(data.keySet())
                                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                                .setDataSourceType(type)
                                .build());

        Map<String, DedupeMetadata> dedupeMetadataByArtefactId = new HashMap<>();
        for(DedupeMetadata dedupeMetadata : dedupeMetadatasFromApi.getDataList()) {
            dedupeMetadataByArtefactId.put(dedupeMetadata.getArtefactId(), dedupeMetadata);
        }

        // All artefacts go in one blocking request, supplied as an Iterable over a stream. A
        // serialization failure inside the lambda is rethrown unchecked, because the lambda cannot
        // throw JsonProcessingException.
        PushMultipleCrawlerUMDataResponse pushMultipleCrawlerDataResponse =
            ingestionEndpoint.pushMultipleUMData(
                PushMultipleCrawlerUMDataRequest.newBuilder()
                    .setPluginId(message.getPluginId())
                    .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                    .setDataSourceType(type)
                    .setTenantId(message.getTenantId())
                    .setCrawlerStatus(CrawlerStatus.OK.value)
                    .addAllArtefacts(() -> data.entrySet().stream().map(entry -> {
                        try {
                            DedupeMetadata.Builder dedupeMetadataBuilder =
                                (
                                    dedupeMetadataByArtefactId.containsKey(entry.getKey()) ?
                                    DedupeMetadata.newBuilder(dedupeMetadataByArtefactId.get(entry.getKey()))
                                        : DedupeMetadata.newBuilder()
                                )
                                .setVersion(entry.getValue().getVersion())
                                .setArtefactId(entry.getKey());

                            if (message.getMetadata().isIncremental()) {
                                dedupeMetadataBuilder.setIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
                            } else {
                                dedupeMetadataBuilder.setNonIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
                            }

                            return
                                    CrawlerData.newBuilder()
                                    .setData(mapper.writeValueAsString(entry.getValue().getData()))
                                    .setVersion(entry.getValue().getVersion())
                                    .setDedupeMetadata(dedupeMetadataBuilder.build())
                                    .build();
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                        }).iterator()).build());

        // The return value counts the artefacts the service reported as known; 0 means none of the
        // pushed artefacts was known.
        Map<String, KnownArtefactResponseDescription> knownArtefactResponseDescriptionsByArtefactId = new HashMap<>();
        int knownArtefacts = 0;

        for(KnownArtefactResponseDescription knownArtefactResponseDescription : pushMultipleCrawlerDataResponse.getKnownArtefactsList()) {
            knownArtefactResponseDescriptionsByArtefactId.put(knownArtefactResponseDescription.getArtefactId(), knownArtefactResponseDescription);

            if (knownArtefactResponseDescription.getIsKnown()) {
                ++knownArtefacts;
            }
        }

        // Artefacts missing from the response are logged as not known.
        for(Map.Entry<String, VersionAndData> entry : data.entrySet()) {
            logger.debug(
                "Pushed crawled data with ID [{}] and version [{}] | Was data known?: {}",
                entry.getKey(),
                entry.getValue().getVersion(),
                knownArtefactResponseDescriptionsByArtefactId.containsKey(entry.getKey()) && knownArtefactResponseDescriptionsByArtefactId.get(entry.getKey()).getIsKnown()
            );

        }

        return knownArtefacts;
    }

    /**
     * Defaults to chunked streaming.
     */
    public <D> boolean sendCrawledDataAndDecideToContinue(
            final M message,
            final D data,
            final DataSourceType type,
            final String artefactId,
            final String version)
            throws JsonProcessingException, CrawlerWorkException {
        return sendCrawledDataAndDecideToContinue(
                message, data, type, artefactId, version, true);
    }

    /**
     * Returns the service's known flag per artefact ID; Collectors.toMap throws
     * IllegalStateException if the response repeats an ID. Tenant and plugin come from this
     * crawler rather than from a message.
     */
    public Map<String, Boolean> getKnownArtefacts(Collection<KnownArtefactRequestDescription> artefactIds, String dataSourceId, DataSourceType type) {
        return ingestionEndpoint
                .checkWhichUMArtefactsAreKnown(
                        CheckWhichUMArtefactsAreKnownRequest.newBuilder()
                                .setTenantId(tenantId)
                                .setPluginId(pluginId)
                                .setDataSourceId(dataSourceId)
                                .setDataSourceType(type)
                                .addAllArtefacts(artefactIds)
                                .build())
                .getArtefactsList().stream().collect(Collectors.toMap(KnownArtefactResponseDescription::getArtefactId, KnownArtefactResponseDescription::getIsKnown));
    }

    /**
     * On an expired token it refreshes the token and sends again by recursion. Any other gRPC
     * error, or a serialization failure, becomes a CrawlerWorkException.
     */
    public void sendCrawlerTaskMessage(M message, Queue queue)
            throws CrawlerWorkException {
        try {
            ingestionEndpoint.pushUMMessage(
                    PushCrawlerUMMessageRequest.newBuilder()
                            .setPluginId(message.getPluginId())
                            .setNetworkId(message.getDataSourceDetails().getNetworkId())
                            .setQueue(queue)
                            .setTenantId(message.getTenantId())
                            .setMessage(mapper.writeValueAsString(message))
                            .build());
        } catch (JsonProcessingException e) {
            throw new CrawlerWorkException(e);
        } catch (StatusRuntimeException e) {
            if (e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                logger.warn("Got unauthorized, refreshing token..");
                try {
                    refreshAuthToken();
                } catch (CrawlerAuthenticationException e1) {
                    throw new CrawlerWorkException(e1);
                }
                sendCrawlerTaskMessage(message, queue);
            } else {
                throw new CrawlerWorkException(e);
            }
        }
    }

    /**
     * Puts follow-up work on the NORMAL queue.
     */
    public void sendCrawlerTaskMessage(M message) throws CrawlerWorkException {
        sendCrawlerTaskMessage(message, Queue.NORMAL);
    }

    /**
     * Creates a message of the given class through its no-argument constructor. It passes the old
     * message's tenant, plugin, metadata and data source details to the new message's setters.
     */
    public <V extends CrawlerMessage> V generateNewMessage(
            Class<V> cls, CrawlerMessage oldMsg)
            throws IllegalAccessException, InstantiationException {
        V msg = cls.newInstance();
        msg.setTenantId(oldMsg.getTenantId());
        msg.setPluginId(oldMsg.getPluginId());
        msg.setMetadata(oldMsg.getMetadata());
        msg.setDataSourceDetails(oldMsg.getDataSourceDetails());
        return msg;
    }

    /**
     * Acknowledges on activeQueue, so this has to run before the next poll advances the rotation.
     */
    protected void ackMessage(CrawlerJobWrapper crawlerJob) {
        ackMessage(crawlerJob.getMessageId(),
                crawlerJob.getTenantId(),
                crawlerJob.getMessage().getPluginId(),
                crawlerJob.getMessage().getDataSourceDetails().getNetworkId());
    }

    /**
     * The queue comes from activeQueue, not from a parameter, even when the other identifiers are
     * passed in.
     */
    protected void ackMessage(final String messageId, String tenantId, String pluginId, String networkId) {
        logger.debug("ACKing message with ID [{}] of tenant [{}]", messageId, tenantId);
        ingestionEndpoint.ackUMMessage(
                AckCrawlerUMMessageRequest.newBuilder()
                        .setPluginId(pluginId)
                        .setNetworkId(networkId)
                        .setMessageId(messageId)
                        .setQueue(activeQueue)
                        .setTenantId(tenantId)
                        .build());
    }

    /**
     * Pushes the message to RETRIES with its failure count raised by one, the error text and the
     * delay in epoch milliseconds. Only after that push does it acknowledge the original, so the
     * job is on the retry queue before leaving its source queue.
     */
    protected void scheduleRetryForMessage(
            CrawlerJobWrapper crawlerJob,
            String errorMessage,
            Date delayUntil)
            throws JsonProcessingException {
        CrawlerJobMetadata updatedMetadata =
                crawlerJob
                        .getMessage()
                        .getMetadata()
                        .setFailures(crawlerJob.getMessage().getMetadata().getFailures() + 1)
                        .setErrorMessage(errorMessage)
                        .setDelayUntil(delayUntil.getTime());
        CrawlerMessage updatedMessage = crawlerJob.getMessage().setMetadata(updatedMetadata);
        ingestionEndpoint.pushUMMessage(
                PushCrawlerUMMessageRequest.newBuilder()
                        .setQueue(Queue.RETRIES)
                        .setMessage(mapper.writeValueAsString(updatedMessage))
                        .setTenantId(crawlerJob.getTenantId())
                        .setPluginId(crawlerJob.getMessage().getPluginId())
                        .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                        .build());
        ackMessage(crawlerJob);
    }

    /**
     * Used when the payload could not be parsed. The raw JSON is forwarded unchanged, and plugin
     * and network come from this crawler because no parsed message exists.
     */
    protected void buryMessage(PollCrawlerUMMessageResponse pollWrapper) {
        ingestionEndpoint.pushUMMessage(
                PushCrawlerUMMessageRequest.newBuilder()
                        .setQueue(Queue.DLQ)
                        .setMessage(pollWrapper.getMessage().getJson())
                        .setTenantId(pollWrapper.getTenantId())
                        .setPluginId(pluginId)
                        .setNetworkId(networkId)
                        .build());
        ackMessage(pollWrapper.getMessageId(), pollWrapper.getTenantId(), pluginId, networkId);
    }

    /**
     * Serializes the parsed message, including any metadata changes already made, sends it to DLQ
     * and then acknowledges the original.
     */
    protected void buryMessage(CrawlerJobWrapper crawlerJob)
            throws JsonProcessingException {
        ingestionEndpoint.pushUMMessage(
                PushCrawlerUMMessageRequest.newBuilder()
                        .setQueue(Queue.DLQ)
                        .setMessage(mapper.writeValueAsString(crawlerJob.getMessage()))
                        .setTenantId(crawlerJob.getTenantId())
                        .setPluginId(crawlerJob.getMessage().getPluginId())
                        .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                        .build());
        ackMessage(crawlerJob);
    }

    /**
     * Called by run() once the loop ends. ManagedChannel.shutdown starts an orderly close and does
     * not wait for calls in flight.
     */
    protected void shutdown() {
        logger.info("shutting down GRPC channel");
        grpcChannel.shutdown();
        logger.info("GRPC channel shutdown complete");
    }

    /**
     * Only clears the flag; the current loop pass completes, and run() then closes the channel.
     */
    public void stop() {
        logger.info("shutting down crawler");
        isRunning.set(false);
    }

    /**
     * With yearsBack 2, returns the current moment moved back two years.
     */
    public Date getOldestValidDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -1 * yearsBack);
        return cal.getTime();
    }

    public int getYearsBack() {
        return yearsBack;
    }

    /**
     * Called once a job's credentials and endpoint are set, and after every credential switch
     * during probing. It has to make client use the current endpoint, username and
     * passwordOrToken.
     */
    public abstract void initOrUpdateClient();

    /**
     * Joins the current username and the given parts with slashes, writing null parts as "null".
     * Username u with parts a and null gives u/a/null.
     */
    public String generateDataId(String... args) {
        Joiner joiner = Joiner.on("/").useForNull("null");
        List<String> paths = new LinkedList<>(Arrays.asList(args));
        paths.add(0, username);
        return joiner.join(paths);
    }

    public C getClient() {
        return client;
    }

    /**
     * Valid only after a job has set crawlerCredentialsPackage; a key absent from the filters map
     * yields null.
     */
    public CrawlerFilters getFilterValues(String filterKey) {
        return crawlerCredentialsPackage.getFiltersMap().get(filterKey);
    }

    public String getUsername() {
        return username;
    }

    public URL getEndpoint() {
        return endpoint;
    }

    /**
     * Crawls one job. A success result gets the job acknowledged, a failure sends it to retry or
     * DLQ, and null leaves the outcome to the implementation.
     */
    protected abstract CrawlerJobResult crawlItem(CrawlerJobWrapper<M> crawlerJob);

    /**
     * Probes with the currently selected credential; handleProbeMessage calls it once per
     * credential in the job.
     */
    protected abstract ProbeResultMetadata.Builder probe(CrawlerJobWrapper<M> crawlerJob);

    public ObjectMapper getMapper() {
        return mapper;
    }
}
