/*
 * A press-and-hold voice button. A long click marks it ready and posts a prepared message to its
 * handler, which shows the recording dialog, sets the recording flag and starts a thread that
 * every 100 ms adds 0.1 to the elapsed time and posts a level update. The handler turns the peak
 * amplitude of the recorder passed to setRecorder into a dialog volume level. Finger moves switch
 * between the recording and want-to-cancel states, and lifting the finger tells the finish
 * listener whether the take is valid before reset() clears the flags. The MediaRecorder is never
 * started or stopped here; level updates run only once setRecorder has supplied one.
 */
package com.jalbenia.im.wemeeting.ui.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.DialogManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class AudioRecordButton extends AppCompatButton {
    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_WANT_TO_CANCEL = 3;
    /**
     * Set only by the long click and cleared by reset(); if ACTION_UP arrives while it is false,
     * the press is handled as a plain tap.
     */
    boolean mReady;
    MediaRecorder mRecorder;
    AudioLongClickListener mLongListener;
    private boolean havePermission;
    private int mCurState = STATE_NORMAL;
    /**
     * Volatile because the polling thread reads it. The prepared message sets it on the handler's
     * thread, and reset() clears it, which ends the polling loop.
     */
    volatile boolean isRecording = false;   // 已经开始录音，用以控制手指往上滑动时的状态
    /**
     * Volatile because it is written by the polling thread and read on ACTION_UP. The 0.6
     * threshold there takes about six 100 ms ticks.
     */
    volatile float mTime;        // 记录录音时间

    /**
     * Pixels a finger may go past the top or bottom edge before the move counts as a cancel.
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    private AudioFinishRecorderListener mListener;

    DialogManager mDialogManager;     // 控制AlertDialog更新布局

    private static final int MSG_AUDIO_PREPARED = 0x110;  // 录音准备好的消息what
    private static final int MSG_VOICE_CHANGE = 0x111;    // 改变录音音量的消息what
    public static final int MSG_DIALOG_DISMISS = 0x112;
    /**
     * dialogcancel() clears this for 100 ms. A prepared message handled inside that window skips
     * showing the dialog and sets this back to true.
     */
    boolean canShow = true;
    // 获取音量大小的线程
    Runnable mGetVoiceLevelRunnable = new Runnable() {

        @Override
        public void run() {
            // Each pass sleeps, adds 0.1 s and posts a level update. The flag is checked once per
            // pass, so the loop ends on the first check after reset().
            while (isRecording) {
                try {
                    Thread.sleep(100);
                    mTime += 0.1f;
                    mHandler.sendEmptyMessage(MSG_VOICE_CHANGE);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

    };


    /**
     * Built with no Looper argument, so it runs on the thread that constructs the view. For a view
     * that is the UI thread, so all dialog calls are made there.
     */
    public  Handler mHandler = new Handler(){
        public void handleMessage(Message message){
            switch (message.what){
                case MSG_AUDIO_PREPARED:
                    // 显示AlertDialog
                    Log.d("showRecordingDialog","yes,do this"+System.currentTimeMillis());
                    if(canShow){
                        mDialogManager.showRecordingDialog();
                    }else{
                        canShow = true;
                    }

                    isRecording = true;

                    // Each prepared message, and so each long click, starts a new polling thread.
                    new Thread(mGetVoiceLevelRunnable).start();
                    break;
                case MSG_VOICE_CHANGE:
                    // 更改音量大小
                    if(mRecorder!=null){
                        int maxLevel = mRecorder.getMaxAmplitude();
                        // getMaxAmplitude returns the peak since the previous call, so each tick
                        // shows only the last 100 ms. Integer division: a peak of 5500 gives level
                        // 5.
                        int level =maxLevel / 1000;//把音频波形作为录音时候的音量图片显示
                        Log.e("AudioRecordButton", "isRecording+" + maxLevel);
                        Log.e("AudioRecordButton", "level+" + level);
                        mDialogManager.updateVoiceLevel(level);
                    }

                    break;
                case MSG_DIALOG_DISMISS:
                    // dialog消失
                    mDialogManager.dismissDialog();
                    break;
            }
        }
    };
    public void setRecorder(MediaRecorder recorder){
        mRecorder = recorder;
    }

    /**
     * The long-click listener returns false, so the long click is not reported as consumed.
     */
    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDialogManager = new DialogManager(getContext());
        /**
         * 长按开始录音
         */
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // 长按开始录音
                mReady = true;          // 标记一下已经准备好了
                // prepared，显示对话框
                mHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
                if(mLongListener!=null){
                    mLongListener.onLongClick();
                }

                // prepare之后，在子线程里更新音量大小
                return false;
            }
        });
    }

    public AudioRecordButton(Context context) {
        this(context, null);
    }

    /**
     * 录音完毕后回调的接口
     */
    public interface AudioFinishRecorderListener {
        void onFinish(boolean isValid);
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        mListener = listener;
    }
    public interface AudioLongClickListener{
        void onLongClick();
    }
    public void setAudioLongClickListener(AudioLongClickListener listener){
        mLongListener = listener;
    }


    /**
     * Every path ends in super.onTouchEvent, so the base class still detects the long press that
     * starts recording.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 改变录音状态
                changeState(STATE_RECORDING);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until the prepared message has set isRecording.
                if (isRecording) {
                    // 根据x，y的坐标，判断是否想要取消
                    if (wantToCancel(x, y)) {
                        changeState(STATE_WANT_TO_CANCEL);
                    } else {
                        changeState(STATE_RECORDING);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                if (!mReady) {
                    reset();
                    dialogcancel();
                    return super.onTouchEvent(event);
                }
                // This also counts as too short when the long click fired but its prepared message
                // has not run yet. Example: releasing at 0.4 s lands here and reports
                // onFinish(false).
                if (!isRecording || mTime < 0.6f) {
                    System.out.println("录制时间过短");
                    mDialogManager.tooShort();
                    if(mListener!=null){
                        mListener.onFinish(false);
                    }
                    dialogcancel();
                    mHandler.sendEmptyMessageAtTime(MSG_DIALOG_DISMISS,1300);
                } else if (mCurState == STATE_RECORDING) {   // 正常录制结束
                    System.out.println("正常录制结束");
                    mDialogManager.dismissDialog();
                    if(mListener!=null){
                        mListener.onFinish(true);
                    }
                } else if (mCurState == STATE_WANT_TO_CANCEL) {
                    System.out.println("取消了");
                    mDialogManager.dismissDialog();
                    if(mListener!=null){
                        mListener.onFinish(false);
                    }// true表示录音结束。false表示取消录音
                }
                // Every release after a long click ends here, so the next press starts with
                // cleared flags and zero time.
                reset();
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * 恢复状态及标志位
     */
    public void reset() {
        isRecording = false;
        mReady = false;
        mTime = 0;
        changeState(STATE_NORMAL);
    }

    /**
     * With a height of 120, y = -60 or y = 175 means cancel, while y = -30 does not. Any x outside
     * 0..width means cancel.
     */
    private boolean wantToCancel(int x, int y) {
        if (x < 0 || x > getWidth()) { // 判断手指是否划出按钮的宽度，是的话取消录音
            return true;
        }
        if (y < -DISTANCE_Y_CANCEL || y > getHeight() + DISTANCE_Y_CANCEL) { // 判断手指是否划出按钮的高度，是的话取消录音
            return true;
        }
        return false;
    }

    /**
     * @param state 状态代码
     */
    private void changeState(int state) {
        // Re-entering the same state does nothing, so the stream of MOVE events does not re-apply
        // resources or restart dialog layouts.
        if (mCurState != state) {
            mCurState = state;
            switch (state) {
                case STATE_NORMAL:
                    setBackgroundResource(R.drawable.btn_recorder_normal2);
                    setText(R.string.str_recorder_normal);
                    break;
                case STATE_RECORDING:
                    setBackgroundResource(R.drawable.btn_recording);
                    setText(R.string.str_recorder_recording);
                    // The dialog's recording layout is shown only once recording is running. This
                    // happens when the finger slides back in from the cancel area.
                    if (isRecording) {
                        mDialogManager.recording(); // 显示正在录音的界面
                    }

                    break;
                case STATE_WANT_TO_CANCEL:
                    setBackgroundResource(R.drawable.btn_recording);
                    setText(R.string.str_recorder_want_cancel);
                    mDialogManager.wantToCancel();
                    break;
            }
        }
    }
    /**
     * Blocks dialog display for 100 ms, using a Handler on the calling thread, and dismisses the
     * dialog now. This covers a prepared message that is already queued when the finger is lifted.
     */
    public void dialogcancel() {
        Handler handler;
        Log.w("dismissDialog","===========0");
        canShow = false;
        handler= new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canShow = true;
            }
        },100);
        mDialogManager.dismissDialog();
    }
}
