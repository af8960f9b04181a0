/*
 * Shows the signed-in account's organisation, plan name and storage figures, plus either an
 * upgrade banner or a manage-billing section. onCreate binds the views and hides the conditional
 * sections. Each updateState call then reads phoneState.account, switches those sections on or off
 * and fills their text. Button presses open a web page, start an email, sign out, or ask
 * BillingLinksUpdater for a billing URL, which comes back through onURLSuccess or onURLFailure.
 * managementEmail links the two halves: updateState writes it when the upgrade banner is shown,
 * and onClick reads it to decide what the upgrade button does.
 */
package com.torretia.breeze2.ui.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ui.helpers.BillingLinksUpdater;
import com.torretia.breeze2.ui.helpers.RecentData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Acts both as the click listener for its buttons and as the callback that receives URLs requested
 * from BillingLinksUpdater.
 */
public class Plan extends BaseInner implements Button.OnClickListener, BillingLinksUpdater.Callback {
	static final String ANONYMOUS = "anonymous";
	static final String FREE = "free";

	@Override protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.PLAN;
	}

	private TextView orgName, planName, planNameLabel, storageAvailableLabel, storageTotal, storageAvailable, storageUsed, planTitle;
	private LinearLayout guestLayout, orgLayout, storageLayout, manageBillingLayout;
	private CardView bannerLayout;
	private View learnMoreButton, bannerSeparator;
	private Button upgradeButton;
	/**
	 * Starts empty and gets an address only while an upgrade banner for a host with a management
	 * email is shown; onClick treats empty as no address to write to.
	 */
	private String managementEmail = "";

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan);

		orgName = (TextView) findViewById(R.id.plan_orgName);
		planName = (TextView) findViewById(R.id.plan_planName);
		planNameLabel = (TextView) findViewById(R.id.plan_planName_label);
		storageTotal = (TextView) findViewById(R.id.plan_storageTotal);
		storageAvailable = (TextView) findViewById(R.id.plan_storageAvailable);
		storageAvailableLabel = (TextView) findViewById(R.id.plan_storageAvailable_label);
		storageUsed = (TextView) findViewById(R.id.plan_storageUsed);

		guestLayout = (LinearLayout) findViewById(R.id.plan_guest_layout);
		orgLayout = (LinearLayout) findViewById(R.id.plan_org_layout);
		storageLayout = (LinearLayout) findViewById(R.id.plan_storage_layout);
		planTitle = (TextView) findViewById(R.id.plan_storage_title);
		bannerLayout = (CardView) findViewById(R.id.plan_banner_card);
		learnMoreButton = findViewById(R.id.plan_banner_learnMore_button);
		bannerSeparator = findViewById(R.id.plan_banner_separator);
		manageBillingLayout = (LinearLayout) findViewById(R.id.plan_manageBilling_layout);
		upgradeButton = (Button)findViewById(R.id.plan_banner_upgrade_button);

		// These stay hidden until updateState decides which apply; the storage layout keeps
		// whatever visibility the layout file gives it.
		guestLayout.setVisibility(View.GONE);
		orgLayout.setVisibility(View.GONE);
		bannerLayout.setVisibility(View.GONE);
		bannerSeparator.setVisibility(View.GONE);
		manageBillingLayout.setVisibility(View.GONE);
	}

	@Override public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);

		// orgName is only assigned in onCreate, so null means the views are not bound yet and
		// every view call below would throw; the superclass still receives the new state first.
		if (orgName == null) {
			return;
		}

		boolean isGuest = phoneState.account.org.guest;
		if (isGuest) {
			guestLayout.setVisibility(View.VISIBLE);
			orgLayout.setVisibility(View.GONE);
		} else {
			guestLayout.setVisibility(View.GONE);
			orgLayout.setVisibility(View.VISIBLE);

			orgName.setText(phoneState.account.org.name);
			planName.setText(getLocalisedPlanName());
		}

		// A negative user_used hides the storage section; zero or more shows it, formatted by
		// RecentData.
		if (phoneState.account.plan.storage.user_used >= 0) {
			storageLayout.setVisibility(View.VISIBLE);
			storageUsed.setText(RecentData.getAttachmentSizeString(phoneState.account.plan.storage.user_used));
			// An organisation total of -1 means there is no shared pool, so the user's own box
			// supplies the figures and the title says personal storage; any other total, including
			// 0, uses the organisation box.
			if (phoneState.account.plan.storage.org.total != -1) {
				setTotalAvailable(phoneState.account.plan.storage.org);
				planTitle.setText(ApplicationBreeze2.getStr(R.string.account_storage_org_storage_title));
			} else {
				setTotalAvailable(phoneState.account.plan.storage.user);
				planTitle.setText(ApplicationBreeze2.getStr(R.string.account_storage_personal_storage_title));
			}
		} else {
			storageLayout.setVisibility(View.GONE);
		}

		// Guests stop here, so the plan label, banner and billing section keep whatever visibility
		// they already had, which after onCreate is hidden.
		if(isGuest) {
			return;
		}

		boolean isHost = phoneState.account.plan.is_host;
		boolean isOfferingUpgrade = phoneState.account.plan.offer_upgrade;

		planNameLabel.setText(ApplicationBreeze2.getStr(isHost ? R.string.account_plan_hostBilling_label : R.string.account_plan_billing_label));
		if (isOfferingUpgrade) {
			// The button wording matches what a press will do: upgrade directly when billing can
			// be upgraded, otherwise request an upgrade.
			if (phoneState.account.plan.can_upgrade_billing) {
				upgradeButton.setText(ApplicationBreeze2.getStr(R.string.upgradeNow_button));
			} else {
				upgradeButton.setText(ApplicationBreeze2.getStr(R.string.upgradeNowRequest_button));
			}
			bannerLayout.setVisibility(View.VISIBLE);
			// Learn more appears only when there is a management email or an upgrade billing path
			// to offer.
			learnMoreButton.setVisibility(phoneState.account.plan.host.has_management_email || phoneState.account.plan.can_upgrade_billing ? View.VISIBLE : View.GONE);
			bannerSeparator.setVisibility(View.VISIBLE);
			// Reset to empty when the host has no management email, so an address from an earlier
			// state is not reused by the upgrade button.
			managementEmail = phoneState.account.plan.host.has_management_email ? phoneState.account.plan.host.management_email : "";
			// The upgrade banner and the manage-billing section are never visible together.
			manageBillingLayout.setVisibility(View.GONE);
		} else {
			bannerLayout.setVisibility(View.GONE);
			boolean canManageBillng = phoneState.account.plan.can_manage_billing;
			manageBillingLayout.setVisibility(canManageBillng ? View.VISIBLE : View.GONE);
			bannerSeparator.setVisibility(canManageBillng ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns null for -1; any other value is cast to int and used as the enum ordinal, so 2 gives
	 * values()[2] and a value outside the enum's range throws ArrayIndexOutOfBoundsException.
	 */
	private Ecapi.ECAPIHostLicenceType getHostLicenceType(StateDecorator phoneState) {
		if (phoneState.account.plan.host.licence_type == -1) {

			return null;
		}

		Ecapi.ECAPIHostLicenceType[] licenceTypes = Ecapi.ECAPIHostLicenceType.values();
		int licenceTypeIndex = (int)phoneState.account.plan.host.licence_type;
		return licenceTypes[licenceTypeIndex];
	}

	private String getLocalisedPlanName() {
		// A non-host with a non-empty billing name sees that name as is; hosts always go through
		// the resource lookup below.
		boolean usePlanBillingName = !phoneState.account.plan.is_host
			&& phoneState.account.plan.billing_name != null
			&& !phoneState.account.plan.billing_name.isEmpty();

		if (usePlanBillingName) {
			return phoneState.account.plan.billing_name;
		}

		String planName = phoneState.account.plan.name;
		Resources	resources	= getResources();
		String packageName = getPackageName();
		// Builds a resource name from the plan, e.g. plan basic looks up
		// account_plan_planName_basic; getIdentifier returns 0 when no such string exists, and the
		// raw plan name is then shown untranslated.
		int	id = resources.getIdentifier("account_plan_planName_" + planName, "string", packageName);
		if (id != 0) {
			return ApplicationBreeze2.getStr(id);
		}

		return planName;
	}

	private void setTotalAvailable(ECAPIPhoneState.Account.Plan.Storage.StorageBox storageBox) {
		// A total of 0 means unlimited: the total reads as unlimited and the available row is
		// hidden, since there is no remainder to show.
		if (storageBox.total == 0) {
			storageTotal.setText(ApplicationBreeze2.getStr(R.string.account_storage_total_unlimited));
			storageAvailableLabel.setVisibility(View.GONE);

			storageAvailable.setVisibility(View.GONE);
		} else {
			// Both rows are made visible again because an earlier unlimited state may have hidden
			// them.
			storageAvailableLabel.setVisibility(View.VISIBLE);
			storageAvailable.setVisibility(View.VISIBLE);
			setSize(storageTotal, storageBox.total);
			setSize(storageAvailable, storageBox.available);
		}
	}

	private void setSize(TextView field, long bytes) {
		field.setText(RecentData.getAttachmentSizeString(bytes));
	}

	@Override public void onClick(View v) {
		int id = v.getId();
		logClick(id);

		if (id == R.id.plan_guest_signup_button) {
			actionSignOut();
		} else if (id == R.id.plan_guest_learnMore_button) {
			linkToWebURL("https://vendor.example/pricing?utm_source=vendor&utm_medium=app&utm_content=upgrade");

		} else if (id == R.id.plan_banner_learnMore_button) {
			openPricingLink();

		} else if (id == R.id.plan_banner_upgrade_button) {
			// Tries three paths in order: fetch an upgrade billing URL, email the host's
			// management address, or open the pricing page.
			if (phoneState.account.plan.can_upgrade_billing) {
				// The URL is not used here; this activity gets it through onURLSuccess, which
				// opens it, or onURLFailure, which shows the error.
				BillingLinksUpdater.Companion.getUpgradeBillingUpdater(this).getURL();
			} else if (!managementEmail.isEmpty()) {
				openManagementEmail();
			} else {
				openPricingLink();
			}

		} else if (id == R.id.plan_manageBilling_button) {
			BillingLinksUpdater.Companion.getManageBillingUpdater(this).getURL();

		} else {
			log("Unknown button " + v + " pressed");
		}
	}

	@Override public void onURLSuccess(final String url) {
		linkToWebURL(url);
	}

	@Override public void onURLFailure(final ECAPIResponse response) {
		showError(response, null);
	}

	private void openManagementEmail() {
		sendEmailto(managementEmail, ApplicationBreeze2.getStr(R.string.upgradeNow_email_subject), ApplicationBreeze2.getStr(R.string.upgradeNow_email_body));
	}

	private void openPricingLink() {
		final String username = phoneState.account.username;
		String upgradeURL = "";
		try {
			// The username is URL-encoded so characters such as @ or + survive as the email query
			// parameter; every Java platform supports UTF-8, so the catch only rewraps an
			// exception that cannot occur in practice.
			upgradeURL = "https://vendor.example/pricing?utm_source=vendor&utm_medium=app&utm_content=upgrade&email=" + URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		linkToWebURL(upgradeURL);
	}

}
