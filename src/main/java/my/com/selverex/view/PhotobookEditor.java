/*
 * Runs the photobook editing screen: it reads the project's codes from the launching intent,
 * builds a pager whose first item shows the cover alone and whose later items each show two facing
 * content pages, and keeps a strip of page thumbnails and two template lists in step with the
 * selected page. BindPageLayout waits for each page's frame to be laid out, then scales the stored
 * box and text coordinates to the on-screen size. pointerSelected, the pager listener, the
 * thumbnails and the text button all share the `_projectInfo.page` list and the `pointerSelected`
 * index. SaveProject writes a cover thumbnail and the project content before Preview opens.
 */
package my.com.selverex.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import my.com.selverex.R;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.TextInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.component.MyImageView;
import my.com.selverex.util.Asset;
import my.com.selverex.util.EditorBase;
import my.com.selverex.util.Utils;

/**
 * Hosts an AppCompatDelegate rather than relying on its own theme, so the support toolbar and
 * action bar come from the delegate; the AppCompatCallback methods at the end are the hooks that
 * delegate calls back.
 */
public class PhotobookEditor extends EditorBase implements AppCompatCallback {

	/**
	 * Created at the start of onCreate; InitActionBar and the content view both go through it, so
	 * nothing that touches the action bar may run before it exists.
	 */
	private AppCompatDelegate delegate;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		delegate = AppCompatDelegate.create(this, this);
		// The delegate must set the content view before any findViewById below, or each lookup
		// returns null.
		delegate.onCreate(savedInstanceState);
		delegate.setContentView(R.layout.photobook_editor);

		InitActionBar();
		InitImageLoader();

		this.ViewCoverTemplateList = (LinearLayout) findViewById(R.id.ViewCoverTemplateList);
		this.ViewContentTemplateList = (LinearLayout) findViewById(R.id.ViewContentTemplateList);

		this.ViewPageList = (LinearLayout) findViewById(R.id.ViewPageList);

		this.HSVCoverTemplate = (HorizontalScrollView) findViewById(R.id.HSVCoverTemplate);
		this.HSVContentTemplate = (HorizontalScrollView) findViewById(R.id.HSVContentTemplate);

		this.txtProjectName = (TextView)findViewById(R.id.txtProjectName);
		this.btnText = (Button)findViewById(R.id.btnText);

		// The SDK is initialised here, before the save and order buttons create AppEventsLogger
		// instances.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);

		// The launching intent must carry extras; each getString below returns null for a missing
		// key.
		Bundle bd = this.getIntent().getExtras();

		this.ThemeCode= bd.getString("ThemeCode");
		this.ProductCode= bd.getString("ProductCode");
		this.ProjectCode= bd.getString("ProjectCode");
		this.PhotoList= bd.getString("PhotoList");
		// getInt yields 0 for a missing key, so ScrollOrder becomes "0" when the caller sends
		// none.
		this.ScrollOrder= String.valueOf(bd.getInt("ScrollOrder"));
		// Defaults to an empty string, so later comparisons on editMode never see null.
		this.editMode= bd.getString("Mode", "");
		this.ThemeCategory= bd.getString("ThemeCategory");
		this.URL_UPDATE_UPLOAD_STATUS = getString(R.string.URL_UPDATE_UPLOAD_STATUS);

		// Loads the project before the pager, template and text set-up below, which all read
		// project state.
		InitProjectInfo();

