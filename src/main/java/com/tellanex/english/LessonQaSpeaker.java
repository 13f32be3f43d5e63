/*
 * Plays 24 kHz mono 16-bit PCM chunks on a dedicated thread started by the constructor. Producers
 * call append() for each chunk and end() to queue an empty-array sentinel. The thread writes
 * chunks without blocking, pads with silence, waits until the playback head reaches the written
 * frames, then posts ended(). stop() sets the shared closed flag, wakes the thread and pauses the
 * track. position() reads the live playback head or, when there is no track, the last saved value.
 */
package com.tellanex.english;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Precisely stoppable, drain-aware PCM playback. */
final class LessonQaSpeaker {
  interface Listener { void ended(); void failed(); }
  /**
   * Holds at most 200 chunks. A full queue makes append() and end() fail instead of blocking the
   * caller.
   */
  final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(200);
  final Handler main = new Handler(Looper.getMainLooper());
  final Listener listener;
  volatile boolean closed;
  volatile AudioTrack track;
  volatile long playedMs;
  volatile Exception playbackFailure;
  /**
   * Total bytes appended, guarded by append()'s lock.
   */
  long bytes;

  LessonQaSpeaker(Listener listener) {
    this.listener = listener; new Thread(this::play, "Luma-QA-audio").start();
  }
  synchronized void append(byte[] pcm) throws IOException {
    if (closed) return; bytes += pcm.length;
    // Odd lengths would split a 16-bit sample. The 5,760,000-byte cap is 120 seconds at 48,000
    // bytes per second.
    if (pcm.length % 2 != 0 || bytes > 5_760_000L
      || !queue.offer(pcm)) throw new IOException("语音输出过长或播放跟不上，练习已停止。");
  }
  void end() throws IOException { if (!closed && !queue.offer(new byte[0])) throw new IOException("语音缓冲已满。"); }
  long position() { AudioTrack t = track; try {
    // Converts frames to milliseconds at 24,000 frames per second, for example 48,000 frames gives
    // 2,000 ms.
    return t == null ? playedMs : Integer.toUnsignedLong(t.getPlaybackHeadPosition()) * 1000L / 24_000; }
    catch (Exception ignored) { return playedMs; } }
  /**
   * The sentinel wakes a play thread waiting in poll. Pause followed by flush drops audio already
   * buffered in the track.
   */
  void stop() { playedMs = position(); closed = true; queue.clear(); queue.offer(new byte[0]);
    AudioTrack t = track; if (t != null) { try { t.pause(); t.flush(); } catch (Exception ignored) { } } }
  private void play() {
    AudioTrack owned = null; long frames = 0;
    try {
      int min = AudioTrack.getMinBufferSize(24_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      owned = new AudioTrack.Builder().setAudioAttributes(WordDialog.attributes())
        .setAudioFormat(new AudioFormat.Builder().setSampleRate(24_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setBufferSizeInBytes(Math.max(9600, min * 2)).setTransferMode(AudioTrack.MODE_STREAM).build();
      track = owned;
      if (closed) return;
      owned.play();
      int offset;
      while (!closed) {
        // Waiting more than 45 seconds for the next chunk counts as a failure.
        byte[] item = queue.poll(45, TimeUnit.SECONDS); if (item == null) throw new IOException("Audio timeout");
        if (item.length == 0) break;
        offset = 0; while (!closed && offset < item.length) {
          // A zero-length write means the track buffer is full, so the thread sleeps 10 ms and
          // retries the rest of the chunk.
          int w = owned.write(item, offset, item.length - offset, AudioTrack.WRITE_NON_BLOCKING); if (w < 0) throw new IOException("Audio write failed"); if (w == 0) { Thread.sleep(10); continue; }
          offset += w; frames += w / 2; }
      }
      // Pad with silence so the final samples are pushed through the track's buffer.
      int padding = (int) Math.max(0L, owned.getBufferSizeInFrames() - frames) * 2;
      if (!closed && padding > 0) {
        byte[] pad = new byte[padding]; offset = 0;
        while (!closed && offset < pad.length) { int w = owned.write(pad, offset, pad.length - offset, AudioTrack.WRITE_NON_BLOCKING);
          if (w < 0) throw new IOException("Audio padding failed"); if (w == 0) { Thread.sleep(10); continue; } offset += w; }
      }
      long deadline = SystemClock.elapsedRealtime() + 10_000;
      // Waits up to 10 seconds for the playback head to pass every written frame, so ended() fires
      // only after the audio has been heard.
      while (!closed && Integer.toUnsignedLong(owned.getPlaybackHeadPosition()) < frames) {
        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Audio drain timeout"); Thread.sleep(15); }
      if (!closed) main.post(() -> { if (!closed) listener.ended(); });
    } catch (Exception e) {
      playbackFailure = e;
      if (!closed) main.post(() -> { if (!closed) listener.failed(); });
    }
    finally { if (owned != null) { playedMs = position(); track = null; owned.release(); } }
  }
}
