/*
 * Shows the outcome of a shake game loaded from file by the activityID extra, together with the
 * user's phone number, email and a message with the gift name filled in. When the game requires
 * confirmation, a pass code field and a Redeem button appear. A matching code marks the game
 * redeemed and saves it, so the screen opens already redeemed next time.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import my.com.selverex.R;
import my.com.selverex.classes.application.ShakeGameInfo;
import my.com.selverex.classes.application.UserInfo;

public class ShakeResult extends Activity
{
	 private TextView txtNumber;
	 private TextView txtHp;
	 private TextView txtEmail;
	 private TextView txtPassCode;
	 private TextView txtMsgResult;
	 private Button btnRedeem;
	 private LinearLayout layoutConfirmation;
	 private String HpNo;
	 private String Email;
	 ShakeGameInfo shakeGameInfo;
	 private Integer activityID;

	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.shake_result);
		  txtNumber = (TextView) findViewById(R.id.txtNumber);
		  txtHp = (TextView) findViewById(R.id.txtHp);
		  txtEmail = (TextView) findViewById(R.id.txtEmail);
		  btnRedeem = (Button) findViewById(R.id.btnRedeem);
		  layoutConfirmation = (LinearLayout) findViewById(R.id.layoutConfirmation);
		  txtPassCode = (TextView) findViewById(R.id.txtPassCode);
		  txtMsgResult = (TextView) findViewById(R.id.txtMsgResult);

		  UserInfo userInfo = new UserInfo(getApplicationContext());
		  userInfo.get();

		  HpNo = userInfo.hp;
		  Email = userInfo.emailaddress;
		  activityID = getIntent().getExtras().getInt("activityID");
		  loadGameInfo();

		  initLayout();
		  showResult();

		  btnRedeem.setOnClickListener(new View.OnClickListener()
		  {
			   @Override
			   public void onClick(View v)
			   {
				    // The entered code is trimmed and compared ignoring case, so " abc " matches
				    // "ABC".
				    if (txtPassCode.getText().toString().trim().equalsIgnoreCase(shakeGameInfo.confirmationPassCode))
				    {
					     setRedeemed();
				    }
				    else
				    {
					     Toast.makeText(getApplicationContext(), "Incorrect Pass Code", Toast.LENGTH_SHORT).show();
				    }
			   }
		  });
	 }

	 private void loadGameInfo()
	 {
		  shakeGameInfo = new ShakeGameInfo(this);
		  shakeGameInfo.activityID = activityID;
		  shakeGameInfo.loadFromFile();
	 }

	 private void initLayout()
	 {
		  if (shakeGameInfo.requireConfirmation.intValue() == 0)
		  {
			   // INVISIBLE hides the confirmation area but keeps its space in the layout.
			   layoutConfirmation.setVisibility(View.INVISIBLE);
		  }
		  else
		  {
			   layoutConfirmation.setVisibility(View.VISIBLE);
			   if (shakeGameInfo.isRedeemed.intValue() == 1)
				    setRedeemed();
		  }
	 }

	 /**
	  * Updates the UI on every call but saves only on the first redemption, so the call from
	  * initLayout for an already-redeemed game writes nothing.
	  */
	 private void setRedeemed()
	 {
		  btnRedeem.setText("Redeemed");
		  btnRedeem.setEnabled(false);
		  txtPassCode.setVisibility(View.GONE);

		  if (shakeGameInfo.isRedeemed.intValue() != 1)
		  {
			   shakeGameInfo.isRedeemed = 1;
			   shakeGameInfo.save();
		  }
	 }

	 private void showResult()
	 {
		  txtNumber.setText(shakeGameInfo.luckyNumber);
		  txtHp.setText(HpNo);
		  txtEmail.setText(Email);
		  if (shakeGameInfo.resultMsg != null)
		  {
			   // Replaces [giftName] in the stored message with the gift name; a null message
			   // leaves the view's text unchanged.
			   txtMsgResult.setText(shakeGameInfo.resultMsg.replace("[giftName]", shakeGameInfo.giftName));
		  }
	 }
}
