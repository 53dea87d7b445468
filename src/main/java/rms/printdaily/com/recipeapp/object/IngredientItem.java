/*
 * List entry wrapping one JsonRecipeIngredientObject; getType returns 1, which separates it from
 * HeaderItem's 0 when both sit in the same ListItem list.
 */
package rms.printdaily.com.recipeapp.object;

import android.os.Parcel;
import android.os.Parcelable;

public class IngredientItem extends ListItem{

    /**
     * Null until setIngredient is called, since no constructor sets it.
     */
    private JsonRecipeIngredientObject ingredient;

    public JsonRecipeIngredientObject getIngredient() {
        return ingredient;
    }

    public void setIngredient(JsonRecipeIngredientObject ingredient) {
        this.ingredient = ingredient;
    }

    @Override
    public int getType() {
        // Type code 1 marks ingredient rows; it must stay different from HeaderItem's 0.
        return 1;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){

    }

    public static final Parcelable.Creator<IngredientItem> CREATOR = new Parcelable.Creator<IngredientItem>() {

        @Override
        public IngredientItem createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public IngredientItem[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new IngredientItem[size];
        }
    };
}
