/*
 * Checks a voucher code against a server for the order described by the opening intent's extras.
 * onCreate copies those extras into fields, and a button press sends them through HTTPJSONParser
 * together with the typed code, the stored member id and the branding group code. The reply comes
 * back to VoucherTaskListener, which either returns the raw JSON to the caller as "voucherInfo"
 * and closes, or shows the server's message and stays open for another try. onDestroy calls cancel
 * on any request object still held.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.VoucherInfo;
import my.com.selverex.util.HTTPJSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InsertVoucher extends Activity{

	private EditText txtVoucher;
	private Button btnConfirmVoucher;
	HTTPJSONParser _jsonParserVoucher;
	
	//For Get Voucher Info
	private String URL_GET_VOUCHER_COMPONENT;
	private String URL_GET_VOUCHER;
	private String productCategoryCode;
	private String productCode;
	private String coverCode;
	private String paperCode;
	/**
	 * Read with getInt, so a missing "pageCount" or "quantity" extra becomes 0 and the toString
	 * calls in checkVoucher still have a value.
	 */
	private Integer pageCount;
	private Integer quantity;
	private String itemunitsell;
	private String shippingMethodCode;
	private String shippingPrice;
	private String shippingcustomercountrycode;
	private String allComponentCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_voucher);
		
		txtVoucher = (EditText) findViewById(R.id.txtVoucher);
		btnConfirmVoucher = (Button) findViewById(R.id.btnConfirmVoucher);
		
		//Get Params From Previous Page. For Get Voucher Info
		  Bundle extras = getIntent().getExtras();
		  
		  productCategoryCode = extras.getString("productCategoryCode");
		  productCode = extras.getString("productCode");
		  coverCode = extras.getString("coverCode");
		  paperCode = extras.getString("paperCode");
		  pageCount = extras.getInt("pageCount");
		  quantity = extras.getInt("quantity");
		  itemunitsell = extras.getString("itemunitsell");
		  shippingMethodCode = extras.getString("shippingMethodCode");
		  shippingPrice = extras.getString("shippingPrice");
		  shippingcustomercountrycode = extras.getString("shippingcustomercountrycode");
		  allComponentCode = extras.getString("allComponentCode");

		 // The addresses come from string resources, not from the intent.
		 URL_GET_VOUCHER = getString(R.string.URL_GET_VOUCHER);
		 URL_GET_VOUCHER_COMPONENT = getString(R.string.URL_GET_VOUCHER_COMPONENT);
			
		InitVoucherButton();
	}
	
	private void InitVoucherButton()
	{
		btnConfirmVoucher.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				checkVoucher();
				
			}
		});
	}
	
	private void checkVoucher()
	{
		// An empty or all-space code sends nothing and shows no message.
		String vouchercode = txtVoucher.getText().toString().trim();
		if (!vouchercode.isEmpty())
		{	

			//Get User Info
			UserInfo userInfo = new UserInfo(getApplicationContext());
			// get() is called before id and groupcode are read below.
			userInfo.get();
			
			//getBranding
			BrandingInfo brandingInfo = new BrandingInfo(getApplicationContext());
			brandingInfo.get();

			//Request Voucher Info
			List<NameValuePair> paramsVoucher = new ArrayList<NameValuePair>();
			// Keys are sent exactly as written, in mixed case such as shippingMethodCode beside
			// covercode, so renaming one changes what the server receives.
			paramsVoucher.add(new BasicNameValuePair("vouchercode", vouchercode));
			paramsVoucher.add(new BasicNameValuePair("productcategorycode", productCategoryCode));
			paramsVoucher.add(new BasicNameValuePair("productcode", productCode));
			paramsVoucher.add(new BasicNameValuePair("covercode", coverCode));
			paramsVoucher.add(new BasicNameValuePair("papercode", paperCode));
			paramsVoucher.add(new BasicNameValuePair("pagecount", pageCount.toString()));
			paramsVoucher.add(new BasicNameValuePair("qty", quantity.toString()));
			paramsVoucher.add(new BasicNameValuePair("itemunitsell", itemunitsell));
			paramsVoucher.add(new BasicNameValuePair("groupcode", brandingInfo.groupcode));
			paramsVoucher.add(new BasicNameValuePair("memberid", userInfo.id.toString()));
			paramsVoucher.add(new BasicNameValuePair("shippingMethodCode", shippingMethodCode));
			paramsVoucher.add(new BasicNameValuePair("shippingPrice", shippingPrice.toString()));
			paramsVoucher.add(new BasicNameValuePair("shippingcustomercountrycode", shippingcustomercountrycode));
			paramsVoucher.add(new BasicNameValuePair("allComponentCode", allComponentCode));
			
			Log.i("", paramsVoucher.toString());
			// A new parser is made for each press and kept in _jsonParserVoucher so onDestroy can
			// reach the latest one.
			_jsonParserVoucher = new HTTPJSONParser(paramsVoucher,new VoucherTaskListener(), this, true); 
			_jsonParserVoucher.execute(URL_GET_VOUCHER_COMPONENT);
			
		}
	}
	
	public class VoucherTaskListener implements HTTPJSONParser.TaskListener 
	{
		@Override
		public void onFinished(String result) 
		{
			// A null result ends here with no message to the user.
			if(result != null)
			{
				Gson gson = new Gson();
				VoucherInfo voucherInfo;
				
				// A body that is not a voucher answer (an error page, a cut-off reply) is told to
				// the user as a failed connection.
				try {
					voucherInfo = gson.fromJson(result,new TypeToken<VoucherInfo>() {}.getType());
				} catch (JsonSyntaxException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.err_connection_display), Toast.LENGTH_LONG).show();
					return;
				}
				
				// A reply that parses but has no voucherstatus is dropped silently, unlike a
				// syntax error.
				if(voucherInfo == null || voucherInfo.voucherstatus == null)
					return;
				
				// Any case of "true" counts as accepted; any other status, including "false",
				// falls to the message-only branch.
				if(voucherInfo.voucherstatus.toLowerCase().equalsIgnoreCase("true"))
				{
					Toast.makeText(getApplicationContext(), voucherInfo.voucherMsg, Toast.LENGTH_LONG).show();
					
					Intent returnIntent = new Intent();
					// The unparsed JSON string is returned, so the caller receives the server's
					// full reply, not only the fields of VoucherInfo read here.
					returnIntent.putExtra("voucherInfo", result);
					setResult(RESULT_OK,returnIntent);
					finish();
					
				}
				else
				{
					Toast.makeText(getApplicationContext(), voucherInfo.voucherMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Calls cancel(true) so a request started by checkVoucher is asked to stop once the screen
		// is destroyed.
		if(_jsonParserVoucher != null)
			_jsonParserVoucher.cancel(true);
	}
}
