/*
 * Collects email addresses to invite and shows each as a removable chip in a RecyclerView. The
 * chips come from a static list, so queued invites outlive the activity instance. As the user
 * types, the edit box offers a single suggestion completed with the user's domain. Pressing Enter
 * or tapping that suggestion adds the address to the list. The skip/invite menu sends every queued
 * address in one command and empties the list. Provisioning updates either move to another
 * activation screen, or, while the page is INVITES, drive the busy spinner and the offline error.
 */
package com.torretia.breeze2.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.animation.ViewAnimFadeSquasher;

import java.util.ArrayList;

public class ActivateInvite extends ActivateBase implements TextWatcher, TextView.OnKeyListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener
{

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private InviteAdapter inviteAdapter;
	private TextView header;
	private View spinner;
	private TextView footer;
	private ImageView image;
	private AutoCompleteTextView editBox;
	/**
	 * True while an invite request is active. It blocks complete(), disables the edit box and both
	 * menu items, and is changed only by setUIBusy and clearUIBusy.
	 */
	private boolean busy;
	/**
	 * Set when a non-empty list was sent. After the list is cleared, the menu then offers invite
	 * rather than skip.
	 */
	private boolean waitingAndAtLeastOneInvite;
	/**
	 * Makes the intro header, footer and image fade out only on the first focus of the edit box.
	 */
	private boolean hasFocusedOnce;
	private ViewAnimFadeSquasher headerFader;
	private ViewAnimFadeSquasher footerFader;
	private ViewAnimFadeSquasher imageFader;

	/**
	 * Each invite gets a unique id from the static counter, starting at 1. Ids stay stable when
	 * removals shift list positions.
	 */
	static private class Invite
	{
		final String email;
		final long id;

		Invite(String em)
		{
			id = ++inviteCounter;
			email = em;
		}
	}

	/**
	 * Static, so the queued invites survive the activity being recreated. onStart relies on this
	 * to decide whether to show the intro views.
	 */
	final static ArrayList<Invite> invites = new ArrayList<>();

	static private long inviteCounter;

	/**
	 * Gives the adapter one bind-by-position call, whatever the concrete holder is.
	 */
	private abstract class ViewHolderBase extends RecyclerView.ViewHolder
	{
		public ViewHolderBase(View v)
		{
			super(v);
		}

		public abstract void onBind(int position);
	}

	enum ViewType
	{
		HEADER,
		FOOTER,
		CHIP,
	}

	private class InviteChip extends ViewHolderBase implements View.OnClickListener
	{
		private TextView addressView;
		/**
		 * The position at the last bind, which the delete button uses. Every change calls
		 * notifyDataSetChanged and rebinds all chips, so this stays in step after removals.
		 */
		private int index;
		private View itemView;

		public InviteChip(View itemView)
		{
			super(itemView);
			this.itemView = itemView;
			addressView = (TextView) itemView.findViewById(R.id.invite_chip_email);

			itemView.findViewById(R.id.invite_chip_delete).setOnClickListener(this);
		}

		@Override
		public void onBind(int position)
		{
			Invite i = invites.get(position);

			String email = i.email;
			index = position;
			addressView.setText(email);

			// The last chip gets 8 dp of bottom padding and the others get 4 dp. For example, with
			// 3 invites only index 2 gets 8 dp. The value is converted from dp to pixels, and the
			// other three paddings are kept.
			int pad = invites.size() - 1 == index ? 8 : 4;
			int oldTop = itemView.getPaddingTop();
			int oldLeft = itemView.getPaddingLeft();
			int oldRight = itemView.getPaddingRight();
			int newBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pad, getResources().getDisplayMetrics());
			itemView.setPadding(oldLeft, oldTop, oldRight, newBot);
		}

