/*
 * Holds the protobuf file descriptor for the ingest crawler messages, built once in the static
 * initializer from serialized descriptor data. It also keeps a descriptor and a field accessor
 * table for each message type, five top-level types and one nested map entry. The initializer must
 * run to completion before any of these statics are read: getDescriptor first, then the
 * per-message descriptors looked up from it by index, then the accessor tables built from those
 * descriptors.
 */
package com.torrotro.agatha.shared.grpc.services.ingest;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class CrawlerUtilModels {
  /**
   * Private constructor: the class only carries static state.
   */
  private CrawlerUtilModels() {}
  /**
   * The body is empty, so nothing is added to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // Delegates to the lite overload, so both overloads behave the same.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Each descriptor and accessor table is assigned exactly once, in the static block below.
   */
  static final Descriptors.Descriptor
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentials_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentials_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerFilters_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerFilters_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_FiltersEntry_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_FiltersEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_ProbeResultMetadata_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_torrotro_agatha_shared_grpc_services_ingest_ProbeResultMetadata_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerProbeResult_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerProbeResult_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Set by the assigner callback during class initialization, so the value is non-null once the
    // class has loaded.
    return descriptor;
  }
  /**
   * Not final because it is assigned from inside the callback rather than directly in the
   * initializer.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the descriptor file, split into string pieces that the protobuf runtime
    // joins and parses.
    String[] descriptorData = {
      "\n\027CrawlerUtilModels.proto\022/com.torrotro." +
      "agatha.shared.grpc.services.ingest\"8\n\022Cr" +
      "awlerCredentials\022\020\n\010username\030\001 \001(\t\022\020\n\010pa" +
      "ssword\030\002 \001(\t\" \n\016CrawlerFilters\022\016\n\006filter" +
      "\030\001 \003(\t\"\220\003\n\031CrawlerCredentialsPackage\022\020\n\010" +
      "endpoint\030\001 \001(\t\022\023\n\013base_ui_url\030\002 \001(\t\022X\n\013c" +
      "redentials\030\003 \003(\0132C.com.torrotro.agatha.s" +
      "hared.grpc.services.ingest.CrawlerCreden" +
      "tials\022h\n\007filters\030\004 \003(\0132W.com.torrotro.ag" +
      "atha.shared.grpc.services.ingest.Crawler" +
      "CredentialsPackage.FiltersEntry\022\027\n\017throt" +
      "tle_factor\030\005 \001(\001\032o\n\014FiltersEntry\022\013\n\003key\030" +
      "\001 \001(\t\022N\n\005value\030\002 \001(\0132?.com.torrotro.agat" +
      "ha.shared.grpc.services.ingest.CrawlerFi" +
      "lters:\0028\001\"]\n\023ProbeResultMetadata\022\022\n\nis_s" +
      "uccess\030\001 \001(\010\022\016\n\006reason\030\002 \001(\t\022\020\n\010endpoint" +
      "\030\003 \001(\t\022\020\n\010username\030\004 \001(\t\"k\n\022CrawlerProbe" +
      "Result\022U\n\007results\030\001 \003(\0132D.com.torrotro.a" +
      "gatha.shared.grpc.services.ingest.ProbeR" +
      "esultMetadataB\002P\001b\006proto3"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
          // Receives the built root descriptor and stores it. Returning null tells the runtime
          // there are no extensions to register.
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    // The empty array means the file is built with no dependency descriptors.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // Message types are fetched by position, indexes 0 to 4. The position must match the order of
    // messages in the serialized data, or every descriptor would be bound to the wrong type.
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentials_descriptor =
      getDescriptor().getMessageTypes().get(0);
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentials_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentials_descriptor,
        new String[] { "Username", "Password", });
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerFilters_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerFilters_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerFilters_descriptor,
        new String[] { "Filter", });
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_descriptor,
        new String[] { "Endpoint", "BaseUiUrl", "Credentials", "Filters", "ThrottleFactor", });
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_FiltersEntry_descriptor =
      internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_descriptor.getNestedTypes().get(0);
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_FiltersEntry_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerCredentialsPackage_FiltersEntry_descriptor,
        new String[] { "Key", "Value", });
    // The indexes continue at 3 because the nested entry type is not counted among the top-level
    // messages.
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_ProbeResultMetadata_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_ProbeResultMetadata_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_torrotro_agatha_shared_grpc_services_ingest_ProbeResultMetadata_descriptor,
        new String[] { "IsSuccess", "Reason", "Endpoint", "Username", });
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerProbeResult_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // Last accessor table. Once it is built, every static field of the class has been set.
    internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerProbeResult_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_torrotro_agatha_shared_grpc_services_ingest_CrawlerProbeResult_descriptor,
        new String[] { "Results", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
