/*
 * Shows the read-only details of one asset as text in a set of labels. newInstance serializes the
 * asset to JSON with Gson into the fragment arguments, and onCreate parses it back into mAsset, so
 * the data survives when the fragment is recreated. onCreateView inflates the layout, looks up the
 * views in InitControls and fills them in InitData, in that order, because InitData writes to the
 * fields that InitControls sets.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonAssetObject;

public class FragmentViewDetail extends Fragment {
	private View view;
	/**
	 * Set to the hosting activity in onCreate.
	 */
	private Context context;

	/**
	 * Read in onCreate from the arguments that newInstance sets, so each instance keeps its own
	 * asset, also when it is recreated. It must be set before onCreateView runs, or InitData
	 * throws on null.
	 */
	JsonAssetObject mAsset = null;

	public FragmentViewDetail() {
	}

	public static Fragment newInstance(JsonAssetObject data) {
		FragmentViewDetail fragment = new FragmentViewDetail();
		Bundle args = new Bundle();
		// The arguments hold a JSON copy, so later changes to data do not reach the fragment.
		args.putString("asset", new Gson().toJson(data));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		if (getArguments() != null) mAsset = new Gson().fromJson(getArguments().getString("asset"), JsonAssetObject.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_asset_detail, container, false);
		InitControls();
		InitData();
		return view;
	}

	/**
	 * View references filled by InitControls; each id must exist in fragment_asset_detail, or
	 * findViewById returns null and InitData throws.
	 */
	TextView _code;
	TextView _name;
	TextView _description;
	TextView _branchName;
	TextView _supplierName;
	TextView _type;
	TextView _invoiceNo;
	TextView _serialNo;
	TextView _warrantyFrom;
	TextView _warrantyTo;
	TableRow _warrantyFromRow;
	TableRow _warrantyToRow;
	TextView _remarks;

	/**
	 * Runs on every onCreateView, so the fields always point at the views of the current
	 * hierarchy.
	 */
	private void InitControls() {
		_code = (TextView) view.findViewById(R.id.label_code);
		_name = (TextView) view.findViewById(R.id.lbl_order_title);
		_description = (TextView) view.findViewById(R.id.label_description);
		_branchName = (TextView) view.findViewById(R.id.lbl_branch_name);
		_supplierName = (TextView) view.findViewById(R.id.label_supplier_name);
		_type = (TextView) view.findViewById(R.id.label_type);
		_invoiceNo = (TextView) view.findViewById(R.id.label_invoice_no);
		_serialNo = (TextView) view.findViewById(R.id.label_serial_no);
		_warrantyFrom = (TextView) view.findViewById(R.id.label_warranty_from);
		_warrantyTo = (TextView) view.findViewById(R.id.label_warranty_to);
		_remarks = (TextView) view.findViewById(R.id.label_remarks);
		_warrantyFromRow = (TableRow) view.findViewById(R.id.row_warranty_from);
		_warrantyToRow = (TableRow) view.findViewById(R.id.row_warranty_to);
	}

	private void InitData() {
		// Each label shows the matching asset field as it is; a null field leaves the label empty.
		_code.setText(mAsset.code);
		_name.setText(mAsset.name);
		_description.setText(mAsset.description);
		_branchName.setText(mAsset.branchName);
		_supplierName.setText(mAsset.supplierName);
		_type.setText(mAsset.type);
		_invoiceNo.setText(mAsset.invoiceNo);
		_serialNo.setText(mAsset.serialNo);
		_warrantyFrom.setText(mAsset.warrantyFromText);
		_warrantyTo.setText(mAsset.warrantyToText);
		_remarks.setText(mAsset.remarks);

		String warrantyId = mAsset.warrantyId;
	}


}
