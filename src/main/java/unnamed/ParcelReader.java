package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * Reads and writes tagged fields in a {@link Parcel}.
 * <p>
 * Field format:
 *
 * <pre>
 *   [length : int], [tag : int], [value]
 *   |<------------ length --------------->|
 * </pre>
 *
 * Fields are looked up in ascending order of their tags' decimal strings; a seek stops as soon
 * as a greater tag is reached.
 */
public final class ParcelReader extends ParcelReaderBase {
    public final SparseIntArray positions = new SparseIntArray();
    public final Parcel parcel;
    public final int startOffset;
    public final int endPosition;
    public int readPosition;
    public int startPosition = -1;
    public int currentTag = -1;
    public final String prefix;

    // Reader spanning from the parcel's current position to the end of its data.
    public ParcelReader(final Parcel parcel) {
        this(
                parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new CacheMap(),
                new CacheMap(),
                new CacheMap()
        );
    }

    // Nested reader ending where the current field ends.
    @Override
    public final ParcelReader createReader() {
        Parcel parcel = this.parcel;
        final int start = parcel.dataPosition();
        int end = this.readPosition;
        // If readPosition is still at startOffset, no field has been read, so the nested reader
        // runs to this reader's end.
        if (end == startOffset) end = endPosition;
        final String currentPrefix = prefix;
        String indent = "  ";
        return new ParcelReader(
                parcel,
                start,
                end,
                currentPrefix + indent,
                readCache,
                writeCache,
                parcelizerCache
        );
    }

    @Override
    public final boolean seekToField(final int wantedTag) {
        while (true) {
            // At the end of the range, only the field read last can match.
            if (readPosition >= endPosition) {
                return currentTag == wantedTag;
            }

            if (currentTag == wantedTag) {
                return true;
            }

            // Tags compare as decimal strings, not numbers: 10 sorts before 9 because '1' < '9',
            // so fields must be laid out in this order.
            int tagComparison = String.valueOf(currentTag).compareTo(String.valueOf(wantedTag));
            if (tagComparison > 0) {
                return false;
            }
            Parcel parcel = this.parcel;
            // Jumps to the next header. After both reads the parcel sits at that field's value,
            // and readPosition points at the following header.
            parcel.setDataPosition(readPosition);
            int fieldSize = parcel.readInt();
            currentTag = parcel.readInt();
            readPosition = readPosition + fieldSize;
        }
    }

    @Override
    public final void writeFieldHeader(int tag) {
        // Backfills the previous field's length now that its end is known. For example, a header
        // at 100 with the position now at 124 writes 24, which covers its own size and tag ints.
        if (this.startPosition >= 0) {
            int lastStartPosition = positions.get(startPosition);
            int curPosition = parcel.dataPosition();
            parcel.setDataPosition(lastStartPosition);
            parcel.writeInt(curPosition - lastStartPosition);
            parcel.setDataPosition(curPosition);
        }
        startPosition = tag;
        positions.put(tag, parcel.dataPosition());
        // Placeholder length, overwritten when the next header is written.
        parcel.writeInt(0);
        parcel.writeInt(tag);
    }

    // Reader over the given range, sharing the given caches.
    public ParcelReader(
            Parcel parcel,
            int startOffset,
            int endPosition,
            String prefix,
            CacheMap readCache,
            CacheMap writeCache,
            CacheMap parcelizerCache
    ) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.startOffset = startOffset;
        this.endPosition = endPosition;
        this.readPosition = startOffset;
        this.prefix = prefix;
    }
}
