// Stands in for the shop's SOAP web service: its database, seeded afresh from the JSON files in
// stubs/backend/data on every start and kept in memory. Test code may change these public fields.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** UserInfo's keys plus the password; string fields default to "" as a database row would. */
    public static class User {
        public Integer id, active = 1, usedefaultpaymentmethod = 0, sendmarketinginfo = 1;
        public Double accountbalance = 0.0, creditlimit = 0.0;
        public String login = "", emailaddress = "", telephonenumber = "", hp = "", companyname = "",
                address1 = "", address2 = "", address3 = "", address4 = "", postcode = "", region = "",
                city = "", county = "", state = "", countrycode = "", countryname = "", regioncode = "",
                fbid = "", signupfrom = "", groupcode = "", birthday = "", contactfirstname = "",
                contactlastname = "", paymentmethods = "", MolPayChannel = "", IPayChannel = "";
        public String password = "";
    }

    /** A user's sign-up gift (GiftInfo keys); userid 0 is the gift that each new sign-up of the group gets. */
    public static class Gift {
        public int userid;
        public String groupcode, title, message, redirectURL, vouchercode, enddate;
    }

    public static class Country {
        public Integer id;
        public String name, countrycode, isocode3, groupcode, region;
    }

    public static class State {
        public Integer id;
        public String countrycode, regioncode, regionname, regiongroupcode;
    }

    public static class Currency {
        public String currencycode, groupcode, symbol;
    }

    public static class Discount {
        public String productcode;
        public Integer pagecount;
        public Double pricebeforediscount, priveafterdiscount;
        public String message, message2, startdate, enddate, vouchercode, groupcode;
    }

    public static class SizeMsg {
        public String productcategorycode, sizecode, startdate, enddate, message, groupcode;
    }

    /** PromotionBannerInfo keys; branding is the group. */
    public static class Banner {
        public String startdate, enddate, imgpath, url, branding;
        public Integer canclick, requirelogin, isreturnurl, openby;
    }

    public static class Version {
        public String groupcode, version, latestMessage, updateMessage;
        public Integer isCritical;
    }

    /** productcodes / productcategorycodes: comma lists, empty for any. */
    public static class Voucher {
        public String code, name, groupcode, startdate, enddate, productcodes = "", productcategorycodes = "",
                discountsection, discounttype;
        public double discountvalue;
        public boolean lockqty;
        public int minimumqty = 1, maximumqty = 99;
    }

    /** The add-on sections (AddOnInfoList objects) of one product in one group. */
    public static class Spec {
        public String productcode, groupcode;
        public List<JsonObject> sections;
    }

    public static class Config {
        public String code, value;
    }

    /** One shipping method to a country: RateSell = base + perkg * weight, free from freeabove (0 = never). */
    public static class Rate {
        public String groupcode, countrycode, productcodes = "", code, name, info, shippingratecode;
        public Integer requiresdelivery;
        public double base, perkg, freeabove;
    }

    /** TaxInfo keys for a group and shipping country; state "" applies to the country's other states. */
    public static class Tax {
        public String groupcode, countrycode, state = "", producttaxcode, producttaxname, shippingtaxcode,
                shippingtaxname;
        public Double producttaxrate, shippingtaxrate;
    }

    /** OrderListInfo keys plus the owner and what the last upload brought. */
    public static class Order {
        public Integer orderheaderid, userid, ExOnHoldCombineShipping = 0;
        public String exjobno, orderstatus, dateorder, trackingref = "", trackingurl = "", canupload = "0",
                flipbookurl = "", orderfrom = "mobile", groupshippingurl = "", productcode, productname;
        public List<String> files = new ArrayList<String>();
        public String project;
    }

    /** NotificationInfo keys plus the user it is for (0 = everyone); groupcode "" = every group. */
    public static class Notification {
        public Integer id, isactive, userid = 0;
        public String shortDesc, longDesc, title, action, actionlink, subaction, subactionlink, startdate,
                enddate, iconlink, datecreated, groupcode;
    }

    /** ShakeGameInfo keys of one event. */
    public static class ShakeEvent {
        public Integer activityID, requireConfirmation;
        public String activityTitle, welomeMsg, confirmationMsg, resultMsg, dateFrom, dateTo,
                confirmationPassCode, landingPage, numberRange, background1, background2, object1, object2,
                resultDesc;
        public Double minVersion;
    }

    public static class ShakeResult {
        public Integer resultstatus = 1, id, eventid, userid, giftid;
        public String resultmsg, datecreated, giftname, contactname, email;
    }

    public List<User> users;
    public List<Gift> gifts;
    public List<Country> countries;
    public List<State> states;
    public List<Currency> currencies;
    public List<Discount> discounts;
    public List<SizeMsg> sizeMessages;
    public List<Banner> banners;
    public List<Version> versions;
    public List<Voucher> vouchers;
    public List<Spec> specs;
    public List<Config> configs;
    public List<Rate> shippingRates;
    public List<Tax> taxRates;
    public List<Order> orders;
    public List<JsonObject> themes;
    public List<Notification> notifications;
    public List<ShakeEvent> shakeEvents;
    public List<ShakeResult> shakeResults = new ArrayList<ShakeResult>();
    public JsonObject molpay, paypal;
    /** By group: the paymentmethods and IPayChannel that an account made by a sign-up gets. */
    public JsonObject groupPayments;
    /** Orders being checked out (TempOrderInfo JSON), by temp order id. */
    public Map<Integer, JsonObject> tempOrders = new HashMap<Integer, JsonObject>();
    public int lastTempOrderId;

    private final Path dir;
    private final String base;

    Store(Path dir, String base) throws IOException {
        this.dir = dir;
        this.base = base;
        users = load("users.json", User.class);
        gifts = load("gifts.json", Gift.class);
        countries = load("countries.json", Country.class);
        states = load("states.json", State.class);
        currencies = load("currencies.json", Currency.class);
        discounts = load("productdiscounts.json", Discount.class);
        sizeMessages = load("sizemessages.json", SizeMsg.class);
        banners = load("banners.json", Banner.class);
        versions = load("versions.json", Version.class);
        vouchers = load("vouchers.json", Voucher.class);
        specs = load("orderspecs.json", Spec.class);
        configs = load("configs.json", Config.class);
        shippingRates = load("shippingrates.json", Rate.class);
        taxRates = load("taxrates.json", Tax.class);
        orders = load("orders.json", Order.class);
        themes = load("themes.json", JsonObject.class);
        notifications = load("notifications.json", Notification.class);
        shakeEvents = load("shakeevents.json", ShakeEvent.class);
        JsonObject payment = new Gson().fromJson(read("payment.json"), JsonObject.class);
        molpay = payment.getAsJsonObject("molpay");
        paypal = payment.getAsJsonObject("paypal");
        groupPayments = payment.getAsJsonObject("groups");
    }

    /** A kind's records; a file that is not there yet gives none. */
    private <T> List<T> load(String file, Class<T> type) throws IOException {
        if (!Files.exists(dir.resolve(file)))
            return new ArrayList<T>();
        return new Gson().fromJson(read(file), TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8).replace("{base}", base);
    }

    public User user(int id) {
        for (User u : users)
            if (u.id == id)
                return u;
        return null;
    }

    public User userByEmail(String email) {
        for (User u : users)
            if (u.emailaddress.equalsIgnoreCase(email))
                return u;
        return null;
    }

    public Order order(int id) {
        for (Order o : orders)
            if (o.orderheaderid == id)
                return o;
        return null;
    }
}
