/*
 * Shows the themes for one product as a row of tabs, one tab per theme category, and lets the user
 * start a project from a theme, remove a theme or open the theme download list. onCreate reads the
 * product code and photo count from the intent, loads the categories and enabled themes from XML
 * assets, and builds a pager whose adapter gives each category a TabFragment with its filtered
 * theme list. Each fragment lays its themes out three to a row and handles the clicks. A removal
 * writes the change back to Theme.xml and asks the activity to rebuild every recorded tab. After
 * photo selection the fragment sends the user to a product-specific editor.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.component.QuickActionMenu;
import my.com.selverex.util.Asset;
import my.com.selverex.util.XmlParser;

public class ThemeCategory extends AppCompatActivity {

	/**
	 * Item ids for the quick action menu. The nested TabFragment compares menu selections against
	 * these ids.
	 */
	private static final int QUICK_MENU_START_PROJECT = 0;
	private static final int QUICK_MENU_REMOVE = 1;
	private DisplayImageOptions options;
	private ViewPager mViewPager;
	/**
	 * Request code used when the login screen is started from a tab.
	 */
	public static int RESULT_LOGIN = 7;

	private String productCode;
	/**
	 * Photo count from the launching intent. getInt yields 0 when the extra is absent. Only used
	 * to filter themes for product PTT0406.
	 */
	private Integer pagecount;

	/**
	 * Category rows from ThemeCategory.xml whose ProductCode matches. One pager page and one tab
	 * per row, in file order.
	 */
	private ArrayList<HashMap<String, String>> themeCategoryList = new ArrayList<HashMap<String,String>>();
	/**
	 * Enabled themes for the product, sorted by descending ThemeCode. Every tab's list is drawn
	 * from this list.
	 */
	private ArrayList<HashMap<String, String>> themeRawList = new ArrayList<HashMap<String,String>>();
	private CollectionPagerAdapter mCollectionPagerAdapter;
	/**
	 * Fragments created by the adapter, keyed by page position, so resetView can reach each tab.
	 * Pages whose fragment was never created are not in it.
	 */
	private SparseArray<Fragment> mapFragment = new SparseArray<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.theme_category);

		Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Select Theme");
		getSupportActionBar();

		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);

		// productCode must be read here, before the two loaders below, because both filter on it.
		final Bundle extras = getIntent().getExtras();
		this.productCode = extras.getString("ProductCode");
		this.pagecount = extras.getInt("photoQuantity");

		// The image loader is set up before any fragment calls displayImage.
		initImageLoader();

		// Categories must be loaded before the adapter is built, since getCount and the tab loop
		// below read themeCategoryList.
		getThemeCategory();
		getThemeList();

		// one pager page per theme category
		mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

		// Tabs are added by hand from the adapter titles. The page-change listener and the
		// tab-selected listener below keep the tab bar and the pager in step both ways.
		for(int i = 0; i < mCollectionPagerAdapter.getCount(); i++)
		{
			tabLayout.addTab(tabLayout.newTab().setText(mCollectionPagerAdapter.getPageTitle(i)));
		}

		//get the view pager, and set the pager adapter
		mViewPager.setAdapter(mCollectionPagerAdapter);

		//add a listener for tab changes
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		//when we select a tab, we want to change our screen to a new page
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
			// Moves the pager to the page at the tapped tab's index. Tabs and pages share indices
			// because both come from themeCategoryList.
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab){

			}
			@Override
			public void onTabReselected(TabLayout.Tab tab){

			}
		});
	}

	/**
	 * Reinitialises the shared ImageLoader singleton with a default configuration. Any earlier
	 * instance is destroyed first, because init on an already initialised loader does not apply
	 * the new config.
	 */
	private void initImageLoader() {
		if(ImageLoader.getInstance().isInited()){
			ImageLoader.getInstance().destroy();
		}

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.build();

		// Display options with memory caching and EXIF handling off, 16-bit RGB_565 bitmaps and
		// power-of-two downsampling, stored in the options field.
		options = new DisplayImageOptions.Builder()
  				.cacheInMemory(false)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();

		ImageLoader.getInstance().init(config);
    }

	/**
	 * Keeps only the categories whose ProductCode equals productCode, ignoring case. Any exception
	 * is printed and swallowed, leaving the list empty or partly filled, which gives the pager
	 * fewer pages or none.
	 */
	private void getThemeCategory() {
		try {
			String xmlPath = "ThemeCategory.xml";
			InputStream ins_xml = getResources().getAssets().open(xmlPath);
			List<HashMap<String, String>> themeCategories = (new XmlParser()).parse(ins_xml, 5);

			for (int i = 0 ; i < themeCategories.size() ; i++){
				if (themeCategories.get(i).get("ProductCode").equalsIgnoreCase(productCode)){
					themeCategoryList.add(themeCategories.get(i));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads Theme.xml through Asset and keeps the themes for this product that have IsEnable "1".
	 * For PTT0406, MinPhoto must also equal pagecount: with pagecount 20, a theme with MinPhoto
	 * "20" is kept and one with "24" is dropped. The result is then sorted.
	 */
	private void getThemeList() {
		try {
			String xmlPath = "Theme.xml";
			Asset asset = new Asset(this);
			InputStream input_xml = asset.open(xmlPath);
			List<HashMap<String, String>> themeLists = (new XmlParser()).parse(input_xml, 2);

			if(productCode.equalsIgnoreCase("PTT0406")) {
				for (int i = 0; i < themeLists.size(); i++) {
					if (themeLists.get(i).get("ProductCode").equalsIgnoreCase(productCode)
							&& themeLists.get(i).get("IsEnable").equalsIgnoreCase("1") && Integer.parseInt(themeLists.get(i).get("MinPhoto")) == pagecount) {
						themeRawList.add(themeLists.get(i));
					}
				}
			}
			else {
				for (int i = 0; i < themeLists.size(); i++) {
					if (themeLists.get(i).get("ProductCode").equalsIgnoreCase(productCode)
							&& themeLists.get(i).get("IsEnable").equalsIgnoreCase("1")) {
						themeRawList.add(themeLists.get(i));
					}
				}
			}

			// Sorting after filtering fixes the order seen in every tab, because getItem copies or
			// filters themeRawList in its existing order.
			Collections.sort(themeRawList, new ThemeListComparator());



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class ThemeListComparator implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> data1, HashMap<String, String> data2) {
			// Arguments are swapped, giving descending order by case-sensitive string compare:
			// "B01" sorts before "A01".
			return data2.get("ThemeCode").compareTo(data1.get("ThemeCode"));
		}
	}

	/**
	 * Builds one TabFragment per category row. FragmentPagerAdapter calls getItem only when it
	 * needs a new fragment for a position.
	 */
	public class CollectionPagerAdapter extends FragmentPagerAdapter {

		public CollectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// For the "all" category, the tab gets a shallow copy of every raw theme with a
			// download tile inserted first. Any other category gets the raw themes whose
			// ThemeCategory matches its Category, ignoring case.
			Fragment fragment = new TabFragment();
			ArrayList<HashMap<String, String>> filterTheme = new ArrayList<HashMap<String,String>>();

			Bundle args = new Bundle();

			if(themeCategoryList.get(i).get("Category").equalsIgnoreCase("all")) {
				filterTheme = (ArrayList<HashMap<String, String>>) themeRawList.clone();

				HashMap<String, String> data = new HashMap<String, String>();
				data.put("ThemeName", "_add");
				data.put("ThemeCode", "ZZZ9999_99");

				// Index 0 places the tile in the first slot of the first row, the only slot where
				// createView checks for "_add".
				filterTheme.add(0, data);
			}
			else {
				for (int j = 0 ; j < themeRawList.size() ; j++){
					if (themeRawList.get(j).get("ThemeCategory").equalsIgnoreCase(themeCategoryList.get(i).get("Category"))){
						filterTheme.add(themeRawList.get(j));
					}
				}
			}

			// The theme list is wrapped as the single element of an outer list so it fits
			// putParcelableArrayList. onCreateView unwraps element 0.
			ArrayList theme = new ArrayList();
			theme.add(filterTheme);

			args.putParcelableArrayList("themeList", theme);
			args.putString("productCode", productCode);
			args.putString("category", themeCategoryList.get(i).get("Category"));
			fragment.setArguments(args);
			// Recorded so the activity's resetView can reach this fragment later. A later getItem
			// for the same position replaces the entry.
			mapFragment.put(i, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			// Page count, tab count and getPageTitle all index themeCategoryList, so position i
			// always refers to the same category.
			return themeCategoryList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return themeCategoryList.get(position).get("DisplayName");
		}
	}


	/**
	 * The toolbar's up arrow closes this screen. Other items go to the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				ThemeCategory.this.finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Forwards a removed theme code to every recorded tab. A tab whose list lacks the code leaves
	 * its view unchanged, so one theme can drop out of both the "all" tab and its own category
	 * tab.
	 */
	public void resetView(String themeCode) {
		for (int i = 0 ; i < mapFragment.size() ; i++){
			((TabFragment)mapFragment.valueAt(i)).resetView(themeCode);
		}
	}

	/**
	 * Grid of theme tiles for one category. It is rebuilt from themeList whenever an entry is
	 * removed.
	 */
	public static class TabFragment extends Fragment {

		private LinearLayout layoutThemeTab;
		/**
		 * Entries are read by position: each tile's tag holds its index into this list.
		 */
		public ArrayList<HashMap<String, String>> themeList;

		private View rootView;
		/**
		 * Both fields are static, so they are shared by all TabFragment instances and hold
		 * whatever the most recent onCreateView stored.
		 */
		public static String productCode;
		public static String category;

		private static int RESULT_LOAD_IMAGE = 1;
		private static int RESULT_DOWNLOAD_THEME = 2;
		/**
		 * Set when Start Project is chosen and read back in onActivityResult when the gallery
		 * returns.
		 */
		private String selectedThemeCode;
		private String selectedThemeCategory;
		private int minPhoto = 0;
		private int selectedMinPhoto = 0; //minphoto only for product ptt

		/**
		 * Unpacks the arguments built in getItem, then inflates the tab layout and fills it.
		 * createView needs rootView, so the inflation must come first.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Bundle args = getArguments();

			ArrayList themeLists = args.getParcelableArrayList("themeList");
			productCode = args.getString("productCode");
			themeList = (ArrayList<HashMap<String, String>>) themeLists.get(0);
			category = args.getString("category");

			this.rootView = inflater.inflate(R.layout.theme_category_tab, container, false);
			createView();
			return rootView;
		}

		/**
		 * Adds one row per three themes. The loop index is advanced by hand after each slot. With
		 * 4 themes, row one holds indices 0, 1 and 2; row two holds index 3 and is added at the
		 * first size check, before its second slot is filled.
		 */
		public void createView(){
			layoutThemeTab = (LinearLayout) rootView.findViewById(R.id.layoutThemeTab);
			LayoutInflater inflaterLayout = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Asset asset = new Asset(getActivity());

			// each row holds up to three themes; i advances once per filled slot
			for (int i = 0 ; i < themeList.size() ; i++){
				View view = null;

				view = inflaterLayout.inflate(R.layout.theme_category_item, null, false);
				// Always true at this point, since every row starts at a multiple of 3. Only this
				// first slot can show the "_add" download tile.
				if (i % 3 == 0){
					// get layout inside theme_category_item
					LinearLayout layoutTheme = (LinearLayout) view.findViewById(R.id.layoutTheme1);
					ImageView imgView = (ImageView) view.findViewById(R.id.imgViewTheme1);
					TextView txtView = (TextView) view.findViewById(R.id.txtViewTheme1);

					if (themeList.get(i).get("ThemeName").equalsIgnoreCase("_add")){
						Display display = getActivity().getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						// Sets the tile width to a fifth of the screen width. With a
						// 1080-pixel-wide display that is 216 pixels.
						Integer width = Math.round(size.x / 5);

						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER;

						imgView.setLayoutParams(layoutParams);

						txtView.setText("Download");
						txtView.setTextColor(Color.BLACK);

						ImageLoader.getInstance().displayImage("drawable://" + R.drawable.theme_download_tile, imgView);

						Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
						imgView.startAnimation(anim);
						txtView.startAnimation(anim);

						layoutTheme.setOnClickListener(onAddThemeClickListener);
					} else {
						// Prefers a preview file at the path Asset resolves. If that file is
						// missing, or the check throws, the bundled asset under theme_preview is
						// shown.
						String fileName = asset.getPath("theme_preview/" + themeList.get(i).get("DisplayImage"));

						try {
							File file = new File(fileName);

							if (file.exists()) {
								ImageLoader.getInstance().displayImage("file:///" + fileName, imgView);
							} else {
								ImageLoader.getInstance().displayImage("assets://theme_preview/" + themeList.get(i).get("DisplayImage"), imgView);
							}
						} catch (Exception e) {
							ImageLoader.getInstance().displayImage("assets://theme_preview/" + themeList.get(i).get("DisplayImage"), imgView);
						}

						txtView.setText(themeList.get(i).get("ThemeName"));
						txtView.setTextColor(Color.BLACK);

						// The list index is stored as the tag. onThemeClickListener parses it back
						// to find the theme.
						layoutTheme.setTag(i);
						layoutTheme.setOnClickListener(onThemeClickListener);
					}
				}

				// Advancing here and below moves to the next slot. When the list runs out, the
				// partly filled row is added before the break, because the addView at the end of
				// the loop body would otherwise be skipped.
				i++;
				if (i >= themeList.size()){
					layoutThemeTab.addView(view);
					break;
				}

				if (i % 3 == 1){
					LinearLayout layoutTheme = (LinearLayout) view.findViewById(R.id.layoutTheme2);
					ImageView imgView = (ImageView) view.findViewById(R.id.imgViewTheme2);
					TextView txtView = (TextView) view.findViewById(R.id.txtViewTheme2);

					String fileName = asset.getPath("theme_preview/" + themeList.get(i).get("DisplayImage"));

					try{
                        File file = new File(fileName);

                        if(file.exists()){
                            ImageLoader.getInstance().displayImage("file:///" + fileName, imgView);
                        }
                        else{
                            ImageLoader.getInstance().displayImage("assets://theme_preview/" + themeList.get(i).get("DisplayImage"), imgView);
                        }
					}
					catch(Exception e)
					{
						ImageLoader.getInstance().displayImage("assets://theme_preview/" + themeList.get(i).get("DisplayImage"), imgView);
					}



					// The second and third slots replace "||" in the theme name with the platform
					// line separator, splitting the caption over lines.
					txtView.setText(themeList.get(i).get("ThemeName").replace("||", System.getProperty("line.separator")));
					txtView.setTextColor(Color.BLACK);

					layoutTheme.setTag(i);
					layoutTheme.setOnClickListener(onThemeClickListener);
				}

				i++;
				if (i >= themeList.size()){
					layoutThemeTab.addView(view);
					break;
				}

				if (i % 3 == 2){
					LinearLayout layoutTheme = (LinearLayout) view.findViewById(R.id.layoutTheme3);
					ImageView imgView = (ImageView) view.findViewById(R.id.imgViewTheme3);
					TextView txtView = (TextView) view.findViewById(R.id.txtViewTheme3);

					String fileName = asset.getPath("theme_preview/" + themeList.get(i).get("DisplayImage"));

					try
					{
						File file = new File(fileName);

						if(file.exists())
						{
							ImageLoader.getInstance().displayImage("file:///" + fileName, imgView);
						}
						else
						{
							ImageLoader.getInstance().displayImage("assets://theme_preview/" + themeList.get(i).get("DisplayImage"), imgView);
						}
					}
					catch (Exception e)
					{
						ImageLoader.getInstance().displayImage("assets://theme_preview/" + themeList.get(i).get("DisplayImage"), imgView);
					}

					txtView.setText(themeList.get(i).get("ThemeName").replace("||", System.getProperty("line.separator")));
					txtView.setTextColor(Color.BLACK);

					layoutTheme.setTag(i);
					layoutTheme.setOnClickListener(onThemeClickListener);
				}

				// A full row of three is added here. The for loop's own increment then moves i to
				// the first index of the next row.
				layoutThemeTab.addView(view);
			}
		}

		/**
		 * Removes the last entry whose ThemeCode matches, ignoring case, and rebuilds the whole
		 * grid. Every tag is reassigned, so tags keep matching list positions after the shift.
		 * When nothing matches, the view is left as it is.
		 */
		public void resetView(String themeCode) {
			int index = -1;

			for (int i = 0 ; i < themeList.size() ; i++){
				if (themeList.get(i).get("ThemeCode").equalsIgnoreCase(themeCode)){
					index = i;
				}
			}

			if (index != -1){
				themeList.remove(index);
				layoutThemeTab.removeAllViews();
				createView();
			}
		}

		/**
		 * Opens the download list with this tab's themes. The "_add" placeholder is dropped from a
		 * copy when it is the first entry, so themeList itself keeps the tile.
		 */
		private OnClickListener onAddThemeClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<HashMap<String, String>> all_theme = (ArrayList<HashMap<String, String>>) themeList.clone();
				ArrayList theme = new ArrayList();

				if (all_theme.get(0).get("ThemeName").equalsIgnoreCase("_add"))
					all_theme.remove(0);

				theme.add(all_theme);

				Intent intent = new Intent(getActivity(), ThemeDownloadList.class);
				Bundle bundle = new Bundle();
				bundle.putString("productCode", productCode);
				bundle.putParcelableArrayList("themeList", theme);
				intent.putExtras(bundle);
				getActivity().startActivity(intent);

			}
		};

		/**
		 * Shows a quick menu anchored at the tapped tile. The user record is loaded once per tap
		 * and read when an item is chosen.
		 */
		private OnClickListener onThemeClickListener = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				QuickActionMenu quickActionMenu = new QuickActionMenu(getActivity());
				quickActionMenu.add(QUICK_MENU_START_PROJECT, "Start Project");
				quickActionMenu.add(QUICK_MENU_REMOVE, "Remove");
				quickActionMenu.show(v);

				final UserInfo _userInfo = new UserInfo(getActivity());
				_userInfo.get();

				quickActionMenu.setOnItemSelectedListener(new QuickActionMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(my.com.selverex.component.MenuItem item) {
						if (item.getItemId() == QUICK_MENU_START_PROJECT)
						{
							// An id of 0 is treated as not logged in, and a dialog leading to the
							// login screen is shown instead.
							if(_userInfo.id != 0) {

								// The tile's tag gives the index into this tab's themeList.
								int position = Integer.parseInt(v.getTag().toString());
								selectedThemeCode = themeList.get(position).get("ThemeCode");
								selectedThemeCategory = themeList.get(position).get("ThemeCategory");
								int photoQuantity = Integer.parseInt(themeList.get(position).get("MinPhoto"));

								selectedMinPhoto =  Integer.parseInt(themeList.get(position).get("MinPhoto"));

								Intent intent = new Intent(getActivity(), FragmentGalleryMaster.class);
								Bundle bundle = new Bundle();
								bundle.putInt("photoQuantity", photoQuantity);
								bundle.putString("themeCode", selectedThemeCode);
								intent.putExtras(bundle);
								// Requested from the fragment, so the result comes back to this
								// fragment's onActivityResult with RESULT_LOAD_IMAGE.
								startActivityForResult(intent, RESULT_LOAD_IMAGE);
							}
							else
							{
								new AlertDialog.Builder(getActivity())
										.setTitle("Login")
										.setMessage("You must login to proceed order.")
										.setIcon(R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int whichButton) {

												Intent intent = new Intent(getActivity(), Login.class);
												// REORDER_TO_FRONT brings an existing Login activity
												// forward rather than creating another.
												intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
												startActivityForResult(intent, RESULT_LOGIN);
											}
										})
										.show();
							}
						}
						else if (item.getItemId() == QUICK_MENU_REMOVE){
							new AlertDialog.Builder(getActivity())
									.setTitle("Remove")
									.setMessage("Do you want to remove the theme?")
									.setIcon(R.drawable.ic_dialog_info)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {
											int position = Integer.parseInt(v.getTag().toString());

											Asset asset = new Asset(getActivity());
											// Writes IsEnable "0" for this ThemeCode into
											// Theme.xml, so getThemeList drops the theme the next
											// time this screen loads. resetView then removes it
											// from every recorded tab immediately.
											asset.updateXML("Theme.xml", 2, "ThemeCode", themeList.get(position).get("ThemeCode"), "IsEnable", "0");
											// set view
											((ThemeCategory)getActivity()).resetView(themeList.get(position).get("ThemeCode"));
											Toast.makeText(getActivity(), "Removed", Toast.LENGTH_SHORT).show();
										}

									})
									.setNegativeButton(android.R.string.no, null)
									.show();
						}
					}
				});
			}
		};

		/**
		 * On a successful photo selection, logs a project-creation event and opens an editor
		 * chosen by productCode, passing the photo list and the selected theme. A download result
		 * removes the returned theme code from this tab only.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			//after select theme
			if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {

				// The same event parameters are logged on both editor branches below.
				final UserInfo _userInfo = new UserInfo(getActivity());
				_userInfo.get();

				final AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
				Calendar calendar = Calendar.getInstance();
				// hh and a give a 12-hour clock with an AM or PM marker.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

				String dateAction = sdf.format(calendar.getTime());

				Bundle bundle;
				Intent intent;

				// These product codes open PhotobookEditor. Its bundle carries no PageCount.
				if (		productCode.equalsIgnoreCase("SCS0606") ||
					 		productCode.equalsIgnoreCase("IHL0608") ||
					 		productCode.equalsIgnoreCase("IHP1108") ||
					 		productCode.equalsIgnoreCase("SCL0608") ||
					 	    productCode.equalsIgnoreCase("SCS0808") ||
						 	productCode.equalsIgnoreCase("SCL8512") ||
							productCode.equalsIgnoreCase("IHS0808") ||
			 				productCode.equalsIgnoreCase("SCP1008")	||
			 				productCode.equalsIgnoreCase("SCS0606_48")	||
			 				productCode.equalsIgnoreCase("IHL8511") ||
			 				productCode.equalsIgnoreCase("IHS1111") ||
			 				productCode.equalsIgnoreCase("IHL1115") ||
			 				productCode.equalsIgnoreCase("IHL1216") ||
			 				productCode.equalsIgnoreCase("WOP148210H") ||
			 				productCode.equalsIgnoreCase("WOP148210S") ||
							productCode.equalsIgnoreCase("PBSCVS0606036") ||
							productCode.equalsIgnoreCase("PBSCVS0606036_48") ||
							productCode.equalsIgnoreCase("PBHIWS0606036") ||
							productCode.equalsIgnoreCase("PBHIWS0606036_48") ||
							productCode.equalsIgnoreCase("SCL0608_24") ||
							productCode.equalsIgnoreCase("SCP0806") ||
							productCode.equalsIgnoreCase("SCP0806_24")) {
					Bundle params = new Bundle();
					params.putInt("userid", _userInfo.id);
					params.putString("useremailaddress", _userInfo.emailaddress);
					params.putString("dateaction", dateAction);
					params.putString("templatecode", selectedThemeCode);
					params.putString("templatecategory", selectedThemeCategory);
					params.putString("productcode", productCode);
					logger.logEvent("mb_create_project", params);

					bundle = new Bundle();
					intent = new Intent(getActivity(), PhotobookEditor.class);
					bundle.putString("PhotoList", data.getStringExtra("data"));
					bundle.putString("ThemeCode", selectedThemeCode);
					bundle.putString("ThemeCategory", selectedThemeCategory);
					bundle.putString("ProductCode", productCode);
					intent.putExtras(bundle);
					startActivity(intent);
					// The theme screen is closed after the editor starts, so going back does not
					// return to it.
					getActivity().finish();
				}
				else {

					Bundle params = new Bundle();
					params.putInt("userid", _userInfo.id);
					params.putString("useremailaddress", _userInfo.emailaddress);
					params.putString("dateaction", dateAction);
					params.putString("templatecode", selectedThemeCode);
					params.putString("templatecategory", selectedThemeCategory);
					params.putString("productcode", productCode);
					logger.logEvent("mb_create_project", params);

					// Among the remaining products, these codes open LayflatEditor and all others
					// open CardEditor. Both receive the same bundle.
					if(productCode.equalsIgnoreCase("LHP5742")
							|| productCode.equalsIgnoreCase("LHL0608")
                            || productCode.equalsIgnoreCase("LHP0806")
							|| productCode.equalsIgnoreCase("LHP1108")
							|| productCode.equalsIgnoreCase("LHP1185")
							|| productCode.equalsIgnoreCase("LHS0808")
							|| productCode.equalsIgnoreCase("PCL0608P28")
							|| productCode.equalsIgnoreCase("PCP0806P28")
							) {
						intent = new Intent(getActivity(), LayflatEditor.class);
					}
					else{
						intent = new Intent(getActivity(), CardEditor.class);
					}

					bundle = new Bundle();
					bundle.putString("PhotoList", data.getStringExtra("data"));
					bundle.putString("ThemeCode", selectedThemeCode);
					bundle.putString("ThemeCategory", selectedThemeCategory);
					bundle.putString("ProductCode", productCode);
					// PageCount starts as minPhoto. For PTT0406 it is overwritten just below with
					// the MinPhoto of the theme picked from the quick menu.
					bundle.putInt("PageCount", minPhoto);


					if(productCode.equalsIgnoreCase("PTT0406")) {
						bundle.putInt("PageCount", selectedMinPhoto);
					}

					intent.putExtras(bundle);
					startActivity(intent);
					getActivity().finish();
				}
			}

			//after select download theme
			else if (requestCode == RESULT_DOWNLOAD_THEME && resultCode == Activity.RESULT_OK) {
				// Passes the theme code from the result intent to this fragment's resetView, which
				// removes the matching theme and redraws this tab.
				resetView(data.getStringExtra("themeCode"));
			}
		}
	}
}
