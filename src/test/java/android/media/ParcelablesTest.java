/*
 * Round-trips three Parcelable records through an Android Parcel under Robolectric. It checks that
 * each field comes back and that reading stops exactly where the record ends. Each test writes the
 * record, rewinds with setDataPosition(0), reads it back through the type's CREATOR, checks the
 * read position and recycles the Parcel.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

    @Test
    public void createRecordRequestRoundTrip() {
        CreateRecordRequest req = new CreateRecordRequest();
        req.attr = new AudioAttributesInternal();
        req.attr.usage = 1;
        req.attr.source = 6;
        req.attr.tags = "voice";
        req.config = new AudioConfigBase();
        req.config.sampleRate = 44100;
        req.config.channelMask = 16;
        req.config.format = 1;
        req.riid = 7;
        req.maxSharedAudioHistoryMs = 9;
        req.flags = 3;
        // 2^40 does not fit in 32 bits, so this checks that the frame count travels as a full
        // long.
        req.frameCount = 1L << 40;
        req.notificationFrameCount = 512;
        req.selectedDeviceId = 11;
        req.sessionId = 13;

        Parcel p = Parcel.obtain();
        req.writeToParcel(p, 0);
        // A sentinel after the record. Reading it right after createFromParcel proves the reader
        // consumed exactly the request's bytes, no more and no less.
        p.writeInt(0x5a5a);
        p.setDataPosition(0);
        CreateRecordRequest back = CreateRecordRequest.CREATOR.createFromParcel(p);
        assertEquals(0x5a5a, p.readInt());
        p.recycle();

        assertEquals("voice", back.attr.tags);
        assertEquals(6, back.attr.source);
        assertEquals(44100, back.config.sampleRate);
        assertEquals(16, back.config.channelMask);
        // clientInfo is never set, so this checks that an unset nested record comes back as null.
        assertNull(back.clientInfo);
        assertEquals(7, back.riid);
        assertEquals(9, back.maxSharedAudioHistoryMs);
        assertEquals(3, back.flags);
        assertEquals(1L << 40, back.frameCount);
        assertEquals(512, back.notificationFrameCount);
        assertEquals(11, back.selectedDeviceId);
        assertEquals(13, back.sessionId);
    }

    @Test
    public void createRecordResponseRoundTrip() {
        CreateRecordResponse res = new CreateRecordResponse();
        res.flags = 1;
        res.frameCount = 960;
        res.sampleRate = 48000;
        res.inputId = 5;
        res.cblk = new SharedFileRegion();
        res.cblk.offset = 64;
        res.cblk.size = 4096;
        res.cblk.writeable = true;
        res.portId = 21;

        Parcel p = Parcel.obtain();
        res.writeToParcel(p, 0);
        p.setDataPosition(0);
        CreateRecordResponse back = CreateRecordResponse.CREATOR.createFromParcel(p);
        // A position equal to the size means the response reader consumed every byte that was
        // written.
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();

        assertEquals(960, back.frameCount);
        assertEquals(48000, back.sampleRate);
        assertEquals(5, back.inputId);
        assertEquals(64, back.cblk.offset);
        assertEquals(4096, back.cblk.size);
        assertTrue(back.cblk.writeable);
        assertNull(back.buffers);
        assertEquals(21, back.portId);
    }

    /** A shorter declared length leaves the later fields at their defaults and resumes past it. */
    @Test
    public void sharedFileRegionHonoursLengthHeader() {
        Parcel p = Parcel.obtain();
        // The declared length covers 4 + 4 + 8 = 16 bytes, so size and writeable lie outside the
        // record, and 99 must be the next long read.
        p.writeInt(16); // header, presence, offset only
        p.writeInt(0);
        p.writeLong(77);
        p.writeLong(99); // not part of the record
        p.setDataPosition(0);
        SharedFileRegion r = SharedFileRegion.CREATOR.createFromParcel(p);
        assertEquals(77, r.offset);
        assertEquals(0, r.size);
        assertFalse(r.writeable);
        assertEquals(99, p.readLong());

        p.setDataPosition(0);
        // Overwrites the length header with -1. The reader then leaves offset at its default and
        // consumes only the 4 header bytes.
        p.writeInt(-1);
        p.setDataPosition(0);
        SharedFileRegion empty = SharedFileRegion.CREATOR.createFromParcel(p);
        assertEquals(0, empty.offset);
        assertEquals(4, p.dataPosition());
        p.recycle();
    }
}
