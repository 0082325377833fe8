/*
 * Hosts the photo picker: a bucket list fragment and one grid fragment per opened bucket, all
 * sharing the selection state kept here. onCreate reads the requested quantity and theme code;
 * with a theme code it parses theme and template XML assets into one label per photo slot and
 * resets the quantity to the number of labels. Grid fragments call getSelectCount, setSelectCount,
 * setPhotoPath, getDisplayText and getPhotoQuantity on each tap. Confirm joins the chosen paths
 * with "|" and returns them as the "data" extra with RESULT_OK.
 */
package my.com.selverex.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.util.Asset;
import my.com.selverex.util.XmlParser;

public class FragmentGalleryMaster extends AppCompatActivity implements FragmentGalleryBucketList.OnFragmentInteractionListener
{
    private TextView txtPhotoCount;
    private Button btnConfirm;

    /**
     * Chosen file paths, inserted at their slot index by setPhotoPath.
     */
    private ArrayList<String> listPath = new ArrayList<>();
    /**
     * One label per photo slot, shown on the grid overlay; its size becomes the limit when a theme
     * code is given.
     */
    private ArrayList<String> listDisplayCount = new ArrayList<>();
    /**
     * Entry i is true while slot i is taken and false once freed; getSelectCount reuses the lowest
     * freed slot first.
     */
    private ArrayList<Boolean> listSelected = new ArrayList<>();

