/*
 * Runs a shake-to-win lucky number game for the activity ID passed in the "param" extra. At
 * start-up it first asks the server whether this user has already played. If so, it loads the
 * saved game from file and jumps to ShakeResult; otherwise it fetches the game definition, checks
 * the minimum app version and sets isReady. An accelerometer listener then treats a strong enough
 * shake as the trigger: it picks a random entry from the game's number list and plays a bounce
 * animation with a sound. When the animation ends it saves the result locally, posts it to the
 * server and shows the Next button, which leads to ShakeResult.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import my.com.selverex.R;
import my.com.selverex.classes.application.ShakeGameInfo;
import my.com.selverex.classes.application.ShakeGameResult;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShakeActivity extends Activity
{
	 private SensorManager mSensorManager; // this is the sensor manager
	 /**
	  * Decaying sum of changes in acceleration magnitude; it starts at 0 and stays near 0 while
	  * the device is still.
	  */
	 private Float mAccel; // acceleration apart from gravity
	 private Float mAccelCurrent; // current acceleration including gravity
	 private Float mAccelLast; // last acceleration including gravity

	 private FrameLayout ball;
	 private FrameLayout layoutIntro;
	 private FrameLayout layoutShakeBackground;
	 private Button btnGameNext;
	 private TextView txtView;
	 /**
	  * isPlaying turns true when the bounce animation starts and is never reset here, so each
	  * instance rolls at most once. isReady turns true only after the game info arrives, so shakes
	  * before then are ignored.
	  */
	 private Boolean isPlaying = false;
	 private Boolean isReady = false;
	 private Boolean bCheckVersion=true;
	 private Integer activityID;
	 /**
	  * Created at field init so it is non-null before any server reply arrives; setShakeGameInfo
	  * replaces it with the deserialized copy.
	  */
	 private ShakeGameInfo shakeGameInfo = new ShakeGameInfo(this);
	 private String URL_GET_SHAKE_GAME_INFO;
	 private String URL_GET_SHAKE_GAME_RESULT;
	 private String URL_INSERT_SHAKE_GAME_RESULT;

	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.shake);

		  Bundle extras = getIntent().getExtras();

		  mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		  // The listener is registered here and again in onResume; the sensor callback checks
		  // isReady, so events that arrive before the server reply do nothing.
		  mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		  mAccel = 0.00f;
		  // Both readings start at GRAVITY_EARTH, so the first event from a resting device gives a
		  // delta near 0 instead of a jump of about 9.8.
		  mAccelCurrent = SensorManager.GRAVITY_EARTH;
		  mAccelLast = SensorManager.GRAVITY_EARTH;

		  // initialize ball
		  ball = (FrameLayout) findViewById(R.id.ball);
		  layoutIntro = (FrameLayout) findViewById(R.id.layoutIntro);
		  layoutShakeBackground = (FrameLayout) findViewById(R.id.layoutShakeBackground);
		  btnGameNext = (Button) findViewById(R.id.btnGameNext);
		  txtView = (TextView) findViewById(R.id.txtNumber);

		  // The "param" extra is a String holding the number; a missing extra or non-numeric text
		  // throws here, before any request is sent.
		  activityID = Integer.parseInt(extras.getString("param"));
		  URL_GET_SHAKE_GAME_INFO = getString(R.string.URL_GET_SHAKE_GAME_INFO);
		  URL_GET_SHAKE_GAME_RESULT = getString(R.string.URL_GET_SHAKE_GAME_RESULT);
		  URL_INSERT_SHAKE_GAME_RESULT = getString(R.string.URL_INSERT_SHAKE_GAME_RESULT);

		  // call web services to get information
		  getIsPlayed();

		  // Next leads to ShakeResult; the button is made visible at the end of the bounce
		  // animation.
		  btnGameNext.setOnClickListener(new View.OnClickListener()
		  {
			   @Override
			   public void onClick(View arg0)
			   {
				    goResult();
			   }
		  });
	 }

	 private void showMsg()
	 {
		  // The dialog appears only for a non-empty welcome message, and its button just dismisses
		  // it.
		  if (shakeGameInfo.welomeMsg != null && !shakeGameInfo.welomeMsg.isEmpty())
		  {
			   new AlertDialog.Builder(this).setTitle("Info").setMessage(shakeGameInfo.welomeMsg).setIcon(R.drawable.ic_dialog_info).setPositiveButton("Okay", new DialogInterface.OnClickListener()
			   {
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    }
			   }).show();
		  }
	 }

	 /**
	  * Handles the game-info reply. Gson builds a new ShakeGameInfo that replaces the field's
	  * earlier instance, so the Activity context is attached again and isRedeemed is forced to 0
	  * for a fresh game. isReady is set last, after the version check and the welcome message, and
	  * that is what lets shakes start.
	  */
	 private void setShakeGameInfo(String json)
	 {
		  // serialized json file to object
		  Type type = new TypeToken<ShakeGameInfo>() {
		  }.getType();
		  Gson gson = new Gson();

		  shakeGameInfo = gson.fromJson(json, type);
		  shakeGameInfo.context = this;
		  shakeGameInfo.isRedeemed = 0;
		  // set title
		  setTitle(shakeGameInfo.activityTitle);
		  checkMinAppVersion();
		  showMsg();
		  isReady = true;
	 }

	 /**
	  * Second request of the start-up chain, made only when the user has not played yet; its reply
	  * goes to setShakeGameInfo.
	  */
	 private void getShakeGameObject()
	 {
		  // call web service to get json
		  UserInfo user = new UserInfo(getApplicationContext());
		  user.get();

		  List<NameValuePair> params = new ArrayList<NameValuePair>();
		  params.add(new BasicNameValuePair("activityID", "" + activityID));
		  params.add(new BasicNameValuePair("userid", "" + user.id));

		  new HTTPJSONParser(params, new getGameInfoTaskListener(), this, false).execute(URL_GET_SHAKE_GAME_INFO);
	 }

	 /**
	  * First request at start-up: asks the result endpoint whether this user has played this
	  * activity, and routes the reply to checkIsPlayed.
	  */
	 private void getIsPlayed()
	 {
		  // call web service to get json
		  UserInfo user = new UserInfo(getApplicationContext());
		  user.get();

		  List<NameValuePair> params = new ArrayList<NameValuePair>();
		  params.add(new BasicNameValuePair("activityID", "" + activityID));
		  params.add(new BasicNameValuePair("userid", "" + user.id));

		  new HTTPJSONParser(params, new getGameResultTaskListener(), this, false).execute(URL_GET_SHAKE_GAME_RESULT);
	 }

	 public class getGameResultTaskListener implements HTTPJSONParser.TaskListener
	 {
		  @Override
		  public void onFinished(String result)
		  {
			   // serialized json file to object
			   Type type = new TypeToken<ShakeGameResult>() {
			   }.getType();
			   Gson gson = new Gson();

			   // The reply is parsed into a ShakeGameResult and passed on; checkIsPlayed decides
			   // which branch to take.
			   ShakeGameResult shakeGameResult = gson.fromJson(result, type);
			   checkIsPlayed(shakeGameResult);
		  }
	 }

	 public class getGameInfoTaskListener implements HTTPJSONParser.TaskListener
	 {
		  @Override
		  public void onFinished(String result)
		  {
			   // save json file to object
			   setShakeGameInfo(result);
		  }
	 }

	 /**
	  * Keeps only the digits and dots of the version name, so "1.5-beta" becomes "1.5" and is
	  * compared as 1.5 against minVersion. If the installed version is lower, the user is told to
	  * update and the activity finishes.
	  */
	 public void checkMinAppVersion()
	 {
		  String currentVersion = "";
		  String myVersion;
		  myVersion = Utils.getAppVersion(this);
		  for (char c : myVersion.toCharArray())
		  {
			   if (Character.isDigit(c) || c == '.')
				    currentVersion += c;
		  }

		  if (Double.parseDouble(currentVersion) < shakeGameInfo.minVersion)
		  {
			   Toast.makeText(getApplicationContext(), getString(R.string.err_require_app_update), Toast.LENGTH_LONG).show();
			   bCheckVersion = false;
			   finish();
		  }
	 }

	 /**
	  * A resultstatus of 0 means the user has not played, so the game definition is fetched. Any
	  * other value means played: the saved game is loaded under the server's eventid and the
	  * result screen opens at once. activityID is set before loadFromFile, the same order
	  * ShakeResult.loadGameInfo uses.
	  */
	 public void checkIsPlayed(ShakeGameResult shakeGameResult)
	 {
		  if (shakeGameResult.resultstatus.intValue() == 0)
		  {// not played yet
			   shakeGameInfo.isPlayed = false;
			   getShakeGameObject();
		  }
		  else
		  {// played
			   shakeGameInfo.isPlayed = true;
			   shakeGameInfo.activityID = shakeGameResult.eventid;
			   shakeGameInfo.loadFromFile();
			   goResult();
		  }
	 }

	 /**
	  * Splits numberRange on commas and picks one entry uniformly: with "3,7,9", nextInt(3)
	  * returns 0 to 2, so each number has an equal chance. Entries stay strings for display, but
	  * they must parse as integers for getGiftName.
	  */
	 public void getRandomNumber()
	 {
		  ArrayList<String> numbersGenerated = new ArrayList<String>();
		  String numberRange[] = shakeGameInfo.numberRange.split(",");
		  for (String number : numberRange)
		  {
			   numbersGenerated.add(number);
		  }

		  Random random = new Random();
		  int randomIndex = random.nextInt(numbersGenerated.size());

		  final String result = numbersGenerated.get(randomIndex);
		  Animation bounce = AnimationUtils.loadAnimation(this, R.anim.bounce);

		  // The outcome is fixed before the animation starts; this listener only reveals it when
		  // the bounce ends.
		  bounce.setAnimationListener(new Animation.AnimationListener()
		  {
			   @Override
			   public void onAnimationStart(Animation anim)
			   {
				    try
				    {
					     // Set up the media player
					     isPlaying = true;
					     // The sound starts in onPrepared and the player is released on
					     // completion, so each roll frees its own MediaPlayer; any exception is
					     // printed and the animation carries on.
					     MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.jump);
					     player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
					     {
						      @Override
						      public void onPrepared(MediaPlayer player)
						      {
							       player.start();
						      }
					     });
					     player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					     {
						      public void onCompletion(MediaPlayer mp)
						      {
							       mp.release();
						      }
					     });
				    }
				    catch (Exception e)
				    {
					     e.printStackTrace();
				    }
			   }

			   @Override
			   public void onAnimationRepeat(Animation anim)
			   {

			   }

			   @Override
			   public void onAnimationEnd(Animation anim)
			   {
				    // At animation end the ball and background switch images, Next appears, the
				    // number is shown and stored with its gift name, and saveResult persists it.
				    ball.setBackgroundResource(R.drawable.bear_labor_2);
				    layoutShakeBackground.setBackgroundResource(R.drawable.game_bg_2);
				    btnGameNext.setVisibility(View.VISIBLE);
				    txtView.setText(result);

				    shakeGameInfo.luckyNumber = result;
				    shakeGameInfo.giftName = getGiftName(Integer.parseInt(result));

				    saveResult();
			   }
		  });

		  ball.setVisibility(View.VISIBLE);
		  ball.clearAnimation();
		  ball.startAnimation(bounce);
	 }

	 /**
	  * Saves to the local file first, so ShakeResult can load the game, then reports the result to
	  * the server.
	  */
	 public void saveResult()
	 {
		  shakeGameInfo.save();
		  updateWebResult();
	 }

	 public void updateWebResult()
	 {
		  // call web service to update web
		  UserInfo user = new UserInfo(getApplicationContext());
		  user.get();

		  List<NameValuePair> params = new ArrayList<NameValuePair>();
		  // giftid is the lucky number itself, and giftname is looked up again from resultDesc.
		  params.add(new BasicNameValuePair("eventid", "" + activityID));
		  params.add(new BasicNameValuePair("userid", "" + user.id));
		  params.add(new BasicNameValuePair("giftid", "" + shakeGameInfo.luckyNumber));
		  params.add(new BasicNameValuePair("giftname", "" + getGiftName(Integer.parseInt(shakeGameInfo.luckyNumber))));
		  params.add(new BasicNameValuePair("contactname", "" + user.contactfirstname));
		  params.add(new BasicNameValuePair("email", "" + user.emailaddress));

		  new HTTPJSONParser(params, new insertGameResultTaskListener(), this, false).execute(URL_INSERT_SHAKE_GAME_RESULT);
	 }

	 public class insertGameResultTaskListener implements HTTPJSONParser.TaskListener
	 {
		  @Override
		  public void onFinished(String result)
		  {
			   // A blank reply is ignored, and the user stays on this screen with Next. Any other
			   // text is shown as a toast, and the activity closes through onBackPressed.
			   if (!result.trim().equalsIgnoreCase(""))
			   {
				    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				    onBackPressed();
			   }
		  }
	 }

	 /**
	  * resultDesc is split on "##" and indexed by the lucky number, counting from zero: with
	  * "Pen##Cup##Bag", number 2 gives "Bag". The number must lie between 0 and the segment count
	  * minus one.
	  */
	 private String getGiftName(Integer luckyNumber)
	 {
		  String giftName[] = shakeGameInfo.resultDesc.split("##");
		  return giftName[luckyNumber];
	 }

	 /**
	  * Passes the game's activityID so ShakeResult can reload it from file, and finishes this
	  * screen so Back skips the game.
	  */
	 public void goResult()
	 {
		  Bundle bundle = new Bundle();
		  Intent i = new Intent(this, ShakeResult.class);
		  bundle.putInt("activityID", shakeGameInfo.activityID);
		  i.putExtras(bundle);
		  startActivity(i);
		  finish();
	 }

	 private final SensorEventListener mSensorListener = new SensorEventListener()
	 {
		  // Low-cut filter: each event decays the old sum by 0.9 and adds the change in magnitude.
		  // From rest (mAccel 0, magnitude 9.81), a reading of 22 gives a delta of about 12.2, so
		  // mAccel becomes 12.2 and passes the threshold of 10. A slow tilt keeps the deltas
		  // small, and mAccel decays back toward 0.
		  public void onSensorChanged(SensorEvent se)
		  {
			   float x = se.values[0];
			   float y = se.values[1];
			   float z = se.values[2];
			   mAccelLast = mAccelCurrent;
			   mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			   float delta = mAccelCurrent - mAccelLast;
			   mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			   if (mAccel > 10 && !isPlaying && isReady)
			   {
				    // Hide the ball first
				    ball.setVisibility(View.INVISIBLE);
				    // Hide the intro
				    layoutIntro.setVisibility(View.INVISIBLE);

				    getRandomNumber();
			   }

		  }

		  public void onAccuracyChanged(Sensor sensor, int accuracy)
		  {
		  }
	 };

	 @Override
	 protected void onResume()
	 {
		  super.onResume();
		  mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	 }

	 @Override
	 protected void onPause()
	 {
		  // Unregistering on pause stops sensor callbacks while the screen is hidden; onResume
		  // registers the listener again.
		  mSensorManager.unregisterListener(mSensorListener);
		  super.onPause();
	 }
}
