/*
 * Plain data holder: three public, nullable fields, no methods or validation.
 */
package my.com.selverex.classes.order;

public class OrderPreviewInfo {

    public Integer active;

    public String  flipbookurl;

    public Integer expageflipgenerated;

}
