/*
 * Runs the enrollment screen. The controller reports EnrollStatus values to onStatusChanged. That
 * method removes stale progress dialogs, switches between an image-verification form and a quick
 * form, both inflated on demand from ViewStubs, and shows numbered dialogs that onCreateDialog
 * builds. Dialogs are shown directly only while ActivityStack reports the app in the foreground;
 * otherwise the id goes to pendingDialogId and a callback is stored in pendingAction. Input
 * watchers call updateEnrollButton to enable or disable the enroll button. onServiceReady replays
 * the manager's current state, and a retry after a network error is armed by markRetryOnResume and
 * carried out in onStart.
 */
package com.weldarix.osa.prm.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldarix.osa.prm.callback.EnrollStatus;
import com.weldarix.osa.prm.callback.StatusCallback;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;

/** 用户注册界面。 */
public class RegisterActivity extends ActivityCallBackBase implements DialogInterface.OnClickListener, StatusCallback
{
	/**
	 * This screen receives enroll events through onStatusChanged while it is registered.
	 */
	@Override
	protected final void registerCallback()
	{
		controller.registerStatusCallback(this);
	}

	@Override
	protected final void unregisterCallback()
	{
		// After this call the controller no longer reports enroll events to this screen.
		controller.unregisterStatusCallback(this);
	}

	/** 手机号窗口输入框。 */
	EditText phoneInput;
	/** 验证码窗口输入框。 */
	EditText verifyInput;
	/** 显示验证码的image。 */
	private ImageView verifyImage;
	/** 注册时的“确定”按钮。 */
	Button enrollButton;
	/** 同意用户条约的checkbox。 */
	CheckBox agreeCheckBox;
	/** 弹出的窗口id。 */
	int pendingDialogId = -1;

