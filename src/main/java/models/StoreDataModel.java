/*
 * Holds one store row: its id and name.
 */
package models;

public class StoreDataModel {
    private long id;
    private String name;

    public StoreDataModel(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
