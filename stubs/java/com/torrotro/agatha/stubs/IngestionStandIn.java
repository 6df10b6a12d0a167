package com.torrotro.agatha.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.shared.grpc.services.DataSourceType;
import com.torrotro.agatha.shared.grpc.services.ingest.AckCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.CheckWhichUMArtefactsAreKnownRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.CheckWhichUMArtefactsAreKnownResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerData;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerProbeResult;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerUMMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.KnownArtefactRequestDescription;
import com.torrotro.agatha.shared.grpc.services.ingest.KnownArtefactResponseDescription;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushMultipleCrawlerUMDataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushMultipleCrawlerUMDataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushProbeUMStatusRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;
import com.google.protobuf.Empty;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the ingestion service that crawlers talk to, which can't be had here: a gRPC server
 * over TLS with a self-signed certificate that keeps its queues, data and probe results in memory.
 */
public class IngestionStandIn {
    private static final Logger logger = LoggerFactory.getLogger(IngestionStandIn.class);
    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final CrawlerCredentialsPackage credentialsPackage;
    private final long holdMs;
    private final String apiUsername = AgathaConfiguration.getDefaultApiUsername();
    private final String apiPassword = AgathaConfiguration.getDefaultApiPassword();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<HeldMessage>> queues = new ConcurrentHashMap<>();
    private final Map<String, CrawlerData> data = new ConcurrentHashMap<>();
    private final Map<String, CrawlerProbeResult> probes = new ConcurrentHashMap<>();
    private Server server;

    private static class HeldMessage {
        final String id = UUID.randomUUID().toString();
        final String json;
        long heldUntil;

        HeldMessage(String json) {
            this.json = json;
        }
    }

    public IngestionStandIn(CrawlerCredentialsPackage credentialsPackage, long holdMs) {
        this.credentialsPackage = credentialsPackage;
        this.holdMs = holdMs;
    }

