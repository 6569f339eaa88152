/*
 * Runs one chat screen. init finds the session from the launch intent: by stored key when opened
 * from the session list or the main screen, otherwise by cuid, creating a session from the contact
 * when none exists. It then binds the session's message adapter to the list and attaches a
 * listener object to each control. Session events arrive through the ChatCallback methods
 * registered with the session manager, and they drive the peer typing line and the reconnection
 * tip. Finished voice recordings come back through onRecordStopped, which drops cancelled, too
 * short or too long files before handing the file to the session. A nonzero recordStartTime marks
 * a recording in progress, and pause, stop and loss of window focus each end it.
 */
package com.weldarix.osa.prm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.osa.prm.amr.VoiceRecordManager;
import com.weldarix.osa.prm.callback.ChatCallback;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.controller.message.ChatMsgAdapter;
import com.weldarix.osa.prm.controller.message.MsgItemBase;
import com.weldarix.osa.prm.controller.message.ReceivedTextMsgItem;
import com.weldarix.osa.prm.controller.message.SentTextMsgItem;
import com.weldarix.osa.prm.controller.message.SentVoiceItem;
import com.weldarix.osa.prm.controller.message.SessionBase;
import com.weldarix.osa.prm.controller.message.SingleSession;
import com.weldarix.osa.prm.controller.message.VoiceMsgItem;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.ChatState;
import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.Utility;

public class ChatActivity extends ActivityCallBackBase implements TextView.OnEditorActionListener, ChatCallback
{
    /**
     * Peer activity line: onInputState fills and shows it, and onMessageNotify makes it invisible
     * when verifySuccess is true.
     */
    TextView msgInfoView;
    /**
     * Sentinel meaning the intent carried no cuid. init compares against it before it asks
     * Utility.isValidCuid.
     */
    private final short invalidCuid=-1;
    private final String logTag = "ChatActivity.";
    /**
     * The session this screen shows. It stays null when init can neither find nor create one, and
     * most methods below dereference it directly, so they assume init got that far.
     */
    SessionBase        session;
    private ChatMsgAdapter     msgAdapter;
    private TextView           nicknameView;
    LinearLayout statusBar;
    LinearLayout inputBar;
    LinearLayout voiceButtonBar;
    LinearLayout callButtonBar;
    Chronometer  recordTimer;
    
    private ListView  chatList;
    EditText          editText;
    private Button    sendButton;
    ImageButton       operatButton;
    private ImageButton inputButton;
    private ImageButton voiceButton;
    private ImageButton callButton;
    private Button      backButton;
    private Button      emoticonButton;
    /**
     * Set true in onCreate and again at the very start of onRecordStopped, before any of that
     * method's early returns.
     */
    boolean              voiceReady;
    /**
     * Zero means idle. isRecording tests it, and resetVoiceInput and the lifecycle stop paths put
     * it back to zero.
     */
    long                 recordStartTime;
    /**
     * Built lazily by initVoiceRecordHelper. onRecordStopped asks it whether the user cancelled.
     */
    ChatVoiceRecordControler  voiceRecordHelper;
    private TextView     reconnectionTipView;
    /**
     * Gates sendTypingState. onInputState and onMessageNotify call timeOut on it for the current
     * session.
     */
    ClickTimeout       stateThrottle;

    /**
     * Derived from stateA: stateB, stateE and stateG equal 0, stateC and stateF equal 1, and
     * stateD equals 2.
     */
    private final int     stateA = 0;
    private final int     stateB = stateA + 0;
    private final int     stateC = stateA + 1;
    private final int     stateD = stateA + 2;
    private final int     stateE = stateA + 0;
    private final int     stateF = stateA + 1;
    private final int     stateG = stateA + 0;
    ImageView            voiceLightView;
    TextView             cancelVoiceInfoView;
    ImageButton          cancelRecordButton;
    
    Handler              handler;
    Runnable             pendingRunnable;
    /**
     * Created together with timeoutTask on the first peer input state. onDestroy removes the task
     * only when the handler exists.
     */
    private Handler      timeoutHandler;

    private Runnable  timeoutTask;
    /**
     * Delay in milliseconds, so a peer state line is scheduled to be hidden 10 seconds after the
     * most recent state.
     */
    private final int timeoutMs=10000;
    /**
     * onActivityResult only looks at results carrying this request code and passes every result on
     * to super.
     */
    int emoticonRequestCode = 10;

