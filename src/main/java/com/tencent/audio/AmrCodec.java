/*
 * Declares native AMR encode and decode entry points from the amr-codec library, loaded at class
 * initialization; AudioPlayer calls decodeInit, then decode per frame, then decodeExit.
 */
package com.tencent.audio;

public class AmrCodec
{
  public static enum Mode{
    MR475,
    MR515,
    MR59,
    MR67,
    MR74,
    MR795,
    MR102,
    MR122,
    MRDTX,
    N_MODES;
  }
  public static native void reset();
  
  public static native void encodeInit(int sampleInRate);
  public static native int encode(int mode, short[] in, byte[] out);
  public static native void encodeExit();

  public static native void decodeInit();
  public static native int decode(byte[] in , short[] out);
  public static native void decodeExit();
  
  static{
     System.loadLibrary("amr-codec");
  }
}
