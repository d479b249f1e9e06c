/*
 * Describes a region of a file, given by a descriptor, an offset, a size and a writeable flag, and
 * moves it across a Parcel as a length-prefixed record. writeToParcel writes a length placeholder,
 * the descriptor behind a presence flag, the two longs and the flag as an int, then fills in the
 * length. For a non-negative length, readFromParcel reads these fields back in the same order and
 * ends at init_pos plus the stored length.
 */
package android.media;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public class SharedFileRegion implements Parcelable
{
    public ParcelFileDescriptor fd;
    public long offset;
    public long size;
    public boolean writeable;
    
    public int describeContents()
    {
        return 0;
    }
    
    public final void writeToParcel(Parcel parcel, int parcelableFlags)
    {
        final int pos = parcel.dataPosition();
        // With fd null the length comes to 4 + 4 + 8 + 8 + 4 = 28 bytes, counting this int.
        parcel.writeInt(0); // Placeholder for length
        
        if (fd != null)
        {
            parcel.writeInt(1);
            fd.writeToParcel(parcel, 0);
        }
        else
        {
            parcel.writeInt(0);
        }
        parcel.writeLong(offset);
        parcel.writeLong(size);
        // The boolean travels as an int 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(writeable?1:0);
        
        // Go back and write size
        final int pos2 = parcel.dataPosition();
        parcel.setDataPosition(pos);
        parcel.writeInt(pos2 - pos);
        parcel.setDataPosition(pos2);
    }
    
    public final void readFromParcel(Parcel parcel)
    {
        final int init_pos = parcel.dataPosition();
        int parcelableSize = parcel.readInt();
        
        // A negative length returns before the try, so no field is set and the finally does not
        // move the cursor.
        if (parcelableSize < 0)
        {// Negative size: nothing to read
            return;
        }
        
        try
        {
            fd = (parcel.readInt() != 0) ? ParcelFileDescriptor.CREATOR.createFromParcel(parcel) : null;
            if (parcel.dataPosition() - init_pos >= parcelableSize) return;
            
            offset = parcel.readLong();
            if (parcel.dataPosition() - init_pos >= parcelableSize) return;
            
            size = parcel.readLong();
            if (parcel.dataPosition() - init_pos >= parcelableSize) return;
            
            writeable = (parcel.readInt() != 0);
        }
        finally
        {
            // Positioning by the stored length rather than by what was read lets an enclosing
            // record such as CreateRecordResponse continue at the right spot, even when this
            // record carries bytes beyond writeable.
            parcel.setDataPosition(init_pos + parcelableSize);
        }
    }
    
    public static final Parcelable.Creator<SharedFileRegion> CREATOR = new Parcelable.Creator<SharedFileRegion>()
    {
        public SharedFileRegion createFromParcel(Parcel p)
        {
            SharedFileRegion v = new SharedFileRegion();
            v.readFromParcel(p);
            return v;
        }
        
        public SharedFileRegion[] newArray(int arrayLength)
        {
            return new SharedFileRegion[arrayLength];
        }
    };
}
