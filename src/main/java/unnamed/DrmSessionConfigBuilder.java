/*
 * Mutable holder for DRM session settings that callers fill in field by field; the constructor
 * sets nothing, so each field starts at its Java default.
 */
package unnamed;

import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import java.util.UUID;

/**
 * Builder of DrmSessionConfig.
 */
public final class DrmSessionConfigBuilder {
    public boolean multiSession;
    public UUID uuid;
    public ExoMediaDrm.Provider keyProvider;
    public MediaDrmCallback licenseCallback;
    public byte[] initData;

    public DrmSessionConfigBuilder(int kind) {
    }
}
