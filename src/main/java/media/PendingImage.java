package media;

import java.io.File;

/**
 * A camera picture taken while the chat screen was away, handed to the screen when it returns
 * (as PendingImageHolder). Plain Java fields: the screen reads the file after its own null check.
 */
public final class PendingImage {
    public static volatile boolean isPending = false;

    public static volatile File imageFile = null;

    private PendingImage() {
    }
}
