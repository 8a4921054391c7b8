/*
 * Holds one id/name pair, as read from the database or the server.
 */
package models;

public class IdNameModel {
    private long id;
    private String name;

    public IdNameModel(long id, String name) {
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