		// pageChangeListener is assigned here, before InitPager runs.
		InitPageChangeListener();
        InitPager();
        InitTemplate();
        InitProjectNameText();
        InitInsertText();
	}

	/**
	 * Installs the toolbar as the support action bar and puts a custom right-aligned view with
	 * preview, order and save icons into it.
	 */
	private void InitActionBar(){
		Toolbar topToolBar= (Toolbar) findViewById(R.id.top_tool_bar);
		delegate.setSupportActionBar(topToolBar);

		LayoutInflater inflater = LayoutInflater.from(this);
		// The throwaway LinearLayout parent only supplies layout parameters; with attachToRoot
		// false the inflated view is not added to it.
		View actionBarLayout = inflater.inflate(R.layout.custom_menu_editor, new LinearLayout(this), false);

		ActionBar actionBar = delegate.getSupportActionBar();
		ActionBar.LayoutParams lp2 = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		actionBar.setCustomView(actionBarLayout, lp2);
		actionBar.setDisplayShowCustomEnabled(true);

		ImageView actionPreview = (ImageView) actionBarLayout.findViewById(R.id.actionPreview);
		ImageView actionOrder = (ImageView) actionBarLayout.findViewById(R.id.actionOrder);
		ImageView actionSave = (ImageView) actionBarLayout.findViewById(R.id.actionSave);
		// setDisplayOptions with a full mask replaces every display option at once, turning on
		// home, up navigation, title and the custom view together.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

		actionPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Not cancelable, so the editor cannot be used until Preview is started. SaveProject
				// draws the page's views, so it runs here on the UI thread, before Preview is
				// opened so that Preview sees the current state.
				final ProgressDialog dialog = ProgressDialog.show(PhotobookEditor.this, "", "Loading...");
				dialog.setCancelable(false);
				SaveProject();
				// Builds the Preview intent with the product and cover sizes and the project code,
				// so Preview can size its pages the same way this editor does.
				Thread thread = new Thread(){

					public void run(){
						Bundle bd = new Bundle();
						Intent intent = new Intent(PhotobookEditor.this, Preview.class);

						bd.putInt("ProductActualWidth", ProductActualWidth);
						bd.putInt("ProductActualHeight", ProductActualHeight);

						bd.putInt("CoverActualWidth", CoverActualWidth);
						bd.putInt("CoverActualHeight", CoverActualHeight);
						bd.putString("projectCode",_projectInfo.projectCode);

						intent.putExtras(bd);
						startActivity(intent);

						dialog.dismiss();
					}
				};
				thread.start();
			}
		});

		// Logs a save event carrying user and project details, then calls finalizeImage and
		// confirms with a toast.
		actionSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo _user = new UserInfo(getApplicationContext());
				_user.get();

				Calendar c = Calendar.getInstance();
                // "hh" is the 12-hour clock and "a" adds the AM/PM marker, so 13:05:09 is written
                // as "01:05:09 PM".
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String strDateAction = s.format(c.getTime());

                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                Bundle b = new Bundle();
                b.putInt("userid", _user.id);
                b.putString("useremailaddress", _user.emailaddress);
                b.putString("dateaction", strDateAction);
                b.putString("datecreated", _projectInfo.dateCreate);
                b.putString("templatecode", _projectInfo.themeCode);
                b.putString("productcode", _projectInfo.productCode);

                logger.logEvent("mb_save_project", b);

                finalizeImage();
				Toast.makeText(getApplicationContext(), "Project Saved", Toast.LENGTH_LONG).show();
			}
		});

		// Sends the same event bundle as save, but under the "mb_add_cart" name, then hands over
		// to preActionOrder.
		actionOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserInfo _user = new UserInfo(getApplicationContext());
				_user.get();

				Calendar c = Calendar.getInstance();
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String strDateAction = s.format(c.getTime());

                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                Bundle b = new Bundle();
                b.putInt("userid", _user.id);
                b.putString("useremailaddress", _user.emailaddress);
                b.putString("dateaction", strDateAction);
                b.putString("datecreated", _projectInfo.dateCreate);
                b.putString("templatecode", _projectInfo.themeCode);
                b.putString("productcode", _projectInfo.productCode);

                logger.logEvent("mb_add_cart", b);
				preActionOrder();
			}
		});

	}

	/**
	 * Adds one thumbnail item to ViewPageList for each pager spread. Indices already in
	 * HashPageNav are skipped, so a second call only adds items that are still missing. The cover
	 * gets an item of its own, and consecutive pages that share a pageOrder share one item.
	 */
	@Override
	public void InitPageNav(){

		for(int i = 0; i < _projectInfo.page.size(); i++){
			if (HashPageNav.get(i) == null) {
				final View v = getLayoutInflater().inflate(R.layout.photobook_editor_page_nav, null);

				ImageView imageView1 = (ImageView) v.findViewById(R.id.imgPageNav1);
				ImageView imageView2 = (ImageView) v.findViewById(R.id.imgPageNav2);

				TextView txtView1 = (TextView) v.findViewById(R.id.txtPageNav1);
				TextView txtView2 = (TextView) v.findViewById(R.id.txtPageNav2);

				// Cover pages are labelled "Cover"; other pages drop the "Page " prefix, so "Page
				// 12" is shown as "12".
				if(_projectInfo.page.get(i).pageDesc.contains("Cover")){
					txtView1.setText("Cover");
				}
				else{
					txtView1.setText(_projectInfo.page.get(i).pageDesc.replace("Page ", ""));
				}

				this.setPageNavImage(i, v, imageView1);

				// The bounds check comes first so the lookup of page i + 1 never runs past the end
				// of the list.
				if( i + 1 < _projectInfo.page.size()
						&& _projectInfo.page.get(i).pageOrder == _projectInfo.page.get(i + 1).pageOrder){
					// Advancing i here consumes the right-hand page, so the loop does not build a
					// second item for it.
					i = i + 1;
					if(_projectInfo.page.get(i).pageDesc.contains("Cover")){
						txtView2.setText("Cover");
					}
					else{
						txtView2.setText(_projectInfo.page.get(i).pageDesc.replace("Page ", ""));
					}
					this.setPageNavImage(i, v, imageView2);
				}
				else{
					// A single page hides the second slot and its label, so that item shows one
					// thumbnail.
					imageView2.setVisibility(View.GONE);
					txtView2.setVisibility(View.GONE);
				}

				// The view is added on the UI thread because the view hierarchy may only be
				// changed from there.
				runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        ViewPageList.addView(v);
                    }
                });

			}

		}

	}

	/**
	 * Keeps the latest scroll state in Scroll_State, so onPageSelected can tell a settling swipe
	 * from any other page change.
	 */
	private void InitPageChangeListener(){
		pageChangeListener = new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				Scroll_State = state;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Only swipes that are settling count. Pager
				// item 0 holds the cover page alone and every later item holds two pages, so item
				// p starts at page 2p - 1; item 3 starts at page 5.
				if(Scroll_State == ViewPager.SCROLL_STATE_SETTLING){
					int selectpos = 0;
					if(position != 0){
						selectpos = (position * 2 ) - 1;
					}
					// If the first page of the item is not a template page, the second one is
					// tried; for item 2, page 3 is checked first and page 4 is checked next, and
					// the second check only runs while page 4 exists.
					if(selectpos >= 0 && _projectInfo.page.get(selectpos).isTemplate == 1){
						pointerSelected(selectpos);
					}

					else{
						selectpos = selectpos + 1;
						if(selectpos < _projectInfo.page.size() && _projectInfo.page.get(selectpos).isTemplate == 1){
							pointerSelected(selectpos);
						}
					}
				}
			}

		};
	}

	/**
	 * Opens InsertText for the selected page, passing the current text and the maximum length of
	 * its "content" entry.
	 */
	private void InitInsertText(){
		btnText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(_projectInfo.page.get(pointerSelected).isText == 1){
					Bundle bd = new Bundle();
					Intent intent = new Intent(PhotobookEditor.this, InsertText.class);

					try {
						// If the page has no "content" entry, get returns null and the dereference
						// throws; the catch below turns that into the same no-text toast shown for
						// pages without text.
						bd.putString("content", _projectInfo.page.get(pointerSelected).Text.get("content").text);
						bd.putInt("maxLength", _projectInfo.page.get(pointerSelected).Text.get("content").textLength);

						intent.putExtras(bd);
						// REORDER_TO_FRONT brings an InsertText activity that is already running
						// to the front instead of stacking a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intent, RESULT_INSERT_TEXT);

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.info_template_no_text), Toast.LENGTH_LONG).show();
					}
					}
					else{
						Toast.makeText(getApplicationContext(), getString(R.string.info_template_no_text), Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	/**
	 * INVISIBLE, unlike GONE, keeps the button's space, so the toolbar layout does not shift as
	 * the selection moves between text and non-text pages.
	 */
	@Override
	public void updateText(){
		if(_projectInfo.page.get(pointerSelected).isText == 1){
			btnText.setVisibility(View.VISIBLE);
			btnText.setText("Insert Text");

		}
		else{
			btnText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Puts a half-size snapshot of the page's base layout into the nav thumbnail, wires the
	 * thumbnail to jump the pager, and registers it in HashPageNav under the page index.
	 */
	private void setPageNavImage(final int index, View v, final ImageView imageView){
		LinearLayout baseLayout = _projectInfo.page.get(index).baseLayout;
		Integer imagecount = _projectInfo.page.get(index).isPicture;
		if(baseLayout != null){
			try {
				baseLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				baseLayout.buildDrawingCache();
				if(baseLayout.getDrawingCache() != null){
					// The snapshot is halved on each side, so a 400×300 layout becomes a 200×150
					// thumbnail.
					imageView.setImageBitmap(Bitmap.createScaledBitmap(baseLayout.getDrawingCache(), baseLayout.getMeasuredWidth()/2, baseLayout.getMeasuredHeight()/2, false));
					baseLayout.destroyDrawingCache();
				}
			} catch (Exception e) {}
		}

		imageView.setTag(index);
		imageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Page 0 maps to item 0; any other page p maps to item (p + 1) / 2, so pages 3 and
				// 4 both map to item 2.
				int Position = (index == 0) ? 0 : (index + 1) / 2;
				editorPager.setCurrentItem(Position, true);
			}

		});

		// This registration is what lets InitPageNav skip built items and lets updatePageNav find
		// the thumbnail to refresh.
		this.HashPageNav.put(index, imageView);
	}

	@SuppressLint("NewApi")
	@Override
	public void updatePageNav(final int index){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Raises imgFrame to the top of its parent's drawing order before the snapshot is
                // taken, so the capture shows it above its siblings.
                if (_projectInfo.page.get(index).imgFrame != null)
                    _projectInfo.page.get(index).imgFrame.bringToFront();

                ImageView imageView = HashPageNav.get(index);
                LinearLayout baseLayout = _projectInfo.page.get(index).baseLayout;

                if (baseLayout != null && imageView != null) {
                    // Destroying the old cache before building forces a fresh capture rather than
                    // reusing the previous bitmap.
                    baseLayout.destroyDrawingCache();
                    baseLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    baseLayout.buildDrawingCache();

                    imageView.setImageBitmap(Bitmap.createScaledBitmap(baseLayout.getDrawingCache(),
                            baseLayout.getMeasuredWidth()/2, baseLayout.getMeasuredHeight()/2, false));
                    baseLayout.destroyDrawingCache();


                }
            }
        });

	}

    @SuppressLint("NewApi")
    @Override
    public void updatePageNav_repeat(final int index){

        if (_projectInfo.page.get(index).imgFrame != null)
            _projectInfo.page.get(index).imgFrame.bringToFront();

        ImageView imageView = HashPageNav.get(index);
        LinearLayout baseLayout = _projectInfo.page.get(index).baseLayout;

        if (baseLayout != null && imageView != null) {
            baseLayout.destroyDrawingCache();
            baseLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            baseLayout.buildDrawingCache();

            imageView.setImageBitmap(Bitmap.createScaledBitmap(baseLayout.getDrawingCache(),
                    baseLayout.getMeasuredWidth()/2, baseLayout.getMeasuredHeight()/2, false));
            baseLayout.destroyDrawingCache();


        }
    }

	/**
	 * For picture pages, defers all binding until `background` has been laid out, because every
	 * position is scaled from its measured size. It then sets the page background, adds one scaled
	 * frame per enabled box, drops disabled boxes and places the text views.
	 */
	@SuppressLint("DefaultLocale")
	private void BindPageLayout(final PageInfo pageInfo,
			final FrameLayout background, final int counter) {
		final String backgroundImage = pageInfo.pageBackground;
		final Integer IsText = pageInfo.isText;
		@SuppressWarnings("unused")
        final Integer textCount = pageInfo.Text.size();
		final HashMap<String, TextInfo> _textArray = pageInfo.Text;

		if (pageInfo.isPicture == 1){
			background.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {
							float ratioX;
							float ratioY;

							if (pageInfo.contentType
									.equalsIgnoreCase("Cover")) {
								// The cover ratio halves both sides; with a measured width of 800
								// and CoverActualWidth 2000 this gives 400 / 1000 = 0.4.
								// CoverActualWidth / 2 is integer division.
								ratioX = (float) (background.getMeasuredWidth() / 2) / (CoverActualWidth / 2);
								ratioY = (float) (background.getMeasuredHeight() / 2) / (CoverActualHeight / 2);
							} else {
								// The content ratio is measured size over actual size; 480 px over
								// 1200 gives 0.4 as well.
								ratioX = background.getMeasuredWidth()/ (float) ProductActualWidth;
								ratioY = background.getMeasuredHeight()/ (float) ProductActualHeight;
							}

							float x, y, width, height;
							String imgUri;

							int layoutWidth 	= (!pageInfo.contentType.equalsIgnoreCase("Cover")) ? background.getMeasuredWidth() : background.getMeasuredWidth() / 2;
							int actualWidth		= ProductActualWidth;

							ArrayList<Integer> removeArray = new ArrayList<Integer>();

							// A downloaded background file at the Asset path is used first; when
							// it is absent or reading it throws, the bundled asset with the same
							// name is loaded instead.
							String filename = new Asset(getApplicationContext())
									.getPath("background/" + backgroundImage);
							Bitmap bitmap;
							try {
								File jpgLoadFile = new File(filename);
								if (jpgLoadFile.exists())
									bitmap = ImageLoader.getInstance()
											.loadImageSync(
                                                    "file:///" + filename,
                                                    options);
								else
									bitmap = ImageLoader
											.getInstance()
											.loadImageSync(
													"assets://background/"
															+ backgroundImage,
													options);
							} catch (Exception ex) {
								bitmap = ImageLoader
										.getInstance()
										.loadImageSync(
												"assets://background/"
														+ backgroundImage,
												options);
							}

							BitmapDrawable d = new BitmapDrawable(bitmap);
							background.setBackgroundDrawable(d);

							// Keeps the frame on the page; SaveProject later captures page 0's
							// backLayout for the thumbnail.
							pageInfo.backLayout = background;

							for (int imgIndex = 0; imgIndex < pageInfo.Box
									.size(); imgIndex++) {
								// Disabled boxes are only recorded here, because removing them
								// during the loop would shift the indices that are still to be
								// visited.
								if (pageInfo.Box.get(imgIndex).isEnable == 0) {
									removeArray.add(imgIndex);
								} else {
									width = pageInfo.Box.get(imgIndex).width;
									height = pageInfo.Box.get(imgIndex).height;
									x = pageInfo.Box.get(imgIndex).x;
									y = pageInfo.Box.get(imgIndex).y;
									imgUri 	= pageInfo.Box.get(imgIndex).imgUri;
									float[] imgMatrix = pageInfo.Box.get(imgIndex).imgMatrix;

									// Box coordinates are in product units; with ratio 0.4, a box
									// at x 300 and 500 wide becomes a frame at 120 px and 200 px
									// wide.
									int frameWidth 	= Math.round(width * ratioX);
									int frameHeight = Math.round(height * ratioY);
									int frameX 		= Math.round(x * ratioX);
									int frameY 		= Math.round(y * ratioY);

									// custom image
									MyImageView frame = new MyImageView(getApplicationContext());
									background.addView(frame);

									frame.setScaleType(ImageView.ScaleType.MATRIX);

									FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(frameWidth, frameHeight);
									layoutParam.topMargin = frameY;
									layoutParam.leftMargin = frameX;

									frame.setLayoutParams(layoutParam);

									// load image
									InitializeImageView(frame, imgUri, imgMatrix, counter, imgIndex);
								}
							}

							// Removal runs backwards so each removal leaves the lower indices
							// valid; with 1 and 3 recorded, 3 goes first, then 1. intValue()
							// selects remove(int index) rather than remove(Object).
							for(int i = removeArray.size() - 1; i >= 0 ; i--){
									_projectInfo.page.get(counter).Box.remove(removeArray.get(i).intValue());
							}

							// HashMap iteration order is unspecified, so text views are added in
							// no fixed order.
							if (IsText == 1 && _textArray.size() >0) {
								Iterator<Map.Entry<String, TextInfo>> itr = _textArray.entrySet().iterator();
								while (itr.hasNext()) {
									Map.Entry<String, TextInfo> entry = itr.next();
									TextInfo textInfo = entry.getValue();

									// load text
									InitializeTextView(textInfo, ratioX, ratioY, background, counter);
								}
							}

							// destroy listener
							Utils.removeOnGlobalLayoutListener(background,
									this);
						}
					});
		}
	}

	/**
	 * Inflates one pager item per cover and per pair of content pages and sizes them from the
	 * display width. The cover item gets a single layout, and each content item gets two
	 * half-width pages.
	 */
	@Override
	public void getViews(){

		//Get device dimension
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// A 50 px margin is taken from the width; a 1080 px display gives a 1030 px pane.
		int paneWidth = (size.x - 50);
		int maxHeight = size.y;

		int width;
		int height;
		Float ratio;
		Float scale;
		float frontWidthRatio = 1.0f;
		float frontHeightRatio;

		int contentPageWidth = 0;
		int contentPageHeight = 0;

		int coverPageWidth = 0;
		int coverPageHeight = 0;

		//calculate size for content page
		if(ProductActualWidth >= ProductActualHeight){
			ratio = (float) ProductActualHeight / ProductActualWidth;

			width = (int) (1.0f * (paneWidth/2));
			height = (int) (paneWidth / 2 * ratio);

			contentPageWidth = width;
			contentPageHeight = height;
		}
		else{
			ratio = (float) ProductActualWidth / ProductActualHeight;

			width = (int) (ratio * (paneWidth / 2));
			height = (int) (1.0f * (paneWidth / 2));

			contentPageWidth = width;
			contentPageHeight = height;
		}

		// The cover is scaled down only when its actual height exceeds the pane; CoverActualHeight
		// 2060 on a 1030 pane gives a scale of 0.5.
		if(CoverActualHeight > paneWidth){
			scale = (float) paneWidth / CoverActualHeight;
		}
		else{
			scale = 1.0f;
		}

		//calculate size for cover page
		if(CoverActualWidth >= CoverActualHeight){
			ratio = (float) CoverActualHeight / CoverActualWidth;
			frontHeightRatio = ratio;

			width = (int) (1.0f * paneWidth * scale);
			height = (int) (paneWidth * scale * ratio);

			coverPageWidth = width;
			coverPageHeight = height;
		}
		else{
			ratio = (float) CoverActualWidth / CoverActualHeight;
			frontWidthRatio = ratio;

			height = (int) (1.0f * paneWidth * scale);
			width = (int) (paneWidth * scale * ratio);

			coverPageWidth = width;
			coverPageHeight = height;

			frontHeightRatio = 1.0f;
		}

		// The art area fills 96.1% of each content page, and the front cover 95.7% of the scaled
		// pane; the setX and setY offsets below place it inside the page border.
		int contentWidth 	= (int) (0.961 * contentPageWidth);
		int contentHeight 	= (int) (0.961 * contentPageHeight);

		double coverFrontSize = paneWidth * 0.957 * scale;
		int coverFrontWidth = (int) (frontWidthRatio * coverFrontSize);
		int coverFrontHeight= (int) (coverFrontSize * frontHeightRatio);

		// Counts the pages bound so far; it is passed as the page index to InitializePointer and
		// BindPageLayout.
		int pointer = 0;

		//create the pager layout
		int pageSize = _projectInfo.page.size();

		// The cover makes an item on its own. A content page makes an item only when the next page
		// shares its pageOrder, and then the extra counter step at the end skips that partner.
		for(int counter = 0; counter < pageSize; counter++){
			View pagerLayout = inflater.inflate(R.layout.photobook_editor_pager, null);

			LinearLayout coverLayout = (LinearLayout) pagerLayout.findViewById(R.id.LayoutCover);
			LinearLayout contentLayout = (LinearLayout) pagerLayout.findViewById(R.id.LayoutContent);
			LinearLayout contentLayout1 = (LinearLayout) pagerLayout.findViewById(R.id.LayoutContent1);
			LinearLayout contentLayout2 = (LinearLayout) pagerLayout.findViewById(R.id.LayoutContent2);

			FrameLayout frontCoverLayout= (FrameLayout) pagerLayout.findViewById(R.id.ArtLayoutCover);
			FrameLayout artLayout1		= (FrameLayout) pagerLayout.findViewById(R.id.ArtLayout1);
			FrameLayout artLayout2 		= (FrameLayout) pagerLayout.findViewById(R.id.ArtLayout2);

			LinearLayout baseLayout 	= (LinearLayout) pagerLayout.findViewById(R.id.BaseLayoutCover);
			LinearLayout baseLayout1 	= (LinearLayout) pagerLayout.findViewById(R.id.BaseLayout1);
			LinearLayout baseLayout2 	= (LinearLayout) pagerLayout.findViewById(R.id.BaseLayout2);

			TextView txtPageCoverFront 	= (TextView) pagerLayout.findViewById(R.id.txtPageFrontCover);
			TextView txtPageCoverBack 	= (TextView) pagerLayout.findViewById(R.id.txtPageBackCover);
			TextView txtPage1 			= (TextView) pagerLayout.findViewById(R.id.txtPage1);
			TextView txtPage2 			= (TextView) pagerLayout.findViewById(R.id.txtPage2);

			Button btnCoverTemplate 	= (Button) pagerLayout.findViewById(R.id.btnCoverTemplateSelected);
			Button btnContentTemplate1 	= (Button) pagerLayout.findViewById(R.id.btnContentTemplateSelected1);
			Button btnContentTemplate2 	= (Button) pagerLayout.findViewById(R.id.btnContentTemplateSelected2);

			LinearLayout pointerAreaCover = (LinearLayout) pagerLayout.findViewById(R.id.layoutPointerAreaCover);
			LinearLayout pointerArea1 	= (LinearLayout) pagerLayout.findViewById(R.id.layoutPointerArea1);
			LinearLayout pointerArea2 	= (LinearLayout) pagerLayout.findViewById(R.id.layoutPointerArea2);

			PageInfo leftpage = _projectInfo.page.get(counter);
			// On the last page a blank PageInfo stands in for the right-hand page, so the code
			// never reads past the end of the list.
			PageInfo rightpage = (counter + 1 < _projectInfo.page.size())
					? _projectInfo.page.get(counter + 1) : new PageInfo();

			final int pageIndex = counter;

			if(leftpage.contentType.equalsIgnoreCase("Cover")){
					coverLayout.setVisibility(View.VISIBLE);

					contentLayout1.setVisibility(View.GONE);
					contentLayout2.setVisibility(View.GONE);

					//Resize cover and front layout
					baseLayout.setLayoutParams(new LinearLayout.LayoutParams(coverPageWidth, coverPageHeight));
					frontCoverLayout.setX(coverPageWidth * 0.022f);
					frontCoverLayout.setY(coverPageHeight * 0.026f);

					frontCoverLayout.setLayoutParams(new LinearLayout.LayoutParams(coverFrontWidth, coverFrontHeight));

                    // Cover descriptions hold "back,front". Without a comma coverDesc[1] throws
                    // ArrayIndexOutOfBoundsException.
                    String[] coverDesc = leftpage.pageDesc.split(",");

					txtPageCoverFront.setText(coverDesc[1]);
					txtPageCoverBack.setText(coverDesc[0]);

                    InitializePointer(pointerAreaCover, btnCoverTemplate, pointer);
					btnCoverTemplate.setSelected(true );
					leftpage.baseLayout = baseLayout;
					BindPageLayout(leftpage, frontCoverLayout, pointer);
					pagers.add(pagerLayout);

					// pointerSelected acts only when the cover is a template page and is not
					// already the selected index.
					pointerSelected(pageIndex);

					pointer	= pointer + 1;
			}
			else{

					coverLayout.setVisibility(View.GONE);

					contentLayout1.setVisibility(View.VISIBLE);
					contentLayout2.setVisibility(View.VISIBLE);

					baseLayout1.setLayoutParams(new LinearLayout.LayoutParams(contentPageWidth, contentPageHeight));
					baseLayout2.setLayoutParams(new LinearLayout.LayoutParams(contentPageWidth, contentPageHeight));

					artLayout1.setX(contentPageWidth * 0.038f);
					artLayout1.setY(contentPageHeight * 0.025f);
					artLayout1.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));

					artLayout2.setX(0);
					artLayout2.setY(contentPageHeight * 0.025f);
					artLayout2.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));

					if (leftpage.pageOrder == rightpage.pageOrder) {

						if (leftpage.isTemplate == 1) {
                            InitializePointer(pointerArea1, btnContentTemplate1, pointer);
						} else {
							btnContentTemplate1.setVisibility(View.INVISIBLE);
						}

						txtPage1.setText(leftpage.pageDesc);
						txtPage1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (pageIndex != pointerSelected) {
									pointerSelected(pageIndex);
								}
							}
						});

						leftpage.baseLayout = baseLayout1;
						BindPageLayout(leftpage, artLayout1, pointer);

						pointer = pointer + 1;

						if (rightpage.isTemplate == 1) {
                            InitializePointer(pointerArea2,btnContentTemplate2, pointer);
						} else {
							btnContentTemplate2.setVisibility(View.INVISIBLE);
						}

						txtPage2.setText(rightpage.pageDesc);
						txtPage2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (pageIndex + 1 != pointerSelected) {
									pointerSelected(pageIndex + 1);
								}
							}
						});

						rightpage.baseLayout = baseLayout2;
						BindPageLayout(rightpage, artLayout2, pointer);
						pointer = pointer + 1;

						pagers.add(pagerLayout);
						counter = counter + 1;
					}
			}
		}

		// The offscreen limit equals the page count, so the pager keeps all items created and the
		// layouts stored on each PageInfo stay in it.
		editorPager.setOffscreenPageLimit(_projectInfo.page.size());

	}

	/**
	 * Moves the selection to a template page. It swaps the pointer buttons' selected state,
	 * highlights the page's template in the matching list and scrolls it into view, scrolls the
	 * nav strip, and updates the text button.
	 */
	@Override
	public void pointerSelected(final int index){
		if(_projectInfo.page.get(index).isTemplate == 1){
			if(index != pointerSelected){
				// The handler posts to the current thread's looper, so the work runs after the
				// current message; pointerSelected is read again inside, at that time.
				Handler handler = new Handler();
				handler.post(new Runnable(){
					@Override
					public void run(){
						@SuppressWarnings("unused")
                        Integer oldIndex = pointerSelected;
						String Template_Id = _projectInfo.page.get(index).templateID;
						String OldTemplate_Id = _projectInfo.page.get(pointerSelected).templateID;

						// Runs before the update on the next line, so the button of the previous
						// selection is cleared.
						_projectInfo.page.get(pointerSelected).btnTemplatePointer.setSelected(false);
						_projectInfo.page.get(index).btnTemplatePointer.setSelected(true);
						pointerSelected = index;

						// The old template is cleared from both maps, because its ID may sit in
						// either the cover list or the content list.
						if(HashCoverTemplate.get(OldTemplate_Id) != null){
							HashCoverTemplate.get(OldTemplate_Id).setPadding(0, 0, 0, 0);
							HashCoverTemplate.get(OldTemplate_Id).invalidate();
						}

						if(HashContentTemplate.get(OldTemplate_Id) != null){
							HashContentTemplate.get(OldTemplate_Id).setPadding(0, 0, 0, 0);
							HashContentTemplate.get(OldTemplate_Id).invalidate();
						}

						if(_projectInfo.page.get(index).contentType.contains("Cover")){
							HSVCoverTemplate.setVisibility(View.VISIBLE);
							HSVContentTemplate.setVisibility(View.INVISIBLE);

							HashCoverTemplate.get(Template_Id).setPadding(5, 5, 5, 5);
							HashCoverTemplate.get(Template_Id).invalidate();

							HorizontalScrollView templateList = (HorizontalScrollView) findViewById(R.id.HSVCoverTemplate);
                            int orderID = HashCoverTemplateOrder.get(Template_Id);

							// The list scrolls to the thumbnail width times its order; a 120 px
							// width with order 4 animates to 480 px over 800 ms.
							ObjectAnimator animator = ObjectAnimator.ofInt(templateList, "scrollX", HashCoverTemplate.get(Template_Id).getWidth() * orderID);
							animator.setDuration(800);
							animator.start();

						}
						else if(_projectInfo.page.get(index).contentType.contains("Content")){
							HSVContentTemplate.setVisibility(View.VISIBLE);
							HSVCoverTemplate.setVisibility(View.INVISIBLE);

							HashContentTemplate.get(Template_Id).setPadding(5, 5, 5, 5);
							HashContentTemplate.get(Template_Id).invalidate();

							HorizontalScrollView templateList = (HorizontalScrollView) findViewById(R.id.HSVContentTemplate);
                            int orderID = HashContentTemplateOrder.get(Template_Id);

							ObjectAnimator animator = ObjectAnimator.ofInt(templateList, "scrollX", HashContentTemplate.get(Template_Id).getWidth() * orderID);
							animator.setDuration(800);
							animator.start();
						}

						if(HashPageNav.get(pointerSelected) != null){
							HorizontalScrollView pageNavList = (HorizontalScrollView) findViewById(R.id.HSVPageNav);
							LinearLayout navLayout =  (LinearLayout) findViewById(R.id.ViewPageList);
							LinearLayout view = (LinearLayout) navLayout.getChildAt(0);

							// The nav strip scrolls by the first item's width times index / 2, so
							// index 5 gives twice the item width.
							ObjectAnimator animator = ObjectAnimator.ofInt(pageNavList, "scrollX", view.getWidth() * (index / 2));
							animator.setDuration(800);
							animator.start();
						}

						updateText();
					}

				});
			}
		}
	}

	/**
	 * Writes a PNG thumbnail of the cover, saves the project content and records the project in
	 * the saved list. Page 0's backLayout must already have been set by BindPageLayout.
	 */
	@Override
	public void SaveProject(){
		//Save Thumbnail
		FrameLayout backLayout = _projectInfo.page.get(0).backLayout;
		backLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		backLayout.buildDrawingCache();

		// Keeps only the right half of the capture; an 800 px wide layout gives the strip from x
		// 400 to 800.
		Bitmap bitmap = Bitmap.createBitmap(backLayout.getDrawingCache(), backLayout.getMeasuredWidth() / 2, 0, backLayout.getMeasuredWidth() / 2, backLayout.getHeight());

		String thumbName = _projectInfo.projectCode + ".png";


		try {
			FileOutputStream fos = this.getApplicationContext().openFileOutput(thumbName, Context.MODE_PRIVATE);
			// The file goes to app-private storage as "<projectCode>.png"; PNG is lossless, so the
			// quality value 50 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
			fos.close();
		} catch (FileNotFoundException e1) {
			Log.d("", "File not found: " + e1.getMessage());
		} catch (IOException e2) {
			Log.d("", "Error accessing file: " + e2.getMessage());
		}

		// Saves the project content between writing the thumbnail and freeing the drawing cache.
		_projectInfo.saveContent();

		backLayout.destroyDrawingCache();

		SavedProjectList savedProjectList = new SavedProjectList(this);
		// The saved list entry gets the project's code, its name and the value 1.
		savedProjectList.updateList(_projectInfo.projectCode, _projectInfo.projectName, 1);

	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {}
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {}
	@Override
	@Nullable
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		// Returning null lets the delegate start the action mode itself.
		return null;
	}

}
