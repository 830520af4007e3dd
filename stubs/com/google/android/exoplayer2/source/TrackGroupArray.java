// Stand-in for ExoPlayer 2 (not served here): the tracks of a source (a type only).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
