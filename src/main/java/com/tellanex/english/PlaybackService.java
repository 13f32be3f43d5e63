package com.tellanex.english;

import android.app.Service;

/**
 * Declares no members; all behavior comes from subclasses.
 */
public abstract class PlaybackService extends Service {
}
