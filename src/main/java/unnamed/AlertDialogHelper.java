/*
 * Holds the state used to build an alert dialog's content: the owning dialog and its window, the
 * title, message and icon, the views assigned later, and layout settings read from the theme. The
 * constructor stores its arguments and keeps the dialog a second time through a weak-reference
 * holder. It then reads resource ids and a title flag from a styled attribute array, recycles the
 * array and requests feature 1 from the dialog's delegate. Two static helpers support view setup:
 * one searches a view tree for a text editor, the other picks or inflates a container view and
 * detaches the other candidate.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;

public final class AlertDialogHelper {
  public final Context context;

  public final AlertDialogBase dialog;

  public final Window window;

  public CharSequence title;

  public CharSequence message;

  public View customTitleView;

  public Drawable icon;

  /**
   * Starts at -1, which no list position can equal, so nothing counts as checked until a real
   * index is stored.
   */
  public int checkedItem = -1;

  public TextView titleView;

  public TextView messageView;

  public ImageView iconView;

  public Button positiveButton;

  public Button negativeButton;

  public Button neutralButton;

  public NestedScrollView scrollView;

  public final int panelLayoutId;

  public ListAdapter adapter;

  public final int singleChoiceItemLayoutId;

  public final int multiChoiceItemLayoutId;

  public final int listLayoutId;

  public final boolean showTitle;

  public AlertController$RecycleListView listView;

  public View customPanel;

  public Message buttonMessage;

  public final ContentCaptureManagerResponse buttonClickHandler = new ContentCaptureManagerResponse(this, 1);

  public boolean isOverrideHandled = false;

  public final DialogReferenceHolder weakRefHolder;

  /**
   * Returns true as soon as this view or any descendant reports itself as a text editor, searching
   * children depth-first from the last to the first. A view that is neither an editor nor a
   * ViewGroup gives false, and so does a group whose children all fail.
   */
  public static boolean hasEditableText(View view) {
    if (view.onCheckIsTextEditor()) {
      return true;
    } else if (!(view instanceof ViewGroup)) {
      return false;
    } else {
      ViewGroup parent = (ViewGroup) view;
      int childCount = parent.getChildCount();
      while (childCount > 0) {
        childCount--;
        if (hasEditableText(parent.getChildAt(childCount))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * When child is null, the fallback becomes the container, inflated first if it is a ViewStub,
   * and the result is null if the fallback is null too. Otherwise a non-null fallback is detached
   * from its parent so only the child stays in the hierarchy, and a stub child is inflated. A
   * result that is not a ViewGroup throws ClassCastException.
   */
  public static ViewGroup resolveContainerView(View child, View fallback) {
    if (child == null) {
      if (fallback instanceof ViewStub) {
        child = ((ViewStub) fallback).inflate();
      } else {
        child = fallback;
      }
      return (ViewGroup) child;
    } else if (fallback != null) {
      ViewParent parent = fallback.getParent();
      if (parent instanceof ViewGroup) {
        ((ViewGroup) parent).removeView(fallback);
      }
    }
    if (child instanceof ViewStub) {
      child = ((ViewStub) child).inflate();
    }
    return (ViewGroup) child;
  }

  public AlertDialogHelper(Context context, AlertDialogBase dialog, Window window) {
    this.context = context;
    this.dialog = dialog;
    this.window = window;
    // The holder reaches the dialog only through a WeakReference, so it does not by itself keep
    // the dialog reachable.
    DialogReferenceHolder holder = new DialogReferenceHolder();
    holder.dialogRef = new WeakReference<>(dialog);
    this.weakRefHolder = holder;
    // The indexes read below are positions in StyleableAttrs.alertDialog; an unset resource falls
    // back to 0 and an unset title flag falls back to true.
    TypedArray a =
        context.obtainStyledAttributes(
            null, StyleableAttrs.alertDialog, 2130968617, 0);
    this.panelLayoutId = a.getResourceId(0, 0);
    a.getResourceId(2, 0);
    this.listLayoutId = a.getResourceId(4, 0);
    a.getResourceId(5, 0);
    this.multiChoiceItemLayoutId = a.getResourceId(7, 0);
    this.singleChoiceItemLayoutId = a.getResourceId(3, 0);
    this.showTitle = a.getBoolean(6, true);
    a.getDimensionPixelSize(1, 0);
    // A TypedArray must not be read after recycle, so every value is taken before this call.
    a.recycle();
    dialog.getDelegate().requestFeature(1);
  }
}
