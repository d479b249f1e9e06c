/*
 * Carries the result of a record-creation call back across a Parcel in the same length-prefixed
 * layout. The record holds a length int, then flags, the two frame counts, ids, the sample rate
 * and input id, two optional SharedFileRegion objects each behind a presence flag, the port id and
 * a strong binder. readFromParcel reads that order back, stops once the stored length is used up
 * and then sets the cursor to the record's end. CREATOR fills a new instance this way, so unread
 * fields stay null or zero.
 */
package android.media;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class CreateRecordResponse implements Parcelable
{
    public int flags;
    public long frameCount;
    public long notificationFrameCount;
    public int selectedDeviceId;
    public int sessionId;
    public int sampleRate;
    public int inputId;
    public SharedFileRegion cblk;
    public SharedFileRegion buffers;
    public int portId;
    public IBinder audioRecord;
    
    public int describeContents()
    {
        return 0;
    }
    
    public final void writeToParcel(Parcel parcel, int parcelableFlags)
    {
        final int pos = parcel.dataPosition();
        // The length is taken from pos and so includes this int; it is what lets a reader skip
        // fields it does not read.
        parcel.writeInt(0); // Placeholder for length
        
        parcel.writeInt(flags);
        parcel.writeLong(frameCount);
        parcel.writeLong(notificationFrameCount);
        parcel.writeInt(selectedDeviceId);
        parcel.writeInt(sessionId);
        parcel.writeInt(sampleRate);
        parcel.writeInt(inputId);
        // A present region writes its own length-prefixed record, so a complete SharedFileRegion
        // is nested inside this one.
        if (cblk != null)
        {
            parcel.writeInt(1);
            cblk.writeToParcel(parcel, 0);
        }
        else
        {
            parcel.writeInt(0);
        }
        if (buffers != null)
        {
            parcel.writeInt(1);
            buffers.writeToParcel(parcel, 0);
        }
        else
        {
            parcel.writeInt(0);
        }
        parcel.writeInt(portId);
        // No presence flag precedes the binder, because Parcel's binder write and read carry null
        // themselves; its size is not fixed, which is why the length comes from positions.
        parcel.writeStrongBinder(audioRecord);
        
        // Go back and write size
        final int pos2 = parcel.dataPosition();
        // Restoring pos2 after patching the placeholder leaves the cursor after the whole record
        // for the next writer.
        parcel.setDataPosition(pos);
        parcel.writeInt(pos2 - pos);
        parcel.setDataPosition(pos2);
    }
    
    public final void readFromParcel(Parcel parcel)
    {
        final int init_pos = parcel.dataPosition();
        int size = parcel.readInt();
        
        // A negative length returns before the try, so no field is read and the cursor is not
        // moved to any record end.
        if (size < 0)
        {// Negative size: nothing to read
            return;
        }
        
        try
        {
            flags = parcel.readInt();
            // After each field the consumed bytes are compared with the stored length; a length of
            // 8 stops after flags (4 + 4), and frameCount onward keep their defaults.
            if (parcel.dataPosition() - init_pos >= size) return;
            
            frameCount = parcel.readLong();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            notificationFrameCount = parcel.readLong();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            selectedDeviceId = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            sessionId = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            sampleRate = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            inputId = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            // A nonzero flag means a full SharedFileRegion record follows; its reader leaves the
            // cursor at that record's own end before the next check.
            cblk = (parcel.readInt() != 0) ? SharedFileRegion.CREATOR.createFromParcel(parcel) : null;
            if (parcel.dataPosition() - init_pos >= size) return;
            
            buffers = (parcel.readInt() != 0) ? SharedFileRegion.CREATOR.createFromParcel(parcel) : null;
            if (parcel.dataPosition() - init_pos >= size) return;
            
            portId = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            
            audioRecord = parcel.readStrongBinder();
        }
        finally
        {
            // This runs after every early return or failing read and jumps past any bytes not
            // consumed, so the enclosing reader stays aligned.
            parcel.setDataPosition(init_pos + size);
        }
    }
    
    public static final Parcelable.Creator<CreateRecordResponse> CREATOR = new Parcelable.Creator<CreateRecordResponse>()
    {
        public CreateRecordResponse createFromParcel(Parcel p)
        {
            CreateRecordResponse v = new CreateRecordResponse();
            v.readFromParcel(p);
            return v;
        }
        
        public CreateRecordResponse[] newArray(int arrayLength)
        {
            return new CreateRecordResponse[arrayLength];
        }
    };
}
