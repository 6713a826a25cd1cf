/*
 * Entry screen for signed-out users: a PuzzleView feed switchable between a newest and a hot list,
 * plus login and register buttons. A RESULT_OK from either sign-in screen, or MS.isLogin found
 * true on resume, opens HomePage and finishes this screen. Feed switching reloads the view and
 * shows a loading dialog that its loading callback later dismisses.
 */
package ssyx.MiShang;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.UI.Login;
import ssyx.MiShang.UI.Register;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.model.BaseEntryActivity;
import ssyx.MiShang.widget.PuzzleView;

public class PrePuzzle extends BaseEntryActivity
{

	private PuzzleView sv;
	private ImageButton btn_login;
	private ImageButton btn_register;
	private ProgressBar loadingIndicator;
	private int screenWidth;
	private RadioGroup radios;
	private RadioButton radio1, radio2;
	/**
	 * Relative feed paths given to the PuzzleView; operation is posted as slug.
	 */
	private String url_new = "first_show/";
	private String url_hot = "hotpins/";
	private String operation = "all";

	public void setContent()
	{
		setContentView(R.layout.pre_puzzle);
		MobclickAgent.onError(this);

		MobclickAgent.update(this);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
	}

	public void findViews()
	{
		sv = (PuzzleView) findViewById(R.id.hotpuzzle);
		btn_login = (ImageButton) findViewById(R.id.btn_login);
		btn_register = (ImageButton) findViewById(R.id.btn_register);
		radios = (RadioGroup) findViewById(R.id.group);
		radio1 = (RadioButton) findViewById(R.id.feed1);
		// The radio ids are replaced with 0 and 1 so the check listener and radios.check(0) can
		// use them directly.
		radio1.setId(0);
		radio2 = (RadioButton) findViewById(R.id.feed2);
		radio2.setId(1);
		loadingIndicator = (ProgressBar) findViewById(R.id.loadindicator);
	}

	public void setListeners()
	{
		btn_login.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(PrePuzzle.this, "PrePuzzle", "Login");
				Intent intent = new Intent(PrePuzzle.this, Login.class);
				mStartActivityForResult(intent, 0);
			}
		});
		btn_register.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(PrePuzzle.this, "PrePuzzle", "Register");
				Intent lintent = new Intent(PrePuzzle.this, Register.class);
				mStartActivityForResult(lintent, 1);
			}
		});

		// check(0) runs before the listener is attached, so it selects the first feed without a
		// refresh.
		radios.check(0);
		radios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
				case 0:
					sv.setUrl(url_new);
					break;
				case 1:
					sv.setUrl(url_hot);
					break;
				}
				// LOADING_DIALOG is shown before refreshing; finishLoading dismisses it.
				mShowDialog(LOADING_DIALOG);
				sv.refresh();
			}

		});
	}

	public void init()
	{

		// Display.getWidth gives the screen width in pixels, passed as the view's width spec.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		sv.setWidthSpec(screenWidth);
		sv.setUrl(url_new);
		sv.putPostParam("slug", operation);
		sv.init();
		sv.setLoadingEffect(new LoadingEffect()
		{

			@Override
			public void isLoading()
			{
				loadingIndicator.setVisibility(View.VISIBLE);
			}

			@Override
			public void finishLoading()
			{
				loadingIndicator.setVisibility(View.INVISIBLE);
				// Also closes the dialog opened on each feed switch.
				mDismissDialog(LOADING_DIALOG);
			}

		});

		sv.build();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes are not checked: RESULT_OK from Login (0) or Register (1) alike opens
		// HomePage and ends this screen.
		if (resultCode == Activity.RESULT_OK)
		{
			mStartActivity(new Intent(this, HomePage.class));
			finish();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Catches a sign-in made elsewhere while this screen was in the background, as MS.isLogin
		// is static.
		if (MS.isLogin)
		{
			mStartActivity(new Intent(this, HomePage.class));
			finish();
		}
	}
}
