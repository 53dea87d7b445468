/*
 * Bottom-sheet menu for one asset with three actions: manage warranty, manage schedule and report
 * a problem. newInstance copies the asset's fields into static fields, and the click listeners
 * wired in InitControl read them later. Because the fields are static, every instance shares them,
 * and they hold the values of the last asset passed in. Each action starts its own activity with
 * extras taken from those fields and then dismisses the sheet.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonAssetObject;

public class FragmentAssetBottomSheet extends BottomSheetDialogFragment {

    private View view;
    /**
     * Set only by newInstance; a sheet created any other way sees the empty-string defaults or the
     * values from an earlier call.
     */
    static String mAssetId = "";
    static String mAssetCode = "";
    static String mAssetDesc = "";
    static String mSupplierId = "";
    static String mSerialNo = "";
    static String mSupplierName = "";

    LinearLayout _manageWarranty;
    LinearLayout _manageSchedule;
    LinearLayout _reportProblem;


    public FragmentAssetBottomSheet() {
    }


    /**
     * Returns a fragment with no arguments set; the asset reaches it only through the static
     * fields, so data must be non-null or this throws.
     */
    public static Fragment newInstance(JsonAssetObject data) {
        FragmentAssetBottomSheet fragment = new FragmentAssetBottomSheet();

        mAssetId = data.id;
        mAssetCode = data.code;
        mAssetDesc = data.description;
        mSupplierId = data.supplierId;
        mSerialNo = data.serialNo;
        mSupplierName = data.supplierName;

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view itself; InitControl
        // needs view assigned first.
        view = inflater.inflate(R.layout.fragment_asset_bottom_sheet_dialog, container, false);
        InitControl();
        return view;
    }

    private void InitControl() {
        _manageWarranty = (LinearLayout) view.findViewById(R.id.btn_manage_warranty);
        _manageSchedule = (LinearLayout) view.findViewById(R.id.btn_manage_schedule);
        _reportProblem = (LinearLayout) view.findViewById(R.id.btn_report_problem);

        _manageWarranty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The warranty screen gets only the asset id under the key assetId.
                Intent intent = new Intent(getActivity(), ActivityAssetManageSellerInfo.class);
                Bundle bundle = new Bundle();
                bundle.putString("assetId", mAssetId);
                intent.putExtras(bundle);
                startActivity(intent);
                dismiss();

            }
        });

        _manageSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityAssetManageSchedule.class);
                Bundle bundle = new Bundle();
                bundle.putString("assetId", mAssetId);
                // The scheduleId extra is always the empty string when sent from this sheet.
                bundle.putString("scheduleId", "");
                intent.putExtras(bundle);
                startActivity(intent);
                dismiss();
            }
        });

        _reportProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityAssetReportProblem.class);
                Bundle bundle = new Bundle();

                // The report screen receives all six copied asset fields, under keys that differ
                // from the field names.
                bundle.putString("assetId", mAssetId);
                bundle.putString("assetCode", mAssetCode);
                bundle.putString("assetDesc", mAssetDesc);
                bundle.putString("serialNo", mSerialNo);
                bundle.putString("supplierId", mSupplierId);
                bundle.putString("supplierName", mSupplierName);
                intent.putExtras(bundle);
                startActivity(intent);
                dismiss();
            }
        });

    }
}
