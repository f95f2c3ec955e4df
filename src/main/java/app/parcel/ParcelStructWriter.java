/*
 * Reads and writes a field-tagged structure in an Android Parcel. Each field starts with an int
 * size followed by an int field id. Writing records where each header begins, and writing the next
 * header back-patches the previous field's size. Reading walks the headers from readPosition
 * toward endPosition, jumping by each stored size until the wanted id is found or passed. Child
 * instances share the parent's parcel and three caches but get their own bounds and an indent two
 * spaces deeper.
 */
package app.parcel;

import app.ai.format.TextHelper;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelStructWriter extends CacheManager {
    public final int endPosition;
    public int lastFieldId = -1;
    public final SparseIntArray fieldPositions = new SparseIntArray();
    public final String indent;
    public final Parcel parcel;
    public int readPosition;
    public final int startPosition;
    public int currentFieldId = -1;

    /**
     * Covers the parcel from its current position up to its total data size, with empty caches and
     * no indent.
     */
    public ParcelStructWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(0), new ArrayMap(0), new ArrayMap(0));
    }

    public ParcelStructWriter(Parcel parcel, int i, int i2, String str, ArrayMap firstMap, ArrayMap secondMap, ArrayMap thirdMap) {
        super(firstMap, secondMap, thirdMap);
        this.parcel = parcel;
        this.startPosition = i;
        this.endPosition = i2;
        this.readPosition = i;
        this.indent = str;
    }

    @Override
    public final ParcelStructWriter createChild() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int i = this.readPosition;
        // If nothing has been read yet, the child is bounded by this instance's end. Otherwise it
        // is bounded by readPosition, which is the end of the field last reached by seekToField.
        if (i == this.startPosition) {
            i = this.endPosition;
        }
        int i2 = i;
        String childIndent = TextHelper.appendTwoAndGet(new StringBuilder(), this.indent, "  ");
        ArrayMap secondMap = secondCache;
        ArrayMap thirdMap = this.thirdCache;
        return new ParcelStructWriter(parcel, dataPosition, i2, childIndent, this.firstCache, secondMap, thirdMap);
    }

    @Override
    public final boolean seekToField(int i) {
        // Each pass reads one header at readPosition. The stored size is measured from the header
        // start, so adding it lands exactly on the next header.
        while (this.readPosition < this.endPosition) {
            int i2 = this.currentFieldId;
            if (i2 == i) {
                return true;
            }
            // Field ids are compared by their decimal string form
            if (String.valueOf(i2).compareTo(String.valueOf(i)) > 0) {
                // Ids are assumed to be in ascending string order, so once the current id sorts
                // after the target, the target is absent. For example, current 10 and target 9
                // give "10" > "9", which returns false.
                return false;
            }
            int i3 = this.readPosition;
            Parcel parcel = this.parcel;
            // After these two reads the parcel sits at the start of the field's data, which is
            // where createChild begins a child.
            parcel.setDataPosition(i3);
            int readInt = parcel.readInt();
            this.currentFieldId = parcel.readInt();
            this.readPosition += readInt;
        }
        return this.currentFieldId == i;
    }

    @Override
    public final void writeFieldHeader(int i) {
        int i2 = this.lastFieldId;
        SparseIntArray sparseIntArray = this.fieldPositions;
        Parcel parcel = this.parcel;
        // lastFieldId is -1 until the first header is written, so the first call has nothing to
        // patch.
        if (i2 >= 0) {
            // Patch the size slot of the previous field now that its end is known
            int i3 = sparseIntArray.get(this.lastFieldId);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(i3);
            parcel.writeInt(dataPosition - i3);
            parcel.setDataPosition(dataPosition);
        }
        this.lastFieldId = i;
        sparseIntArray.put(i, parcel.dataPosition());
        // This placeholder size is overwritten with the real length when the next header is
        // written.
        parcel.writeInt(0);
        parcel.writeInt(i);
    }
}
