package jp.r246.twicca.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.billing.iab.BillingHelper;
import jp.r246.twicca.billing.iab.BillingResult;
import jp.r246.twicca.billing.iab.Inventory;
import jp.r246.twicca.billing.iab.InventoryListener;
import jp.r246.twicca.billing.iab.Purchase;
import jp.r246.twicca.billing.iab.PurchaseListener;
import jp.r246.twicca.billing.status.ExpiryDate;
import jp.r246.twicca.billing.status.StatusCallback;
import jp.r246.twicca.billing.status.StatusCheckTask;
import jp.r246.twicca.billing.status.StatusResult;

/**
 * twicca supporters: shows until when the membership runs and buys a membership period. A
 * purchase, and any bought one still in the store's inventory, is verified by the server.
 */
public class Shopping extends BaseActivity implements View.OnClickListener, StatusCallback, InventoryListener, PurchaseListener {
	/**
	 * Store product ids, parallel to the entries of the period spinner.
	 */
	private static final String[] SKUS = new String[] { "supporters_1month", "supporters_6months", "supporters_12months" };
	private static final int REQUEST_PURCHASE = 10001;

	private BillingHelper billingHelper;
	private Button buyButton;
	private Spinner periodSpinner;
	private TextView expiryText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		applyTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping);

		expiryText = (TextView)findViewById(R.id.TextExpiry);
		periodSpinner = (Spinner)findViewById(R.id.SpinnerPeriod);
		buyButton = (Button)findViewById(R.id.ButtonBuy);
		buyButton.setOnClickListener(this);

		showExpiry();
		new StatusCheckTask(this, getAccountId(), getScreenName()).execute();

		billingHelper = new BillingHelper(this);
		billingHelper.startSetup(this);
	}

	@Override
	protected void onDestroy() {
		billingHelper.dispose();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ButtonBuy) {
			int position = periodSpinner.getSelectedItemPosition();
			if (position >= 0 && position < SKUS.length) {
				setControlsEnabled(false);
				billingHelper.launchPurchaseFlow(this, SKUS[position], REQUEST_PURCHASE, this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPurchased(BillingResult result, Purchase purchase) {
		if (result.isSuccess() && purchase != null) {
			verify(purchase);
		} else {
			setControlsEnabled(true);
			Toast.makeText(this, R.string.CAN_T_MAKE_PURCHASES, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRefreshed(BillingResult result, Inventory inventory) {
		// A period bought earlier but never verified is sent to the server again.
		if (inventory != null) {
			for (String sku : SKUS) {
				Purchase purchase = inventory.getPurchase(sku);
				if (purchase != null) {
					setControlsEnabled(false);
					verify(purchase);
				}
			}
		}
	}

	@Override
	public void onSuccess(final long expire) {
		ExpiryDate.setExpiry(expire);
		showExpiry();
	}

	@Override
	public void onError(final StatusResult error) {
		showExpiry();
	}

	private void verify(Purchase purchase) {
		new PurchaseVerifyTask(this, purchase, getAccountId(), getScreenName()).execute();
	}

	private void setControlsEnabled(boolean enabled) {
		buyButton.setEnabled(enabled);
		periodSpinner.setEnabled(enabled);
	}

	/**
	 * While the membership runs its expiry date is shown; otherwise the offer (period and buy).
	 */
	private void showExpiry() {
		String expiry = ExpiryDate.formatExpiry(getResources());
		expiryText.setText(expiry);
		expiryText.setVisibility(expiry == null ? View.GONE : View.VISIBLE);
		buyButton.setVisibility(expiry == null ? View.VISIBLE : View.GONE);
		periodSpinner.setVisibility(expiry == null ? View.VISIBLE : View.GONE);
	}
}
