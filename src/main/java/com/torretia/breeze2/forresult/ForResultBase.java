/*
 * Gives each result object a single owner. The owner registered through ownerSet is the only
 * caller that checkOwner accepts, until that same object releases it through ownerReset.
 */
package com.torretia.breeze2.forresult;

import com.torretia.breeze2.service.Logger;

public abstract class ForResultBase implements IForResultBase{

	// this is a hack to only cope with one owner, for now
	private Object owner = null;

	public static ForResultBase createResult(ForResultType frType) {
		// Both contact result types get a ContactSelection, and any other value yields null.
		switch(frType) {
			case SearchContacts:
			case AlreadyMembers:
				return ContactSelection.create();
			default:
				return null;
		}
	}

	public boolean ownerSet(Object newOwner) {
		// A second registration fails even when it comes from the same object.
		if (owner != null) {
			log(1, "I already got owner " + owner + ", " + this);
			return false;
		}

		owner = newOwner;
		return true;
	}

	public void ownerReset(Object previousOwner) {
		if (owner == null) {
			log(2, "reset owner wass called but I have no owner registered " + this);
			return;
		}

		// Compared by identity, so only the registered owner object can clear it.
		if (owner != previousOwner) {
			log(2, "reset owner wass called but I have another owner " + owner + ",  " + this);
			return;
		}

		owner = null;
	}

	protected boolean checkOwner(Object caller) {
		if (owner == null)
			return false;

		if (caller != owner) {
			log(2, caller + " is not my owner, who is fact is " + owner);
			return false;
		}

		return true;
	}

	protected void log(String text) {
		log(3, text);
	}

	protected void log(int type, String text) {
		Logger.get().log(type, getClass().getSimpleName(), text);
	}
}
