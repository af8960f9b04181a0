/*
 * Kinds of result that ForResultBase.createResult can build, and both map to ContactSelection.
 */
package com.torretia.breeze2.forresult;

public enum ForResultType {
	SearchContacts,
	AlreadyMembers
}
