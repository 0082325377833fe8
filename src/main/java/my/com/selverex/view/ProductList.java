/*
 * Shows a catalogue of products read from bundled XML assets, keeping only rows whose GroupCode
 * matches the branding group code and, in sub-product mode, the requested category and optional
 * size. The filtered rows in productItems back the ProductArray adapter, and the click listener
 * looks up the tapped row in that same list by position. A tap either opens a deeper list
 * (ProductSizeList or this activity again in sub-product mode), opens ThemeCategory for templated
 * products, or launches the gallery for a result. When the gallery returns OK, onActivityResult
 * reads the theme code, product code and page count saved at tap time and hands them to
 * PhotoPrintsEditor. Branding info must be loaded before discounts and filtering, because both
 * compare against its group code.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.ProductCategoryDiscountInfo;
import my.com.selverex.classes.application.ProductDiscountInfo;
import my.com.selverex.classes.application.ProductDiscountList;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.Asset;
import my.com.selverex.util.XmlParser;

public class ProductList extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the gallery and checked again in
     * onActivityResult; both must use this same value.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Filtered XML rows, one map per product; it is the adapter's backing list, so a list position
     * here equals the clicked row position.
     */
    private ArrayList<HashMap<String, String>> productItems = new ArrayList<HashMap<String, String>>();
    /**
     * Chosen once in onCreate; it selects the asset file, the parse argument, the row layout and
     * whether list dividers are kept.
     */
    private Boolean isSubProduct;
    private String productCategoryCode;
    /**
     * Empty means no size filter; a non-empty value also requires the row's Size to match,
     * ignoring case.
     */
    private String productSize;
    private String productName;
    /**
     * Set only when a product without a template is tapped, and read back in onActivityResult;
     * e.g. ProductCode "ABC" with PageCount 5 gives "ABC_05_01".
     */
    private String selectedThemeCode;
    private String selectedThemeCategory;
    public DisplayImageOptions options;
    /**
     * Static, so it is shared by every instance of this activity; it is written on tap and read
     * when the gallery result arrives.
     */
    public static String productCode;
    /**
     * Filled by loadProductDiscount with entries for the current group only; getView searches it
     * for each sub-product row.
     */
    private ArrayList<ProductDiscountInfo> productDiscounts = new ArrayList<ProductDiscountInfo>();
    private ArrayList<ProductCategoryDiscountInfo> productCategoryDiscounts = new ArrayList<ProductCategoryDiscountInfo>();
    /**
     * Replaced in onCreate by the branding currency symbol before any row is drawn.
     */
    private String currencySymbol = "RM";
    private BrandingInfo _brandinginfo;
    /**
     * Copied from the tapped row's PageCount and forwarded to the editor as PageCount.
     */
    private int pagecount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Null when the activity is started without extras; the else branch below then supplies
        // the same defaults as the getters.
        Bundle extras = getIntent().getExtras();

        //---Facebook SDK---//
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        //---Floating Button---//

        FloatingActionButton btn = (FloatingActionButton) findViewById(R.id.fab_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent liveChat = new Intent(ProductList.this, LiveChat.class);
                ProductList.this.startActivity(liveChat);
            }
        });

        //---Check On User Login---//

        final UserInfo userInfo = new UserInfo(getApplicationContext());
        userInfo.get();

        // An id of 0 is treated as no signed-in user, so Login is opened and this activity is
        // finished.
        if (userInfo.id == 0) {
            Intent intent = new Intent(ProductList.this, Login.class);
            startActivity(intent);
            finish();
        }

        //---Get Data From Previous Activity---//

        if (extras != null) {
            // The second argument of each getter is the value used when that key is absent from
            // the bundle.
            isSubProduct = extras.getBoolean("isSubProduct", false);
            productCategoryCode = extras.getString("productCategoryCode", "");
            productSize = extras.getString("productSize", "");
            productName = extras.getString("productName", "");
        } else {
            isSubProduct = false;
            productCategoryCode = "";
            productSize = "";
            productName = "";
        }

        //---Set Titlebar---//
        getSupportActionBar().setTitle(productName);

        //---set currency symbol---//
        _brandinginfo = new BrandingInfo(getApplicationContext());
        // Must run before loadProductDiscount and the XML filtering, since both read
        // _brandinginfo.groupcode.
        _brandinginfo.get();
        currencySymbol = _brandinginfo.currencysymbol;

        //---Init Image Loader---//

        InitImageLoader();

        //---Facebook SDK---//
        final AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

        // Captured once at creation; every tap event logged from this screen reuses this
        // timestamp. The pattern uses a 12-hour clock plus an AM/PM marker.
        final String dateNow = simpleDateFormat.format(calendar.getTime());

        //---Apply Discount---//

        loadProductDiscount();

        //---Display Product List---//

        try {
            new Asset(this);

            XmlParser parser = new XmlParser();
            InputStream in_s = null;

            // Sub-product mode reads SubProduct.xml and parses it with argument 6; top-level mode
            // reads Product.xml with argument 1.
            if (isSubProduct) {
                in_s = getResources().getAssets().open("SubProduct.xml");
            } else {
                in_s = getResources().getAssets().open("Product.xml");
            }

            List<HashMap<String, String>> result = null;
            if (isSubProduct) {
                result = parser.parse(in_s, 6);
                for (int i = 0; i < result.size(); i++) {
                    // With no size requested, rows are kept on category and group alone; otherwise
                    // Size must also match. Two specific product codes are always left out in both
                    // cases.
                    if (productSize.equals("")) {
                        if (result.get(i).get("ProductCategoryCode").equalsIgnoreCase(productCategoryCode)) {
                            if (result.get(i).get("GroupCode").equalsIgnoreCase(_brandinginfo.groupcode)) {
                                if(!result.get(i).get("ProductCode").equalsIgnoreCase("SCS0606")
                                    && !result.get(i).get("ProductCode").equalsIgnoreCase("SCS0606_48"))
                                    productItems.add(result.get(i));
                            }
                        }
                    } else {
                        if (result.get(i).get("ProductCategoryCode").equalsIgnoreCase(productCategoryCode)) {
                            if (result.get(i).get("GroupCode").equalsIgnoreCase(_brandinginfo.groupcode)) {
                                if (result.get(i).get("Size").equalsIgnoreCase(productSize)) {
                                    if(!result.get(i).get("ProductCode").equalsIgnoreCase("SCS0606")
                                            && !result.get(i).get("ProductCode").equalsIgnoreCase("SCS0606_48"))
                                        productItems.add(result.get(i));
                                }
                            }
                        }
                    }
                }
            } else {
                // Top-level rows are filtered by group code only, so category and size from the
                // extras are ignored here.
                result = parser.parse(in_s, 1);
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).get("GroupCode").equalsIgnoreCase(_brandinginfo.groupcode)) {
                        productItems.add(result.get(i));
                    }
                }
            }

            // The adapter is given productItems itself, which keeps adapter positions and click
            // lookups in step.
            ProductArray productArray = new ProductArray(this, productItems);
            ListView productListView = (ListView) findViewById(R.id.list);
            productListView.setAdapter(productArray);


            productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // HaveSubProduct "1" means drill down to another list; any other value treats
                    // the row as an orderable product.
                    if (productItems.get(position).get("HaveSubProduct").equalsIgnoreCase("1")) {

                        //---Facebook Insight---//

                        Bundle params = new Bundle();
                        params.putInt("userid", userInfo.id);
                        params.putString("useremailaddress", userInfo.emailaddress);
                        params.putString("dateaction", dateNow);
                        params.putString("productcategory", productItems.get(position).get("ProductCategoryCode"));

                        logger.logEvent("mb_view_productcategory", params);

                        //---End---//

                        if (productItems.get(position).get("HasSize").equalsIgnoreCase("1")
                                || productItems.get(position).get("HasMainCategory").equalsIgnoreCase("1")) {
                            // Rows with a size or main category go to ProductSizeList, with
                            // IsMainCategory set from HasMainCategory.
                            Bundle pBundle = new Bundle();
                            Intent intent = new Intent(ProductList.this, ProductSizeList.class);

                            if(productItems.get(position).get("HasMainCategory").equalsIgnoreCase("1"))
                                pBundle.putBoolean("IsMainCategory", true);
                            else
                                pBundle.putBoolean("IsMainCategory", false);

                            pBundle.putString("productCategoryCode", productItems.get(position).get("ProductCategoryCode"));
                            pBundle.putBoolean("isSubProduct", true);
                            intent.putExtras(pBundle);
                            ProductList.this.startActivity(intent);
                        } else {
                            Bundle pBundle = new Bundle();
                            // Reopens this activity in sub-product mode with only the category;
                            // productSize and productName are absent, so the title is empty and no
                            // size filter applies.
                            Intent intent = new Intent(ProductList.this, ProductList.class);
                            pBundle.putString("productCategoryCode", productItems.get(position).get("ProductCategoryCode"));
                            pBundle.putBoolean("isSubProduct", true);
                            intent.putExtras(pBundle);
                            ProductList.this.startActivity(intent);
                        }
                    } else {
                        // HasTemplate and PageCount must be integer strings here; PageCount
                        // becomes the number of photos to pick.
                        Integer hasTemplate = Integer.parseInt(productItems.get(position).get("HasTemplate"));
                        Integer maxQuantity = Integer.parseInt(productItems.get(position).get("PageCount"));

                        //---Facebook Insight---//

                        Bundle params = new Bundle();
                        params.putInt("userid", userInfo.id);
                        params.putString("useremailaddress", userInfo.emailaddress);
                        params.putString("dateaction", dateNow);
                        params.putString("product", productItems.get(position).get("ProductCode"));

                        logger.logEvent("mb_view_product", params);

                        //---End---//

                        if (hasTemplate == 1) {
                            // Templated products go to ThemeCategory, which receives the page
                            // count as photoQuantity.
                            Bundle pBundle = new Bundle();
                            Intent intent = new Intent(ProductList.this, ThemeCategory.class);

                            pBundle.putInt("photoQuantity", maxQuantity);
                            pBundle.putString("ProductCode", productItems.get(position).get("ProductCode"));
                            intent.putExtras(pBundle);
                            ProductList.this.startActivity(intent);

                        } else {
                            // Without a template, a default theme code and the "Default" category
                            // are stored in fields so onActivityResult can use them later.
                            productCode = productItems.get(position).get("ProductCode");
                            selectedThemeCode = productItems.get(position).get("ProductCode") + "_" + String.format("%02d", maxQuantity) + "_" + "01";
                            selectedThemeCategory = "Default";

                            pagecount = maxQuantity;

                            Intent intent = new Intent(ProductList.this, FragmentGalleryMaster.class);

                            Bundle bundle = new Bundle();
                            bundle.putInt("photoQuantity", maxQuantity);
                            bundle.putString("themeCode", selectedThemeCode);

                            intent.putExtras(bundle);
                            // Started for a result so that onActivityResult continues the flow
                            // once photos are chosen.
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        }
                    }
                }
            });

            // Only the top-level image list has its dividers removed.
            if (!isSubProduct) {
                productListView.setDivider(null);
            }

        } catch (Exception e) {
            // Any failure while opening or parsing the assets is printed; the adapter and click
            // handler are then set only if the failure came after them.
            e.printStackTrace();
        }
    }

    /**
     * Any existing ImageLoader singleton is destroyed and re-initialised, so the app-wide loader
     * runs with the options built here; getView also passes options explicitly.
     */
    public void InitImageLoader() {
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();

        // Disk caching is on, EXIF orientation is honoured, RGB_565 uses 2 bytes per pixel instead
        // of 4, and EXACTLY scales images to the target view size.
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

    /**
     * Copies only the discounts whose groupcode matches the branding group, ignoring case; it
     * relies on _brandinginfo already being loaded.
     */
    private void loadProductDiscount() {

        ProductDiscountList discountList = new ProductDiscountList(getApplicationContext());
        discountList.loadFromFile();

        for (int i = 0; i < discountList.item.size(); i++) {
            if (discountList.item.get(i).groupcode.equalsIgnoreCase(_brandinginfo.groupcode)) {
                productDiscounts.add(discountList.item.get(i));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK gallery result with data continues; cancelled or empty results leave this
        // list open.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {

            //---Facebook SDK---//

            final UserInfo userInfo = new UserInfo(this);

            userInfo.get();

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

            String dateNow = simpleDateFormat.format(calendar.getTime());

            Bundle params = new Bundle();
            params.putInt("userid", userInfo.id);
            params.putString("useremailaddress", userInfo.emailaddress);
            params.putString("dateaction", dateNow);
            params.putString("templatecode", selectedThemeCode);
            params.putString("templatecategory", selectedThemeCategory);
            params.putString("productcode", productCode);

            logger.logEvent("mb_create_project", params);
            //---End---//

            Intent intent = new Intent(this, PhotoPrintsEditor.class);
            Bundle bundle = new Bundle();
            // The gallery's "data" string extra is forwarded unchanged as PhotoList.
            bundle.putString("PhotoList", data.getStringExtra("data"));
            bundle.putString("ThemeCode", selectedThemeCode);
            bundle.putString("ThemeCategory", selectedThemeCategory);
            bundle.putString("ProductCode", productCode);

            bundle.putInt("PageCount", pagecount);

            intent.putExtras(bundle);
            startActivity(intent);
            // Finishing here means going back from the editor skips this list.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        int id = item.getItemId();
        switch (id){
            // The toolbar's up arrow, enabled in onCreate, simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Adapter over productItems; as an inner class it reads the activity's isSubProduct,
     * productDiscounts, currencySymbol and options.
     */
    public class ProductArray extends ArrayAdapter<HashMap<String, String>> {
        private final Activity context;
        private List<HashMap<String, String>> productList = null;

        public ProductArray(Activity context, List<HashMap<String, String>> productList) {
            super(context, R.layout.product_item, productList);
            this.context = context;
            this.productList = productList;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View rowView = view;
            int resID = 0;
            String productDesc = "";
            String productSize = "";
            Boolean flagPromo = false;


            // A holder is built only when a row is inflated; recycled views keep theirs. The
            // layout depends on isSubProduct, which is fixed for the activity, so a recycled view
            // always has the expected layout.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();

                if (!isSubProduct) {
                    rowView = inflater.inflate(R.layout.product_item, null);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.image = (ImageView) rowView.findViewById(R.id.imageProduct);
                    rowView.setTag(viewHolder);
                } else {
                    rowView = inflater.inflate(R.layout.product_sub_item, null);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.textProductName = (TextView) rowView.findViewById(R.id.textProductName);
                    viewHolder.textProductSize = (TextView) rowView.findViewById(R.id.textProductSize);
                    viewHolder.textPrice = (TextView) rowView.findViewById(R.id.textPrice);
                    viewHolder.textSlashPrice = (TextView) rowView.findViewById(R.id.textSlashPrice);
                    viewHolder.textValidDate = (TextView) rowView.findViewById(R.id.textValidDate);
                    viewHolder.textMessage2 = (TextView) rowView.findViewById(R.id.textMessage2);

                    viewHolder.image = (ImageView) rowView.findViewById(R.id.imageProduct);
                    rowView.setTag(viewHolder);
                }
            }


            ViewHolder holder = (ViewHolder) rowView.getTag();

            productDesc = productList.get(position).get("ProductDesc");
            productSize = productList.get(position).get("ProductSize");
            // PageCount is parsed so a discount applies only when both product code and page count
            // match the row.
            Integer maxQuantity = Integer.parseInt(productList.get(position).get("PageCount"));

            // Resolves the drawable named by DisplayImage; getIdentifier returns 0 when no such
            // drawable exists.
            resID = getResources().getIdentifier(productList.get(position).get("DisplayImage"), "drawable", getPackageName());

            // textProductName, textPrice and the promo fields exist only in the sub-item layout, so
            // they are touched only here.
            if(isSubProduct){
                ImageLoader.getInstance().displayImage("drawable://" + resID, holder.image, options);
                // Each "||" in the description becomes a line break, so "A||B" is shown on two
                // lines.
                holder.textProductName.setText(productDesc.replace("||", System.getProperty("line.separator")));
                //---Apply Discount---//
                for (int i = 0; i < productDiscounts.size(); i++) {
                    if (productDiscounts.get(i).productcode.equalsIgnoreCase(productList.get(position).get("ProductCode"))) {
                        // The first discount that matches on code and page count wins because of
                        // the break below; e.g. a before price of 12.5 is shown as the symbol, a
                        // space and 12.50.
                        if(productDiscounts.get(i).pagecount.equals(maxQuantity)){
                            holder.textPrice.setText(currencySymbol + " " + String.format("%.2f", productDiscounts.get(i).pricebeforediscount));
                            // The strike-through flag is added with OR here and removed with
                            // AND-NOT in the no-promo branch, because recycled rows keep their
                            // previous paint flags.
                            holder.textPrice.setPaintFlags(holder.textPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            holder.textSlashPrice.setText(currencySymbol + " " + String.format("%.2f", productDiscounts.get(i).priveafterdiscount));
                            holder.textValidDate.setText(productDiscounts.get(i).message);
                            holder.textMessage2.setText(productDiscounts.get(i).message2);

                            holder.textSlashPrice.setVisibility(View.VISIBLE);
                            holder.textValidDate.setVisibility(View.VISIBLE);
                            holder.textMessage2.setVisibility(View.VISIBLE);

                            flagPromo = true;

                            break;
                        }
                    }
                }

                // Without a matching discount, DefaultPrice is shown as stored, with no currency
                // symbol, not struck through, and the promo views are hidden so a recycled promo
                // row does not keep them.
                if(!flagPromo){
                    holder.textPrice.setText(productList.get(position).get("DefaultPrice"));
                    holder.textPrice.setPaintFlags(holder.textPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.textSlashPrice.setVisibility(View.GONE);
                    holder.textValidDate.setVisibility(View.GONE);
                    holder.textMessage2.setVisibility(View.GONE);
                }

            } else {
                // Top-level rows show only the product image; the holder's text fields are null
                // for that layout.
                ImageLoader.getInstance().displayImage("drawable://"+resID, holder.image, options);
            }

            return rowView;
        }
    }

    /**
     * Holds a row's looked-up child views. Top-level rows fill only image; sub-product rows fill
     * image and all six text fields.
     */
    static class ViewHolder {
        public ImageView image;
        public TextView textProductName;
        public TextView textProductSize;
        public TextView textMessage2;
        public TextView textPrice;
        public TextView textSlashPrice;
        public TextView textValidDate;
    }

}
