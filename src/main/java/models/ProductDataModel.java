/*
 * Holds one product row with an id, name, code, price, rest and a schedule amount. All fields are
 * final and set once in the constructor.
 */
package models;

public class ProductDataModel {
    private final long id;
    private final String name;
    private final String code;
    private final double price;
    private final double rest;
    /**
     * Kept as text, unlike price and rest, so any formatting or parsing is left to whoever reads
     * it.
     */
    private final String scheduleAmount;

    public ProductDataModel(long id, String name, String code, double price, double rest, String scheduleAmount) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.price = price;
        this.rest = rest;
        this.scheduleAmount = scheduleAmount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public double getPrice() {
        return price;
    }

    public double getRest() {
        return rest;
    }

    public String getScheduleAmount() {
        return scheduleAmount;
    }
}
