/**
 * Source of chunk data identified by an integer index.
 */
public interface ChunkSource {

    /**
     * Returns raw bytes for the chunk with the specified index.
     *
     * @param index chunk identifier
     * @return chunk contents
     */
    byte[] read(int index);
}
