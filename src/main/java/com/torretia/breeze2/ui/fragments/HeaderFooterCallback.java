/*
 * Actions and queries a header or footer hands to its host: chat, meeting, members, privacy,
 * leaving, links, clipboard and mute.
 */
package com.torretia.breeze2.ui.fragments;

interface HeaderFooterCallback
{
   void onOpenChat();
   void onMeet();
   void onAddMembers();
   void choosePrivacy();
   void askLeaveConversation(boolean isPrivate);

   void openLink(String title, String url);
   
   String getTopic();
   boolean isAdmin();

   void copyTextToClipboard(String label, String text);
   void setMute(boolean b);
}