	/** 对话框按钮操作，不做处理。 */
	@Override
	public void onClick(DialogInterface dialog, int id)
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No form is visible yet. A form appears only after a status reaches onStatusChanged,
		// usually through the replay in onServiceReady.
		setContentView(R.layout.register);
	}

	/**
	 * Both enroll forms come from ViewStubs, which can be inflated only once. A form that is already
	 * visible returns early; a hidden one is made visible again. Each call re-points phoneInput,
	 * enrollButton and agreeCheckBox at the chosen form's widgets.
	 */
	private void showEnrollView(boolean isNormalEnroll)
	{
		Logger.logInfo("RegisterActivity.showViewSub() " + "isNormalEnroll:" + isNormalEnroll);
		// Dialog 11 is the enroll-waiting progress dialog, and any switch of form ends that wait.
		removeDialog(11);

		if (isNormalEnroll)
		{
			View normalForm = findViewById(R.id.enroll_normalEnroll);
			// The early return on a visible form stops a repeated status from adding another set
			// of watchers and click listeners.
			if (normalForm != null && normalForm.getVisibility() == View.VISIBLE)
				return;
			ViewStub normalViewStub = (ViewStub) findViewById(R.id.enrollnormal_viewsub);
			// After inflate() the stub is replaced by the form, and the stub's id no longer
			// resolves. The stub is therefore inflated only when the form root is not found, and a
			// found form is just made visible.
			if (normalForm != null)
				normalForm.setVisibility(View.VISIBLE);
			else
				normalViewStub.inflate();

			// These fields now point at the normal form's widgets, so later calls to
			// updateEnrollButton and the listeners read this form.
			phoneInput = (EditText) findViewById(R.id.enroll_phone_normal);
			verifyInput = (EditText) findViewById(R.id.enroll_verify_content_normal);
			verifyImage = (ImageView) findViewById(R.id.enroll_verify_normal);
			enrollButton = (Button) findViewById(R.id.enroll_enrollbutton_normal);
			agreeCheckBox = (CheckBox) findViewById(R.id.enroll_checkbox_normal);
			TextView clausecontent = (TextView) findViewById(R.id.enroll_checkbox_text_normal);
			// LinkMovementMethod makes links in the clause text respond to taps.
			clausecontent.setMovementMethod(LinkMovementMethod.getInstance());
			verifyInput.addTextChangedListener(new RegisterTextWatcher(this));
			enrollButton.setOnClickListener(new RegisterClickListener(this));
		}
		else
		{
			View quickForm = findViewById(R.id.enroll_quickEnroll);
			if (quickForm != null && quickForm.getVisibility() == View.VISIBLE)
				return;
			ViewStub quickViewStub = (ViewStub) findViewById(R.id.enrollquick_viewsub);
			if (quickForm != null)
				quickForm.setVisibility(View.VISIBLE);
			else
				quickViewStub.inflate();

			// The quick form has no verification input or image. verifyInput and verifyImage keep
			// their earlier values, which are null if the normal form was never shown.
			phoneInput = (EditText) findViewById(R.id.enroll_phone_quick);
			enrollButton = (Button) findViewById(R.id.enroll_enrollbutton_quick);
			agreeCheckBox = (CheckBox) findViewById(R.id.enroll_checkbox_quick);
			TextView clausecontent = (TextView) findViewById(R.id.enroll_checkbox_text_quick);
			clausecontent.setMovementMethod(LinkMovementMethod.getInstance());
			enrollButton.setOnClickListener(new RegisterEnrollClickListener(this));
		}
		// These listeners are attached for both forms, so ticking the box or editing the phone
		// number rechecks the enroll button.
		agreeCheckBox.setOnCheckedChangeListener(new RegisterAgreeCheckListener(this));
		phoneInput.addTextChangedListener(new RegisterInputWatcher(this));
		phoneInput.requestFocus();
		// The keyboard task runs 500 ms later, after the form has focus. onPause drops it if it is
		// still pending.
		handler.postDelayed(showKeyboardTask, 500);
	}

	/** 自动弹出软键盘任务。 */
	Handler handler = new Handler();
	/**
	 * Posted by showEnrollView and removed in onPause.
	 */
	Runnable showKeyboardTask = new ShowKeyboardRunnable(this);

	@Override
	public final void onStatusChanged(EnrollStatus enrollStatus)
	{
		Logger.logInfo("EnrollEventCallback EnrollEvent = " + enrollStatus);
		// Dialog 11 is removed for every status. Only EnrollInit shows it again.
		removeDialog(11);
		View formView;
		switch (enrollStatus)
		{
			case EnrollNoSim:
			{
				removeDialog(0);
				AlertDialog.Builder nosimbuilder = new AlertDialog.Builder(this);
				nosimbuilder.setMessage(getString(R.string.nosim));
				nosimbuilder.setPositiveButton(getString(R.string.ok), new RegisterDialogCancelListener(this));
				// This alert is shown directly, not through showEnrollDialog, so it skips the
				// background check and the pending-dialog path.
				nosimbuilder.show();
			}
				break;
			case VerifyImageNextVerifySms:
			{
				removeDialog(0);
				// The null check covers a screen where the normal form was never inflated.
				if (verifyInput != null)
					verifyInput.setText("");
				// Dialog 2 is shown first, and then the image form is hidden and the quick form is
				// shown.
				this.showEnrollDialog(2);
				// Moves to SMS verification: the image form is hidden and the quick form is
				// inflated if absent or shown again if hidden.
				formView = findViewById(R.id.enroll_normalEnroll);
				if (formView != null && formView.getVisibility() == View.VISIBLE)
				{
					formView.setVisibility(View.INVISIBLE);
				}
				showEnrollView(false);
			}
				break;
			case SmsFailedNextVerifyImage:
			{
				removeDialog(0);
				this.showEnrollDialog(2);
				formView = findViewById(R.id.enroll_quickEnroll);
				if (formView != null && formView.getVisibility() == View.VISIBLE)
				{
					formView.setVisibility(View.INVISIBLE);
				}
				showEnrollView(true);
				// verifyImage is valid here only because showEnrollView(true) has just pointed it
				// at the normal form's image view. The bytes come from the enroll manager and are
				// decoded over their full length.
				Bitmap image = BitmapFactory.decodeByteArray(controller.getEnrollManager().getVerifyImageData(), 0, controller.getEnrollManager().getVerifyImageData().length);
				verifyImage.setImageBitmap(image);
			}
				break;
			case VerifyImageFailed:
			{
				removeDialog(0);
				if (verifyInput != null)
					verifyInput.setText("");
				// A replay on a new screen has no image form yet, so it is shown before verifyImage
				// is used.
				showEnrollView(true);
				Bitmap image = BitmapFactory.decodeByteArray(controller.getEnrollManager().getVerifyImageData(), 0, controller.getEnrollManager().getVerifyImageData().length);
				verifyImage.setImageBitmap(image);
				// The dialog with the retry button comes after the new image, so the user sees a
				// fresh image when closing it.
				showEnrollDialog(1);
			}
				break;
			case SmsTime:
			{
				removeDialog(0);
				// Statuses map to dialogs as follows: SmsTime to 5, SmsFrequently to 4, TelError
				// to 6.
				showEnrollDialog(5);
			}
				break;
			case SmsFrequently:
			{
				removeDialog(0);
				showEnrollDialog(4);
			}
				break;
			case TelError:
			{
				removeDialog(0);
				showEnrollDialog(6);
			}
				break;
			case VerifyFailedNextUnkown:
			case VerifyFailedNextUpdated:
			{
				removeDialog(0);
				// An available update gets the upgrade dialog (10); otherwise the help-link one (9).
				showEnrollDialog(enrollStatus == EnrollStatus.VerifyFailedNextUpdated ? 10 : 9);
			}
				break;
			case EnrollInit:
			{
				// Dialog 0 is not removed here, so the enrollwait progress dialog can stay on
				// screen under the waiting one.
				showEnrollDialog(11);
			}
				break;
			case SmsFailed:
			{
				removeDialog(0);
				showEnrollDialog(2);
			}
				break;
			case VerifyImageSuccess:
			{
				// Dialog 7 is the no-network dialog for a visible form, and it is cleared together
				// with the progress dialog before the image form appears.
				removeDialog(7);
				removeDialog(0);
				showEnrollView(true);
				Bitmap image = BitmapFactory.decodeByteArray(controller.getEnrollManager().getVerifyImageData(), 0, controller.getEnrollManager().getVerifyImageData().length);
				verifyImage.setImageBitmap(image);
			}
				break;
			case QuickEnroll:
			{
				removeDialog(7);
				removeDialog(0);
				// Dialog 8, the no-network dialog shown before any form, is also cleared here,
				// since this status can arrive before any form is on screen.
				removeDialog(8);
				showEnrollView(false);
			}
				break;
			case EnrollNetWorkError:
			{
				removeDialog(0);
				formView = findViewById(R.id.enroll_quickEnroll);
				View normalFormView = findViewById(R.id.enroll_normalEnroll);
				// With either form on screen, the no-network dialog with OK and Cancel (7) is
				// shown. Before any form, the OK-only dialog (8) is shown.
				if ((formView != null && formView.getVisibility() == View.VISIBLE)
						|| (normalFormView != null && normalFormView.getVisibility() == View.VISIBLE))
				{
					showEnrollDialog(7);
				}
				else
				{
					showEnrollDialog(8);
				}
			}
				break;
			case EnrollFailed:
			{
				removeDialog(0);
				formView = findViewById(R.id.enroll_quickEnroll);
				View normalFormView = findViewById(R.id.enroll_normalEnroll);
				// With a form on screen a plain error dialog (3) is enough. Before any form, an
				// alert offers exit or retry instead.
				if ((formView != null && formView.getVisibility() == View.VISIBLE)
						|| (normalFormView != null && normalFormView.getVisibility() == View.VISIBLE))
				{
					showEnrollDialog(3);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.enroll_retry));
					builder.setPositiveButton(getString(R.string.exit), new RegisterCancelClickListener(this));
					builder.setNegativeButton(getString(R.string.retry), new RegisterRetryClickListener(this));
					builder.show();
				}
			}
				break;
			case EnrollSuccess:
				removeDialog(0);
				Intent i = new Intent(this, MainActivity.class);
				// The "WAPLOGIN" extra is added only when NetworkStatus reports a WAP network.
				if (NetworkStatus.isWapNetwork(this))
				{
					i.putExtra("WAPLOGIN", true);
				}
				startActivity(i);
				// finish() removes this screen, so Back from the main screen does not come back to
				// enrollment.
				finish();
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// An id with no case returns null.
		Dialog dialog = null;
		Logger.logInfo("RegisterActivity onCreateDialog:" + id);
		switch (id)
		{
			case 3:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.enrollerror));
				// Passing this sends the button to the empty onClick, so the button only dismisses
				// the dialog.
				builder.setPositiveButton(this.getString(R.string.ok), this);
				dialog = builder.create();
			}
				break;
			case 5:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.smstimeout));
				builder.setPositiveButton(this.getString(R.string.ok), this);
				dialog = builder.create();
			}
				break;
			case 4:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.SmsFrequently));
				builder.setPositiveButton(this.getString(R.string.ok), this);
				dialog = builder.create();
			}
				break;
			case 6:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.telerror));
				builder.setPositiveButton(this.getString(R.string.ok), this);
				dialog = builder.create();
			}
				break;
			case 1:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.verifyimagefailed));
				builder.setPositiveButton(this.getString(R.string.retry), this);
				dialog = builder.create();
			}
				break;
			case 0:
			{
				// Not cancelable, so Back cannot close it. It goes away only through
				// removeDialog(0).
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(this.getString(R.string.enrollwait));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(false);
			}
				break;
			case 9:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("您当前的版本不支持最新的验证方式，请到http://help.example/auth_help查看帮助");
				// Not cancelable, so the OK listener is the only way out of this dialog.
				builder.setCancelable(false);
				builder.setPositiveButton(this.getString(R.string.ok), new RegisterDialogListener(this));
				dialog = builder.create();
			}
				break;
			case 2:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("启用失败，请确认填写了正确的本机号码，并重试。");
				builder.setPositiveButton(this.getString(R.string.ok), this);
				dialog = builder.create();
			}
				break;
			case 8:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.nonetwork));
				builder.setCancelable(false);
				builder.setPositiveButton(this.getString(R.string.ok), new WirelessSettingsDialogListener(this));
				dialog = builder.create();
			}
				break;
			case 7:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.nonetwork));
				builder.setCancelable(false);
				builder.setPositiveButton(this.getString(R.string.ok), new OpenWirelessSettingsListener(this));
				// Cancel uses the empty onClick, so it only dismisses. OK uses the listener set
				// above.
				builder.setNegativeButton(this.getString(R.string.cancle), this);
				dialog = builder.create();
			}
				break;
			case 11:
			{
				// Used by EnrollInit and removed at the start of every onStatusChanged call and
				// every showEnrollView call.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(this.getString(R.string.enroll_waiting));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(false);
			}
				break;
			case 10:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("您当前的版本不支持最新的验证方式，请升级");
				builder.setCancelable(false);
				builder.setPositiveButton(this.getString(R.string.ok), new UpdateApkDialogListener(this));
				dialog = builder.create();
			}
				break;
		}

		return dialog;
	}

	/** 返回按钮事件处理函数。 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always asks for confirmation. Returning true consumes the key, so the activity is
		// not finished directly.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.enroll_exit));
			builder.setPositiveButton(getString(R.string.ok), new RegisterCancelListener(this));

			builder.setNegativeButton(getString(R.string.cancle), new NoOpRegisterDialogListener(this));
			builder.show();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void showEnrollDialog(int id)
	{
		Logger.logInfo("showDialogEx:" + id + " ActivitiesManager.GetInstance().getActivityIsBackgroundRun()"
				+ ActivityStack.getInstance().isInBackground());

		// In the background only the latest request is kept, because a second call overwrites both
		// pendingDialogId and pendingAction.
		if (!ActivityStack.getInstance().isInBackground())
			showDialog(id);
		else
		{
			pendingDialogId = id;
			pendingAction = new RegisterServiceCallback(this);
		}
	}

	/** 手机号为11位且已勾选条款（普通注册时验证码还须为4位）时才启用注册按钮。 */
	static void updateEnrollButton(RegisterActivity activity)
	{
		// Which form is in use is judged by whether the normal-form root view is present and visible.
		if (activity.findViewById(R.id.enroll_normalEnroll) == null || activity.findViewById(R.id.enroll_normalEnroll).getVisibility() != View.VISIBLE)
		{
			// Quick form: the phone input must be exactly 11 characters and the box ticked. Normal
			// form: the verification code must also be exactly 4 characters. For example, 11
			// characters, box ticked and 3 code characters leave the button disabled until the
			// fourth character is typed.
			if (activity.phoneInput.getText().length() == 11 && activity.agreeCheckBox.isChecked())
				activity.enrollButton.setEnabled(true);
			else
				activity.enrollButton.setEnabled(false);
		}
		else if (activity.phoneInput.getText().length() == 11 && activity.agreeCheckBox.isChecked()
				&& activity.verifyInput.getText().length() == 4)
		{
			activity.enrollButton.setEnabled(true);
		}
		else
		{
			activity.enrollButton.setEnabled(false);
		}
	}

	/** 标记在onStart中重试注册。 */
	static boolean markRetryOnResume()
	{
		// The flag is static, so it survives a new instance of this screen. The method returns
		// true on every call.
		retryOnResume = true;
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removing the callback stops the delayed keyboard task from firing after the screen
		// pauses. The keyboard is then hidden using the window token of the decor view.
		handler.removeCallbacks(showKeyboardTask);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		View formView = findViewById(R.id.enroll_quickEnroll);
		if ((formView != null && formView.getVisibility() == View.VISIBLE)
				|| (findViewById(R.id.enroll_normalEnroll) != null && findViewById(R.id.enroll_normalEnroll)
						.getVisibility() == View.VISIBLE))
		{
		}
		// The flag is cleared before it is used, so each arming gives one retry. The retry happens
		// only if the manager is still in EnrollNetWorkError. It shows the waiting dialog and
		// posts EnrollNetworkErrorRunnable to run 5000 ms later.
		if (retryOnResume)
		{
			retryOnResume = false;
			if (controller.getEnrollManager().getState() == EnrollStatus.EnrollNetWorkError)
			{
				onStatusChanged(EnrollStatus.EnrollInit);
				new Handler().postDelayed(new EnrollNetworkErrorRunnable(this), 5000);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public final void onServiceReady()
	{
		super.onServiceReady();
		// In the network-error state the waiting dialog is shown and the manager is reset. Any
		// other state is replayed through onStatusChanged, so a new screen shows the form and
		// dialog that fit that state.
		if (controller.getEnrollManager().getState() == EnrollStatus.EnrollNetWorkError)
		{
			onStatusChanged(EnrollStatus.EnrollInit);
			controller.getEnrollManager().reset();
		}
		else
		{
			onStatusChanged(controller.getEnrollManager().getState());
		}
	}

	/**
	 * Set by markRetryOnResume and read and cleared in onStart.
	 */
	static boolean retryOnResume = false;
}
