/*
 * Query-only view of a contact selection: its size, membership by user UID and copies of entries
 * by index.
 */
package com.torretia.breeze2.forresult;

public interface IContactSelection_ReadOnly extends IForResultBase {

	public int count();

	public boolean contains(String user_uid);

	public ContactSelection.Element getCopy(int index);

}
