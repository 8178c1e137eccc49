/*
 * Plays one AMR file at a time through an AudioTrack, from a single process-wide instance. init
 * must be called before play. play stores the path, queues the Record and runs writeDataToTrack on
 * a new single-thread executor. writeDataToTrack opens the decoder and the track, feeds them frame
 * by frame, then releases both. Start and finish are posted to mHandler, so the listener callbacks
 * and Record.onAudioFinish run on the handler's thread. Finish removes the queue head.
 */
package com.tencent.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AudioPlayer
{

  private static final String TAG = AudioPlayer.class.getSimpleName();
  private Runnable mPlayAudioTask = new Runnable() {
    @Override
    public void run()
    {
      writeDataToTrack();
    }
  };
  private ExecutorService mPool;
  
  private static final int MSG_START = 1;
  private static final int MSG_FINISH = 2;
  
  private static AudioPlayer mInstance;
  private static Queue<Record> mRecordQueue;
  
  private static AudioTrack mPlayer;
  private static int bufferSizeInByte;
  /**
   * Set by play and by the worker, and cleared only in the worker's finally block; play relies on
   * this to decide whether to start or stop.
   */
  private static boolean mIsPlaying = false;
  private String mPath;
  
  private OnAudioListerner mListener;
  
  public interface OnAudioListerner {
    public void onAudioStart();
    public void onAudioFinish();
  }
  
  public void setOnAudioListener(OnAudioListerner listener){
    mListener = listener;
  }
  
  /**
   * A Handler created without a Looper argument binds to the thread that first calls getInstance,
   * so that thread must have a Looper.
   */
  private final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what) {
        case MSG_FINISH:
          onAudioFinish();
          break;
        case MSG_START:
          onAudioStart();
          break;
        default:
          break;
      }
    }
  };
  
  public static final int SAMPLE_IN_HZ = 8000;
  
  private AudioPlayer(){}
  
  public synchronized static AudioPlayer getInstance(){
    if(mInstance == null){
      mInstance = new AudioPlayer();
    }
    return mInstance;
  }
  
  private boolean mIsInited = false;
  public void init(){
    Log.d(TAG , "init");
    // Repeated calls keep the existing queue; uinit resets the flag so the next init creates a new
    // one.
    if(mIsInited == false){
      mRecordQueue = new LinkedList<Record>();
      mIsInited = true;
    }
  }
  
  public void uinit(){
    Log.d(TAG , "uinit");
    if(mIsInited == true){
      stop();
      mRecordQueue.clear();
      mHandler.removeCallbacks(mPlayAudioTask);
      mIsInited = false;
    }
  }


  public boolean play(Record record){
    if(mIsInited == false){
      Log.e(TAG, "call init first!");
    }else{
      String play_path = record.getPath();
      if(play_path == null){
        Log.e(TAG , "play path is null?");
      }else{
        // A different path stops the track, which ends the frame loop in playAmr. It then waits in
        // 50 ms slices for the old worker to finish, because only the worker's finally block
        // clears mIsPlaying.
        if(mIsPlaying){
          if(!play_path.equals(mPath)){
            Log.d(TAG, "different path");
            stop();
            try{
              mPool.shutdown();
              while(!mPool.awaitTermination(50, TimeUnit.MILLISECONDS)){
                Log.d(TAG, "wait");
              }
            }catch(Exception e){
              e.printStackTrace();
            }
          }
        }
        if(!mIsPlaying){
          mPath = record.getPath();
          mRecordQueue.add(record);
          // Record.onAudioStart runs on the caller's thread right away, while the listener's
          // onAudioStart arrives later through mHandler.
          record.onAudioStart();
          mIsPlaying = true;
          // Calling shutdown right after execute still lets the queued task run, so a later
          // awaitTermination waits for exactly this playback.
          mPool = Executors.newSingleThreadExecutor();
          mPool.execute(mPlayAudioTask);
          mPool.shutdown();
          return true;
        }else{
          // This branch is reached by playing the same path again while it plays, which stops it
          // and returns false.
          Log.d(TAG, "start to stop");
          stop();
        }
      }
    }
    return false;
  }
  

  public synchronized void stop()
  {
    Log.d(TAG, "stop from stop()") ;
    if(mPlayer != null){
      try{
        // Only the track is stopped. playAmr checks the play state after each frame, so playback
        // ends after the frame being written; release happens in the worker.
        mPlayer.stop();
      }catch(IllegalStateException e){
        Log.w(TAG, "stop exception:" + e.getLocalizedMessage());
      }
    }
  }
  
  public void onAudioStart(){
    if(mListener != null){
      mListener.onAudioStart();
    }
  }
  
  /**
   * MSG_FINISH is sent after each playback attempt, including when initPlayer() fails.
   */
  public void onAudioFinish(){
    if(mRecordQueue != null){
      // poll removes the head even when the attempt failed, so isPlaying(path) turns false once
      // this message is handled.
      Record record = mRecordQueue.poll();
      if(record != null){
        record.onAudioFinish();
      }
      if(mListener != null){
        mListener.onAudioFinish();
      }
    }
  }
  
  public boolean  isPlaying(String path){
    if(mRecordQueue != null){
      if(mRecordQueue.peek() != null){
        // Compares against the queue head, which stays in place until MSG_FINISH is handled, not
        // against mIsPlaying.
        return path.equals(mRecordQueue.peek().getPath());
      }
    }
    return false;
  }
  
  private synchronized void initPlayer() throws Exception{
    Log.d(TAG, "initPlayer");
    AmrCodec.decodeInit();
    // The smallest buffer the platform accepts for 8000 Hz mono 16-bit PCM; streaming mode lets
    // playAmr write frames as they are decoded.
    bufferSizeInByte = AudioTrack.getMinBufferSize(SAMPLE_IN_HZ,
        AudioFormat.CHANNEL_CONFIGURATION_MONO,
        AudioFormat.ENCODING_PCM_16BIT);
    mPlayer = new AudioTrack(
        AudioManager.STREAM_MUSIC,
        SAMPLE_IN_HZ,
        AudioFormat.CHANNEL_CONFIGURATION_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSizeInByte,
        AudioTrack.MODE_STREAM);
  }
  
  private synchronized void unintPlayer(){
    Log.d(TAG, "unint player");
    if(mPlayer != null){
      mPlayer.release();
      mPlayer = null;
    }
    AmrCodec.decodeExit();
  }

  private void writeDataToTrack() {
    try {
      mIsPlaying = true;
      // If initPlayer throws, the catch below still sends MSG_FINISH, so the queued Record gets
      // its finish callback.
      initPlayer();
      mHandler.sendEmptyMessage(MSG_START);
      playAudio(mPath);
      mHandler.sendEmptyMessage(MSG_FINISH);
    } catch (Exception ex) {
      Log.e(TAG, "播放失败", ex);
      mHandler.sendEmptyMessage(MSG_FINISH);
    } finally {
      // Releases the track and the decoder on every path before clearing mIsPlaying, so a waiting
      // play can start a new track cleanly.
      unintPlayer();
      mIsPlaying = false;
    }
  }
  private void playAudio(String path){
    playAmr(path);
  }

  private void playAmr(String path){

    if(mPlayer != null){
      mPlayer.play();
      try{
        // Header size and frame size are found by separate reads of the file; the frame size from
        // the first frame's mode is used for every frame. A -1 frame size makes the buffer
        // allocation throw, and the catch below absorbs it.
        int headSize = AmrHelper.getHeaderSize(path);
        int perFrameSize = AmrHelper.getPerFrameSize(path);
        if(headSize != -1){
          FileInputStream in = new FileInputStream(path);
          try{
          byte[] header = new byte[headSize];
          in.read(header);
          byte[] tmpBuf = new byte[perFrameSize];
          // Reads whole frames; ends when available() reports no bytes left or the track is stopped.
          do{
            // A short read means a partial trailing frame, which is dropped rather than decoded.
            if(in.read(tmpBuf) < tmpBuf.length){
              break;
            }
            // Each frame decodes into AudioRecorder.FRAME_SIZE samples, all of which are written
            // to the track.
            short[] tmpShortBuf = new short[AudioRecorder.FRAME_SIZE];
            AmrCodec.decode(tmpBuf, tmpShortBuf);
            mPlayer.write(tmpShortBuf, 0, tmpShortBuf.length);
          }while(in.available() != 0 && mPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED);
          }finally{
            in.close();
          }
        }
      }catch(Exception e){
        e.printStackTrace();
      }
      Log.d(TAG, "write return?");
    }
  }
}
