/*
 * Holds a product line with mutable amount and price, a gift flag, an original price, an out id
 * and an inventory difference. getSum derives the line value from the current amount and price.
 */
package models;

public class ProductProcessModel {
    final long id;
    private int productId;
    private String name;
    private String code;
    private Double amount;
    private Double price;
    private boolean isGift;
    /**
     * Starts equal to the constructor price; setPrice does not touch it, so it keeps the starting
     * value until setOriginalPrice is called.
     */
    private Double originalPrice;

    /**
     * Stays 0 until setOutId is called.
     */
    private int outId = 0;

    /**
     * Starts at 0.0 and changes only through setInvDif.
     */
    private Double invDiff;

    public ProductProcessModel(long id, int productId, String name, String code, Double amount, Double price, boolean isGift) {
        this.id = id;
        this.productId = productId;
        this.name = name;
        this.code = code;
        this.amount = amount;
        this.price = price;
        this.isGift = isGift;
        this.originalPrice = price;
        this.invDiff = 0.0;
    }
    public long getId() {
        return id;
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public void setOutId(int outId) {this.outId = outId;}

    public void setInvDif(Double invDiff) {this.invDiff = invDiff;}

    public void setOriginalPrice(Double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Boolean getIsGift() {return isGift;}

    /**
     * Multiplies the boxed amount and price, so a null in either throws NullPointerException. For
     * example, amount 3.0 and price 2.5 give 7.5.
     */
    public Double getSum() {return amount * price;}

    public int getOutId() {return outId;}

    public Double getInvDiff() {return invDiff;}
}