    /**
     * Tag of the fragment currently shown: "fragList" or "frag" plus a bucket name.
     */
    private String latestFrag;
    /**
     * Running count for the "x of y photo(s)" label, changed only through setSelectCount.
     */
    private int TotalSelected = 0;
    private int PHOTO_QUANTITY;
    private String THEME_CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gallery_master);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle extras = getIntent().getExtras();

        // Bundle.getInt gives 0 when the key is absent.
        PHOTO_QUANTITY = extras.getInt("photoQuantity");
        if (PHOTO_QUANTITY > 1)
            getSupportActionBar().setTitle("Select Photos");
        else
            getSupportActionBar().setTitle("Select Photo");
        THEME_CODE = extras.getString("themeCode");
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        txtPhotoCount = (TextView) findViewById(R.id.txtPhotoCount);

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragments come back through the framework, so only a first start
            // adds the bucket list. The labels, the limit and the confirm listener are set up
            // either way.
            if (savedInstanceState == null) {
                FragmentGalleryBucketList fragList = new FragmentGalleryBucketList();
                fragList.setArguments(getIntent().getExtras());
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragList, "fragList").commit();
            } else {
                latestFrag = savedInstanceState.getString("latestFrag");
            }

            if (THEME_CODE != null && THEME_CODE != "") {
                // Any failure opening or parsing the assets is only logged, leaving the intent's
                // quantity in place and no slot labels.
                try {
                    Asset asset = new Asset(this);
                    InputStream isTheme = asset.open("theme/" + THEME_CODE + ".xml");
                    InputStream isTemplate = asset.open("template/" + THEME_CODE + ".xml");

                    XmlParser xmlParseTheme = new XmlParser();
                    XmlParser xmlParseTemplate = new XmlParser();

                    List<HashMap<String, String>> listTheme = new ArrayList<>();
                    List<HashMap<String, String>> listTemplate = new ArrayList<>();

                    listTheme = xmlParseTheme.parse(isTheme, 3);
                    listTemplate = xmlParseTemplate.parse(isTemplate, 4);

                    // Codes containing "PTT" get one label "i+1" per comma-separated Box_x entry
                    // of every template row, for each requested photo: a quantity of 2 and one row
                    // with two entries gives labels 1, 1, 2, 2 and a limit of 4.
                    if (THEME_CODE.contains("PTT")) {
                        Log.e("PHOTO_QUANTITY : ", "" + PHOTO_QUANTITY);
                        for (int i = 0; i < PHOTO_QUANTITY; i++) {
                            for(int j = 0; j < listTemplate.size();j++){
                                String myBox = listTemplate.get(j).get("Box_x");
                                String[] arrBox = myBox.split(",");

                                for(int k = 0; k < arrBox.length; k++){
                                    listDisplayCount.add(""+(i+1));
                                }
                            }
                        }
                    } else {
                        // Other codes take each theme row for this code with IsPicture "1" and a
                        // non-empty PageDesc, find template rows with the same TemplateID, and add
                        // one label per Box_x entry: "Cover" when PageDesc contains "Cover" except
                        // for the three listed codes, otherwise PageDesc itself.
                        for (int i = 0; i < listTheme.size(); i++) {
                            if (listTheme.get(i).get("ThemeCode").equalsIgnoreCase(THEME_CODE) && listTheme.get(i).get("IsPicture").equalsIgnoreCase("1")
                                    && listTheme.get(i).get("PageDesc") != null && !listTheme.get(i).get("PageDesc").isEmpty()) {

                                String pageDesc = listTheme.get(i).get("PageDesc");
                                for (int j = 0; j < listTemplate.size(); j++) {
                                    if (listTemplate.get(j).get("TemplateID").equalsIgnoreCase(listTheme.get(i).get("TemplateID"))) {
                                        String myBox = listTemplate.get(j).get("Box_x");
                                        String[] arrBox = myBox.split(",");

                                        for (int k = 0; k < arrBox.length; k++)
                                        {
                                            if (pageDesc.contains("Cover") && !THEME_CODE.contains("PCL0411P16") && !THEME_CODE.contains("PCP0806P16") && !THEME_CODE.contains("PCL0608P16"))
                                                listDisplayCount.add("Cover");
                                            else
                                                listDisplayCount.add(pageDesc);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The limit becomes the number of slots, replacing the intent's value.
                    PHOTO_QUANTITY = listDisplayCount.size();
                    txtPhotoCount.setText(TotalSelected + " of " + PHOTO_QUANTITY + " photo(s)");
                } catch (Exception ex) {
                    Log.e("GalleryBucket : ", "" + ex.getMessage());
                }
            }
        }

        // Joins the paths in list order, e.g. a, b and c become "a|b|c".
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String strSelected = "";

                for (int i = 0; i < listPath.size(); ++i) {
                    if (strSelected == "") {
                        strSelected = listPath.get(i);
                    }else{
                        strSelected = strSelected + "|" + listPath.get(i);
                    }
                }

                // Too few paths with a limit above 1 asks before returning a partial set; too many
                // only warns; otherwise the result returns at once, so a limit of 1 with nothing
                // chosen returns an empty string.
                if(listPath.size() < PHOTO_QUANTITY && PHOTO_QUANTITY != 1)
                {
                    final String strSelectedClone = strSelected;
                    new AlertDialog.Builder(FragmentGalleryMaster.this)
                            .setTitle("More photo..")
                            .setMessage(getString(R.string.info_gallery_skip_photo))
                            .setIcon(R.drawable.ic_dialog_alert)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goEditor(strSelectedClone);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }else if(listPath.size() > PHOTO_QUANTITY){
                    Toast.makeText(getApplicationContext(), "Maximum " + PHOTO_QUANTITY + " photo(s).", Toast.LENGTH_LONG).show();
                }else{
                    goEditor(strSelected);
                }
            }
        });


    }

    /**
     * Shows a non-cancelable progress dialog, then on a new thread sets the result with the joined
     * paths under "data" and finishes the activity.
     */
    public void goEditor(final String _data){
        final ProgressDialog dialog = ProgressDialog.show(FragmentGalleryMaster.this, "", "Loading...");
        dialog.setCancelable(false);

        new Thread() {
            public void run() {
                Intent i = new Intent();
                i.putExtra("data", _data);
                setResult(RESULT_OK, i);
                finish();
                dialog.dismiss();
            }
        }.start();
    }


    public int getPhotoQuantity() {
        return PHOTO_QUANTITY;
    }

    /**
     * Returns an empty string for a slot beyond the labels, e.g. when no theme code was given.
     */
    public String getDisplayText(int index) {
        String result = "";

        if (index < listDisplayCount.size())
            result = listDisplayCount.get(index);

        return result;
    }

    /**
     * Lowest index whose slot is free, else the list size: [true, false, true] gives 1 and [true,
     * true] gives 2.
     */
    public int getSelectCount() {
        int result = listSelected.size();
        for (int i = 0; i < listSelected.size(); i++) {
            if (!listSelected.get(i)) {
                return i;
            }
        }

        return result;
    }

    /**
     * operator is +1 to take slot index and anything else to free it. Taking an index equal to the
     * size appends, so indexes must come from getSelectCount.
     */
    public void setSelectCount(int operator, int index) {
        // TotalSelected moves by operator, so callers pass -1 when freeing.
        TotalSelected += operator;
        txtPhotoCount.setText(TotalSelected + " of " + PHOTO_QUANTITY + " photo(s)");

        if (operator == 1) {
            if (index >= listSelected.size()) {
                listSelected.add(index, true);
            } else {
                    listSelected.set(index, true);
            }
        } else {
            listSelected.set(index, false);
        }
    }

    /**
     * Operation 1 inserts at index, shifting later paths: [a, c] with x added at 1 gives [a, x,
     * c]. Any other value removes the first entry equal to the path.
     */
    public void setPhotoPath(String _path, int index, int operation) {
        if (operation == 1)
            listPath.add(index, _path);
        else
            listPath.remove(_path);
    }

    /**
     * Called with the bucket the user chose. Each bucket's grid is tagged "frag" plus its name; an
     * existing grid is shown again with its selections and loaded images, otherwise a new grid is
     * added and put on the back stack.
     */
    @Override
    public void onFragmentInteraction(String bucketName)
    {
        FragmentGalleryGrid fragGrid = new FragmentGalleryGrid();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        FragmentManager fragManager = getFragmentManager();
        Fragment existingGrid = fragManager.findFragmentByTag("frag" + bucketName);
        if (existingGrid != null) {
            ft.hide(fragManager.findFragmentByTag("fragList"));
            ft.show(getFragmentManager().findFragmentByTag("frag" + bucketName));
            latestFrag = "frag" + bucketName;
        } else {
            Bundle args = new Bundle();
            args.putString("BucketName", bucketName);
            fragGrid.setArguments(args);

            ft.add(R.id.fragment_container, fragGrid, "frag" + bucketName);
            ft.addToBackStack("frag" + bucketName);
            latestFrag = "frag" + bucketName;
        }

        ft.commit();
    }

    /**
     * The up arrow enabled in onCreate behaves like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * While a grid is shown and the back stack is not empty, back hides it and shows the list
     * instead of popping it, so the grid keeps its state for reuse; from the list, back leaves the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
        FragmentManager fragManager = getFragmentManager();
        FragmentTransaction ft = fragManager.beginTransaction();

        if ("fragList".equals(latestFrag))
            super.onBackPressed();
        else if (fragManager.getBackStackEntryCount() > 0)
        {
            Fragment fragList = fragManager.findFragmentByTag("fragList");
            Fragment fragShown = fragManager.findFragmentByTag(latestFrag);

            if(fragList != null)
            {
                latestFrag = "fragList";
                ft.hide(fragShown);
                ft.show(fragList);
                ft.commit();
            }else{
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // onBackPressed needs the shown fragment's tag again after a recreation.
        super.onSaveInstanceState(outState);
        // onBackPressed needs the shown fragment's tag again after a recreation.
        outState.putString("latestFrag", latestFrag);
    }

    /**
     * Up navigation follows the same path as the back key.
     */
    @Override
    public boolean onNavigateUp()
    {
        onBackPressed();

        return true;
    }
}
