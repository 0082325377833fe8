/*
 * Runs an editor screen for a multi-page project held in _projectInfo, on top of EditorBase.
 * onCreate reads codes and the page count from the intent, installs the toolbar through an
 * AppCompatDelegate, and calls the Init steps in a fixed order. getViews builds one pager view per
 * page, sized from the screen and the product's and cover's actual dimensions, and BindPageLayout
 * fills each page once its frame is measured. The pointerSelected field holds the selected
 * template page, which drives the template strips, the page-thumbnail strip and the Insert Text
 * button. Saving writes a PNG of page 0 to app-private storage and updates the saved project list.
 */
package my.com.selverex.view;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import my.com.selverex.R;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.TextInfo;
import my.com.selverex.component.MyImageView;
import my.com.selverex.util.Asset;
import my.com.selverex.util.EditorBase;
import my.com.selverex.util.Utils;

@SuppressWarnings("deprecation")
public class LayflatEditor extends EditorBase implements AppCompatCallback {
	/**
	 * Supplies the content view and support action bar; this class is its AppCompatCallback, which
	 * is why the three action-mode methods at the end exist.
	 */
	private AppCompatDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The delegate must be created and handed the layout before any findViewById call below,
		// because the layout is installed through it.
		delegate = AppCompatDelegate.create(this, this);
		delegate.onCreate(savedInstanceState);
		delegate.setContentView(R.layout.layflat_editor);

		// Get From Intent
		Bundle extras = getIntent().getExtras();
		// Only Mode and PageCount have defaults (empty string and 0); ProductCode must be present
		// because InitActionBar calls equalsIgnoreCase on it.
		ThemeCode = extras.getString("ThemeCode");
		ProductCode = extras.getString("ProductCode");
		ProjectCode = extras.getString("ProjectCode");
		PhotoList = extras.getString("PhotoList");
		editMode = extras.getString("Mode", "");
		ThemeCategory = extras.getString("ThemeCategory");
		P_PageCount = extras.getInt("PageCount", 0);

		URL_UPDATE_UPLOAD_STATUS = getString(R.string.URL_UPDATE_UPLOAD_STATUS);

		InitActionBar();

		InitImageLoader();

		//Get Views
		ViewCoverTemplateList = (LinearLayout) findViewById(R.id.ViewCoverTemplateList);
		ViewContentTemplateList = (LinearLayout) findViewById(R.id.ViewContentTemplateList);
		ViewPageList = (LinearLayout) findViewById(R.id.ViewPageList);
		HSVCoverTemplate = (HorizontalScrollView) findViewById(R.id.HSVCoverTemplate);
		HSVContentTemplate = (HorizontalScrollView) findViewById(R.id.HSVContentTemplate);
		txtProjectName = (TextView) findViewById(R.id.txtProjectName);
		txtEditorMsg = (TextView) findViewById(R.id.txtEditorMsg);
		btnText = (Button) findViewById(R.id.btnText);

