/*
 * Shows the sign-in form in front of the app, checking the typed email and password against the
 * user details held by SharedPreferencesManager. The email box is prefilled from those details. On
 * a match, the credentials are saved again and ScanActivity is started. Sign up and Forgot
 * password open RegisterDialog and ChangePasswordDialog over this one. Back and outside taps
 * cannot close the dialog, and removing it finishes the host activity and ends the process. The
 * host activity must implement Communicator, because onAttach casts it.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LoginDialog extends DialogFragment implements OnClickListener {
	/**
	 * Set in onAttach by casting the host activity; a host that does not implement Communicator
	 * throws ClassCastException there.
	 */
	Communicator communicator;
	EditText m_Email;
	EditText m_Password;
	Button m_Login;
	Button m_SignUp;
	Button m_ForgotMyPass;
	private String m_Error;
	private String m_Response;

	private String m_TimePermission;
	private String m_BodyResponse;
	private String m_Permission;
	private String m_Meters;
	private ProgressDialog progressDialog;

	public interface Communicator {
		public void onPassowrdDialodMessage(String message);
	}

	@Override
	public void onClick(View v) {
		// Fields that are empty or only whitespace stop here with a toast; the stored credentials
		// are consulted only once both are filled.
		if (v.getId() == R.id.bLogin) {
			if (validLoinUseInput())
				Login(m_Email.getText().toString(), m_Password.getText().toString());
			else
				Toast.makeText(getActivity(), getString(R.string.toast_enter_mail_pass_correct), Toast.LENGTH_SHORT).show();

		} else if (v.getId() == R.id.labSignUp) {

			FragmentManager fm = getFragmentManager();
			RegisterDialog dialog = new RegisterDialog();
			dialog.show(fm, "registerDialog");

		} else if (v.getId() == R.id.labForgotPass) {

			FragmentManager fm = getFragmentManager();
			ChangePasswordDialog dialog = new ChangePasswordDialog();
			dialog.show(fm, "renewPassDialog");
		}
	}

	/**
	 * Requires a stored email and password (details at indexes 0 and 1, both non-empty). If
	 * nothing is stored, the email differs, or isUserPassword rejects the password, it returns and
	 * the dialog stays open. The email is compared untrimmed with equals, so case and surrounding
	 * spaces must match exactly; " a@b" passes validLoinUseInput but fails here against "a@b".
	 */
	private void Login(String email, String pass) {
		String[] array = SharedPreferencesManager.getUserDetails(getActivity());
		if(array[0].toString().length()>0&&array[1].toString().length()>0) {
			if ((array[0].toString().equals(email))
					&& SharedPreferencesManager.isUserPassword(getActivity(), pass)) {
				SaveLoginValuesAndMoveForwardActivity();
			}
		}
	}

	private boolean validLoinUseInput() {
		return (!m_Password.getText().toString().trim().equals("")
				&& !m_Email.getText().toString().trim().equals("")
				);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		communicator = (Communicator) getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_login, null);
		setStyle(STYLE_NO_TITLE, 0);

		m_Email = (EditText) v.findViewById(R.id.eEmail);
		m_Password = (EditText) v.findViewById(R.id.ePassword);
		m_Login = (Button) v.findViewById(R.id.bLogin);
		m_SignUp = (Button) v.findViewById(R.id.labSignUp);
		m_ForgotMyPass = (Button) v.findViewById(R.id.labForgotPass);
		m_ForgotMyPass.setOnClickListener(this);
		m_ForgotMyPass.setPaintFlags(m_ForgotMyPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		m_SignUp.setOnClickListener(this);
		m_SignUp.setPaintFlags(m_SignUp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		m_Login.setOnClickListener(this);

		String[] array = SharedPreferencesManager.getUserDetails(getActivity());
		// Prefills index 0 of the stored details, the same value Login compares the typed email
		// against.
		m_Email.setText(array[0].toString());

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedIstanceState) {
		// The window is white, centered, full width and shifted 100 px down. setCancelable(false)
		// and setCanceledOnTouchOutside(false) keep back presses and outside taps from closing it,
		// so only the buttons act.
		RelativeLayout relLayout = new RelativeLayout(getActivity());
		relLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(relLayout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		dialog.getWindow()
				.setGravity(Gravity.CENTER);
		dialog.getWindow()
				.setLayout(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.y = 100;
		dialog.getWindow().setAttributes(wmlp);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// closing the dialog closes the app; its screen being destroyed does not
		if (isRemoving()) {
			// isRemoving separates a dismissal from destruction alongside the activity, so a
			// rotation does not end the app. finish runs before System.exit so the activity is
			// closed first.
			getActivity().finish();
			System.exit(0);
		}
	}

	private void SaveLoginValuesAndMoveForwardActivity() {
		// Saves the typed values, which Login has just matched against the stored email and
		// verified with isUserPassword.
		SharedPreferencesManager.setUserNamePassword(getActivity(), m_Email.getText().toString(), m_Password.getText().toString(), 0, 0L);

		startActivity(new Intent(getActivity(), ScanActivity.class));

		// Must follow startActivity so the slide animation applies to that transition.
		getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
}
