/*
 * Runs the login screen. It restores the saved id and password and sizes the logo, form and bottom
 * banner to the orientation and the physical screen diagonal. It then animates the form into view.
 * On submit it stores the entered values and picks the server hosts from an "@uat" suffix. It then
 * runs the login, the user summary and two marketing-message lookups on a BlockingServerTask. The
 * lookups fill the urlFrequentChi, urlFrequentEng and msgInterval fields, which handleSuccess
 * later reads to choose between a web page and the dashboard. Marketing message ids already shown
 * are kept in a serialized list file, so each message opens only once per user.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmemex.android.uhub.model.MarketMessage;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Passes itself as the click listener for its buttons, so BaseActivity must implement
 * View.OnClickListener. The onClick override below calls super before checking its own views.
 */
public class LoginActivity extends BaseActivity
{

	private EditText	username, password;
	private Button		loginBtn;
	private ImageView	bottomIv;
	private LinearLayout	moveLinear;
	private LinearLayout	linear;
	private Button		tcBtn;
	private Button		regLnk;
	private TextView	forgotTv;
	/**
	 * Holds the most recent alert dialog: the blank-input, wrong-credentials or not-registered
	 * message.
	 */
	private Dialog		dl;
	private Button		changeLoginBtn;
	/**
	 * Private preferences holding the last entered id and password, plus one "reminderShown" flag
	 * per saved id.
	 */
	private SharedPreferences	sp;
	private FrameLayout	bottomRel;
	private ImageView	logo;
	/**
	 * Filled on the background thread only when the "nonfrequentuser" message has started.
	 * Otherwise they stay empty, and handleSuccess then opens an empty URL for non-frequent users.
	 */
	private String		urlFrequentEng	= "";
	private String		urlFrequentChi	= "";
	/**
	 * Parsed from the message's closeurl field; it keeps its previous value, initially 0, when
	 * parsing fails.
	 */
	private int			msgInterval		= 0;
	/**
	 * Set to true only after the reminder dialog is acknowledged.
	 */
	private boolean		isSendVersion	= false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// findViews must run before setAnimations, because the animation setup hides and animates
		// views that findViews looks up.
		super.onCreate( savedInstanceState );
		findViews();
		setAnimations();
		username.setHint( R.string.login_id );
		password.setHint( R.string.password );
		((android.widget.RelativeLayout.LayoutParams) titleBtn.getLayoutParams()).width = android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT;
		((android.widget.RelativeLayout.LayoutParams) titleBtn.getLayoutParams()).height = android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT;
		// The same preferences are written by setListensers and read again by reminder.
		sp = getSharedPreferences( "com.obmemex.android.uhub", Context.MODE_PRIVATE );
		m_username = sp.getString( "username", "" );
		m_password = sp.getString( "password", "" );
		// With a saved id, focus jumps to the password field so the user only has to confirm.
		if ( StringUtils.isNotBlank( m_username ) )
		{
			username.setText( m_username );
			password.setFocusable( true );
			password.requestFocus();
			password.setFocusableInTouchMode( true );
		}
		if ( StringUtils.isNotBlank( m_password ) )
		{
			password.setText( m_password );
		}
		username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		password.setImeOptions(EditorInfo.IME_ACTION_GO);
		// Only an Enter key-down on the password field submits. Returning true consumes that
		// event, and the key-up returns false, so one press triggers one login.
		password.setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				if ( !v.equals( password ) || keyCode != KeyEvent.KEYCODE_ENTER )
				{
					return false;
				}
				switch ( event.getAction() )
				{
					case KeyEvent.ACTION_DOWN:
						{
							setListensers();
							return true;
						}

				}
				return false;
			}

		} );
		// Every time the screen is created, the database contents are cleared and running uploads
		// and downloads are stopped, before any login.
		DataBaseUtils dbutil = DataBaseUtils.getInstance( this );
		dbutil.delAll();
		stopupDownload();
	}

	/**
	 * Looks up and wires the views, then sizes them. setContentLayout is called last because it
	 * relies on logo, linear and forgotTv already being assigned.
	 */
	private void findViews()
	{
		username = (EditText) findViewById( R.id.username );
		password = (EditText) findViewById( R.id.password );
		// Masks the password characters, so the field works even if the layout does not mark it as
		// a password input.
		password.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		password.postInvalidate();
		moveLinear = (LinearLayout) findViewById( R.id.login_move_linear );
		loginBtn = (Button) findViewById( R.id.login );
		loginBtn.setOnClickListener( this );
		regLnk = (Button) findViewById( R.id.free_sign_up_btn );
		// Wrapping the label in an anchor only makes it look like a link; the click is still
		// handled in onClick, because this activity is the listener.
		regLnk.setText( Html.fromHtml( "<a href='#'>" + getResources().getText( R.string.title_register ) + "</a>" ) );
		regLnk.setTextColor( Color.WHITE );
		regLnk.setMovementMethod( LinkMovementMethod.getInstance() );
		regLnk.setOnClickListener( this );
		forgotTv = (TextView) findViewById( R.id.forgot_password_tv );
		forgotTv.setText( Html.fromHtml( "<a href='#'>" + getResources().getText( R.string.forget_password ) + "</a>" ) );
		forgotTv.setTextColor( Color.WHITE );
		forgotTv.setMovementMethod( LinkMovementMethod.getInstance() );
		forgotTv.setOnClickListener( this );
		linear = (LinearLayout) findViewById( R.id.login_linearlayout );
		changeLoginBtn = (Button) findViewById( R.id.login_btn );
		bottomIv = (ImageView) findViewById( R.id.login_bottom );
		logo = (ImageView) findViewById( R.id.login_icon );
		changeLoginBtn.setOnClickListener( this );
		setContentLayout( false );
	}

	/**
	 * Rebuilds the layout params on every layout pass. The top margin is a fortieth of the screen
	 * height, for example 1280 / 40 = 32 px.
	 */
	private void setForgotTvLayoutParams()
	{
		if ( forgotTv == null )
		{
			forgotTv = (TextView) findViewById( R.id.forgot_password_tv );
		}
		LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		int tvLoginUpMargin = getWindowManager().getDefaultDisplay().getHeight() / 40;
		paras.setMargins( 0, tvLoginUpMargin, 0, 0 );
		paras.gravity = Gravity.BOTTOM | Gravity.CENTER;
		forgotTv.setLayoutParams( paras );
	}

	/**
	 * Aborts action type 2 first, then type 1, and finally cancels the progress notification.
	 */
	private void stopupDownload()
	{
		abortAll( 2 );
		abortAll( 1 );
		ProgressUtils.getInstance().cancelNotification( this );
	}

	/**
	 * Marks every entry of the given type as aborted in the database, then tells the loading
	 * service to pause.
	 */
	private void abortAll( int actionTypeDownload )
	{
		DataBaseUtils.getInstance( this ).abortAll( actionTypeDownload );
		pauseLoadThread( actionTypeDownload );
	}

	/**
	 * Sends the pause request as a broadcast; the id of -1 and the state values are interpreted by
	 * whichever receiver handles this action.
	 */
	private void pauseLoadThread( int actionType )
	{
		Intent intent = new Intent();
		intent.putExtra( "loadState", 3343 );
		intent.putExtra( "state_load", actionType );
		intent.putExtra( "id", -1l );
		intent.setAction( "com.obmemex.android.uhub.LOAD_ACTION" );
		sendBroadcast( intent );
	}

	/**
	 * The branch depends only on the current orientation: landscape uses the side-by-side layout,
	 * and anything else uses the stacked one. Screens of at least 6 inches also get larger bottom
	 * text.
	 */
	private void setContentLayout( final boolean isOnConfigChange )
	{
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int width = getWindowManager().getDefaultDisplay().getWidth();
		boolean isEye = DeviceChecker.isEye( ((SpaceApplication) getApplicationContext()).model );
		isEye = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
		if ( isEye )
		{
			setLayoutEyeSize( height, width );
		}
		else
		{
			setLayoutSize( height, width );
		}
		setForgotTvLayoutParams();
		if ( isPad() || isMiddleSize() )
		{
			setBottomTextBigSp( 15, 5 );
		}
	}

	/**
	 * Stacked layout. The logo and the form each take a third of the height. The form is 4/7 of
	 * the width, centered by margins of 3/14 on each side (3/14 + 4/7 + 3/14 = 1). For a width of
	 * 720 that gives a form of 411 px and margins of 154 px.
	 */
	private void setLayoutSize( int height, int width )
	{
		// Pads keep the space of the three spacer buttons (INVISIBLE). Mid-size screens collapse
		// the second and third spacers entirely (GONE).
		if ( isPad() )
		{
			findViewById( R.id.padding_btn1 ).setVisibility( View.INVISIBLE );
			findViewById( R.id.padding_btn2 ).setVisibility( View.INVISIBLE );
			findViewById( R.id.padding_btn3 ).setVisibility( View.INVISIBLE );
		}
		else if ( isMiddleSize() )
		{
			findViewById( R.id.padding_btn1 ).setVisibility( View.INVISIBLE );
			findViewById( R.id.padding_btn2 ).setVisibility( View.GONE );
			findViewById( R.id.padding_btn3 ).setVisibility( View.GONE );
		}
		FrameLayout.LayoutParams paras = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, height );
		LinearLayout modelLinear = (LinearLayout) findViewById( R.id.login_model );
		modelLinear.setOrientation( LinearLayout.VERTICAL );
		modelLinear.setLayoutParams( paras );
		LinearLayout.LayoutParams logoParas = new LinearLayout.LayoutParams( width, height / 3 );
		if ( isPad() || isMiddleSize() )
		{
			logo.setPadding( 0, 80, 0, 0 );
		}
		else
		{
			logo.setPadding( 0, 20, 0, 0 );
		}
		logo.setLayoutParams( logoParas );
		LinearLayout.LayoutParams centerParas = new LinearLayout.LayoutParams( width * 4 / 7, height / 3 );
		centerParas.setMargins( width * 3 / 14, 20, width * 3 / 14, 0 );
		linear.setLayoutParams( centerParas );
		if ( isPad() || isMiddleSize() )
		{
			linear.setPadding( 0, 50, 0, 0 );
		}
		bottomRel = (FrameLayout) findViewById( R.id.login_bottom_rela );
		// The bottom band is a fifth of the screen height, for example 256 px on a 1280 px screen.
		FrameLayout.LayoutParams relParas = new FrameLayout.LayoutParams( width, height / 5 );
		relParas.gravity = 8;
		// The order matters. Mid-size devices whose model does not match isNexus are caught first,
		// so the mid-size part of the second test only applies to matching models. Example for the
		// last branch at height 1280: 1024 - 40 = 984.
		if ( isMiddleSize() && !isNexus() )
		{
			relParas.topMargin = height * 4 / 5 + 1;
		}
		else if ( isPad() || ( isNexus() && isMiddleSize() ) )
		{
			relParas.topMargin = height * 4 / 5 - getStatusBarHeight();
		}
		else
		{
			relParas.topMargin = height * 4 / 5 - 40;
		}
		bottomRel.setLayoutParams( relParas );
		ImageView img = (ImageView) findViewById( R.id.login_bottom );
		img.setImageResource( R.drawable.login_cloud );
		TextView text = (TextView) findViewById( R.id.login_bottom_text );
		text.setText( getString( R.string.reserved ) );
	}

	/**
	 * Side-by-side layout for landscape. The logo and form are each 2/5 of the width and half the
	 * height. The horizontal margins use the rest: 1/20 + 2/5 + 1/20 + 2/5 + 1/10 = 1, so a width
	 * of 1280 splits into 64 + 512 + 64 + 512 + 128.
	 */
	private void setLayoutEyeSize( int height, int width )
	{
		if ( isPad() )
		{
			findViewById( R.id.padding_btn1 ).setVisibility( View.INVISIBLE );
			findViewById( R.id.padding_btn2 ).setVisibility( View.INVISIBLE );
			findViewById( R.id.padding_btn3 ).setVisibility( View.INVISIBLE );
		}
		else if ( isMiddleSize() )
		{
			findViewById( R.id.padding_btn1 ).setVisibility( View.INVISIBLE );
			findViewById( R.id.padding_btn2 ).setVisibility( View.GONE );
			findViewById( R.id.padding_btn3 ).setVisibility( View.GONE );
		}
		LinearLayout modelLinear = (LinearLayout) findViewById( R.id.login_model );
		modelLinear.setOrientation( LinearLayout.HORIZONTAL );
		LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams( width * 2 / 5, height / 2 );
		paras.setMargins( width / 20, height / 7, width / 20, 0 );
		logo.setLayoutParams( paras );
		paras = new LinearLayout.LayoutParams( width * 2 / 5, height / 2 );
		paras.setMargins( 0, height / 5, width / 10, 0 );
		linear.setLayoutParams( paras );
		bottomRel = (FrameLayout) findViewById( R.id.login_bottom_rela );
		FrameLayout.LayoutParams relParas = new FrameLayout.LayoutParams( width, height / 5 );
		relParas.gravity = 8;
		if ( isMiddleSize() && !isNexus() )
		{
			relParas.topMargin = height * 4 / 5 + 1;
		}
		else if ( isPad() || ( isNexus() && isMiddleSize() ) )
		{
			relParas.topMargin = height * 4 / 5 - getStatusBarHeight();
		}
		else
		{
			// Fallback for small landscape screens, for example a height of 720 gives 504 + 20 =
			// 524.
			relParas.topMargin = height * 7 / 10 + 20;
		}
		bottomRel.setLayoutParams( relParas );
		ImageView img = (ImageView) findViewById( R.id.login_bottom );
		img.setImageResource( R.drawable.login_cloud_eye );
		TextView text = (TextView) findViewById( R.id.login_bottom_text );
		text.setText( getString( R.string.reserved ) );
	}

	/**
	 * Uses sp units, so the text also scales with the user's font size setting. The
	 * forgot-password link is enlarged along with the bottom text.
	 */
	private void setBottomTextBigSp( int textSize, int padding )
	{
		TextView text = (TextView) findViewById( R.id.login_bottom_text );
		text.setTextSize( TypedValue.COMPLEX_UNIT_SP, textSize );
		text.setPadding( 0, 0, 0, padding );
		forgotTv.setTextSize( TypedValue.COMPLEX_UNIT_SP, textSize );
	}

	/**
	 * Matches a fixed substring in the device model string; Build.MODEL is a static field, so the
	 * instance created here plays no part.
	 */
	private boolean isNexus()
	{
		Build build = new Build();
		return Build.MODEL.contains( "Nexus" );

	}

	/**
	 * Works out the diagonal in inches as sqrt((w/xdpi)² + (h/ydpi)²) and treats 8 inches or more
	 * as a pad. Example: 1280x800 px at 160 dpi gives 8 and 5 inches, so sqrt(89) ≈ 9.4, which
	 * counts as a pad.
	 */
	private boolean isPad()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( dm );
		float screenWidth = dm.widthPixels;
		float screenHeight = dm.heightPixels;
		float smallSide = 8;
		if ( Math.sqrt( ( screenWidth / dm.xdpi ) * ( screenWidth / dm.xdpi ) + ( screenHeight / dm.ydpi )
				* ( screenHeight / dm.ydpi ) ) >= smallSide )
		{
			return true;
		}
		return false;
	}

	/**
	 * Uses the same diagonal as isPad, strictly between 6 and 8 inches, so exactly 6 inches counts
	 * as neither. Example: 1280x720 px at 200 dpi gives 6.4 and 3.6 inches, about 7.3, which
	 * counts as mid-size.
	 */
	private boolean isMiddleSize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( dm );
		float screenWidth = dm.widthPixels;
		float screenHeight = dm.heightPixels;
		double bigSide = 8;
		double smallSide = 6;
		double temp = Math.sqrt( ( screenWidth / dm.xdpi ) * ( screenWidth / dm.xdpi ) + ( screenHeight / dm.ydpi )
				* ( screenHeight / dm.ydpi ) );
		if ( temp > smallSide && temp < bigSide )
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the platform's internal status-bar dimension id by reflection. Any failure is caught
	 * and yields 0, and the bottom band then sits at exactly 4/5 of the height.
	 */
	private int getStatusBarHeight()
	{
		int height = 0;
		Class<?> c = null;
		try
		{
			c = Class.forName( "com.android.internal.R$dimen" );
			Object obj = c.newInstance();
			Field field = c.getField( "status_bar_height" );
			int x1 = Integer.parseInt( field.get( obj ).toString() );
			height = getResources().getDimensionPixelSize( x1 );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return height;
	}

	/**
	 * The bottom image moves 1.7 px up and back, repeating forever. The 1000 ms duration set on
	 * the set applies to both children. The password row, login button and forgot link start
	 * hidden until setChangeLoginClick reveals them.
	 */
	private void setAnimations()
	{
		Animation am = new TranslateAnimation( 0, 0, 0, -1.7f );// the position of y will change.
		Animation am2 = new TranslateAnimation( 0, 0, -1.7f, 0);
		am2.setStartOffset( 1000 );
		AnimationSet as = new AnimationSet( true );
		am.setRepeatCount( TranslateAnimation.INFINITE );
		am2.setRepeatCount( TranslateAnimation.INFINITE );
		as.addAnimation( am );
		as.addAnimation( am2 );
		as.setDuration( 1000 );
		as.setRepeatMode( Animation.REVERSE );
		bottomIv.setAnimation( as );
		bottomIv.startAnimation( as );
		moveLinear.setVisibility( View.GONE );
		loginBtn.setVisibility( View.GONE );
		forgotTv.setVisibility( View.INVISIBLE );
	}

	/**
	 * Disables the switch button and the register link first, so a second tap cannot restart the
	 * sequence. The form fades out while sliding down a quarter of the height (320 px on a 1280 px
	 * screen) over 800 ms, after a 100 ms delay.
	 */
	private void setChangeLoginClick()
	{
		int height = getWindowManager().getDefaultDisplay().getHeight();
		changeLoginBtn.setClickable( false );
		regLnk.setEnabled( false );
		AnimationSet as = new AnimationSet( true );
		Animation a1 = new AlphaAnimation( 1f, 0f );
		a1.setDuration( 800 );
		Animation moveDown = new TranslateAnimation( 0, 0, 0, height / 4f );
		moveDown.setDuration( 800 );
		as.addAnimation( a1 );
		as.addAnimation( moveDown );
		as.setStartOffset( 100 );
		as.setRepeatMode( Animation.REVERSE );
		linear.setAnimation( as );
		linear.startAnimation( as );
		as.setAnimationListener( new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart( Animation animation )
			{

			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{

			}

			// Once the slide-out ends, the credential fields and login button appear, and the
			// register and switch buttons are removed. A 500 ms fade-in and slide back up from the
			// same quarter-height offset is then attached to the form.
			@Override
			public void onAnimationEnd( Animation animation )
			{
				int height = getWindowManager().getDefaultDisplay().getHeight();
				moveLinear.setVisibility( View.VISIBLE );
				forgotTv.setVisibility( View.VISIBLE );
				loginBtn.setVisibility( View.VISIBLE );
				regLnk.setVisibility( View.GONE );
				changeLoginBtn.setVisibility( View.GONE );
				AnimationSet as = new AnimationSet( true );
				Animation moveUp = new TranslateAnimation( 0, 0, height / 4f, 0);
				moveUp.setDuration( 500 );
				Animation a1 = new AlphaAnimation( 0, 1f );
				a1.setDuration( 500 );
				as.addAnimation( a1 );
				as.addAnimation( moveUp );
				linear.setAnimation( as );
				// The third spacer is always removed here; the second is kept only on pads.
				findViewById( R.id.padding_btn3 ).setVisibility( View.GONE );
				if ( !isPad() )
				{
					findViewById( R.id.padding_btn2 ).setVisibility( View.GONE );
				}
			}

		} );
	}

	/**
	 * Hold the id and password read from preferences in onCreate; they are only used there to
	 * prefill the fields.
	 */
	String	m_username, m_password;

	/**
	 * Submits a login; it is reached from the login button, the title button and the Enter key.
	 * Both trimmed values are committed to preferences before they are checked, so submitting a
	 * blank field also overwrites the saved value.
	 */
	private void setListensers()
	{
		new AnalyticsUtils( this, "Login" ).autoTrack();
		String US_NAME = username.getText().toString().trim();
		String PS_WORD = password.getText().toString().trim();
		sp.edit().putString( "username", US_NAME ).commit();
		sp.edit().putString( "password", PS_WORD ).commit();

		// an "@uat" suffix on the login id selects the test servers
		if ( US_NAME.contains( "@uat" ) )
		{
			// The suffix is removed only from the id sent to the server. Preferences keep it, so
			// the next launch restores the suffix and the same server choice.
			Constants.IS_HTTPS = false;
			US_NAME = US_NAME.replace( "@uat", "" );
		}
		else
		{
			Constants.IS_HTTPS = true;
		}

		// These are shared static fields, so every later SpaceService request uses the hosts
		// chosen by the most recent submission. For example, an id ending in "@uat" gives a plain
		// http API_HOST and a BASE_URL ending in "/cloud/xml".
		SpaceService.API_PURE_HOST = Constants.IS_HTTPS ? "api.example" : "api-dev.example";
		SpaceService.API_HOST = "http" + ( Constants.IS_HTTPS ? "s" : "" ) + "://" + SpaceService.API_PURE_HOST;
		SpaceService.BASE_URL = SpaceService.API_HOST + "/cloud/xml";
		// A blank id or password shows a hint dialog, and no request is made.
		if ( US_NAME.equals( "" ) || US_NAME == null  || PS_WORD.equals( "" ) || PS_WORD == null)
		{
			dl = new AlertDialog.Builder( this ).setTitle( R.string.login_message_content ).setMessage(
					R.string.login_tips ).setPositiveButton( R.string.theater_yes, null ).create();
			dl.show();
		}
		else
		{
			// params[0] and params[1] are the stripped id and the password passed to execute at
			// the end of this block.
			new BlockingServerTask( this )
			{
				@Override
				protected Object doSeverRequest( Object... params ) throws BusinessException
				{
					// The login must come before fetchUserSummary, which follows it on the same
					// background thread.
					SpaceService.getInstance().login( (String) params[0], (String) params[1] );
					SpaceService.getInstance().fetchUserSummary();

					// according to the followed frequent use field
					try
					{
						// Fixed-width digit timestamps compare as strings in time order. A blank
						// startdate becomes "0", which sorts before any such timestamp whose first
						// digit is not zero, so the message counts as started.
						SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
						String runningDate = sdf.format( new Date() );
						MarketMessage msg = SpaceService.getInstance().checkMarketingMessage( "nonfrequentuser" );
						MarketMessage message = msg;
						if ( message.startdate == null || message.startdate.equals( "" ) )
							message.startdate = "0";
						if ( runningDate.compareTo( message.startdate ) >= 0 )
						{
							// Both language URLs are stored once the message has started. They are
							// only used later if the user is marked as not frequent.
							urlFrequentChi = message.url;
							urlFrequentEng = message.eurl;
							// check the interval
							try
							{
								// The closeurl field is reused here as a number for the interval.
								msgInterval = Integer.parseInt( message.closeurl );
							}
							catch ( Exception e )
							{
								Log.w( "AppLogin", "Parsing error from string to int" );
							}
						}
					}
					catch ( Exception ex )
					{
					}

					// according to the emergency message field
					try
					{
						// The emergency message, or null when its lookup fails, becomes the task's
						// result and is handed to doSuccess. Failures of the earlier lookup are
						// swallowed, so the login still proceeds.
						MarketMessage msg = SpaceService.getInstance().checkMarketingMessage( "emergency" );
						return msg;
					}
					catch ( Exception e )
					{
					}

					return null;
				}

				@Override
				protected void doUsernamePasswordNotCorrectException( UsernamePasswordNotCorrectException e )
				{
					dl = new AlertDialog.Builder( LoginActivity.this ).setTitle( R.string.login_message_content ).setMessage(
							R.string.login_error ).setPositiveButton( R.string.theater_yes, null ).create();
					dl.show();
				}

				// Chooses the activation page by the server mode set for this submission. A
				// languageType of 0 selects the URL with locale=en. The URL ends in "userid=", so
				// SpaceService's username field is appended to it.
				@Override
				protected void doAccountNotActivatedException( AccountNotActivatedException e )
				{
					String url;
					SpaceApplication spaceApplication = (SpaceApplication) getApplicationContext();
					if ( Constants.IS_HTTPS )
					{
						if ( spaceApplication.languageType == 0 )
						{
							url = ACTIVATE_URL_EN;
						}
						else
						{
							url = ACTIVATE_URL_CN;
						}
					}
					else
					{
						if ( spaceApplication.languageType == 0 )
						{
							url = ACTIVATE_URL_EN_UAT;

						}
						else
						{
							url = ACTIVATE_URL_CN_UAT;
						}
					}
					url += SpaceService.getInstance().username;
					Intent it = new Intent( getCtx(), WebBrowserActivity.class );
					it.putExtra( "url", url );
					it.putExtra( "close_url", SpaceService.API_HOST + CLOSE_URL );
					it.putExtra( "browse_type", 2 );
					startActivity( it );
				}

				@Override
				protected void doNotRegisteredException( NotRegisteredException notRegisteredException )
				{
					dl = new AlertDialog.Builder( LoginActivity.this ).setTitle( R.string.message_cellular_warning_title ).setMessage(
							R.string.login_error_not_registered ).setPositiveButton( R.string.theater_yes, null ).create();
					dl.show();
				}

				// DeviceChecker decides from the stored device model; devices it matches skip the
				// one-time reminder and go straight to handleSuccess.
				@Override
				protected void doSuccess( Object o )
				{
					boolean isEye = DeviceChecker.isEye( ((SpaceApplication) getApplicationContext()).model );
					if ( !isEye )
					{
						reminder( o );
					}
					else
					{
						handleSuccess( o );
					}
				}
			}.execute( US_NAME, PS_WORD );
		}
	}

	private void reminder( final Object o )
	{
		boolean isMessageShown = sp.getBoolean( "reminderShown" + sp.getString( "username", "" ), false );
		if ( !isMessageShown )
		{
			// The version report is sent only on the first login for an id, together with the
			// reminder.
			sendVersionNumber();
			AlertDialog reminderDialog = new AlertDialog.Builder( this ).setTitle( R.string.title_reminder ).setMessage( R.string.msg_reminder ).create();
			reminderDialog.setButton( getString( R.string.btn_reminder_ok ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int whichButton )
				{

					handleSuccess( o );
					isSendVersion = true;
				}
			} );
			reminderDialog.setCancelable( false );
			reminderDialog.show();
			sp.edit().putBoolean( "reminderShown" + sp.getString( "username", "" ), true ).commit();
		}
		else
		{
			handleSuccess( o );
		}
	}

	/**
	 * Runs the request on its own thread and only logs the result, so the UI never waits on it.
	 */
	private void sendVersionNumber()
	{
		new Thread()
		{

			@Override
			public void run()
			{

				String version = ((SpaceApplication) getApplicationContext()).version;
				SpaceService service = SpaceService.getInstance();
				String result = service.sendVersionRequest( version );
				LogCat.e( "result", result );
			}

		}.start();
	}

	/**
	 * o is the emergency message from the task, or null. A message with a null id is treated the
	 * same as none.
	 */
	private void handleSuccess( Object o )
	{
		boolean isMarket = true;
		boolean isNext = false;
		String urlOfMsg = "";
		MarketMessage msg = null;
		if ( o == null )
		{
			isMarket = false;
		}
		else
		{
			msg = (MarketMessage) o;
			if ( msg.id == null )
			{
				isMarket = false;
			}
		}
		if ( isMarket )
		{
			// A blank enddate becomes "3". Any running timestamp whose first digit is below 3
			// sorts before it, so the end check passes.
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
			String runningDate = sdf.format( new Date() );
			MarketMessage message = msg;
			if ( message.startdate == null || message.startdate.equals( "" ) )
				message.startdate = "0";
			if ( message.enddate == null || message.enddate.equals( "" ) )
				message.enddate = "3";
			// The key is the service username followed by the message id. It is saved before
			// navigating, so the same user never gets the same message twice, even if the page is
			// closed immediately.
			if ( runningDate.compareTo( message.startdate ) >= 0 && runningDate.compareTo( message.enddate ) <= 0
					&& !isMessageIdExists( SpaceService.getInstance().username + message.id ) )
			{
				saveMessageId( SpaceService.getInstance().username + message.id );
				Locale locale = getResources().getConfiguration().locale;

				isNext = true;
				// Locale.equals needs an exact match with zh_CN or zh_TW; every other locale,
				// including other Chinese regions, gets eurl.
				if ( locale.equals( Locale.SIMPLIFIED_CHINESE ) || locale.equals( Locale.TRADITIONAL_CHINESE ) )
				{
					urlOfMsg = message.url;
				}
				else
				{
					urlOfMsg = message.eurl;
				}
			}
		}

		SpaceService userService = SpaceService.getInstance();
		userService.loadUserInfo();
		// Non-frequent users always go to the frequent-use page (browse_type 4). A pending
		// emergency message is chained as the next page, with the interval parsed earlier.
		if ( userService.user.frequent.equals( "NO" ) )
		{
			Locale locale = getResources().getConfiguration().locale;
			String url = "";
			if ( locale.equals( Locale.SIMPLIFIED_CHINESE ) || locale.equals( Locale.TRADITIONAL_CHINESE ) )
			{
				url = urlFrequentChi;
			}
			else
			{
				url = urlFrequentEng;
			}
			Intent it = new Intent( this, WebBrowserActivity.class );
			it.putExtra( "url", url );
			it.putExtra( "browse_type", 4 );

			it.putExtra( "has_next_message", isNext );
			it.putExtra( "interval", msgInterval );
			if ( isNext )
			{
				it.putExtra( "next_url", urlOfMsg );
				it.putExtra( "next_browse_type", 3 );
				it.putExtra( "next_close_url", msg.closeurl );
			}

			startActivity( it );
			this.finish();

		}
		else
		{
			// Otherwise a due emergency message opens directly (browse_type 3), or the dashboard
			// starts. Every path finishes this activity, so Back does not return to the login
			// screen.
			if ( !( urlOfMsg.equals( "" ) ) )
			{
				Intent intent = new Intent( this, WebBrowserActivity.class );
				intent.putExtra( "url", urlOfMsg );
				intent.putExtra( "browse_type", 3 );
				intent.putExtra( "close_url", msg.closeurl );
				startActivity( intent );
				this.finish();
			}
			else
			{
				Intent loginIntent = new Intent();
				loginIntent.setClass( LoginActivity.this, DashBoardTabsActivity.class );
				startActivity( loginIntent );
				LoginActivity.this.finish();
			}
		}
	}

	@Override
	protected int getMainLayoutID()
	{
		return R.layout.login;
	}

	@Override
	protected CharSequence getTitleButtonText()
	{
		return getResources().getText( R.string.title_login );
	}

	@Override
	protected CharSequence getTitleText()
	{
		return getResources().getText( R.string.app_name );
	}

	/**
	 * The title button is hidden, although onTitleButtonClick would still submit a login if it
	 * were shown.
	 */
	@Override
	protected boolean isTitleBtnVisable()
	{
		return false;
	}

	@Override
	protected void onTitleButtonClick()
	{

		setListensers();

	}

	/**
	 * The checks are separate ifs rather than else-ifs; the clicked view matches at most one of
	 * them.
	 */
	@Override
	public void onClick( View v )
	{
		super.onClick( v );
		if ( v == changeLoginBtn )
		{
			setChangeLoginClick();
		}
		if ( v == loginBtn )
		{
			setListensers();
		}
		if ( v == tcBtn )
		{
			Intent i = new Intent( Intent.ACTION_VIEW );
			i.setData( Uri.parse( "http://www.baidu.com" ) );
			startActivity( i );
		}
		if ( v == regLnk )
		{
			Intent it = new Intent( this, WebBrowserActivity.class );
			String url;
			SpaceApplication spaceApplication = (SpaceApplication) getApplicationContext();
			// The server is chosen from the id field as it is now, not from the last submission.
			// The locale code is appended because the base URL ends in "locale=". close_url uses
			// the API_HOST left by the last submission in this process.
			String regHost = username.getText().toString().trim().contains( "@uat" ) ? REGISTER_URL_UAT : REGISTER_URL;
			url = regHost + ( spaceApplication.languageType == 0 ? "en" : "zh_TW" );

			it.putExtra( "url", url );
			it.putExtra( "browse_type", 1 );
			it.putExtra( "close_url", SpaceService.API_HOST + CLOSE_URL );
			startActivity( it );
		}

		if ( v == forgotTv )
		{
			Intent it = new Intent( this, WebBrowserActivity.class );
			String url;
			SpaceApplication spaceApplication = (SpaceApplication) getApplicationContext();
			String regHost = username.getText().toString().trim().contains( "@uat" ) ? PASSWORD_RESET_URL_UAT : PASSWORD_RESET_URL;
			url = regHost + ( spaceApplication.languageType == 0 ? "en" : "zh_TW" );

			it.putExtra( "url", url );
			it.putExtra( "browse_type", 1 );
			it.putExtra( "close_url", SpaceService.API_HOST + CLOSE_URL );
			startActivity( it );
		}
	}

	/**
	 * The activation URLs end in "userid=" and the register and reset URLs end in "locale=", so
	 * callers append that value directly.
	 */
	private static final String	ACTIVATE_URL_EN			= "http://reg.example/uHubPortalReg/jsp/mobileActivation.jsp?locale=en&userid=";
	private static final String	ACTIVATE_URL_CN			= "http://reg.example/uHubPortalReg/jsp/mobileActivation.jsp?locale=zh_TW&userid=";
	private static final String	ACTIVATE_URL_EN_UAT		= "http://reg-uat.example/uHubPortalReg/jsp/mobileActivation.jsp?locale=en&userid=";
	private static final String	ACTIVATE_URL_CN_UAT		= "http://reg-uat.example/uHubPortalReg/jsp/mobileActivation.jsp?locale=zh_TW&userid=";
	private static final String	REGISTER_URL			= "http://reg.example/uHubPortalReg/uHubMobile.jsp?locale=";
	private static final String	REGISTER_URL_UAT		= "http://reg-uat.example/uHubPortalReg/uHubMobile.jsp?locale=";
	private static final String	PASSWORD_RESET_URL		= "https://reg.example/uHubPortalReg/jsp/mobileReclaimPassword.jsp?locale=";
	private static final String	PASSWORD_RESET_URL_UAT	= "http://reg-uat.example/uHubPortalReg/jsp/mobileReclaimPassword.jsp?locale=";
	private static final String	CLOSE_URL				= "/closemobilereg.html";
	private static final String	MARKETING_CLOSE_URL		= "/cloud/marketingmessage/emergency_close.html";

	/**
	 * Stores the shown ids as a Java-serialized ArrayList<String>. A duplicate returns early. A
	 * new file is created empty and is not read. A file that cannot be read is replaced by a list
	 * holding only this id.
	 */
	private void saveMessageId( String id )
	{
		if ( isMessageIdExists( id ) )
			return;
		ArrayList<String> l = null;
		File cache = FileUtils.getInstance().getFileFromData( "MessageId.txt" );
		if ( !cache.exists() )
		{
			try
			{
				cache.createNewFile();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			FileInputStream in = null;
			ObjectInputStream ois = null;
			try
			{
				in = new FileInputStream( cache );
				ois = new ObjectInputStream( in );
				l = (ArrayList<String>) ois.readObject();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			finally
			{
				if ( null != ois )
				{
					try
					{
						ois.close();
						ois = null;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}

				}
				if ( null != in )
				{
					try
					{
						in.close();
						in = null;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		if ( l == null )
		{
			l = new ArrayList<String>();
		}
		l.add( id );
		FileOutputStream out = null;
		ObjectOutputStream oos = null;
		try
		{
			out = new FileOutputStream( cache );
			oos = new ObjectOutputStream( out );
			// The whole list is written again each time, replacing the file's earlier contents.
			oos.writeObject( l );
			oos.flush();
		}
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if ( null != oos )
			{
				try
				{
					oos.close();
					oos = null;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			if ( null != out )
			{
				try
				{
					out.close();
					out = null;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns false when the file is missing or cannot be read. That includes the empty file
	 * created by saveMessageId, where ObjectInputStream fails with an IOException.
	 */
	private boolean isMessageIdExists( String id )
	{
		File cache = FileUtils.getInstance().getFileFromData( "MessageId.txt" );
		if ( cache.exists() )
		{
			FileInputStream in = null;
			ObjectInputStream ois = null;
			try
			{
				in = new FileInputStream( cache );
				ois = new ObjectInputStream( in );
				ArrayList<String> l = null;
				l = (ArrayList<String>) ois.readObject();
				if ( l == null )
				{
					l = new ArrayList<String>();
				}
				return (boolean) ( l.contains( id ) );

			}
			catch ( FileNotFoundException e )
			{

				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			catch ( ClassNotFoundException e )
			{
				e.printStackTrace();
			}
			finally
			{
				if ( null != ois )
				{
					try
					{
						ois.close();
						ois = null;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}

				}
				if ( null != in )
				{
					try
					{
						in.close();
						in = null;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Android calls this instead of recreating the activity only for changes the manifest
	 * declares. Handling them here avoids rerunning onCreate, which would clear the database
	 * again. The layout is rebuilt for the new orientation.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		setContentLayout( true );
	}
}
