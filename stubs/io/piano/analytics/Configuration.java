// Stand-in for the Piano Analytics SDK (io.piano.analytics), which no registry serves: the members the
// app calls. It keeps the collect domain, pixel path, site and offline storage mode.
package io.piano.analytics;

public final class Configuration {

    public enum OfflineStorageMode { ALWAYS, REQUIRED, NEVER }

    final String collectDomain;
    final String path;
    final int site;
    final OfflineStorageMode offlineStorageMode;

    private Configuration(Builder builder) {
        this.collectDomain = builder.collectDomain;
        this.path = builder.path;
        this.site = builder.site;
        this.offlineStorageMode = builder.offlineStorageMode;
    }

    public static final class Builder {
        private String collectDomain;
        private String path = "event";
        private int site;
        private OfflineStorageMode offlineStorageMode = OfflineStorageMode.REQUIRED;

        public Builder withCollectDomain(String collectDomain) {
            this.collectDomain = collectDomain;
            return this;
        }

        public Builder withPath(String path) {
            if (path != null) {
                this.path = path;
            }
            return this;
        }

        public Builder withSite(int site) {
            this.site = site;
            return this;
        }

        public Builder withOfflineStorageMode(OfflineStorageMode offlineStorageMode) {
            this.offlineStorageMode = offlineStorageMode;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
