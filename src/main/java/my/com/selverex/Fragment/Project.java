/*
 * Lists the saved projects that are still enabled and lets the user open, duplicate or remove each
 * one from a quick action menu. loadData refills the shared filterList from SavedProjectList, and
 * the ProjectArray adapter draws rows from that same list object, so every change is followed by
 * loadData and notifyDataSetChanged. Opening logs an app event, then picks one of four editor
 * activities from the product code. Duplicating copies the stored content, the list entry and the
 * preview PNG under a new time-based code. Removing passes 0 to updateList, and the floating
 * button opens the live chat screen.
 */
package my.com.selverex.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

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
import my.com.selverex.view.CardEditor;
import my.com.selverex.view.LayflatEditor;
import my.com.selverex.view.LiveChat;
import my.com.selverex.view.PhotoPrintsEditor;
import my.com.selverex.view.PhotobookEditor;

public class Project extends Fragment {
	
	/**
	 * Item ids passed to QuickActionMenu.add and compared against getItemId in the selection
	 * listener, so the three values must stay distinct.
	 */
	private static final int QUICK_MENU_OPEN_PROJECT = 0;
	private static final int QUICK_MENU_DUPLICATE = 1;
	private static final int QUICK_MENU_REMOVE = 2;
	
	/**
	 * Holds only entries whose isEnable is 1. The same instance is given to ProjectArray, so it
	 * must be changed in place with clear and addAll, never reassigned, or the adapter keeps
	 * drawing the old list.
	 */
	private ArrayList<SavedProjectInfo> filterList = new ArrayList<SavedProjectInfo>();
	
	/**
	 * Display options handed to ImageLoader for every row's preview image.
	 */
	private DisplayImageOptions options;
	
