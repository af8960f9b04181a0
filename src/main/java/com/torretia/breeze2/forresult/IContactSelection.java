/*
 * Read-write view of a contact selection. On top of the read-only queries it adds editing, loading
 * from conversation members, committing new members and exporting UIDs.
 */
package com.torretia.breeze2.forresult;

import android.os.Handler;

import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;

import java.util.Iterator;
import java.util.Set;

public interface IContactSelection extends
		IContactSelection_ReadOnly, Iterable<ContactSelection.Element> {

	public void add(Object caller, ContactSelection.Element element);

	public void remove(Object caller, ContactSelection.Element element);

	public void removeAll();

	public void populateFrom(Object caller, IMMembers imMembers);

	/**
	 * In ContactSelection this also empties the selection once the commit has been requested.
	 */
	public void addMembersAndCommit(ECAPICommands ECAPIcommands, String imConv, Handler handler);

	public void addUIDsTo(Set<String> memberUidsAdded);

	public Iterator<ContactSelection.Element> iterator();
}
