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

    private final Store s;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    Methods(Store store) {
        s = store;
    }

    // ---- helpers

    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static int num(Map<String, String> p, String key) {
        return v(p, key).isEmpty() ? 0 : (int) Double.parseDouble(v(p, key));
    }

    private static double dbl(Map<String, String> p, String key) {
        return v(p, key).isEmpty() ? 0 : Double.parseDouble(v(p, key));
    }

    /** A small JSON object from key, value pairs. */
    private String obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return gson.toJson(m);
    }

    /** A record as JSON without the keys the app must not see. */
    private JsonElement without(Object o, String... keys) {
        JsonObject j = gson.toJsonTree(o).getAsJsonObject();
        for (String k : keys)
            j.remove(k);
        return j;
    }

    private String listOrNull(List<?> l) {
        return l.isEmpty() ? "null" : gson.toJson(l);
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
        return gson.toJson(s.countries);
    }

    public String GetState(Map<String, String> p) {
        List<Store.State> l = new ArrayList<Store.State>();
        for (Store.State x : s.states)
            if (x.countrycode.equalsIgnoreCase(v(p, "countrycode")))
                l.add(x);
        return listOrNull(l);
    }

    public String GetCurrency(Map<String, String> p) {
        return gson.toJson(s.currencies);
    }

    public String GetProductDiscount(Map<String, String> p) {
        return listOrNull(s.discounts);
    }

    public String GetSizeMsg(Map<String, String> p) {
        return listOrNull(s.sizeMessages);
    }

    public String GetPromotionBanner(Map<String, String> p) {
        List<Store.Banner> l = new ArrayList<Store.Banner>();
        for (Store.Banner b : s.banners)
            if (b.branding.equalsIgnoreCase(v(p, "groupcode")))
                l.add(b);
        return listOrNull(l);
    }

    public String CheckVersion(Map<String, String> p) {
        for (Store.Version x : s.versions)
            if (x.groupcode.equalsIgnoreCase(v(p, "groupcode")))
                return gson.toJson(x);
        return "null";
    }

    public String GetConfigValue(Map<String, String> p) {
        List<Store.Config> l = new ArrayList<Store.Config>();
        for (Store.Config c : s.configs)
            if (c.code.equalsIgnoreCase(v(p, "code")))
                l.add(c);
        return gson.toJson(l);
    }

    public String GetMolPayConfig(Map<String, String> p) {
        return gson.toJson(s.molpay);
    }

    public String GetPayPalConfig(Map<String, String> p) {
        return gson.toJson(s.paypal);
    }

    public String GetThemeList(Map<String, String> p) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonObject t : s.themes)
            if (t.get("productcode").getAsString().equalsIgnoreCase(v(p, "productcode")))
                l.add(t);
        return gson.toJson(l);
    }

    public String GetNotification(Map<String, String> p) {
        List<Store.Notification> l = new ArrayList<Store.Notification>();
        for (Store.Notification n : s.notifications)
            if (n.isactive == 1 && (n.groupcode.isEmpty() || n.groupcode.equalsIgnoreCase(v(p, "groupcode")))
                    && (n.userid == 0 || n.userid == num(p, "userid")) && within(n.startdate, n.enddate))
                l.add(n);
        return gson.toJson(l);
    }

    // ---- accounts

    public String CheckLogin(Map<String, String> p) {
        for (Store.User u : s.users)
            if ((u.login.equalsIgnoreCase(v(p, "Login")) || u.emailaddress.equalsIgnoreCase(v(p, "Login")))
                    && !v(p, "Login").isEmpty() && u.password.equals(v(p, "Pw"))) {
                if (u.active != 1)
                    return obj("status", "0", "message", "This account is not active.");
                return obj("status", "1", "emailaddress", u.emailaddress, "message", "Login successful.");
            }
        return obj("status", "0", "message", "Invalid user name or password.");
    }

    /** "1" for a known Facebook id or e-mail (which then gets the id), "2" to sign up. */
    public String CheckFBLogin(Map<String, String> p) {
        String fbid = v(p, "fbid"), email = v(p, "emailaddress");
        for (Store.User u : s.users)
            if (!fbid.isEmpty() && u.fbid.equals(fbid))
                return obj("status", "1", "emailaddress", u.emailaddress, "message", "Login successful.");
        Store.User u = email.isEmpty() ? null : s.userByEmail(email);
        if (u == null)
            return obj("status", "2", "emailaddress", email, "message", "Please sign up.");
        u.fbid = fbid;
        return obj("status", "1", "emailaddress", u.emailaddress, "message", "Login successful.");
    }

    public String GetUserInfo(Map<String, String> p) {
        Store.User u = s.userByEmail(v(p, "emailaddress"));
        return u == null ? "null" : gson.toJson(without(u, "password"));
    }

    public String GetFreeSignUpGift(Map<String, String> p) {
        for (Store.Gift g : s.gifts)
            if (g.userid != 0 && g.userid == num(p, "userid") && !past(g.enddate))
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
            if (v(p, r[0]).isEmpty())
                return "0," + r[1] + " cannot be empty";
        for (Store.User u : s.users) {
            if (u.emailaddress.equalsIgnoreCase(v(p, "emailaddress")))
                return "0,Email already exists";
            if (u.login.equalsIgnoreCase(v(p, "login")))
                return "0,Login name already exists";
        }
        Store.User u = new Store.User();
        u.id = 1;
        for (Store.User x : s.users)
            u.id = Math.max(u.id, x.id + 1);
        String name = v(p, "name");
        u.contactfirstname = name.contains(" ") ? name.substring(0, name.lastIndexOf(' ')) : name;
        u.contactlastname = name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : "";
        u.login = v(p, "login");
        u.password = v(p, "pw");
        u.emailaddress = v(p, "emailaddress");
        u.hp = v(p, "hp");
        u.state = v(p, "state");
        u.regioncode = v(p, "regioncode");
        u.countryname = v(p, "country");
        u.countrycode = v(p, "countrycode");
        u.fbid = v(p, "fbid");
        u.groupcode = v(p, "GroupCode");
        u.region = v(p, "region");
        u.county = v(p, "county");
        u.signupfrom = "mobile";
        JsonObject pay = s.groupPayments.getAsJsonObject(u.groupcode.toUpperCase());
        if (pay != null) {
            u.paymentmethods = pay.get("paymentmethods").getAsString();
            u.IPayChannel = pay.get("IPayChannel").getAsString();
        }
        s.users.add(u);
        String welcome = "Thank you for signing up, " + u.contactfirstname + "!";
        for (Store.Gift g : new ArrayList<Store.Gift>(s.gifts))
            if (g.userid == 0 && g.groupcode.equalsIgnoreCase(u.groupcode) && !past(g.enddate)) {
                Store.Gift mine = gson.fromJson(gson.toJson(g), Store.Gift.class);
                mine.userid = u.id;
                s.gifts.add(mine);
                if (voucherDetails)
                    return "1*" + welcome + "\\n" + g.message + "^" + g.vouchercode + "^"
                            + LocalDateTime.parse(g.enddate, DATE).format(DateTimeFormatter.ofPattern("d MMM yyyy"))
                            + "^" + g.redirectURL;
            }
        return "1*" + welcome + "\\nStart your first project now.";
    }

    public String ForgetUsername(Map<String, String> p) {
        Store.User u = v(p, "emailaddress").isEmpty() ? null : s.userByEmail(v(p, "emailaddress"));
        if (u == null)
            return obj("status", "0", "message", "No account uses this e-mail address.");
        System.out.println("[backend] mail to " + u.emailaddress + ": your user name is " + u.login);
        return obj("status", "1", "message", "Your user name has been sent to " + u.emailaddress);
    }

    public String ForgetPassword(Map<String, String> p) {
        for (Store.User u : s.users)
            if (!v(p, "username").isEmpty() && u.login.equalsIgnoreCase(v(p, "username"))
                    && u.emailaddress.equalsIgnoreCase(v(p, "emailaddress"))) {
                System.out.println("[backend] mail to " + u.emailaddress + ": your password is " + u.password);
                return obj("status", "1", "message", "Your password has been sent to " + u.emailaddress);
            }
        return obj("status", "0", "message", "The user name and e-mail address do not match any account.");
    }

    /** Plain text "true" (and the amount is taken from the balance) when the balance covers the amount. */
    public String CheckSelverexCredit(Map<String, String> p) {
        Store.User u = s.user(num(p, "userid"));
        double amount = dbl(p, "amount");
        if (u == null || u.accountbalance < amount)
            return "false";
        u.accountbalance -= amount;
        return "true";
    }

    // ---- orders

    public String GetOrderList(Map<String, String> p) {
        List<JsonElement> l = new ArrayList<JsonElement>();
        for (Store.Order o : s.orders)
            if (o.userid == num(p, "userid"))
                l.add(without(o, "userid", "files", "project"));
        return listOrNull(l);
    }

    public String UpdateUploadStatus(Map<String, String> p) {
        Store.Order o = s.order(num(p, "orderheaderid"));
        if (o == null || !o.productcode.equalsIgnoreCase(v(p, "productcode")))
            return "0";
        o.orderstatus = "Uploaded";
        o.canupload = "0";
        return "1";
    }

    public String GetOrderSpec(Map<String, String> p) {
        for (Store.Spec x : s.specs)
            if (x.productcode.equalsIgnoreCase(v(p, "productcode")) && x.groupcode.equalsIgnoreCase(v(p, "groupcode")))
                return gson.toJson(x.sections);
        return "[]";
    }

    public String GetShippingOption(Map<String, String> p) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Store.Rate r : s.shippingRates)
            if (r.groupcode.equalsIgnoreCase(v(p, "GroupCode")) && r.countrycode.equalsIgnoreCase(v(p, "CountryCode"))
                    && inList(r.productcodes, v(p, "productcode"))) {
                double sell = r.freeabove > 0 && dbl(p, "OrderValue") >= r.freeabove ? 0
                        : Math.round((r.base + r.perkg * dbl(p, "weight")) * 100) / 100.0;
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                o.put("code", r.code);
                o.put("name", r.name);
                o.put("info", r.info);
                o.put("shippingratecode", r.shippingratecode);
                o.put("requiresdelivery", r.requiresdelivery);
                o.put("RateCost", sell);
                o.put("RateSell", sell);
                o.put("price", sell);
                l.add(o);
            }
        return gson.toJson(l);
    }

    public String GetGST(Map<String, String> p) {
        Store.Tax found = null;
        for (Store.Tax t : s.taxRates)
            if (t.groupcode.equalsIgnoreCase(v(p, "GroupCode")) && t.countrycode.equalsIgnoreCase(v(p, "ShippingCountryCode"))) {
                if (t.state.equalsIgnoreCase(v(p, "ShippingState")))
                    return gson.toJson(without(t, "groupcode", "countrycode", "state"));
                if (t.state.isEmpty())
                    found = t;
            }
        return found == null ? "null" : gson.toJson(without(found, "groupcode", "countrycode", "state"));
    }

    private Store.Voucher voucher(String code) {
        for (Store.Voucher x : s.vouchers)
            if (x.code.equalsIgnoreCase(code))
                return x;
        return null;
    }

    /** Why the voucher can't be used, or null. A null category or quantity is not checked. */
    private static String voucherError(Store.Voucher x, String group, String product, String category, Integer qty) {
        if (x == null || !x.groupcode.equalsIgnoreCase(group))
            return "Invalid voucher code.";
        if (!within(x.startdate, null))
            return "This voucher is not valid yet.";
        if (past(x.enddate))
            return "This voucher has expired.";
        if (!inList(x.productcodes, product) || category != null && !inList(x.productcategorycodes, category))
            return "This voucher is not valid for this product.";
        if (qty != null && x.lockqty && qty != x.maximumqty)
            return "This voucher is only valid for a quantity of " + x.maximumqty + ".";
        if (qty != null && qty < x.minimumqty)
            return "This voucher needs a quantity of at least " + x.minimumqty + ".";
        if (qty != null && qty > x.maximumqty)
            return "This voucher allows a quantity of at most " + x.maximumqty + ".";
        return null;
    }

    public String GetVoucherComponent(Map<String, String> p) {
        Store.Voucher x = voucher(v(p, "vouchercode"));
        String error = voucherError(x, v(p, "groupcode"), v(p, "productcode"), v(p, "productcategorycode"), num(p, "qty"));
        if (error != null)
            return obj("code", v(p, "vouchercode"), "voucherstatus", "false", "voucherMsg", error);
        return obj("code", x.code, "name", x.name, "discountsection", x.discountsection, "discounttype", x.discounttype,
                "discountvalue", x.discountvalue, "voucherstatus", "true", "voucherMsg", "Voucher " + x.code + " applied.",
                "lockqty", String.valueOf(x.lockqty), "maximumqty", String.valueOf(x.maximumqty),
                "minimumqty", String.valueOf(x.minimumqty));
    }

    /** The running discount of the product that carries a voucher usable for it, or null. */
    public String GetCurrentDiscountPageCount(Map<String, String> p) {
        for (Store.Discount d : s.discounts)
            if (d.productcode.equalsIgnoreCase(v(p, "productcode")) && d.groupcode.equalsIgnoreCase(v(p, "groupcode"))
                    && (d.pagecount == null || d.pagecount == num(p, "pagecount")) && within(d.startdate, d.enddate)
                    && d.vouchercode != null && voucherError(voucher(d.vouchercode), d.groupcode, d.productcode, null, null) == null)
                return gson.toJson(d);
        return "null";
    }

    /** Keeps the checkout's order (TempOrderInfo JSON) until it is paid for. */
    public String InsertTempOrder(Map<String, String> p) {
        JsonObject info = gson.fromJson(v(p, "orderinfo"), JsonObject.class);
        int id = ++s.lastTempOrderId;
        s.tempOrders.put(id, info);
        return obj("result", "1", "tempOrderHeaderid", String.valueOf(id), "tempOrderItemsid", String.valueOf(id));
    }

    /** Turns a temp order into the user's order, ready for upload once paymentstatus is "paid" (or "1"). */
    public String InsertOrder(Map<String, String> p) {
        JsonObject pay = gson.fromJson(v(p, "paymentinfo"), JsonObject.class);
        JsonObject temp = s.tempOrders.remove(pay.get("tempOrderHeaderid").getAsInt());
        if (temp == null)
            return obj("result", false, "resultmsg", "The order was not found.");
        boolean paid = pay.has("paymentstatus")
                && Arrays.asList("paid", "1").contains(pay.get("paymentstatus").getAsString().toLowerCase());
        Store.Order o = new Store.Order();
        o.orderheaderid = 1;
        for (Store.Order x : s.orders)
            o.orderheaderid = Math.max(o.orderheaderid, x.orderheaderid + 1);
        o.exjobno = "SX" + o.orderheaderid;
        o.userid = temp.get("userid").getAsInt();
        o.productcode = temp.get("productcode").getAsString();
        o.productname = temp.has("productname") ? temp.get("productname").getAsString() : o.productcode;
        o.dateorder = now();
        o.orderstatus = paid ? "Paid - Waiting for upload" : "Unpaid";
        o.canupload = paid ? "1" : "0";
        s.orders.add(o);
        return obj("exjobno", o.exjobno, "orderheaderid", o.orderheaderid, "result", true,
                "resultmsg", paid ? "Thank you! Your order " + o.exjobno + " is paid." : "Order " + o.exjobno + " awaits payment.");
    }

    // ---- shake game

    public String GetShakeGameInfo(Map<String, String> p) {
        for (Store.ShakeEvent e : s.shakeEvents)
            if (e.activityID == num(p, "activityID"))
                return gson.toJson(e);
        return "null";
    }

    public String GetShakeGameResult(Map<String, String> p) {
        for (Store.ShakeResult r : s.shakeResults)
            if (r.eventid == num(p, "activityID") && r.userid == num(p, "userid"))
                return gson.toJson(r);
        return obj("resultstatus", 0, "resultmsg", "Not played yet.");
    }

    public String InsertShakeGameResult(Map<String, String> p) {
        for (Store.ShakeResult r : s.shakeResults)
            if (r.eventid == num(p, "eventid") && r.userid == num(p, "userid"))
                return "You have already played this game.";
        Store.ShakeResult r = new Store.ShakeResult();
        r.id = s.shakeResults.size() + 1;
        r.eventid = num(p, "eventid");
        r.userid = num(p, "userid");
        r.giftid = num(p, "giftid");
        r.giftname = v(p, "giftname");
        r.contactname = v(p, "contactname");
        r.email = v(p, "email");
        r.datecreated = now();
        r.resultmsg = "Congratulations! You won " + r.giftname;
        s.shakeResults.add(r);
        return r.resultmsg;
    }
}
