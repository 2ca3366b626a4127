/*
 * Holds one DRM setup (scheme UUID, media-DRM provider, license callback, multi-session flag and
 * init data) taken from a DrmSessionConfigBuilder, and turns back into a builder through
 * toBuilder. The constructor copies initData, so later edits to the builder's array don't reach
 * this object. equals and hashCode cover the same five fields and compare and hash initData by
 * content.
 */
package unnamed;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class DrmSessionConfig {
    public final byte[] initData;
    public final ExoMediaDrm.Provider keyProvider;
    public final MediaDrmCallback licenseCallback;
    public final boolean multiSession;
    public final UUID uuid;

    static {
        BundledValue.fieldKeys(0, 1, 2, 3, 4);
        Util.intToStringMaxRadix(5);
        Util.intToStringMaxRadix(6);
        Util.intToStringMaxRadix(7);
    }

    public DrmSessionConfig(DrmSessionConfigBuilder builder) {
        // A missing uuid fails here with NullPointerException before any field is set; the other
        // builder fields are taken as they are.
        UUID uuid = Objects.requireNonNull(builder.uuid);
        this.uuid = uuid;
        this.keyProvider = builder.keyProvider;
        this.multiSession = builder.multiSession;
        this.licenseCallback = builder.licenseCallback;
        byte[] data = builder.initData;
        this.initData = data == null ? null : Arrays.copyOf(data, data.length);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DrmSessionConfig)) {
            return false;
        }
        DrmSessionConfig config = (DrmSessionConfig) other;
        // Arrays.equals treats two separate arrays with identical contents as equal, and also
        // treats two null initData arrays as equal.
        return this.uuid.equals(config.uuid) && Objects.equals(this.keyProvider, config.keyProvider) && this.multiSession == config.multiSession && this.licenseCallback.equals(config.licenseCallback) && Arrays.equals(this.initData, config.initData);
    }

    @Override
    public final int hashCode() {
        // Uses fixed multipliers, with 961 = 31² and 29791 = 31³; licenseCallback must be non-null,
        // as in equals, while a null keyProvider hashes as 0.
        int hashCode = ((Objects.hashCode(this.keyProvider) + (this.uuid.hashCode() * 961)) * 29791 + (this.multiSession ? 1 : 0)) * 31;
        return Arrays.hashCode(this.initData) + ((this.licenseCallback.hashCode() + hashCode) * 31);
    }

    public final DrmSessionConfigBuilder toBuilder() {
        DrmSessionConfigBuilder builder = new DrmSessionConfigBuilder(0);
        builder.uuid = this.uuid;
        builder.keyProvider = this.keyProvider;
        builder.multiSession = this.multiSession;
        builder.licenseCallback = this.licenseCallback;
        // The array is shared with the builder rather than copied, but building from that builder
        // runs the constructor's copy again, so the new config still gets its own array.
        builder.initData = this.initData;
        return builder;
    }
}
