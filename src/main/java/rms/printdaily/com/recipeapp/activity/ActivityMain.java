/*
 * Home menu screen that a user reaches after login. It shows a full-screen launcher of feature
 * buttons, filtered by access rights read from stored preferences, and routes each tap through one
 * string code to another activity or to a slide-up submenu. onCreate fixes the setup order: it
 * stores the application context, sets the window flags and content view, creates the notification
 * channel, binds the views and listeners, fills the header from preferences, and finally hides the
 * buttons the user may not use. Top-level group buttons open the slide-up panel showing one
 * LinearLayout group of sub-buttons. The isSubmenuOpened flag tracks that panel so the back key
 * closes it before offering logout. Returning from the profile screen rebuilds the whole activity
 * so that the header reflects any changes.
 */
package rms.printdaily.com.recipeapp.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mancj.slideup.SlideUp;
import com.mancj.slideup.SlideUpBuilder;
import com.squareup.picasso.Picasso;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseList;
import rms.printdaily.com.recipeapp.activity.asset.management.ActivityAssetList;
import rms.printdaily.com.recipeapp.activity.asset.schedule.ActivityAssetScheduleList;
import rms.printdaily.com.recipeapp.activity.conference.qrreg.ActivityConferenceQrMerchantSignUp;
import rms.printdaily.com.recipeapp.activity.conference.tradevisitor.ActivityConferenceQrTradeVisitorRegister;
import rms.printdaily.com.recipeapp.activity.conference.walkinvisitor.ActivityConferenceWalkInVisitorRegister;
import rms.printdaily.com.recipeapp.activity.durianops.combiweigher.ActivityCombiWeigherJobList;
import rms.printdaily.com.recipeapp.activity.durianops.queueview.ActivityCombiWeigherJobList_qv;
import rms.printdaily.com.recipeapp.activity.durianops.receiving.ActivityDurianCollection;
import rms.printdaily.com.recipeapp.activity.durianops.sorterview.ActivityCombiWeigherJobList_sv;
import rms.printdaily.com.recipeapp.activity.help.ActivityHelp;
import rms.printdaily.com.recipeapp.activity.ims.ezymap.ActivityVehicleList;
import rms.printdaily.com.recipeapp.activity.ims.ezysite.ActivityGatewayList;
import rms.printdaily.com.recipeapp.activity.inventory.fg.stockbal.ActivityInventoryProductList;
import rms.printdaily.com.recipeapp.activity.inventory.fg.stockcount.ActivityInventoryProductStockCount;
import rms.printdaily.com.recipeapp.activity.inventory.fg.stockinout.ActivityInventoryProduct;
import rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockbal.ActivityInventoryRawMatList;
import rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockcount.ActivityInventoryRawMatStockCount;
import rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockinout.ActivityInventoryRawMat;
import rms.printdaily.com.recipeapp.activity.inventory.semifg.stockbal.ActivityInventorySemiFGList;
import rms.printdaily.com.recipeapp.activity.inventory.semifg.stockcount.ActivityInventorySemiFGStockCount;
import rms.printdaily.com.recipeapp.activity.inventory.semifg.stockinout.ActivityInventorySemiFG;
import rms.printdaily.com.recipeapp.activity.kiosk.ActivityKioskList;
import rms.printdaily.com.recipeapp.activity.kiosk.ActivityKioskOrderScreen;
import rms.printdaily.com.recipeapp.activity.label.fg.ActivityLabelPrintingProduct;
import rms.printdaily.com.recipeapp.activity.label.rawmat.ActivityLabelPrintingRawMat;
import rms.printdaily.com.recipeapp.activity.label.semifg.ActivityLabelPrintingSemiFG;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderList;
import rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt.ActivityDeliveryOrderTptList;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingPoList;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceiptqm.ActivityReceivingPoListQuickMode;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderList;
import rms.printdaily.com.recipeapp.activity.outletops.stockreceiving.ActivityOutletDeliveryOrderList;
import rms.printdaily.com.recipeapp.activity.outletops.stockrequest.ActivityStockRequestList;
import rms.printdaily.com.recipeapp.activity.production.bulkbreak.ActivityBulkBreakJobList;
import rms.printdaily.com.recipeapp.activity.production.dashboard.ActivityProductionDashboard;
import rms.printdaily.com.recipeapp.activity.production.job.ActivityProductionJobsList;
import rms.printdaily.com.recipeapp.activity.recipe.card.ActivityViewRecipeCategory;
import rms.printdaily.com.recipeapp.activity.recipe.manage.category.ActivityManageCategories;
import rms.printdaily.com.recipeapp.activity.recipe.manage.recipe.ActivityManageRecipeCategory;
import rms.printdaily.com.recipeapp.activity.services.casemanagement.ActivityAssetCaseMgmtList;
import rms.printdaily.com.recipeapp.activity.services.workorder.ActivityWorkOrderList;
import rms.printdaily.com.recipeapp.activity.sop.card.ActivityViewSopCategory;
import rms.printdaily.com.recipeapp.activity.sop.manage.category.ActivityManageSopCategories;
import rms.printdaily.com.recipeapp.activity.sop.manage.sop.ActivityManageSopCategory;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

