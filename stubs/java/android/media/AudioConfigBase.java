/*
 * Stand-in for Android's hidden framework parcelable android.media.AudioConfigBase, which
 * android-all 15 lacks. Written from CreateRecordRequest, its caller: the fields it carries, in
 * the same length-prefixed layout as the project's own android.media parcelables.
 */
package android.media;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioConfigBase implements Parcelable
{
    public int sampleRate;
    public int channelMask;
    public int format;

    public int describeContents()
    {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int parcelableFlags)
    {
        final int pos = parcel.dataPosition();
        parcel.writeInt(0); // Placeholder for length
        parcel.writeInt(sampleRate);
        parcel.writeInt(channelMask);
        parcel.writeInt(format);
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
            sampleRate = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            channelMask = parcel.readInt();
            if (parcel.dataPosition() - init_pos >= size) return;
            format = parcel.readInt();
        }
        finally
        {
            parcel.setDataPosition(init_pos + size);
        }
    }

    public static final Parcelable.Creator<AudioConfigBase> CREATOR = new Parcelable.Creator<AudioConfigBase>()
    {
        public AudioConfigBase createFromParcel(Parcel p)
        {
            AudioConfigBase v = new AudioConfigBase();
            v.readFromParcel(p);
            return v;
        }

        public AudioConfigBase[] newArray(int arrayLength)
        {
            return new AudioConfigBase[arrayLength];
        }
    };
}