		// InitPageChangeListener only assigns the pageChangeListener field, so it runs before
		// InitPager; setEditorMsg, InitTemplate and the text setup follow once the pager exists.
		InitProjectInfo();
		InitPageChangeListener();
		InitPager();
		setEditorMsg();
		InitTemplate();
		InitProjectNameText();
		InitInsertText();
	}

	/**
	 * Installs the toolbar as the support action bar and adds a custom view, aligned right and
	 * centred vertically, that holds the preview, order and save icons.
	 */
	private void InitActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
		delegate.setSupportActionBar(toolbar);
		LayoutInflater inflator = LayoutInflater.from(this);
		// A throwaway LinearLayout parent with attachToRoot false lets the root's layout
		// attributes resolve without attaching it; setCustomView below gives the real layout
		// params.
		View v = inflator.inflate(R.layout.custom_menu_editor, new LinearLayout(this), false);
		ActionBar actionbar = delegate.getSupportActionBar();
		actionbar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		actionbar.setDisplayShowCustomEnabled(true);

		ImageView actionPreview = (ImageView) v.findViewById(R.id.actionPreview);

		// hide preview for these products
		if (ProductCode.equalsIgnoreCase("PCL0608P28") || ProductCode.equalsIgnoreCase("PCP0806P28")) {
			actionPreview.setVisibility(View.GONE);
		}


		ImageView actionOrder = (ImageView) v.findViewById(R.id.actionOrder);
		ImageView actionSave = (ImageView) v.findViewById(R.id.actionSave);

		// setDisplayOptions replaces every display flag at once, so this mask must keep
		// DISPLAY_SHOW_CUSTOM or the custom view enabled above would be hidden again.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

		actionPreview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog cannot be cancelled. It stays up while the project is saved and the
				// preview screen is started, and it is dismissed only after startActivity returns.
				// SaveProject draws the page's views, so it runs here on the UI thread.
				final ProgressDialog progressDialog;
				progressDialog = ProgressDialog.show(LayflatEditor.this, "", "Loading...");
				progressDialog.setCancelable(false);
				SaveProject();
				new Thread() {
					public void run() {
						// LayflatPreview receives the actual product and cover sizes and the
						// project code, which it can use to reload the PNG and content just saved.
						Bundle bundle = new Bundle();
						Intent myIntent = new Intent(LayflatEditor.this, LayflatPreview.class);
						bundle.putInt("ProductActualWidth", ProductActualWidth);
						bundle.putInt("ProductActualHeight", ProductActualHeight);
						bundle.putInt("CoverActualWidth", CoverActualWidth);
						bundle.putInt("CoverActualHeight", CoverActualHeight);
						bundle.putString("projectCode", _projectInfo.projectCode);
						myIntent.putExtras(bundle);
						startActivity(myIntent);
						progressDialog.dismiss();
					}
				}.start();
			}
		});

		actionSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The toast is shown as soon as finalizeImage returns; nothing from that call is
				// checked.
				finalizeImage();
				Toast.makeText(getApplicationContext(), "Project Saved", Toast.LENGTH_LONG).show();
			}
		});

		actionOrder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				preActionOrder();
			}
		});
	}

	/**
	 * Builds one thumbnail per page that has no entry yet in HashPageNav, so calling this again
	 * adds only pages that are still missing. Each thumbnail is a half-size copy of the page's
	 * baseLayout drawing cache, and tapping it smooth-scrolls the pager to that page.
	 */
	@Override
	public void InitPageNav() {
		// Initialize Page Navigation
		for (int i = 0; i < _projectInfo.page.size(); i++) {
			final int counter = i;
			// HashPageNav is keyed by page index, so the check also keeps duplicate children out
			// of ViewPageList.
			if (HashPageNav.get(i) == null) {
				final View child = getLayoutInflater().inflate(R.layout.layflat_editor_page_nav, null);
				final ImageView imgNav = (ImageView) child.findViewById(R.id.imgPageNav);
				TextView txtNav = (TextView) child.findViewById(R.id.txtPageNav);

				LinearLayout baseLayout = _projectInfo.page.get(i).baseLayout;
				if (baseLayout != null) {
					baseLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
					baseLayout.buildDrawingCache();
					if (baseLayout.getDrawingCache() != null) {
						// Measured 800 by 600 gives a 400 by 300 thumbnail. If the cache is null,
						// for example before layout, the image stays empty until updatePageNav
						// fills it.
						imgNav.setImageBitmap(Bitmap.createScaledBitmap(baseLayout.getDrawingCache(), (baseLayout.getMeasuredWidth() / 2),
								(baseLayout.getMeasuredHeight() / 2), false));
						baseLayout.destroyDrawingCache();
					}
				}
				// The label drops "Page ", so a pageDesc of "Page 3" shows as "3".
				txtNav.setText(_projectInfo.page.get(i).pageDesc.replace("Page ", ""));
				child.setTag(i);
				imgNav.setTag(i);
				imgNav.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						editorPager.setCurrentItem(counter, true);
					}
				});
				HashPageNav.put(i, imgNav);
				// The add is posted to the UI thread whichever thread runs this loop, so the child
				// can appear after bPageNavRender is already true.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewPageList.addView(child);
					}
				});
			}
		}

		bPageNavRender = true;
	}

	private void InitPageChangeListener() {
		// onPageSelected acts only while Scroll_State is SETTLING, so selections reported while
		// the pager is idle or being dragged are ignored. isTemplate values 1 and 0 select the
		// page itself; any other value selects the next page, but only if that page is a template;
		// for example, position 3 checks page 4.
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			// This method will be invoked when a new page becomes selected.
			@Override
			public void onPageSelected(int position) {
				// Selection reacts only once a scroll is settling onto a page.
				if (Scroll_State == ViewPager.SCROLL_STATE_SETTLING) {
					if (position >= 0 && _projectInfo.page.get(position).isTemplate == 1)
						pointerSelected(position);
					else if (position >= 0 && _projectInfo.page.get(position).isTemplate == 0)
						pointerSelected(position);
					else {
						// Get the next position after the swipe position
						int _nextPos = position + 1;
						if (_nextPos < _projectInfo.page.size())
							if (_projectInfo.page.get(_nextPos).isTemplate == 1)
								pointerSelected(_nextPos);
					}
				}
			}

			@Override
			// This method will be invoked when the current page is scrolled, either as part
			// of a programmatically initiated smooth scroll or a user initiated touch scroll.
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Called when the scroll state changes.
			@Override
			public void onPageScrollStateChanged(int state) {
				// Keeps Scroll_State current so onPageSelected can tell whether a scroll is
				// settling.
				Scroll_State = state;
			}
		};
	}

	/**
	 * Brings the page's imgFrame to the front, then rebuilds its half-size thumbnail on the UI
	 * thread. Destroying the cache first forces a fresh render, so the thumbnail reflects the
	 * latest edits.
	 */
	@Override
	public void updatePageNav_repeat(final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_projectInfo.page.get(index).imgFrame != null)
					_projectInfo.page.get(index).imgFrame.bringToFront();
				ImageView navImage = HashPageNav.get(index);
				LinearLayout baseLayout = _projectInfo.page.get(index).baseLayout;

				if (baseLayout != null && navImage != null) {
					baseLayout.destroyDrawingCache();
					baseLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
					baseLayout.buildDrawingCache();
					navImage.setImageBitmap(Bitmap.createScaledBitmap(baseLayout.getDrawingCache(), (baseLayout.getMeasuredWidth() / 2),
							(baseLayout.getMeasuredHeight() / 2), false));
					baseLayout.destroyDrawingCache();
				}
			}
		});

	}

	/**
	 * Runs the same steps as updatePageNav_repeat: the imgFrame comes to the front and the
	 * thumbnail is redrawn from a freshly built drawing cache.
	 */
	@Override
	public void updatePageNav(final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_projectInfo.page.get(index).imgFrame != null)
					_projectInfo.page.get(index).imgFrame.bringToFront();
				ImageView navImage = HashPageNav.get(index);
				LinearLayout baseLayout = _projectInfo.page.get(index).baseLayout;

				if (baseLayout != null && navImage != null) {
					baseLayout.destroyDrawingCache();
					baseLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
					baseLayout.buildDrawingCache();

					navImage.setImageBitmap(Bitmap.createScaledBitmap(baseLayout.getDrawingCache(), (baseLayout.getMeasuredWidth() / 2),
							(baseLayout.getMeasuredHeight() / 2), false));
					baseLayout.destroyDrawingCache();
				}
			}
		});

	}

	/**
	 * Computes pager sizes for content and cover pages from the screen size, then inflates one
	 * pager view per page into pagers. Each page shows either its cover or its content layout,
	 * with the art frame centred horizontally.
	 */
	@Override
	public void getViews() {
		int productPagerWidth;
		int productPagerHeight;
		int coverPagerWidth;
		int coverPagerHeight;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		// A landscape product takes 80% of the screen width and keeps its aspect ratio. On a
		// 1080-wide screen, a 3000 by 2000 product gives a width of 864, a ratio of 0.288 and a
		// height of 576.
		if (ProductActualWidth > ProductActualHeight) {
			productPagerWidth = Math.round(width * 0.8f);
			float ratio = (float) productPagerWidth / (float) ProductActualWidth;
			productPagerHeight = Math.round(ProductActualHeight * ratio);
		} else {
			// Portrait or square products start at 45% of screen height, shrunk further when the
			// actual height exceeds 80% of it. With a screen height of 1920, a 1500 by 2000
			// product gives 864 × 1536/2000 ≈ 664 high and 498 wide.
			float MaxHeight = height * 0.8f;
			float ProductPagerMaxHeight = height * 0.45f;
			if (ProductActualHeight > MaxHeight) {
				ProductPagerMaxHeight = ProductPagerMaxHeight * (MaxHeight / ProductActualHeight);
			}
			productPagerHeight = Math.round(ProductPagerMaxHeight);
			float ratio = (float) productPagerHeight / (float) ProductActualHeight;
			productPagerWidth = Math.round(ProductActualWidth * ratio);
		}

		if (CoverActualWidth > CoverActualHeight) {
			coverPagerWidth = Math.round(width * 0.8f);
			float ratio = (float) coverPagerWidth / (float) CoverActualWidth;
			coverPagerHeight = Math.round(CoverActualHeight * ratio);
		} else {
			float MaxHeight = height * 0.8f;
			float CoverPagerMaxHeight = height * 0.45f;
			if (CoverActualHeight > MaxHeight) {
				CoverPagerMaxHeight = CoverPagerMaxHeight * (MaxHeight / CoverActualHeight);
			}

			coverPagerHeight = Math.round(CoverPagerMaxHeight);
			float ratio = (float) coverPagerHeight / (float) CoverActualHeight;
			coverPagerWidth = Math.round(CoverActualWidth * ratio);
		}

		// pointer is incremented in both branches, so it always equals i when passed to
		// InitializePointer.
		int pointer = 0; // counter for template pointer arraylist
		for (int i = 0; i < _projectInfo.page.size(); i++) {
			final View child = inflater.inflate(R.layout.layflat_editor_pager, null);
			final LinearLayout LayoutCover = (LinearLayout) child.findViewById(R.id.LayoutCover);
			final LinearLayout LayoutContent = (LinearLayout) child.findViewById(R.id.LayoutContent);
			// Cover Calculation
			final FrameLayout ArtLayoutCover = (FrameLayout) child.findViewById(R.id.ArtLayoutCover);
			final LinearLayout BaseLayoutCover = (LinearLayout) child.findViewById(R.id.BaseLayoutCover);
			TextView txtPage = (TextView) child.findViewById(R.id.txtPage);

			// Cover Template
			final Button btnCoverTemplate = (Button) child.findViewById(R.id.btnCoverTemplateSelected);
			final LinearLayout layoutPointerAreaCover = (LinearLayout) child.findViewById(R.id.layoutPointerAreaCover);

			// Content Template
			final FrameLayout ArtLayoutContent = (FrameLayout) child.findViewById(R.id.ArtLayoutContent);
			final LinearLayout BaseLayoutContent = (LinearLayout) child.findViewById(R.id.BaseLayoutContent);
			TextView txtPageContent = (TextView) child.findViewById(R.id.txtPageContent);
			final Button btnContentTemplate = (Button) child.findViewById(R.id.btnContentTemplateSelected);
			final LinearLayout layoutPointerAreaContent = (LinearLayout) child.findViewById(R.id.layoutPointerAreaContent);

			PageInfo pageInfo = _projectInfo.page.get(i);

			if (pageInfo.contentType.equalsIgnoreCase("Cover")) {
				LayoutCover.setVisibility(View.VISIBLE);
				LayoutContent.setVisibility(View.GONE);

				BaseLayoutCover.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, coverPagerHeight));
				// Integer division centres the frame, so (1080 − 864) / 2 gives an x of 108.
				ArtLayoutCover.setX((width - coverPagerWidth) / 2);
				ArtLayoutCover.setLayoutParams(new LinearLayout.LayoutParams(coverPagerWidth, coverPagerHeight));
				txtPage.setText(pageInfo.pageDesc.replace(",", " "));

				InitializePointer(layoutPointerAreaCover, btnCoverTemplate, pointer++);
				btnCoverTemplate.setSelected(true);
				// baseLayout is what the thumbnail code draws from, so it must be set before any
				// updatePageNav call for this page.
				pageInfo.baseLayout = BaseLayoutCover;
				BindPageLayout(pageInfo, ArtLayoutCover, i);
				pagers.add(child);
				pointerSelected(i); // initialize first cover as the default
			} else {
				LayoutCover.setVisibility(View.GONE);
				LayoutContent.setVisibility(View.VISIBLE);
				BaseLayoutContent.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, productPagerHeight));
				ArtLayoutContent.setX((width - productPagerWidth) / 2);
				ArtLayoutContent.setLayoutParams(new LinearLayout.LayoutParams(productPagerWidth, productPagerHeight));
				txtPageContent.setText(pageInfo.pageDesc.replace(",", " "));

				InitializePointer(layoutPointerAreaContent, btnContentTemplate, pointer++);
				btnContentTemplate.setSelected(true);
				pageInfo.baseLayout = BaseLayoutContent;
				BindPageLayout(pageInfo, ArtLayoutContent, i);

				pagers.add(child);
			}
		}

		// The limit equals the page count, so every page view stays alive and its baseLayout and
		// backLayout remain usable for thumbnails and saving.
		editorPager.setOffscreenPageLimit(_projectInfo.page.size());
	}

	/**
	 * Saves a half-size PNG of page 0's background frame, then the project content, then the
	 * saved-list entry. backLayout is set only inside BindPageLayout's layout listener, so page 0
	 * must have been laid out first.
	 */
	@Override
	public void SaveProject() {
		Bitmap b;
		FrameLayout backLayout = _projectInfo.page.get(0).backLayout;
		backLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		backLayout.buildDrawingCache();
		// A 864 by 576 frame is stored as a 432 by 288 image.
		b = Bitmap.createScaledBitmap(backLayout.getDrawingCache(), (backLayout.getMeasuredWidth() / 2), (backLayout.getMeasuredHeight() / 2), false);
		String fileImageName = _projectInfo.projectCode + ".png";
		FileOutputStream out;
		try {
			// MODE_PRIVATE replaces any earlier file of the same projectCode name. PNG is
			// lossless, so the quality value 50 has no effect.
			out = getApplicationContext().openFileOutput(fileImageName, Context.MODE_PRIVATE);
			b.compress(Bitmap.CompressFormat.PNG, 50, out);
			out.close();
		} catch (FileNotFoundException e) {
			Log.d("", "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d("", "Error accessing file: " + e.getMessage());
		}

		// File errors are only logged; the content save and the list update still run afterwards.
		_projectInfo.saveContent();
		backLayout.destroyDrawingCache();

		SavedProjectList savedProjectList = new SavedProjectList(this);
		savedProjectList.updateList(_projectInfo.projectCode, _projectInfo.projectName, 1);
	}

	/**
	 * When a template page other than the current one is chosen, the switch is posted through a
	 * Handler and runs later on this thread's looper. Otherwise only the strip visibility and the
	 * page-strip scroll change, and pointerSelected keeps its value.
	 */
	@Override
	public void pointerSelected(final int index) {
		if (_projectInfo.page.get(index).isTemplate == 1 && index != (pointerSelected)) {
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// delTemplateID must be read before pointerSelected is reassigned, or the old
					// highlight could not be cleared.
					Integer oldTemplatePointer = Integer.valueOf(pointerSelected);
					String templateID = _projectInfo.page.get(index).templateID;
					String delTemplateID = _projectInfo.page.get(pointerSelected).templateID;
					_projectInfo.page.get(pointerSelected).btnTemplatePointer.setSelected(false);
					_projectInfo.page.get(index).btnTemplatePointer.setSelected(true);
					pointerSelected = index;

					// The old template may sit in either strip, so both maps are checked and its
					// padding is reset to 0.
					if (HashCoverTemplate.get(delTemplateID) != null) {
						HashCoverTemplate.get(delTemplateID).setPadding(0, 0, 0, 0);
						HashCoverTemplate.get(delTemplateID).invalidate();
					}
					if (HashContentTemplate.get(delTemplateID) != null) {
						HashContentTemplate.get(delTemplateID).setPadding(0, 0, 0, 0);
						HashContentTemplate.get(delTemplateID).invalidate();
					}

					if (_projectInfo.page.get(index).contentType.contains("Cover")) {
						HSVCoverTemplate.setVisibility(View.VISIBLE);
						HSVContentTemplate.setVisibility(View.INVISIBLE);
						// A padding of 5 px marks the selected thumbnail. templateID must be a key
						// in both HashCoverTemplate and HashCoverTemplateOrder; contains here is
						// case-sensitive, whereas getViews uses equalsIgnoreCase.
						HashCoverTemplate.get(templateID).setPadding(5, 5, 5, 5);
						HashCoverTemplate.get(templateID).invalidate();

						HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.HSVCoverTemplate);
						int t_index1 = HashCoverTemplateOrder.get(templateID);
						// Scrolls by thumbnail width times order position: a 120 px thumbnail at
						// order 3 animates scrollX to 360 over 800 ms.
						ObjectAnimator anim = ObjectAnimator.ofInt(hsv, "scrollX", HashCoverTemplate.get(templateID).getWidth() * t_index1);
						anim.setDuration(800);
						anim.start();


					} else if (_projectInfo.page.get(index).contentType.contains("Content")) {
						HSVContentTemplate.setVisibility(View.VISIBLE);
						HSVCoverTemplate.setVisibility(View.INVISIBLE);
						HashContentTemplate.get(templateID).setPadding(5, 5, 5, 5);
						HashContentTemplate.get(templateID).invalidate();

						HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.HSVContentTemplate);
						int t_index1 = HashContentTemplateOrder.get(templateID);
						ObjectAnimator anim = ObjectAnimator.ofInt(hsv, "scrollX", HashContentTemplate.get(templateID).getWidth() * t_index1);
						anim.setDuration(800);
						anim.start();
					}


					if (HashPageNav.get(pointerSelected) != null) {
						HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.HSVPageNav);
						// The page strip scrolls by the first thumbnail's width times the page
						// index, which assumes every thumbnail has the same width.
						ObjectAnimator anim = ObjectAnimator.ofInt(hsv, "scrollX", ((LinearLayout) ((LinearLayout) findViewById(R.id.ViewPageList)).getChildAt(0)).getWidth() * index);
						anim.setDuration(800);
						anim.start();
					}
					updateText();
				}
			});
		} else { // non-template page or the already selected page
			// "Default" hides both template strips and "Content" shows the content strip; any
			// other type, such as a cover, leaves visibility as it was.
			if (_projectInfo.page.get(index).contentType.contains("Default")) {
				HSVContentTemplate.setVisibility(View.INVISIBLE);
				HSVCoverTemplate.setVisibility(View.INVISIBLE);
			} else if (_projectInfo.page.get(index).contentType.contains("Content")) {
				HSVContentTemplate.setVisibility(View.VISIBLE);
				HSVCoverTemplate.setVisibility(View.INVISIBLE);
			}

			if (HashPageNav.get(pointerSelected) != null) {
				HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.HSVPageNav);
				ObjectAnimator anim = ObjectAnimator.ofInt(hsv, "scrollX", ((LinearLayout) ((LinearLayout) findViewById(R.id.ViewPageList)).getChildAt(0)).getWidth() * index);
				anim.setDuration(800);
				anim.start();
			}
		}
	}

	/**
	 * Defers page building until the background frame has a measured width, then runs once because
	 * the listener removes itself at the end. Everything is placed by scaling the stored page
	 * coordinates by measured width divided by actual width.
	 */
	public void BindPageLayout(final PageInfo pageInfo, final FrameLayout background, final int counter) {
		// Background
		final String backgroundImage = pageInfo.pageBackground;

		// isText
		final Integer IsText = pageInfo.isText;
		final Integer TextCount = pageInfo.Text.size();
		final HashMap _textArray = pageInfo.Text;

		// For example, a measured width of 864 over a cover width of 3000 gives a ratio of 0.288.
		background.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				String bgPath = new Asset(getApplicationContext()).getPath("background/" + backgroundImage);

				float ratio;

				// Cover and content pages scale against different actual widths
				if (pageInfo.contentType.equalsIgnoreCase("Cover"))
					ratio = background.getMeasuredWidth() / (float) CoverActualWidth;
				else
					ratio = background.getMeasuredWidth() / (float) ProductActualWidth;

				Bitmap bMap = null;
				try {
					//check whether file exist in local directory or assets folder
					File file = new File(bgPath);
					// If the background exists as a local file it loads from a file URI;
					// otherwise, or on any exception, it loads from assets under background/. The
					// load is synchronous, so bMap is ready here.
					if (file.exists()) {
						bgPath = "file:///" + bgPath;
						bMap = ImageLoader.getInstance()
								.loadImageSync(bgPath, options);
					} else {
						bgPath = "assets://background/" + backgroundImage;
						bMap = ImageLoader.getInstance()
								.loadImageSync(bgPath, options);
					}
				} catch (Exception e) {
					bgPath = "assets://background/" + backgroundImage;
					bMap = ImageLoader.getInstance()
							.loadImageSync(bgPath, options);
				}

				// Setting backLayout here is what SaveProject later relies on for page 0.
				Drawable d = new BitmapDrawable(bMap);
				background.setBackgroundDrawable(d);
				pageInfo.backLayout = background;

				// With a ratio of 0.288, a box at x 500, y 300, sized 1000 by 800, becomes 288 by
				// 230 with margins of 144 and 86. Views are added in box order, so later boxes
				// draw on top.
				for (int i = 0; i < pageInfo.Box.size(); i++) {

					float imgHeight = pageInfo.Box.get(i).height;
					float imgWidth = pageInfo.Box.get(i).width;
					float imgMarginX = pageInfo.Box.get(i).x;
					float imgMarginY = pageInfo.Box.get(i).y;
					String imgUri = pageInfo.Box.get(i).imgUri;
					float[] imgMatrix = pageInfo.Box.get(i).imgMatrix;

					// Get Layout Height and Width
					int imgLayoutHeight = Math.round(imgHeight * ratio);
					int imgLayoutWidth = Math.round(imgWidth * ratio);
					int marginY = Math.round(imgMarginY * ratio);
					int marginX = Math.round(imgMarginX * ratio);

					MyImageView myImg = new MyImageView(getApplicationContext());

					background.addView(myImg);
					myImg.setScaleType(ScaleType.MATRIX);

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgLayoutWidth, imgLayoutHeight);
					layoutParams.topMargin = marginY;
					layoutParams.leftMargin = marginX;
					myImg.setLayoutParams(layoutParams);

					InitializeImageView(myImg, imgUri, imgMatrix, counter, i);
				}

				// Text is placed only when isText is 1, using the same ratio on both axes so text
				// keeps its proportions.
				if (IsText == 1) {
					if (_textArray.size() > 0) {
						for (Iterator iterator = _textArray.entrySet().iterator(); iterator.hasNext(); ) {
							java.util.Map.Entry pairs = (java.util.Map.Entry) iterator.next();
							TextInfo textData = (TextInfo) pairs.getValue();

							InitializeTextView(textData, ratio, ratio, background, counter);
						}
					}
				}

				// Removing the listener keeps later layout passes from adding the boxes and text a
				// second time.
				Utils.removeOnGlobalLayoutListener(background, this);
			}
		});
	}

	/**
	 * initialize button text listener
	 */
	private void InitInsertText() {
		btnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Needs a "content" entry in the page's Text map. Any failure while building the
				// request shows the no-text message.
				if (_projectInfo.page.get(pointerSelected).isText == 1) {
					// InsertText receives the current text and its maximum length.
					// REORDER_TO_FRONT reuses an existing InsertText instance, and the result
					// comes back under RESULT_INSERT_TEXT.
					Bundle bundle = new Bundle();
					Intent myIntent = new Intent(LayflatEditor.this, InsertText.class);
					try {
						bundle.putString("content", _projectInfo.page.get(pointerSelected).Text.get("content").text);
						bundle.putInt("maxLength", _projectInfo.page.get(pointerSelected).Text.get("content").textLength);
						myIntent.putExtras(bundle);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(myIntent, RESULT_INSERT_TEXT);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.info_template_no_text), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.info_template_no_text), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space, so the layout does not shift between
	 * text and non-text pages.
	 */
	@Override
	public void updateText() {
		if (_projectInfo.page.get(pointerSelected).isText == 1) {
			btnText.setVisibility(View.VISIBLE);
			btnText.setText("Insert Text");
		} else {
			btnText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Action-mode callbacks required by AppCompatCallback; they do nothing here.
	 */
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {

	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {

	}

	/**
	 * Returning null lets the delegate start its own default action mode.
	 */
	@Nullable
	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		return null;
	}
}