    /**
     * Set by markPendingResume and simply cleared in onResume.
     */
    boolean pendingResume;
    /**
     * True from onCreate until the end of the first onResume, so that first call skips the refresh
     * block.
     */
    private boolean firstResume;
    Context                    context;

    // Sends the typing state only when the throttle allows it
    void sendTypingState(ChatState state)
    {
        // The throttle is marked before the state is sent, and a refused call sends nothing.
        if (!stateThrottle.isTooSoon()) {
            stateThrottle.okClick();
            session.sendMsgInfo(state);
        }
    }
    /**
     * Stops the recording for this chat's user through the shared VoiceRecordManager, hides the
     * voice bar, stops the light animation and the timer, and zeroes recordStartTime so
     * isRecording turns false. The views come in as parameters, but every caller here passes the
     * fields. It always returns true.
     */
    boolean resetVoiceInput(LinearLayout voiceButtonBar, 
    								ImageView voiceLightView,
    								Chronometer  timer)
    {

        VoiceRecordManager manager = VoiceRecordManager.getInstance();
        manager.stopRecord(session.getChatUserId());

        voiceButtonBar.setVisibility(View.GONE);
        voiceLightView.clearAnimation();

        timer.stop();
        recordStartTime = 0;
        return true;
    }
    /**
     * True when the cuid is valid and the session supports it, or when the session accepts the
     * mobile number. The cuid check runs first. A null session always gives false.
     */
    private boolean isCurrentSession(short cuid, String mobile)
    {

        // Checked first because both match calls below dereference the session.
        if (session == null) {
            Logger.logError("ChatActivity..checkCurrentSession(): _session == null");
            return false;
        }

        if (Utility.isValidCuid(cuid) && session.matchesCuid(cuid)) {
            return true;
        }

        if (session.matchesMobileNo(mobile)) {
            return true;
        }

        return false;
    }
    /**
     * Always returns true. The flag is only read and cleared in onResume.
     */
    boolean markPendingResume()
    {
        pendingResume = true;
        return true;
    }
    /**
     * Restores the operat button icon only when the bar was actually visible. The null check
     * covers calls made before init has bound the views.
     */
    final void hideCallBar()
    {
        if (this.callButtonBar != null && callButtonBar.getVisibility()==View.VISIBLE) {
        	callButtonBar.setVisibility(View.GONE);
            operatButton.setImageResource(R.drawable.operat_button);
        }
    }
    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is already open
     * closes it.
     */
    final void showKeyboard() {
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Uses the edit box's window token, so editText must already be bound by init.
     */
    final void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    final boolean isRecording() {
        return this.recordStartTime != 0;
    }
    /**
     * Selects the last index: with 5 messages the list selects position 4. Touch focus is
     * requested first so the selection takes effect, and focus returns to the edit box when the
     * input bar is showing. An empty adapter leaves the list unchanged.
     */
    final void scrollToLastItem() {
        if (msgAdapter.getCount() > 0) {
            Logger.logInfo("ChatActivity.navigateToListItem. the last item index="+(msgAdapter.getCount()-1));
            this.chatList.requestFocusFromTouch();
            this.chatList.setSelection(msgAdapter.getCount()-1);
            if (this.inputBar.getVisibility()==View.VISIBLE) {
                editText.requestFocus();
            }
        }
    }
    /**
     * Uses the older android.text ClipboardManager. A null result is only logged and returned, and
     * the callers below use it without checking.
     */
    @SuppressWarnings("deprecation")
    private ClipboardManager getClipboardManager() {
        ClipboardManager cm = (ClipboardManager) this
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            Logger.logError("ChatActivity.getClipboarManager(): cm == null");
        }
        return cm;
    }
    /**
     * Creates the helper once with the cancel button, cancel text and timer. If the helper already
     * exists but reports no cancel rectangle, the same three views are bound to it again instead.
     */
    void initVoiceRecordHelper()
    {
        if (voiceRecordHelper == null) {
            Logger.logInfo("ChatActivity.initVoiceRecordHelper(). _voiceRecordHelper==null");
            voiceRecordHelper = new ChatVoiceRecordControler(this, cancelRecordButton, cancelVoiceInfoView, recordTimer);
        } else if (!voiceRecordHelper.hasCancelRect()) {
            Logger.logInfo("ChatActivity.initVoiceRecordHelper(). _voiceRecordHelper.isValidateRect() == false");
            voiceRecordHelper.bindViews(cancelRecordButton, cancelVoiceInfoView, recordTimer);
        }
    }

