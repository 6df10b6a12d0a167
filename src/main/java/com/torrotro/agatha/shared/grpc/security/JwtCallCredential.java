/*
 * Attaches the current bearer token to each gRPC call made with this credential. setJwt lets a
 * refreshed token replace the old one while channels keep using the same credential object.
 */
package com.torrotro.agatha.shared.grpc.security;

import io.grpc.CallCredentials;
import io.grpc.Metadata;

import java.util.concurrent.Executor;

/** Sends the current token as {@code Authorization: Bearer <token>} on every call. */
public class JwtCallCredential extends CallCredentials {
    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Volatile, so a token set on one thread is seen by calls started on others.
     */
    private volatile String jwt;

    public JwtCallCredential(String jwt) {
        this.jwt = jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    @Override
    public void applyRequestMetadata(RequestInfo requestInfo, Executor appExecutor, MetadataApplier applier) {
        Metadata headers = new Metadata();
        // The token is read when the call is made, so the header carries whichever token was set
        // last.
        headers.put(AUTHORIZATION, "Bearer " + jwt);
        applier.apply(headers);
    }
}
