/*
 * Shows a one-line status with an optional progress spinner inside a Decorator frame. A status
 * message set through setStatus takes priority over the folder path. Statuses without a mapped
 * string clear that message, so update falls back to showing the path.
 */
package com.solvarex.ajlive;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

class StatusView
  extends Decorator
{
  public StatusView(Context context)
  {
    super(context, R.layout.status_view, R.id.status_view_content_frame);

    progressView = (ProgressBar )layout.findViewById(R.id.status_view_progress);
    statusView = (TextView )layout.findViewById(R.id.status_view_status);

    Appli appli = (Appli )context.getApplicationContext();
    Typeface arabicFont = appli.getArabicFont();
    if (arabicFont != null)
    {
      // findViewById on the status view matches its own id, so this is the same text view.
      TextView statusText = (TextView )statusView.findViewById(R.id.status_view_status);
      statusText.setTypeface(arabicFont);
    }
  }

  void setStatus(CatalogViewBase.Status status)
  {
    int resId = 0;
    switch (status)
    {
    case STATUS_READING_LOCAL:
      resId = R.string.CATALOG_STATUS_READING_LOCAL;
      break;
    case STATUS_SYNCING:
      resId = R.string.CATALOG_STATUS_SYNCING;
      break;
    case STATUS_ACTIVATING:
    // Activation and key retrieval share one message.
    case STATUS_OBTAINING_KEYS:
      resId = R.string.CATALOG_STATUS_OBTAINING_KEYS;
      break;
    default:
      break;
    }

    // A null message here lets update show the folder path instead.
    statusText = resId != 0 ? getResources().getText(resId) : null;

    update();
  }

  void setFolderPath(CharSequence path)
  {
    folderPath = path;
    update();
  }

  void setWorkInProgress(boolean b)
  {
    progressView.setVisibility(b ? View.VISIBLE : View.GONE);
  }

  private void update()
  {
    CharSequence s = statusText != null ? statusText : folderPath;
    statusView.setText(s);
  }

  @Override
  public void showDecoration(boolean b)
  {
    // Hiding decoration hides the whole status frame, not just the text.
    View v = findViewById(R.id.status_view_status_frame);
    v.setVisibility(b ? View.VISIBLE : View.GONE);
  }

  private ProgressBar progressView = null;
  private TextView statusView = null;
  private CharSequence statusText = null;
  private CharSequence folderPath = null;
}