    @Override
    public final void init()
    {
        // Both "SESSION_LIST" and "MainActivity" origins look the session up by the DBKeyId extra,
        // which defaults to 0. Any other origin, or none, reads the cuid extra instead.
        Intent launchIntent = getIntent();

        short cuid = invalidCuid;
        String sessionOrigin = launchIntent.getStringExtra("SESSIONLIST");
        if (!StringUtils.isEmpty(sessionOrigin) && sessionOrigin.equals("SESSION_LIST")) {
            session = prmService.getSessionManager().getSessionByDbKeyId(launchIntent.getIntExtra("DBKeyId", 0));
        } else if (!StringUtils.isEmpty(sessionOrigin) && sessionOrigin.equals("MainActivity")) {
            session = prmService.getSessionManager().getSessionByDbKeyId(launchIntent.getIntExtra("DBKeyId", 0));
        } else {
            cuid = launchIntent.getShortExtra("cuid", invalidCuid);
            if (cuid != invalidCuid) {
                session = prmService.getSessionManager().getSessionByCuid(cuid);
            }
        }

        // A failed key lookup leaves cuid at invalidCuid, so init returns here with nothing bound.
        // With a valid cuid the contact is looked up, and its number and name seed a new session.
        // An unknown contact also ends init early.
        if (session == null) {
        	Logger.logInfo("ChatActivity.Init(): _sessionBase == NULL");
        	if (!Utility.isValidCuid(cuid)){
        		Logger.logError("ChatActivity.init. cuid==0");
        		return;
        	}
            boolean state = false;
            if (Utility.isValidCuid(cuid)) {
                ContactInfo contact = prmService.getBuddyManager().findById(cuid);
                if (contact == null) {
                    Logger.logError( "ChatActivity.createSession(): ContactInfo == NULL, Cuid = " + cuid);
                    state = false;
                } else {
                    session = prmService.getSessionManager().createSession(cuid, contact.getTelNum(),contact.getName());
                    state = true;
                }
            } else {
                Logger.logError("ChatActivity.createSession(): cuid == 0");
                state = false;
            }
        
            if (!state) {
                Logger.logError("ChatActivity.init.createSession == false");
                return;
            }
        }
        // Marked visible before the adapter is fetched. onStop and onDestroy clear this flag, and
        // later resumes set it again.
        session.setChatVisible(true);

        Logger.logInfoTagged("SessionBase", session.toString());
        // A null adapter ends init before any view is bound, so every view field stays null.
        msgAdapter = session.getChatAdapter(this);
        if (msgAdapter == null) {
            Logger.logError("ChatActivity.Init(): mChatMsgAdapter == null");
            return ;
        }

        // Unread status goes out and the session list is refreshed as soon as the chat opens.
        session.sendUnReadMessageStatus();
        prmService.getSessionManager().refreshSessions();
        nicknameView = (TextView) findViewById(R.id.chat_nickname);
        nicknameView.setText(session.getDisplayName());
        msgInfoView = (TextView) findViewById(R.id.chat_msginfo);

        reconnectionTipView = (TextView) findViewById(R.id.chat_reconnection_tip);
        // Shows the reconnection tip when the screen opens offline. onConnectionLost and onReconnected
        // toggle it later.
        if (prmService.getSessionManager().isDisconnected()) {
        	Logger.logInfo("ChatActivity.findView() 当前网络是断线，所以显示断线提示信息");
            reconnectionTipView.setVisibility(View.VISIBLE);
        }

        statusBar = (LinearLayout) findViewById(R.id.chat_status_bar);
        inputBar = (LinearLayout) findViewById(R.id.chat_input_bar);
        emoticonButton = (Button) findViewById(R.id.chat_btn_emoticon);
        emoticonButton.setOnClickListener(new EmoticonPickListener(this));
        backButton = (Button) findViewById(R.id.chat_back);
        backButton.setOnClickListener(new OpenMainActivityListener(this));
        chatList = (ListView) findViewById(R.id.chatList);
        chatList.setAdapter(msgAdapter);
        chatList.setDivider(null);
        chatList.setOnItemClickListener(new ChatItemClickListener(this));
        
        chatList.setOnTouchListener(new ChatInputTouchListener(this));

        inputButton = (ImageButton) findViewById(R.id.chat_input_button);
        inputButton.setOnClickListener(new ToggleVoiceInputListener(this));
        voiceButton = (ImageButton) findViewById(R.id.chat_voice_button);
        voiceButton.setOnTouchListener(new VoiceTouchListener(this));
        cancelRecordButton = (ImageButton) findViewById(R.id.imgBtnCancelRecord);
        cancelVoiceInfoView = (TextView) findViewById(R.id.tvCancelVoiceInfo);
        voiceButtonBar = (LinearLayout) findViewById(R.id.chat_voice_button_bar);
        voiceLightView = (ImageView) findViewById(R.id.chat_voice_light);
        recordTimer = (Chronometer) findViewById(R.id.rec_text);
        operatButton = (ImageButton) findViewById(R.id.chat_operat_button);
        callButtonBar = (LinearLayout) findViewById(R.id.chat_call_button_bar);
        operatButton.setOnClickListener(new MoreButtonToggleListener(this));
        
        callButton = (ImageButton) findViewById(R.id.chat_call_button);
        callButton.setOnClickListener(new CallButtonListener(this));
        
        editText = (EditText) findViewById(R.id.chat_edit_text);
        // Key handling and the typing watcher are attached only for a SingleSession. Other session
        // types get neither listener on the edit box.
        if (session instanceof SingleSession) {
	        editText.setOnKeyListener(new ChatKeyListener(this));
	        TextWatcher textChangeListener = new TypingTextWatcher(this);
	        editText.addTextChangedListener(textChangeListener);
        }

        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(new SendChatMessageListener(this));
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // super.init runs last, after every view and listener is in place.
        super.init();
    }

