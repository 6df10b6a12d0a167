/*
 * Resolves the runtime settings of a crawler process. Each public getter calls get on every use,
 * and get tries a JVM system property, then an environment variable derived from the property
 * name, then a fixed default. Nothing is cached, so a property set at runtime takes effect at the
 * next call, which the tests rely on. getInt and getBoolean parse the resolved string.
 */
package com.torrotro.agatha;

/**
 * Settings of a crawler run. Each setting is read from a JVM system property (e.g.
 * {@code agatha.ingestion.port}), else from the matching environment variable
 * ({@code AGATHA_INGESTION_PORT}), else it takes a default for a run on this machine.
 */
public final class AgathaConfiguration {

    private AgathaConfiguration() {
    }

    private static String get(String property, String defaultValue) {
        String value = System.getProperty(property);
        if (value == null) {
            // The variable name is upper-cased, with dots and hyphens turned into underscores, so
            // agatha.crawler.retry-delay-min becomes AGATHA_CRAWLER_RETRY_DELAY_MIN.
            value = System.getenv(property.toUpperCase().replace('.', '_').replace('-', '_'));
        }
        return value == null ? defaultValue : value;
    }

    private static int getInt(String property, int defaultValue) {
        // A non-numeric value throws NumberFormatException at the getter's call. The default goes
        // through its string form and is parsed back.
        return Integer.parseInt(get(property, String.valueOf(defaultValue)));
    }

    private static boolean getBoolean(String property) {
        // Only "true", in any letter case, gives true; any other value, including a misspelling,
        // gives false.
        return Boolean.parseBoolean(get(property, "false"));
    }

    public static String getIngestionHost() {
        return get("agatha.ingestion.host", "localhost");
    }

    public static int getIngestionPort() {
        return getInt("agatha.ingestion.port", 50051);
    }

    public static boolean isSelfSignedCertsTrusted() {
        return getBoolean("agatha.ingestion.trust-self-signed");
    }

    public static boolean isSelfSignedCertsTrustedWhileCrawling() {
        return getBoolean("agatha.crawler.trust-self-signed");
    }

    public static String getDefaultApiUsername() {
        return get("agatha.api.username", "agatha");
    }

    public static String getDefaultApiPassword() {
        return get("agatha.api.password", "agatha");
    }

    public static String getTenantId() {
        return get("agatha.tenant-id", "local");
    }

    public static String getNetworkId() {
        return get("agatha.network-id", "local");
    }

    public static int getCrawlerThreads() {
        // Clamped to at least 1, so a setting of 0 or -5 still gives one thread.
        return Math.max(1, getInt("agatha.crawler.threads", 1));
    }

    public static int getCrawlMaxYearsBack() {
        return getInt("agatha.crawler.max-years-back", 1);
    }

    public static int getCrawlerSleepMs() {
        return getInt("agatha.crawler.sleep-ms", 1000);
    }

    public static int getCrawlerRetryDelayMin() {
        return getInt("agatha.crawler.retry-delay-min", 1);
    }

    public static int getCrawlerMaxRetry() {
        return getInt("agatha.crawler.max-retry", 3);
    }
}
