/*
 * Callback that BlobTracker calls once per added or deleted blob name.
 */
package garleza.componenteBlobTracker;

public interface BlobTrackerListener {
    /**
     * For a deleted blob, mime and upload date are null and size is 0.
     */
    public void hayCambios(BlobTrackerEventArgs evento);
}