/**
 * Launcher activity. Every button funnels into displayView with a code string, so a new feature
 * needs a button binding, a listener passing a code, a matching case label and, if rights apply, a
 * check in CheckAccess.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Header widgets: the company logo, plus the profile, switch-branch and log-off icons, which
     * act as clickable images rather than Buttons.
     */
    ImageView _imgLogo = null, _btnProfile = null, _btnSwitch = null, _btnLogoff = null;
    /**
     * _lblVersion doubles as a link to the help screen. _lblslideUpTitle is the heading inside the
     * slide-up panel, rewritten each time a group opens.
     */
    TextView _lblName = null, _lblBranchName = null, _lblVersion = null, _lblslideUpTitle = null;
    /**
     * Top-level buttons carry a bare area name such as _btnInventory. Their sub-buttons add a
     * suffix, for example _rm_bal for raw-material balance or _sfg_io for semi-finished stock
     * in/out. The sub-buttons live inside the matching _grp layout, and CheckAccess may set any of
     * them to GONE.
     */
    Button _btnAftersales = null, _btnAftersales_wo = null, _btnAftersales_cm = null, _btnAftersales_tp = null, _btnAsset = null, _btnAsset_mgmt = null, _btnAsset_rc = null, _btnAsset_sr = null, _btnIMS = null, _btnIMS_es = null, _btnIMS_em = null, _btnInventory = null, _btnInventory_rm_bal = null, _btnInventory_sfg_bal = null, _btnInventory_fg_bal = null, _btnInventory_rm_io = null, _btnInventory_sfg_io = null, _btnInventory_fg_io = null, _btnInventory_rm_sc = null, _btnInventory_sfg_sc = null, _btnInventory_fg_sc = null, _btnLabel = null, _btnLabel_rm = null, _btnLabel_sfg = null, _btnLabel_fg = null, _btnProcurement = null, _btnProcurement_so = null, _btnProcurement_grn = null, _btnProcurement_grnqm = null, _btnLogistics = null, _btnLogistics_do = null, _btnLogistics_dt = null, _btnRecipe = null, _btnRecipe_ct = null, _btnRecipe_rp = null, _btnRecipe_cd = null, _btnSop = null, _btnSop_ct = null, _btnSop_sp = null, _btnSop_cd = null, _btnProduction = null, _btnProduction_bb = null, _btnProduction_pj = null, _btnProduction_db = null,
            _btnRobotic = null, _btnRobotic_os = null, _btnRobotic_om = null,
            _btnDurianOps = null, _btnDurianOps_cl = null, _btnDurianOps_cw = null,_btnDurianOps_qv = null,_btnDurianOps_sv = null,
            _btnOutletOps = null, _btnOutletOps_so = null, _btnOutletOps_sr = null, _btnOutletOps_dr = null, _btnQuickScan = null;
    /**
     * _btnBack sits in the slide-up panel and closes it through hideSlideUp.
     */
    Button _btnBack = null, _btnSample = null;
    /**
     * Root view handed to SlideUpBuilder. The _grp layouts are inside it, and the panel slides
     * this whole view in and out.
     */
    RelativeLayout _slideView = null;
    /**
     * Built at the end of initControl with a HIDDEN start state, so a fresh or recreated activity
     * always begins with the submenu closed.
     */
    SlideUp _slideUpPanel = null;
    /**
     * One container per submenu, matching the group codes handled by displaySlideUp. hideSlideUp
     * resets all of them to GONE, and displaySlideUp makes exactly one VISIBLE.
     */
    LinearLayout _grpAftersales = null, _grpAsset = null, _grpIMS = null, _grpInventory = null, _grpLabel = null, _grpProcurement = null, _grpLogistics = null, _grpRecipe = null, _grpSop = null, _grpProduction = null,
    _grpRobotic = null, _grpDurianOps = null,
    _grpOutletOps = null;

    /**
     * Kept as fields so the system-UI listener built in SetFullScreen can reapply the same flags
     * later without recomputing them.
     */
    private int currentApiVersion;
    private int flags;
    /**
     * Set true only by displaySlideUp and false only by hideSlideUp. onBackPressed reads it to
     * choose between closing the panel and asking to log out.
     */
    private boolean isSubmenuOpened = false;
    /**
     * Passed when launching the profile screen. onActivityResult does not compare the request
     * code, so any result returned to this activity triggers a recreate.
     */
    private static final int REQUEST_PROFILE = 1;
    private static final String TAG = "ActivityMain";
    /**
     * Static holder for the application context, assigned in onCreate. initAccountInfo,
     * CheckAccess and the toast in displayView read it, so those calls must run after the
     * assignment.
     */
    private static Context context;

    /**
     * Passed to stopService when the user confirms logout, inside a try block whose exceptions are
     * ignored.
     */
    Intent gpsIntent;

    public static final String KEY = "UPLOAD_NOTIF_KEY";
    public static final String FILTER = "UPLOAD_NOTIF_FILTER";

    /**
     * HelperLocale.updateConfig runs here, during construction, before any lifecycle callback and
     * before setContentView inflates the layout.
     */
    public ActivityMain() {
        HelperLocale.updateConfig(this);
    }

    /**
     * The call order below is required: views must exist before they are bound, and bound before
     * CheckAccess hides them or wires the conference buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first because initAccountInfo and CheckAccess build HelperPrefs from this
        // static field. A null context at that point would break both.
        context = getApplicationContext();
        // Must come before initControl. It calls setContentView, and every findViewById in
        // initControl returns null until the layout is inflated.
        SetFullScreen();
        initChannel();
        initControl();
        initControlExt();
        initAccountInfo();
        // Runs last so it can hide buttons already bound and wired. Hiding sets GONE but leaves
        // the click listeners attached.
        CheckAccess();
    }

    /**
     * Only the profile screen is started for a result here. recreate rebuilds the activity through
     * onCreate, so the name, branch and logo are re-read from preferences, and the new instance
     * starts with the panel hidden and isSubmenuOpened false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recreate();
    }

    /**
     * super.onBackPressed is never called, so the back key never finishes this screen directly.
     * The first press closes an open submenu, and a press with no submenu open shows the logout
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        if(isSubmenuOpened)
            hideSlideUp();
        else
            showLogoutDialog();
    }

    /**
     * Adds nothing beyond the superclass; no listeners or services are released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Besides hiding the title bar and status bar, this inflates activity_main, so the layout
     * exists only after this method returns.
     */
    private void SetFullScreen() {
        // Android requires requestWindowFeature before setContentView and throws otherwise, which
        // is why the layout is set further down in this same method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Immersive full-screen mode: hides the status and navigation bars and lays content out
        // behind them. LAYOUT_STABLE keeps the content size from jumping when the bars reappear.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // SYSTEM_UI_FLAG_IMMERSIVE was introduced in API 19 (KitKat), so older devices skip both
        // the flags and the listener and keep only the FLAG_FULLSCREEN window flag set above.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the user swipes the bars back in, the system clears
                            // SYSTEM_UI_FLAG_FULLSCREEN from the visibility mask. For example,
                            // visibility 0 gives 0 & FULLSCREEN == 0, so the stored flags are
                            // reapplied. A mask that still has the bit set is left alone.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    /**
     * Notification channels exist only from API 26 (Oreo). There, the channel id and name come
     * from string resources and the importance is high. Creating a channel whose id already exists
     * does not reset the existing one, so repeating this on every onCreate or recreate is
     * harmless.
     */
    private void initChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.channelId);
            String channelName = getString(R.string.channelName);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Binds every header, top-level, sub-menu and group view from activity_main and attaches the
     * header and top-level listeners. An id missing from the layout yields null here and a
     * NullPointerException when its listener is attached.
     */
    private void initControl() {
        this._imgLogo = (ImageView) findViewById(R.id.img_companylogo);
        this._btnProfile = (ImageView) findViewById(R.id.btn_profile);
        this._btnSwitch = (ImageView) findViewById(R.id.btn_switchbranch);
        this._btnLogoff = (ImageView) findViewById(R.id.btn_logoff);
        this._btnBack = (Button) findViewById(R.id.btn_back);

        this._lblName = (TextView) findViewById(R.id.lbl_fullname);
        this._lblBranchName = (TextView) findViewById(R.id.lbl_branchname);
        this._lblVersion = (TextView) findViewById(R.id.lbl_version);
        this._lblslideUpTitle = (TextView) findViewById(R.id.lbl_title);

        this._btnAftersales = (Button) findViewById(R.id.btn_aftersales);
        this._btnAftersales_wo = (Button) findViewById(R.id.btn_aftersales_workorder);
        this._btnAftersales_cm = (Button) findViewById(R.id.btn_aftersales_casemgmt);
        this._btnAftersales_tp = (Button) findViewById(R.id.btn_aftersales_techpedia);
        this._btnAsset = (Button) findViewById(R.id.btn_asset);
        this._btnAsset_mgmt = (Button) findViewById(R.id.btn_asset_management);
        this._btnAsset_rc = (Button) findViewById(R.id.btn_asset_case);
        this._btnAsset_sr = (Button) findViewById(R.id.btn_asset_schedule);
        // These three rely on the generic findViewById inferring Button from the field type, so no
        // cast is written.
        this._btnIMS = findViewById(R.id.btn_ims);
        this._btnIMS_es = findViewById(R.id.btn_ims_ezysite);
        this._btnIMS_em = findViewById(R.id.btn_ims_ezymap);
        this._btnInventory = (Button) findViewById(R.id.btn_inventory);
        this._btnInventory_rm_io = (Button) findViewById(R.id.btn_inventory_rawmat_stockinout);
        this._btnInventory_sfg_io = (Button) findViewById(R.id.btn_inventory_semifg_stockinout);
        this._btnInventory_fg_io = (Button) findViewById(R.id.btn_inventory_fg_stockinout);
        this._btnInventory_rm_sc = (Button) findViewById(R.id.btn_inventory_rawmat_stockcount);
        this._btnInventory_sfg_sc = (Button) findViewById(R.id.btn_inventory_semifg_stockcount);
        this._btnInventory_fg_sc = (Button) findViewById(R.id.btn_inventory_fg_stockcount);
        this._btnInventory_rm_bal = (Button) findViewById(R.id.btn_inventory_raw_material);
        this._btnInventory_sfg_bal = (Button) findViewById(R.id.btn_inventory_semi_f_goods);
        this._btnInventory_fg_bal = (Button) findViewById(R.id.btn_inventory_finished_goods);
        this._btnLabel = (Button) findViewById(R.id.btn_label);
        this._btnLabel_rm = (Button) findViewById(R.id.btn_label_rawmat);
        this._btnLabel_sfg = (Button) findViewById(R.id.btn_label_semifg);
        this._btnLabel_fg = (Button) findViewById(R.id.btn_label_fg);
        this._btnProcurement = (Button) findViewById(R.id.btn_procurement);
        this._btnProcurement_so = (Button) findViewById(R.id.btn_procurement_salesorder);
        this._btnProcurement_grn = (Button) findViewById(R.id.btn_procurement_grn);
        this._btnProcurement_grnqm = (Button) findViewById(R.id.btn_procurement_grn_qm);
        this._btnLogistics = (Button) findViewById(R.id.btn_logistics);
        this._btnLogistics_do = (Button) findViewById(R.id.btn_logistics_deliveryorder);
        this._btnLogistics_dt = (Button) findViewById(R.id.btn_logistics_deliveryordertransporter);
        this._btnRecipe = (Button) findViewById(R.id.btn_recipe);
        this._btnRecipe_ct = (Button) findViewById(R.id.btn_recipe_managerecipecat);
        this._btnRecipe_rp = (Button) findViewById(R.id.btn_recipe_managerecipe);
        this._btnRecipe_cd = (Button) findViewById(R.id.btn_recipe_recipecard);
        this._btnSop = (Button) findViewById(R.id.btn_sop);
        this._btnSop_ct = (Button) findViewById(R.id.btn_sop_managesopcat);
        this._btnSop_sp = (Button) findViewById(R.id.btn_sop_managesop);
        this._btnSop_cd = (Button) findViewById(R.id.btn_sop_sopcard);
        this._btnProduction = (Button) findViewById(R.id.btn_production);
        this._btnProduction_bb = (Button) findViewById(R.id.btn_production_bulkbreak);
        this._btnProduction_pj = (Button) findViewById(R.id.btn_production_jobs);
        this._btnProduction_db = (Button) findViewById(R.id.btn_production_dashboard);
        this._btnRobotic= (Button) findViewById(R.id.btn_robotic);
        this._btnRobotic_os= (Button) findViewById(R.id.btn_robotic_orderscreen);
        this._btnRobotic_om= (Button) findViewById(R.id.btn_robotic_ordermgmt);
        this._btnDurianOps= (Button) findViewById(R.id.btn_durianops);
        this._btnDurianOps_cl= (Button) findViewById(R.id.btn_durianops_collection);
        this._btnDurianOps_cw= (Button) findViewById(R.id.btn_durianops_combiweighing);
        this._btnDurianOps_qv= (Button) findViewById(R.id.btn_durianops_combiweighing_queueview);
        this._btnDurianOps_sv= (Button) findViewById(R.id.btn_durianops_combiweighing_sorterview);
        this._btnOutletOps= (Button) findViewById(R.id.btn_outletops);
        this._btnOutletOps_so= (Button) findViewById(R.id.btn_outletops_stockorder);
        this._btnOutletOps_sr= (Button) findViewById(R.id.btn_outletops_delivery);
        this._btnOutletOps_dr= (Button) findViewById(R.id.btn_outletops_delivery_order);
        this._btnQuickScan = (Button) findViewById(R.id.btn_quickscan);

        this._slideView = (RelativeLayout) findViewById(R.id.slideView);

        this._grpAftersales = (LinearLayout) findViewById(R.id.group_aftersales);
        this._grpAsset = (LinearLayout) findViewById(R.id.group_asset);
        this._grpIMS = (LinearLayout) findViewById(R.id.group_ims);
        this._grpInventory = (LinearLayout) findViewById(R.id.group_inventory);
        this._grpLabel = (LinearLayout) findViewById(R.id.group_label);
        this._grpRecipe = (LinearLayout) findViewById(R.id.group_recipe);
        this._grpSop = (LinearLayout) findViewById(R.id.group_sop);
        this._grpProcurement = (LinearLayout) findViewById(R.id.group_procurement);
        this._grpLogistics = (LinearLayout) findViewById(R.id.group_logistics);
        this._grpProduction = (LinearLayout) findViewById(R.id.group_production);
        this._grpRobotic    = (LinearLayout) findViewById(R.id.group_robotic);
        this._grpDurianOps    = (LinearLayout) findViewById(R.id.group_durianops);
        this._grpOutletOps    = (LinearLayout) findViewById(R.id.group_outletops);

        // Profile goes through displayView so that it uses startActivityForResult, which leads to
        // the recreate in onActivityResult on return.
        this._btnProfile.setOnClickListener((View v) -> {
            displayView("profile");
        });

        this._btnSwitch.setOnClickListener((View v) -> {
            showChangeBranch();
        });
        this._btnLogoff.setOnClickListener((View v) -> {
            showLogoutDialog();
        });
        // Tapping the version text is the only entry to the help screen shown in this class.
        this._lblVersion.setOnClickListener((View v) -> displayView("help"));
        this._btnBack.setOnClickListener((View v) -> {
            hideSlideUp();
        });

        // Each top-level area button passes a bare group code. displayView sends these codes to
        // displaySlideUp instead of starting an activity, so the user picks a sub-feature from the
        // panel.
        this._btnAftersales.setOnClickListener((View v) -> {
            displayView("aftersales");
        });
        this._btnAsset.setOnClickListener((View v) -> {
            displayView("asset");
        });
        this._btnInventory.setOnClickListener((View v) -> {
            displayView("inventory");
        });
        this._btnIMS.setOnClickListener((View v) -> {
            displayView("ims");
        });
        this._btnLabel.setOnClickListener((View v) -> {
            displayView("labels");
        });
        this._btnProcurement.setOnClickListener((View v) -> {
            displayView("procurement");
        });
        this._btnLogistics.setOnClickListener((View v) -> {
            displayView("logistics");
        });
        this._btnRecipe.setOnClickListener((View v) -> {
            displayView("recipes");
        });
        this._btnSop.setOnClickListener((View v) -> {
            displayView("sops");
        });
        this._btnProduction.setOnClickListener((View v) -> {
            displayView("production");
        });
        this._btnRobotic.setOnClickListener((View v) -> {
            displayView("robotic");
        });
        this._btnDurianOps.setOnClickListener((View v) -> {
            displayView("durianops");
        });
        this._btnOutletOps.setOnClickListener((View v) -> {
            displayView("outletops");
        });
        // Quick scan has no submenu; its code starts ActivityQuickScan directly.
        this._btnQuickScan.setOnClickListener((View v) -> {
            displayView("quickscan");
        });

        // Slide Up Panel Setup
        this._slideUpPanel = new SlideUpBuilder(_slideView)
                .withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withHideSoftInputWhenDisplayed(true).build();

    }

    /**
     * Wires the sub-buttons inside the slide-up groups. Each passes a dotted code that must match
     * a case label in displayView exactly; a mismatched code falls to the default case and the tap
     * does nothing.
     */
    private void initControlExt() {
        this._btnAftersales_wo.setOnClickListener((View v) -> {
            displayView("aftersales.workorderlist");
        });
        this._btnAftersales_cm.setOnClickListener((View v) -> {
            displayView("aftersales.casemanagement");
        });
        this._btnAftersales_tp.setOnClickListener((View v) -> {
            displayView("aftersales.techpedia");
        });
        this._btnAsset_mgmt.setOnClickListener((View v) -> {
            displayView("assets.assetlist");
        });
        this._btnAsset_rc.setOnClickListener((View v) -> {
            displayView("assets.assetissues");
        });
        this._btnAsset_sr.setOnClickListener((View v) -> {
            displayView("assets.assetschedule");
        });
        this._btnIMS_es.setOnClickListener((View v) -> {
            displayView("ims.ezysite");
        });
        this._btnIMS_em.setOnClickListener((View v) -> {
            displayView("ims.ezymap");
        });

        // Raw-material screens use the codes "item" and "itemstockcount", finished goods use
        // "product", and semi-finished goods use "semifg". The balance lists below use other
        // spellings again.
        this._btnInventory_rm_io.setOnClickListener((View v) -> {
            displayView("inventory.item");
        });
        this._btnInventory_rm_sc.setOnClickListener((View v) -> {
            displayView("inventory.itemstockcount");
        });
        this._btnInventory_sfg_io.setOnClickListener((View v) -> {
            displayView("inventory.semifg");
        });
        this._btnInventory_sfg_sc.setOnClickListener((View v) -> {
            displayView("inventory.semifgstockcount");
        });
        this._btnInventory_fg_io.setOnClickListener((View v) -> {
            displayView("inventory.product");
        });
        this._btnInventory_fg_sc.setOnClickListener((View v) -> {
            displayView("inventory.productstockcount");
        });

        // Balance list buttons, one per material class. CheckAccess gates each with the same right
        // as its stock in/out sibling.
        this._btnInventory_rm_bal.setOnClickListener((View v) -> {
            displayView("inventory.rawmatlist");
        });
        this._btnInventory_sfg_bal.setOnClickListener((View v) -> {
            displayView("inventory.semifgoods");
        });
        this._btnInventory_fg_bal.setOnClickListener((View v) -> {
            displayView("inventory.finishedgoods");
        });
        this._btnLabel_rm.setOnClickListener((View v) -> {
            displayView("label.print.item");
        });
        this._btnLabel_sfg.setOnClickListener((View v) -> {
            displayView("label.print.semifg");
        });
        this._btnLabel_fg.setOnClickListener((View v) -> {
            displayView("label.print.product");
        });
        // The procurement group carries sales order and two goods-receipt modes. All three codes
        // share the "ordermgmt." prefix with the logistics buttons below.
        this._btnProcurement_so.setOnClickListener((View v) -> {
            displayView("ordermgmt.salesorder");
        });
        this._btnProcurement_grn.setOnClickListener((View v) -> {
            displayView("ordermgmt.grn");
        });
        this._btnProcurement_grnqm.setOnClickListener((View v) -> {
            displayView("ordermgmt.grn_qm");
        });
        this._btnLogistics_do.setOnClickListener((View v) -> {
            displayView("ordermgmt.deliveryorder");
        });
        this._btnLogistics_dt.setOnClickListener((View v) -> {
            displayView("ordermgmt.deliveryordertpt");
        });

        this._btnRecipe_ct.setOnClickListener((View v) -> {
            displayView("recipe.categories.manage");
        });
        this._btnRecipe_rp.setOnClickListener((View v) -> {
            displayView("recipe.manage");
        });
        this._btnRecipe_cd.setOnClickListener((View v) -> {
            displayView("recipe.card");
        });

        this._btnSop_ct.setOnClickListener((View v) -> {
            displayView("sop.categories.manage");
        });
        this._btnSop_sp.setOnClickListener((View v) -> {
            displayView("sop.manage");
        });
        this._btnSop_cd.setOnClickListener((View v) -> {
            displayView("sop.card");
        });

        // The bulk break code uses its own "bulkbreakjobs." prefix rather than "production.", and
        // displayView keys on that exact string.
        this._btnProduction_bb.setOnClickListener((View v) -> {
            displayView("bulkbreakjobs.bblist");
        });
        this._btnProduction_pj.setOnClickListener((View v) -> {
            displayView("production.jobs");
        });
        this._btnProduction_db.setOnClickListener((View v) -> {
            displayView("production.dashboard");
        });

        // Robotic kiosk entries: one opens the ordering screen, the other the kiosk order list.
        this._btnRobotic_os.setOnClickListener((View v) -> {
            displayView("robotkiosk.orderscreen");
        });
        this._btnRobotic_om.setOnClickListener((View v) -> {
            displayView("robotkiosk.ordermgmt");
        });

        // Four durian operation entries. Queue view and sorter view open separate job-list
        // activities from the main combi-weighing list.
        this._btnDurianOps_cl.setOnClickListener((View v) -> {
            displayView("durianops.collection");
        });
        this._btnDurianOps_cw.setOnClickListener((View v) -> {
            displayView("durianops.combiweighing");
        });
        this._btnDurianOps_qv.setOnClickListener((View v) -> {
            displayView("durianops.combiweighing_queueview");
        });
        this._btnDurianOps_sv.setOnClickListener((View v) -> {
            displayView("durianops.combiweighing_sorterview");
        });

        // The delivery and delivery-order buttons send different codes, but displayView routes
        // both to the same outlet delivery order list.
        this._btnOutletOps_so.setOnClickListener((View v) -> {
            displayView("outletops.stockorder");
        });
        this._btnOutletOps_sr.setOnClickListener((View v) -> {
            displayView("outletops.delivery");
        });
        this._btnOutletOps_dr.setOnClickListener((View v) -> {
            displayView("outletops.delivery.order");
        });
    }

    /**
     * Fills the header from stored preferences: the logo image, the upper-cased user name, the
     * branch name and the installed app version.
     */
    private void initAccountInfo() {
        String baseURL = "";
        HelperPrefs hp = new HelperPrefs(ActivityMain.context);
        // SERVERMODE selects the base URL for the logo: 0 gives the localURL resource and 1 gives
        // blobURL. Any other value leaves baseURL empty, and the logo is then loaded from the
        // stored path alone.
        final float serverMode = hp.GetPrefFloat("SERVERMODE");
        // An exact float comparison is safe here only because the mode is stored as a whole
        // number.
        if (serverMode == (float) 0) {
            baseURL = this.context.getString(R.string.localURL);
        } else if (hp.GetPrefFloat("SERVERMODE") == (float) 1) {
            baseURL = this.context.getString(R.string.blobURL);
        }

        String companyLogo = hp.GetPref("COMPANYLOGO");
        // With an empty stored logo path no load is attempted, and the ImageView keeps whatever
        // the layout supplies.
        if (!"".equals(companyLogo)) {
            // Plain concatenation adds no separator: a base "B" and a path "L" give "BL", so the
            // slash must come from one of the two stored values. Picasso loads asynchronously into
            // the view.
            Picasso.get().load(baseURL+companyLogo).into(this._imgLogo);
        }
        this._lblName.setText(hp.GetPref("USERNAME").toUpperCase());
        this._lblBranchName.setText(hp.GetPref("BRANCHNAME"));

        String version = "";

        // The version name comes from the package manager. If the package lookup fails, version
        // stays empty and the label shows only the version caption followed by a space.
        try {
            version = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //can not retrieve version name so do nothing here
        }

        this._lblVersion.setText(getString(R.string.version) + " " + version);
    }

    /**
     * Returns to the login screen with the bundle string "showChangeBranch" set to "1". finish
     * removes this screen, so pressing back from login does not land here again.
     */
    private void showChangeBranch() {
        Intent changebranchIntent = new Intent(ActivityMain.this, ActivityLogin.class);
        Bundle b = new Bundle();
        b.putString("showChangeBranch", "1");
        changebranchIntent.putExtras(b);
        startActivity(changebranchIntent);
        finish();
    }

    /**
     * Confirmation dialog shared by the log-off icon, the back key and the "logout" code. The No
     * button has a null listener, so it only dismisses the dialog.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(ActivityMain.this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle(getString(R.string.logout))
                .setMessage(getString(R.string.do_you_want_to_logout))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception from stopService is swallowed so that logout always
                        // continues to the login screen.
                        try {
                            stopService(gpsIntent);
                        }catch(Exception ex){
                        }

                        // Unlike showChangeBranch, no extras are attached, so the login screen
                        // opens in its plain mode. finish drops this screen from the back stack.
                        Intent logoffIntent = new Intent(ActivityMain.this, ActivityLogin.class);
                        startActivity(logoffIntent);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Hides buttons according to boolean rights in preferences. Apart from the conference loop,
     * the checks only ever set GONE and never restore VISIBLE. A parent area button is hidden
     * either by its own flag or when none of its children's rights is set.
     */
    private void CheckAccess() {
        HelperPrefs hp = new HelperPrefs(context);

        if (!hp.GetPrefBool("AFTERSALES")) this._btnAftersales.setVisibility(View.GONE);
        if (!hp.GetPrefBool("SERVICEWORKORDER")) this._btnAftersales_wo.setVisibility(View.GONE);
        if (!hp.GetPrefBool("SERVICECASEMGMT")) this._btnAftersales_cm.setVisibility(View.GONE);
        // Only the asset parent is gated; the three asset sub-buttons have no separate checks, so
        // all of them show whenever the parent does.
        if (!hp.GetPrefBool("ASSETMGMTREAD")) this._btnAsset.setVisibility(View.GONE);
        if (!hp.GetPrefBool("IMS")) this._btnIMS.setVisibility(View.GONE);
        if (!hp.GetPrefBool("IMSEZYSITE")) this._btnIMS_es.setVisibility(View.GONE);
        if (!hp.GetPrefBool("IMSEZYMAP")) this._btnIMS_em.setVisibility(View.GONE);

        // Inventory and quick scan disappear together only when all three read rights are false.
        // For example, RM true with SEMIFG and FG false keeps the parent and the two raw-material
        // buttons, and the semi-finished and finished-goods buttons are hidden below.
        if (!hp.GetPrefBool("RMINVENTORYREAD") && !hp.GetPrefBool("SEMIFGINVENTORYREAD") && !hp.GetPrefBool("FGINVENTORYREAD")) {
            this._btnInventory.setVisibility(View.GONE);
            this._btnQuickScan.setVisibility(View.GONE);
        }
        if (!hp.GetPrefBool("RMINVENTORYREAD")) {
            this._btnInventory_rm_bal.setVisibility(View.GONE);
            this._btnInventory_rm_io.setVisibility(View.GONE);
        }
        // Stock count rights are separate from read rights and do not keep the parent visible. If
        // all three INVENTORYREAD rights are false, a stock count button stays unreachable even
        // with its own right set.
        if (!hp.GetPrefBool("RMSTOCKCOUNTREAD")) this._btnInventory_rm_sc.setVisibility(View.GONE);

        if (!hp.GetPrefBool("SEMIFGINVENTORYREAD")) {
            this._btnInventory_sfg_bal.setVisibility(View.GONE);
            this._btnInventory_sfg_io.setVisibility(View.GONE);
        }
        if (!hp.GetPrefBool("SEMIFGSTOCKCOUNTREAD")) this._btnInventory_sfg_sc.setVisibility(View.GONE);

        if (!hp.GetPrefBool("FGINVENTORYREAD")) {
            this._btnInventory_fg_bal.setVisibility(View.GONE);
            this._btnInventory_fg_io.setVisibility(View.GONE);
        }
        if (!hp.GetPrefBool("FGSTOCKCOUNTREAD")) this._btnInventory_fg_sc.setVisibility(View.GONE);

        // The label parent follows the same any-of-three rule as inventory. Each print button then
        // checks its own right.
        if (!hp.GetPrefBool("RMLABELREAD") && !hp.GetPrefBool("SEMIFGLABELREAD") && !hp.GetPrefBool("FGLABELREAD"))  this._btnLabel.setVisibility(View.GONE);
        if (!hp.GetPrefBool("RMLABELREAD")) this._btnLabel_rm.setVisibility(View.GONE);
        if (!hp.GetPrefBool("SEMIFGLABELREAD")) this._btnLabel_sfg.setVisibility(View.GONE);
        if (!hp.GetPrefBool("FGLABELREAD")) this._btnLabel_fg.setVisibility(View.GONE);

        // Only _SALESORDER and RECVREAD keep the procurement parent visible. GRNQUICKMODE alone
        // does not, so the quick-mode button needs one of the other two rights to be reachable.
        if (!hp.GetPrefBool("_SALESORDER") && !hp.GetPrefBool("RECVREAD")) this._btnProcurement.setVisibility(View.GONE);
        if (!hp.GetPrefBool("_SALESORDER")) this._btnProcurement_so.setVisibility(View.GONE);
        if (!hp.GetPrefBool("RECVREAD")) this._btnProcurement_grn.setVisibility(View.GONE);
        if (!hp.GetPrefBool("GRNQUICKMODE")) this._btnProcurement_grnqm.setVisibility(View.GONE);

        if (!hp.GetPrefBool("DELIVERYORDER") && !hp.GetPrefBool("DELIVERYORDERTPTR")) this._btnLogistics.setVisibility(View.GONE);
        if (!hp.GetPrefBool("DELIVERYORDER")) this._btnLogistics_do.setVisibility(View.GONE);
        if (!hp.GetPrefBool("DELIVERYORDERTPTR")) this._btnLogistics_dt.setVisibility(View.GONE);


        // Each of the recipe and SOP parents stays visible if any one of its three write or read
        // rights is set.
        if (!hp.GetPrefBool("CATEGORYMANAGEWRITE") && !hp.GetPrefBool("RECIPEMANAGEWRITE") && !hp.GetPrefBool("RECIPECARDREAD")) this._btnRecipe.setVisibility(View.GONE);
        if (!hp.GetPrefBool("CATEGORYMANAGEWRITE")) this._btnRecipe_ct.setVisibility(View.GONE);
        if (!hp.GetPrefBool("RECIPEMANAGEWRITE")) this._btnRecipe_rp.setVisibility(View.GONE);
        if (!hp.GetPrefBool("RECIPECARDREAD")) this._btnRecipe_cd.setVisibility(View.GONE);

        if (!hp.GetPrefBool("SOPCATEGORYMANAGEWRITE") && !hp.GetPrefBool("SOPMANAGEWRITE") && !hp.GetPrefBool("SOPCARDREAD")) this._btnSop.setVisibility(View.GONE);
        if (!hp.GetPrefBool("SOPCATEGORYMANAGEWRITE")) this._btnSop_ct.setVisibility(View.GONE);
        if (!hp.GetPrefBool("SOPMANAGEWRITE")) this._btnSop_sp.setVisibility(View.GONE);
        if (!hp.GetPrefBool("SOPCARDREAD")) this._btnSop_cd.setVisibility(View.GONE);

        // Production follows the any-of-three rule over bulk break, jobs and dashboard, with each
        // sub-button checked afterwards.
        if (!hp.GetPrefBool("BULKBREAKREAD") && !hp.GetPrefBool("PRODJOBREAD") && !hp.GetPrefBool("PRODDASHBOARDREAD")) this._btnProduction.setVisibility(View.GONE);
        if (!hp.GetPrefBool("PRODJOBREAD")) this._btnProduction_pj.setVisibility(View.GONE);
        if (!hp.GetPrefBool("PRODDASHBOARDREAD")) this._btnProduction_db.setVisibility(View.GONE);
        if (!hp.GetPrefBool("BULKBREAKREAD")) this._btnProduction_bb.setVisibility(View.GONE);


        if (!hp.GetPrefBool("ROBOTKIOSKORDERSCREEN") && !hp.GetPrefBool("ROBOTKIOSKORDERMGMT")) this._btnRobotic.setVisibility(View.GONE);
        if (!hp.GetPrefBool("ROBOTKIOSKORDERSCREEN")) this._btnRobotic_os.setVisibility(View.GONE);
        if (!hp.GetPrefBool("ROBOTKIOSKORDERMGMT")) this._btnRobotic_om.setVisibility(View.GONE);

        // Durian and outlet operations each have a parent flag independent of their children. A
        // child right without the parent flag leaves that child unreachable.
        if (!hp.GetPrefBool("DURIANOPS")) this._btnDurianOps.setVisibility(View.GONE);
        if (!hp.GetPrefBool("DURIANOPSCOLLECTION")) this._btnDurianOps_cl.setVisibility(View.GONE);
        if (!hp.GetPrefBool("DURIANOPSCOMBIWEIGHING")) this._btnDurianOps_cw.setVisibility(View.GONE);
        if (!hp.GetPrefBool("DURIANOPSCOMBIWEIGHING_QUEUEVIEW")) this._btnDurianOps_qv.setVisibility(View.GONE);
        if (!hp.GetPrefBool("DURIANOPSCOMBIWEIGHING_SORTERVIEW")) this._btnDurianOps_sv.setVisibility(View.GONE);

        if (!hp.GetPrefBool("OUTLETOPS")) this._btnOutletOps.setVisibility(View.GONE);
        if (!hp.GetPrefBool("STOCKREQUESTREAD")) this._btnOutletOps_so.setVisibility(View.GONE);
        // Both outlet delivery buttons share STOCKRECEIPTREAD, matching their shared destination
        // in displayView.
        if (!hp.GetPrefBool("STOCKRECEIPTREAD")) this._btnOutletOps_sr.setVisibility(View.GONE);
        if (!hp.GetPrefBool("STOCKRECEIPTREAD")) this._btnOutletOps_dr.setVisibility(View.GONE);

        // Conference registration: each button passes its confmgmt code, shown by the CONFMGMT right.
        String[] confCodes = {"confmgmt.walkinregister", "confmgmt.qrmerchantsignup", "confmgmt.qrtradevisitorregister"};
        // Index-aligned with confCodes: the button at index i sends the code at index i. The loop
        // bound comes from this array, so a shorter confCodes would throw
        // ArrayIndexOutOfBoundsException.
        int[] confButtons = {R.id.btn_confmgmt_walkin, R.id.btn_confmgmt_merchant, R.id.btn_confmgmt_tradevisitor};
        for (int i = 0; i < confButtons.length; i++) {
            // Copied into a local because the lambda can only capture an effectively final
            // variable, not the changing loop index.
            String code = confCodes[i];
            findViewById(confButtons[i]).setOnClickListener((View v) -> displayView(code));
            // Unlike the checks above, this sets visibility both ways, so the conference buttons
            // show exactly when CONFMGMT is true whatever the layout default.
            findViewById(confButtons[i]).setVisibility(hp.GetPrefBool("CONFMGMT") ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Central router: each code either starts an activity, opens a slide-up group, shows a toast
     * or does nothing. Strings are compared with equals, so codes are case-sensitive and must
     * match a label character for character.
     */
    private void displayView(String viewCode) {
        String appName = getString(R.string.app_name);
        switch (viewCode) {

            // The only launch here that uses startActivityForResult, which ties it to the recreate
            // in onActivityResult.
            case "profile":
                startActivityForResult(new Intent(ActivityMain.this, ActivityProfile.class), REQUEST_PROFILE);
                break;
            // Gives the same confirmation dialog as the log-off icon.
            case "logout":
                showLogoutDialog();
                break;
            case "help":
                startActivity(new Intent(ActivityMain.this, ActivityHelp.class));
                break;

            case "ordermgmt.salesorder":
                startActivity(new Intent(ActivityMain.this, ActivitySalesOrderList.class));
                break;
            case "ordermgmt.grn":
                startActivity(new Intent(ActivityMain.this, ActivityReceivingPoList.class));
                break;
            case "ordermgmt.grn_qm":
                startActivity(new Intent(ActivityMain.this, ActivityReceivingPoListQuickMode.class));
                break;
            case "ordermgmt.deliveryorder":
                startActivity(new Intent(ActivityMain.this, ActivityDeliveryOrderList.class));
                break;
            case "ordermgmt.deliveryordertpt":
                startActivity(new Intent(ActivityMain.this, ActivityDeliveryOrderTptList.class));
                break;

            case "recipe.categories.manage":
                startActivity(new Intent(ActivityMain.this, ActivityManageCategories.class));
                break;
            case "recipe.manage":
                startActivity(new Intent(ActivityMain.this, ActivityManageRecipeCategory.class));
                break;
            case "recipe.card":
                startActivity(new Intent(ActivityMain.this, ActivityViewRecipeCategory.class));
                break;
            case "sop.categories.manage":
                startActivity(new Intent(ActivityMain.this, ActivityManageSopCategories.class));
                break;
            case "sop.manage":
                startActivity(new Intent(ActivityMain.this, ActivityManageSopCategory.class));
                break;
            case "sop.card":
                startActivity(new Intent(ActivityMain.this, ActivityViewSopCategory.class));
                break;

            // Bare group codes fall through to displaySlideUp. Each code listed here needs a
            // matching branch there, or the panel opens with the previous title and no group
            // visible.
            case "inventory":
            case "ims":
            case "aftersales":
            case "asset":
            case "labels":
            case "procurement":
            case "logistics":
            case "production":
            case "robotic":
            case "durianops":
            case "outletops":
            case "recipes":
            case "sops":
                displaySlideUp(viewCode);
                break;
            case "aftersales.workorderlist":
                startActivity(new Intent(ActivityMain.this, ActivityWorkOrderList.class));
                break;
            case "aftersales.casemanagement":
                startActivity(new Intent(ActivityMain.this, ActivityAssetCaseMgmtList.class));
                break;
            // Shows a short toast through the static application context; no screen opens.
            case "aftersales.techpedia":
                Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                break;
            case "assets.assetlist":
                startActivity(new Intent(ActivityMain.this, ActivityAssetList.class));
                break;
            case "assets.assetissues":
                startActivity(new Intent(ActivityMain.this, ActivityAssetCaseList.class));
                break;
            case "assets.assetschedule":
                startActivity(new Intent(ActivityMain.this, ActivityAssetScheduleList.class));
                break;

            case "ims.ezysite":
                startActivity(new Intent(ActivityMain.this, ActivityGatewayList.class));
                break;
            case "ims.ezymap":
                startActivity(new Intent(ActivityMain.this, ActivityVehicleList.class));
                break;

            case "inventory.item":
                startActivity(new Intent(ActivityMain.this, ActivityInventoryRawMat.class));
                break;
            case "inventory.itemstockcount":
                startActivity(new Intent(ActivityMain.this, ActivityInventoryRawMatStockCount.class));
                break;
            case "inventory.semifg":
                startActivity(new Intent(ActivityMain.this, ActivityInventorySemiFG.class));
                break;
            case "inventory.semifgstockcount":
                startActivity(new Intent(ActivityMain.this, ActivityInventorySemiFGStockCount.class));
                break;
            case "inventory.product":
                startActivity(new Intent(ActivityMain.this, ActivityInventoryProduct.class));
                break;
            case "inventory.productstockcount":
                startActivity(new Intent(ActivityMain.this, ActivityInventoryProductStockCount.class));
                break;
            case "inventory.rawmatlist":
                startActivity(new Intent(ActivityMain.this, ActivityInventoryRawMatList.class));
                break;
            case "inventory.semifgoods":
                startActivity(new Intent(ActivityMain.this, ActivityInventorySemiFGList.class));
                break;
            case "inventory.finishedgoods":
                startActivity(new Intent(ActivityMain.this, ActivityInventoryProductList.class));
                break;

            case "label.print.item":
                startActivity(new Intent(ActivityMain.this, ActivityLabelPrintingRawMat.class));
                break;
            case "label.print.semifg":
                startActivity(new Intent(ActivityMain.this, ActivityLabelPrintingSemiFG.class));
                break;
            case "label.print.product":
                startActivity(new Intent(ActivityMain.this, ActivityLabelPrintingProduct.class));
                break;

            case "confmgmt.walkinregister":
                startActivity(new Intent(ActivityMain.this, ActivityConferenceWalkInVisitorRegister.class));
                break;
            case "confmgmt.qrmerchantsignup":
                startActivity(new Intent(ActivityMain.this, ActivityConferenceQrMerchantSignUp.class));
                break;
            case "confmgmt.qrtradevisitorregister":
                startActivity(new Intent(ActivityMain.this, ActivityConferenceQrTradeVisitorRegister.class));
                break;
            case "bulkbreakjobs.bblist":
                startActivity(new Intent(ActivityMain.this, ActivityBulkBreakJobList.class));
                break;
            case "production.jobs":
                startActivity(new Intent(ActivityMain.this, ActivityProductionJobsList.class));
                break;
            case "production.dashboard":
                startActivity(new Intent(ActivityMain.this, ActivityProductionDashboard.class));
                break;

            case "robotkiosk.orderscreen":
                startActivity(new Intent(ActivityMain.this, ActivityKioskOrderScreen.class));
                break;
            case "robotkiosk.ordermgmt":
                startActivity(new Intent(ActivityMain.this, ActivityKioskList.class));
                break;

            case "durianops.collection":
                startActivity(new Intent(ActivityMain.this, ActivityDurianCollection.class));
                break;
            case "durianops.combiweighing":
                startActivity(new Intent(ActivityMain.this, ActivityCombiWeigherJobList.class));
                break;
            case "durianops.combiweighing_queueview":
                startActivity(new Intent(ActivityMain.this, ActivityCombiWeigherJobList_qv.class));
                break;
            case "durianops.combiweighing_sorterview":
                startActivity(new Intent(ActivityMain.this, ActivityCombiWeigherJobList_sv.class));
                break;
            case "quickscan":
                startActivity(new Intent(ActivityMain.this, ActivityQuickScan.class));
                break;
            case "outletops.stockorder":
                startActivity(new Intent(ActivityMain.this, ActivityStockRequestList.class));
                break;
            // Two codes fall through to one activity, so both outlet delivery buttons land on the
            // same list.
            case "outletops.delivery":
            case "outletops.delivery.order":
                startActivity(new Intent(ActivityMain.this, ActivityOutletDeliveryOrderList.class));
                break;
            // Unknown codes are ignored silently, with no log and no toast.
            default:
                break;
        }

    }

    /**
     * Sets the panel title and makes one group visible, then slides the panel in. It never hides
     * other groups, so keeping only one group visible depends on hideSlideUp resetting all of them
     * before the next opening.
     */
    private void displaySlideUp(String type) {

        // The type codes mirror the top-level group codes in displayView. A type with no branch
        // here still shows the panel and sets the flag, but leaves the old title and no group.
        if (type.equals("aftersales")) {
            this._lblslideUpTitle.setText(getString(R.string.aftersales_services));
            this._grpAftersales.setVisibility(View.VISIBLE);
        } else if (type.equals("asset")) {
            this._lblslideUpTitle.setText(getString(R.string.asset_management));
            this._grpAsset.setVisibility(View.VISIBLE);
        } else if (type.equals("ims")) {
            this._lblslideUpTitle.setText(getString(R.string.ims_monitoring_system));
            this._grpIMS.setVisibility(View.VISIBLE);
        } else if (type.equals("inventory")) {
            this._lblslideUpTitle.setText(getString(R.string.inventory_management));
            this._grpInventory.setVisibility(View.VISIBLE);
        } else if (type.equals("labels")) {
            this._lblslideUpTitle.setText(getString(R.string.label_printing));
            this._grpLabel.setVisibility(View.VISIBLE);
        } else if (type.equals("procurement")) {
            this._lblslideUpTitle.setText(getString(R.string.procurement_management));
            this._grpProcurement.setVisibility(View.VISIBLE);

        } else if (type.equals("logistics")) {
            this._lblslideUpTitle.setText(getString(R.string.logistics_operation));
            this._grpLogistics.setVisibility(View.VISIBLE);
        } else if (type.equals("production")) {
            this._lblslideUpTitle.setText(getString(R.string.production));
            this._grpProduction.setVisibility(View.VISIBLE);

        } else if (type.equals("durianops")) {
            this._lblslideUpTitle.setText(getString(R.string.durian_operations));
            this._grpDurianOps.setVisibility(View.VISIBLE);

        } else if (type.equals("robotic")) {
            this._lblslideUpTitle.setText(getString(R.string.robotic_management));
            this._grpRobotic.setVisibility(View.VISIBLE);
        }  else if (type.equals("outletops")) {
            this._lblslideUpTitle.setText(getString(R.string.outlet_operations));
            this._grpOutletOps.setVisibility(View.VISIBLE);
        }
        else if (type.equals("recipes")) {
            this._lblslideUpTitle.setText(getString(R.string.recipe_management));
            this._grpRecipe.setVisibility(View.VISIBLE);
        } else if (type.equals("sops")) {
            this._lblslideUpTitle.setText(getString(R.string.sop_management));
            this._grpSop.setVisibility(View.VISIBLE);
        }
        // The flag is set after show so that onBackPressed treats the panel as open from then on.
        this._slideUpPanel.show();
        isSubmenuOpened = true;

    }

    /**
     * Slides the panel out, clears the flag and resets all thirteen groups to GONE. A new group
     * must be added both here and in displaySlideUp, or it stays visible in later openings.
     */
    private void hideSlideUp() {
        this._slideUpPanel.hide();
        isSubmenuOpened = false;

        this._grpAftersales.setVisibility(View.GONE);
        this._grpAsset.setVisibility(View.GONE);
        this._grpIMS.setVisibility(View.GONE);
        this._grpInventory.setVisibility(View.GONE);
        this._grpLabel.setVisibility(View.GONE);
        this._grpRecipe.setVisibility(View.GONE);
        this._grpSop.setVisibility(View.GONE);
        this._grpProcurement.setVisibility(View.GONE);
        this._grpLogistics.setVisibility(View.GONE);
        this._grpProduction.setVisibility(View.GONE);
        this._grpRobotic.setVisibility(View.GONE);
        this._grpDurianOps.setVisibility(View.GONE);
        this._grpOutletOps.setVisibility(View.GONE);

    }


}
