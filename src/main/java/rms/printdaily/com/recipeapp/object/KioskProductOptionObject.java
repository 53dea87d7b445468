package rms.printdaily.com.recipeapp.object;

/**
 * An add-on choice of a kiosk drink: hotOrCold (1 or 2) it applies to, its machine program and
 * extra price.
 */
public class KioskProductOptionObject {
    public int hotOrCold;
    public int imageResource;
    public int programAddr;
    public double addOnPrice;
}