	public static Project newInstance() { return new Project(); }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_project, container, false);
		
        FloatingActionButton fab_btn = (FloatingActionButton) v.findViewById(R.id.fab_btn);
        fab_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LiveChat.class);
                startActivity(intent);
            }
        });
        
        // The list setup runs inside this try; if loadData or adapter setup throws, the stack
        // trace is printed and the inflated view is still returned.
        try {
        	loadData();
        	
        	// Final so the dialog callbacks below can call notifyDataSetChanged after reloading
        	// filterList.
        	final ProjectArray adapter;
        	
        	adapter = new ProjectArray(getActivity(), filterList);
        	
        	final ListView listview = (ListView)v.findViewById(R.id.list);
        	listview.setAdapter(adapter);
        	
        	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
        		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        			// A fresh menu is built on every tap; position is the row's index into
        			// filterList when it was tapped, and every branch reads that entry.
        			QuickActionMenu contextMenu = new QuickActionMenu(getActivity());
        			
        			contextMenu.add(QUICK_MENU_OPEN_PROJECT, "Open");
        			contextMenu.add(QUICK_MENU_DUPLICATE, "Duplicate");
        			contextMenu.add(QUICK_MENU_REMOVE, "Remove");
        			
        			contextMenu.show(view);
        			contextMenu.setOnItemSelectedListener(new QuickActionMenu.OnItemSelectedListener() {
	        			@Override
	        			public void onItemSelected(MenuItem selectedItem) {
	        				if (selectedItem.getItemId() == QUICK_MENU_OPEN_PROJECT) {
	        					// A non-zero orderHeaderId blocks opening; the project is only
	        					// opened when it is 0.
	        					if (filterList.get(position).orderHeaderId != 0) {
	        						Toast.makeText(getActivity(), "Ordered project cannot be modified.", Toast.LENGTH_LONG).show();
	        					} else {
		        					openProject(position);
	        					}
	        				} else if (selectedItem.getItemId() == QUICK_MENU_DUPLICATE) {
	        		        	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
	        					alert.setTitle("Duplicate");
	        					alert.setMessage("Do you want to duplicate the project?");
	        					alert.setIcon(R.drawable.ic_dialog_info);
	        					alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        		            public void onClick(DialogInterface dialog, int which) {
    		        					// Duplicating is allowed even for ordered projects,
    		        					// because duplicateProject resets the copy's orderHeaderId
    		        					// to 0. loadData then rebuilds filterList so the new entry
    		        					// shows up.
    		        					duplicateProject(filterList.get(position).projectCode);
        	    		        		loadData();
        	    		        		adapter.notifyDataSetChanged();
	        		            }});
	        					alert.setNegativeButton(android.R.string.no, null).show();
	        				} else if (selectedItem.getItemId() == QUICK_MENU_REMOVE) {
	        					if (filterList.get(position).orderHeaderId != 0) {
	        						Toast.makeText(getActivity(), "Ordered project cannot be removed.", Toast.LENGTH_LONG).show();
	        					} else {
		        		        	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		
		        					b.setTitle("Remove");
		        					b.setMessage("Do you want to remove the project?");
		        					b.setIcon(R.drawable.ic_dialog_info);
		        					b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        		            public void onClick(DialogInterface dialog, int which) {
		        		            			SavedProjectList savedProjectList = new SavedProjectList(getActivity());
		        		            			// The code and name are passed back unchanged with
		        		            			// 0. loadData then keeps only entries whose isEnable
		        		            			// equals 1, so the row drops out of the list if that
		        		            			// field becomes 0.
		        		            			savedProjectList.updateList(filterList.get(position).projectCode, filterList.get(position).projectName, 0);
		        		            			
	        		    		        		loadData();
	        		    		        		adapter.notifyDataSetChanged();
				        		            }});
		        					b.setNegativeButton(android.R.string.no, null).show();
	        					}
	        				}
	        			}
        			});
        		}
        	});
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return v;
	}
	
	private void openProject(final Integer position) {
		// The dialog cannot be cancelled, and it is only dismissed in the worker thread after
		// startActivity has been called.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
		progressDialog.setCancelable(false);
		
		UserInfo userInfo = new UserInfo(getActivity());
		// Loads the stored user, so id and emailaddress are filled before they go into the event
		// bundle.
		userInfo.get();
		
		final AppEventsLogger logger = 	AppEventsLogger.newLogger(getActivity());
		
		Calendar myCal = Calendar.getInstance();
		// "hh" is a 12-hour clock with an "a" marker, so a time of 14:05:09 is written as
		// "02:05:09 PM".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
		final String currentDate = dateFormat.format(myCal.getTime());
		
		Bundle appEventBundle = new Bundle();
		
		appEventBundle.putInt("userid", userInfo.id);
		appEventBundle.putString("useremailaddress", userInfo.emailaddress);
		appEventBundle.putString("dateaction", currentDate);
		appEventBundle.putString("datecreated", filterList.get(position).dateCreate);
    	appEventBundle.putString("templatecode", filterList.get(position).themeCode);
    	appEventBundle.putString("productcode", filterList.get(position).productCode);
		
		logger.logEvent("mb_open_project", appEventBundle);
		
		// Editor choice is checked in order: the photobook code list, then the layflat list, then
		// any code containing "PTT" goes to PhotoPrintsEditor, and anything else goes to
		// CardEditor. The list checks use equalsIgnoreCase, but the "PTT" test is case-sensitive.
		new Thread() {
			public void run() {
				if (filterList.get(position).productCode.equalsIgnoreCase("SCS0606") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL0608") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHP1108") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCL0608") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCS0808") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCL8512") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHS0808") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCP1008") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCS0606_48") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL8511") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHS1111") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL1115") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL1216") ||
					filterList.get(position).productCode.equalsIgnoreCase("WOP148210H") ||
					filterList.get(position).productCode.equalsIgnoreCase("WOP148210S") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBSCVS0606036") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBSCVS0606036_48") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBHIWS0606036") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBHIWS0606036_48") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCL0608_24") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCP0806") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCP0806_24") ) {
					// Every editor gets the same three extras, ProductCode, ProjectCode and
					// ThemeCode, taken from the tapped entry.
					Bundle bundle = new Bundle();
					Intent intent = new Intent(getActivity(), PhotobookEditor.class);
					
					bundle.putString("ProductCode", filterList.get(position).productCode);
					bundle.putString("ProjectCode", filterList.get(position).projectCode);
					bundle.putString("ThemeCode", filterList.get(position).themeCode);
					intent.putExtras(bundle);
					
					startActivity(intent);
					progressDialog.dismiss();
				} else {
					Bundle bundle = new Bundle();
					Intent intent;
					if (filterList.get(position).productCode.equalsIgnoreCase("LHP5742") ||
						filterList.get(position).productCode.equalsIgnoreCase("LHL0608") ||
						filterList.get(position).productCode.equalsIgnoreCase("LHP0806") ||
						filterList.get(position).productCode.equalsIgnoreCase("LHP1108") ||
						filterList.get(position).productCode.equalsIgnoreCase("LHP1185") ||
						filterList.get(position).productCode.equalsIgnoreCase("LHS0808") ||
						filterList.get(position).productCode.equalsIgnoreCase("PCL0608P28") ||
						filterList.get(position).productCode.equalsIgnoreCase("PCP0806P28")) {
						intent = new Intent(getActivity(), LayflatEditor.class);
					} else {
						if (filterList.get(position).productCode.contains("PTT")) {
							intent = new Intent(getActivity(), PhotoPrintsEditor.class);
						} else {
							intent = new Intent(getActivity(), CardEditor.class);
						}
					}
					bundle.putString("ProductCode", filterList.get(position).productCode);
					bundle.putString("ProjectCode", filterList.get(position).projectCode);
					bundle.putString("ThemeCode", filterList.get(position).themeCode);
					intent.putExtras(bundle);
					
					startActivity(intent);
					progressDialog.dismiss();
				}
			}
		}.start();
	}
	
	private void duplicateProject(String projectCode) {
		// Loads the full stored content of the source project, rewrites its identity fields, and
		// saves it under the new code. It then appends a matching list entry and finally copies
		// the preview image.
		ProjectInfo projectInfo = new ProjectInfo(getActivity());
		
		projectInfo.loadContent(projectCode);
		
		Calendar myCal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
		SimpleDateFormat codeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// Both strings come from the same Calendar instant, so the copy's dateCreate and its new
		// project code describe the same moment.
		String currentDate = dateFormat.format(myCal.getTime());
		String newFileName = codeFormat.format(myCal.getTime());
		
		// The copy's project code is built only from the current time: "yyyyMMddHHmmssSSS" gives
		// a 17-digit string with the hour between 00 and 23 and the milliseconds, so copies made
		// in the morning and the afternoon, or within one second, get codes of their own.
		projectInfo.projectCode = newFileName;
		projectInfo.dateCreate = currentDate;
		projectInfo.orderHeaderId = 0;
		// Any "(copy)" is stripped before one " (copy)" is appended, so repeated copies don't
		// stack markers. For example, "Trip (copy)" becomes "Trip " and then "Trip  (copy)".
		projectInfo.projectName = projectInfo.projectName.replace("(copy)", "") + " (copy)";
		
		// Content must be saved under the new code before the list entry that points to it is
		// written.
		projectInfo.saveContent();
		
		SavedProjectList savedProjectList = new SavedProjectList(getActivity());
		SavedProjectInfo item = new SavedProjectInfo();
		item.dateCreate = projectInfo.dateCreate;
		item.projectCode = projectInfo.projectCode;
		item.productCode = projectInfo.productCode;
		item.themeCode = projectInfo.themeCode;
		item.projectName = projectInfo.projectName;
		item.productDesc = projectInfo.productDesc;
		// Set to 1 so loadData includes the new entry in filterList.
		item.isEnable = 1;
		
		savedProjectList.saveList(item);
		
		// The preview is copied from "<code>.png" to "<newcode>.png" in the files directory, the
		// name getView loads. A failed copy is ignored, leaving the duplicate saved without its
		// own PNG.
		try {
			FileIO fileIO = new FileIO(getActivity());
			fileIO.copy(new File(getActivity().getFilesDir() + "/" + projectCode + ".png"), new File(getActivity().getFilesDir() + "/" + newFileName + ".png"));
		} catch (Exception ex) {}
	}

	private void loadData() {
    	// Enabled entries are gathered into a temporary list first, then filterList is cleared and
    	// refilled, so the adapter's list instance stays the same. For example, stored entries
    	// with isEnable 1, 0, 1 give two rows.
    	ArrayList<SavedProjectInfo> filterData = new ArrayList<SavedProjectInfo>();
    	SavedProjectList savedProjectList = new SavedProjectList(Project.this.getActivity());
    	savedProjectList.loadList();
    	
    	filterList.clear();
    	for (int i = 0; i < savedProjectList.item.size(); i++) {
    		if (savedProjectList.item.get(i).isEnable == 1) {
    			filterData.add(savedProjectList.item.get(i));
    		}
    	}

    	filterList.addAll(filterData);
	}
	
	public class ProjectArray extends ArrayAdapter<SavedProjectInfo> {
		/**
		 * Used only for its layout inflater when a row view has to be created.
		 */
		private final Activity context;
		/**
		 * Here this is the same object as filterList, which is why getView can index either list
		 * with the same position.
		 */
		private List<SavedProjectInfo> _projectList = null;
		
		public ProjectArray(Activity context, List<SavedProjectInfo> projectList) {
			super(context, R.layout.project_item, projectList);
			this.context = context;
			this._projectList = projectList;
		}
		
		public void swapItems() {
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused together with the ViewHolder stored in its tag.
			// findViewById only runs when a new row is inflated.
			View item = convertView;
			ViewHolder holder;
			if (item == null) {
				LayoutInflater li = context.getLayoutInflater();
				item = li.inflate(R.layout.project_item, null);
				
				holder = new ViewHolder();
				holder.textProjectName = (TextView) item.findViewById(R.id.textProjectName);
				holder.textProductName = (TextView) item.findViewById(R.id.textProductName);
				holder.textProductSize = (TextView) item.findViewById(R.id.textProductSize);
				holder.textDateCreate = (TextView) item.findViewById(R.id.textDateCreate);
				holder.image = (ImageView) item.findViewById(R.id.imageProduct);
				item.setTag(holder);
			} else {
				holder = (ViewHolder)item.getTag();
			}
			
			String projectName = _projectList.get(position).projectName;
			String dateCreate = _projectList.get(position).dateCreate;
			// productDesc is split on a literal "||". For "A||B||C" the array is ["A","B","C"]:
			// index 0 is shown as the product name, index 1 as the measurement, and the last
			// element as the category.
			String[] productArray = _projectList.get(position).productDesc.split("\\|\\|");
			
			String productMeasurement = "";
			String productCategory = "";
			
			// With no "||" in productDesc, only the name is shown and the size text becomes a
			// single space.
			if (productArray.length > 1) {
				if (filterList.get(position).productCode.contains("PTT")) {
					// For codes containing "PTT", the second and third parts are joined. "A||B||C"
					// gives "B, C", and this branch needs at least three parts.
					productMeasurement = productArray[1] + ", " + productArray[2];
				} else {
					productMeasurement = productArray[1];
				}
				
				// The category suffix applies to this code list. It matches the photobook list in
				// openProject except the two WOP codes, so editing either list needs the other
				// checked.
				if (filterList.get(position).productCode.equalsIgnoreCase("SCS0606") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL0608") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHP1108") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCL0608") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCS0808") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCL8512") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHS0808") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCP1008") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCS0606_48") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL8511") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHS1111") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL1115") ||
					filterList.get(position).productCode.equalsIgnoreCase("IHL1216") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBSCVS0606036") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBSCVS0606036_48") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBHIWS0606036") ||
					filterList.get(position).productCode.equalsIgnoreCase("PBHIWS0606036_48") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCL0608_24") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCP0806") ||
					filterList.get(position).productCode.equalsIgnoreCase("SCP0806_24") ) {
					productCategory = productArray[productArray.length-1];
				}
			}
			
			holder.textProjectName.setText(projectName);
			holder.textProductName.setText(productArray[0]);
			// The measurement and category are joined with a space. "A||B||C" for a listed non-PTT
			// code gives "B C", and an unlisted code gives "B ".
			holder.textProductSize.setText(productMeasurement + " " + productCategory);
			holder.textDateCreate.setText(dateCreate);
			
			ImageLoader.getInstance().displayImage("file:///" +
					getActivity().getApplicationContext().getFilesDir() + "/"+ 
					_projectList.get(position).projectCode + ".png", holder.image, options);
			
			return item;
		}
		
		/**
		 * Caches the row's view lookups; an instance is stored as the row's tag when the row is
		 * first inflated.
		 */
		class ViewHolder {
			public TextView textProjectName;
			public TextView textProductName;
			public TextView textProductSize;
			public TextView textDateCreate;
			public ImageView image;
		}
	}
}
