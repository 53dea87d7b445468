/*
 * List entry holding only a group name; getType returns 0 while IngredientItem returns 1, so code
 * that switches on the ListItem type can tell header rows from ingredient rows.
 */
package rms.printdaily.com.recipeapp.object;

import android.os.Parcel;
import android.os.Parcelable;

public class HeaderItem extends ListItem{

    private String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){

    }

    public static final Parcelable.Creator<HeaderItem> CREATOR = new Parcelable.Creator<HeaderItem>() {

        @Override
        public HeaderItem createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public HeaderItem[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new HeaderItem[size];
        }
    };
}