    /**
     * Checks run in a fixed order. An empty file name is dropped. If resetCancelState returns
     * true, the file and its sidecar are deleted and nothing is sent. A duration under the
     * threshold shows a toast. A result above 35.0 from Utility.atLeastOne is only logged. Only a
     * file that passes all checks reaches session.sendVoiceMessage, and the session list is
     * refreshed only when that send returns true.
     */
    @Override
    public final void onRecordStopped(String amrFileName)
    {
        voiceReady = true;
        if (StringUtils.isEmpty(amrFileName)) {
            Logger.logError("ChatActivity.onRecordStoped amrFileName==null");
            return;
        }
        Logger.logInfo("ChatActivity.onRecordStoped, amrFileName = " + amrFileName);
        
        if (voiceRecordHelper != null && voiceRecordHelper.resetCancelState()) {
        	FileManager.deleteFileAndSidecar(amrFileName);
        	Logger .logInfo("ChatActivity.onRecordStoped. cancel voice send, and deleted amr file"); 
        	return;
        }
        float amrDuration = Utility.getAmrDuration(amrFileName);
        if (!Utility.isAboveThreshold(amrDuration)) {
        	showToast("语音消息时间过短！");
        	return;
        }
        if (Utility.atLeastOne(amrDuration)>35.0) {
        	Logger.logError("语音消息时长太长。");
            return;
        }
        if (!isRecording()) {
            scrollToLastItem();
        }

        if (session.sendVoiceMessage(amrFileName)) {
            prmService.getSessionManager().refreshSessions();
        }
    }

