/*
 * Carries the parameters of a record-creation request across a Parcel as one length-prefixed
 * record. writeToParcel writes a length int, then each nested object behind a 1 or 0 presence
 * flag, then the scalar fields in declaration order, and finally fills in the length.
 * readFromParcel reads the same order back, stops once the stored length is used up and then moves
 * to the record's end. CREATOR fills a fresh instance through readFromParcel, so any field not
 * reached keeps its default of null or zero.
 */
package android.media;

import android.os.Parcel;
import android.os.Parcelable;

public class CreateRecordRequest implements Parcelable
{
    public AudioAttributesInternal attr;
    public AudioConfigBase config;
    public AudioClient clientInfo;
    public int riid;
    public int maxSharedAudioHistoryMs;
    public int flags;
    public long frameCount;
    public long notificationFrameCount;
    public int selectedDeviceId;
    public int sessionId;
    
    public int describeContents()
    {
        return 0;
    }
    
    public final void writeToParcel(Parcel parcel, int parcelableFlags)
    {
        final int pos = parcel.dataPosition();
        // The stored length is measured from pos, so it includes this int itself: with all three
        // objects null it is 4 + 3 flags of 4 + 5 ints of 4 + 2 longs of 8 = 52 bytes.
        parcel.writeInt(0); // Placeholder for length
        
        // A 1 tells the reader that a nested object follows; a 0 stands for null, and nothing else
        // is written for that field.
        if (attr != null)
        {
            parcel.writeInt(1);
            attr.writeToParcel(parcel, 0);
        }
        else
        {
            parcel.writeInt(0);
        }
        if (config != null)
        {
            parcel.writeInt(1);
            config.writeToParcel(parcel, 0);
        }
        else
        {
            parcel.writeInt(0);
        }
        if (clientInfo != null)
        {
            parcel.writeInt(1);
            clientInfo.writeToParcel(parcel, 0);
        }
        else
        {
            parcel.writeInt(0);
        }
        parcel.writeInt(riid);
        parcel.writeInt(maxSharedAudioHistoryMs);
        parcel.writeInt(flags);
        parcel.writeLong(frameCount);
        parcel.writeLong(notificationFrameCount);
        parcel.writeInt(selectedDeviceId);
        parcel.writeInt(sessionId);
        
        // Go back and write size
        final int pos2 = parcel.dataPosition();
        // Rewinding to overwrite the placeholder and then restoring pos2 leaves the cursor just
        // past the record, where the next write must start.
        parcel.setDataPosition(pos);
        parcel.writeInt(pos2 - pos);
        parcel.setDataPosition(pos2);
    }
    
    public final void readFromParcel(Parcel parcel)
    {
        final int init_pos = parcel.dataPosition();
        int size = parcel.readInt();
        
        // A negative length returns before the try, so the finally below does not run: every field
        // keeps its value and the cursor stays just past the length int.
        if (size < 0)
        {// Negative size: nothing to read
            return;
        }
        
        try
        {
            attr = (parcel.readInt() != 0) ? AudioAttributesInternal.CREATOR.createFromParcel(parcel) : null;
            // Each check compares the bytes consumed, length int included, with the stored length;
            // a length of 8 stops here when attr is null (4 + 4 = 8), and every later field keeps
            // its default.
            if (parcel.dataPosition() - init_pos >= size) return;
            
            config = (parcel.readInt() != 0) ? AudioConfigBase.CREATOR.createFromParcel(parcel) : null;
            if (parcel.dataPosition() - init_pos >= size) return;
            
            clientInfo = (parcel.readInt() != 0) ? AudioClient.CREATOR.createFromParcel(parcel) : null;
            if (parcel.dataPosition() - init_pos >= size) return;
            
            riid = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            maxSharedAudioHistoryMs = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            flags = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            frameCount = parcel.readLong();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            notificationFrameCount = parcel.readLong();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            selectedDeviceId = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            sessionId = parcel.readInt();
        }
        finally
        {
            // This runs on every path past the length check, including the early returns and a
            // failing nested read. It skips trailing bytes that this reader does not read, so the
            // caller resumes at the next value.
            parcel.setDataPosition(init_pos + size);
        }
    }
    
    public static final Parcelable.Creator<CreateRecordRequest> CREATOR = new Parcelable.Creator<CreateRecordRequest>()
    {
        public CreateRecordRequest createFromParcel(Parcel p)
        {
            CreateRecordRequest v = new CreateRecordRequest();
            v.readFromParcel(p);
            return v;
        }
        
        public CreateRecordRequest[] newArray(int arrayLength)
        {
            return new CreateRecordRequest[arrayLength];
        }
    };
}
