package com.tellanex.english;

import org.json.JSONObject;

/** Network seam for the lesson question-and-answer session. */
interface LessonQaTransport {
  void connect(String endpoint, String key) throws Exception;
  /**
   * Implementations throw when the event cannot be queued, as LessonQaClient does after close().
   */
  void send(JSONObject event) throws Exception;
  void sendAudio(byte[] pcm) throws Exception;
  void close();
}
