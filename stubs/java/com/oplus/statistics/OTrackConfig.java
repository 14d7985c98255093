// Stand-in for the vendor analytics config (com.oplus.statistics.OTrackConfig).
package com.oplus.statistics;

public class OTrackConfig {
    public static class Builder {
        public OTrackConfig build() {
            return new OTrackConfig();
        }
    }
}
