/*
 * Holds one service row: its id, name, code and price.
 */
package models;

/**
 * Read-only after construction: each getter returns exactly what the constructor stored, with no
 * null or range checks. Price is a double, so sums of several prices can carry binary rounding.
 */
public class ServiceDataModel {
    private long id;
    private String name;
    private String code;
    private double price;

    public ServiceDataModel(long id, String name, String code, double price) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.price = price;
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
}