	/**
	 * Ignored unless the cuid or mobile number matches this session. ChatState.Typing shows the
	 * inputting text, and any other state shows the speaking text.
	 */
	@Override
	public final void onInputState(short cuid, String mobile, ChatState state) {
		if (this.isCurrentSession(cuid, mobile)) {
			if (state==ChatState.Typing){
				msgInfoView.setText(getString(R.string.chat_inputing));
			} else {
				msgInfoView.setText(getString(R.string.chat_speaking));
			}
            // Handler and task are made once and reused. Each peer state restarts the delayed
            // hide.
            if (timeoutHandler == null) {
            	timeoutHandler = new Handler();
            	timeoutTask=new HideViewRunnable(this);
            }
            // Removing the pending task before posting again means the line hides 10 s after the
            // latest state, not the first one.
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler.postDelayed(timeoutTask, timeoutMs);
            
            msgInfoView.setVisibility(View.VISIBLE);
            // A peer state re-arms the throttle, so the next own state goes out at once.
            stateThrottle.timeOut();
		}
	}
	/**
	 * The throttle is reset only for the current session. Hiding the peer line on verifySuccess,
	 * however, happens for any session's notification.
	 */
	@Override
    public final void onMessageNotify(short cuid, String mobile, boolean verifySuccess){
        if (this.isCurrentSession(cuid, mobile)) {
            stateThrottle.timeOut();
        }
        if (verifySuccess) {
        	msgInfoView.setVisibility(View.INVISIBLE);
        }

    }
    /**
     * Returns false when no session was resolved. Otherwise it compares the stored key through the
     * session.
     */
    public final boolean hasActiveSession(int dbKeyId)
    {
        return (session != null) ? session.isSameSession(dbKeyId) : false;
    }
    /**
     * Pairs with unregisterCallback. Both go through the same session manager, so callbacks reach
     * this screen only while it is registered.
     */
    @Override
    protected final void registerCallback()
    {
        prmService.getSessionManager().registerCallback(this);
    }
    @Override
    protected final void unregisterCallback()
    {
        prmService.getSessionManager().unregisterCallback(this);
    }
    @Override
    public final void onConnectionLost()
    {
        reconnectionTipView.setVisibility(View.VISIBLE);
    }
    /**
     * Besides hiding the tip, it resends the unread status that may not have gone out while the
     * connection was down.
     */
    @Override
    public final void onReconnected()
    {
        reconnectionTipView.setVisibility(View.GONE);
        session.sendUnReadMessageStatus();
    }
    /**
     * Leaves input mode: the call bar is hidden, and if the status bar is not already showing, the
     * input bar is hidden, the keyboard closed and the status bar shown.
     */
    public final void showTextInput(){
    	hideCallBar();
    	if (statusBar.getVisibility() != View.VISIBLE) {
            inputBar.setVisibility(View.GONE);
            hideKeyboard();
            statusBar.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            android.content.Intent intent)
    {
    	// On RESULT_OK the "emoticon" extra is appended to the current text and the keyboard
    	// reopened. A missing bundle is only logged. On RESULT_CANCELED the keyboard is simply
    	// reopened.
    	if (emoticonRequestCode == requestCode){
            switch (resultCode) {
            case Activity.RESULT_OK:
            	Bundle bundle = intent.getExtras();
                if (bundle == null) {
                	Logger.logError("ChatActivity.onActivityResult():bundle==null, 程序可能异常");
                    break;
                }
                String emotionSymobol = bundle.getString("emoticon");
                if (!StringUtils.isEmpty(emotionSymobol)) {
                	editText.getText().append(emotionSymobol);
                	showKeyboard();
                }
                break;

            case Activity.RESULT_CANCELED:
            	showKeyboard();
                break;

            default:
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Group 0 acts on the adapter's selected message. Item 0 copies text, or plays a voice
     * message. Item 1 deletes the message. Item 2, for sent text only, opens the SMS app with the
     * session's number and the message body. Any other group with item 0 replaces the edit box
     * text with the clipboard.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean flag = true;
        MsgItemBase chatItemBase = null;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (groupId == 0) {
            chatItemBase = msgAdapter.getSelectedItem();
            if (chatItemBase == null) {
                Logger.logError("ChatActivity.onContextItemSelected, msgItem == null");
                return flag;
            }
            if (chatItemBase instanceof ReceivedTextMsgItem) {
                if (itemId == 0) {
                    String info = chatItemBase.getMsgContent();
                    getClipboardManager().setText(info);
                } else if (itemId == 1) {
                	// The last-message check must run before removal. Only when the deleted
                	// message was the last one is the session saved and the session list
                	// refreshed.
                	boolean lastItem = session.isLastMsgItem(chatItemBase.getMsgId());
                    session.removeMessage(chatItemBase.getDbKeyId(), chatItemBase.getMsgId());
                    if (lastItem) {
                        session.saveSession();
                        prmService.getSessionManager().refreshSessions();
                    }
                }
            } else if (chatItemBase instanceof SentTextMsgItem) {
                if (itemId == 0) {
                    String info = chatItemBase.getMsgContent();
                    getClipboardManager().setText(info);
                } else if (itemId == 1) {
                	boolean lastItem = session.isLastMsgItem(chatItemBase.getMsgId());
                    session.removeMessage(chatItemBase.getDbKeyId(), chatItemBase.getMsgId());
                    if (lastItem) {
                        session.saveSession();
                        prmService.getSessionManager().refreshSessions();
                    }
                }  else if (itemId==2) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("address", session.getMobileNumber());
                    intent.putExtra("sms_body", chatItemBase.getMsgContent());
                    intent.setType("vnd.android-dir/mms-sms");

                    startActivity(intent);
                }
            } else if (chatItemBase instanceof VoiceMsgItem || chatItemBase instanceof SentVoiceItem) {
                // play voice
                if (itemId == 0) {
                    // Playback needs mounted external storage. Without it a toast is shown and
                    // true is returned without calling super.
                    if(!FileManager.isExternalStorageMounted()) {
                        showToast(getString(R.string.no_sdcard));
                        return flag;
                    }
                    View rootView = msgAdapter.getRootView();
                    if (rootView != null) {
                        msgAdapter.onParentVoiceClick(rootView);
                    }
                } else if (itemId == 1) {// delete message
                	boolean lastItem = session.isLastMsgItem(chatItemBase.getMsgId());
                    session.removeMessage(chatItemBase.getDbKeyId(), chatItemBase.getMsgId());
                    if (lastItem) {
                        session.saveSession();
                        prmService.getSessionManager().refreshSessions();
                    }
                }
            }
        } else if (itemId == 0) {
            // copy text to editbox
            ClipboardManager cm = getClipboardManager();
            editText.setText(cm.getText());
        }

        return super.onContextItemSelected(item);
    }
    /**
     * The throttle and firstResume are set before any lifecycle callback reads them. Registering
     * as the recorder's chat observer is undone in onDestroy.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.chat);
        
        stateThrottle = new ClickTimeout();
        firstResume = true;
        
        VoiceRecordManager voiceRecordManager = VoiceRecordManager.getInstance();
        voiceRecordManager.setChatObserver(this);
        context=this;
        voiceReady=true;
    }
    /**
     * Order: hide the chat, cancel the pending hide task, release shared media, hand the session
     * back to the manager, then detach from the recorder.
     */
    @Override
    public void onDestroy()
    {
    	Logger.logInfo("ChatActivity.onDestroy()");
    	if (this.session != null) {
        	session.setChatVisible(false);
        }
        if (this.timeoutHandler != null) {
        	this.timeoutHandler.removeCallbacks(timeoutTask);
        }
        MediaWrap.getInstance().release();
        prmService.getSessionManager().releaseSession(this.session);
        VoiceRecordManager.getInstance().clearChatObserver();
        super.onDestroy();
    }
    /**
     * Returning false leaves every editor action to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId,
            KeyEvent keyEvent) {
        return false;
    }
    /**
     * Back closes the call bar first. If that is not showing, back swaps the input bar for the
     * status bar. Only when neither bar is visible does back reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (this.callButtonBar != null && callButtonBar.getVisibility()==View.VISIBLE) {
    			callButtonBar.setVisibility(View.GONE);
    			return true;
    		} else
    		if (this.inputBar != null && inputBar.getVisibility() == View.VISIBLE) {
                inputBar.setVisibility(View.GONE);
                statusBar.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);		
	}
    /**
     * Leaving the screen ends an active recording through resetVoiceInput. onStop and focus loss
     * below do the same.
     */
    @Override
    public void onPause()
    {
        if (isRecording()) {
            resetVoiceInput(voiceButtonBar, voiceLightView, recordTimer);
            this.recordStartTime = 0;
            Logger.logInfo("ChatActivity.onPause 自动发送语音消息");
        }

        super.onPause();
    }
    /**
     * Reopens the keyboard when the user comes back while in text input mode.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
        
        if (this.inputBar.getVisibility() ==View.VISIBLE ) {
            showKeyboard();
        }
    }
    /**
     * From the second resume on, the screen marks the chat visible, resends unread status, reloads
     * the messages and scrolls to the newest one.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (pendingResume) {
            pendingResume = false;
        }
        // The first time run onResume, so there is no message to handle;
        if (session != null && !firstResume) {
            session.setChatVisible(true);
            session.sendUnReadMessageStatus();
            msgAdapter.refreshMessages();
            scrollToLastItem();
        }
        firstResume = false;
    }
    /**
     * Visibility is cleared before any recording is stopped.
     */
    @Override
    public void onStop()
    {
    	if (this.session != null) {
    		session.setChatVisible(false);
    	}
        if (isRecording()) {
            resetVoiceInput( voiceButtonBar, voiceLightView, recordTimer);
            this.recordStartTime = 0;
            Logger.logInfo("ChatActivity.onStop 自动发送语音消息");
        }

        super.onStop();
    }
    /**
     * Only losing focus stops a recording. Regaining focus changes nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && isRecording()) {
            resetVoiceInput( voiceButtonBar, voiceLightView, recordTimer);
            recordStartTime = 0;
            Logger.logInfo("ChatActivity.onPause 自动发送语音消息");
        }
    }

}
