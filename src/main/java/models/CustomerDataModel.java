/*
 * Holds one customer row: its id, name, code, address, region and visit flag.
 */
package models;

/**
 * Values are set once by the constructor and only read back, since there are no setters, so a
 * changed customer needs a new instance. No null check is made on the strings and no range check
 * on the int visit value.
 */
public class CustomerDataModel {
    private long id;
    private String name;
    private String code;
    private String address;
    private String region;
    private int visit;

    public CustomerDataModel(long id, String name, String code, String address, String region, int visit) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.address = address;
        this.region = region;
        this.visit = visit;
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

    public String getAddress() {
        return address;
    }

    public String getRegion() {
        return region;
    }

    public int getVisit() {
        return visit;
    }
}
