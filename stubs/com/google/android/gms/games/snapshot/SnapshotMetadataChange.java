/*
 * Stand-in for Play services' com.google.android.gms.games.snapshot.SnapshotMetadataChange: the
 * cover image and description committed with a saved game.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Unlike Play services, no played time or progress can be set, and nothing reads these back.
 */
public class SnapshotMetadataChange {

    private final Bitmap coverImage;
    private final String description;

    private SnapshotMetadataChange(Bitmap coverImage, String description) {
        this.coverImage = coverImage;
        this.description = description;
    }

    public static final class Builder {

        private Bitmap coverImage;
        private String description;

        public Builder setCoverImage(Bitmap coverImage) {
            this.coverImage = coverImage;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(coverImage, description);
        }
    }
}
