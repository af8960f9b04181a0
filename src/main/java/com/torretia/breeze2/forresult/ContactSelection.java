/*
 * Holds a set of selected contacts, kept unique by contact ID, for a caller to fill and read back
 * by count, index copy, iteration or UID set. add and populateFrom only act for the owner
 * registered through the inherited ownerSet. Entries loaded from conversation members are
 * read-only, and addMembersAndCommit sends add commands only for the other entries, then commits
 * the conversation and empties the selection.
 */
package com.torretia.breeze2.forresult;

import android.os.Handler;

import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.decor.data.ContactID;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.UIStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactSelection extends ForResultBase implements IContactSelection {

	/**
	 * add keeps this list free of duplicates, where two elements count as equal when their contact
	 * IDs are equal.
	 */
	private List<Element> elements = new ArrayList<Element>(10);

	protected ContactSelection() {
	}

	@Override
	public int count() {
		return elements.size();
	}

	@Override
	public boolean contains(String user_uid) {
		// Probes with a throwaway read-only element, and indexOf relies on Element.equals, so only
		// the contact ID takes part in the match.
		return elements.indexOf(Element.createReadOnly(user_uid, "")) >= 0;
	}

	@Override
	public ContactSelection.Element getCopy(int index) {
		// When copying this element is also copied but would be the same (by
		// contact id)

		Element e = elements.get(index);
		return e.clone();
	}

	@Override
	public void add(Object caller, Element element) {
		if (!checkOwner(caller)) {
			return;
		}

		// A contact already present by contact ID is ignored rather than replaced, so the first
		// entry's read-only flag and display name stay.
		if (elements.indexOf(element) >= 0) {
			return;
		}

		elements.add(element);
		// Re-sorts on every add using Element.compareTo, which puts longer display names first.
		java.util.Collections.sort(elements);
	}

	@Override
	public void remove(Object caller, Element element) {
		elements.remove(element);
	}

	@Override
	public void removeAll() {
		elements.clear();
	}

	@Override
	public void populateFrom(Object caller, IMMembers members) {
		if (checkOwner(caller) == false)
			return;

		// Clearing comes before the null check, so passing null members leaves the selection
		// empty.
		elements.clear();
		if (members == null)
			return;
		for (IMMemberData member : members.data.values()) {
			if (!member.hasFlag(MessageTypes.ImMemberFlags.ACTIVE)) {
				continue;
			}

			// Only active members, added as read-only entries
			Element e = Element.createReadOnly(member.ecapiData.user_uid, member.ecapiData.user_uid);
			if (e.isEmpty()) {
				continue;
			}
			elements.add(e);
		}
	}

	@Override
	public Iterator<ContactSelection.Element> iterator() {
		return elements.iterator();
	}

	@Override
	public void addMembersAndCommit(ECAPICommands ECAPIcommands, String convId, Handler handler) {

		for (Element e : elements) {
			// Read-only entries, such as those loaded by populateFrom, are not sent as new
			// members.
			if (e.readOnly)
				continue;

			log("Creating conversation: adding " + Logger.redact(e.displayName));
			ECAPIcommands.actionIMMemberAddGlobal(convId, e.contactID.UID());
		}
		// The commit is requested only after all add commands have been issued, and the selection
		// is emptied afterwards.
		ECAPIcommands.requestIMCommitConversation(convId, handler);
		removeAll();
	}

	@Override
	public void addUIDsTo(Set<String> selectionCopy) {
		// Read-only entries are included too, unlike in addMembersAndCommit.
		for (Element e : elements) {
			selectionCopy.add(e.contactID.UID());
		}

	}

	public static ForResultBase create() {
		return new ContactSelection();
	}

	public static final class Element extends ForResultBase implements Comparable {

		public ContactID contactID;
		public boolean readOnly;

		public String displayName;

		@Override
		public ContactSelection.Element clone() {
			return new Element(contactID.clone(), readOnly, displayName);
		}

		public static Element createReadOnly(String user_uid, String uri) {
			return new Element(ContactID.create(user_uid, uri), true, "");
		}
		public static Element create(String user_uid, String uri, boolean readOnly, String displayName) {
			return new Element(ContactID.create(user_uid, uri), readOnly, displayName);
		}
		public static Element create(long UID, boolean readOnly, String displayName) {
			return new Element(ContactID.create(UID), readOnly, displayName);
		}

		public static Element create(long UID, UIStates.ContactIDType type, boolean readOnly, String displayName) {
			return new Element(
				ContactID.create(UID, type),
				readOnly, displayName);
		}

		private Element(ContactID contactID, boolean readOnly, String displayName) {
			this.contactID = contactID;
			this.readOnly = readOnly;
			this.displayName = displayName;
		}

		public boolean isEmpty() {
			return contactID.isEmpty();
		}



		@Override
		public boolean equals(Object o) {
			Element e = (Element)o;

			return contactID.equals(e.contactID);
		}

		@Override
		public int hashCode() {
			// Derived only from the contact ID, which keeps it consistent with equals.
			return contactID.hashCode() + 1;
		}

		@Override
		public String toString() {
			return contactID + " readOnly: " + readOnly;
		}

		@Override
		public int compareTo(Object another) {
			Element e = (Element)another;
			// Orders by display-name length, longest first: comparing "Al" with "Maria" returns 5
			// - 2 = 3, so "Maria" sorts ahead.
			return e.displayName.length() - displayName.length();
		}
	}
}
