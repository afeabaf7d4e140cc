/*
 * Shows a single screen for buying or restoring a one-time premium unlock through the RevenueCat
 * Purchases library, with the whole layout built in code in onCreate. The "market" intent extra
 * picks the store path: offerings are fetched only for "Google" or "Amazon", and the purchase and
 * restore handlers also act only on those two values, so any other value leaves the buttons doing
 * nothing beyond the offline toast. The offerings callback fills lifetimeProduct and the price
 * text asynchronously. A successful purchase or restore checks the "Premium" entitlement, locks
 * the controls and sets the app-wide flag on GlobalVar. onStart and onResume re-apply the locked
 * state when premium was already active at creation, and they rely on onCreate having built every
 * view first.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Collections;

/**
 * Expects a "scale" float and "market" and "deviceType" strings in the launching intent's extras;
 * onCreate dereferences the extras bundle and both strings without null checks, so a launch
 * without them throws.
 */
public class SettingsInAppPurchase extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Pixels per density-independent unit as passed by the caller; every pixel size on this screen
     * is derived from it.
     */
    float scale;
    int screenWidth;
    int widthDp;
    int heightDp;
    int screenHeight;
    /**
     * Stays -1 from the constructor unless a stored check day exists, in which case onCreate sets
     * it to the stored day minus today's day count.
     */
    int daysUntilLicenseCheck;
    int dpUnit;
    /**
     * 0 has the same value as Context.MODE_PRIVATE.
     */
    int prefsMode = 0;

    int nextLicenseCheck;

    String deviceType;
    String market;
    String defaultMarket = "AmazonRandomStudent";
    /**
     * Snapshot of the GlobalVar premium flag taken once in onCreate; a purchase or restore on this
     * screen updates GlobalVar and the views directly, but not this field.
     */
    boolean premiumActive;

    int defaultLicenseDays = 10;

    /**
     * Null until the offerings callback in onCreate stores the current offering's lifetime
     * product; both purchase branches build their PurchaseParams from it.
     */
    StoreProduct lifetimeProduct;

    TextView purchaseButton;
    TextView restoreView;
    TextView priceView;
    TextView oneTimeLabel;

    public SettingsInAppPurchase() {
        daysUntilLicenseCheck = -1;
    }

    // Message box process
    private void showToast (String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * True only when the system reports an active network that is connected; this says nothing
     * about whether the store itself answers. Every click handler checks it before calling the
     * purchase library and shows the noInternet toast otherwise.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a cancelable dialog whose only OK button has an empty listener, so tapping it just
     * dismisses the dialog; the restore handlers reach it through runOnUiThread.
     */
    public void showAlert(String title, String msg) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(title);
        alertbox.setMessage(msg);
        alertbox.setCancelable(true);

        alertbox.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        alertbox.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The flag read here, before any view exists, is the one onStart and onResume later act
        // on.
        GlobalVar global = ((GlobalVar) getApplicationContext());
        premiumActive = global.isPremiumEnabled();

        // Resolves the theme's selectable background so the text-style buttons below get the
        // standard press feedback from outValue.resourceId.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // -1000 is the sentinel for "no stored value"; only a real stored value changes
        // daysUntilLicenseCheck.
        nextLicenseCheck = prefs.getInt("nextLicenseCheckInDays", -1000);

        if (nextLicenseCheck != -1000) {
            // Integer division by 86,400,000 ms gives whole days since the Unix epoch; e.g. a
            // stored 20010 with a current day count of 20000 gives 10.
            daysUntilLicenseCheck = nextLicenseCheck - (int) (System.currentTimeMillis()/ (1000*60*60*24));
        }

        Bundle extras = getIntent().getExtras();
        scale         = extras.getFloat("scale");
        market        = extras.getString("market");
        deviceType    = extras.getString("deviceType");

        // Five density-independent pixels in device pixels, truncated: at scale 2.625 this is 13.
        dpUnit      = (int) (5 * scale);

        // Only the two tablet device types keep free rotation; every other value, including
        // unknown ones, locks the screen to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // set the screen to portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // get the dimensions of the screen
        Point size = new Point();
        // Pixel size of the default display area; divided by scale below to get widths and heights
        // in dp.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth =  size.x;
        screenHeight =  size.y;

        widthDp   = (int) (screenWidth / scale);
        heightDp  = (int) (screenHeight / scale);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        Toolbar toolBar = new Toolbar(this);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        setSupportActionBar(toolBar);
        toolBar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rootLayout.addView(toolBar);

        // edge to edge: push the toolbar below the top inset
        ViewCompat.setOnApplyWindowInsetsListener(toolBar, (v, windowInsets) -> {
            // The top margin becomes the status bar height so the toolbar sits below it; returning
            // CONSUMED keeps these insets from being passed on to the toolbar's children.
            Insets statusBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = statusBarsInsets.top;
            v.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });

        // this layout limits the content width on large phones/tablets
        LinearLayout metaContainer = new LinearLayout(this);
        metaContainer.setOrientation(LinearLayout.VERTICAL);
        // Above 600 dp the card is capped at 600 dp and centred by the root's CENTER_HORIZONTAL
        // gravity; e.g. scale 2.0 and a 1440 px width give 720 dp, so the width becomes 1200 px.
        // Otherwise no layout params are set here and the parent's defaults apply.
        if (widthDp > 600) {
            int modWidth = (int) (600 * scale);
            metaContainer.setLayoutParams(new LinearLayout.LayoutParams(modWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        metaContainer.setClipToPadding(false);

        LinearLayout layout   = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.rounded_corner_white);
        // MULTIPLY tints the white rounded drawable toward cardviewBGColor while keeping its
        // rounded shape.
        layout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.cardviewBGColor), PorterDuff.Mode.MULTIPLY);
        layout.setElevation(5);

        TextView infoText = new TextView(this);

        // "SS" shares the Google wording; every other market value, including "Amazon", gets the
        // Amazon text.
        if (market.equals("Google") || market.equals("SS")) {
            infoText.setText(getString(R.string.buyPremGoogle));
        } else {
            infoText.setText(getString(R.string.buyPremAmazon));
        }

        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        infoText.setPadding(dpUnit*4,dpUnit*2,dpUnit*4,dpUnit*10);
        infoText.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        layout.addView(infoText);

        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        itemLayout.setPadding(dpUnit*4,dpUnit,dpUnit*4,dpUnit);

        LinearLayout priceBox = new LinearLayout(this);
        priceBox.setOrientation(LinearLayout.VERTICAL);

        // 150 dp in pixels, used as the fixed width of both purchaseButton and restoreView.
        int maxControlSize = (int)(150*scale);

        purchaseButton = new TextView(this);
        purchaseButton.setText(getString(R.string.purchaseButton));
        purchaseButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        purchaseButton.setWidth(maxControlSize);
        purchaseButton.setPadding(dpUnit*2,dpUnit,dpUnit*2,dpUnit);
        purchaseButton.setGravity(Gravity.CENTER);
        purchaseButton.setBackgroundResource(R.drawable.rounded_corner_white);
        purchaseButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.buttonColor), PorterDuff.Mode.MULTIPLY);
        purchaseButton.setTextColor(Color.WHITE);
        purchaseButton.setClickable(true);

        // Starts the one-time purchase of lifetimeProduct through the shared Purchases instance;
        // the same steps run for "Google" and for "Amazon", and other market values do nothing
        // when online.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {

                    if (market.equals("Google")) {
                        final PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsInAppPurchase.this, lifetimeProduct).build();
                        Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                            @Override
                            public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                                // Unlocks only when the returned customer info holds an active
                                // "Premium" entitlement, then also sets the app-wide GlobalVar
                                // flag; a completed transaction without that entitlement leaves
                                // the screen unchanged.
                                if (customerInfo.getEntitlements().get("Premium") != null
                                        && customerInfo.getEntitlements().get("Premium").isActive()) {
                                    priceView.setVisibility(View.INVISIBLE);
                                    purchaseButton.setText(getString(R.string.purchased));
                                    purchaseButton.setEnabled(false);
                                    priceView.setVisibility(View.INVISIBLE);
                                    restoreView.setVisibility(View.INVISIBLE);
                                    ((GlobalVar) getApplicationContext()).setPremiumEnabled(true);
                                }
                            }
                            @Override
                            public void onError(@NonNull PurchasesError purchasesError, boolean b) {
                            }
                        });
                    }

                    if (market.equals("Amazon")) {
                        final PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsInAppPurchase.this, lifetimeProduct).build();
                        Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                            @Override
                            public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                                // Same entitlement check and UI lock as the "Google" branch.
                                if (customerInfo.getEntitlements().get("Premium") != null
                                        && customerInfo.getEntitlements().get("Premium").isActive()) {
                                    priceView.setVisibility(View.INVISIBLE);
                                    purchaseButton.setText(getString(R.string.purchased));
                                    purchaseButton.setEnabled(false);
                                    priceView.setVisibility(View.INVISIBLE);
                                    restoreView.setVisibility(View.INVISIBLE);
                                    ((GlobalVar) getApplicationContext()).setPremiumEnabled(true);
                                }
                            }
                            @Override
                            public void onError(@NonNull PurchasesError purchasesError, boolean b) {
                            }
                        });
                    }
                } else {
                    toastMessage(SettingsInAppPurchase.this,getString(R.string.noInternet));
                }
            }
        });

        // Starts empty and receives the formatted price plus a one-time-payment line once
        // offerings arrive.
        priceView = new TextView(this);
        priceView.setText("");
        priceView.setGravity(Gravity.CENTER);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        priceView.setPadding(dpUnit*6,dpUnit*2,dpUnit*2,dpUnit*2);
        priceView.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));

        priceBox.addView(purchaseButton);
        priceBox.addView(priceView);

        restoreView = new TextView(this);
        restoreView.setText(getString(R.string.restorePurchase));
        restoreView.setGravity(Gravity.CENTER);
        restoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        restoreView.setWidth(maxControlSize);
        restoreView.setTextColor(ContextCompat.getColor(this, R.color.buttonColor));
        restoreView.setPadding(dpUnit*4,dpUnit*3,dpUnit*4,dpUnit);
        restoreView.setClickable(true);
        restoreView.setBackgroundResource(outValue.resourceId);

        // For "Google" it first asks whether the device can make payments for the SUBSCRIPTIONS
        // billing feature and only then restores; for "Amazon" it restores directly. Both paths
        // end in an alert titled restoreSuccess whose message says whether Premium was found.
        restoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {
                    if (market.equals("Google")) {
                        Purchases.canMakePayments(SettingsInAppPurchase.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback<Boolean>() {
                            @Override
                            public void onReceived(Boolean aBoolean) {
                                // A false answer shows the cantMakePurchases alert instead of
                                // attempting a restore.
                                if (aBoolean) {
                                    Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                                        @Override
                                        public void onError(@NonNull PurchasesError purchasesError) {}
                                        @Override
                                        public void onReceived(@NonNull CustomerInfo customerInfo) {
                                            // Three outcomes: an active entitlement unlocks the
                                            // screen and shows the enjoy message; an inactive
                                            // entitlement or no entitlement at all both show
                                            // noPremium.
                                            if (customerInfo.getEntitlements().get("Premium") != null) {
                                                if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                                    priceView.setVisibility(View.INVISIBLE);
                                                    purchaseButton.setText(getString(R.string.purchased));
                                                    purchaseButton.setEnabled(false);
                                                    restoreView.setVisibility(View.INVISIBLE);
                                                    ((GlobalVar) getApplicationContext()).setPremiumEnabled(true);

                                                    // The alert is posted with runOnUiThread so the
                                                    // dialog is created on the main thread, whichever
                                                    // thread delivers this callback.
                                                    runOnUiThread(new Runnable(){
                                                        public void run(){
                                                            showAlert(getString(R.string.restoreSuccess),getString(R.string.enjoy));
                                                        }
                                                    });

                                                } else {
                                                    runOnUiThread(new Runnable(){
                                                        public void run(){
                                                            showAlert(getString(R.string.restoreSuccess),getString(R.string.noPremium));
                                                        }
                                                    });
                                                }

                                            } else {
                                                runOnUiThread(new Runnable(){
                                                    public void run(){
                                                        showAlert(getString(R.string.restoreSuccess),getString(R.string.noPremium));
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable(){
                                        public void run(){
                                            showAlert(getString(R.string.restoreSuccess),getString(R.string.cantMakePurchases));
                                        }
                                    });
                                }
                            }
                        });
                    }

                    // Same entitlement checks and alerts as the "Google" branch, without the
                    // canMakePayments check first.
                    if (market.equals("Amazon")) {
                        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                            @Override
                            public void onError(@NonNull PurchasesError purchasesError) {}

                            @Override
                            public void onReceived(@NonNull CustomerInfo customerInfo) {
                                if (customerInfo.getEntitlements().get("Premium") != null) {
                                    if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                        priceView.setVisibility(View.INVISIBLE);
                                        purchaseButton.setText(getString(R.string.purchased));
                                        purchaseButton.setEnabled(false);
                                        restoreView.setVisibility(View.INVISIBLE);
                                        ((GlobalVar) getApplicationContext()).setPremiumEnabled(true);

                                        runOnUiThread(new Runnable(){
                                            public void run(){
                                                showAlert(getString(R.string.restoreSuccess),getString(R.string.enjoy));
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable(){
                                            public void run(){
                                                showAlert(getString(R.string.restoreSuccess),getString(R.string.noPremium));
                                            }
                                        });
                                    }

                                } else {
                                    runOnUiThread(new Runnable(){
                                        public void run(){
                                            showAlert(getString(R.string.restoreSuccess),getString(R.string.noPremium));
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    toastMessage(SettingsInAppPurchase.this,getString(R.string.noInternet));
                }
            }
        });

        TextView consumeView = new TextView(this);
        consumeView.setText("Consume");
        consumeView.setGravity(Gravity.CENTER);
        consumeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        consumeView.setTextColor(ContextCompat.getColor(this, R.color.buttonColor));
        consumeView.setPadding(dpUnit*4,dpUnit*3,dpUnit*4,dpUnit);
        consumeView.setClickable(true);
        consumeView.setBackgroundResource(outValue.resourceId);

        consumeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable()) {
                    toastMessage(SettingsInAppPurchase.this,getString(R.string.noInternet));
                }
            }
        });

        // Only priceBox and restoreView go into the row, and the row is added to the card at the
        // end of onCreate.
        itemLayout.addView(priceBox);
        itemLayout.addView(restoreView);

        // Offerings are requested only for these two markets, so for any other value
        // lifetimeProduct stays null and priceView stays empty.
        if (market.equals("Google") || market.equals("Amazon")) {

            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                @Override
                public void onError(@NonNull PurchasesError purchasesError) {
                    // Errors are only logged, so the price text stays blank.
                    Log.e("RUBS33", purchasesError.toString());
                }

                @Override
                public void onReceived(@NonNull Offerings offerings) {
                    // getCurrent() is null when no offering is marked current; in that case the
                    // lifetime package is never read.
                    if (offerings.getCurrent() != null) {
                        
                        // The current offering's lifetime package supplies the product that both
                        // purchase branches buy.
                        lifetimeProduct = offerings.getCurrent().getLifetime().getProduct();
                        priceView.setText(lifetimeProduct.getPrice().getFormatted() + "\n" + getString(R.string.oneTimePayment));

                    } else {
                        Log.e("RUBS33","no offering");
                    }
                }
            });
        }

        oneTimeLabel = new TextView(this);
        oneTimeLabel.setText("One time payment");
        oneTimeLabel.setGravity(Gravity.CENTER);
        oneTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        oneTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        oneTimeLabel.setPadding(dpUnit*4,dpUnit*3,dpUnit*4,dpUnit);
        oneTimeLabel.setClickable(true);
        oneTimeLabel.setBackgroundResource(outValue.resourceId);

        layout.addView(itemLayout);
        metaContainer.addView(layout);
        rootLayout.addView(metaContainer);
        // setContentView runs last, after every view and listener is attached.
        setContentView(rootLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up/home closes the screen; the item is still passed to super afterwards.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onStart on every return to the screen. Beyond what onStart does, it also hides
     * oneTimeLabel when premium was active at creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (premiumActive) {
            purchaseButton.setText(getString(R.string.purchased));
            purchaseButton.setEnabled(false);
            priceView.setVisibility(View.INVISIBLE);
            restoreView.setVisibility(View.INVISIBLE);
            oneTimeLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the purchased state from the premiumActive snapshot rather than re-reading
     * GlobalVar, so a purchase made on this same instance shows only through the changes its
     * callback made directly.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (premiumActive) {
            purchaseButton.setText(getString(R.string.purchased));
            purchaseButton.setEnabled(false);
            priceView.setVisibility(View.INVISIBLE);
            restoreView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards to the given activity's private showToast, which shows a LENGTH_LONG toast.
     */
    static void toastMessage(SettingsInAppPurchase activity, String message) {
        activity.showToast(message);
    }
}
