package bd.mobile.ui;

/**
 * One entry of the navigation drawer: its label, icon and colour resource.
 */
public class DrawerItem {

    private String itemName;
    private int imgResId;
    private int colorId;

    public DrawerItem(String itemName, int imgResId, int colorId) {
        this.itemName = itemName;
        this.imgResId = imgResId;
        this.colorId = colorId;
    }

    public String getItemName() { return itemName; }
    public int getImgResId() { return imgResId; }
    public int getColorId() { return colorId; }
}
