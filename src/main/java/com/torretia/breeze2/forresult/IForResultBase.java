package com.torretia.breeze2.forresult;

/**
 * A single owner guards the mutating calls.
 */
public interface IForResultBase {

	// once set, owner cannot be changed by another object.
	public boolean ownerSet(Object newOwner);

	public void ownerReset(Object previousOwner);
}
