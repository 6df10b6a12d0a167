package com.torrotro.agatha.shared.grpc.services.ingest;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;
import java.util.Map;

public interface CrawlerCredentialsPackageOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage)
    MessageOrBuilder {

  /**
   * <pre>
   * A base endpoint for a crawler runtime
   * </pre>
   *
   * <code>string endpoint = 1;</code>
   */
  String getEndpoint();
  /**
   * <pre>
   * A base endpoint for a crawler runtime
   * </pre>
   *
   * <code>string endpoint = 1;</code>
   */
  ByteString
      getEndpointBytes();

  /**
   * <pre>
   * A base endpoint for UI components
   * </pre>
   *
   * <code>string base_ui_url = 2;</code>
   */
  String getBaseUiUrl();
  /**
   * <pre>
   * A base endpoint for UI components
   * </pre>
   *
   * <code>string base_ui_url = 2;</code>
   */
  ByteString
      getBaseUiUrlBytes();

  /**
   * <pre>
   * A list of available credentials in the crawler runtime
   * </pre>
   *
   * <code>repeated .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials credentials = 3;</code>
   */
   List<CrawlerCredentials> 
      getCredentialsList();
  /**
   * <pre>
   * A list of available credentials in the crawler runtime
   * </pre>
   *
   * <code>repeated .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials credentials = 3;</code>
   */
   CrawlerCredentials getCredentials(int index);
  /**
   * <pre>
   * A list of available credentials in the crawler runtime
   * </pre>
   *
   * <code>repeated .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials credentials = 3;</code>
   */
   int getCredentialsCount();
  /**
   * <pre>
   * A list of available credentials in the crawler runtime
   * </pre>
   *
   * <code>repeated .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials credentials = 3;</code>
   */
   List<? extends CrawlerCredentialsOrBuilder> 
      getCredentialsOrBuilderList();
  /**
   * <pre>
   * A list of available credentials in the crawler runtime
   * </pre>
   *
   * <code>repeated .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials credentials = 3;</code>
   */
   CrawlerCredentialsOrBuilder getCredentialsOrBuilder(
      int index);

  /**
   * <pre>
   * Filters for available credentials in the crawler runtime
   * </pre>
   *
   * <code>map&lt;string, .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters&gt; filters = 4;</code>
   */
  int getFiltersCount();
  /**
   * <pre>
   * Filters for available credentials in the crawler runtime
   * </pre>
   *
   * <code>map&lt;string, .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters&gt; filters = 4;</code>
   */
  boolean containsFilters(
      String key);
  /**
   * Use {@link #getFiltersMap()} instead.
   */
  @Deprecated
  Map<String, CrawlerFilters>
  getFilters();
  /**
   * <pre>
   * Filters for available credentials in the crawler runtime
   * </pre>
   *
   * <code>map&lt;string, .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters&gt; filters = 4;</code>
   */
  Map<String, CrawlerFilters>
  getFiltersMap();
  /**
   * <pre>
   * Filters for available credentials in the crawler runtime
   * </pre>
   *
   * <code>map&lt;string, .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters&gt; filters = 4;</code>
   */

  CrawlerFilters getFiltersOrDefault(
      String key,
      CrawlerFilters defaultValue);
  /**
   * <pre>
   * Filters for available credentials in the crawler runtime
   * </pre>
   *
   * <code>map&lt;string, .com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters&gt; filters = 4;</code>
   */

  CrawlerFilters getFiltersOrThrow(
      String key);

  /**
   * <pre>
   * Throttle factor
   * </pre>
   *
   * <code>double throttle_factor = 5;</code>
   */
  double getThrottleFactor();
}
