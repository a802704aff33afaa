package unnamed;

/**
 * Tagged-field parcel access; the caches are shared by a reader and the readers it nests.
 */
public abstract class ParcelReaderBase {
    public final CacheMap readCache;
    public final CacheMap writeCache;
    public final CacheMap parcelizerCache;

    public ParcelReaderBase(CacheMap readCache, CacheMap writeCache, CacheMap parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    public abstract ParcelReaderBase createReader();

    public abstract boolean seekToField(int tag);

    public abstract void writeFieldHeader(int tag);
}
