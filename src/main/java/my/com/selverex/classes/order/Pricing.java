package my.com.selverex.classes.order;

/**
 * Finds a price tier in a list of rows separated by spaces, with fields separated by asterisks,
 * and computes product, paper and cover prices from the matching row. Each get method checks the
 * rows in order and keeps the first one whose quantity range, and for paper also its page-count
 * range, contains the input. It copies that row's numbers into the shared fields qtyStart through
 * lineSubtract, so after several calls those fields describe only the most recent match. When no
 * row matches, the price and unit price become 99999.00 and the tier fields keep their earlier
 * values.
 */
public class Pricing {
    public Integer qtyStart;
    public Integer qtyEnd;
    public Integer pageCountStart;
    public Integer pageCountEnd;

    public Double basePrice;
    public Double unitPrice;
    public Double lineSubtract;

    public Double productPrice;
    public Double productUnitPrice;

    public Double paperPrice;
    public Double paperUnitPrice;

    public Double coverPrice;
    public Double coverUnitPrice;


    /**
     * Rows use the layout qtyStart*qtyEnd*basePrice*unitPrice*lineSubtract, with both ends of the
     * range included. For example, the list "1*99*10*2*0 100*500*10*1.5*5" with qty 150 skips the
     * first row and matches the second. That gives productPrice 10 + 150*1.5 - 5 = 230 and
     * productUnitPrice 10 + 1.5 - 5 = 6.5.
     */
    public void getProductPrice(String thePricingList, Integer theQty){
        String[] arrayFinal;
        Boolean isFoundPrice = false;

        // Rows must be separated by single spaces. A double or leading space produces an empty row
        // that throws NumberFormatException, and a matched row with too few fields throws
        // ArrayIndexOutOfBoundsException. A null list or null qty throws NullPointerException, and
        // none of these are caught here.
        arrayFinal = thePricingList.split(" ");
        for (int i = 0; i < arrayFinal.length; i++) {
            String[] arrayLine; // qtyStart * qtyEnd * basePrice * unitPrice * lineSubtract;
            arrayLine = arrayFinal[i].split("\\*");
            if(theQty >= Integer.parseInt(arrayLine[0]) &&  theQty <= Integer.parseInt(arrayLine[1])){
                isFoundPrice = true;
                this.qtyStart = Integer.parseInt(arrayLine[0]);
                this.qtyEnd = Integer.parseInt(arrayLine[1]);
                this.basePrice = Double.parseDouble(arrayLine[2]);
                this.unitPrice = Double.parseDouble(arrayLine[3]);
                this.lineSubtract = Double.parseDouble(arrayLine[4]);
                break;
            }
        }

        // productUnitPrice applies the base and the subtraction to a single unit, so it equals
        // productPrice divided by qty only when qty is 1.
        if(isFoundPrice == true){
            this.productPrice =  this.basePrice + (theQty * this.unitPrice) - this.lineSubtract;
            this.productUnitPrice = this.basePrice + this.unitPrice - this.lineSubtract;
        }
        else {
            this.productPrice =  99999.00;
            this.productUnitPrice = 99999.00;
        }
    }

    /**
     * Rows here have seven fields:
     * qtyStart*qtyEnd*pageCountStart*pageCountEnd*basePrice*unitPrice*lineSubtract, and both
     * ranges must contain the input. For example, row "1*50*20*100*3*0.1*0" with qty 10 and 40
     * pages gives paperUnitPrice 3 + 4 - 0 = 7 and paperPrice 70.
     */
    public void getPaperPrice(String thePricingList, Integer theQty, Integer thePagecount){
        String[] arrayFinal;
        Boolean isFoundPrice = false;

        arrayFinal = thePricingList.split(" ");
        for (int i = 0; i < arrayFinal.length; i++) {
            String[] arrayLine; // qtyStart * qtyEnd * pageCountStart * pageCountEnd * basePrice * unitPrice * lineSubtract
            arrayLine = arrayFinal[i].split("\\*");
            if(theQty >= Integer.parseInt(arrayLine[0]) &&  theQty <= Integer.parseInt(arrayLine[1]) &&
                    thePagecount >= Integer.parseInt(arrayLine[2]) && thePagecount <= Integer.parseInt(arrayLine[3])){
                isFoundPrice = true;
                this.qtyStart = Integer.parseInt(arrayLine[0]);
                this.qtyEnd = Integer.parseInt(arrayLine[1]);
                this.pageCountStart = Integer.parseInt(arrayLine[2]);
                this.pageCountEnd = Integer.parseInt(arrayLine[3]);
                this.basePrice = Double.parseDouble(arrayLine[4]);
                this.unitPrice = Double.parseDouble(arrayLine[5]);
                this.lineSubtract = Double.parseDouble(arrayLine[6]);
                break;
            }
        }

        // Unlike the product and cover formulas, the quantity here multiplies the whole per-copy
        // amount, base and subtraction included.
        if(isFoundPrice == true){
            this.paperPrice =  theQty * (this.basePrice + (thePagecount * this.unitPrice) - this.lineSubtract);
            this.paperUnitPrice = this.basePrice + (thePagecount * this.unitPrice) - this.lineSubtract;
        }
        else {
            this.paperPrice = 99999.00;
            this.paperUnitPrice = 99999.00;
        }
    }

    /**
     * Uses the same row layout and formulas as getProductPrice but writes coverPrice and
     * coverUnitPrice. For example, row "1*100*5*0.5*0" with qty 20 gives coverPrice 15 and
     * coverUnitPrice 5.5.
     */
    public void getCoverPrice(String thePricingList, Integer theQty){
        String[] arrayFinal;
        Boolean isFoundPrice = false;

        arrayFinal = thePricingList.split(" ");
        for (int i = 0; i < arrayFinal.length; i++) {
            String[] arrayLine; // qtyStart * qtyEnd * basePrice * unitPrice * lineSubtract;
            arrayLine = arrayFinal[i].split("\\*");
            if(theQty >= Integer.parseInt(arrayLine[0]) &&  theQty <= Integer.parseInt(arrayLine[1])){
                isFoundPrice = true;
                this.qtyStart = Integer.parseInt(arrayLine[0]);
                this.qtyEnd = Integer.parseInt(arrayLine[1]);
                this.basePrice = Double.parseDouble(arrayLine[2]);
                this.unitPrice = Double.parseDouble(arrayLine[3]);
                this.lineSubtract = Double.parseDouble(arrayLine[4]);
                break;
            }
        }

        if(isFoundPrice == true){
            this.coverPrice =  this.basePrice + (theQty * this.unitPrice) - this.lineSubtract;
            this.coverUnitPrice = this.basePrice + this.unitPrice - this.lineSubtract;
        }
        else {
            this.coverPrice =  99999.00;
            this.coverUnitPrice = 99999.00;
        }
    }


}
