/*
 * Holds one list row: an id, date and time strings, a param1 string, an amount, an integer status
 * and extra text. All values are set in the constructor, and the class has only getters.
 */
package models;

public class BaseListDataModel {
    private long id;
    private String date;
    private String time;
    private String param1;
    /**
     * A boxed Double, so the constructor accepts null, and getAmount returns it unchanged.
     */
    private Double amount;
    private int status;
    private String additional;

    public BaseListDataModel(long id, String date, String time, String param1, Double amount, int status, String additional) {
        this.id = id;
        this.date = date;
        this.time = time;
        this.param1 = param1;
        this.amount = amount;
        this.status = status;
        this.additional = additional;
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getParam1() {
        return param1;
    }

    public Double getAmount() {
        return amount;
    }

    public int getStatus() { return status; }

    public String getAdditional() { return additional; }
}
