/*
 * Captures microphone audio to a WAV file and measures the result. start() opens the recorder,
 * reserves the header and launches a worker thread that runs read(). That worker appends samples
 * and updates level until running is cleared or maxBytes is reached. stop() and cancel() both go
 * through finish(), which halts the worker, releases the microphone and writes the real header.
 * stop() then rethrows any worker failure or reads the file back through readStats().
 */
package com.tellanex.english;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Records the microphone (16 kHz mono 16-bit PCM) into the given WAV file with the canonical
// 44-byte header, at most maxMs long (30 s by default, the scoring limit).
final class PracticeRecorder {
    static final class Recording {
        final File file; final long durationMs; final boolean hasVoice;
        Recording(File file, long durationMs, boolean hasVoice) { this.file = file; this.durationMs = durationMs; this.hasVoice = hasVoice; }
    }

    final File file; final long maxBytes;
    AudioRecord record; RandomAccessFile out; Thread reader;
    volatile boolean running; volatile float level; long written; Exception failure;

    PracticeRecorder(File file) { this(file, 30000); }
    /**
     * At 16000 samples a second and 2 bytes a sample, one millisecond is 32 bytes, so 30000 ms
     * gives 960000 bytes.
     */
    PracticeRecorder(File file, int maxMs) { this.file = file; maxBytes = maxMs * 32L; }

    void start() throws Exception {
        // The buffer is at least 3200 bytes, which is 100 ms of audio.
        int size = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // A recorder that failed to initialise is released and nulled, so finish() will not stop
        // or release it again.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) { record.release(); record = null; throw new IOException("无法打开麦克风。"); }
        // The file is truncated and 44 zero bytes are reserved; finish() overwrites them once the
        // data size is known.
        out = new RandomAccessFile(file, "rw"); out.setLength(0); out.write(new byte[44]);
        // running is set before the worker starts, so its loop condition holds on the first check.
        record.startRecording(); running = true;
        reader = new Thread(this::read, "practice-recorder"); reader.start();
    }

    // Worker: copies samples to the file until stopped or full; level is the last block's RMS.
    void read() {
        short[] samples = new short[1600]; byte[] bytes = new byte[3200];
        try {
            while (running && written < maxBytes) {
                // The request is capped at the remaining room, so the data never passes maxBytes.
                // With 100 bytes left, at most 50 samples are read.
                int count = record.read(samples, 0, (int) Math.min(samples.length, (maxBytes - written) / 2));
                // A negative count is an AudioRecord error code. It ends the loop through the
                // catch below.
                if (count < 0) throw new IOException("录音中断（" + count + "）。");
                double sum = 0;
                // Each sample is written low byte first, which is the little-endian order WAV
                // needs. The squares are summed for the RMS.
                for (int i = 0; i < count; i++) { bytes[2 * i] = (byte) samples[i]; bytes[2 * i + 1] = (byte) (samples[i] >> 8); sum += samples[i] * (double) samples[i]; }
                out.write(bytes, 0, 2 * count); written += 2 * count;
                // Dividing the RMS by 6000 and capping it at 1 gives a meter value; an RMS of 3000
                // gives 0.5. An empty read is skipped, so there is no division by zero.
                if (count > 0) level = (float) Math.min(1, Math.sqrt(sum / count) / 6000);
            }
        } catch (Exception e) { failure = e; }
    }

    float level() { return running ? level : 0f; }

    Recording stop() throws Exception {
        finish();
        // A failed recording is not kept: the file is deleted before the worker's exception is
        // rethrown.
        if (failure != null) { file.delete(); throw failure; }
        // maxBytes / 32 gives back the millisecond limit that readStats checks against.
        return readStats(file, maxBytes / 32);
    }

    /**
     * The file is deleted even when finishing throws.
     */
    void cancel() { try { finish(); } catch (Exception ignored) { } file.delete(); }

    void finish() throws Exception {
        // Clearing running before join() lets the loop end. Joining before stop() and release()
        // keeps the worker from reading a released recorder.
        running = false;
        if (reader != null) { reader.join(); reader = null; }
        if (record != null) { record.stop(); record.release(); record = null; }
        // The header is rewritten with the byte count actually written.
        if (out != null) { out.seek(0); out.write(header(written)); out.close(); out = null; }
    }

    static byte[] header(long data) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data size; 1 s of audio gives 32000 data bytes and 32036. The
        // other fields are fmt size 16, PCM format 1, 1 channel, 16000 Hz, 32000 bytes/s, block
        // align 2 and 16 bits.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + data)).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) data);
        return b.array();
    }

    // Duration from the data size; voice = at least 100 ms of 20 ms frames whose RMS reaches 500.
    static Recording readStats(File wav, long maxMs) throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The check assumes the canonical layout, with "data" at byte 36 and its size at byte 40.
        if (bytes.length < 44 || !new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") || !new String(bytes, 36, 4, StandardCharsets.US_ASCII).equals("data")) throw new IOException("录音文件无效。");
        int data = b.getInt(40);
        // A declared size larger than the bytes after the header means the file was cut short.
        if (data < 0 || data > bytes.length - 44) throw new IOException("录音文件不完整。");
        long durationMs = data / 32;
        if (durationMs > maxMs) throw new IOException("录音超过 " + maxMs / 1000 + " 秒。");
        int voiced = 0;
        // Each frame is 640 bytes, which is 320 samples or 20 ms; a partial frame at the end is
        // skipped. Voiced frames need not be adjacent, so any 5 of them count as 100 ms.
        for (int frame = 44; frame + 640 <= 44 + data; frame += 640) {
            double sum = 0;
            for (int i = frame; i < frame + 640; i += 2) { double s = b.getShort(i); sum += s * s; }
            if (Math.sqrt(sum / 320) >= 500) voiced++;
        }
        return new Recording(wav, durationMs, voiced >= 5);
    }
}
