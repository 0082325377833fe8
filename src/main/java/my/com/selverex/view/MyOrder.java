/*
 * Shows the signed-in user's orders, fetched as JSON from a server, and lets the user act on each
 * one. getData posts the stored user id to the order-list URL, OrderListTaskListener parses the
 * reply with Gson into listOrder, and BindList hands that list to a new OrderListArray adapter.
 * Each row built in getView shows the order's status, tracking, flip-book and postage links and,
 * for uploadable mobile orders, re-upload and edit buttons tied to the order's saved project. A
 * finished re-upload returns through onActivityResult, which reports the new status and reloads
 * the list; pull-to-refresh also reloads it.
 */
package my.com.selverex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.OrderListInfo;
import my.com.selverex.util.HTTPJSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyOrder extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Replaced wholesale by each parsed reply, and also used as the adapter's backing list, so it
     * must not be changed outside a reload.
     */
    private List<OrderListInfo> listOrder;
    private String URL_GET_ORDER_LIST;
    private String URL_UPDATE_UPLOAD_STATUS;
    /**
     * Set with selectedProductCode just before FileUpload starts, and read back in
     * onActivityResult to tell the server which order was uploaded.
     */
    private Integer selectedOrderHeaderId;
    private String selectedProductCode;
    /**
     * Request code shared by startActivityForResult in the re-upload button and the check in
     * onActivityResult; both must use this same value.
     */
    private static int RESULT_UPLOAD = 8;
    private ListView listView;
    private PopupWindow popUp;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * onRefresh multiplies this by 2000, so 5 gives a 10,000 ms (10 second) timer that clears the
     * refresh spinner even if no reply arrives.
     */
    private static int REFRESH_TIME_IN_SECONDS = 5;
    boolean click = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order);

        Toolbar toolbar = (Toolbar)findViewById(R.id.top_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_btn);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MyOrder.this, LiveChat.class);
                startActivity(intent);
            }
        });

        // Both URLs must be loaded before initUI, because initUI starts the first request straight
        // away.
        URL_GET_ORDER_LIST = getString(R.string.URL_GET_ORDER_LIST);
        URL_UPDATE_UPLOAD_STATUS =getString(R.string.URL_UPDATE_UPLOAD_STATUS);

        initUI();
    }

    @SuppressLint("ResourceAsColor")
    private void initUI()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeMyOrder);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light);
        // The first load passes true as the loading flag, while pull-to-refresh and post-upload
        // reloads pass false.
        getData(true);
    }

    /**
     * Reads the stored user with UserInfo.get and sends its id as the single "userid" parameter;
     * the id must be set, since toString is called on it. The reply arrives later in
     * OrderListTaskListener.onFinished.
     */
    private void getData(Boolean showLoad){
        UserInfo userInfo = new UserInfo(MyOrder.this);
        userInfo.get();
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("userid", userInfo.id.toString()));
        new HTTPJSONParser(nameValuePair, new OrderListTaskListener(), MyOrder.this, showLoad).execute(URL_GET_ORDER_LIST);
    }

    public class OrderListTaskListener implements HTTPJSONParser.TaskListener{
        @Override
        public void onFinished(String result) {
            // A null reply is ignored: the current list stays on screen, and during a
            // pull-to-refresh only the 10 second timer from onRefresh stops the spinner.
            if(result != null)
            {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<List<OrderListInfo>>() {
                }.getType();
                // The reply must be a JSON array of order objects; Gson maps each object onto an
                // OrderListInfo through the TypeToken.
                listOrder = gson.fromJson(result,  collectionType);
                stopSwipeRefresh();
                BindList();
            }
        }
    }

    private void BindList(){

        // For an empty or null list only a toast appears, and any adapter already bound stays in
        // place, so old rows remain visible.
        if (listOrder != null && listOrder.size() > 0)
        {
            // A new adapter is built on every reload instead of updating the old one, which also
            // resets the list's scroll position.
            OrderListArray adapter = new OrderListArray(this, listOrder);
            ListView listview = (ListView)findViewById(R.id.list);
            listview.setAdapter(adapter);
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.err_order_list_emptyl), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRefresh() {
        // Starts a quiet reload and arms a fallback timer; whichever comes first, the reply or the
        // timer, turns the spinner off, and calling stopSwipeRefresh twice is harmless.
        Toast.makeText(this, "Refreshing..", Toast.LENGTH_LONG).show();
        getData(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSwipeRefresh();
            }
        }, REFRESH_TIME_IN_SECONDS * 2000);
    }

    private void stopSwipeRefresh(){
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Turns each order into one row. Because rows are recycled, every branch below sets both the
     * visible and the hidden state and rebinds its listeners; dropping an else would leave a
     * previous order's link or button on the reused row.
     */
    public class OrderListArray extends ArrayAdapter<OrderListInfo> {
        private final Activity context;
        private List<OrderListInfo> orderList = null;

        public OrderListArray(Activity context, List<OrderListInfo> orderList) {
            super(context, R.layout.order_list_item, orderList);
            this.context = context;
            this.orderList = orderList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // Only new rows are inflated and have their child views looked up; recycled rows reuse
            // the ViewHolder stored in their tag.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView= inflater.inflate(R.layout.order_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.textJobNo=(TextView) rowView.findViewById(R.id.textJobNo);
                holder.textProductDesc=(TextView) rowView.findViewById(R.id.textProductDesc);
                holder.textDateOrder=(TextView) rowView.findViewById(R.id.textDateOrder);
                holder.textStatus=(TextView) rowView.findViewById(R.id.textStatus);
                holder.textConsignment =(TextView) rowView.findViewById(R.id.textConsignment);
                holder.btnReUpload=(Button) rowView.findViewById(R.id.btnReUpload);
                holder.btnEditProject=(Button) rowView.findViewById(R.id.btnEditProject);
                holder.textEflip =(TextView) rowView.findViewById(R.id.textEflip);
                holder.btnPayPostage=(Button) rowView.findViewById(R.id.btnPayPostage);

                rowView.setTag(holder);
            }

            // Width 0 with weight 1 lets the buttons split the row evenly; with all three buttons
            // visible each gets a third of the width.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            param.width = 0;

            // Plain wrap-content sizing, used whenever fewer than all three buttons can show.
            LinearLayout.LayoutParams defParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.textJobNo.setText(orderList.get(position).exjobno);
            holder.textProductDesc.setText(orderList.get(position).productname);
            holder.textDateOrder.setText("Date Order : " + orderList.get(position).dateorder);
            holder.textStatus.setText("Status : " + orderList.get(position).orderstatus);

            // An on-hold flag of exactly 1 turns the status red and, further down, shows the
            // pay-postage button; any other value restores the normal text colour.
            if (orderList.get(position).ExOnHoldCombineShipping == 1)
                holder.textStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            else
                holder.textStatus.setTextColor(getResources().getColor(R.color.text_black));

            // A tracking reference counts only when it is non-null, non-empty and not "xxx" in any
            // letter case; otherwise the tracking line is hidden.
            if (orderList.get(position).trackingref != null && !orderList.get(position).trackingref.isEmpty() && !orderList.get(position).trackingref.equalsIgnoreCase("xxx")) {
                final String trackingLink = orderList.get(position).trackingurl;

                holder.textConsignment.setVisibility(View.VISIBLE);
                holder.textConsignment.setText("Delivery Tracking Number : " + orderList.get(position).trackingref);
                holder.textConsignment.setClickable(true);
                holder.textConsignment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {

                        // The tracking URL is captured per row when the view is bound, so a tap
                        // opens the URL of the order shown at that time through ACTION_VIEW.
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(trackingLink));
                        startActivity(newIntent);
                    }
                });
            }
            else
                holder.textConsignment.setVisibility(View.GONE);

            // Shows the flip-book link only for a non-empty URL; the label uses the job number
            // rather than the URL itself.
            if (orderList.get(position).flipbookurl != null && !orderList.get(position).flipbookurl.isEmpty()) {
                final String flipbookLink = orderList.get(position).flipbookurl;

                holder.textEflip.setVisibility(View.VISIBLE);
                holder.textEflip.setText("View eFlip Photo Book : " + orderList.get(position).exjobno);
                holder.textEflip.setClickable(true);
                holder.textEflip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {

                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(flipbookLink));
                        startActivity(newIntent);
                    }
                });
            }
            else
                holder.textEflip.setVisibility(View.GONE);


            // The saved project list is reloaded for every row that is bound. The order is matched
            // to a saved project by order header id to find its project and theme codes.
            SavedProjectList savedProjectList = new SavedProjectList(getApplicationContext());
            savedProjectList.loadList();
            String strProjectCode = "";
            String strThemeCode = "";
            // Every saved item is scanned without stopping early, so if several items share the
            // header id the last one wins; with no match both codes stay empty.
            for(int i = 0; i < savedProjectList.item.size(); i++) {
                if (savedProjectList.item.get(i).orderHeaderId.equals(orderList.get(position).orderheaderid)) {
                    strProjectCode = savedProjectList.item.get(i).projectCode;
                    strThemeCode=savedProjectList.item.get(i).themeCode;
                }
            }
            // The row position is captured for the click handlers, which read the order back from
            // orderList when tapped.
            final Integer index= position;

            // Re-upload needs canupload equal to "1" and an orderfrom containing "mobile"; both
            // fields are read without null checks, so every order must carry them.
            if (orderList.get(position).canupload.equalsIgnoreCase("1") && orderList.get(position).orderfrom.contains("mobile")) {
                holder.btnReUpload.setVisibility(View.VISIBLE);

                final String finalStrProjectCode = strProjectCode;
                holder.btnReUpload.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(getApplicationContext(), FileUpload.class);

                        // An empty project code means no saved project matched this order, so the
                        // upload cannot start and only an error toast and log entry appear.
                        if(!finalStrProjectCode.equalsIgnoreCase("")) {
                            selectedProductCode=orderList.get(index).productcode;
                            selectedOrderHeaderId=orderList.get(index).orderheaderid;
                            bundle.putString("projectCode", finalStrProjectCode);
                            bundle.putInt("orderHeaderId", orderList.get(index).orderheaderid);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, RESULT_UPLOAD);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Missing project.", Toast.LENGTH_LONG).show();
                            Log.e("Reupload:", "Invalid project code");
                        }
                    }
                });
            }
            else
                holder.btnReUpload.setVisibility(View.GONE);

            // The edit button uses the same visibility rule as re-upload, so the two buttons
            // always appear together.
            if (orderList.get(position).canupload.equalsIgnoreCase("1") && orderList.get(position).orderfrom.contains("mobile")) {
                holder.btnEditProject.setVisibility(View.VISIBLE);

                final String finalStrProjectCode = strProjectCode;
                final String finalStrThemeCode = strThemeCode;
                holder.btnEditProject.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v1) {

                        if(!finalStrProjectCode.equalsIgnoreCase("")) {

                            // The product code decides the editor: this group (case-insensitive
                            // exact match) opens PhotobookEditor, fixed layflat codes open
                            // LayflatEditor, codes containing "PTT" open PhotoPrintsEditor, and
                            // everything else opens CardEditor.
                            if (orderList.get(index).productcode.equalsIgnoreCase("SCS0606")
                                    || orderList.get(index).productcode.equalsIgnoreCase("IHL0608")
                                    || orderList.get(index).productcode.equalsIgnoreCase("IHP1108")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCL0608")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCS0808")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCL8512")
                                    || orderList.get(index).productcode.equalsIgnoreCase("IHS0808")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCP1008")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCS0606_48")
                                    || orderList.get(index).productcode.equalsIgnoreCase("IHL8511")
                                    || orderList.get(index).productcode.equalsIgnoreCase("IHS1111")
                                    || orderList.get(index).productcode.equalsIgnoreCase("IHL1115")
                                    || orderList.get(index).productcode.equalsIgnoreCase("IHL1216")
                                    || orderList.get(index).productcode.equalsIgnoreCase("WOP148210H")
                                    || orderList.get(index).productcode.equalsIgnoreCase("WOP148210S")
                                    || orderList.get(index).productcode.equalsIgnoreCase("PBSCVS0606036")
                                    || orderList.get(index).productcode.equalsIgnoreCase("PBSCVS0606036_48")
                                    || orderList.get(index).productcode.equalsIgnoreCase("PBHIWS0606036")
                                    || orderList.get(index).productcode.equalsIgnoreCase("PBHIWS0606036_48")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCL0608_24")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCP0806")
                                    || orderList.get(index).productcode.equalsIgnoreCase("SCP0806_24"))
                            {
                                Bundle bundle = new Bundle();
                                Intent intent = new Intent(MyOrder.this, PhotobookEditor.class);
                                String strProdCode = orderList.get(index).productcode;

                                // A theme code can narrow the product code to a variant: for
                                // example, product "SCP0806" with a theme containing "SCP0806_24"
                                // is sent to the editor as "SCP0806_24". The checks run in order,
                                // so a later match overrides an earlier one.
                                if (finalStrThemeCode.contains("SCP0806_24"))
                                    strProdCode = "SCP0806_24";
                                if (finalStrThemeCode.contains("SCL0608_24"))
                                    strProdCode = "SCL0608_24";
                                if (finalStrThemeCode.contains("SCS0606_48"))
                                    strProdCode = "SCS0606_48";
                                if (finalStrThemeCode.contains("PBSCVS0606036_48"))
                                    strProdCode = "PBSCVS0606036_48";
                                if (finalStrThemeCode.contains("PBHIWS0606036_48"))
                                    strProdCode = "PBHIWS0606036_48";

                                bundle.putString("ProductCode", strProdCode);
                                bundle.putString("ProjectCode", finalStrProjectCode);
                                bundle.putString("ThemeCode", finalStrThemeCode);
                                bundle.putString("Mode", "edit");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            else {
                                Intent intent;
                                Bundle bundle = new Bundle();
                                // Matching here is exact and ignores letter case, but the "PTT"
                                // test below is a case-sensitive substring match.
                                if (orderList.get(index).productcode.equalsIgnoreCase("LHP5742")
                                        || orderList.get(index).productcode.equalsIgnoreCase("LHL0608")
                                        || orderList.get(index).productcode.equalsIgnoreCase("LHP0806")
                                        || orderList.get(index).productcode.equalsIgnoreCase("LHP1108")
                                        || orderList.get(index).productcode.equalsIgnoreCase("LHP1185")
                                        || orderList.get(index).productcode.equalsIgnoreCase("LHS0808")
                                        || orderList.get(index).productcode.equalsIgnoreCase("PCL0608P28")
                                        || orderList.get(index).productcode.equalsIgnoreCase("PCP0806P28"))
                                    intent = new Intent(MyOrder.this, LayflatEditor.class);
                                else if (orderList.get(index).productcode.contains("PTT"))
                                    intent = new Intent(MyOrder.this, PhotoPrintsEditor.class);
                                else
                                    intent = new Intent(MyOrder.this, CardEditor.class);

                                String strProdCode = orderList.get(index).productcode;

                                // A code containing "PCP0806P14" is sent as "PCP0806P16", and
                                // likewise "PCL0411P14" becomes "PCL0411P16"; all other codes pass
                                // through unchanged.
                                if (strProdCode.contains("PCP0806P14"))
                                    strProdCode = "PCP0806P16";
                                if (strProdCode.contains("PCL0411P14"))
                                    strProdCode = "PCL0411P16";

                                bundle.putString("ProductCode", strProdCode);
                                bundle.putString("ProjectCode", finalStrProjectCode);
                                bundle.putString("ThemeCode", finalStrThemeCode);
                                bundle.putString("Mode", "edit");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Missing project.", Toast.LENGTH_LONG).show();
                            Log.e("Reupload:", "Invalid project code");
                        }
                    }
                });
            }
            else
                holder.btnEditProject.setVisibility(View.GONE);

            // The payment link comes from groupshippingurl and opens through ACTION_VIEW.
            if (orderList.get(position).ExOnHoldCombineShipping == 1){
                final String paymentLink = orderList.get(position).groupshippingurl;
                holder.btnPayPostage.setVisibility(View.VISIBLE);
                holder.btnPayPostage.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v1) {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink));
                        startActivity(newIntent);
                    }
                });
            }
            else
                holder.btnPayPostage.setVisibility(View.GONE);

            // Equal-width sizing applies only when all three buttons show, that is, when the order
            // is on hold and also passes the upload rule; any other combination uses wrap-content.
            if (orderList.get(position).ExOnHoldCombineShipping == 1 && orderList.get(position).canupload.equalsIgnoreCase("1") && orderList.get(position).orderfrom.contains("mobile")) {
                holder.btnReUpload.setLayoutParams(param);
                holder.btnEditProject.setLayoutParams(param);
                holder.btnPayPostage.setLayoutParams(param);
            }
            else {
                holder.btnReUpload.setLayoutParams(defParam);
                holder.btnEditProject.setLayoutParams(defParam);
                holder.btnPayPostage.setLayoutParams(defParam);
            }

            return rowView;
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; one holder is created per
     * inflated row and kept in its tag.
     */
    static class ViewHolder {
        public TextView textJobNo;
        public TextView textProductDesc;
        public TextView textDateOrder;
        public TextView textStatus;
        public TextView textConsignment;
        public TextView textEflip;
        public Button btnReUpload;
        public Button btnEditProject;
        public Button btnPayPostage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful uploads started by the re-upload button are handled; a cancelled or
        // failed upload changes nothing.
        if (requestCode == RESULT_UPLOAD) {
            if (resultCode == RESULT_OK) {

                Toast.makeText(getApplicationContext(), "Upload completed.", Toast.LENGTH_LONG).show();

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                // Relies on the selection fields set when the upload was launched;
                // selectedOrderHeaderId must be non-null here.
                nameValuePair.add(new BasicNameValuePair("orderheaderid", selectedOrderHeaderId.toString()));
                nameValuePair.add(new BasicNameValuePair("productcode", selectedProductCode));
                new HTTPJSONParser(nameValuePair, new UpdateUploadTaskListener(), getApplicationContext(), false).execute(URL_UPDATE_UPLOAD_STATUS);

                // The list is reloaded once straight away and again when the status update
                // replies, through UpdateUploadTaskListener, so the second load shows the updated
                // status.
                getData(false);
            }
        }
    }

    /**
     * Reloads quietly on any reply, including null, so the list is refreshed even if the status
     * update returned nothing.
     */
    public class UpdateUploadTaskListener implements HTTPJSONParser.TaskListener{
        @Override
        public void onFinished(String result) {
            getData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            //Back button click
            case android.R.id.home:
                // The toolbar's up arrow follows the same path as the system back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Instead of only returning to the previous screen, Landing is started as the root of a
        // fresh task; CLEAR_TASK removes every activity beneath it, so back from Landing leaves
        // the app.
        Intent intent = new Intent(MyOrder.this, Landing.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
