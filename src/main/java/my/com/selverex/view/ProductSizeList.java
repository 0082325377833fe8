/*
 * Shows a list of product sizes, or of sub-categories, read from bundled XML assets and filtered
 * by the category code passed in the intent and by the branding group code. onCreate reads the
 * extras, starts Login when the stored user id is 0, and sets up the shared image loader and the
 * size messages. It then parses one of two asset files into productSizeList, and BindList attaches
 * a ProductArray adapter to it. Tapping a row opens ProductList with that row's codes. The
 * isMainCategory flag chooses the asset file, the row layout and whether remark messages are
 * shown.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.ProductSizeInfo;
import my.com.selverex.classes.application.ProductSizeInfoList;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.Asset;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.XmlParser;

import org.xmlpull.v1.XmlPullParserException;


public class ProductSizeList extends AppCompatActivity{
	
	/**
	 * Rows that passed the category and group filter; the adapter and the click listener both
	 * index it by list position.
	 */
	private ArrayList<HashMap<String,String>> productSizeList = new ArrayList<HashMap<String,String>>();
	private HTTPJSONParser _jsonParser;
	/**
	 * Boxed flags set in onCreate before any read, so unboxing them in conditions cannot hit null.
	 */
	private Boolean isSubProduct;
	private Boolean isMainCategory;
	private String productCategoryCode;
	private BrandingInfo _brandinginfo;
	/**
	 * Replaced by LoadSizeInfoList; getView checks it for null before matching remarks.
	 */
	private ArrayList<ProductSizeInfo> sizeInfoList = new ArrayList<ProductSizeInfo>();
	/**
	 * Built in InitImageLoader and passed to every displayImage call in getView.
	 */
	public DisplayImageOptions options;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			

		setContentView(R.layout.product_size_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);

        setSupportActionBar(toolbar);

        // get the action bar
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


		FloatingActionButton live_chat_btn = (FloatingActionButton) findViewById(R.id.fab_btn);
		live_chat_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent live_chat = new Intent(ProductSizeList.this, LiveChat.class);
				startActivity(live_chat);

			}
		});

		Bundle extras = getIntent().getExtras();
		UserInfo userInfo = new UserInfo(getApplicationContext());
		userInfo.get();
		// An id of 0 counts as not logged in; finish() only schedules the close, so the rest of
		// onCreate still runs.
		if (userInfo.id == 0 ){
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish();
		}

		// Without extras the code is "", and equalsIgnoreCase then keeps only rows whose category
		// field is itself empty.
		if (extras != null) {
			isSubProduct = extras.getBoolean("isSubProduct", false);
			productCategoryCode = extras.getString("productCategoryCode","");
			isMainCategory = extras.getBoolean("IsMainCategory",false);
		}
		else {
			 isSubProduct = false;
			 productCategoryCode = "";
			 isMainCategory = false;
		}


		// A main category of PHOTOPRINT still says "Select Size"; other main categories say
		// "Select Category", and sub-lists always say "Select Size".
		if(isMainCategory){
			if (productCategoryCode.equals("PHOTOPRINT")){
				getSupportActionBar().setTitle("Select Size");
			} else {
				getSupportActionBar().setTitle("Select Category");
			}
		}else{
			getSupportActionBar().setTitle("Select Size");
		}

        //get branding

		_brandinginfo =  new BrandingInfo(getApplicationContext());
		_brandinginfo.get();
		
		// Both must run before BindList, because getView reads options and sizeInfoList.
		InitImageLoader();
		LoadSizeInfoList();
		try {
			Asset _asset = new Asset(this);
			
			InputStream stream;
			// Main-category rows come from CategoryProducts.xml, size rows from ProductSize.xml;
			// the parse argument below differs with the file.
			if(isMainCategory){
				stream = getResources().
						getAssets().
						open("CategoryProducts.xml");

			}else{
				stream  = getResources().
					    getAssets().
					    open("ProductSize.xml");
			}
			
			XmlParser parser = new XmlParser();
			 List<HashMap<String,String>> _sizelist ;
			 
			 if(isMainCategory){
				
				_sizelist = parser.parse(stream, 8);
				for(int i=0; i<_sizelist.size(); i++){
					
					// Both fields compare ignoring case, so a code "photoprint" matches a row
					// holding "PHOTOPRINT"; GroupCode must also match the branding group.
					if((_sizelist.get(i).get("ProductMainCategoryCode")).equalsIgnoreCase(productCategoryCode)
							&&((_sizelist.get(i).get("GroupCode")).equalsIgnoreCase(_brandinginfo.groupcode))){
						productSizeList.add(_sizelist.get(i));
					}
					
				}
				
			}else{
			 _sizelist = parser.parse(stream, 7);
				
				for(int i=0; i<_sizelist.size(); i++){
					
					if(((_sizelist.get(i)).get("ProductCategoryCode").equalsIgnoreCase(productCategoryCode))
							&&((_sizelist.get(i).get("GroupCode")).equalsIgnoreCase(_brandinginfo.groupcode))){
						productSizeList.add(_sizelist.get(i));
					}
					
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		BindList();

	}
	
	/**
	 * The loader is a process-wide singleton, so it is destroyed and re-initialised to make this
	 * activity's options its defaults.
	 */
	public void InitImageLoader(){

		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}

		// RGB_565 stores 2 bytes per pixel instead of 4, and EXACTLY decodes images to the target
		// view's size.
		options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.build();

		ImageLoader.getInstance().init(config);
	}
	
	private void BindList(){
		

		// With no rows, no adapter or click listener is set and the list stays empty.
		if (productSizeList.size() > 0){
			ProductArray prod = new ProductArray(this, productSizeList);
			ListView list = (ListView) findViewById(R.id.list);
			list.setAdapter(prod);
			
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long arg3) {
					
					Bundle param = new Bundle();
					
					Intent intent = new Intent(ProductSizeList.this, ProductList.class);
					// The row's category and size codes are handed on, and isSubProduct is always
					// true for the next screen.
					param.putString("productCategoryCode", productSizeList.get(position).get("ProductCategoryCode"));
					param.putString("productSize", productSizeList.get(position).get("SizeCode"));
					param.putBoolean("isSubProduct", true);
					
					// Main-category rows have no size text view, so the name comes from the data;
					// size rows pass the SizeName text shown in the tapped row.
					if(isMainCategory){
						param.putString("productName", productSizeList.get(position).get("ProductCategoryName").toString());
					}else{
					
					
					TextView sizetext = (TextView) view.findViewById(R.id.textSize);
					param.putString("productName", sizetext.getText().toString());
					}
					
					intent.putExtras(param);
					startActivity(intent);
					
					
				}
				
			});
			
			// Image rows for main categories are drawn without separators.
			if(isMainCategory){
				list.setDivider(null);
			}
		}

	}
	/**
	 * _info.item may be null, which getView treats as no remarks.
	 */
	private void LoadSizeInfoList(){
		ProductSizeInfoList _info = new ProductSizeInfoList(getApplicationContext());
		_info.loadFromFile();
		sizeInfoList = _info.item;
		
	}
	
	/**
	 * Adapter over productSizeList whose row layout depends on isMainCategory: an image only, or
	 * size, description, remark and image.
	 */
	public class ProductArray extends ArrayAdapter<HashMap<String,String>> {

		private final Activity context;
		private List<HashMap<String, String>> productList = null;

		public ProductArray(Activity context, List<HashMap<String,String>> productList) {
			super(context, R.layout.product_size_item, productList);
			this.context = context;
			this.productList = productList;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row already carries its ViewHolder as tag, so inflation and findViewById
			// run only for new rows.
			View rowView = view; // reused views
			ViewHolder viewHolder;
			if (rowView == null){
				LayoutInflater inflater = context.getLayoutInflater();
				
				// Only the image view is looked up here, so the text fields stay null; they are
				// read only in the non-main branch below.
				if (isMainCategory){
					rowView = inflater.inflate(R.layout.product_item, null);
					viewHolder = new ViewHolder();
					viewHolder.image = (ImageView) rowView.findViewById(R.id.imageProduct);
					
					rowView.setTag(viewHolder);
				}else{
				
				rowView = inflater.inflate(R.layout.product_size_item, null);
				viewHolder = new ViewHolder();
				viewHolder.textSize = (TextView) rowView.findViewById(R.id.textSize);
				viewHolder.textDescription = (TextView) rowView.findViewById(R.id.textDescription);
				
				viewHolder.textRemark = (TextView) rowView.findViewById(R.id.textRemark);
				
				viewHolder.image = (ImageView) rowView.findViewById(R.id.imageProduct);
				
				rowView.setTag(viewHolder);//put ViewHolder object into the rowView
				}
			}   

			// Resolves the DisplayImage name to a drawable id; getIdentifier returns 0 when no
			// drawable has that name.
			int	imageId = getResources().getIdentifier(
					productList.get(position).get("DisplayImage"),
					"drawable", getPackageName());

			viewHolder = (ViewHolder) rowView.getTag();// get data from rowView

			if (isMainCategory){
				ImageLoader.getInstance().displayImage("drawable://" + imageId, viewHolder.image, options);
			}else{
			
			String subName = productList.get(position).get("SizeName");
			String subDescription = productList.get(position).get("Description");

			viewHolder.textSize.setText(subName);
			viewHolder.textDescription.setText(subDescription);
			
			// Clears the remark first, because a recycled row may still show the previous row's
			// message.
			viewHolder.textRemark.setText("");
			viewHolder.textRemark.setVisibility(View.VISIBLE);


			ImageLoader.getInstance().displayImage("drawable://" + imageId, viewHolder.image, options);
				
			//blink remark
			
			if (sizeInfoList != null){
				
				// Fades from invisible to opaque over 500 ms, then reverses, forever, giving a
				// blink cycle of about one second.
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(500); //You can manage the time of the blink with this parameter
				anim.setStartOffset(20);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
				
				
				// A message applies only when SizeCode, ProductCategoryCode and GroupCode all
				// equal the entry's values, comparing case-sensitively, unlike the filter in
				// onCreate; if several match, the last one's text stays.
				for(int i=0; i<sizeInfoList.size(); i++){
					
					if (productList.get(position).get("SizeCode").equals(sizeInfoList.get(i).sizecode)
							&&productList.get(position).get("ProductCategoryCode").equals(sizeInfoList.get(i).productcategorycode)
							&&productList.get(position).get("GroupCode").equals(sizeInfoList.get(i).groupcode)
							){
						
						viewHolder.textRemark.setText(sizeInfoList.get(i).message);
						viewHolder.textRemark.startAnimation(anim);
						viewHolder.textRemark.setVisibility(View.VISIBLE);
						
					}
					
				}
			}else{
				// With no loaded size info the remark line takes no space.
				viewHolder.textRemark.setVisibility(View.GONE);
			}
			
			}
			
			
			return rowView;


		}
		
		}
	
	/**
	 * Caches a row's child views so that getView does not look them up again on each bind.
	 */
	static class ViewHolder {
		public TextView textSize;
		public TextView textDescription;
		public TextView textRemark;
		public ImageView image;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//handle presses on the action bar items

		switch (item.getItemId()) {

			// The action bar's Up arrow closes this screen and returns to the previous one.
			case android.R.id.home:

				this.finish();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
}
