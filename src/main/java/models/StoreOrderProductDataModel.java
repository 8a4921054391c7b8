/*
 * Holds one product row for a store order, with its id, name, code and two separate rest figures.
 * All fields are final and set in the constructor.
 */
package models;

public class StoreOrderProductDataModel {
    private final long id;
    private final String name;
    private final String code;
    /**
     * Kept apart from storeRest, and each has its own getter.
     */
    private final double bortRest;
    private final double storeRest;

    public StoreOrderProductDataModel(long id, String name, String code, double bortRest, double storeRest) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.bortRest = bortRest;
        this.storeRest = storeRest;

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

    public double getBortRest() {
        return bortRest;
    }

    public double getStoreRest() {
        return storeRest;
    }

}
