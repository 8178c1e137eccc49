/*
 * Reads and writes the text header of AMR files, and derives the frame size and playback length
 * from the first frame byte after that header. Each reader opens the file itself and compares its
 * leading bytes with the narrowband header. If they differ, it either assumes or checks the
 * wideband header. The frame's mode, bits 3 to 6 of the first frame byte, indexes a 16-entry table
 * chosen by header kind. Failures are logged, not thrown, and are reported as -1, or as a duration
 * of 1.
 */
package com.tencent.audio;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class AmrHelper
{
  private static final String TAG = AmrHelper.class.getSimpleName();
  
  private static final int HEADER_TYPE_AMR = 0;
  private static final int HEADER_TYPE_AMR_WB = 1;
  
  private static final byte[] AMR_HEADER = {
      '#', '!', 'A', 'M', 'R', '\n'
  };
  private static final byte[] AMR_WB_HEADER = {
      '#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n'
  };
  /**
   * 写入amr 头信息
   */
  public static void writeHeader(String path){
    // Creating the stream creates or truncates the file, so the result holds only the narrowband
    // header; on failure the stream is closed and the error logged.
    FileOutputStream out = null; 
    try{
      out = new FileOutputStream(path);
      out.write(AMR_HEADER);
      out.close();
    }catch(Exception e){
      Log.d(TAG, "write amr header failed");
      if(out != null){
        try{
          out.close();
        }catch(Exception ignored){
        }
      }
    }
  }
  /**
   * 返回 amr 相关属性的帧大小
   */
  public static int getPerFrameSize(String path){
    int size = -1;
    try{
      FileInputStream in = new FileInputStream(path);
      byte[] header = new byte[AMR_HEADER.length];
      in.read(header);
      int headerType = HEADER_TYPE_AMR;
      // The wideband header is not verified here: any other start is taken as wideband, and the
      // three extra header bytes are skipped so the next read lands on the first frame byte.
      if(!Arrays.equals(header, AMR_HEADER)){
        headerType = HEADER_TYPE_AMR_WB;
        byte[] tmp = new byte[AMR_WB_HEADER.length - AMR_HEADER.length];
        in.read(tmp);
      }
      byte[] readByte = new byte[1];
      in.read(readByte);
      
      // Example: a frame byte 0x3C gives (0x3C >> 3) & 0x0f = 7; the mask keeps the index within
      // 0..15 even when the byte is negative.
      int mode = (readByte[0] >> 3) & 0x0f;
      
      if(headerType == HEADER_TYPE_AMR){
        byte[] frameSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0 , 0, 0, 0, 0, 0, 0};
        // Narrowband entries have one added, while wideband entries are returned as they are, so
        // mode 7 gives 32 here but 59 for wideband.
        size = frameSize[mode] + 1;
      }else{
        byte[] frameSize = {18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 6, 0, 0, 0, 1, 1};
        size = frameSize[mode];
      }
      in.close();
    } catch(Exception e){
      Log.d(TAG, "get per frame size failed");
    }
    return size;
  }
  /**
   * 返回 amr 的头大小
   */
  public static int getHeaderSize(String path){
    int size = -1;
    try{
      FileInputStream in = new FileInputStream(path);
      byte[] header = new byte[AMR_HEADER.length];
      in.read(header);
      in.close();
      // A file that matches neither header keeps -1, which playAmr treats as nothing to play.
      if(Arrays.equals(header, AMR_HEADER)){
        size =  AMR_HEADER.length;
      }else{
        in = new FileInputStream(path);
        header = new byte[AMR_WB_HEADER.length];
        in.read(header);
        in.close();
        if(Arrays.equals(header, AMR_WB_HEADER)){
          size = AMR_WB_HEADER.length;
        }
      }
    }catch(Exception e){
      Log.d(TAG, "read amr header failed");
    }
    return size;
  }
  /**
   * 返回 amr 时间长度
   */
  public static int getDuration(String path){
    int duration = 0;
    try{
      FileInputStream in = new FileInputStream(path);
      // Nothing has been read yet, so available() is taken as the whole file size.
      int fileSize = in.available();
      
      byte[] header = new byte[AMR_HEADER.length];
      in.read(header);

      int headerType = HEADER_TYPE_AMR;
      int headerSize = -1;
      if(Arrays.equals(header, AMR_HEADER)){
        headerSize = AMR_HEADER.length;
      }else{
        // A second stream is used only for the wideband comparison; the original stream, already
        // six bytes in, is advanced three more bytes below.
        FileInputStream wbIn = new FileInputStream(path);
        header = new byte[AMR_WB_HEADER.length];
        wbIn.read(header);
        wbIn.close();
        if(Arrays.equals(header, AMR_WB_HEADER)){
          headerType = HEADER_TYPE_AMR_WB;
          byte[] tmp = new byte[AMR_WB_HEADER.length - AMR_HEADER.length];
          in.read(tmp);
          headerSize = AMR_WB_HEADER.length;
        }
      }
      if(headerSize != -1){
        byte[] readByte = new byte[1];
        in.read(readByte);
        
        int mode = (readByte[0] >> 3) & 0x0f;
        int frameSize = 0;
        
        if(headerType == HEADER_TYPE_AMR){
          byte[] tmpFrameSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0 , 0, 0, 0, 0, 0, 0};
          frameSize = tmpFrameSize[mode] + 1;
        }else{
          byte[] tmpFrameSize = {18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 6, 0, 0, 0, 1, 1};
          frameSize = tmpFrameSize[mode];
        }
        // Table entries of 0 skip the division, leaving duration 0, which the clamp below raises
        // to 1.
        if(frameSize != 0){
          // Example: a 3206-byte narrowband file with mode 7 gives (3206 - 6) / 32 = 100 frames,
          // and 100 / 50 = 2.
          duration = (fileSize - headerSize) / frameSize;
          //20ms
          duration = duration / 50;
        }
      }
      in.close();
    }catch(Exception e){
      Log.d(TAG, "get duration failed");
    }
    // The clamp means a failure, an unknown header or a length under one unit all report 1.
    if(duration < 1){
      duration = 1;
    }
    return duration;
  }
}
