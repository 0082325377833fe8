/*
 * Shows the product catalogue as a list of images, filtered to the stored branding group. Each
 * time the view is created it reloads the branding data, resets the shared image loader, and
 * parses the bundled Product.xml asset into string maps, keeping only rows whose GroupCode
 * matches. The same products list backs both the adapter and the click listener, so a row position
 * indexes the same map in each. Tapping a row opens a product size list or a plain product list
 * depending on its flags, and the floating button opens live chat.
 */
package my.com.selverex.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.util.XmlParser;
import my.com.selverex.view.LiveChat;
import my.com.selverex.view.ProductList;
import my.com.selverex.view.ProductSizeList;

public class Home extends Fragment{
    /**
     * Shared by the adapter and the item-click listener; it is cleared and refilled in
     * onCreateView.
     */
    private ArrayList<HashMap<String,String>> products = new ArrayList<>();
    /**
     * Built in InitImageLoader and installed as the loader's default display options.
     */
    public DisplayImageOptions options;
    /**
     * Reloaded from storage on every onCreateView, so a branding change shows up when the view is
     * recreated.
     */
    private BrandingInfo _brandinginfo;

    public static Home newInstance(){
        return new Home();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        FloatingActionButton fab_btn = (FloatingActionButton) view.findViewById(R.id.fab_btn);
        fab_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LiveChat.class);
                startActivity(intent);
            }
        });

        // get() must run before the group code is read for the topic check and the product filter.
        _brandinginfo = new BrandingInfo(getActivity());
        _brandinginfo.get();

        // The image loader must be initialised before the adapter's getView calls
        // ImageLoader.getInstance().displayImage.
        InitImageLoader();

        //subscribe to the general topic when no branding group is set
        if ("".equals(_brandinginfo.groupcode))
            FirebaseMessaging.getInstance().subscribeToTopic("generalv2");
        
        try {
            InputStream stream = getResources().getAssets().open("Product.xml");
            List<HashMap<String, String>> newProducts = new XmlParser().parse(stream, 1);
            // The field outlives the view, so a recreated view starts from an empty list.
            products.clear();
            // Rows keep the file's order. For example, with group code "ABC" a row whose GroupCode
            // is "abc" is kept and one with "SELVEREX" is dropped.
            for(int i = 0; i < newProducts.size(); i++) {

                String CurrProdGroupCode = newProducts.get(i).get("GroupCode");

                // An empty group code falls back to the "SELVEREX" group. The comparison ignores
                // case, so "selverex" also matches.
                if(CurrProdGroupCode.equalsIgnoreCase("".equals(_brandinginfo.groupcode) ? "SELVEREX" : _brandinginfo.groupcode))
                    products.add(newProducts.get(i));
            }

            // The adapter holds a reference to the same products list, not a copy.
            ProductArray adapter = new ProductArray(getActivity(), products);
            ListView listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only a HaveSubProduct value of "1", in any case, does anything; any other
                    // value makes the tap a no-op.
                    String haveSubProduct = products.get(position).get("HaveSubProduct");
                    if (haveSubProduct.equalsIgnoreCase("1")) {

                        String HasSize = products.get(position).get("HasSize");
                        String HasMainCategory = products.get(position).get("HasMainCategory");

                        // Either flag sends the row to ProductSizeList, with IsMainCategory taken
                        // from HasMainCategory; for example HasSize "1" and HasMainCategory "0"
                        // opens ProductSizeList with IsMainCategory false. With neither flag set
                        // the row opens ProductList.
                        if(HasSize.equalsIgnoreCase("1") || HasMainCategory.equalsIgnoreCase("1"))
                        {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(getActivity(), ProductSizeList.class);
                            if (HasMainCategory.equalsIgnoreCase("1")) {
                                bundle.putBoolean("IsMainCategory",true);
                            }
                            else
                            {
                                bundle.putBoolean("IsMainCategory",false);
                            }
                            bundle.putString("productCategoryCode",products.get(position).get("ProductCategoryCode"));
                            bundle.putBoolean("isSubProduct", true);
                            bundle.putString("productName",products.get(position).get("ProductName"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else
                        {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(getActivity(), ProductList.class);
                            bundle.putString("productCategoryCode",products.get(position).get("ProductCategoryCode"));
                            bundle.putBoolean("isSubProduct", true);
                            bundle.putString("productName",products.get(position).get("ProductName"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
            });
            listView.setDivider(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  view;
    }

    /**
     * Renders each product as a single image and uses a view holder, so a recycled row skips the
     * findViewById lookup.
     */
    public class ProductArray extends ArrayAdapter<HashMap<String, String>> {
        private final Activity context;
        private List<HashMap<String, String>> productList = null;
        public ProductArray(Activity context,
                          List<HashMap<String, String>> productList) {
            super(context, R.layout.product_item, productList);
            this.context = context;
            this.productList = productList;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View rowView = view;
            // A null view means nothing can be recycled, so the row is inflated and its holder
            // attached as the tag; recycled rows reuse that tag.
            if(rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.product_item, null);
                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) rowView.findViewById(R.id.imageProduct);
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();

            int imageResource = getResources().getIdentifier(productList.get(position).get("DisplayImage"), "drawable", getContext().getPackageName());

            ImageLoader.getInstance().displayImage("drawable://"+imageResource, holder.image);

            return rowView;
        }

        class ViewHolder {
            public ImageView image;
        }
    }

    /**
     * A loader that is already initialised ignores a new configuration, so it is destroyed first
     * so that these options take effect.
     */
    public void InitImageLoader() {
        // Destroy ImageLoader (with cache)
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // Images are cached on disk, rotated by their EXIF data, decoded as RGB_565 (2 bytes per
        // pixel instead of ARGB_8888's 4), and downsampled by powers of two.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        final ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(imageLoaderConfiguration);

    }


}
