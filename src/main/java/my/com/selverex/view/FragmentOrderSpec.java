/*
 * Builds the order-specification screen for one product. On view creation it sends two HTTP
 * requests: one for the product's add-on sections and one for a payment voucher message. When the
 * sections arrive, OrderSpecTaskListener parses them into listAddon, prices them for quantity 1,
 * logs an added-to-cart event, and then BindList draws a titled radio group per section and fills
 * the quantity spinner. Picking a quantity reprices every option through calculatePrice, which
 * writes the totals back into the shared listAddon entries and passes the Pricing to the host.
 * Every callback casts getActivity() to FragmentOrderMaster, so the host activity must be of that
 * type.
 */
package my.com.selverex.view;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.StringInfo;
import my.com.selverex.classes.order.AddOnInfo;
import my.com.selverex.classes.order.AddOnInfoList;
import my.com.selverex.classes.order.Pricing;
import my.com.selverex.util.DownloadCache;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.HTTPJSONParser.TaskListener;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FragmentOrderSpec extends Fragment {
	private String URL_GET_ORDER_SPEC;
	private String URL_GET_CONFIG_VALUE;
	private HTTPJSONParser _jsonParser;
	private HTTPJSONParser _jsonParserString;
	/**
	 * Sections parsed from the order-spec response, null until OrderSpecTaskListener succeeds;
	 * calculatePrice writes totalPrice, unitPrice and totalWeight into its option objects.
	 */
	private List<AddOnInfoList> listAddon;
	private Spinner spinnerQuantity;
	/**
	 * Total rebuilt by each calculatePrice call; it becomes the value of the added-to-cart event.
	 */
	private Double pPrice;
	private Integer pageCount;
	private LinearLayout layoutOrderSpec;
	private BrandingInfo _brandinginfo;
	private TextView txtValue;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_order_spec, container, false);
		// Bundle.getInt gives 0 when the key is absent, and that 0 then flows into paper prices
		// and weights.
		pageCount = getArguments().getInt("pageCount");
		URL_GET_ORDER_SPEC = getString(R.string.URL_GET_ORDER_SPEC);
		URL_GET_CONFIG_VALUE = getString(R.string.URL_GET_CONFIG_VALUE);
		layoutOrderSpec = (LinearLayout) view.findViewById(R.id.layoutOrderSpec);
		spinnerQuantity = (Spinner) view.findViewById(R.id.spinnerQuantity);
		txtValue = (TextView) view.findViewById(R.id.txtValue);
		// Both requests run asynchronously, so listAddon is still null when the spinner listener
		// below is attached.
		getData();
		getConfigValue();
		spinnerQuantity.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
				// Spinner items are the strings "1" to maxQty built by populateQuantity, so each
				// parses to its position plus one.
				final Integer quantity = Integer.parseInt(spinnerQuantity.getSelectedItem().toString());
				calculatePrice(quantity, listAddon);
				((FragmentOrderMaster) getActivity())._orderInfo.orderQuantity = quantity;
				((FragmentOrderMaster) getActivity()).setPriceWeight();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests cancellation of the order-spec task, allowing interruption if it is running.
		if (_jsonParser != null) {
			_jsonParser.cancel(true);
		}
	}

	/**
	 * The branding info is kept in a field because OrderSpecTaskListener later reads its currency
	 * code for the cart event.
	 */
	private void getData() {
		_brandinginfo = new BrandingInfo(getActivity());
		_brandinginfo.get();
		final List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("productcode", ((FragmentOrderMaster) getActivity()).productCode));
		nvp.add(new BasicNameValuePair("groupcode", _brandinginfo.groupcode));
		_jsonParser = new HTTPJSONParser(nvp, new OrderSpecTaskListener(), getActivity(), true);
		_jsonParser.execute(URL_GET_ORDER_SPEC);
	}

	/**
	 * Asks for the config entry coded "paymentvouchermsg"; ConfigTaskListener shows the returned
	 * text in txtValue.
	 */
	private void getConfigValue() {
		final List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("code", "paymentvouchermsg"));
		_jsonParserString = new HTTPJSONParser(nvp, new ConfigTaskListener(), getActivity(), true);
		_jsonParserString.execute(URL_GET_CONFIG_VALUE);
	}

	/**
	 * Runs only after calculatePrice(1, ...), because the option labels read the totalPrice values
	 * it filled in. The labels are not rebuilt when the quantity changes.
	 */
	private void BindList() {
		final BrandingInfo brandinginfo = new BrandingInfo(getActivity());
		brandinginfo.get();
		for (int i = 0; i < listAddon.size(); i++) {
			final String sectionDesc = listAddon.get(i).sectionDesc;

			// Only the section coded "product" gives the spinner its items, taking the range from
			// that section's maxqty.
			if (listAddon.get(i).sectioncode.equalsIgnoreCase("product")) {
				populateQuantity(listAddon.get(i).maxqty);
			}

			RadioGroup rdg = new RadioGroup(getActivity().getApplicationContext());
			TextView sectionTitle = new TextView(getActivity().getApplicationContext());
			View line_seperator = new View(getActivity().getApplicationContext());
			LinearLayout.LayoutParams paramsRG = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams paramTxt = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The separator is a full-width bar 2 pixels high.
			LinearLayout.LayoutParams paramLine = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
			sectionTitle.setLayoutParams(paramTxt);
			// This margin set after setLayoutParams still takes effect, because the view holds
			// this same params object.
			paramTxt.bottomMargin = 5;
			sectionTitle.setTypeface(null, Typeface.BOLD);
			sectionTitle.setTextColor(getResources().getColor(R.color.text_black));
			sectionTitle.setText(sectionDesc);
			paramLine.bottomMargin = 20;
			line_seperator.setLayoutParams(paramLine);
			line_seperator.setBackgroundColor(getResources().getColor(R.color.line_separator));
			paramsRG.bottomMargin = 80;
			rdg.setLayoutParams(paramsRG);

			layoutOrderSpec.addView(sectionTitle);
			layoutOrderSpec.addView(line_seperator);
			layoutOrderSpec.addView(rdg);
			// add radio buttons to radio group
			String labelRdoButton;
			final RadioButton[] optionButtons = new RadioButton[listAddon.get(i).collectionOpt.size()];

			for (int j = 0; j < listAddon.get(i).collectionOpt.size(); j++) {
				// In a section with several options, a positive total is shown as an extra charge.
				// For example, name "Matte", symbol "S" and total 4.5 give "Matte ( +S 4.50)",
				// while a zero total gives "Matte (S 0.00)". A single option always uses the plain
				// form.
				labelRdoButton = listAddon.get(i).collectionOpt.size() > 1 ?
						listAddon.get(i).collectionOpt.get(j).totalPrice > 0 ?
								listAddon.get(i).collectionOpt.get(j).name + " ( +" + brandinginfo.currencysymbol + " "+ String.format("%.2f", listAddon.get(i).collectionOpt.get(j).totalPrice) + ")" :
								listAddon.get(i).collectionOpt.get(j).name + " (" + brandinginfo.currencysymbol + " "+ String.format("%.2f", listAddon.get(i).collectionOpt.get(j).totalPrice) + ")" :
						listAddon.get(i).collectionOpt.get(j).name + " (" + brandinginfo.currencysymbol + " "+ String.format("%.2f", listAddon.get(i).collectionOpt.get(j).totalPrice) + ")";

				optionButtons[j] = new RadioButton(getActivity().getApplicationContext());
				optionButtons[j].setTextColor(getResources().getColor(R.color.text_black));
				optionButtons[j].setText(labelRdoButton);
				// The tag stores the option index, so the click listener can find the option
				// without capturing j.
				optionButtons[j].setTag(j);
				optionButtons[j].setButtonDrawable(R.drawable.radio_button_background);
				optionButtons[j].setPadding(15, 0, 0, 0);
				// Copied into a final local so the anonymous listener can reach the section index.
				final int addonIndex = i;
				optionButtons[j].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Integer index = (Integer) v.getTag();
						((FragmentOrderMaster) getActivity()).setOrderSpec(listAddon.get(addonIndex).collectionOpt.get(index).sectioncode,
								sectionDesc, listAddon.get(addonIndex).collectionOpt.get(index));
					}
				});

				rdg.addView(optionButtons[j]);

				// An option with a non-blank preview URL gets a right-aligned link placed in the
				// same radio group, directly after its button. Its image is fetched ahead through
				// DownloadCache.
				if (!listAddon.get(i).collectionOpt.get(j).PreviewURL.trim().isEmpty()) {
					// add preview text link when the option has a preview URL
					final TextView textView = new TextView(getActivity());
					textView.setTextColor(Color.BLUE);
					textView.setText("[" + listAddon.get(i).collectionOpt.get(j).previewdesc.trim() + "]");
					textView.setClickable(true);
					textView.setGravity(Gravity.RIGHT);
					final LinearLayout.LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params1.gravity = Gravity.RIGHT;
					textView.setLayoutParams(params1);

					// download preview image
					final String url = listAddon.get(i).collectionOpt.get(j).PreviewURL.trim();
					new DownloadCache(getActivity()).download(url);

					// onclick event for preview
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPreview(url);
						}
					});
					rdg.addView(textView);
				}

				final int index = j;
				// The first option is selected and reported to the host. Any later option whose
				// isdefault is "1" re-checks and reports again, so the last default in the list
				// wins.
				if (index == 0) {
					// select first radio button by default
					rdg.check(optionButtons[j].getId());
					((FragmentOrderMaster) getActivity()).setOrderSpec(listAddon.get(i).collectionOpt.get(index).sectioncode, sectionDesc,
							listAddon.get(i).collectionOpt.get(index));
				}

				if (listAddon.get(i).collectionOpt.get(j).isdefault.equals("1")) {
					rdg.check(optionButtons[j].getId());
					((FragmentOrderMaster) getActivity()).setOrderSpec(listAddon.get(i).collectionOpt.get(index).sectioncode, sectionDesc,
							listAddon.get(i).collectionOpt.get(index));
				}
			}

			// hide the radio button indicator when there is only one option
			if (listAddon.get(i).collectionOpt.size() < 2) {
				// With one option, child 0 is that option's button, because each button is added
				// before its preview link.
				final RadioButton onlyOption = (RadioButton) rdg.getChildAt(0);
				onlyOption.setButtonDrawable(R.drawable.transparent_pixel);
				onlyOption.setPadding(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Opens a title-less dialog whose image view DownloadCache binds to the given URL.
	 */
	private void showPreview(final String url) {
		// Preview Popup
		final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		final Dialog mDialog;
		final View popupView = layoutInflater.inflate(R.layout.preview_popup, null);
		final ImageView imgView = (ImageView) popupView.findViewById(R.id.imgPreview);
		new DownloadCache(getActivity()).bind(imgView, url);

		mDialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView, or the window rejects the feature
		// request.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(popupView);
		mDialog.show();
	}

	/**
	 * Works in two passes over the sections. Pass one finds the paper base price, meaning the
	 * price of the first option in a "paper" section. Pass two prices every option and folds that
	 * base into the product total. For example, if the first paper option costs 30 and another
	 * costs 42, each product option totals its own price plus 30, and the second paper option
	 * shows 42 - 30 = 12.
	 */
	private void calculatePrice(final Integer quantity, final List<AddOnInfoList> listAddons) {
		Double paperBasePrice = 0.0;
		final Pricing pricing = new Pricing();
		pPrice = 0.0;
		if (null != listAddons) {
			for (int i = 0; i < listAddons.size(); i++) {
				final String sectionCode = listAddons.get(i).sectioncode.toLowerCase();
				final List<AddOnInfo> lstOpt = listAddons.get(i).collectionOpt;
				for (int j = 0; j < lstOpt.size(); j++) {
					if (sectionCode.equalsIgnoreCase("paper")) {
						Integer pCount = 0;
						// For these two product codes the paper is priced on one page fewer than
						// pageCount.
						if (!((FragmentOrderMaster) getActivity()).productCode.equalsIgnoreCase("PCL0411P14") &&
								!((FragmentOrderMaster) getActivity()).productCode.equalsIgnoreCase("PCP0806P14")) {
							pCount = pageCount;
						} else {
							pCount = pageCount - 1;
						}
						Log.e("page_count", "" + pCount);

						pricing.getPaperPrice(lstOpt.get(j).price, quantity, pCount);
						paperBasePrice = pricing.paperPrice;
						// Leaves after the first paper option; if several sections are coded
						// "paper", the last one sets the base.
						break;
					}
				}
			}
		}

		if (null != listAddons) {
			for (int i = 0; i < listAddons.size(); i++) {
				Log.e("lssize", "" + listAddons.size());
				final String sectionCode = listAddons.get(i).sectioncode.toLowerCase();
				final List<AddOnInfo> lstOpt = listAddons.get(i).collectionOpt;
				for (int j = 0; j < lstOpt.size(); j++) {
					if (sectionCode.equalsIgnoreCase("product")) {
						pricing.getProductPrice(lstOpt.get(j).price, quantity);
						// Every option in the product section is added to pPrice, not only the
						// default one, and each includes the paper base.
						pPrice += pricing.productPrice + paperBasePrice;
						lstOpt.get(j).totalPrice = pricing.productPrice + paperBasePrice;
						lstOpt.get(j).unitPrice = pricing.productUnitPrice;
						lstOpt.get(j).totalWeight = lstOpt.get(j).weight * quantity;
					} else if (sectionCode.equalsIgnoreCase("paper")) {
						Integer pCount = 0;
						if (!((FragmentOrderMaster) getActivity()).productCode.equalsIgnoreCase("PCL0411P14") &&
								!((FragmentOrderMaster) getActivity()).productCode.equalsIgnoreCase("PCP0806P14")) {
							pCount = pageCount;
						} else {
							pCount = pageCount - 1;
						}

						pricing.getPaperPrice(lstOpt.get(j).price, quantity, pCount);

						if (lstOpt.get(j).isdefault.equals("1")) {
							// Only the default paper option adds its difference from the base, so
							// with the base option as default it adds 0.
							pPrice += pricing.paperPrice - paperBasePrice;
						}

						lstOpt.get(j).totalPrice = pricing.paperPrice - paperBasePrice;
						lstOpt.get(j).unitPrice = pricing.paperUnitPrice;
						// The weight multiplies by the full pageCount, not by the adjusted pCount
						// used for the price.
						lstOpt.get(j).totalWeight = lstOpt.get(j).weight * quantity * pageCount;
					} else if (sectionCode.equalsIgnoreCase("cover")) {
						// Cover options use Pricing's cover formula; their totals are not offset
						// by any base.
						pricing.getCoverPrice(lstOpt.get(j).price, quantity);

						if (lstOpt.get(j).isdefault.equals("1")) {
							pPrice += pricing.coverPrice;
						}

						lstOpt.get(j).totalPrice = pricing.coverPrice;
						lstOpt.get(j).unitPrice = pricing.coverUnitPrice;
						lstOpt.get(j).totalWeight = lstOpt.get(j).weight * quantity;
					} else {
						// Sections other than product, paper and cover are priced with the product
						// formula, and only their default option counts toward pPrice.
						pricing.getProductPrice(lstOpt.get(j).price, quantity);

						if (lstOpt.get(j).isdefault.equals("1")) {
							pPrice += pricing.productPrice;
						}
						lstOpt.get(j).totalPrice = pricing.productPrice;
						lstOpt.get(j).unitPrice = pricing.productUnitPrice;
						lstOpt.get(j).totalWeight = lstOpt.get(j).weight * quantity;
					}
				}
			}
			((FragmentOrderMaster) getActivity()).setPricingDetail(pricing);
		}
	}

	/**
	 * Shows only the first entry's value. INVISIBLE keeps the view's space in the layout when
	 * there is no message.
	 */
	private void showConfigValue(final ArrayList<StringInfo> list) {
		if (list != null && list.size() > 0) {
			String msg = list.get(0).value;
			txtValue.setVisibility(View.VISIBLE);
			txtValue.setText(msg);
		} else {
			txtValue.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * maxQty 3 yields "1", "2", "3"; a maxQty below 1 leaves the spinner with no items.
	 */
	private void populateQuantity(final Integer maxQty) {
		final ArrayList<String> numbers = new ArrayList<String>();
		for (int i = 1; i <= maxQty; i++) {
			numbers.add(i + "");
		}
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_black_item, numbers);
		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerQuantity.setAdapter(dataAdapter);
	}

	/**
	 * Parses the sections, prices them at quantity 1, logs the cart event, then builds the views
	 * and stores quantity 1 on the host order. Pricing must come before BindList, which reads the
	 * computed totals.
	 */
	public class OrderSpecTaskListener implements TaskListener {
		@Override
		public void onFinished(final String result) {
			if (result != null) {
				final Gson gson = new Gson();
				final Type type = new TypeToken<List<AddOnInfoList>>() {
				}.getType();
				// Gson returns null for empty input, and that case skips all the setup below.
				listAddon = gson.fromJson(result, type);
				if (listAddon != null) {
					calculatePrice(1, listAddon);
					AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
					Bundle params = new Bundle();
					params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _brandinginfo.currencycode);
					params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, ((FragmentOrderMaster) getActivity()).productCode);
					// Logs pPrice, the quantity-1 total from the calculatePrice call just above,
					// as the cart value.
					logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, pPrice, params);
					BindList();
					((FragmentOrderMaster) getActivity())._orderInfo.orderQuantity = 1;
				}
			}
		}
	}

	/**
	 * Parse errors are caught and printed, which leaves txtValue as the layout defines it.
	 */
	public class ConfigTaskListener implements TaskListener {
		@Override
		public void onFinished(final String result) {
			if (result != null && !result.equals("")) {
				try {
					Gson gson = new Gson();
					Type stringType = new TypeToken<List<StringInfo>>() {
					}.getType();
					ArrayList<StringInfo> list = new ArrayList<StringInfo>();
					// A null parse result makes addAll throw; the catch handles that throw, so
					// showConfigValue is not called.
					list.addAll((ArrayList<StringInfo>) gson.fromJson(result, stringType));
					showConfigValue(list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
