/*
 * Shows saved projects in a list and lets each one be opened in an editor, duplicated or removed
 * from the list. onCreate sends a user with no stored id to Login, sets up the image loader, then
 * fills filterList from SavedProjectList and hands that same list object to the ProjectArray
 * adapter. Every later loadData call therefore changes the adapter's data in place, and only
 * notifyDataSetChanged is needed afterwards. A tap shows a QuickActionMenu whose choice leads to
 * openProject, duplicateProject or a remove confirmation, and each change reloads the list.
 * Thumbnails are read from the app files directory as <projectCode>.png, the same file name
 * duplicateProject copies.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.SavedProjectInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.component.MenuItem;
import my.com.selverex.component.QuickActionMenu;
import my.com.selverex.util.FileIO;

/**
 * Extends the framework ListActivity rather than an AppCompat activity, so it implements
 * AppCompatCallback to obtain an AppCompatDelegate that provides the Toolbar action bar; the three
 * callbacks at the end are the methods that interface requires.
 */
public class ProjectList extends ListActivity implements AppCompatCallback  {
    private DisplayImageOptions options;
    /**
     * Created once in onCreate over filterList and reused by every later refresh.
     */
    ProjectArray adapter;
    /**
     * Holds only the saved projects whose isEnable is 1, in SavedProjectList order. Positions
     * passed to the click and menu handlers index into this list, and the adapter displays this
     * same object, so it is changed in place rather than replaced.
     */
    private ArrayList<SavedProjectInfo> filterList = new ArrayList<SavedProjectInfo>();
    /**
     * Item ids for the quick action menu built in onListItemClick and matched again in its
     * listener.
     */
    private static final int QUICK_MENU_OPEN_PROJECT = 0;
    private static final int QUICK_MENU_DUPLICATE = 1;
    private static final int QUICK_MENU_REMOVE = 2;

