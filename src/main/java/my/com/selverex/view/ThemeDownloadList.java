/*
 * Shows the themes a server offers for one product, marks the ones already installed, and
 * downloads a chosen theme's files into the app's asset folder. onCreate reads the product code
 * and the local theme list from the intent, sets up the image loader and starts the list request.
 * ThemeListTaskListener turns the JSON reply into themeList, and bindList hands it to
 * ThemeListArray. For each row not yet installed, getView calls InitButton to wire a click that
 * joins the file URLs with '#' and runs DownloadFile. DownloadFile saves each file, unzips
 * archives and merges Theme_Edit.xml into Theme.xml, then reports through the shared fields
 * isDownloadComplete, downloadButton and progressDialog; isDownloadTheme later changes how back
 * navigation behaves.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.ThemeListInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.Asset;
import my.com.selverex.util.DownloadCache;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;
import my.com.selverex.util.ZipManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ThemeDownloadList extends AppCompatActivity{
    public DisplayImageOptions options;
    private String URL_GET_THEME_LIST;
    /**
     * Stays null until the server reply is parsed in ThemeListTaskListener, which is why bindList
     * checks for null.
     */
    private List<ThemeListInfo> themeList;
    /**
     * Locally known themes, each a map read by the keys "ThemeCode" and "IsEnable"; getView checks
     * every row against it.
     */
    public ArrayList<HashMap<String, String>> localThemeList;
    private ProgressDialog progressDialog;
    private String productCode;
    /**
     * Reset to true before each batch and set false by any file that fails; onPostExecute reads it
     * to choose the result message.
     */
    private boolean  isDownloadComplete=true;
    /**
     * Becomes true once any download has been started and is never cleared; onBackPressed then
     * reopens ThemeCategory.
     */
    private boolean isDownloadTheme;
    private boolean mReceiversRegistered;
    /**
     * Holds the button of the row whose download was started last, so onPostExecute can mark that
     * row as installed.
     */
    private Button downloadButton;
    private UserInfo userInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_download_list);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        productCode = extras.getString("productCode","");
        // The "themeList" extra is a list whose first element is itself the list of maps; only
        // that element 0 is used.
        localThemeList = (ArrayList<HashMap<String, String>>) extras.getParcelableArrayList("themeList").get(0);

        URL_GET_THEME_LIST = getString(R.string.URL_GET_THEME_LIST);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);


        // When offline, this shows a toast and navigates back; the rest of this onCreate call
        // still runs afterwards.
        checkInternetConnection();
        InitImageLoader();
        getList();
        userInfo = new UserInfo(getApplicationContext());
        // Loads the user id and email that getView puts into the event parameters of each row.
        userInfo.get();

    }

    /**
     * Destroys any already initialised ImageLoader singleton first, so that the configuration
     * using this screen's cache directory is the one applied.
     */
    public void InitImageLoader(){
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        File cacheDir = Utils.getCacheDir(getApplicationContext(),"theme_download_list");
        // Create global configuration and initialize ImageLoader with this
        // configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCache(new UnlimitedDiskCache(cacheDir)).build();

        // RGB_565 stores 2 bytes per pixel instead of 4, and IN_SAMPLE_POWER_OF_2 decodes at 1/2,
        // 1/4 and so on of the full size to save memory.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();


        ImageLoader.getInstance().init(config);
    }

    /**
     * The same parameters Bundle belongs to one row and gains a fresh "dateaction" value on each
     * click before the event is logged.
     */
    public void InitButton(final Button btnDownload,final String themeCode,final String downloadPath,final String[] downloadList,final Bundle parameters){
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // hh is the 12-hour clock and "a" adds the AM/PM marker, so the hour 14 is written
                // as "02 ... PM".
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String dateAction = df.format(c.getTime());
                parameters.putString("dateaction",dateAction);
                AppEventsLogger.newLogger(getApplicationContext()).logEvent("mb_download_template",parameters);
                String downloadUrls="";
                for (int i=0;i <downloadList.length;i++){
                    // Each URL is downloadPath/GROUP_CODE/productCode/themeCode/file followed by
                    // '#'. With files a.zip and Theme_Edit.xml this gives
                    // "P/G/X/T/a.zip#P/G/X/T/Theme_Edit.xml#". The trailing '#' yields no empty
                    // entry later, because String.split drops trailing empty strings.
                    downloadUrls += downloadPath + "/" + getString(R.string.GROUP_CODE) + "/" + productCode + "/" + themeCode + "/" + downloadList[i] + "#";
                }
                new DownloadFile().execute(downloadUrls);
                // Runs after execute(); onPostExecute runs later on the UI thread, so by then it
                // sees this button.
                downloadButton = btnDownload;
                isDownloadTheme = true;
            }
        });
    }




    private void checkInternetConnection() {
        if (!Utils.isConnectedToInternet(getApplicationContext())) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.err_connection_no_internet),
                    Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }
    /**
     * Posts productcode and the groupcode stored in BrandingInfo; the reply is handed to
     * ThemeListTaskListener.onFinished.
     */
    private void getList() {
        BrandingInfo brandingInfo = new BrandingInfo(getApplicationContext());
        brandingInfo.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("productcode", productCode));
        params.add(new BasicNameValuePair("groupcode", brandingInfo.groupcode));
        new HTTPJSONParser(params,
                new ThemeListTaskListener(), ThemeDownloadList.this, true)
                .execute(URL_GET_THEME_LIST);
    }
    /**
     * A null or empty list sets no adapter, so the ListView stays blank.
     */
    private void bindList() {
        if (themeList != null) {
            if (themeList.size() > 0) {
                ArrayAdapter<ThemeListInfo> adapter = new ThemeListArray(
                        ThemeDownloadList.this, themeList);
                ListView lv = (ListView) ThemeDownloadList.this
                        .findViewById(R.id.list);
                lv.setAdapter(adapter);
            }
        }
    }

    /**
     * obtaining arraylist and bind into list view
     */
    public class ThemeListTaskListener implements HTTPJSONParser.TaskListener {

        @Override
        public void onFinished(String success) {
            // A null reply leaves themeList as it was and builds no list.
            if (success != null) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<List<ThemeListInfo>>() {
                }.getType();
                // Gson maps the JSON array onto ThemeListInfo objects by field name.
                themeList = gson.fromJson(success,
                        collectionType);
                bindList();
            }
        }
    }

    /**
     * list view of the themes that were obtained from server
     *
     */
    public class ThemeListArray extends ArrayAdapter<ThemeListInfo> {


        private final Activity context;
        private List<ThemeListInfo> themes = null;

        public ThemeListArray(Activity context, List<ThemeListInfo> themes) {
            super(context, R.layout.order_list_item, themes);
            this.context = context;
            this.themes = themes;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;

            // New rows are inflated and get a ViewHolder stored as their tag; recycled rows reuse
            // the holder that is already in the tag.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.theme_download_item,
                        null);
                // configure view holder
                holder = new ViewHolder();
                holder.txtThemeName = (TextView) rowView
                        .findViewById(R.id.txtThemeName);
                holder.txtThemeDesc= (TextView) rowView
                        .findViewById(R.id.txtThemeDesc);
                holder.imgTheme = (ImageView) rowView
                        .findViewById(R.id.imgTheme);
                holder.btnDownload = (Button) rowView.
                        findViewById(R.id.btnDownload);

                rowView.setTag(holder);
            }

            // fill data
            holder = (ViewHolder) rowView.getTag();
            Boolean isExist = false;

            // A "||" in the name becomes a line break, so "Blue||Wave" is shown on two lines.
            holder.txtThemeName.setText((themes.get(position).themename)
                    .replace("||", System.getProperty("line.separator")));



            holder.txtThemeDesc.setText("Category : " +(themes.get(position).themecategorycode));

            // Each call to getView creates its own DownloadCache to load the row's preview image
            // from imgpath.
            DownloadCache downImage = new DownloadCache(getApplicationContext());
            downImage.bind(holder.imgTheme,themes.get(position).imgpath);


            // A row counts as installed only if a local entry has the same code, ignoring case,
            // and has IsEnable equal to "1". A disabled local copy therefore still offers
            // Download.
            for (int i = 0 ; i<localThemeList.size();i++){
                if (localThemeList.get(i).get("ThemeCode").equalsIgnoreCase(themes.get(position).themecode) &&
                        (localThemeList.get(i).get("IsEnable").equalsIgnoreCase("1"))){
                    isExist = true;

                }
            }
            if (isExist){
                holder.btnDownload.setEnabled(false);
                holder.btnDownload.setText("Installed");
            }else {
                holder.btnDownload.setEnabled(true);
                holder.btnDownload.setText("Download");
                // When filenames is empty, this call sets no click listener.
                if (!themes.get(position).filenames.equals("")){
                    // The server's file list is '#'-separated, for example "a.zip#Theme_Edit.xml"
                    // becomes two names.
                    String[] downloadList = themes.get(position).filenames.split("#");

                    Bundle parameters = new Bundle();

                    parameters.putInt("userid",userInfo.id);
                    parameters.putString("useremailaddress",userInfo.emailaddress);
                    parameters.putString("templatecode",themes.get(position).themecode);
                    parameters.putString("templatecategory",themes.get(position).themecategorycode);
                    parameters.putString("productcode", themes.get(position).productcode);

                    // the event, with its date, is logged when the button starts the download
                    InitButton(holder.btnDownload,themes.get(position).themecode,themes.get(position).DownloadPath,downloadList,parameters);
                }

            }

            return rowView;
        }
    }

    static class ViewHolder {
        public TextView txtThemeName;
        public TextView txtThemeDesc;
        public ImageView imgTheme;
        public Button btnDownload;
    }

    /**
     * Takes one string of '#'-joined URLs and downloads the files one after another on a
     * background thread, while a progress dialog runs on the UI thread.
     */
    class DownloadFile extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isDownloadComplete = true;
            progressDialog = new ProgressDialog(ThemeDownloadList.this);
            progressDialog.setMessage("Downloading files. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed, so the screen is blocked until onPostExecute closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {

            // Progress is the share of files done, rounded. With 3 files it reports 33, 67 and
            // 100.
            int totalFiles = f_url[0].split("#").length;
            int count = 1;
            for (String downloadURL : f_url[0].split("#")) {
                // A failed file does not stop the loop; the remaining files are still tried and
                // progress still advances.
                download(downloadURL);
                publishProgress("" + (Math.round((float) count / (float) totalFiles * 100.0f)));
                count++;
            }


            return null;
        }

        private void download(String downloadURL) {
            int count;
            try {
                Log.e("", downloadURL);
                URL url = new URL(downloadURL);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                Asset asset = new Asset(getApplicationContext());

                // A trailing slash is removed so that joining with "/" gives a single separator,
                // for example "/x/assets/" becomes "/x/assets".
                String assetPath="";
                if(asset.getAssetPath().endsWith("/"))
                    assetPath = asset.getAssetPath().substring(0, asset.getAssetPath().length() - 1);
                else
                    assetPath = asset.getAssetPath();

                // The saved name is everything after the last '/', so ".../T/Theme_Edit.xml" gives
                // "Theme_Edit.xml". A file with the same name in the folder is overwritten.
                String fileName = downloadURL.substring(downloadURL.lastIndexOf('/')+1);
                File f = new File(assetPath);
                File checkfile = new File(assetPath);
                // mkdir creates only the last directory of the path, not any missing parent
                // directories.
                if(!f.exists())
                    f.mkdir();
                if(!checkfile.exists())
                    checkfile.mkdir();
                OutputStream output = new FileOutputStream(assetPath + "/" + fileName);


                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Theme_Edit.xml is matched without regard to case and merged into Theme.xml.
                // Files ending in ".zip" (case-sensitive) are extracted into the asset folder. Any
                // other file is kept as downloaded.
                if(fileName.equalsIgnoreCase("Theme_Edit.xml")){
                    updateThemeFile(assetPath + "/" + fileName );
                }else {
                    if (fileName.endsWith(".zip")) {
                        ZipManager zipmanager = new ZipManager();
                        zipmanager.unzip(assetPath + "/" + fileName, assetPath);
                    }


                }



            } catch (Exception e) {
                // Any exception marks the whole batch as failed, but files already written stay on
                // disk.
                isDownloadComplete = false;
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... progress) {
            // Turns the percentage string from publishProgress back into an int for the 0–100 bar.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            progressDialog.dismiss();

            // On failure the button is left as it was, so the user can start the download again.
            if(isDownloadComplete) {
                downloadButton.setText("Installed");
                downloadButton.setEnabled(false);
                Toast.makeText(getApplicationContext(), getString(R.string.info_download_theme_complete),
                        Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getApplicationContext(), getString(R.string.err_failed_download_theme),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parses Theme.xml with a default builder and the downloaded edit file with the restricted
     * builder. It moves the "Theme" children of the edit file into Theme.xml's root element, then
     * writes Theme.xml back in place. Errors are only printed, and Theme.xml is unchanged if the
     * failure happens before the write.
     */
    private void updateThemeFile(String newThemeEditPath){
        try{
            String assetPath = new Asset(getApplicationContext()).getPath("Theme.xml");
            DocumentBuilderFactory documentBuilderNewFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilderFactory dbNewFactory = DocumentBuilderFactory
                    .newInstance();
            // the theme edit file comes from the network, so entity references are not expanded
            // and no external DTD or entity is read: each resolves to empty text
            dbNewFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilderNew = documentBuilderNewFactory.newDocumentBuilder();
            DocumentBuilder docBuilder = dbNewFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            //initialize document file (Theme.xml)
            Document ownerDocument = documentBuilderNew.parse(new File(
                    assetPath));

            //initialize new theme for replace
            Document themeEditDoc = docBuilder.parse(new File(
                    newThemeEditPath));
            // This is the document's first child node, which is the root element only when nothing
            // such as a comment or doctype comes before it.
            Node themeEditNode = themeEditDoc.getFirstChild();
            for (int i = 0; i < themeEditNode.getChildNodes().getLength(); i++) {
                Node node = themeEditNode.getChildNodes().item(i);
                String nodeName = node.getNodeName();
                // Element names are compared without regard to case, so "theme" and "THEME"
                // children are merged too.
                if (nodeName.equalsIgnoreCase("Theme")) {
                    // adoptNode moves the node into Theme.xml's document, which is required before
                    // it can be appended to that document's root.
                    Node importedNode = ownerDocument.adoptNode(node);
                    ownerDocument.getDocumentElement().appendChild(importedNode);
                }
            }
            // Write the content into xml file
            TransformerFactory tf = TransformerFactory.newInstance();
            // A Transformer made without a stylesheet copies the DOM as it is, serialising the
            // merged tree as XML over the old Theme.xml.
            Transformer trans = tf.newTransformer();
            DOMSource source = new DOMSource(ownerDocument);

            File f = new File(assetPath);
            FileOutputStream fOut = new FileOutputStream(f);
            StreamResult r = new StreamResult(fOut);
            trans.transform(source, r);
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only after a download has started does leaving this screen restart ThemeCategory.
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing ThemeCategory and clears the activities
        // above it, so it can show the new theme.
        if (isDownloadTheme){
            Bundle bundle = new Bundle();
            Intent intent = new Intent(this, ThemeCategory.class);
            bundle.putString("ProductCode", productCode);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's Up arrow, enabled in onCreate, goes through the same back logic.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
