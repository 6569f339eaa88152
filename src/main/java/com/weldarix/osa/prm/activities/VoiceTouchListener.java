/*
 * Drives press-to-talk voice recording on the chat screen. A press checks that the last clip was
 * handled and storage is mounted, picks an AMR mode from the settings, and starts the recorder. It
 * then sends the Speaking state and starts the timer, the pulsing light and, optionally, a
 * 30-second timeout. Releasing or cancelling ends the recording through resetVoiceInput and
 * cancels the timeout, while moves pass the finger position to the voice record helper. State is
 * shared with ChatActivity through fields such as voiceReady, handler and pendingRunnable.
 */
package com.weldarix.osa.prm.activities;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.weldarix.osa.prm.amr.VoiceRecordManager;
import com.weldarix.osa.prm.controller.message.ChatUserId;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.ChatState;
import com.weldarix.osa.prm.utils.AmrMode;
import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

final class VoiceTouchListener implements View.OnTouchListener {
    final ChatActivity chatActivity;

    VoiceTouchListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Every touch event, not only the press, hides the call bar.
        chatActivity.hideCallBar();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A false voiceReady means the previous clip is still being handled; this press only
            // shows a wait tip and resets the flag, so the next press records.
            if (this.chatActivity.voiceReady != true) {
                this.chatActivity
                        .showTip("\u4e0a\u4e00\u6761\u8bed\u97f3\u6d88\u606f\u8fd8\u6ca1\u6709\u5904\u7406\u5b8c\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
                this.chatActivity.voiceReady = true;
                return true;
            }
            MediaWrap.getInstance().stop();

            if (!FileManager.isExternalStorageMounted()) {
                chatActivity.showTip(chatActivity.getString(R.string.no_sdcard));
                return true;
            }

            VoiceRecordManager voiceRecordManager = VoiceRecordManager
                    .getInstance();
            // The context field must be a ChatActivity, or this cast throws ClassCastException.
            ChatActivity ownerActivity = (ChatActivity) chatActivity.context;
            ChatUserId localAddress = chatActivity.session.getChatUserId();
            int audioEncoding = chatActivity.prmService.getSettings().getAmrBitrate();
            AmrMode recordQuality = AmrMode.AMR122;
            // Settings values 0 to 7 select AMR475 up to AMR122; e.g. 3 gives AMR670, and any
            // other value, such as 8, falls back to AMR122, like 7.
            switch (audioEncoding) {
            case 0:
                recordQuality = AmrMode.AMR475;
                break;
            case 1:
                recordQuality = AmrMode.AMR515;
                break;
            case 2:
                recordQuality = AmrMode.AMR590;
                break;
            case 3:
                recordQuality = AmrMode.AMR670;
                break;
            case 4:
                recordQuality = AmrMode.AMR740;
                break;
            case 5:
                recordQuality = AmrMode.AMR795;
                break;
            case 6:
                recordQuality = AmrMode.AMR102;
                break;
            case 7:
                recordQuality = AmrMode.AMR122;
                break;
            default:
                recordQuality = AmrMode.AMR122;
                break;
            }
            // If the recorder fails to start, voiceReady is left unchanged, so the next press
            // tries again.
            if (!voiceRecordManager.startRecord(ownerActivity, localAddress,
                    recordQuality)) {
                chatActivity
                        .showTip(chatActivity
                                .getString(R.string.initialize_audioRecord_failed));
                return true;
            }

            // Marks a clip in progress; a later press that still sees false gets the wait tip
            // instead of recording.
            this.chatActivity.voiceReady = false;
            this.chatActivity
                    .sendTypingState(ChatState.Speaking);
            // 显示语音合成按钮面板
            this.chatActivity.voiceButtonBar.setVisibility(View.VISIBLE);
            chatActivity.recordTimer
                    .setFormat("%s");
            // Backdating the base by 1000 ms makes the timer start at one second rather than zero.
            chatActivity.recordTimer.setBase(SystemClock.elapsedRealtime()
                    - 1000L);
            chatActivity.recordTimer.start();
            // 加动画
            Animation voiceAnimation = AnimationUtils.loadAnimation(this.chatActivity
                    , R.anim.chat_voice_anim_normal);
            this.chatActivity.voiceLightView.startAnimation(voiceAnimation);
            Logger.logInfo("ChatActivity.voiceClip.onTouch(): 按下录音");
            // 获取录音开始时间
            this.chatActivity.recordStartTime = TimeUtils.currentTimeTicks()
                    .getTime();

            // The 30000 ms timeout is armed only when Utility.getReady() is true; each press
            // creates a fresh Handler and VoiceTimeoutRunnable, replacing those in the activity's
            // fields.
            if (Utility.getReady()) {
                this.chatActivity.handler = new Handler();
                this.chatActivity.pendingRunnable = new VoiceTimeoutRunnable(this);
                this.chatActivity.handler.postDelayed(
                        this.chatActivity.pendingRunnable,
                        30000L);
            }

        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // A release or a cancelled gesture ends the recording. When nothing is recording it
            // only logs; there is nothing to close.
            if (chatActivity.isRecording()) {
                // 移除合成按钮面板
                chatActivity.resetVoiceInput(chatActivity.voiceButtonBar,
                        chatActivity.voiceLightView, chatActivity.recordTimer);
            } else {
                Logger
                        .logInfo("ChatActivity.voiceClip.onTouch(): 抬起没有发送，return true");
            }
            // 如果handler没释放掉，此处释放
            if ((chatActivity.handler != null)
                    && (this.chatActivity.pendingRunnable != null)) {
                chatActivity.handler
                        .removeCallbacks(this.chatActivity.pendingRunnable);
            }
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // The helper is set up before each use, then given the finger's raw screen
            // coordinates.
            chatActivity.initVoiceRecordHelper();
            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();
            chatActivity.voiceRecordHelper.contains(x, y);
        }

        // Successful presses, moves and other actions return false here, letting the view's own
        // touch handling run too.
        return false;
    }
}
