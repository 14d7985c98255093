/*
 * Groups the index, work and chunk configs built for one external resource so that
 * parseIndexConfig can return them together. The fields are public and final, so each getter
 * returns the same reference as a direct field read.
 */
package com.oplus.oss.server.config;

import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.WorkConfig;

/*
 * external config bundle including index config, work config, chunk config
 */

public class ConfigBundle {
    public final IndexConfig indexConfig;
    public final WorkConfig workConfig;
    public final ChunkConfig chunkConfig;

    public ConfigBundle(IndexConfig indexConfig, WorkConfig workConfig, ChunkConfig chunkConfig) {
        this.indexConfig = indexConfig;
        this.workConfig = workConfig;
        this.chunkConfig = chunkConfig;
    }

    public ChunkConfig getChunkConfig() {
        return chunkConfig;
    }

    public IndexConfig getIndexConfig() {
        return indexConfig;
    }

    public WorkConfig getWorkConfig() {
        return workConfig;
    }
}
