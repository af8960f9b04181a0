/*
 * A text field whose context-menu paste is swapped for paste-as-plain-text, dropping styling from
 * the clipboard.
 */
package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextNoPaste extends AppCompatEditText
{

  public EditTextNoPaste(Context context)
  {
    super(context);
  }

  public EditTextNoPaste(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public EditTextNoPaste(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean onTextContextMenuItem(int id)
  {
    // always convert paste to plain text
    if (id == android.R.id.paste)
    {
      id = android.R.id.pasteAsPlainText;
    }

    // Every other menu action, and the substituted paste, goes to the normal handler.
    return super.onTextContextMenuItem(id);
  }
}
