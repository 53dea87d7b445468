package rms.printdaily.com.recipeapp.object;

import android.os.Parcelable;

/**
 * Row of a list that mixes kinds of rows; getType tells them apart (HeaderItem 0, IngredientItem 1).
 */
public abstract class ListItem implements Parcelable {

    public abstract int getType();
}
