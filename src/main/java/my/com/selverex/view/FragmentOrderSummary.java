/*
 * Builds the order summary screen from the host activity's shared order: one row per add-on with a
 * subtotal and quantity, the shipping address and option, a discount row for product, shipping and
 * total, and the final amount with tax. Every method reads and writes parent._orderInfo, mainly
 * its voucherInfo and taxInfo. The tax request answers into GSTTaskListener, which reprices and
 * then asks for a free sign-up gift. The gift's voucher, or else the product's default discount,
 * goes to checkVoucher. Its VoucherTaskListener stores or clears the voucher and reprices again. A
 * voucher picked in InsertVoucher comes back through onActivityResult.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.GiftInfo;
import my.com.selverex.classes.application.ProductDiscountInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.AddOnInfo;
import my.com.selverex.classes.order.OrderInfo;
import my.com.selverex.classes.order.ShippingInfo;
import my.com.selverex.classes.order.ShippingOption;
import my.com.selverex.classes.order.TaxInfo;
import my.com.selverex.classes.order.VoucherInfo;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FragmentOrderSummary extends  Fragment {
	private LinearLayout layoutSummaryOrderSpec;
	private LinearLayout layoutSummaryShippingDetail;
	private LinearLayout layoutSummaryShippingOption;
	/**
	 * Amount cell of the product discount row. BindOrderSpec creates it in code, since it is not
	 * in the inflated layout, so it is null until that method has run; updateVoucherDiscount
	 * writes into it.
	 */
	private TextView txtProductDiscount;
	/**
	 * Amount cell of the shipping discount row created by BindShippingOption. BindVoucher treats a
	 * non-null value as the sign that both discount rows exist before it fills them.
	 */
	private TextView txtShippingDiscount;
	private TextView txtTotalDiscount;
	private TextView txtVoucherDesc;
	private TextView txtTotalAmount;
	private TextView txtTotalGST;
	private TextView lblGST;
	private Button btnAddVoucher;
	/**
	 * Host activity, cast in onCreateView, so the fragment must be hosted by FragmentOrderMaster
	 * or the cast throws ClassCastException. Its _orderInfo is the state shared by every method
	 * and listener here.
	 */
	FragmentOrderMaster parent;
	/**
	 * Request code passed to startActivityForResult for InsertVoucher and matched again in
	 * onActivityResult; both sides must use this same value.
	 */
	private static int RESULT_INSERT_VOUCHER = 7;
	/**
	 * Endpoint addresses, read from string resources in onCreateView; every request method depends
	 * on them being set first.
	 */
	private String URL_GET_CURRENT_DISCOUNT;
	private String URL_GET_VOUCHER;
	private String URL_GET_VOUCHER_COMPONENT;
	private String URL_GET_GST;
	private String URL_GET_FREESIGNUPGIFT;
	/** The voucher code of the product's default discount, once it has been looked up. */
	private String defaultVoucherCode;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The fields are looked up before any Bind method runs, because those methods write
		// straight into them.
		View v = inflater.inflate(R.layout.fragment_order_summary, container, false);
		layoutSummaryOrderSpec = (LinearLayout)v.findViewById(R.id.layoutSummaryOrderSpec);         
		layoutSummaryShippingDetail = (LinearLayout)v.findViewById(R.id.layoutSummaryShippingDetail);        
		layoutSummaryShippingOption = (LinearLayout)v.findViewById(R.id.layoutSummaryShippingOption);		
		txtTotalAmount = (TextView)v.findViewById(R.id.txtTotalAmount);
		txtTotalDiscount = (TextView)v.findViewById(R.id.txtTotalDiscount);
		txtVoucherDesc =  (TextView)v.findViewById(R.id.txtVoucherDesc);
		txtTotalGST = (TextView)v.findViewById(R.id.txtTotalGST);
		lblGST = (TextView)v.findViewById(R.id.lblGST);
		btnAddVoucher = (Button)v.findViewById(R.id.btnAddVoucher);
		parent = (FragmentOrderMaster)getActivity(); 
		URL_GET_CURRENT_DISCOUNT = getString(R.string.URL_GET_CURRENT_DISCOUNT_PAGECOUNT);
		URL_GET_VOUCHER = getString(R.string.URL_GET_VOUCHER);
		URL_GET_VOUCHER_COMPONENT = getString(R.string.URL_GET_VOUCHER_COMPONENT);
		URL_GET_GST = getString(R.string.URL_GET_GST);
		URL_GET_FREESIGNUPGIFT = getString(R.string.URL_GET_FREESIGNUPGIFT);
		// Order matters: BindOrderSpec creates txtProductDiscount and BindShippingOption creates
		// txtShippingDiscount, so only the BindVoucher call made from BindShippingOption finds
		// both rows. At that first point BindPrice has no taxInfo yet, so the tax row starts
		// blank.
		BindOrderSpec();	
		BindShippingDetail();
		BindShippingOption();	
		BindPrice();
		BindVoucherButton();
		// Starts the asynchronous tax request; its answer reprices the screen and then starts the
		// sign-up gift and voucher chain.
		getGSTDetail();
		return v;
	}
	
	
	//Bind Order Specification
	private void BindOrderSpec(){
		// Rebuilds the product section: one row per add-on, a subtotal row, a quantity label and
		// an empty discount row.
		ArrayList<AddOnInfo> data = parent._orderInfo.addOnInfo;		
		// Clearing first keeps rows from being duplicated when onHiddenChanged rebinds the
		// section.
		layoutSummaryOrderSpec.removeAllViews();
		Double subTotal = 0.0;
		for(int i= 0;i<data.size();i++){
			View convertView = getActivity().getLayoutInflater().inflate(R.layout.order_summary_item, null);			
			TextView txtDescription = (TextView)convertView.findViewById(R.id.txtDescripton);
			TextView txtAmount = (TextView)convertView.findViewById(R.id.txtAmount); 	
			txtDescription.setTextColor(getResources().getColor(R.color.text_black));
			txtAmount.setTextColor(getResources().getColor(R.color.text_black));
			// The description shows the add-on's section description and its name on the next
			// line; the amount is its totalPrice.
			txtDescription.setText(data.get(i).sectiondesc +" : " + System.getProperty("line.separator") + data.get(i).name);			
			txtAmount.setText(Utils.currencyDoubleDecimal(data.get(i).totalPrice)); 
			// Sums each add-on's totalPrice, e.g. add-ons of 20.00 and 15.50 give a Sub Total of
			// 35.50. The subtotal is only displayed; BindPrice works from orderInfo.productPrice.
			subTotal = subTotal + data.get(i).totalPrice; 
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);	    
			layoutParams.bottomMargin = 30;
			convertView.setLayoutParams(layoutParams);
			layoutSummaryOrderSpec.addView(convertView);
		}
		
		View subTotalView = getActivity().getLayoutInflater().inflate(R.layout.order_summary_item, null);			
		TextView txtDescription = (TextView)subTotalView.findViewById(R.id.txtDescripton);
		TextView txtAmount = (TextView)subTotalView.findViewById(R.id.txtAmount); 	
		txtDescription.setTextColor(getResources().getColor(R.color.text_black));
		txtAmount.setTextColor(getResources().getColor(R.color.text_black));
		txtDescription.setText("Sub Total :");
		txtAmount.setText(Utils.currencyDoubleDecimal(subTotal));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);	    
		layoutParams.bottomMargin = 30;
		subTotalView.setLayoutParams(layoutParams);
		layoutSummaryOrderSpec.addView(subTotalView);
		
		
		// layoutParams1 is reused below for the discount row, so both get the same bottom margin
		// of 20.
		TextView lblQuantity = new TextView(getActivity());		
		lblQuantity.setTextColor(getResources().getColor(R.color.text_black));
		lblQuantity.setText("Quantity : " + parent._orderInfo.orderQuantity + " unit");
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);	    
			layoutParams1.bottomMargin = 20;
			lblQuantity.setLayoutParams(layoutParams1);
			layoutSummaryOrderSpec.addView(lblQuantity);
		
		
		View discountView = getActivity().getLayoutInflater().inflate(R.layout.order_summary_item, null);			
		TextView txtDescription1 = (TextView)discountView.findViewById(R.id.txtDescripton);
		// The amount cell is kept in a field so updateVoucherDiscount can later replace the
		// placeholder text with the voucher's product discount.
		txtProductDiscount = (TextView)discountView.findViewById(R.id.txtAmount); 	
		txtProductDiscount.setTextColor(getResources().getColor(R.color.text_black));
		txtDescription1.setTextColor(getResources().getColor(R.color.text_black));
		txtDescription1.setText("Discount : ");
		txtProductDiscount.setText("0.0");
		discountView.setLayoutParams(layoutParams1);
		layoutSummaryOrderSpec.addView(discountView);
		
		// A stored voucher is checked again with the server against the current order, rather than
		// being trusted as is (BindVoucher waits until the shipping discount row exists).
		BindVoucher();
		
	}


	//Shipping Detail
	private void BindShippingDetail(){
		// Shows the receiver's address as one multi-line text view, replacing whatever this
		// section held before.
		TextView txtShippingDetail = new TextView(getActivity());
		String description = null;
		ShippingInfo shippingInfo = parent._orderInfo.shippingInfo;
		String name = shippingInfo.receiver;
		String address = shippingInfo.address1 + " " + shippingInfo.address2;
		String postcode = shippingInfo.postcode;
		String city = shippingInfo.city;
		String state = shippingInfo.state;
		String country = shippingInfo.country;
		String county = shippingInfo.county;
		
		
		
		// Joins receiver, both address lines separated by a space, postcode and city, state,
		// county and country, adding a line separator after a part when the condition beside it
		// holds.
		description  = name
			+ (name != null && name != ""  ? System.getProperty("line.separator") : "") 
			+ address
			+ (address != null && address != ""  ? System.getProperty("line.separator") : "")
			+ postcode + " " + city
			+ (city != null && postcode != ""  ? System.getProperty("line.separator") : "") 
			+ state
			+ (state != null && state != ""  ? System.getProperty("line.separator") : "") 
			+ county
			+ (county != null && county != ""  ? System.getProperty("line.separator") : "") 
			+ country
			+ (country != null && country != "" ? System.getProperty("line.separator") : "");
		txtShippingDetail.setText(description);
		txtShippingDetail.setTextColor(getResources().getColor(R.color.text_black));
		layoutSummaryShippingDetail.removeAllViews();
		layoutSummaryShippingDetail.addView(txtShippingDetail);
		
	}

	
	//Shipping Option
	private void BindShippingOption(){
		// Shows the chosen shipping option with its RateSell charge, followed by a shipping
		// discount row.
		ShippingOption option = parent._orderInfo.shippingOption;
		layoutSummaryShippingOption.removeAllViews();
		View shippingOptionView = getActivity().getLayoutInflater().inflate(R.layout.order_summary_item, null);			
		TextView txtShippingOption = (TextView)shippingOptionView.findViewById(R.id.txtDescripton);
		
		TextView txtShippingOptionCharges = (TextView)shippingOptionView.findViewById(R.id.txtAmount); 	
		txtShippingOption.setTextColor(getResources().getColor(R.color.text_black));
		txtShippingOptionCharges.setTextColor(getResources().getColor(R.color.text_black));
		txtShippingOption.setText(option.name);
		// RateSell is also the shipping figure BindPrice subtracts the shipping discount from.
		txtShippingOptionCharges.setText(Utils.currencyDoubleDecimal(option.RateSell));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);	    
		layoutParams.bottomMargin = 30;
		shippingOptionView.setLayoutParams(layoutParams);
		layoutSummaryShippingOption.addView(shippingOptionView);
		
		View discountView = getActivity().getLayoutInflater().inflate(R.layout.order_summary_item, null);			
		TextView txtDescription = (TextView)discountView.findViewById(R.id.txtDescripton);
		// Kept in a field; once it is set, BindVoucher is allowed to fill the discount rows.
		txtShippingDiscount = (TextView)discountView.findViewById(R.id.txtAmount); 
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);	    
				layoutParams1.bottomMargin = 20;
				discountView.setLayoutParams(layoutParams1);
		txtDescription.setText("Discount : ");
		txtShippingDiscount.setText("0.00");
		txtShippingDiscount.setTextColor(getResources().getColor(R.color.text_black));
		
		txtDescription.setTextColor(getResources().getColor(R.color.text_black));
		layoutSummaryShippingOption.addView(discountView);
		
		// Both discount rows exist now, so a stored voucher can be shown and sent for checking.
		BindVoucher();
	}
	
	//Total Price
	private void BindPrice(){
		// Recomputes the total from the shared order: applies the voucher discount to its section,
		// adds tax when taxInfo is loaded, and reports the three discounts back to the host.
		OrderInfo orderInfo = parent._orderInfo;
		VoucherInfo voucherInfo = orderInfo.voucherInfo;
		ShippingOption shippingOption = orderInfo.shippingOption;
		
		double productDiscount = 0.0;
		double shippingDiscount = 0.0;
		double totalDiscount = 0.0;
		double totalAmount = 0.0;
		double totalGST = 0.0;
		
		// The section picks which price the discount is taken from. A section other than product,
		// shipping or total, or no voucher at all, leaves all three discounts at zero.
		if(voucherInfo != null){
			//For Product Only
			if(voucherInfo.discountsection.toLowerCase().equalsIgnoreCase("product")){
				productDiscount = getDiscountValue(orderInfo.productPrice,voucherInfo.discounttype ,voucherInfo.discountvalue);			
			//For Shipping Only
			}else if(voucherInfo.discountsection.toLowerCase().equalsIgnoreCase("shipping")){
				// The shipping discount is based on orderInfo.shippingPrice, while the price it is
				// subtracted from below is shippingOption.RateSell.
				shippingDiscount = getDiscountValue(orderInfo.shippingPrice,voucherInfo.discounttype ,voucherInfo.discountvalue);
				
			//For Product & Shipping
			}else if(voucherInfo.discountsection.toLowerCase().equalsIgnoreCase("total")){
				totalDiscount = getDiscountValue( (orderInfo.productPrice + orderInfo.shippingPrice),voucherInfo.discounttype ,voucherInfo.discountvalue);
			}
		}
		
		double productPrice = 0.0;
		productPrice = orderInfo.productPrice - productDiscount;
		
		
		double shippingPrice = 0.0;
		// Example: productPrice 100, RateSell 10 and a product voucher of type value 15 give 85 +
		// 10 = 95 before tax.
		shippingPrice = shippingOption.RateSell - shippingDiscount;		
		
		//Product Price + Shipping Price - Total Discount  
		totalAmount = productPrice + shippingPrice - totalDiscount;	
		
		// BindGST has to run before totalTax is read, because it writes productTax, shippingTax
		// and totalTax into the shared taxInfo. taxInfo arrives asynchronously from the tax
		// request, so until its answer calls BindPrice again the tax row stays blank and nothing is
		// added.
		if(parent._orderInfo.taxInfo != null && parent._orderInfo.taxInfo.producttaxcode != null ){
			
			//GST Calculation
			BindGST(productPrice,shippingPrice,totalAmount,totalDiscount);

			
			//Total GST
			totalGST = parent._orderInfo.taxInfo.totalTax;
				
			// The label is the product tax name with "en " removed, then the product rate in
			// brackets.
			lblGST.setText(parent._orderInfo.taxInfo.producttaxname.replace("en ", "")
					+ " " +  "(" + parent._orderInfo.taxInfo.producttaxrate + "%)");
			
			txtTotalGST.setText(Utils.currencyDoubleDecimal(totalGST));							
			
		}else{			
			lblGST.setText("");
			txtTotalGST.setText("");
		}
		
		//Final Amount = (Product Price + shipping Price - Total Discount) + Total GST
		totalAmount = totalAmount + totalGST;		
		// The displayed total includes totalGST, which stays 0 when no tax info is loaded. The
		// three discounts are then passed to the host's setDiscountInfo.
		txtTotalAmount.setText(Utils.currencyDoubleDecimal(totalAmount));
		
		//Set Discount Info
		parent.setDiscountInfo(productDiscount, shippingDiscount, totalDiscount);
		
	}
	
	
	//Bind Voucher
	private void BindVoucher(){
		// Shows the stored voucher at once and also sends it for an asynchronous server check. A
		// refused voucher is cleared when that answer arrives.
		VoucherInfo voucherInfo = parent._orderInfo.voucherInfo;
		if(voucherInfo != null && txtShippingDiscount != null){
			checkVoucher(voucherInfo.code);
			updateVoucherDiscount();
			btnAddVoucher.setText("Replace Voucher");
		}
	}
	
	
	
	//Voucher Button
	private void BindVoucherButton(){
		//Open Insert Voucher
		btnAddVoucher.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Packs the current order into extras for InsertVoucher, so it can check a code
				// against this exact order.
				Bundle data = new Bundle();
				
				//Order Info
				Intent insertVoucherActivity = new Intent(getActivity(),InsertVoucher.class);
				OrderInfo orderInfo = parent._orderInfo;
				
				String paperCode = "";	
				String coverCode = "";	
				String allComponentCode = "";
				
				//Addon Code
				ArrayList<AddOnInfo> addOnData = parent._orderInfo.addOnInfo;
				// When several add-ons share a section code, the last cover and last paper code
				// win. allComponentCode joins every add-on code, each followed by "^", e.g. codes
				// A and B give "A^B^".
				for(int i= 0;i<addOnData.size();i++){
					if(addOnData.get(i).sectioncode.toLowerCase().equalsIgnoreCase("cover")){
						coverCode = addOnData.get(i).code;
					}else if(addOnData.get(i).sectioncode.toLowerCase().equalsIgnoreCase("paper")){
						paperCode = addOnData.get(i).code;
					}
					allComponentCode = allComponentCode + addOnData.get(i).code + "^";
				}
				
				// itemunitsell is the product price plus the shipping price, sent as text.
				Double itemUnitSell =  orderInfo.productPrice + orderInfo.shippingPrice;
				String shippingMethodCode = parent._orderInfo.shippingOption.code;
				Double shippingPrice = orderInfo.shippingPrice;
				String shippingcustomercountrycode = parent._orderInfo.shippingInfo.countryCode;				
				
				data.putString("productCategoryCode", parent.productCategoryCode);
				data.putString("productCode", parent.productCode);
				data.putString("coverCode", coverCode);
				data.putString("paperCode", paperCode);
				data.putInt("quantity", orderInfo.orderQuantity);
				data.putInt("pageCount",parent.pageCount);
				data.putString("itemunitsell", itemUnitSell.toString());
				data.putString("shippingMethodCode", shippingMethodCode);
				data.putString("shippingPrice", shippingPrice.toString());
				data.putString("shippingcustomercountrycode", shippingcustomercountrycode);
				data.putString("allComponentCode", allComponentCode);
				insertVoucherActivity.putExtras(data);
				// The chosen voucher comes back to onActivityResult under this request code.
				startActivityForResult(insertVoucherActivity, RESULT_INSERT_VOUCHER);
				
			}
		});
		
		
	}
	
	//Get Default Voucher
	private void BindDefaultVoucher(){
		
		// Asks the server for the current default discount of this product, group and page count;
		// ProductDiscountTaskListener receives the answer.
		BrandingInfo brandingInfo = new BrandingInfo(getActivity());
		brandingInfo.get();
		String productCode = parent.productCode;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("productcode", productCode)); 
		params.add(new BasicNameValuePair("groupcode", brandingInfo.groupcode)); 
		params.add(new BasicNameValuePair("pagecount", parent.pageCount.toString())); 
		
		new HTTPJSONParser(params,new ProductDiscountTaskListener(),getActivity(),true)
		.execute(new String[]{URL_GET_CURRENT_DISCOUNT});

		
	}
	
	
	//Product Discount Task Listener
    public class ProductDiscountTaskListener implements HTTPJSONParser.TaskListener{		
		@Override
		public void onFinished(String result) {
			if(result != null){
				// The voucher code the answer carries is then checked against the order like any
				// other voucher.
				ProductDiscountInfo  productDiscountInfo =  new Gson().fromJson(result,new TypeToken<ProductDiscountInfo>(){}.getType());				
				if(productDiscountInfo != null){				
					if(productDiscountInfo .vouchercode != null){	
						// Recorded before the check, so VoucherTaskListener can tell when this
						// same code is refused and not request the default discount again in a
						// loop.
						defaultVoucherCode = productDiscountInfo.vouchercode;
						checkVoucher(productDiscountInfo.vouchercode);
					}
				}
				
			}
		}
	}

    
    /**
     * Writes productTax, shippingTax and totalTax into the shared taxInfo. Without a total-section
     * discount, each tax comes from the price already reduced by its own discount, and totalTax is
     * their sum.
     */
    private void BindGST(double productPrice,double shippingPrice,double totalAmount,double totalDiscount){
    	if(totalDiscount == 0.0){
			parent._orderInfo.taxInfo.productTax = Utils.roundTwoDecimals(
					productPrice * (parent._orderInfo.taxInfo.producttaxrate / 100));	
			parent._orderInfo.taxInfo.shippingTax = Utils.roundTwoDecimals(
					shippingPrice * (parent._orderInfo.taxInfo.shippingtaxrate/ 100));
			parent._orderInfo.taxInfo.totalTax = parent._orderInfo.taxInfo.productTax  + parent._orderInfo.taxInfo.shippingTax;
		}else{
			// With a total discount, productTax and shippingTax use the undiscounted prices.
			// totalTax scales the combined tax by the discounted share, e.g. product 100, shipping
			// 10, both at rate 6, totalAmount 99: (600 + 60) / 100 × 99 / 110 = 5.94.
			OrderInfo orderInfo = parent._orderInfo;
			parent._orderInfo.taxInfo.productTax = Utils.roundTwoDecimals(
					orderInfo.productPrice * (parent._orderInfo.taxInfo.producttaxrate / 100));
			parent._orderInfo.taxInfo.shippingTax = Utils.roundTwoDecimals(
					orderInfo.shippingOption.RateSell * (parent._orderInfo.taxInfo.shippingtaxrate/ 100));
			// Each part of the discounted total is taxed at its own rate, in the share it holds.
			parent._orderInfo.taxInfo.totalTax = Utils.roundTwoDecimals(
					(productPrice * parent._orderInfo.taxInfo.producttaxrate + shippingPrice * parent._orderInfo.taxInfo.shippingtaxrate) / 100
					* totalAmount / (productPrice + shippingPrice));			
		}
    }
		
	
	
	//Update Voucher Discount In Summary Page
	private void updateVoucherDiscount(){
		// Rewrites the voucher description and the three discount cells from the stored voucher,
		// so it needs the rows from BindOrderSpec and BindShippingOption. With no voucher, it
		// resets every cell to 0.00 and the button to "Add Voucher".
		VoucherInfo voucherInfo = ((FragmentOrderMaster) getActivity())._orderInfo.voucherInfo;
		OrderInfo orderInfo = ((FragmentOrderMaster) getActivity())._orderInfo;
		if(voucherInfo != null){			
			txtVoucherDesc.setText(voucherInfo.code + System.getProperty("line.separator") + " "
		    					   + "(" + voucherInfo.name + ")");
		    
			//For Product Only
			if(voucherInfo.discountsection.toLowerCase().equalsIgnoreCase("product")){
				// The cell for the voucher's section shows the amount with a leading "- ", e.g. a
				// value voucher of 15 on productPrice 100 shows "- " plus 15 formatted; the other
				// two cells show 0.00.
				Double discountValue = getDiscountValue(orderInfo.productPrice,voucherInfo.discounttype ,voucherInfo.discountvalue);
				String discountText ="- " + Utils.currencyDoubleDecimal(discountValue);
				txtProductDiscount.setText(discountText);
				txtShippingDiscount.setText("0.00");
				txtTotalDiscount.setText("0.00");
				
			//For Shipping Only
			}else if(voucherInfo.discountsection.toLowerCase().equalsIgnoreCase("shipping")){
				Double discountValue = getDiscountValue(orderInfo.shippingPrice,voucherInfo.discounttype ,voucherInfo.discountvalue);
				String discountText = "- " + Utils.currencyDoubleDecimal(discountValue);
				txtShippingDiscount.setText(discountText);
				txtProductDiscount.setText("0.00");
				txtTotalDiscount.setText("0.00");
				
			//For Product & Shipping
			}else if(voucherInfo.discountsection.toLowerCase().equalsIgnoreCase("total")){
				Double discountValue = getDiscountValue( (orderInfo.productPrice + orderInfo.shippingPrice),voucherInfo.discounttype ,voucherInfo.discountvalue);
				String discountText ="- " + Utils.currencyDoubleDecimal(discountValue);
				txtTotalDiscount.setText(discountText);
				txtProductDiscount.setText("0.00");
				txtShippingDiscount.setText("0.00");
			}						
		
			btnAddVoucher.setText("Replace Voucher");
		}else{
			txtVoucherDesc.setText("");
			txtProductDiscount.setText("0.00");
			txtShippingDiscount.setText("0.00");
			txtTotalDiscount.setText("0.00");
			btnAddVoucher.setText("Add Voucher");
		
		}
		
	}

	
	//Call App API get GST Percentage based on country
	private void getGSTDetail(){		
		// Sends billing country and state from the stored user, shipping country and state from
		// the order, the branding group and the user id to the tax endpoint.
		UserInfo userInfo = new  UserInfo(getActivity());
		userInfo.get();
		
		BrandingInfo brandingInfo = new BrandingInfo(getActivity());
		brandingInfo.get();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("BillingCountryCode", userInfo.countrycode)); 
		params.add(new BasicNameValuePair("BillingState", userInfo.state)); 
		params.add(new BasicNameValuePair("ShippingCountryCode", parent._orderInfo.shippingInfo.countryCode)); 
		params.add(new BasicNameValuePair("ShippingState", parent._orderInfo.shippingInfo.state)); 
		params.add(new BasicNameValuePair("GroupCode", brandingInfo.groupcode)); 
		params.add(new BasicNameValuePair("userid", userInfo.id + "")); 
		
		
		// GSTTaskListener replaces taxInfo with the answer and reprices.
		new HTTPJSONParser(params,new GSTTaskListener(),getActivity(),true)
		.execute(new String[]{URL_GET_GST});
		
	}
	
	//Check Voucher based on Order Info
	private void checkVoucher(String voucherCode){
		// Sends the voucher code along with the full order description to the server, which
		// decides whether the voucher applies. The answer goes to VoucherTaskListener.
		if(voucherCode != ""){
			String paperCode = "";
			String coverCode = "";
			String allComponentCode = "";
			
			// Cover, paper and component codes are gathered the same way as in the voucher
			// button's click handler.
			ArrayList<AddOnInfo> data = parent._orderInfo.addOnInfo;
			UserInfo userInfo = new  UserInfo(getActivity());
			userInfo.get();			
			BrandingInfo brandingInfo = new BrandingInfo(getActivity());
			brandingInfo.get();
			
					
			//Addon Code
			for(int i= 0;i<data.size();i++){
				if(data.get(i).sectioncode.toLowerCase().equalsIgnoreCase("cover")){
					coverCode = data.get(i).code;
				}else if(data.get(i).sectioncode.toLowerCase().equalsIgnoreCase("paper")){
					paperCode = data.get(i).code;
				}
				allComponentCode = allComponentCode + data.get(i).code + "^";
			}
			
			Double itemUnitSell =  parent._orderInfo.productPrice + parent._orderInfo.shippingPrice;
			String shippingMethodCode = parent._orderInfo.shippingOption.code;
			Double shippingPrice = parent._orderInfo.shippingPrice;
			String shippingcustomercountrycode = parent._orderInfo.shippingInfo.countryCode;
		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("vouchercode", voucherCode)); 
			params.add(new BasicNameValuePair("productcategorycode", parent.productCategoryCode)); 
			params.add(new BasicNameValuePair("productcode", parent.productCode)); 
			params.add(new BasicNameValuePair("covercode", coverCode)); 
			params.add(new BasicNameValuePair("papercode", paperCode)); 
			params.add(new BasicNameValuePair("pagecount", parent.pageCount.toString())); 
			params.add(new BasicNameValuePair("qty", parent._orderInfo.orderQuantity.toString())); 
			params.add(new BasicNameValuePair("itemunitsell", itemUnitSell.toString())); 
			params.add(new BasicNameValuePair("groupcode", brandingInfo.groupcode)); 
			params.add(new BasicNameValuePair("memberid", userInfo.id.toString())); 	
			params.add(new BasicNameValuePair("shippingMethodCode", shippingMethodCode)); 
			params.add(new BasicNameValuePair("shippingPrice", shippingPrice.toString())); 
			params.add(new BasicNameValuePair("shippingcustomercountrycode", shippingcustomercountrycode)); 
			params.add(new BasicNameValuePair("allComponentCode", allComponentCode)); 
								
			// The listener keeps the code it checked, so a refusal can be compared with
			// defaultVoucherCode.
			new HTTPJSONParser(params,new VoucherTaskListener(voucherCode),getActivity(),true)
			.execute(new String[]{URL_GET_VOUCHER_COMPONENT});
		
		}
	}
	

	//Check Voucher Task Listener
    public class VoucherTaskListener implements HTTPJSONParser.TaskListener{		
		/**
		 * The code this check was sent for, not the code in the answer.
		 */
		private final String voucherCode;

		public VoucherTaskListener(String voucherCode){
			this.voucherCode = voucherCode;
		}

		/**
		 * A voucher is stored only when voucherstatus is "true", in any case. Otherwise the stored
		 * voucher is cleared, the totals are recomputed without it, and the default product
		 * discount is requested, unless the refused voucher is that default's own. A response with
		 * no status changes nothing.
		 */
		@Override
		public void onFinished(String result) {
			if(result != null){
				// The answer is parsed as a VoucherInfo; its voucherstatus decides whether it
				// replaces the stored voucher.
				VoucherInfo  voucherInfo =  new Gson().fromJson(result,new TypeToken<VoucherInfo>(){}.getType());				
				if(voucherInfo != null && voucherInfo.voucherstatus != null){				
					if(voucherInfo.voucherstatus.toLowerCase().equalsIgnoreCase("true")){						
						((FragmentOrderMaster)getActivity())._orderInfo.voucherInfo = voucherInfo;
						updateVoucherDiscount();
						BindPrice();
					}else{
						((FragmentOrderMaster)getActivity())._orderInfo.voucherInfo = null;
						updateVoucherDiscount();
						BindPrice();
						// The default product discount is only looked up after the voucher has
						// been rejected, and not again when it is the default one that was rejected.
						if(defaultVoucherCode == null || !defaultVoucherCode.equalsIgnoreCase(voucherCode))
							BindDefaultVoucher();
					}
				}
				
			}
		}
	}	
  
  //Get GST Task Listener
  public class GSTTaskListener implements HTTPJSONParser.TaskListener{

	@Override
	public void onFinished(String result) {
		// A null or unparsable answer leaves taxInfo without a producttaxcode or null, and
		// BindPrice then blanks the tax row.
		Type taxInfoType = new TypeToken<TaxInfo>() {}.getType();
		parent._orderInfo.taxInfo = new Gson().fromJson(result, taxInfoType);		
		BindPrice();
		// The sign-up gift lookup starts only after the tax answer, so every voucher found later
		// is priced with tax included.
		BindSignUpVoucher();					
	}
	
  }

   //Free Sign Up Gift Task Listener
  public class FreeSignUpGiftTaskListener implements HTTPJSONParser.TaskListener{		
		@Override
		public void onFinished(String result) {
			// The literal text "null", or no answer at all, means there is no gift, so the default
			// product discount is tried instead.
			if(result != null && !result.equalsIgnoreCase("null")){
				// A gift that parses to null makes reading vouchercode throw, and the catch below
				// then ends the chain without trying the default discount.
				GiftInfo giftInfo =  new Gson().fromJson(result,new TypeToken<GiftInfo>(){}.getType());	
				// Any exception from the check is dropped, so the screen keeps its current
				// voucher.
				try{
					checkVoucher(giftInfo.vouchercode);			
				}catch(Exception e){
					
				}
			}else{				
				BindDefaultVoucher();
			}

		}
	}
  
  //Get Voucher Discount Value
  private Double getDiscountValue(Double targetValue,String formulaDiscountType, Double formulaDiscountValue){
	  // Returns the amount to take off targetValue, never more than targetValue itself.
	  Double targetPriceDiscountFormula = 0.0;
		// Type "value" (any case) is a fixed amount, e.g. 50 off a target of 40 gives 40. Any
		// other type is read as a percentage.
		if(formulaDiscountType.toLowerCase().equalsIgnoreCase("value")){
			//Check Discount Value is > than Target Price Value
			if(formulaDiscountValue > targetValue  ){
				targetPriceDiscountFormula = targetValue;
			}else{
				targetPriceDiscountFormula = formulaDiscountValue;
			}
		}else{
			//Check Discount Value is > than Target Price Value
			Double percentDiscount = (formulaDiscountValue/100) * targetValue; 
			// Percent example: 10 on a target of 40 gives 4, and 150 on 40 gives 60, which is
			// capped at 40.
			if(percentDiscount > targetValue ){
				targetPriceDiscountFormula = targetValue;
			}else{
				targetPriceDiscountFormula = (formulaDiscountValue /100 ) * targetValue;
			}
		}
	  return targetPriceDiscountFormula;
  }
  
  public Boolean checking(){
	// Checks the stored voucher's quantity limits against the order quantity, showing a toast and
	// returning false on the first failure. maximumqty and minimumqty must parse as integers
	// whenever a voucher is stored, or parseInt throws.
	VoucherInfo voucherInfo = ((FragmentOrderMaster) getActivity())._orderInfo.voucherInfo;
	OrderInfo orderInfo = ((FragmentOrderMaster) getActivity())._orderInfo;
	
		// A locked quantity requires exactly maximumqty, e.g. maximumqty "5" with an order
		// quantity of 3 fails here.
		if(voucherInfo != null && voucherInfo.lockqty
				  .toLowerCase()
				  .equalsIgnoreCase("true")){
	  	if(Integer.parseInt(voucherInfo.maximumqty) != orderInfo.orderQuantity){
			Toast.makeText(getActivity(), "The voucher must applied to " + voucherInfo.maximumqty  + "quantity."
					, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	if(voucherInfo != null){
		// Every voucher also needs minimumqty ≤ quantity ≤ maximumqty.
		if(Integer.parseInt(voucherInfo.maximumqty) < orderInfo.orderQuantity){
			Toast.makeText(getActivity(), "The voucher only can applied for max " + voucherInfo.maximumqty  + "quantity."
					, Toast.LENGTH_LONG).show();
			return false;
		}
		if(Integer.parseInt(voucherInfo.minimumqty) > orderInfo.orderQuantity){
			Toast.makeText(getActivity(), "The voucher only can applied for min " + voucherInfo.minimumqty  + "quantity."
					, Toast.LENGTH_LONG).show();
			return false;
				
		}
	}
	// No voucher means nothing to check, so the order passes.
	return true;
}
      
  @Override
  public void onActivityResult(int requestCode , int resultCode,   Intent data){
  	// Only a successful InsertVoucher result that carries data is applied; cancelling keeps the
  	// current voucher.
  	super.onActivityResult(requestCode, resultCode, data);
  	// The returned voucher is stored and priced directly, without another server check.
  	if(requestCode == RESULT_INSERT_VOUCHER  && resultCode == Activity.RESULT_OK && data != null){
  		// The voucher arrives as JSON text in the "voucherInfo" extra.
  		String voucherLookupStr = data.getStringExtra("voucherInfo");      	 
          VoucherInfo voucherInfo = new Gson().fromJson(voucherLookupStr, new TypeToken<VoucherInfo>(){}.getType());
    	
  		((FragmentOrderMaster)getActivity())._orderInfo.voucherInfo = voucherInfo;
  		
  		//Update Voucher In UI
    	updateVoucherDiscount();
    	
    	//Update Price
    	BindPrice();
    	  
  	}
  }
  
  
  @Override
  public void onHiddenChanged(boolean hidden) {
      super.onHiddenChanged(hidden);


      // When the fragment is shown again, the order may have changed, so the summary is rebuilt.
      // Because txtShippingDiscount is already set, both BindOrderSpec and BindShippingOption send
      // the stored voucher for checking. The earlier taxInfo is reused, since no new tax request
      // is made.
      if (!hidden) {
          BindOrderSpec();	
  			BindShippingDetail();
  			BindShippingOption();	
  			BindPrice();         
      }
  }
  
  
  //Get Signup Voucher
  private void BindSignUpVoucher(){
	  
	  // Asks for a free sign-up gift for the stored user's id; FreeSignUpGiftTaskListener checks
	  // the gift's voucher or falls back to the default discount.
	  UserInfo userInfo = new UserInfo(getActivity());
	  userInfo.get();
	  List<NameValuePair> params = new ArrayList<NameValuePair>();
	  params.add(new BasicNameValuePair("userid", userInfo.id.toString())); 
	  
	  // Without a connection, no request is sent, so neither the gift nor the default discount is
	  // looked up.
	  if(Utils.isConnectedToInternet(getActivity())){
		  new HTTPJSONParser(params,new FreeSignUpGiftTaskListener(),getActivity(),false)
		  .execute(new String[]{URL_GET_FREESIGNUPGIFT});
	  }
  }
  
}
