/*
 * Stand-in for Android's hidden framework parcelable android.media.AudioAttributesInternal, which
 * android-all 15 lacks. Written from CreateRecordRequest, its caller: the fields it carries, in
 * the same length-prefixed layout as the project's own android.media parcelables.
 */
package android.media;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioAttributesInternal implements Parcelable
{
    public int contentType;
    public int usage;
    public int source;
    public int flags;
    public String tags;

    public int describeContents()
    {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int parcelableFlags)
    {
        final int pos = parcel.dataPosition();
        parcel.writeInt(0); // Placeholder for length
        parcel.writeInt(contentType);
        parcel.writeInt(usage);
        parcel.writeInt(source);
        parcel.writeInt(flags);
        parcel.writeString(tags);
        final int pos2 = parcel.dataPosition();
        parcel.setDataPosition(pos);
        parcel.writeInt(pos2 - pos);
        parcel.setDataPosition(pos2);
    }

    public final void readFromParcel(Parcel parcel)
    {
        final int init_pos = parcel.dataPosition();
        int size = parcel.readInt();
        if (size < 0)
        {
            return;
        }
        try
        {
            contentType = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            usage = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            source = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            flags = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            tags = parcel.readString();
        }
        finally
        {
            parcel.setDataPosition(init_pos + size);
        }
    }

    public static final Parcelable.Creator<AudioAttributesInternal> CREATOR = new Parcelable.Creator<AudioAttributesInternal>()
    {
        public AudioAttributesInternal createFromParcel(Parcel p)
        {
            AudioAttributesInternal v = new AudioAttributesInternal();
            v.readFromParcel(p);
            return v;
        }

        public AudioAttributesInternal[] newArray(int arrayLength)
        {
            return new AudioAttributesInternal[arrayLength];
        }
    };
}