    // Provides the support action bar for this ListActivity
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_list);

        // The delegate must be created and its onCreate called before setSupportActionBar, which
        // installs the layout's Toolbar as the action bar.
        delegate = AppCompatDelegate.create(this, this);
        delegate.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        delegate.setSupportActionBar(toolbar);

        delegate.getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Shows the up arrow; its click arrives as android.R.id.home in onOptionsItemSelected,
        // which finishes the activity.
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initializes the Facebook SDK before AppEventsLogger is used here and in openProject.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        UserInfo userInfo = new UserInfo(getApplicationContext());
        userInfo.get();

        // An id of 0 is treated as no logged-in user: Login is started and this activity is
        // finished.
        if(userInfo.id == 0){
            startActivity(new Intent(ProjectList.this, Login.class));
            finish();
        }

        // The loader is a process-wide singleton that keeps its first configuration, so an
        // existing instance is destroyed to let the init below take effect.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // ImageLoader
        final ImageLoaderConfiguration imageLoaderConfiguration;
        imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).build();
        // Display options used for every thumbnail in getView: decoded bitmaps are kept in memory
        // and rotated per EXIF, they are decoded at 2 bytes per pixel with RGB_565, and they are
        // downsampled by powers of two to fit the view.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        // loadData must fill filterList before the adapter is built on it; any exception is only
        // printed, and no adapter is set.
        try {
            loadData();
            adapter = new ProjectArray(ProjectList.this, filterList);
            setListAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds filterList from the stored list, keeping only entries whose isEnable is 1; with
     * entries A(1), B(0), C(1) the list becomes A, C. It clears and refills the existing list
     * instead of assigning a new one because the adapter holds a reference to it.
     */
    private void loadData() {
        ArrayList<SavedProjectInfo> enabledList = new ArrayList<SavedProjectInfo>();
        SavedProjectList savedList = new SavedProjectList(ProjectList.this);
        savedList.loadList();

        filterList.clear();
        for(int i=0; i<savedList.item.size(); i++){
            if(savedList.item.get(i).isEnable == 1){
                enabledList.add(savedList.item.get(i));
            }
        }
        filterList.addAll(enabledList);
    }
    /**
     * Logs an open event, then starts the editor activity that matches the project's product code
     * from a background thread while a non-cancellable Loading dialog is shown.
     */
    private void openProject(final Integer position){
        final ProgressDialog progressDialog = ProgressDialog.show(ProjectList.this,
                "",
                "Loading...");
        progressDialog.setCancelable(false);

        UserInfo info = new UserInfo(getApplicationContext());
        info.get();

        final AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        // The hh and a fields give a 12-hour clock with an AM/PM marker; duplicateProject uses the
        // same pattern for dateCreate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        String dateAction = dateFormat.format(calendar.getTime());
        // Event parameters are the user from UserInfo, the time of this action, and the project's
        // creation date, theme code and product code.
        Bundle params = new Bundle();
        params.putInt("userid", info.id);
        params.putString("useremailaddress", info.emailaddress);
        params.putString("dateaction", dateAction);
        params.putString("datecreated", filterList.get(position).dateCreate);
        params.putString("templatecode", filterList.get(position).themeCode);
        params.putString("productcode", filterList.get(position).productCode);
        logger.logEvent("mb_open_project", params);

        final Thread thread = new Thread() {
            public void run() {

                // Product codes in this list open PhotobookEditor; matching ignores case, so a
                // stored code in lower case still selects it.
                if (filterList.get(position).productCode.equalsIgnoreCase("SCS0606")
                        || filterList.get(position).productCode.equalsIgnoreCase("IHL0608")
                        || filterList.get(position).productCode.equalsIgnoreCase("IHP1108")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCL0608")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCS0808")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCL8512")
                        || filterList.get(position).productCode.equalsIgnoreCase("IHS0808")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCP1008")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCS0606_48")
                        || filterList.get(position).productCode.equalsIgnoreCase("IHL8511")
                        || filterList.get(position).productCode.equalsIgnoreCase("IHS1111")
                        || filterList.get(position).productCode.equalsIgnoreCase("IHL1115")
                        || filterList.get(position).productCode.equalsIgnoreCase("IHL1216")
                        || filterList.get(position).productCode.equalsIgnoreCase("WOP148210H")
                        || filterList.get(position).productCode.equalsIgnoreCase("WOP148210S")
                        || filterList.get(position).productCode.equalsIgnoreCase("PBSCVS0606036")
                        || filterList.get(position).productCode.equalsIgnoreCase("PBSCVS0606036_48")
                        || filterList.get(position).productCode.equalsIgnoreCase("PBHIWS0606036")
                        || filterList.get(position).productCode.equalsIgnoreCase("PBHIWS0606036_48")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCL0608_24")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCP0806")
                        || filterList.get(position).productCode.equalsIgnoreCase("SCP0806_24")
                        ) {
                    // Each editor receives the same three extras: ProductCode, ProjectCode and
                    // ThemeCode.
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(ProjectList.this, PhotobookEditor.class);
                    bundle.putString("ProductCode", filterList.get(position).productCode);
                    bundle.putString("ProjectCode", filterList.get(position).projectCode);
                    bundle.putString("ThemeCode", filterList.get(position).themeCode);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // The dialog is closed only after the editor start has been requested.
                    progressDialog.dismiss();
                } else {
                    Intent intent;
                    Bundle bundle = new Bundle();
                    // For the remaining codes, this group opens LayflatEditor, PTT0406 opens
                    // PhotoPrintsEditor, and any code not listed anywhere falls through to
                    // CardEditor.
                    if (filterList.get(position).productCode.equalsIgnoreCase("LHP5742")
                            || filterList.get(position).productCode.equalsIgnoreCase("LHL0608")
                            || filterList.get(position).productCode.equalsIgnoreCase("LHP0806")
                            || filterList.get(position).productCode.equalsIgnoreCase("LHP1108")
                            || filterList.get(position).productCode.equalsIgnoreCase("LHP1185")
                            || filterList.get(position).productCode.equalsIgnoreCase("LHS0808")
                            || filterList.get(position).productCode.equalsIgnoreCase("PCL0608P28")
                            || filterList.get(position).productCode.equalsIgnoreCase("PCP0806P28"))
                        intent = new Intent(ProjectList.this, LayflatEditor.class);
                    else if(filterList.get(position).productCode.equalsIgnoreCase("PTT0406")) {
                        intent = new Intent(ProjectList.this, PhotoPrintsEditor.class);
                    } else
                        intent = new Intent(ProjectList.this, CardEditor.class);

                    bundle.putString("ProductCode", filterList.get(position).productCode);
                    bundle.putString("ProjectCode", filterList.get(position).projectCode);
                    bundle.putString("ThemeCode", filterList.get(position).themeCode);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    progressDialog.dismiss();
                }
            }
        };
        thread.start();
    }
    /**
     * Makes a copy of a saved project. It loads the project's content, gives it a new code and
     * name, saves it, adds it to the saved list as enabled, then copies the thumbnail PNG to the
     * new code's file name.
     */
    private void duplicateProject(String projectCode) {

        ProjectInfo projectInfo = new ProjectInfo(this);
        projectInfo.loadContent(projectCode);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        // The new project code is the current time down to milliseconds as 17 digits: 4 for the
        // year, 2 each for month, day, 24-hour hour, minute and second, and 3 for milliseconds.
        SimpleDateFormat codeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateCreated = dateFormat.format(calendar.getTime());
        projectInfo.projectCode = codeFormat.format(calendar.getTime());
        projectInfo.dateCreate = dateCreated;
        // Clearing orderHeaderId makes the copy openable and removable even when the source was
        // ordered, since onListItemClick blocks those actions only for a nonzero id.
        projectInfo.orderHeaderId = 0;
        // Strips every existing (copy) before appending one. Copying Trip gives Trip (copy), and
        // copying that gives Trip  (copy) with two spaces, never a second suffix.
        projectInfo.projectName = projectInfo.projectName.replace("(copy)", "") + " (copy)";

        // Content is saved under the new code before the list entry refers to it.
        projectInfo.saveContent();

        SavedProjectList savedList = new SavedProjectList(ProjectList.this);
        SavedProjectInfo savedProjectInfo = new SavedProjectInfo();
        savedProjectInfo.dateCreate = projectInfo.dateCreate;
        savedProjectInfo.projectCode = projectInfo.projectCode;
        savedProjectInfo.productCode = projectInfo.productCode;
        savedProjectInfo.themeCode = projectInfo.themeCode;
        savedProjectInfo.projectName = projectInfo.projectName;
        savedProjectInfo.productDesc = projectInfo.productDesc;
        // Enabled so that loadData includes the copy in filterList.
        savedProjectInfo.isEnable = 1;
        savedList.saveList(savedProjectInfo);

        try {
            FileIO fileio = new FileIO(ProjectList.this);
            // Copies <oldCode>.png to <newCode>.png in the files directory so getView finds a
            // thumbnail for the copy; a failed copy is ignored, and the project is kept without a
            // thumbnail.
            fileio.copy(new File(getApplicationContext().getFilesDir() + "/" + projectCode + ".png"), new File(getApplicationContext().getFilesDir() + "/" + projectInfo.projectCode + ".png"));
        }catch (Exception ex) { }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every return to this screen so changes made elsewhere appear; since the
        // adapter already shares filterList, notifying it is enough.
        loadData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows Open, Duplicate and Remove for the tapped row. The listener, set after show, keeps the
     * row's position, which indexes filterList as it is when a choice or confirmation is made.
     */
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        QuickActionMenu quickAction = new QuickActionMenu(this);
        quickAction.add(QUICK_MENU_OPEN_PROJECT, "Open");
        quickAction.add(QUICK_MENU_DUPLICATE, "Duplicate");
        quickAction.add(QUICK_MENU_REMOVE, "Remove");
        quickAction.show(v);

        quickAction.setOnItemSelectedListener(new QuickActionMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final MenuItem item) {
                if(item.getItemId() == QUICK_MENU_OPEN_PROJECT) {
                    // A nonzero orderHeaderId marks a project that has been ordered; such a
                    // project can still be duplicated, but it cannot be opened or removed.
                    if (filterList.get(position).orderHeaderId != 0) {
                        Toast.makeText(getApplicationContext(), "Ordered project cannot be modified.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    openProject(position);
                } else if (item.getItemId() == QUICK_MENU_DUPLICATE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProjectList.this);
                    builder.setTitle("Duplicate")
                            .setMessage("Do you want to duplicate the project?")
                            .setIcon(R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After duplicating, the list is rebuilt so the new entry
                                    // shows up.
                                    duplicateProject(filterList.get(position).projectCode);

                                    loadData();
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                } else if (item.getItemId() == QUICK_MENU_REMOVE) {
                    if (filterList.get(position).orderHeaderId != 0) {
                        Toast.makeText(getApplicationContext(), "Ordered project cannot be removed.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ProjectList.this);
                    builder.setTitle("Remove")
                            .setMessage("Do you want to remove the project?")
                            .setIcon(R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes the project's code and current name with 0 as the
                                    // last value; the loadData that follows keeps only entries
                                    // whose isEnable is 1.
                                    new SavedProjectList(getApplicationContext()).updateList(filterList.get(position).projectCode, filterList.get(position).projectName, 0);

                                    loadData();
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            }
        });
    }

    /**
     * Row adapter over the shared filterList; rows are recycled through ViewHolder tags, so
     * findViewById runs only when a new row is inflated.
     */
    public class ProjectArray extends ArrayAdapter<SavedProjectInfo> {
        private final Activity context;
        private List<SavedProjectInfo> _projectList = null;

        public ProjectArray(Activity context, List<SavedProjectInfo> projectList) {
            super(context, R.layout.product_item, projectList);
            this.context = context;
            this._projectList = projectList;
        }

        /**
         * Only notifies observers; it does not reorder or change _projectList.
         */
        public void swapItems() {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A null convertView means there is no row to reuse, so one is inflated and its child
            // views are cached in a ViewHolder set as the tag.
            if (view == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.project_item, null);
                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.textProjectName = (TextView) view.findViewById(R.id.textProjectName);
                viewHolder.textProductName = (TextView) view.findViewById(R.id.textProductName);
                viewHolder.textProductSize = (TextView) view.findViewById(R.id.textProductSize);
                viewHolder.textDateCreate = (TextView) view.findViewById(R.id.textDateCreate);
                viewHolder.image = (ImageView) view.findViewById(R.id.imageProduct);
                view.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) view.getTag();
            String projectName = _projectList.get(position).projectName;
            String dateCreate = _projectList.get(position).dateCreate;

            // productDesc holds two fields joined by ||, so A||B gives name A and size B; split
            // takes a regular expression, hence the escaped pipes. Each description needs text
            // after the separator for productDesc[1] to exist.
            String[] productDesc = _projectList.get(position).productDesc.split("\\|\\|");

            holder.textProjectName.setText(projectName);
            holder.textProductName.setText(productDesc[0]);
            holder.textProductSize.setText(productDesc[1]);
            holder.textDateCreate.setText(dateCreate);
            ImageLoader.getInstance()
                    .displayImage(
                            "file:///" + getApplicationContext().getFilesDir()
                                    + "/"
                                    + _projectList.get(position).projectCode
                                    + ".png",
                            holder.image, options);
            return view;
        }
    }
    /**
     * Caches a row's child views; one instance is attached to each inflated row.
     */
    static class ViewHolder {
        public TextView textProjectName;
        public TextView textProductName;
        public TextView textProductSize;
        public TextView textDateCreate;
        public ImageView image;
    }
    /**
     * Only the up arrow is handled here; all other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        //called when support action mode started
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        //called when support action mode finished
    }

    /**
     * Returning null means this callback starts no action mode itself and leaves presenting it to
     * the system.
     */
    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        //called when window started support action mode
        return null;
    }
}
