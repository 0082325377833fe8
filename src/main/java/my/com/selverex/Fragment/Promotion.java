/*
 * Shows a scrollable list of promotion banners and turns a tap on one into navigation. onCreate
 * requests the banner list from the server for the user's groupcode. onCreateView first fills the
 * list from the saved file, so rows show before the answer arrives. When the request returns,
 * PromotionBannerTaskListener saves the server list and rebuilds the adapter. Each run of
 * loadPromotionBanner appends built-in banners after the saved ones. PromotionArray's click
 * handler uses each banner's requirelogin, canclick and openby values to choose between login,
 * goPage's encoded routes, an external viewer and an in-app web view.
 */
package my.com.selverex.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.PromotionBannerInfo;
import my.com.selverex.classes.application.PromotionBannerList;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.DownloadCache;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;
import my.com.selverex.view.Landing;
import my.com.selverex.view.LiveChat;
import my.com.selverex.view.Login;
import my.com.selverex.view.ProductList;
import my.com.selverex.view.ProductSizeList;
import my.com.selverex.view.ThemeCategory;
import my.com.selverex.view.WebViewActivity;
import my.com.selverex.view.signup;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Promotion extends Fragment {
    /**
     * Read from string resources in onCreate; getData must not run before it is set, or the
     * request has no URL.
     */
    private String URL_GET_PROMOTION_BANNER;
    /**
     * Request code used for both the login and the sign-up activities, so their results arrive
     * under the same code.
     */
    public static int RESULT_LOGIN = 7;
    /**
     * Replaced by loadPromotionBanner with the list read from file; an adapter keeps whichever
     * list was current when it was built.
     */
    private ArrayList<PromotionBannerInfo> banners = new ArrayList<PromotionBannerInfo>();
    private PromotionArray adapter;
    private ListView listView;

    public static Promotion newInstance() {

        return new Promotion();
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before getData so the request it starts has its endpoint.
        URL_GET_PROMOTION_BANNER = getString(R.string.URL_GET_PROMOTION_BANNER);
        // Starts the network request; true asks HTTPJSONParser to show its progress dialog. The
        // answer lands in PromotionBannerTaskListener, which uses adapter and listView set up in
        // onCreateView.
        getData(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab_btn);

        // The floating button opens LiveChat whatever banners are shown.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LiveChat.class);
                startActivity(
                        intent
                );
                }
        });

        // loadPromotionBanner must run before the adapter is built, because it points
        // banners at a new list and the adapter keeps that reference.
        try {
            loadPromotionBanner();
            adapter = new PromotionArray(getActivity(), banners);
            listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            // A cache colour hint of 0 (transparent) and no divider leave only the banner images
            // visible between rows.
            listView.setCacheColorHint(0);
            listView.setDivider(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private void getData(Boolean showProgressDlg) {

        // Reads the saved user so the request is scoped to that user's groupcode.
        UserInfo objUser = new UserInfo(getActivity());
        objUser.get();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add( new BasicNameValuePair( "groupcode", objUser.groupcode ) );

        HTTPJSONParser.TaskListener taskPromotionBanner = new PromotionBannerTaskListener();
        HTTPJSONParser parserPromotionBanner = new HTTPJSONParser( params, taskPromotionBanner, getActivity(), showProgressDlg );
        parserPromotionBanner.execute( URL_GET_PROMOTION_BANNER );

    }

    /**
     * Rebuilds banners from the saved file and appends built-in entries. banners is pointed at the
     * list object's item list, and the later adds go through that same list, so the built-ins end
     * up in banners. After a file of 2 server banners, a guest gets 4 rows (the 2, photo prints,
     * sign up) and a logged-in user gets 3.
     */
    private void loadPromotionBanner()
    {
        PromotionBannerList objPromotionBannerList = new PromotionBannerList(getActivity());
        objPromotionBannerList.loadFromFile();
        banners = objPromotionBannerList.item;
    
        // Built-in banners: 3R photo prints, and sign up for guests
        UserInfo objUser = new UserInfo(getActivity());
        objUser.get();

        PromotionBannerInfo objPBInfo = new PromotionBannerInfo();
        // An empty groupcode falls back to "SELVEREX".
        objPBInfo.branding = objUser.groupcode.toString().isEmpty()? "SELVEREX" : objUser.groupcode;
        // Type 1 route; goPage splits it into 5 parts: code PHOTOPRINT_3R, an empty size, the name
        // "3R Photo Prints" and isSubProduct "true". With canclick 0 a tap goes straight to
        // goPage, but requirelogin 1 sends guests to login first.
        objPBInfo.url = "1||PHOTOPRINT_3R||||3R Photo Prints||true";
        objPBInfo.canclick = 0;
        objPBInfo.isreturnurl = 0;
        objPBInfo.imgpath = "drawable://" + R.drawable.banner_photoprints_3r;
        objPBInfo.requirelogin = 1;
        objPBInfo.openby = 0;
        objPromotionBannerList.item.add(objPBInfo);

        // An id of 0 is treated as a guest, the same test the click handler applies for
        // requirelogin.
        if(objUser.id==0)
        {
            objPBInfo = new PromotionBannerInfo();
            /*
            url = "type||params...", type:
                  (1) ProductList         - code, size, name, issubproduct
                  (2) ProductSizeList     - code, ismaincategory, issubproduct
                  (3) ThemeCategory       - themecode, photo quantity
                  (4) SignUp              - *NONE*
                  (5) Landing (home)      - *NONE*
             */
            objPBInfo.branding = objUser.groupcode.toString().isEmpty() ? "SELVEREX" : objUser.groupcode;
            // Type 4 carries no parameters; goPage answers it with goSignUp. requirelogin 0 lets
            // guests tap it.
            objPBInfo.url = "4||SIGN UP";
            objPBInfo.canclick = 0;
            objPBInfo.isreturnurl = 0;
            objPBInfo.imgpath = "drawable://" + R.drawable.banner_signup;
            objPBInfo.requirelogin = 0;
            objPBInfo.openby = 0;
            objPromotionBannerList.item.add(objPBInfo);
        }
    }

    /**
     * The pipes are escaped because "|" is alternation in a regex. Type 1 needs 5 parts, type 2
     * needs 4, and type 3 needs 3 with a number at index 2. The limit -1 keeps trailing empty
     * parts, so "2||X||true||" gives 4 parts. A type with fewer parts, like unknown types, does
     * nothing.
     */
    private void goPage(String url)
    {
        String[]paramArray = url.split("\\" + "|" + "\\" + "|", -1);
        if(paramArray[0].equals("1") && paramArray.length > 4)
        {
            Bundle b = new Bundle();
            Intent productListOpen = new Intent(getActivity(), ProductList.class);
            b.putString("productCategoryCode", paramArray[1]);
            b.putString("productSize", paramArray[2]);
            b.putString("productName", paramArray[3]);
            // Only the exact lowercase "true" gives true; anything else, including an empty part,
            // gives false.
            b.putBoolean("isSubProduct", ((paramArray[4].equals("true"))?true:false));
            productListOpen.putExtras(b);
            startActivity(productListOpen);
        }
        else if(paramArray[0].equals("2") && paramArray.length > 3)
        {
            Bundle b = new Bundle();
            Intent productSizeListOpen = new Intent(getActivity(), ProductSizeList.class);
            b.putString("productCategoryCode", paramArray[1]);
            b.putBoolean("IsMainCategory", ((paramArray[2].equals("true"))?true:false));
            b.putBoolean("isSubProduct", ((paramArray[3].equals("true"))?true:false));
            productSizeListOpen.putExtras(b);
            startActivity(productSizeListOpen);
        }
        else if(paramArray[0].equals("3") && paramArray.length > 2)
        {
            Bundle b = new Bundle();
            Intent categoryIntent = new Intent(getActivity(), ThemeCategory.class);
            b.putString("ProductCode", paramArray[1]);
            // parseInt throws NumberFormatException when the third part is not a whole number, and
            // nothing in goPage catches it.
            b.putInt("photoQuantity", Integer.parseInt(paramArray[2]));
            categoryIntent.putExtras(b);
            startActivity(categoryIntent);
        }
        else if(paramArray[0].equals("4"))
        {
            // Sign-up goes through the same internet check and loading dialog as login.
            goSignUp();
        }
        else if(paramArray[0].equals("5"))
        {
            Intent in = new Intent(getActivity(), Landing.class);
            // This extra tells Landing which fragment to show.
            in.putExtra("frgToLoad", "action_home");
            startActivity(in);
        }
    }

    /**
     * Opens Login for a result under RESULT_LOGIN, but only when Utils reports an internet
     * connection; otherwise a long toast shows the no-connection message. The thread dismisses the
     * non-cancelable dialog once it has asked for the activity to start.
     */
    private void goLogin()
    {
        if ( Utils.isConnectedToInternet( getActivity() ) )
        {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
            progressDialog.setCancelable( false );

            new Thread()
            {
                public void run()
                {
                    Intent intent = new Intent(getActivity(), Login.class);
                    startActivityForResult( intent, RESULT_LOGIN );
                    progressDialog.dismiss();
                }
            }.start();
        }
        else
        {
            Toast.makeText( getActivity(), getString( R.string.err_connection_no_internet ), Toast.LENGTH_LONG ).show();
        }
    }

    private void goSignUp()
    {
        if ( Utils.isConnectedToInternet( getActivity() ) )
        {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
            progressDialog.setCancelable( false );

            new Thread()
            {
                public void run()
                {
                    Intent intent = new Intent(getActivity(), signup.class);
                    // NO_HISTORY keeps signup off the back stack once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult( intent, RESULT_LOGIN );
                    progressDialog.dismiss();
                }
            }.start();
        }
        else
        {
            Toast.makeText( getActivity(), getString( R.string.err_connection_no_internet ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * A null result, or one that arrives after the fragment has left its activity, leaves the
     * current list untouched. Otherwise the server list is saved, then read back through
     * loadPromotionBanner so the built-in banners are appended again.
     */
    public class PromotionBannerTaskListener implements HTTPJSONParser.TaskListener
    {
        @Override
        public void onFinished( String result )
        {
            if ( result != null && getActivity() != null )
            {
                Gson gson = new Gson();
                Type type = new TypeToken<List<PromotionBannerInfo>>(){}.getType();
                // Gson reads the body as a JSON array of banners; the TypeToken keeps the element
                // type that a plain List class would lose.
                List<PromotionBannerInfo> promotionList = gson.fromJson( result, type );

                PromotionBannerList objPromotionBannerList = new PromotionBannerList(getActivity());
                // Only the server banners are stored here. loadPromotionBanner appends the
                // built-ins after reading the saved file back.
                objPromotionBannerList.loadFromNet(promotionList);
                objPromotionBannerList.save();

                loadPromotionBanner();
                // Empties the old adapter before a new one is set over the freshly loaded banners
                // list.
                adapter.clear();
                adapter = new PromotionArray(getActivity(), banners);
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * Holds the row's ImageView in the row's tag, so a reused row skips findViewById.
     */
    static class ViewHolder
    {
        public ImageView image;
    }

    /**
     * Adapter that shows one image row per banner, reading each position from the list passed to
     * the constructor.
     */
    public class PromotionArray extends ArrayAdapter<PromotionBannerInfo> {

        private final Activity context;
        private List<PromotionBannerInfo> _promotionList = null;

        public PromotionArray(Activity context, List<PromotionBannerInfo> products)
        {
            super(context, R.layout.promotion_slide_item, products);
            this.context = context;
            _promotionList = products;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Copied into finals because the click listener below, created on each getView call,
            // must act on this position's banner even when the row view is reused.
            final String Url = _promotionList.get(position).url;
            final Integer requirelogin = _promotionList.get(position).requirelogin;
            final Integer canClick = _promotionList.get(position).canclick;
            final Integer isReturnUrl = _promotionList.get(position).isreturnurl;
            final String imgpath = _promotionList.get(position).imgpath;
            final Integer openby = _promotionList.get(position).openby;
            View rowView = convertView;

            // Only a new row is sized, tagged and bound to the download cache. A reused row keeps
            // all three from the banner it was first built for.
            if (rowView == null)
            {
                LayoutInflater inflater = context.getLayoutInflater();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                int width;
                int height;
                display.getSize( size );

                // The image is 90% of the screen width with a 4:3 ratio, in integer arithmetic: a
                // 1080-pixel-wide display gives 972 by 729.
                width = (int) (size.x * 0.9);
                height = Math.round(width * 3 / 4);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( width, Math.round( height ) );

                rowView = inflater.inflate(R.layout.promotion_slide_item, null, true);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) rowView.findViewById(R.id.imageProduct);

                viewHolder.image.setLayoutParams( layoutParams );

                rowView.setTag(viewHolder);

                // Cache the image in file.
                if ( !_promotionList.get(position).imgpath.contains( "drawable://" ) )
                {
                    DownloadCache downloadCache = new DownloadCache( getActivity() );
                    downloadCache.bind( viewHolder.image, _promotionList.get(position).imgpath );
                }
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            // Runs for every row, new or reused, so the image always matches the current position.
            ImageLoader.getInstance().displayImage( _promotionList.get(position).imgpath, holder.image );

            holder.image.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    UserInfo objInfo = new UserInfo( getActivity() );
                    objInfo.get();

                    // A guest tapping a banner that needs login goes to login, whatever the
                    // banner's other settings.
                    if( requirelogin == 1 && objInfo.id == 0 )
                    {
                        goLogin();
                    }
                    else if(canClick==1)
                    {
                        // openby 0 treats url as a goPage route, 1 hands it to any app that can
                        // view the URI, and 2 opens it in WebViewActivity with the return flag and
                        // user id. Other openby values do nothing.
                        if(openby==0)
                        {
                            if(!Url.equals(""))
                            {
                                goPage(Url);
                            }
                        }
                        else if(openby==1)
                        {
                            Uri uri = Uri.parse(Url);
                            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                            startActivity(intent);
                        }
                        else if(openby==2)
                        {
                            Intent wvActivityOpen = new Intent( getActivity(), WebViewActivity.class );
                            Bundle b = new Bundle();
                            b.putString( "Url", Url);
                            b.putInt( "IsReturn", isReturnUrl );
                            b.putInt( "UserId", objInfo.id );
                            wvActivityOpen.putExtras( b );
                            startActivity( wvActivityOpen );
                        }
                    }
                    else if ( canClick == 0 )
                    {
                        if(!Url.equals(""))
                        {
                            goPage(Url);
                        }
                     }
                }
            });

            return rowView;
        }
    }
}
