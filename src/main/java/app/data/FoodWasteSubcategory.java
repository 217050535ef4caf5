/*
 * Plain holder for one subcategory with its price and CO2 impact values.
 */
package app.data;

public class FoodWasteSubcategory {
    public int id;
    public String name;
    public double price;
    public double co2Impact;
    public String color;
    public int order;
}
