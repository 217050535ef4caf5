/*
 * Plain holder for one parsed waste category; subcategories holds FoodWasteSubcategory objects
 * added by DataHandler.
 */
package app.data;

import java.util.ArrayList;

public class FoodWasteCategory {
    public int id;
    public String name;
    public String color;
    public int order;
    public boolean shared;
    public final ArrayList subcategories = new ArrayList();
}
