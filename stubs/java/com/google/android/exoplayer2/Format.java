// Stand-in for ExoPlayer's Format under its shrunk names: only the builder b and its setter b(int)
// that StringUtils calls (the PCM encoding).
package com.google.android.exoplayer2;

public final class Format {
  public static final class b {
    public int pcmEncoding;

    public b b(int pcmEncoding) {
      this.pcmEncoding = pcmEncoding;
      return this;
    }
  }
}
