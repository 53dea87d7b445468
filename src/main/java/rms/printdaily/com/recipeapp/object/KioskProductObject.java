package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A kiosk drink. A price of 0 means the product is not sold that way (hot or cold). programAddr is
 * the machine program that makes it.
 */
public class KioskProductObject {
    public int imageResource;
    public String name;
    public String pricePrefix;
    public double hotPrice;
    public double coldPrice;
    public int programAddr;
    public boolean hasOption;
    public List<KioskProductOptionObject> optionList = new ArrayList<>();
}
