/*
 * Holds one group row of the customers or products: its id and name.
 */
package models;

public class GroupDataModel {
    private long id;
    private String name;

    public GroupDataModel(long id, String name) {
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
