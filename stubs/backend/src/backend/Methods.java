// Stands in for the shop's SOAP web service: one public method per web method the app calls, named and
// taking parameters as the app sends them, each answering the JSON (or plain) text of <Method>Result.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Methods {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Store store;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    Methods(Store store) {
        this.store = store;
    }

    // ---- helpers

    private static String param(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static int intParam(Map<String, String> p, String key) {
        return param(p, key).isEmpty() ? 0 : (int) Double.parseDouble(param(p, key));
    }

    private static double doubleParam(Map<String, String> p, String key) {
        return param(p, key).isEmpty() ? 0 : Double.parseDouble(param(p, key));
    }

    /** A small JSON object from key, value pairs. */
    private String jsonObject(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return gson.toJson(m);
    }

    /** A record as JSON without the keys the app must not see. */
    private JsonElement without(Object o, String... keys) {
        JsonObject json = gson.toJsonTree(o).getAsJsonObject();
        for (String k : keys)
            json.remove(k);
        return json;
    }

    private String listOrNull(List<?> list) {
        return list.isEmpty() ? "null" : gson.toJson(list);
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    private static boolean past(String end) {
        return end != null && !end.isEmpty() && LocalDateTime.parse(end, DATE).isBefore(LocalDateTime.now());
    }

    private static boolean within(String start, String end) {
        return (start == null || start.isEmpty() || !LocalDateTime.parse(start, DATE).isAfter(LocalDateTime.now()))
                && !past(end);
    }

    /** True for an empty comma list (anything) or one that holds the code. */
    private static boolean inList(String list, String code) {
        if (list == null || list.trim().isEmpty())
            return true;
        for (String c : list.split(","))
            if (c.trim().equalsIgnoreCase(code))
                return true;
        return false;
    }

    // ---- reference data

    public String GetAllCountry(Map<String, String> p) {
        return gson.toJson(store.countries);
    }

    public String GetState(Map<String, String> p) {
        List<Store.State> list = new ArrayList<Store.State>();
        for (Store.State x : store.states)
            if (x.countrycode.equalsIgnoreCase(param(p, "countrycode")))
                list.add(x);
        return listOrNull(list);
    }

    public String GetCurrency(Map<String, String> p) {
        return gson.toJson(store.currencies);
    }

    public String GetProductDiscount(Map<String, String> p) {
        return listOrNull(store.discounts);
    }

    public String GetSizeMsg(Map<String, String> p) {
        return listOrNull(store.sizeMessages);
    }

    public String GetPromotionBanner(Map<String, String> p) {
        List<Store.Banner> list = new ArrayList<Store.Banner>();
        for (Store.Banner b : store.banners)
            if (b.branding.equalsIgnoreCase(param(p, "groupcode")))
                list.add(b);
        return listOrNull(list);
    }

    public String CheckVersion(Map<String, String> p) {
        for (Store.Version x : store.versions)
            if (x.groupcode.equalsIgnoreCase(param(p, "groupcode")))
                return gson.toJson(x);
        return "null";
    }

    public String GetConfigValue(Map<String, String> p) {
        List<Store.Config> list = new ArrayList<Store.Config>();
        for (Store.Config c : store.configs)
            if (c.code.equalsIgnoreCase(param(p, "code")))
                list.add(c);
        return gson.toJson(list);
    }

    public String GetMolPayConfig(Map<String, String> p) {
        return gson.toJson(store.molpay);
    }

    public String GetPayPalConfig(Map<String, String> p) {
        return gson.toJson(store.paypal);
    }

    public String GetThemeList(Map<String, String> p) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject t : store.themes)
            if (t.get("productcode").getAsString().equalsIgnoreCase(param(p, "productcode")))
                list.add(t);
        return gson.toJson(list);
    }

    public String GetNotification(Map<String, String> p) {
        List<Store.Notification> list = new ArrayList<Store.Notification>();
        for (Store.Notification n : store.notifications)
            if (n.isactive == 1 && (n.groupcode.isEmpty() || n.groupcode.equalsIgnoreCase(param(p, "groupcode")))
                    && (n.userid == 0 || n.userid == intParam(p, "userid")) && within(n.startdate, n.enddate))
                list.add(n);
        return gson.toJson(list);
    }

    // ---- accounts

    public String CheckLogin(Map<String, String> p) {
        for (Store.User u : store.users)
            if ((u.login.equalsIgnoreCase(param(p, "Login")) || u.emailaddress.equalsIgnoreCase(param(p, "Login")))
                    && !param(p, "Login").isEmpty() && u.password.equals(param(p, "Pw"))) {
                if (u.active != 1)
                    return jsonObject("status", "0", "message", "This account is not active.");
                return jsonObject("status", "1", "emailaddress", u.emailaddress, "message", "Login successful.");
            }
        return jsonObject("status", "0", "message", "Invalid user name or password.");
    }

    /** "1" for a known Facebook id or e-mail (which then gets the id), "2" to sign up. */
    public String CheckFBLogin(Map<String, String> p) {
        String fbid = param(p, "fbid"), email = param(p, "emailaddress");
        for (Store.User u : store.users)
            if (!fbid.isEmpty() && u.fbid.equals(fbid))
                return jsonObject("status", "1", "emailaddress", u.emailaddress, "message", "Login successful.");
        Store.User u = email.isEmpty() ? null : store.userByEmail(email);
        if (u == null)
            return jsonObject("status", "2", "emailaddress", email, "message", "Please sign up.");
        u.fbid = fbid;
        return jsonObject("status", "1", "emailaddress", u.emailaddress, "message", "Login successful.");
    }

    public String GetUserInfo(Map<String, String> p) {
        Store.User u = store.userByEmail(param(p, "emailaddress"));
        return u == null ? "null" : gson.toJson(without(u, "password"));
    }

    public String GetFreeSignUpGift(Map<String, String> p) {
        for (Store.Gift g : store.gifts)
            if (g.userid != 0 && g.userid == intParam(p, "userid") && !past(g.enddate))
                return gson.toJson(without(g, "userid", "groupcode"));
        return "null";
    }

    public String InsertNewSignup(Map<String, String> p) {
        return signup(p, true);
    }

    public String InsertSignup(Map<String, String> p) {
        return signup(p, false);
    }

    /** Plain text: "0,<why>", or "1*<welcome>" and, with voucher details, "^<code>^<expiry>^<goPage command>". */
    private String signup(Map<String, String> p, boolean voucherDetails) {
        String[][] required = {{"name", "Name"}, {"login", "Login"}, {"pw", "Password"}, {"emailaddress", "Email"},
                {"hp", "Mobile No."}, {"countrycode", "Country"}, {"GroupCode", "Group"}};
        for (String[] r : required)
            if (param(p, r[0]).isEmpty())
                return "0," + r[1] + " cannot be empty";
        for (Store.User u : store.users) {
            if (u.emailaddress.equalsIgnoreCase(param(p, "emailaddress")))
                return "0,Email already exists";
            if (u.login.equalsIgnoreCase(param(p, "login")))
                return "0,Login name already exists";
        }
        Store.User u = new Store.User();
        u.id = 1;
        for (Store.User x : store.users)
            u.id = Math.max(u.id, x.id + 1);
        String name = param(p, "name");
        u.contactfirstname = name.contains(" ") ? name.substring(0, name.lastIndexOf(' ')) : name;
        u.contactlastname = name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : "";
        u.login = param(p, "login");
        u.password = param(p, "pw");
        u.emailaddress = param(p, "emailaddress");
        u.hp = param(p, "hp");
        u.state = param(p, "state");
        u.regioncode = param(p, "regioncode");
        u.countryname = param(p, "country");
        u.countrycode = param(p, "countrycode");
        u.fbid = param(p, "fbid");
        u.groupcode = param(p, "GroupCode");
        u.region = param(p, "region");
        u.county = param(p, "county");
        u.signupfrom = "mobile";
        JsonObject pay = store.groupPayments.getAsJsonObject(u.groupcode.toUpperCase());
        if (pay != null) {
            u.paymentmethods = pay.get("paymentmethods").getAsString();
            u.IPayChannel = pay.get("IPayChannel").getAsString();
        }
        store.users.add(u);
        String welcome = "Thank you for signing up, " + u.contactfirstname + "!";
        for (Store.Gift g : new ArrayList<Store.Gift>(store.gifts))
            if (g.userid == 0 && g.groupcode.equalsIgnoreCase(u.groupcode) && !past(g.enddate)) {
                Store.Gift mine = gson.fromJson(gson.toJson(g), Store.Gift.class);
                mine.userid = u.id;
                store.gifts.add(mine);
                if (voucherDetails)
                    return "1*" + welcome + "\\n" + g.message + "^" + g.vouchercode + "^"
                            + LocalDateTime.parse(g.enddate, DATE).format(DateTimeFormatter.ofPattern("d MMM yyyy"))
                            + "^" + g.redirectURL;
            }
        return "1*" + welcome + "\\nStart your first project now.";
    }

    public String ForgetUsername(Map<String, String> p) {
        Store.User u = param(p, "emailaddress").isEmpty() ? null : store.userByEmail(param(p, "emailaddress"));
        if (u == null)
            return jsonObject("status", "0", "message", "No account uses this e-mail address.");
        System.out.println("[backend] mail to " + u.emailaddress + ": your user name is " + u.login);
        return jsonObject("status", "1", "message", "Your user name has been sent to " + u.emailaddress);
    }

    public String ForgetPassword(Map<String, String> p) {
        for (Store.User u : store.users)
            if (!param(p, "username").isEmpty() && u.login.equalsIgnoreCase(param(p, "username"))
                    && u.emailaddress.equalsIgnoreCase(param(p, "emailaddress"))) {
                System.out.println("[backend] mail to " + u.emailaddress + ": your password is " + u.password);
                return jsonObject("status", "1", "message", "Your password has been sent to " + u.emailaddress);
            }
        return jsonObject("status", "0", "message", "The user name and e-mail address do not match any account.");
    }

    /** Plain text "true" (and the amount is taken from the balance) when the balance covers the amount. */
    public String CheckSelverexCredit(Map<String, String> p) {
        Store.User u = store.user(intParam(p, "userid"));
        double amount = doubleParam(p, "amount");
        if (u == null || u.accountbalance < amount)
            return "false";
        u.accountbalance -= amount;
        return "true";
    }

    // ---- orders

    public String GetOrderList(Map<String, String> p) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (Store.Order o : store.orders)
            if (o.userid == intParam(p, "userid"))
                list.add(without(o, "userid", "files", "project"));
        return listOrNull(list);
    }

    public String UpdateUploadStatus(Map<String, String> p) {
        Store.Order o = store.order(intParam(p, "orderheaderid"));
        if (o == null || !o.productcode.equalsIgnoreCase(param(p, "productcode")))
            return "0";
        o.orderstatus = "Uploaded";
        o.canupload = "0";
        return "1";
    }

    public String GetOrderSpec(Map<String, String> p) {
        for (Store.Spec x : store.specs)
            if (x.productcode.equalsIgnoreCase(param(p, "productcode")) && x.groupcode.equalsIgnoreCase(param(p, "groupcode")))
                return gson.toJson(x.sections);
        return "[]";
    }

    public String GetShippingOption(Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Store.Rate r : store.shippingRates)
            if (r.groupcode.equalsIgnoreCase(param(p, "GroupCode")) && r.countrycode.equalsIgnoreCase(param(p, "CountryCode"))
                    && inList(r.productcodes, param(p, "productcode"))) {
                double sell = r.freeabove > 0 && doubleParam(p, "OrderValue") >= r.freeabove ? 0
                        : Math.round((r.base + r.perkg * doubleParam(p, "weight")) * 100) / 100.0;
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                o.put("code", r.code);
                o.put("name", r.name);
                o.put("info", r.info);
                o.put("shippingratecode", r.shippingratecode);
                o.put("requiresdelivery", r.requiresdelivery);
                o.put("RateCost", sell);
                o.put("RateSell", sell);
                o.put("price", sell);
                list.add(o);
            }
        return gson.toJson(list);
    }

    public String GetGST(Map<String, String> p) {
        Store.Tax found = null;
        for (Store.Tax t : store.taxRates)
            if (t.groupcode.equalsIgnoreCase(param(p, "GroupCode")) && t.countrycode.equalsIgnoreCase(param(p, "ShippingCountryCode"))) {
                if (t.state.equalsIgnoreCase(param(p, "ShippingState")))
                    return gson.toJson(without(t, "groupcode", "countrycode", "state"));
                if (t.state.isEmpty())
                    found = t;
            }
        return found == null ? "null" : gson.toJson(without(found, "groupcode", "countrycode", "state"));
    }

    private Store.Voucher voucher(String code) {
        for (Store.Voucher x : store.vouchers)
            if (x.code.equalsIgnoreCase(code))
                return x;
        return null;
    }

    /** Why the voucher can't be used, or null. A null category or quantity is not checked. */
    private static String voucherError(Store.Voucher voucher, String group, String product, String category, Integer qty) {
        if (voucher == null || !voucher.groupcode.equalsIgnoreCase(group))
            return "Invalid voucher code.";
        if (!within(voucher.startdate, null))
            return "This voucher is not valid yet.";
        if (past(voucher.enddate))
            return "This voucher has expired.";
        if (!inList(voucher.productcodes, product) || category != null && !inList(voucher.productcategorycodes, category))
            return "This voucher is not valid for this product.";
        if (qty != null && voucher.lockqty && qty != voucher.maximumqty)
            return "This voucher is only valid for a quantity of " + voucher.maximumqty + ".";
        if (qty != null && qty < voucher.minimumqty)
            return "This voucher needs a quantity of at least " + voucher.minimumqty + ".";
        if (qty != null && qty > voucher.maximumqty)
            return "This voucher allows a quantity of at most " + voucher.maximumqty + ".";
        return null;
    }

    public String GetVoucherComponent(Map<String, String> p) {
        Store.Voucher voucher = voucher(param(p, "vouchercode"));
        String error = voucherError(voucher, param(p, "groupcode"), param(p, "productcode"), param(p, "productcategorycode"), intParam(p, "qty"));
        if (error != null)
            return jsonObject("code", param(p, "vouchercode"), "voucherstatus", "false", "voucherMsg", error);
        return jsonObject("code", voucher.code, "name", voucher.name, "discountsection", voucher.discountsection, "discounttype", voucher.discounttype,
                "discountvalue", voucher.discountvalue, "voucherstatus", "true", "voucherMsg", "Voucher " + voucher.code + " applied.",
                "lockqty", String.valueOf(voucher.lockqty), "maximumqty", String.valueOf(voucher.maximumqty),
                "minimumqty", String.valueOf(voucher.minimumqty));
    }

    /** The running discount of the product that carries a voucher usable for it, or null. */
    public String GetCurrentDiscountPageCount(Map<String, String> p) {
        for (Store.Discount d : store.discounts)
            if (d.productcode.equalsIgnoreCase(param(p, "productcode")) && d.groupcode.equalsIgnoreCase(param(p, "groupcode"))
                    && (d.pagecount == null || d.pagecount == intParam(p, "pagecount")) && within(d.startdate, d.enddate)
                    && d.vouchercode != null && voucherError(voucher(d.vouchercode), d.groupcode, d.productcode, null, null) == null)
                return gson.toJson(d);
        return "null";
    }

    /** Keeps the checkout's order (TempOrderInfo JSON) until it is paid for. */
    public String InsertTempOrder(Map<String, String> p) {
        JsonObject info = gson.fromJson(param(p, "orderinfo"), JsonObject.class);
        int id = ++store.lastTempOrderId;
        store.tempOrders.put(id, info);
        return jsonObject("result", "1", "tempOrderHeaderid", String.valueOf(id), "tempOrderItemsid", String.valueOf(id));
    }

    /** Turns a temp order into the user's order, ready for upload once paymentstatus is "paid" (or "1"). */
    public String InsertOrder(Map<String, String> p) {
        JsonObject pay = gson.fromJson(param(p, "paymentinfo"), JsonObject.class);
        JsonObject temp = store.tempOrders.remove(pay.get("tempOrderHeaderid").getAsInt());
        if (temp == null)
            return jsonObject("result", false, "resultmsg", "The order was not found.");
        boolean paid = pay.has("paymentstatus")
                && Arrays.asList("paid", "1").contains(pay.get("paymentstatus").getAsString().toLowerCase());
        Store.Order o = new Store.Order();
        o.orderheaderid = 1;
        for (Store.Order x : store.orders)
            o.orderheaderid = Math.max(o.orderheaderid, x.orderheaderid + 1);
        o.exjobno = "SX" + o.orderheaderid;
        o.userid = temp.get("userid").getAsInt();
        o.productcode = temp.get("productcode").getAsString();
        o.productname = temp.has("productname") ? temp.get("productname").getAsString() : o.productcode;
        o.dateorder = now();
        o.orderstatus = paid ? "Paid - Waiting for upload" : "Unpaid";
        o.canupload = paid ? "1" : "0";
        store.orders.add(o);
        return jsonObject("exjobno", o.exjobno, "orderheaderid", o.orderheaderid, "result", true,
                "resultmsg", paid ? "Thank you! Your order " + o.exjobno + " is paid." : "Order " + o.exjobno + " awaits payment.");
    }

    // ---- shake game

    public String GetShakeGameInfo(Map<String, String> p) {
        for (Store.ShakeEvent e : store.shakeEvents)
            if (e.activityID == intParam(p, "activityID"))
                return gson.toJson(e);
        return "null";
    }

    public String GetShakeGameResult(Map<String, String> p) {
        for (Store.ShakeResult r : store.shakeResults)
            if (r.eventid == intParam(p, "activityID") && r.userid == intParam(p, "userid"))
                return gson.toJson(r);
        return jsonObject("resultstatus", 0, "resultmsg", "Not played yet.");
    }

    public String InsertShakeGameResult(Map<String, String> p) {
        for (Store.ShakeResult r : store.shakeResults)
            if (r.eventid == intParam(p, "eventid") && r.userid == intParam(p, "userid"))
                return "You have already played this game.";
        Store.ShakeResult r = new Store.ShakeResult();
        r.id = store.shakeResults.size() + 1;
        r.eventid = intParam(p, "eventid");
        r.userid = intParam(p, "userid");
        r.giftid = intParam(p, "giftid");
        r.giftname = param(p, "giftname");
        r.contactname = param(p, "contactname");
        r.email = param(p, "email");
        r.datecreated = now();
        r.resultmsg = "Congratulations! You won " + r.giftname;
        store.shakeResults.add(r);
        return r.resultmsg;
    }
}