    /** Starts on the given port (0: a free one) and answers the port. */
    public int start(int port) throws Exception {
        SelfSignedCertificate certificate = new SelfSignedCertificate();
        server = NettyServerBuilder.forPort(port)
                .sslContext(GrpcSslContexts.forServer(certificate.certificate(), certificate.privateKey()).build())
                .addService(new Authentication())
                .addService(ServerInterceptors.intercept(new Ingestion(), new TokenCheck()))
                .build()
                .start();
        logger.info("ingestion stand-in listening on port {}", server.getPort());
        return server.getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    /** Makes every token issued so far invalid, as when they expire. */
    public void expireTokens() {
        tokens.clear();
    }

    public void push(String tenantId, String pluginId, String networkId, Queue queue, String json) {
        List<HeldMessage> messages = queue(tenantId, pluginId, networkId, queue);
        synchronized (messages) {
            messages.add(new HeldMessage(json));
        }
        logger.info("pushUMMessage {}: {}", queue, json);
    }

    /** The texts of the messages in a queue, oldest first. */
    public List<String> messages(String tenantId, String pluginId, String networkId, Queue queue) {
        List<HeldMessage> messages = queue(tenantId, pluginId, networkId, queue);
        List<String> texts = new ArrayList<>();
        synchronized (messages) {
            for (HeldMessage message : messages) {
                texts.add(message.json);
            }
        }
        return texts;
    }

    public CrawlerData stored(String tenantId, String pluginId, String dataSourceId, DataSourceType type, String artefactId) {
        return data.get(dataKey(tenantId, pluginId, dataSourceId, type, artefactId));
    }

    private static String dataKey(String tenantId, String pluginId, String dataSourceId, DataSourceType type, String artefactId) {
        return String.join("/", tenantId, pluginId, dataSourceId, type.name(), artefactId);
    }

    public CrawlerProbeResult probe(String probeId) {
        return probes.get(probeId);
    }

    private List<HeldMessage> queue(String tenantId, String pluginId, String networkId, Queue queue) {
        return queues.computeIfAbsent(String.join("/", tenantId, pluginId, networkId, queue.name()),
                key -> new ArrayList<>());
    }

    private boolean store(String call, PushCrawlerUMDataRequest request, CrawlerData artefact) {
        return store(call, request.getTenantId(), request.getPluginId(), request.getDataSourceId(), request.getDataSourceType(), artefact);
    }

    private boolean store(String call, String tenantId, String pluginId, String dataSourceId, DataSourceType type, CrawlerData artefact) {
        String artefactId = artefact.getDedupeMetadata().getArtefactId();
        CrawlerData known = data.put(dataKey(tenantId, pluginId, dataSourceId, type, artefactId), artefact);
        boolean isKnown = known != null
                && known.getDedupeMetadata().getVersion().equals(artefact.getDedupeMetadata().getVersion());
        logger.info("{}: stored artefact [{}] version [{}] of {} chars, known: {}", call, artefactId, artefact.getDedupeMetadata().getVersion(), artefact.getData().length(), isKnown);
        return isKnown;
    }

    private static <T> void answer(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    private class TokenCheck implements ServerInterceptor {
        @Override
        public <Q, R> ServerCall.Listener<Q> interceptCall(
                ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
            String authorization = headers.get(AUTHORIZATION);
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                logger.info("{} refused: no valid token", call.getMethodDescriptor().getBareMethodName());
                call.close(Status.UNAUTHENTICATED.withDescription("no valid token"), new Metadata());
                return new ServerCall.Listener<Q>() {
                };
            }
            return next.startCall(call, headers);
        }
    }

    private class Authentication extends AuthenticationEndpointServiceGrpc.AuthenticationEndpointServiceImplBase {
        @Override
        public void authenticate(AuthenticationRequest request, StreamObserver<AuthenticationResponse> observer) {
            AuthenticationResponse.Builder response = AuthenticationResponse.newBuilder();
            if (request.getUsername().equals(apiUsername) && request.getPassword().equals(apiPassword)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                response.setIsAuthenticated(true).setToken(token);
            } else {
                response.setIsAuthenticated(false).setCause("Wrong username or password");
            }
            logger.info("authenticate [{}]: {}", request.getUsername(), response.getIsAuthenticated());
            answer(observer, response.build());
        }
    }

    private class Ingestion extends CrawlerEndpointServiceGrpc.CrawlerEndpointServiceImplBase {
        @Override
        public void pollUMMessage(PollCrawlerUMMessageRequest request, StreamObserver<PollCrawlerUMMessageResponse> observer) {
            PollCrawlerUMMessageResponse.Builder response = PollCrawlerUMMessageResponse.newBuilder();
            List<HeldMessage> queue = queue(request.getTenantId(), request.getPluginId(), request.getNetworkId(), request.getQueue());
            synchronized (queue) {
                long now = System.currentTimeMillis();
                for (HeldMessage message : queue) {
                    if (message.heldUntil <= now) {
                        message.heldUntil = now + holdMs;
                        response.setMessageId(message.id)
                                .setTenantId(request.getTenantId())
                                .setMessage(CrawlerUMMessage.newBuilder().setId(message.id).setJson(message.json))
                                .setCredentialsPackage(credentialsPackage);
                        break;
                    }
                }
            }
            if (response.hasMessage()) {
                logger.info("pollUMMessage {}: message [{}] {}", request.getQueue(), response.getMessageId(), response.getMessage().getJson());
            }
            answer(observer, response.build());
        }

        @Override
        public void pushUMMessage(PushCrawlerUMMessageRequest request, StreamObserver<Empty> observer) {
            push(request.getTenantId(), request.getPluginId(), request.getNetworkId(), request.getQueue(), request.getMessage());
            answer(observer, Empty.getDefaultInstance());
        }

        @Override
        public void ackUMMessage(AckCrawlerUMMessageRequest request, StreamObserver<Empty> observer) {
            List<HeldMessage> queue = queue(request.getTenantId(), request.getPluginId(), request.getNetworkId(), request.getQueue());
            boolean removed;
            synchronized (queue) {
                removed = queue.removeIf(message -> message.id.equals(request.getMessageId()));
            }
            logger.info("ackUMMessage {}: message [{}] removed: {}", request.getQueue(), request.getMessageId(), removed);
            answer(observer, Empty.getDefaultInstance());
        }

        @Override
        public void pushUMData(PushCrawlerUMDataRequest request, StreamObserver<PushCrawlerUMDataResponse> observer) {
            answer(observer, PushCrawlerUMDataResponse.newBuilder().setIsKnown(store("pushUMData", request, request.getArtefact())).build());
        }

        @Override
        public StreamObserver<PushCrawlerUMDataRequest> pushUMDataStream(StreamObserver<PushCrawlerUMDataResponse> observer) {
            return new StreamObserver<PushCrawlerUMDataRequest>() {
                private final StringBuilder chunks = new StringBuilder();
                private PushCrawlerUMDataRequest last;

                @Override
                public void onNext(PushCrawlerUMDataRequest request) {
                    chunks.append(request.getArtefact().getData());
                    last = request;
                }

                @Override
                public void onError(Throwable t) {
                    logger.info("pushUMDataStream cancelled: {}", t.getMessage());
                }

                @Override
                public void onCompleted() {
                    CrawlerData artefact = last.getArtefact().toBuilder().setData(chunks.toString()).build();
                    answer(observer, PushCrawlerUMDataResponse.newBuilder().setIsKnown(store("pushUMDataStream", last, artefact)).build());
                }
            };
        }

        @Override
        public void pushMultipleUMData(PushMultipleCrawlerUMDataRequest request, StreamObserver<PushMultipleCrawlerUMDataResponse> observer) {
            PushMultipleCrawlerUMDataResponse.Builder response = PushMultipleCrawlerUMDataResponse.newBuilder();
            for (CrawlerData artefact : request.getArtefactsList()) {
                response.addKnownArtefacts(KnownArtefactResponseDescription.newBuilder()
                        .setArtefactId(artefact.getDedupeMetadata().getArtefactId())
                        .setIsKnown(store("pushMultipleUMData", request.getTenantId(), request.getPluginId(), request.getDataSourceId(), request.getDataSourceType(), artefact)));
            }
            answer(observer, response.build());
        }

        @Override
        public void getArtefactDedupeUMMetadata(ArtefactDedupeUMMetadataRequest request, StreamObserver<ArtefactDedupeUMMetadataResponse> observer) {
            ArtefactDedupeUMMetadataResponse.Builder response = ArtefactDedupeUMMetadataResponse.newBuilder();
            for (String artefactId : request.getArtefactIdList()) {
                CrawlerData known = stored(request.getTenantId(), request.getPluginId(), request.getDataSourceId(), request.getDataSourceType(), artefactId);
                if (known != null) {
                    response.addData(known.getDedupeMetadata());
                }
            }
            logger.info("getArtefactDedupeUMMetadata {}: {} known", request.getArtefactIdList(), response.getDataCount());
            answer(observer, response.build());
        }

        @Override
        public void checkWhichUMArtefactsAreKnown(CheckWhichUMArtefactsAreKnownRequest request, StreamObserver<CheckWhichUMArtefactsAreKnownResponse> observer) {
            CheckWhichUMArtefactsAreKnownResponse.Builder response = CheckWhichUMArtefactsAreKnownResponse.newBuilder();
            for (KnownArtefactRequestDescription artefact : request.getArtefactsList()) {
                boolean known = stored(request.getTenantId(), request.getPluginId(), request.getDataSourceId(), request.getDataSourceType(), artefact.getArtefactId()) != null;
                response.addArtefacts(KnownArtefactResponseDescription.newBuilder().setArtefactId(artefact.getArtefactId()).setIsKnown(known));
                logger.info("checkWhichUMArtefactsAreKnown [{}]: {}", artefact.getArtefactId(), known);
            }
            answer(observer, response.build());
        }

        @Override
        public void pushProbeUMStatus(PushProbeUMStatusRequest request, StreamObserver<Empty> observer) {
            probes.put(request.getProbeId(), request.getProbeStatus());
            logger.info("pushProbeUMStatus [{}]: {}", request.getProbeId(),
                    request.getProbeStatus().getResultsList().toString().replace('\n', ' '));
            answer(observer, Empty.getDefaultInstance());
        }
    }

    /**
     * Starts on AgathaConfiguration's ingestion port, with the credentials package and the messages of
     * the given JSON file.
     */
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .registerModule(new ProtobufModule());
        JsonNode jobs = mapper.readTree(new File(args[0]));
        IngestionStandIn standIn = new IngestionStandIn(
                mapper.treeToValue(jobs.get("credentialsPackage"), CrawlerCredentialsPackage.class),
                Long.getLong("agatha.stub.hold-ms", 5000));
        for (Iterator<JsonNode> seeds = jobs.get("messages").elements(); seeds.hasNext(); ) {
            JsonNode seed = seeds.next();
            JsonNode message = seed.get("message");
            standIn.push(message.path("tenantId").asText(), message.path("pluginId").asText(),
                    message.path("dataSourceDetails").path("networkId").asText(),
                    Queue.valueOf(seed.get("queue").asText()), mapper.writeValueAsString(message));
        }
        standIn.start(AgathaConfiguration.getIngestionPort());
        standIn.server.awaitTermination();
    }
}
