/*
 * Data holder for one selectable add-on option. Its defaults make a new instance usable before it
 * is filled in: one piece per pack, zero weight per pack, zero totals, a maximum quantity of 1,
 * and isdefault set to the string "False".
 */
package my.com.selverex.classes.order;

public class AddOnInfo {
    public String info;
    public String code;
    public String name;
    public String price;
    public Double weight;
    /**
     * PcsPerPack and WeightPerPack are strings, so callers must parse them before doing
     * arithmetic.
     */
    public String PcsPerPack = "1";
    public String WeightPerPack = "0";
    public Double totalPrice = 0.0;
    public Double unitPrice = 0.0;
    public Double totalWeight = 0.0;
    public String categorycode;
    public String PreviewURL = "";
    public Integer maxqty = 1;
    public String previewdesc = "";
    public String sectioncode;
    public String sectiondesc = "";
    public String isdefault = "False";
}