		@Override
		public void onClick(View v)
		{
			log("User pressed remove on invite " + index);
			// Removes by the bound position. The full refresh gives the remaining chips new
			// indices. The menu is redrawn so the skip/invite choice is worked out again when the
			// list becomes empty.
			invites.remove(index);
			inviteAdapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		}
	}

	private class InviteAdapter extends RecyclerView.Adapter<ViewHolderBase>
	{
		LayoutInflater inflater;

		private InviteAdapter()
		{
			super();

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// getItemId returns Invite.id, so the RecyclerView can tell chips apart across
			// removals.
			setHasStableIds(true);
		}

		@Override
		public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// There is only one row type, so viewType is ignored and every row is an invite chip.
			View v = inflater.inflate(R.layout.element_invite_chip, parent, false);
			return new InviteChip(v);
		}

		@Override
		public long getItemId(int position)
		{
			Invite i = invites.get(position);
			return i.id;
		}

		@Override
		public void onBindViewHolder(ViewHolderBase holder, int position)
		{
			holder.onBind(position);
		}

		@Override
		public int getItemCount()
		{
			return invites.size();
		}
	}

	@Override
	protected IECAPIListener.Choice getActivityChoice()
	{
		return IECAPIListener.Choice.ACTIVATE_INVITE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_invite);

		recyclerView = (RecyclerView) findViewById(R.id.activate_invite_recycler);

		layoutManager = new LinearLayoutManager(this);
		// Rows stack from the top at first. addEmailAddress switches to stacking from the end once
		// the chips no longer all fit.
		layoutManager.setStackFromEnd(false);
		recyclerView.setLayoutManager(layoutManager);

		inviteAdapter = new InviteAdapter();
		recyclerView.setAdapter(inviteAdapter);

		spinner = findViewById(R.id.activate_invites_spinner);
		// Hidden directly because busy starts false. That makes the clearUIBusy call below return
		// at once.
		spinner.setVisibility(View.GONE);
		clearUIBusy();

		setCloseIconInActionBar();

		header = (TextView) findViewById(R.id.activate_invite_text_header);
		header.setText(ApplicationBreeze2.getStr(R.string.login_invite_header, getOrganisationName()));

		editBox = (AutoCompleteTextView) findViewById(R.id.activate_invite_edit);
		String emailDomainHint = this.getUserDomain();
		editBox.setHint(ApplicationBreeze2.getStr(R.string.login_invite_hint, emailDomainHint));
		editBox.addTextChangedListener(this);
		editBox.setOnKeyListener(this);
		editBox.setOnItemClickListener(this);
		editBox.setOnFocusChangeListener(this);

		footer = (TextView) findViewById(R.id.activate_invite_text_footer);
		footer.setText(ApplicationBreeze2.getStr(R.string.login_invite_footer, getOrganisationName(), getUserDomain()));
		image = (ImageView) findViewById(R.id.activate_invite_image);
		// All three start visible. onStart hides them again if invites are already queued.
		header.setVisibility(View.VISIBLE);
		footer.setVisibility(View.VISIBLE);
		image.setVisibility(View.VISIBLE);

		headerFader = new ViewAnimFadeSquasher(header);
		footerFader = new ViewAnimFadeSquasher(footer);
		imageFader = new ViewAnimFadeSquasher(image);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A non-empty static list means the user already added invites earlier. The intro views
		// are hidden at once instead of faded.
		if (!invites.isEmpty())
		{
			image.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
		}
	}

	@Override
	protected EcapiProvisioning.ProvisioningPastaPage getPage()
	{
		return EcapiProvisioning.ProvisioningPastaPage.INVITES;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (v != editBox) return;

		// Later focus changes do nothing, so the fade runs at most once per activity instance.
		if (hasFocus && !hasFocusedOnce)
		{
			log("Fading out faders");

			hasFocusedOnce = true;
			imageFader.fadeOut();
			footerFader.fadeOut();
			headerFader.fadeOut();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// None.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// The watcher can fire before start or while finishing. Skipping avoids showing a dropdown
		// on a screen that is not in use.
		if (!isStarted() || isFinishing()) return;

		String wantDomain = getUserDomain();
		String orig = s.toString();
		String firstMatch = null;

		// Give the user a single-tap single recommendation.

		if (-1 != orig.indexOf('@'))
		{
			String[] parts = orig.split("@");
			if (1 == parts.length)
			{
				firstMatch = parts[0] + "@" + wantDomain;
			}
			else if (2 == parts.length)
			{
				String cand = parts[1];

				// The length check comes first so substring never goes past the end of the domain.
				// A partial domain is completed to the full one.
				if (cand.length() <= wantDomain.length() && cand.equals(wantDomain.substring(0, cand.length())))
				{
					firstMatch = parts[0] + "@" + wantDomain;
				}
				else
				{
					// A different domain is offered only if the whole text is already a valid
					// address.
					if (ActivateEmail.isValidEmail(orig)) firstMatch = orig;
				}
			}
		}
		else
		{
			// Just try adding an '@'.
			firstMatch = s + "@" + wantDomain;
		}

		if (null != firstMatch)
		{
			// A new single-entry adapter is set on each keystroke, and showDropDown makes the one
			// suggestion appear.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, new String[]{firstMatch});
			editBox.setAdapter(adapter);
			editBox.showDropDown();
		}
		else
		{
			// Clearing the adapter removes a stale suggestion from an earlier keystroke.
			editBox.setAdapter((ArrayAdapter<String>)null);
			editBox.dismissDropDown();
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// None.
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Only Enter key-up is handled, and it is consumed even when nothing is added. Enter
		// key-down returns false.
		if (null != event && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			log("Got enter");

			String text = editBox.getText().toString();

			if (text.isEmpty()) return true;

			// Accepts either a valid address or a bare name with no '@', which addEmailAddress
			// completes with the domain. Invalid text that contains '@' stays in the box.
			if (ActivateEmail.isValidEmail(text) || !text.contains("@"))
			{
				addEmailAddress(text);
				editBox.setText("");
			}

			return true;
		}

		// Didn't handle this key.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// AutoCompleteTextView has already put the chosen suggestion into the box, so reading the
		// text adds that suggestion.
		addEmailAddress(editBox.getText().toString());
		editBox.setText("");
	}

	void setUIBusy()
	{
		// Repeated ACTIVE updates do not redo the view changes or the menu redraw.
		if (this.busy) return;

		busy = true;
		spinner.setVisibility(View.VISIBLE);
		editBox.setEnabled(false);
		invalidateOptionsMenu();
	}

	void clearUIBusy()
	{
		if (!this.busy) return;

		busy = false;
		spinner.setVisibility(View.GONE);
		// Going idle also clears any offline error shown for an earlier failure.
		clearOfflineError();
		editBox.setEnabled(true);
		invalidateOptionsMenu();
	}

	private void addEmailAddress(String email)
	{
		if (email.isEmpty()) return;

		log("Got email address " + Logger.redact(email));

		// A bare name such as "bob" becomes "bob@" plus the user's domain.
		if (!email.contains("@")) email += "@" + this.getUserDomain();

		// Measured before the add. It is true only while the first and last chips are both fully
		// visible, meaning the whole list fits. Otherwise stacking from the end keeps the newest
		// chip at the bottom.
		boolean wantScrollDown = layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && layoutManager.findLastCompletelyVisibleItemPosition() == inviteAdapter.getItemCount() - 1;
		// Only the change from empty to non-empty affects which menu item shows, so the menu is
		// redrawn only then.
		boolean needToRefreshMenu = invites.isEmpty();

		invites.add(new Invite(email));
		inviteAdapter.notifyDataSetChanged();

		if (!wantScrollDown)
		{
			layoutManager.setStackFromEnd(true);
		}

		recyclerView.scrollToPosition(inviteAdapter.getItemCount() - 1);

		if (needToRefreshMenu) invalidateOptionsMenu();
	}

	private void complete()
	{
		// Stops a second send while a request is still active.
		if (busy) return;

		Logger.get().log(Log.DEBUG, ActivateInvite.class.getName(), "Sending invites to " + invites.size() + " addresses...");

		// Addresses are copied in list order. An empty list sends an empty array, which is what
		// the skip item does.
		String[] addresses = new String[invites.size()];
		int i = 0;

		for (Invite inv : invites)
		{
			addresses[i++] = inv.email;
		}

		ECAPIcommands.actionPastaSendInvites(addresses);

		// Worked out before the clear below, so it records whether anything was actually sent.
		waitingAndAtLeastOneInvite = !invites.isEmpty();

		// The list is emptied as soon as the command is issued. The outcome arrives later through
		// updateState.
		invites.clear();
		inviteAdapter.notifyDataSetChanged();
	}

	@Override
	public void updateState(StateDecorator states)
	{
		super.updateState(states);

		if (!isStarted() | isFinishing()) return;

		EcapiProvisioning.ProvisioningPastaPage page = phoneState.getPastaPage();
		EcapiProvisioning.ProvisioningPastaNetworkStatus state = phoneState.getProvisioningNetworkStatus();

		log(String.format("Provisioning page is %s pasta network activity %s pasta user status %s", page, state, phoneState.getPastaUserError()));

		switch (page)
		{
			case EMAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
				return;
			case WELCOME:
				switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
				return;
			case GUEST_WARNING:
				switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
				return;
			case ACTIVATION_CODE:
				switchActivity(IECAPIListener.Choice.ACTIVATE);
				return;
			case DONE:
				clearOfflineError();
				signedIn(true);
				return;
			case USER_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
				return;
			case PHONE_NUMBER:
				switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
				return;
			case ORG_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
				return;
			case CONFIRM_GUEST:
			case CONFIRM_NEW_USER:
			case CONFIRM_NEW_ORG:
				switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
				return;
			case INCOMPATIBLE:
				switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
				return;
			case PERMISSIONS:
				switchPermissions();
				return;
			// INVITES is this screen's own page. The network status decides between the busy
			// spinner, the offline error and idle.
			case INVITES:
				switch (state)
				{
					case ACTIVE:
						setUIBusy();
						break;
					case ERROR:
						// ERROR leaves busy as it is. Only a later NONE status clears the spinner
						// and the error.
						showOfflineError();
						break;
					case NONE:
						clearUIBusy();
						break;
				}

				return;
			case MOM:
			case MOM_LAUNCHING:
				switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
				return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_invite, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Skip shows only when nothing is queued and nothing has been sent. Invite shows
		// otherwise. Both are disabled while busy.
		boolean needSkip = invites.isEmpty() && !waitingAndAtLeastOneInvite;

		MenuItem skip = menu.findItem(R.id.menu_action_skip);
		MenuItem invite = menu.findItem(R.id.menu_action_invite);

		skip.setVisible(needSkip);
		invite.setVisible(!needSkip);
		skip.setEnabled(!busy);
		invite.setEnabled(!busy);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Both items call complete(). Skip simply sends the empty list.
		if (id == R.id.menu_action_skip || id == R.id.menu_action_invite)
		{
			logClick(item.getItemId());
			complete();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


}
