/*
 * Describes one element of a label layout: its type and value, orientation, position, size and
 * font styling.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonLabelTemplateObject {
    public String id;
    public String objType;
    public String value;

    public String orientation;
    public int pointX;
    public int pointY;
    public int width;
    public int height;

    public boolean isBold;
    public boolean isItalic;
    public boolean isUnderline;
    public int fontSize;
}
